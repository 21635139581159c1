package com.calmetra.wmc.sketch;

import android.view.MotionEvent;

/**
 * Follows up to a given number of fingers on the sketch: where each is now, where it was at the
 * previous event, and how far it moved.
 */
public class TouchManager {

    private final int maxNumberOfTouchPoints;

    private final Vector2D[] points;
    private final Vector2D[] previousPoints;

    public TouchManager(final int maxNumberOfTouchPoints) {
        this.maxNumberOfTouchPoints = maxNumberOfTouchPoints;
        points = new Vector2D[maxNumberOfTouchPoints];
        previousPoints = new Vector2D[maxNumberOfTouchPoints];
    }

    public boolean isPressed(int index) {
        return points[index] != null;
    }

    /**
     * @return how many fingers are down
     */
    public int getPressCount() {
        int count = 0;
        for (Vector2D point : points) {
            if (point != null) {
                ++count;
            }
        }
        return count;
    }

    /**
     * @return how far finger index moved since the previous event (zero if it didn't or isn't down)
     */
    public Vector2D moveDelta(int index) {
        if (isPressed(index)) {
            Vector2D previous = previousPoints[index] != null ? previousPoints[index] : points[index];
            return new Vector2D(points[index].getX() - previous.getX(), points[index].getY() - previous.getY());
        }
        return new Vector2D();
    }

    /**
     * @return the line from finger indexA to finger indexB
     */
    public Vector2D getVector(int indexA, int indexB) {
        return getVector(points[indexA], points[indexB]);
    }

    /**
     * @return the line from finger indexA to finger indexB at the previous event
     */
    public Vector2D getPreviousVector(int indexA, int indexB) {
        if (previousPoints[indexA] == null || previousPoints[indexB] == null) {
            return getVector(points[indexA], points[indexB]);
        }
        return getVector(previousPoints[indexA], previousPoints[indexB]);
    }

    private static Vector2D getVector(Vector2D a, Vector2D b) {
        return new Vector2D(b.getX() - a.getX(), b.getY() - a.getY());
    }

    public void update(MotionEvent event) {
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;

        if (actionCode == MotionEvent.ACTION_POINTER_UP || actionCode == MotionEvent.ACTION_UP
                || actionCode == MotionEvent.ACTION_CANCEL) {
            int index = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            if (actionCode != MotionEvent.ACTION_POINTER_UP) {
                for (int i = 0; i < maxNumberOfTouchPoints; ++i) {
                    points[i] = null;
                    previousPoints[i] = null;
                }
            } else if (index < maxNumberOfTouchPoints) {
                // The fingers after the lifted one move down a place, as the event numbers them.
                for (int i = index; i < maxNumberOfTouchPoints - 1; ++i) {
                    points[i] = points[i + 1];
                    previousPoints[i] = previousPoints[i + 1];
                }
                points[maxNumberOfTouchPoints - 1] = null;
                previousPoints[maxNumberOfTouchPoints - 1] = null;
            }
        } else {
            for (int i = 0; i < maxNumberOfTouchPoints; ++i) {
                if (i < event.getPointerCount()) {
                    previousPoints[i] = points[i];
                    points[i] = new Vector2D(event.getX(i), event.getY(i));
                } else {
                    previousPoints[i] = null;
                    points[i] = null;
                }
            }
        }
    }
}
