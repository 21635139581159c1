/*
 * FrameLayout that makes a list of compound buttons act as a single-choice group. It takes touches
 * itself and checks the button under the finger. The hit test uses raw screen coordinates against
 * each button's on-screen bounds, extended 60 px above and below. setRadioList must be called
 * before the first touch, because the rectangles are built from that list when the first event
 * arrives.
 */
package com.calmetra.wmc.survey;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SurveyFrameTouchRadio extends FrameLayout {

    private ArrayList<CompoundButton> llRadio;
    private ArrayList<Rect> llRect;
    private static final int TOP_MARGIN = 60;
    private static final int BOTTOM_MARGIN = 60;
    /**
     * Cleared after the first build, so the rectangles keep the button positions from the first
     * touch even if the layout moves later.
     */
    private boolean createRects = true;

    public SurveyFrameTouchRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrayList<CompoundButton> getLlRadio() {
        return llRadio;
    }

    public void setRadioList(ArrayList<CompoundButton> answerCompoundButtonList) {
        this.llRadio = answerCompoundButtonList;
    }

    private void createRects() {
        llRect = new ArrayList<>();
        int[] locScreen = new int[2];
        for (int i = 0; i < llRadio.size(); i++) {
            llRadio.get(i).getLocationOnScreen(locScreen);
            llRect.add(new Rect(locScreen[0], // left
                    locScreen[1] - TOP_MARGIN, // top
                    locScreen[0] + llRadio.get(i).getWidth(), // right
                    llRadio.get(i).getHeight() + locScreen[1] + BOTTOM_MARGIN)); // bottom
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Built lazily because button screen positions are only known once the view has been laid
        // out.
        if (createRects) {
            createRects();
            createRects = false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // On MOVE the first matching rectangle wins and the loop stops.
                for (int i = 0; i < llRect.size(); i++) {
                    if (llRect.get(i).contains(
                            (int) event.getRawX(), (int) event.getRawY())) {
                        unselectOthers(i);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // DOWN has no break, so where extended rectangles overlap the last match wins. For
                // example, buttons spanning y 100–140 and 160–200 become 40–200 and 100–260. A
                // touch at y 150 checks the second button on DOWN but the first on MOVE.
                for (int i = 0; i < llRect.size(); i++) {
                    if (llRect.get(i).contains(
                            (int) event.getRawX(), (int) event.getRawY())) {
                        unselectOthers(i);
                    }
                }
                break;
            default:
                break;
        }
        // Returning true for every action keeps the whole gesture delivered to this view.
        return true;
    }

    /**
     * Checks the button at index i and unchecks all others.
     */
    private void unselectOthers(int i) {
        int index = 0;
        for (CompoundButton r : llRadio) {
            if (index == i) {
                r.setChecked(true);
            } else {
                r.setChecked(false);
            }
            index++;
        }
    }

}
