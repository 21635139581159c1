/*
 * Builds a list-style dialog fragment from a DialogParams object. The constructor copies the
 * params' menu items into a CustomDialogMenuAdapter. onCreateView inflates the layout, applies the
 * cancel and window settings, and fills in the title, an optional file thumbnail, key/value info
 * rows and an optional footer view, then binds the adapter to a ListView. Clicking a row dismisses
 * the dialog and runs that item's action. The adapter gets its context in onActivityCreated and is
 * cleared in onDestroy, when the dialog is also removed from DialogManager by its id.
 */
package com.calmetra.wmc.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.Utils;

import java.io.File;

import pt.vodafone.ephoneonenet.R;

/**
 * Custom resizable dialog.
 */
public class CustomResizeDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Adapter containing all options to be shown in dialog.
     */
    protected final CustomDialogMenuAdapter mAdapter;

    /**
     * Constructor.
     *
     * @param params {@link DialogParams} Dialog params
     */
    public CustomResizeDialog(DialogParams params) {
        super(params);
        TAG = "CustomResizeDialog";

        // The style is set in the constructor because setStyle only affects a dialog created after
        // the call.
        if (mDialogParams.hasStyleFrame())
            setStyle(STYLE_NO_FRAME, Utils.getApplicationThemeId(WmcApplication.getContext()));

        mAdapter = new CustomDialogMenuAdapter();
        // With a null or empty item list the adapter stays empty, but the ListView is still shown.
        if (mDialogParams.getItems() != null && !mDialogParams.getItems().isEmpty()) {
            for (CustomDialogMenuItem item : mDialogParams.getItems()) {
                mAdapter.addOption(item);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create dialog layout from inflater
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | type=" +
                mDialogParams.getViewType());
        View dialogView = inflater.inflate(R.layout.custom_dialog_resize, container, false);
        // Set dialog aspect
        if (getDialog() != null) {
            // Android only accepts this request before the window content is set, which is why it
            // happens here and not later.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Colour 0 is fully transparent, so only the inflated layout's own background is
            // visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());
        } else {
            // With no Dialog object, the fragment is shown as an embedded view instead of a
            // window.
            super.setShowsDialog(false);
        }

        // If the dialog is persistent then disable the capability of canceling it
        setCancelable(!mDialogParams.isPersistent());

        // Set dialog tittle
        setDialogTitle(dialogView);

        // Check if dialog has any info rows associated
        if (mDialogParams.getInfoRows() != null && !mDialogParams.getInfoRows().isEmpty()) {
            LinearLayout infoContainer = (LinearLayout) dialogView.findViewById(R.id.ll_custom_dialog_info_container);

            for (Pair<String, String> infoRow : mDialogParams.getInfoRows()) {
                LinearLayout llInfoRow = (LinearLayout) inflater.inflate(R.layout.custom_dialog_info_row, null);

                TextView tvKey = (TextView) llInfoRow.findViewById(R.id.ll_custom_dialog_info_key);
                tvKey.setText(infoRow.first);

                TextView tvValue = (TextView) llInfoRow.findViewById(R.id.ll_custom_dialog_info_value);
                tvValue.setText(infoRow.second);

                infoContainer.addView(llInfoRow);
            }
        }

        // Set dialog adapter
        ListView listView = (ListView) dialogView.findViewById(R.id.lv_custom_dialog_options);
        listView.setVisibility(View.VISIBLE);
        if (mDialogParams.getExternalView() != null) {
            // The footer is added before setAdapter, which older platforms require. Footer rows
            // get positions at or past the adapter count, which onItemClick ignores.
            listView.addFooterView(mDialogParams.getExternalView());
        }
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Check if dialog is present on right
        if(mDialogParams.isOnRight() && getDialog() != null) {
            WindowManager.LayoutParams wParams = getDialog().getWindow().getAttributes();
            // With TOP gravity, y is the distance from the top edge, so the right offset moves the
            // window down.
            wParams.gravity = Gravity.TOP | Gravity.RIGHT;
            wParams.y = mDialogParams.getOffsetRight();
            getDialog().getWindow().setAttributes(wParams);
        }

        return dialogView;
    }

    private void setDialogTitle(View dialogView) {
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_custom_dialog_title);
        ImageView ivThumb = (ImageView) dialogView.findViewById(R.id.iv_dialog_thumbnail);
        // If dialog has no title and no icon resource, hide those views
        if (TextUtils.isEmpty(mDialogParams.getTitle()) &&
                mDialogParams.getIcon() <= 0) {
            tvTitle.setVisibility(View.GONE);
            dialogView.findViewById(R.id.v_custom_dialog_separator).setVisibility(View.GONE);
        } else {
            // Set dialog title if it is not empty
            if (!TextUtils.isEmpty(mDialogParams.getTitle())) {
                tvTitle.setText(mDialogParams.getTitle());
            }

            // Without a file path the method stops after the title, and the thumbnail stays empty.
            if (mDialogParams.getFilePath() == null || TextUtils.isEmpty(mDialogParams.getFilePath()))
                return;

            // Show a preview of the file
            int maxSize = FileTransferManager.getInstance()
                    .getFileTransferPreviewSize(WmcApplication.getContext());
            // The file is decoded scaled to the file transfer preview size, and -1 is passed
            // through as the last argument.
            ivThumb.setImageBitmap(BitmapUtilities.decodeFile(new File(mDialogParams.getFilePath()),
                    maxSize, -1));
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // The context is given to the adapter before super runs, so it is in place before the list
        // can draw its rows.
        mAdapter.setContext(WmcApplication.getContext());

        super.onActivityCreated(bundle);
    }

    @Override
    public void onDestroy() {
        mAdapter.clear();

        DialogManager.dismissDialog(mDialogParams.getDialogId());

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, with 3 items plus a footer, a footer click arrives as position 3, which
        // equals getCount() and is ignored.
        if (position >= mAdapter.getCount()) {
            return;
        }
        // The dialog is dismissed before the item's action runs, so the action starts after
        // dismissal has been requested.
        super.dismiss();

        CustomDialogMenuItem menuItem = mAdapter.getItem(position);
        if (menuItem.getAction() != null) {
            menuItem.getAction().onSelection(this);
        }
    }

}
