/*
 * Loads typefaces from the app's assets with a per-path cache, and wraps a typeface in a text span
 * that applies it when text is measured and drawn. getFont returns the same Typeface object for
 * repeated requests of one path. Its result can go straight to createTypefaceSpan, which accepts
 * null.
 */
package com.calmetra.wmc.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.concurrent.ConcurrentHashMap;

public class FontUtils {

    /**
     * Keyed by asset path and shared by all callers.
     */
    private static final ConcurrentHashMap<String, Typeface> typefacesCache = new ConcurrentHashMap<String, Typeface>();

    public static Typeface getFont(Context context, final String path) {
        // Locking the map makes the check-then-create step atomic, so two threads asking for the
        // same path create only one Typeface.
        synchronized (typefacesCache) {
            Typeface typeface = null;
            if (typefacesCache.containsKey(path)) {
                typeface = typefacesCache.get(path);
            } else {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                    typefacesCache.put(path, typeface);
                } catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "FontUtils", "getFont " + e.getMessage());
                }
            }
            return typeface;
        }
    }

    public static TypefaceSpan createTypefaceSpan(final Typeface typeface) {
        return new TypefaceSpan("") {
            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                // The superclass applies its own settings first, and the given typeface then
                // replaces the paint's typeface; a null typeface leaves the paint as the
                // superclass set it.
                if (typeface != null) paint.setTypeface(typeface);
            }

            @Override
            public void updateMeasureState(TextPaint paint) {
                super.updateMeasureState(paint);
                if (typeface != null) paint.setTypeface(typeface);
            }
        };
    }
}
