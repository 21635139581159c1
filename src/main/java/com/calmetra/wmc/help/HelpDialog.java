/*
 * Shows a full-screen dialog with no title and a dimmed, see-through background, and draws a list
 * of HelpTip balloons onto a RelativeLayout root. The constructor sizes the window first, then
 * inflates help_overlay and adds the views for each tip, choosing circular or arrow drawing by the
 * tip's type. Arrow images get ids from a fixed table so that their text can be positioned
 * relative to them. Tapping anywhere or pressing back dismisses the dialog, and calling
 * setBalloons and then reDrawView swaps the tips and rebuilds the views.
 */
package com.calmetra.wmc.help;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.FontUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Class to encapsulate the help overlay dialog
 *
 */
public class HelpDialog extends Dialog {

    /** Context to get the resources and the application context */
    private Context mContext;
    /** List of balloon tips */
    private List<HelpTip> mBalloons;
    /** Root layout of the overlay */
    private RelativeLayout mLayout;
    /** Screen width */
    private int mScreenWidth;
    /**
     * Screen height in pixels, from the same display query as the width; both size the window and
     * the root layout.
     */
    private int mScreenHeight;

    /**
     * Creates a new Help Dialog
     *
     * @param context Current Context
     * @param balloons Balloon list
     */
    public HelpDialog(Context context, List<HelpTip> balloons) {
        super(context);
        mContext = context;
        mBalloons = balloons;
        // Must come before setContentView, because requestFeature on a window throws once content
        // has been added; it also fills in the screen size that setUIComponents reads.
        setParams();
        setContentView(R.layout.help_overlay);
        // Needs the inflated help_overlay to find rl_help_layout.
        setUIComponents();
    }

    /**
     * Sets the generic params of the dialog
     */
    private void setParams() {

        // Index 0 holds the width and index 1 the height.
        int dimens[] = Utils.getDisplayDimensionsFromService(mContext);
        mScreenWidth = dimens[0];
        mScreenHeight = dimens[1];
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // The leading byte of the ARGB string is alpha, so the black backdrop is only partly
        // opaque and the screen beneath stays visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#50000000")));
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = mScreenWidth;
        params.height = mScreenHeight;
        window.setAttributes(params);
        // Pins the window to the top of the screen, which is the edge the tips' top margins are
        // measured from.
        window.setGravity(Gravity.TOP);
    }

    /**
     * Set the dialog UI components
     */
    private void setUIComponents() {
        /* Setup root layout */
        mLayout = (RelativeLayout)findViewById(R.id.rl_help_layout);
        // Forces the root to the full screen size, whatever size the XML layout declares.
        mLayout.setLayoutParams(new FrameLayout.LayoutParams(mScreenWidth, mScreenHeight));
        mLayout.setOnClickListener(onClickListener);
        /* Draw the balloons */
        for (int i = 0; i < mBalloons.size(); i++) {
            // Tips are added in list order, so a later tip's views are drawn over an earlier one's
            // where they overlap.
            drawBalloon(mBalloons.get(i), i);
        }
    }

    /** Listeners for UI events */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        /**
         * Click listener
         */
        @Override
        public void onClick(View view) {
            // Only want to dismiss it on click anywhere
            onBackPressed();
        }
    };

    /**
     * Dismisses the overlay when the back button is pressed
     *
     **/
    @Override
    public void onBackPressed() {
        dismiss();
    }

    private void drawBalloon(HelpTip balloon, int index) {
        // Ids are 1-based: tip 0 gets helpImage1, tip 1 gets helpImage2, and so on, while tips
        // past the eleventh fall back to helpImage1.
        int uniqueId = getId(index + 1);

        // Tip types other than CIRCULAR and ARROW add nothing.
        switch (balloon.getType()) {
            case CIRCULAR:
                // A CIRCULAR tip is expected to be a HelpCircularTip, and the cast throws
                // ClassCastException for any other HelpTip.
                drawCircularTip((HelpCircularTip)balloon, index, uniqueId);
                break;
            case ARROW:
                drawArrowTip(balloon, index, uniqueId);
                break;

            default:
                break;
        }
    }

    private void drawCircularTip(HelpCircularTip balloon, int index, int uniqueID) {
        // Creates the layout to be added
        View topView = getLayoutInflater().inflate(R.layout.help_circular_layout, mLayout, false);

        if (topView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)topView.getLayoutParams();
            // Without fitting, the circle spans the width with help_circle_margin on both sides;
            // with fitting, it starts at the anchor's left edge and takes the anchor's width.
            if (!balloon.fitAnchor()) {
                lp.leftMargin = (int)getContext().getResources().getDimension(R.dimen.help_circle_margin);
                lp.rightMargin = (int)getContext().getResources().getDimension(R.dimen.help_circle_margin);
            } else {
                lp.leftMargin = balloon.getMarginLeft();
            }
            lp.topMargin = balloon.getMarginTop();

            if (!balloon.fitAnchor()) {
                lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            } else {
                lp.width = balloon.getWidth();
            }
            // Height is the anchor height plus help_circle_extra_height; for example, a 100 px
            // anchor with 20 px extra gives 120 px.
            lp.height = (int)(balloon.getHeight() + getContext().getResources().getDimension(R.dimen.help_circle_extra_height));
            topView.setLayoutParams(lp);

            Typeface fontFace = FontUtils.getFont(mContext, "fonts/NothingYouCouldDoBold.ttf");

            FontTextView tv = (FontTextView)topView.findViewById(R.id.tv_text_center);
            tv.setText(balloon.getText());
            tv.setTypeface(fontFace);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.help_font_size));
            tv.setGravity(Gravity.CENTER);

            // The tip's drawable becomes the text view's background, so the text is centred inside
            // the circle image.
            tv.setBackgroundResource(balloon.getResourceImage());

            mLayout.addView(topView);
        }
    }

    /**
     * Returns the width of the tight bounding box of txt drawn at fontSize, using a Paint with no
     * typeface set.
     */
    private int calculateWidthFromFontSize(String txt, int fontSize) {
        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setTextSize(fontSize);
        textPaint.getTextBounds(txt, 0, txt.length(), bounds);
        int width = (int)Math.ceil(bounds.width());
        return width;
    }

    private void drawArrowTip(HelpTip balloon, int index, int uniqueID) {
        ImageView imageView = null;
        // A resource image of -1 means no image view is built, and the text is then added only for
        // the two centred gravities handled below.
        if (balloon.getResourceImage() != -1) {
            imageView = new ImageView(mContext);
            imageView.setId(uniqueID);
            imageView.setImageDrawable(mContext.getResources().getDrawable(balloon.getResourceImage()));

            // For sizes other than NORMAL, the drawable is stretched to fill exactly the tip's
            // width and height.
            if (balloon.mSize != HelpTip.HELP_SIZE.NORMAL) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(balloon.getWidth(), balloon.getHeight());
            // With LEFT_OF the image is positioned from the right edge, using getRight as the
            // margin; any other gravity positions it from the left edge.
            if (balloon.getGravity() == RelativeLayout.LEFT_OF) {
                imageParams.rightMargin = balloon.getRight();
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                imageParams.leftMargin = balloon.getLeft();
                imageView.setLayoutParams(imageParams);
            }

            // With ABOVE the image is measured up from the bottom edge; any other gravity measures
            // it down from the top.
            if (balloon.getGravity() == RelativeLayout.ABOVE) {
                imageParams.bottomMargin = balloon.getBottom();
                imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                imageParams.topMargin = balloon.getTop();
            }
            mLayout.addView(imageView, imageParams);
        }
        FontTextView textView = new FontTextView(mContext);
        textView.setText(balloon.getText());
        Typeface fontFace = null;
        // Font types other than REGULAR and SUNSHINE leave fontFace null.
        switch (balloon.getFontType()) {
            case REGULAR:
                fontFace = FontUtils.getFont(mContext, "fonts/Roboto_Regular.ttf");
                break;
            case SUNSHINE:
                fontFace = FontUtils.getFont(mContext, "fonts/NothingYouCouldDoBold.ttf");
                break;
        }
        textView.setTypeface(fontFace);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.help_font_size));
        textView.setGravity(balloon.getTextGravity());

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The two centred gravities place the text against the parent, with a bottom margin of 30
        // dp or 50 dp. Any other gravity becomes a rule relative to the image's id, together with
        // the tip's alignment rule; for example, BELOW with ALIGN_LEFT puts the text under the
        // image, lined up with its left edge.
        if (balloon.getGravity() == RelativeLayout.CENTER_IN_PARENT) {
            textParams.addRule(balloon.getGravity());
            textParams.bottomMargin = (int)Utils.convertDpToPixel(getContext(), 30);
            mLayout.addView(textView, textParams);
        } else if (balloon.getGravity() == RelativeLayout.CENTER_HORIZONTAL) {
            textParams.addRule(balloon.getGravity());
            textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textParams.bottomMargin = (int)Utils.convertDpToPixel(getContext(), 50);
            mLayout.addView(textView, textParams);
        } else {
            if (imageView != null) {
                // This is why the image view needs the id set earlier: a relative rule without a
                // matching sibling id has nothing to anchor to.
                textParams.addRule(balloon.getGravity(), imageView.getId());
                textParams.addRule(balloon.getAlignment(), imageView.getId());
                mLayout.addView(textView, textParams);
            }
        }
    }

    /**
     * Sets a new list of balloons to be displayed
     *
     * @param balloons List of HelpTip
     **/
    public void setBalloons(List<HelpTip> balloons) {
        mBalloons = balloons;
    }

    /**
     * Removes every view and redraws from the current mBalloons, so setBalloons takes effect only
     * after this call; nothing happens when mLayout is null.
     */
    public void reDrawView() {
        if (mLayout != null) {
            mLayout.removeAllViews();
            setUIComponents();
        }
    }

    /**
     * Maps 1 through 11 to helpImage1 through helpImage11; any other value, including 0 or 12,
     * yields helpImage1.
     */
    private int getId(int index) {
        int id = 0;

        switch (index) {
            case 1:
                id = R.id.helpImage1;
                break;
            case 2:
                id = R.id.helpImage2;
                break;
            case 3:
                id = R.id.helpImage3;
                break;
            case 4:
                id = R.id.helpImage4;
                break;
            case 5:
                id = R.id.helpImage5;
                break;

            case 6:
                id = R.id.helpImage6;
                break;

            case 7:
                id = R.id.helpImage7;
                break;

            case 8:
                id = R.id.helpImage8;
                break;
            case 9:
                id = R.id.helpImage9;
                break;
            case 10:
                id = R.id.helpImage10;
                break;
            case 11:
                id = R.id.helpImage11;
                break;

            default:
                id = R.id.helpImage1;
                break;
        }
        return id;
    }
}
