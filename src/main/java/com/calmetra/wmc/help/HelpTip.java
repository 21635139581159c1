/*
 * Holds one help tip's text, arrow drawable, screen position and layout rules, and turns its enum
 * position and alignment into RelativeLayout rule constants. The anchor and coordinate
 * constructors first call getArrowSize to load the arrow's pixel width and height for mSize, then
 * use those sizes to offset mLeft, mTop, mRight and mBottom so the arrow's tip lands on the
 * anchor's centre or the given point. The text-only constructor sets no position and marks the tip
 * as having no image with -1. A renderer reads the getters and passes getGravity and getAlignment
 * to RelativeLayout rules.
 */
package com.calmetra.wmc.help;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

/**
 * Class that represents a HelpTip. Each HelpTip has a text message and a type.
 */
public class HelpTip {

    /**
     * Font choice kept in mFontType; only the text-only constructor changes it from the SUNSHINE
     * default.
     */
    public enum FONT_TYPE {
        REGULAR,
        SUNSHINE
    }

    /**
     * Chooses which pair of dimension resources getArrowSize loads into mWidth and mHeight.
     */
    public enum HELP_SIZE {
        NORMAL,
        MEDIUM,
        MEDIUM_CURVED
    }

    public enum HELP_TYPE {
        ARROW,
        CIRCULAR
    }

    public enum HELP_ALIGNMENT {
        RIGHT,
        LEFT,
        TOP,
        BOTTOM
    }

    /**
     * Placement of the tip next to its anchor, converted by getGravity into a RelativeLayout rule;
     * BELLOW maps to RelativeLayout.BELOW.
     */
    public enum HELP_RELATIVE_POSITION {
        ABOVE,
        RIGHT,
        BELLOW,
        LEFT,
        CENTER,
        CENTER_IN_PARENT
    }

    protected HELP_RELATIVE_POSITION gravity;

    protected HELP_ALIGNMENT mAlignment;
    protected int mTextGravity;
    protected String mText;
    /**
     * In the anchor constructor, mLeft and mTop are pixel offsets from the screen's top-left
     * corner, while mRight and mBottom are distances from the right and bottom screen edges.
     */
    protected int mTop;
    protected int mBottom;
    protected int mLeft;
    protected int mRight;
    protected int resourceImage;

    /**
     * Arrow size in pixels, set only by getArrowSize, so it stays 0 in the no-argument and
     * text-only constructors.
     */
    private int mWidth;
    private int mHeight;

    protected HELP_SIZE mSize = HELP_SIZE.NORMAL;
    protected FONT_TYPE mFontType = FONT_TYPE.SUNSHINE;

    /**
     * HelpTip Constructor
     */
    public HelpTip() {
    }

    /**
     * HelpTip Constructor positioned relative to an anchor view
     *
     * @param ctx ctx
     * @param size size
     * @param text text
     * @param textGravity textGravity
     * @param anchor anchor
     * @param gravity gravity
     * @param alignment alignment
     * @param resourceImage resourceImage
     */
    public HelpTip(Activity ctx, HELP_SIZE size, String text, int textGravity, View anchor, HELP_RELATIVE_POSITION gravity, HELP_ALIGNMENT alignment, int resourceImage) {
        mText = text;
        mSize = size;
        // Must run before the offset math below, which reads mWidth and mHeight.
        getArrowSize(ctx);
        int location[] = new int[2];
        anchor.getLocationOnScreen(location);

        int[] dimensions = Utils.getDisplayDimensions(ctx);
        int width = dimensions[0];
        int height = dimensions[1];

        if (resourceImage == R.drawable.onenet_white_arrow_help_top_rect) {
            // Centres the arrow on the anchor's middle: with anchor x 100, anchor width 60 and
            // arrow width 40, mLeft is 100 + 30 - 20 = 110; on a 720 px wide screen mRight is 620.
            this.mLeft = (location[0] + (anchor.getWidth() / 2)) - (mWidth / 2);
            this.mRight = width - location[0];
        } else if (resourceImage == R.drawable.onenet_white_arrow_help_top_right || resourceImage == R.drawable.onenet_white_arrow_help_bottom_right) {
            // Puts the arrow's right edge at the anchor's centre: with the same numbers, mLeft is
            // 130 - 40 = 90 and mRight is 720 - 130 = 590.
            this.mLeft = location[0] + (anchor.getWidth() / 2) - mWidth;
            this.mRight = width - (location[0] + (anchor.getWidth() / 2));
        } else if (resourceImage == R.drawable.onenet_white_arrow_help_top_left || resourceImage == R.drawable.onenet_white_arrow_help_bottom_left) {
            // Puts the arrow's left edge at the anchor's centre: mLeft is 130 and mRight is 720 -
            // (130 + 40) = 550.
            this.mLeft = location[0] + (anchor.getWidth() / 2);
            this.mRight = width - (location[0] + (anchor.getWidth() / 2) + mWidth);
        } else {
            // The curved drawable starts half an anchor width left of the anchor; any other
            // drawable starts at the anchor's left edge, and in both cases mRight keeps its
            // default 0.
            if (resourceImage == R.drawable.onenet_white_arrow_help_medium_top_right_curved) {
                this.mLeft = location[0] - (anchor.getWidth() / 2);
            } else {
                this.mLeft = location[0];
            }
        }

        this.mTop = location[1];
        this.mBottom = height - this.mTop;
        // Bottom arrows sit above the anchor: with anchor y 500, arrow height 30, anchor height 50
        // and screen height 1280, mTop is 470 and mBottom is 1280 - 470 - 50 = 760.
        if (resourceImage == R.drawable.onenet_white_arrow_help_bottom_left || resourceImage == R.drawable.onenet_white_arrow_help_bottom_right) {
            this.mTop = location[1] - mHeight;
            this.mBottom = height - this.mTop - anchor.getHeight();
        }
        this.resourceImage = resourceImage;

        // Only stores gravity; the anchor argument is not read.
        setCoordinates(anchor, gravity);
        mAlignment = alignment;
        mTextGravity = textGravity;
    }

    /**
     * HelpTip Constructor positioned at the given coordinates
     *
     * @param ctx ctx
     * @param size size
     * @param text text
     * @param textGravity textGravity
     * @param left left
     * @param top top
     * @param gravity gravity
     * @param alignment alignment
     * @param resourceImage resourceImage
     */
    public HelpTip(FragmentActivity ctx, HELP_SIZE size, String text, int textGravity, int left, int top, HELP_RELATIVE_POSITION gravity, HELP_ALIGNMENT alignment, int resourceImage) {
        mText = text;
        mSize = size;
        getArrowSize(ctx);
        this.mLeft = left;
        this.mTop = top;
        // Shifts the given point to the arrow's centre: left 200 with arrow width 40 becomes 180;
        // mRight and mBottom are not set here.
        if (resourceImage == R.drawable.onenet_white_arrow_help_top_rect) {
            this.mLeft = this.mLeft - (mWidth / 2);
        }
        this.resourceImage = resourceImage;
        this.gravity = gravity;
        mAlignment = alignment;
        mTextGravity = textGravity;
    }

    /**
     * HelpTip Constructor without an arrow image
     *
     * @param text text
     * @param fontType fontType
     * @param gravity gravity
     */
    public HelpTip(String text, FONT_TYPE fontType, HELP_RELATIVE_POSITION gravity) {
        this.gravity = gravity;
        mText = text;
        mFontType = fontType;
        // -1 marks a tip with no arrow image; mSize stays NORMAL but getArrowSize is never called.
        resourceImage = -1;
    }

    /**
     * Sets the relative position of the text
     */
    private void setCoordinates(View anchor, HELP_RELATIVE_POSITION gravity) {
        this.gravity = gravity;
    }

    /**
     * Returns the help's text
     */
    public String getText() {
        return mText;
    }

    /**
     * Changes the help's text
     */
    public void setText(String text) {
        this.mText = text;
    }

    public int getTop() {
        return mTop;
    }

    public void setTop(int top) {
        this.mTop = top;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getRight() {
        return mRight;
    }

    public int getBottom() {
        return mBottom;
    }

    public void setLeft(int left) {
        this.mLeft = left;
    }

    public int getResourceImage() {
        return resourceImage;
    }

    public void setResourceImage(int resourceImage) {
        this.resourceImage = resourceImage;
    }

    private void getArrowSize(Context ctx) {
        // getDimension gives pixels for the current density and the cast truncates the fraction;
        // MEDIUM_CURVED uses its own width but the MEDIUM height.
        switch (mSize) {
        case NORMAL:
            mWidth = (int) ctx.getResources().getDimension(R.dimen.onenet_help_arrow_normal_width);
            mHeight = (int) ctx.getResources().getDimension(R.dimen.onenet_help_arrow_normal_height);
            break;
        case MEDIUM:
            mWidth = (int) ctx.getResources().getDimension(R.dimen.onenet_help_arrow_medium_width);
            mHeight = (int) ctx.getResources().getDimension(R.dimen.onenet_help_arrow_medium_height);
            break;
        case MEDIUM_CURVED:
            mWidth = (int) ctx.getResources().getDimension(R.dimen.onenet_help_arrow_medium_curved_width);
            mHeight = (int) ctx.getResources().getDimension(R.dimen.onenet_help_arrow_medium_height);
            break;
        default:
            break;
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getGravity() {
        // Yields -1 when no case matches; otherwise a RelativeLayout verb for use with addRule.
        int gravity = -1;

        switch (this.gravity) {
        case ABOVE:
            gravity = RelativeLayout.ABOVE;
            break;
        case RIGHT:
            gravity = RelativeLayout.RIGHT_OF;
            break;
        case BELLOW:
            gravity = RelativeLayout.BELOW;
            break;
        case LEFT:
            gravity = RelativeLayout.LEFT_OF;
            break;
        case CENTER:
            gravity = RelativeLayout.CENTER_HORIZONTAL;
            break;
        case CENTER_IN_PARENT:
            gravity = RelativeLayout.CENTER_IN_PARENT;
            break;
        default:
            break;
        }

        return gravity;
    }

    public int getAlignment() {
        // Same scheme as getGravity: -1 unless mAlignment maps to one of the four ALIGN_ rules.
        int alignment = -1;
        switch (mAlignment) {
        case LEFT:
            alignment = RelativeLayout.ALIGN_LEFT;
            break;
        case RIGHT:
            alignment = RelativeLayout.ALIGN_RIGHT;
            break;
        case TOP:
            alignment = RelativeLayout.ALIGN_TOP;
            break;
        case BOTTOM:
            alignment = RelativeLayout.ALIGN_BOTTOM;
            break;
        default:
            break;
        }
        return alignment;
    }

    public int getTextGravity() {
        return mTextGravity;
    }

    public HELP_TYPE getType() {
        // Always reports ARROW; no code here returns CIRCULAR.
        return HELP_TYPE.ARROW;
    }

    public FONT_TYPE getFontType() {
        return mFontType;
    }
}
