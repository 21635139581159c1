/*
 * Describes one tour balloon: its text, an anchor point, and optionally a snapshot of a view
 * together with that view's window position. The anchor point comes from the target view's global
 * visible rectangle, chosen by a relative position. All fields also have plain getters and
 * setters, so they can be adjusted after construction.
 */
package com.calmetra.wmc.oobe;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

/**
 * OobeTourBalloon class
 */
public class OobeTourBalloon {
    /**
     * BALLOON_RELATIVE_POSITION enum
     */
    public static enum BALLOON_RELATIVE_POSITION {
        /**
         * These pick the rectangle's top-centre, bottom-centre or exact centre as the anchor
         * point.
         */
        TOP_CENTER, BOTTOM_CENTER, CENTER
    }

    private String mText;
    /**
     * Anchor in the global coordinates from getGlobalVisibleRect, not in view-local coordinates.
     */
    private int    mX;
    private int    mY;

    private Bitmap mViewBitmap;
    // View position
    private int    mViewX;
    /**
     * mViewX and mViewY come from getLocationInWindow, so they are window coordinates, unlike mX
     * and mY.
     */
    private int    mViewY;

    /**
     * Leaves the text null, all coordinates 0 and no bitmap.
     */
    public OobeTourBalloon() {
    }

    public OobeTourBalloon(String text, View v, BALLOON_RELATIVE_POSITION position) {
        mText = text;
        setCoordinates(v, position);
    }

    /**
     * Also snapshots the fourth view and records its window position, so it can be drawn again
     * later.
     */
    public OobeTourBalloon(String text, View v, BALLOON_RELATIVE_POSITION position, View mView) {
        mText = text;
        setCoordinates(v, position);

        int[] viewCoordinates = {0, 0};
        mView.getLocationInWindow(viewCoordinates);

        // The drawing cache is enabled and built only long enough to copy it. createBitmap copies
        // the cache bitmap before destroyDrawingCache releases it. Caching is then switched off
        // again.
        mView.setDrawingCacheEnabled(true);
        mView.buildDrawingCache();
        mViewBitmap = Bitmap.createBitmap(mView.getDrawingCache());
        mView.destroyDrawingCache();
        mView.setDrawingCacheEnabled(false);

        this.mViewX = viewCoordinates[0];
        this.mViewY = viewCoordinates[1];
    }

    /**
     * Determine the balloon coordinates
     * 
     * @param v view from which we take the coordinates
     * @param position relative position to the view
     */
    private void setCoordinates(View v, BALLOON_RELATIVE_POSITION position) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);

        // For the rectangle (100, 200, 300, 260), TOP_CENTER gives (200, 200), BOTTOM_CENTER gives
        // (200, 260) and CENTER gives (200, 230). A null position matches no branch, which leaves
        // mX and mY at their previous values (0 when called from a constructor).
        if (position == BALLOON_RELATIVE_POSITION.TOP_CENTER) {
            mX = r.centerX();
            mY = r.top;
        } else if (position == BALLOON_RELATIVE_POSITION.BOTTOM_CENTER) {
            mX = r.centerX();
            mY = r.bottom;
        } else if (position == BALLOON_RELATIVE_POSITION.CENTER) {
            // Determine the balloon coordinates
            mX = r.centerX();
            mY = r.centerY();
        }
    }

    public int getX() {
        return mX;
    }

    public void setX(int x) {
        this.mX = x;
    }

    public int getY() {
        return mY;
    }

    public void setY(int y) {
        this.mY = y;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public Bitmap getViewBitmap() {
        return mViewBitmap;
    }

    public void setViewBitmap(Bitmap bitmap) {
        this.mViewBitmap = bitmap;
    }

    public int getViewX() {
        return mViewX;
    }

    public void setViewX(int x) {
        this.mViewX = x;
    }

    public int getViewY() {
        return mViewY;
    }

    public void setViewY(int y) {
        this.mViewY = y;
    }

    @Override
    public boolean equals(Object c) {
        boolean equals = false;
        // Two balloons are equal when both anchor points, both view positions and the text match,
        // with two null texts counting as equal. Bitmaps are compared only by width, and only when
        // both exist; if either side has no bitmap, that part still matches.
        if (c != null) {
            OobeTourBalloon b = (OobeTourBalloon) c;
            if (b.getX() == this.mX && b.getY() == this.mY && b.getViewX() == this.mViewX && b.getViewY() == this.mViewY
                    && (b.getText() == null ? this.mText == null : b.getText().equals(this.mText))
                    && (b.getViewBitmap() == null || this.getViewBitmap() == null || b.getViewBitmap().getWidth() == this.getViewBitmap().getWidth()))
                equals = true;
        }
        return equals;
    }
}
