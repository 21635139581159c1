package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.FontSize;
import com.calmetra.wmc.utils.Preferences;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

public class FontUtils {
    public static final String FONT_NAME_ROBOTO_REGULAR = "Roboto_Regular.ttf";
    public static final String TAG = "FontUtils";
    
    /**
     * Values are soft references, so cached typefaces can be reclaimed under memory pressure;
     * getFont then reloads them from assets.
     */
    public static Map<String, SoftReference<Typeface>> fontCache = new HashMap<String, SoftReference<Typeface>>();
    
    /**
     * Null means not yet read from Preferences. Call invalidateCurrentFontSizeRatio after the
     * preference changes, or the old ratio stays in use.
     */
    private static Float currentFontSizeRatio = null;
    
    /**
     * The attribute at styleableResId holds the asset file name. The TypedArray is recycled only
     * after the font is applied.
     */
    public static void setCustomFont(View view, Context context, AttributeSet attrs, int[] attributeSet, int styleableResId) {
        TypedArray ta = context.obtainStyledAttributes(attrs, attributeSet);
        String customFont = ta.getString(styleableResId);
        setCustomFont(view, context, customFont);
        ta.recycle();
    }
    
    /**
     * Associate a font to a TextView
     * @param view The view instance
     * @param context The context
     * @param assetName The name of the asset
     * @return True if success, false otherwise
     */
    public static boolean setCustomFont(View view, Context context, String assetName) {
        boolean result = false;
        // A null or empty name leaves the view untouched and returns false.
        if (!TextUtils.isEmpty(assetName)) {
            try {
                Typeface font = getFont(context, assetName);
                if (view instanceof TextView) {
                    ((TextView) view).setTypeface(font);
                }
                else {
                    ((Button) view).setTypeface(font);
                }
                result = true;
            }
            catch (Exception me) {
                // We couldn't access the typeface
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Impossible to access typeface: " + assetName + ". Error: "
                        + me.getMessage());
            }
        }
        return result;
    }

    /**
     * Get a font
     * 
     * @param context The context
     * @param customFont The name of the asset
     * @return The font to be applied for a given asset
     */
    private static Typeface getFont(Context context, String customFont) {
        // Synchronize on the cache
        synchronized (fontCache) {
            Typeface font = null;
            // A cache hit needs both an entry and a referent that has not been cleared.
            if (fontCache.get(customFont) != null && (font = fontCache.get(customFont).get()) != null) {
                // We already have this font on cache
                return font;
            }
            // Access the asset and store it on cache
            font = Typeface.createFromAsset(context.getAssets(), "fonts/" + customFont);
            fontCache.put(customFont, new SoftReference<Typeface>(font));
            return font;
        }
    }
    
    /**
     * Scales the view's current size, so repeated calls compound. At ratio 1.2, 14px becomes
     * 16.8px, and a second call gives 20.16px.
     */
    public static void setFontSizeRatio(Context context, TextView view) {
        float sizeRatio = FontUtils.getCurrentFontSizeRatio(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * sizeRatio);
    }

    /**
     * Get the current font size ratio
     * 
     * @param context The context
     * @return The font size ratio
     */
    public static Float getCurrentFontSizeRatio(Context context) {
        if (currentFontSizeRatio == null) {
            // Get the current ratio based on preferences
            currentFontSizeRatio = Preferences.getFontRatio();
        }
        return currentFontSizeRatio;
    }

    public static void invalidateCurrentFontSizeRatio() {
        currentFontSizeRatio = null;
    }

    /**
     * Each entry of application_font_sizes is itself an array. Index 0 is a string resource with
     * the name, and index 1 is a string resource parsed as the ratio. A non-numeric ratio throws
     * NumberFormatException. The list keeps the resource order.
     */
    public static List<FontSize> getFontSizes(Context context) {
        List<FontSize> fontSizes = new LinkedList<FontSize>();
        final Resources resources = context.getResources();
        TypedArray fontSizesAttr = resources.obtainTypedArray(R.array.application_font_sizes);
        for (int i = 0; i < fontSizesAttr.length(); i++) {
            int fontSizeItemId = fontSizesAttr.getResourceId(i, -1);

            TypedArray fontSizeItem = resources.obtainTypedArray(fontSizeItemId);
            String name = resources.getString(fontSizeItem.getResourceId(0, -1));
            float ratio = Float.parseFloat(resources.getString(fontSizeItem.getResourceId(1, -1)));
            fontSizeItem.recycle();
            // Add it to the fontSizes
            fontSizes.add(new FontSize(name, ratio));
        }
        fontSizesAttr.recycle();
        return fontSizes;
    }
}
