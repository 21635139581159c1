package com.calmetra.wmc.help;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

/**
 * Class to encapsulate the circular tip to be shown on the Help Dialog
 *
 */
public class HelpCircularTip extends HelpTip {

    /** Text to advertise the user */
    private String mText;
    /** Width of the tip */
    private int mViewWidth;
    /** Height of the tip */
    private int mViewHeight;
    /** Margin to the left of the view */
    private int marginLeft;
    /** Margin to the top of the view */
    private int marginTop;
    /** Whether the tip should fit the anchor view */
    private boolean mFitAnchor;

    /**
     * The anchor's size and screen position are copied once, so the view must already be laid out
     * (otherwise they read 0) and later moves are not tracked.
     */
    public HelpCircularTip(Activity context, String text, int textGravity, View view) {
        mText = text;

        int location[] = new int[2];
        view.getLocationOnScreen(location);

        mViewWidth = view.getWidth();
        mViewHeight = view.getHeight();

        marginLeft = location[0];
        // The tip starts 30dp above the anchor's top edge, and HelpDialog uses this value as the
        // layout top margin.
        marginTop = location[1] - (int)Utils.convertDpToPixel(context, 30);
        // By default the tip takes the anchor's left position and width, and HelpDialog reads
        // these only while fitAnchor() is true.
        mFitAnchor = true;
        // resourceImage is inherited from HelpTip and becomes the text view's background in
        // HelpDialog.
        resourceImage = R.drawable.circle_2;
        mTextGravity = textGravity;
    }

    /**
     * Returns the text
     *
     * @return The text of the tip
     */
    @Override
    public String getText() {
        return mText;
    }

    /**
     * Sets the text
     *
     * @param text
     */
    @Override
    public void setText(String text) {
        mText = text;
    }

    /**
     * Returns the width of the view
     *
     * @return The width of the view
     */
    @Override
    public int getWidth() {
        return mViewWidth;
    }

    /**
     * Sets the width of the view
     *
     * @param viewWidth width to set
     */
    public void setWidth(int viewWidth) {
        // Changes to size or margins are not shown until HelpDialog builds its views again, for
        // example through reDrawView.
        mViewWidth = viewWidth;
    }

    /**
     * Returns the height of the view
     *
     * @return The height of the view
     */
    @Override
    public int getHeight() {
        return mViewHeight;
    }

    /**
     * Sets the height of the view
     *
     * @param viewHeight height to set
     */
    public void setHeight(int viewHeight) {
        mViewHeight = viewHeight;
    }

    /**
     * Returns the margin to the left of the view
     *
     * @return The margin to the left of the view
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * Sets the margin to the left of the view
     *
     * @param marginLeft margin to the left of the view
     */
    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    /**
     * Returns the margin to the top of the view
     *
     * @return The margin to the top of the view
     */
    public int getMarginTop() {
        return marginTop;
    }

    /**
     * Sets the margin to the top of the view
     *
     * @param marginTop margin to the top of the view
     */
    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    /**
     * Returns the type of the view
     *
     * @return The type of the view
     */
    @Override
    public HELP_TYPE getType() {
        return HELP_TYPE.CIRCULAR;
    }

    /**
     * Sets if the view should take the size and position of the anchor
     *
     * @param fitAnchor value to set
     */
    public void setFitAnchor(boolean fitAnchor) {
        // When false, HelpDialog ignores marginLeft and width and uses full width with fixed side
        // margins.
        mFitAnchor = fitAnchor;
    }

    /**
     * Returns if the view should fit the anchor or not
     *
     * @return if the view should fit on the anchor
     */
    public boolean fitAnchor() {
        return mFitAnchor;
    }
}
