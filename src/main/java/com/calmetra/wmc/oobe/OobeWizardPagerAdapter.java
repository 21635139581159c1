package com.calmetra.wmc.oobe;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * All lists are indexed by page position. getCount comes from the images list, so every other list
 * must be at least as long.
 */
public class OobeWizardPagerAdapter extends PagerAdapter {

	private LayoutInflater mInflater;
    private ArrayList<Integer> mImages;
	private ArrayList<Integer> mBackgroundImages;
	private ArrayList<String> mTexts;
    private ArrayList<String> mSecondaryTexts;
	private ArrayList<String> mCheckBoxes;
    private Context mContext;
	
	public OobeWizardPagerAdapter(Context context, ArrayList<Integer> images, ArrayList<Integer> backgroundImages, ArrayList<String> texts, ArrayList<String> secondaryTexts, ArrayList<String> checkboxes) {
		// Cache the LayoutInflater to avoid asking for a new one
		mInflater = LayoutInflater.from(context);
        mTexts = texts;
        mSecondaryTexts = secondaryTexts;
        mCheckBoxes = checkboxes;
		mBackgroundImages = backgroundImages;
		mImages = images;
        mContext = context;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Not attached here because the view is added to the container explicitly below.
		View mView = mInflater.inflate(R.layout.oobe_wizard_page, container, false);
		
		RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.rl_oobe_wizard_page);
		
		ImageView imageViewBackgroundImage = (ImageView) layout.findViewById(R.id.iv_oobe_wizard_backgroundImages);
        ImageView imageViewImageLogo = (ImageView) layout.findViewById(R.id.iv_oobe_wizard);
        TextView textViewTitle = (TextView) layout.findViewById(R.id.tv_oobe_wizard);
        TextView secondaryTextView = (TextView) layout.findViewById(R.id.tv_oobe_wizard_secondary);
		
		imageViewBackgroundImage.setImageResource(mBackgroundImages.get(position));
		imageViewImageLogo.setImageResource(mImages.get(position));
		
		String text = mTexts.get(position);

        SpannableStringBuilder ssb = enrichText(text);

		textViewTitle.setText(ssb, TextView.BufferType.SPANNABLE);

        // Parse html secondary text
        Spanned secondaryText = getSpannedText(mSecondaryTexts.get(position));
        // The secondary view is shown only for non-empty text. Otherwise it keeps its layout
        // default.
        if (!TextUtils.isEmpty(mSecondaryTexts.get(position))) {
            secondaryTextView.setVisibility(View.VISIBLE);
            secondaryTextView.setText(secondaryText);
        }

		// Tags the page with its position.
		layout.setTag(position);
		container.addView(mView);
		return mView;
	}

    // Replace drawable references with span text (image)
    private SpannableStringBuilder enrichText(String text) {
        // Find drawable references in text
        int drawableStartIndex = text.indexOf("R.drawable.");

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        // Process each drawable
        while (drawableStartIndex != -1) {
            // Find drawable name ending index
            int drawableEndIndex = text.indexOf(' ', drawableStartIndex);
            if (drawableEndIndex == -1) {
                drawableEndIndex = text.length();
            }

            // Extract drawable name
            String res = text.substring(drawableStartIndex + "R.drawable.".length(), drawableEndIndex);

            // getIdentifier returns 0 for an unknown name. The reference is then left as plain
            // text.
            int resId = mContext.getResources().getIdentifier(res, "drawable", mContext.getApplicationInfo().packageName);
            if (resId != 0) {
                // Replace drawable name with corresponding icon
                ssb.setSpan(new ImageSpan(mContext, resId, ImageSpan.ALIGN_BASELINE), drawableStartIndex, drawableEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // Find next drawable reference
            drawableStartIndex = text.indexOf("R.drawable.", drawableStartIndex + 1);
        }

        // Process bold style
        return applyStyle(ssb, Typeface.BOLD, "<b>", "</b>");
    }

    /**
     * Removes each tag pair and styles the text inside it. "a <b>bc</b> d" becomes "a bc d", with
     * bold over indices 2 to 4. Every start tag needs a later end tag or substring throws.
     */
    private SpannableStringBuilder applyStyle(SpannableStringBuilder ssb, int style, String tagStart, String tagEnd) {
        String text = ssb.toString();

        // Find style occurences
        int styleStartIndex = text.indexOf(tagStart);

        // Process each styled text
        while (styleStartIndex != -1) {
            // Find style ending tag
            int styleEndIndex = text.indexOf(tagEnd, styleStartIndex);

            // Get styled text with starting and ending tag
            String html = text.substring(styleStartIndex, styleEndIndex + tagEnd.length());
            // Get only styled text
            String toStyle = html.substring(tagStart.length(), html.length() - tagEnd.length());

            // Replace html text with only styled text
            ssb.replace(styleStartIndex, styleStartIndex + html.length(), toStyle);
            // Keep searching in the text as it is after the replacement
            text = ssb.toString();

            // Apply intended style to styled text
            ssb.setSpan(new StyleSpan(style), styleStartIndex, styleStartIndex + toStyle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Find next style occurence
            styleStartIndex = text.indexOf(tagStart, styleStartIndex + 1);
        }

        return ssb;
    }

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key.
		return view == (View) object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

    /**
     * Gets a String with HTML elements and returns a Spanned to use in TextViews
     *
     * @param originalString
     * @return Spanned
     */
    private Spanned getSpannedText(String originalString) {
        // Each ':' becomes a line break, including a trailing one. "A:B" becomes "A<br>B<br>".
        // Other HTML in the string is also interpreted.
        String toProcess = "";
        String[] splitStrings = originalString.split(":");
        for (String split : splitStrings)
            toProcess += split + "<br>";

        return Html.fromHtml(toProcess);
    }
}
