package com.calmetra.wmc.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The text view that ends a text too long for its lines with an ellipsis.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EllipsizingTextViewTest {

    private static final String TEXT = "one two three four five six seven eight nine ten eleven twelve";

    /** Lays the view out 300 px wide and draws it, as the screen does. */
    private static void shown(EllipsizingTextView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 300, view.getMeasuredHeight());
        view.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void moreLinesAllowedShowTheWholeText() {
        EllipsizingTextView view = new EllipsizingTextView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setText(TEXT);
        view.setMaxLines(1);
        shown(view);
        assertTrue(view.isEllipsized());

        view.setMaxLines(10);
        shown(view);
        assertFalse(view.isEllipsized());
        assertEquals(TEXT, view.getText().toString());
    }

    @Test
    public void textGivenInTheLayoutIsShown() {
        EllipsizingTextView view = new EllipsizingTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "hello").build());
        view.setLayoutParams(new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        shown(view);
        assertEquals("hello", view.getText().toString());
    }
}
