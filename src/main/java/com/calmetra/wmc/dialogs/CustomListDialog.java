/*
 * Shows a dialog whose options come from the dialog parameters, drawn by a CustomDialogMenuAdapter
 * in its default single-choice layout. The constructor fills the adapter. onCreateView reuses the
 * parent dialog view, hides its scroll area in favour of the list, adds optional key/value info
 * rows and a footer, then places the window by gravity and offsets. The adapter gets its context
 * in onActivityCreated, and picking a row that carries an action dismisses the dialog before
 * running that action.
 */
package com.calmetra.wmc.dialogs;

import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

/**
 * Custom dialog showing a list of selectable options
 *
 */
public class CustomListDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Dialog list adapter
     */
    protected final CustomDialogMenuAdapter mAdapter;

    /**
     * Constructor
     * 
     * @param params Dialog parameters
     */
    public CustomListDialog(final DialogParams params) {
        super(params);
        TAG = "CustomListDialog";
        // Set dialog style
        if (mDialogParams.hasStyleFrame()) {
            // A frame-style request switches to the no-frame style but keeps the application
            // theme.
            setStyle(STYLE_NO_FRAME, Utils.getApplicationThemeId(WmcApplication.getContext()));
        }
        // Create adapter
        mAdapter = new CustomDialogMenuAdapter();
        // Add items
        if (mDialogParams.getItems() != null && !mDialogParams.getItems().isEmpty()) {
            // Items are copied into the adapter only here, once; a null or empty list leaves the
            // dialog with no option rows.
            for (CustomDialogMenuItem item : mDialogParams.getItems()) {
                mAdapter.addOption(item);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Add info rows to layout if they exist
        if (mDialogParams.getInfoRows() != null && !mDialogParams.getInfoRows().isEmpty()) {
            LinearLayout infoContainer = (LinearLayout) view.findViewById(R.id.ll_custom_dialog_info_container);
            // The separator is shown only when at least one info row exists, because this block
            // runs only for a non-empty list.
            view.findViewById(R.id.v_custom_dialog_info_separator).setVisibility(View.VISIBLE);
            // For each info row
            for (Pair<String, String> infoRow : mDialogParams.getInfoRows()) {
                // Inflate
                LinearLayout llInfoRow = (LinearLayout) inflater.inflate(R.layout.custom_dialog_info_row, null);
                // Set first row info (key)
                TextView tvKey = (TextView) llInfoRow.findViewById(R.id.ll_custom_dialog_info_key);
                tvKey.setText(infoRow.first);
                // Set second row info (value)
                TextView tvValue = (TextView) llInfoRow.findViewById(R.id.ll_custom_dialog_info_value);
                tvValue.setText(infoRow.second);
                // Add row to container
                infoContainer.addView(llInfoRow);
            }
        }
        // Get list view
        ListView listView = (ListView) view.findViewById(R.id.lv_custom_dialog_options);
        // Set as visible
        listView.setVisibility(View.VISIBLE);

        // Width
        if (mDialogParams.getDialogWidth() != -1.0F) {
            // Set width to view
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
            // The width parameter is in dp and is converted to pixels; -1.0 keeps the layout's own
            // width.
            params.width = (int) Utils.convertDpToPixel(getActivity(), mDialogParams.getDialogWidth());
            listView.setLayoutParams(params);
        }

        if(mDialogParams.getExternalView() != null){
            // The footer takes a list position past the adapter's last item, which is why
            // onItemClick ignores positions at or beyond the adapter count.
            listView.addFooterView(mDialogParams.getExternalView());
        }
        // Set adapter and set to listen for item clicks
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        
        // Hide scrollview
        view.findViewById(R.id.sv_view).setVisibility(View.GONE);
        
        //Remove padding
        view.setPadding(0, 0, 0, 0);

        // Position
        setDialogPosition(view);

        return view;
    }

    /**
     * Set dialog position
     * 
     * @param view Inflated view
     */
    private void setDialogPosition(final View view) {
        // Right is checked before left, and top before bottom. When neither horizontal side is
        // set, the existing gravity is kept and top or bottom is ORed into it.
        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
        // Right position
        if (mDialogParams.isOnRight()) {
            wmlp.gravity = Gravity.RIGHT;
            
            if (mDialogParams.getOffsetRight() != -1) {
                wmlp.x = mDialogParams.getOffsetRight();
            }
            
            if (mDialogParams.getDialogXPosition() != -1) {
                wmlp.x = mDialogParams.getDialogXPosition();
            }
        } else if (mDialogParams.isOnLeft()) {
            wmlp.gravity = Gravity.LEFT;
            
            if (mDialogParams.getOffsetLeft() != -1) {
                wmlp.x = mDialogParams.getOffsetLeft();
            }
            
            if (mDialogParams.getDialogXPosition() != -1) {
                // On the left side the X position is treated as the dialog's right edge, so the
                // dialog width in pixels is subtracted. For example, X 600 with a width that
                // converts to 250 px gives x 350.
                wmlp.x = mDialogParams.getDialogXPosition() - (int) Utils.convertDpToPixel(getActivity(), mDialogParams.getDialogWidth());
            }
        }
        // Top position
        if (mDialogParams.isOnTop()) {
            // Vertical gravity is ORed in so the horizontal gravity chosen above is kept.
            wmlp.gravity |= Gravity.TOP;
            
            if (mDialogParams.getOffsetTop() != -1) {
                wmlp.y = mDialogParams.getOffsetTop();
            }
        } else if (mDialogParams.isOnBottom()) {
            wmlp.gravity |= Gravity.BOTTOM;
            if (mDialogParams.getOffsetBottom() != -1) {
                wmlp.y = mDialogParams.getOffsetBottom();
            }
        }

        getDialog().getWindow().setAttributes(wmlp);
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        // Set context
        mAdapter.setContext(WmcApplication.getContext());
        // The context is set before the parent's setup, so the adapter can resolve icon sizes and
        // resources when it builds rows.
        super.onActivityCreated(bundle);
    }

    @Override
    public void onDestroy() {
        mAdapter.clear();
        // Besides clearing the adapter's items, the dialog is removed from the DialogManager under
        // its id.
        DialogManager.dismissDialog(mDialogParams.getDialogId());
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Clicks on the footer view fall outside the adapter and are ignored.
        if (position >= mAdapter.getCount()) {
            return;
        }
        ICustomDialogAction menuAction = mAdapter.getItem(position).getAction();
        // Execute action
        if (menuAction != null) {
            // The dialog is dismissed first, and the action then receives this dialog. Rows
            // without an action do nothing, and the adapter draws them disabled.
            super.dismiss();
            menuAction.onSelection(this);
        }
    }
}
