package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import pt.vodafone.ephoneonenet.R;

/**
 * Action bar view that triggers a delete action.
 */
public class DeleteView extends ActionBarCustomView {

    // Delete view container
    private RelativeLayout mDeleteView;

    public DeleteView(Context context) {
        super(context);
        setUIComponents(context);
    }

    public DeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUIComponents(context);
    }

    public DeleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUIComponents(context);
    }

    /**
     * Set the UI components
     *
     * @param context the view's context
     */
    private void setUIComponents(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with this view as parent so its layout params resolve, then
        // attached explicitly by addView.
        mDeleteView = (RelativeLayout) inflater.inflate(R.layout.delete_view, this, false);
        addView(mDeleteView);
        // The view starts hidden; show() makes it appear.
        setVisibility(GONE);
    }

    /**
     * Method used to set the action to be performed when the delete view is clicked
     *
     * @param action the action that will be performed when the delete view is clicked
     */
    public void setDeleteAction(View.OnClickListener action) {
        // The listener goes on the inflated container, so only clicks inside it trigger the
        // action.
        mDeleteView.setOnClickListener(action);
    }

    /**
     * Only VISIBLE counts; GONE and INVISIBLE both return false.
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }
}
