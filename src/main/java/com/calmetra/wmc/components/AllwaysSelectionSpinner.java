package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner that tells its listener of every selection, also when the item chosen is the one
 * already selected.
 */
public class AllwaysSelectionSpinner extends Spinner {

    private AdapterView.OnItemSelectedListener mListener;

    public AllwaysSelectionSpinner(Context context) {
        super(context);
    }

    public AllwaysSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AllwaysSelectionSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemSelectedEvent(AdapterView.OnItemSelectedListener listener) {
        mListener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && mListener != null) {
            // Spinner tells nothing when the selection doesn't change
            mListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && mListener != null) {
            mListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
