package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import pt.vodafone.ephoneonenet.R;

/**
 * The SearchView class.
 */
public class SearchView extends ActionBarCustomView {

    // Views
    protected LinearLayout mSearchView;
    protected ImageView mIvSearchCancel;
    protected EditText mEtSearchText;
    // Listener
    protected DelayedTextWatcher mAction;
    // Keyboard
    protected InputMethodManager imManager;

    /**
     * Implements the search view
     *
     * @param context The application context
     */
    public SearchView(Context context) {
        super(context);
        // Called from the constructor and overridable. An override runs before the subclass's own
        // constructor body and field initialisers.
        setUIComponents(context);
    }

    /**
     * Implements the search view
     *
     * @param context The application context
     * @param attrs   The attributes to parse
     */
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUIComponents(context);
    }

    /**
     * Implements the search view
     *
     * @param context  The application context
     * @param attrs    The attributes to parse
     * @param defStyle The default style
     */
    public SearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUIComponents(context);
    }

    /**
     * Sets the ui components
     *
     * @param context The application context
     */
    protected void setUIComponents(Context context) {
        imManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Inflated without attaching so that addView adds it as a child of this view.
        mSearchView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.searchview, this, false);
        addView(mSearchView);

        // Any layout used here must contain both of these ids.
        mEtSearchText = (EditText) mSearchView.findViewById(R.id.et_actionbar_search_text);
        mIvSearchCancel = (ImageView) mSearchView.findViewById(R.id.iv_actionbar_search_close);
    }

    /**
     * Set the search text
     *
     * @param text The text to search for
     */
    public void setText(String text) {
        mEtSearchText.setText(text);
    }

    /**
     * Sets the text without notification
     *
     * @param text The text to search for
     */
    public void setTextWithoutNotification(String text) {
        // mAction must already be set through setSearchAction. Null always replaces the text.
        // Otherwise the text is replaced only when the trimmed texts differ, so whitespace-only
        // changes leave the field as it is.
        if (text == null
                || !text.trim().equals(mEtSearchText.getText().toString().trim())) {
            // Remove the listener
            mAction.removeListener();
            mEtSearchText.setText(text);
            // Add the listener again
            mAction.setListener(mEtSearchText);
        }
    }

    /**
     * Set the search action/listener
     *
     * @param action The delayed text action listener
     */
    public void setSearchAction(DelayedTextWatcher action) {
        // The watcher starts listening immediately; action must not be null.
        this.mAction = action;
        mAction.setListener(mEtSearchText);
    }

    /**
     * Set the search cancel action
     *
     * @param action The onclick listener
     */
    public void setCancelAction(OnClickListener action) {
        mIvSearchCancel.setOnClickListener(action);
    }

    /**
     * Set if shows or hides the cancel button
     *
     * @param option true to show the button, false to hide the button
     */
    public void setDisplayClose(boolean option) {
        mIvSearchCancel.setVisibility(option ? View.VISIBLE : View.GONE);
    }

    /**
     * Set the close button image
     *
     * @param id The id of the reference
     */
    public void setCloseIcon(int id) {
        mIvSearchCancel.setImageResource(id);
    }

    /*
     * @see ActionBarCustomView#show()
     */
    @Override
    public void show() {
        setVisibility(View.VISIBLE);
        // Focus is requested first because the soft keyboard is shown only for the focused view.
        mEtSearchText.requestFocus();
        // Show the softkeyboard
        imManager.showSoftInput(mEtSearchText, 0);
    }

    /*
     * @see ActionBarCustomView#hide()
     */
    @Override
    public void hide() {
        setVisibility(View.GONE);
        // Clear the text
        mEtSearchText.setText("");
        // Hide the softkeyboard
        imManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
    }

    /**
     * Remove the search text
     */
    public void removeSearchText() {
        mEtSearchText.setText("");
    }

    /**
     * Hides the clear button
     */
    public void hideClearButton() {
        mIvSearchCancel.setVisibility(View.GONE);
    }

    /**
     * Shows the clear button
     */
    public void showClearButton() {
        mIvSearchCancel.setVisibility(View.VISIBLE);
    }

    /**
     * Test if the clear button is visible
     */
    public boolean isClearButtonVisible() {
        return mIvSearchCancel.getVisibility() == View.VISIBLE;
    }
}
