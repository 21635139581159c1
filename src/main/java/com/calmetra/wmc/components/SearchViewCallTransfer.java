package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import pt.vodafone.ephoneonenet.R;

/**
 * The SearchViewCallTransfer class.
 */
public class SearchViewCallTransfer extends SearchView {

    /**
     * Implements the search view for call transfer
     *
     * @param context Application context
     */
    public SearchViewCallTransfer(Context context) {
        super(context);
    }

    /**
     * Implements the search view for call transfer
     *
     * @param context Application context
     * @param attrs   Attribute
     */
    public SearchViewCallTransfer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Implements the search view for call transfer
     *
     * @param context  Application context
     * @param attrs    Attribute
     * @param defStyle Default style to apply
     */
    public SearchViewCallTransfer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the UI components
     *
     * @param context The application context
     * @see SearchView#setUIComponents(android.content.Context)
     */
    @Override
    protected void setUIComponents(Context context) {
        // Runs from the SearchView constructor during super(...). It must fill the same protected
        // fields, because every SearchView method uses them.
        imManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the layout differs from SearchView. It must still contain the search text and close
        // ids.
        mSearchView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.searchviewcalltransfer, this, false);
        addView(mSearchView);

        mEtSearchText = (EditText) mSearchView.findViewById(R.id.et_actionbar_search_text);
        mIvSearchCancel = (ImageView) mSearchView.findViewById(R.id.iv_actionbar_search_close);
    }
}
