/*
 * Builds a share dialog for choosing an image resize option, with its options taken from the
 * DialogParams items. It uses one layout for tablets and another for phones, as decided by
 * ControlManager. onCreateView inflates a container and adds the phone or tablet option view when
 * there are items, then applies the window look, animation, cancel behaviour and position. With no
 * items it returns the empty container and skips all of those settings. Each option row calls its
 * item's action with this dialog; the cancel controls dismiss through DialogManager, and the "not
 * ask again" checkbox writes the resize preference. dialogResizeView is kept so that width fitting
 * can be redone on configuration changes, and onStart fixes the window size on tablets.
 */
package com.calmetra.wmc.dialogs;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Custom dialog list for share resize images
 */
public class CustomResizeShareDialog extends CustomDialogFragment {

    /**
     * Root view created in onCreateView; it is null until then, which onConfigurationChanged
     * checks.
     */
    private ViewGroup dialogResizeView;

    /**
     * Constructor.
     */
    public CustomResizeShareDialog() {
        // Leaves the params to the superclass, so onCreateView and onConfigurationChanged both
        // check mDialogParams for null.
        super();
        TAG = "CustomResizeShareDialog";
    }

    /**
     * Constructor.
     *
     * @param params {@link DialogParams} Dialog params
     */
    public CustomResizeShareDialog(DialogParams params) {
        super(params);
        TAG = "CustomResizeShareDialog";

        if (mDialogParams.hasStyleFrame())
            setStyle(STYLE_NO_FRAME, Utils.getApplicationThemeId(WmcApplication.getContext()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The display width changes on rotation, so the minimum width is recomputed for the new
        // width.
        if (dialogResizeView != null && mDialogParams != null && mDialogParams.isFitScreenWidth())
            setDialogSizeToFitWidth(dialogResizeView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // change the dialog layout on table
        if (ControlManager.getInstance().isTablet()) {
            // This runs in onStart because the dialog window exists by then. Width and height come
            // from dimension resources, truncated to whole pixels.
            WindowManager.LayoutParams wParams = getDialog().getWindow().getAttributes();
            wParams.width = (int) getResources().getDimension(R.dimen.onenet_white_resize_dialog_width);
            wParams.height = (int) getResources().getDimension(R.dimen.onenet_white_resize_dialog_height);
            getDialog().getWindow().setAttributes(wParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Create dialog layout from inflater
        dialogResizeView = (LinearLayout) inflater.inflate(R.layout.custom_dialog_share, container, false);

        if (mDialogParams != null)
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | type=" +
                    mDialogParams.getViewType());
        else
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | mDialogParams=null");


        // Set dialog content
        if (mDialogParams != null && mDialogParams.getItems() != null && !mDialogParams.getItems().isEmpty()) {
            // if should be full screen
            if (mDialogParams.isFitScreenWidth())
                setDialogSizeToFitWidth(dialogResizeView);
            // addItems returns null if no inflater was available, in which case nothing is added
            // to the container.
            View v = addItems();
            if( v != null )
                dialogResizeView.addView(v);

        } else
            return dialogResizeView;
        // Set dialog aspect
        if (getDialog() != null) {
            // This point is reached only when items exist; otherwise the method has already
            // returned the bare container.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());

            if (mDialogParams.isFadingOff()) {
                // Clearing both flags leaves the content behind the dialog neither blurred nor
                // dimmed.
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } else
            super.setShowsDialog(false);
        // change dialog animation to the share animation
        if (getDialog() != null && !ControlManager.getInstance().isTablet()) {
            // The share animation applies to phones only. It is set by changing the attributes
            // object directly, without calling setAttributes.
            getDialog().getWindow().getAttributes().windowAnimations = R.style.ShareDialogAnimation;
        }
        // If the dialog is persistent then disable the capability of canceling it
        setCancelable(!mDialogParams.isPersistent());

        // setDialogPosition reads getDialog().getWindow() without checking it, so it is only
        // called when a dialog exists.
        if (getDialog() != null)
            setDialogPosition(dialogView);

        return dialogResizeView;
    }

    /**
     * add items to resize phone or tablet dialog
     *
     * @return {View} the created inflated view
     */
    private View addItems() {
        // Both branches inflate the same resource and differ in which views they fill in.
        return ControlManager.getInstance().isTablet() ? addTableItems() : addPhoneItems();
    }

    /**
     * handle layout for phone
     *
     * @return {View} the inflated layout
     */
    private View addPhoneItems() {
        // This stays null when there is no inflater, and the caller then adds nothing.
        RelativeLayout llShare = null;
        // get layout inflater from activity and create view from resize layout
        LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();
        if (mLayoutInflater != null) {
            // The view is inflated with no parent; it is attached to dialogResizeView later by
            // onCreateView.
            llShare = (RelativeLayout) mLayoutInflater.inflate(R.layout.onenet_custom_dialog_share_resize
                    , null);

            if (llShare != null) {
                TextView title = (TextView) llShare.findViewById(R.id.tv_resize_resolution);
                if (!TextUtils.isEmpty(mDialogParams.getTitle())) {
                    title.setText(mDialogParams.getTitle());
                } else {
                    title.setVisibility(View.GONE);
                }
                LinearLayout llShareContainer = (LinearLayout) llShare.findViewById(R.id.ll_size_options);
                if (llShareContainer != null) {
                    // get all items and add them dynamically
                    List<CustomDialogMenuItem> items = mDialogParams.getItems();
                    for (CustomDialogMenuItem item : items) {
                        addShareOption(mLayoutInflater, llShareContainer, item.mIconId, item.mMainText, item.mSecondaryText, item.mAction);
                    }

                    // The resulting order in the container is the options, then the optional
                    // checkbox, then the cancel row.
                    if (mDialogParams.isShowNotAskAgain()) {
                        // create footer not ask again
                        View footerView = mLayoutInflater.inflate(R.layout.custom_dialog_submenu_checkbox, null);
                        final CheckBox footer = (CheckBox) footerView.findViewById(R.id.cb_selection);
                        footer.setText(getString(R.string.chat_dialog_not_ask_again));
                        footer.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Ticking the box disables the resize dialog, and unticking it
                                // enables it again; the preference is written on every click.
                                Preferences.setResizeDialogEnabled(footer.isChecked() == false);
                            }
                        });
                        llShareContainer.addView(footerView);
                    }

                    // add cancel option
                    TextView tvCancel = (TextView) mLayoutInflater.inflate(R.layout.onenet_custom_dialog_share_resize_cancel_item,
                            llShareContainer, false);
                    tvCancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed by this fixed id string, not by
                            // mDialogParams.getDialogId().
                            DialogManager.dismissDialog("File size allowed");
                        }
                    });
                    llShareContainer.addView(tvCancel);
                }
            }
        }
        return llShare;
    }

    /**
     * handle layout for tablet
     *
     * @return {View} the inflated layout
     */
    private View addTableItems() {
        RelativeLayout llShare = null;
        // get layout inflater from activity and create view from resize layout
        LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();
        if (mLayoutInflater != null) {
            llShare = (RelativeLayout) mLayoutInflater.inflate(R.layout.onenet_custom_dialog_share_resize
                    , null);
            if (llShare != null) {
                //set preview image and buttons options
                ImageView ivFile = (ImageView) llShare.findViewById(R.id.iv_image_resize);
                if (ivFile != null) {
                    setShareDialogImage(ivFile);
                }

                // The tablet views are looked up and checked for null one by one, since the phone
                // path does not use them.
                Button btnCancel = (Button) llShare.findViewById(R.id.bt_cancel);
                if (btnCancel != null)
                    btnCancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DialogManager.dismissDialog("File size allowed");
                        }
                    });

                Button btnUse = (Button) llShare.findViewById(R.id.bt_use);
                if (btnUse != null) {
                    // The listener does nothing, and INVISIBLE hides the button while keeping its
                    // space in the layout.
                    btnUse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    btnUse.setVisibility(View.INVISIBLE);
                }

                TextView title = (TextView) llShare.findViewById(R.id.tv_resize_message);
                if (!TextUtils.isEmpty(mDialogParams.getTitle())) {
                    title.setText(mDialogParams.getTitle());
                } else {
                    title.setVisibility(View.GONE);
                }
                LinearLayout llShareContainer = (LinearLayout) llShare.findViewById(R.id.ll_size_options);
                if (llShareContainer != null) {
                    // get all items and add them dynamically
                    List<CustomDialogMenuItem> items = mDialogParams.getItems();
                    for (CustomDialogMenuItem item : items) {
                        // Unlike the phone path, the item's icon is not passed on.
                        addShareOptionTablet(mLayoutInflater, llShareContainer, item.mMainText, item.mSecondaryText, item.mAction);
                    }
                    // add not ask again checkbox
                    final CheckBox footer = (CheckBox) llShare.findViewById(R.id.cb_selection);
                    footer.setText(getString(R.string.chat_dialog_not_ask_again));
                    footer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Preferences.setResizeDialogEnabled(footer.isChecked() == false);
                        }
                    });
                }
            }
        }
        return llShare;
    }

    /**
     * set the image bitmap for the dialog
     *
     * @param ivThumb dialog image view
     */
    private void setShareDialogImage(ImageView ivThumb) {
        if (mDialogParams.getFilePath() == null || TextUtils.isEmpty(mDialogParams.getFilePath()))
            return;
        // The preview is bounded by the larger dialog dimension; for example, a width of 600 and a
        // height of 400 give a maxSize of 600.
        int width = (int) getResources().getDimension(R.dimen.onenet_white_resize_dialog_width);
        int height = (int) getResources().getDimension(R.dimen.onenet_white_resize_dialog_height);

        int maxSize = Math.max(width, height);
        ivThumb.setImageBitmap(BitmapUtilities.decodeFile(new File(mDialogParams.getFilePath()),
                maxSize, -1));
    }

    /**
     * add phone option to the dialog
     */
    private void addShareOption(LayoutInflater inflater, LinearLayout llShareContainer, int resId, String label, String resolution, final ICustomDialogAction mAction) {
        // create view from share option interface
        LinearLayout rlOption = (LinearLayout) inflater.inflate(R.layout.onenet_white_custom_dialog_share_resize_item,
                llShareContainer, false);

        if (rlOption != null) {
            TextView tvLabelText = (TextView) rlOption.findViewById(R.id.tv_res_label);
            TextView tvRes = (TextView) rlOption.findViewById(R.id.tv_res);
            tvLabelText.setText(label);
            // When the resolution is empty, its view is hidden and the label is centred across the
            // full row width.
            if (!TextUtils.isEmpty(resolution)) {
                tvRes.setText(resolution);
            } else {
                tvRes.setVisibility(View.GONE);
                tvLabelText.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvLabelText.getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    tvLabelText.setLayoutParams(lp);
                }
            }

            rlOption.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // No dismiss call is made here; only the item's action runs, with this dialog
                    // passed in.
                    mAction.onSelection(CustomResizeShareDialog.this);
                }
            });
        }
        llShareContainer.addView(rlOption);
    }

    /**
     * add tablet option to the dialog
     */
    private void addShareOptionTablet(LayoutInflater inflater, LinearLayout llShareContainer, String label, String resolution, final ICustomDialogAction mAction) {
        //get option size according to label
        String[] labels = getResources().getStringArray(R.array.chat_resize_image_sizes);
        // A case-insensitive linear search finds the label's index, which then selects the entry
        // at the same position in the sizes array.
        int i = 0;
        while (i < labels.length && !label.equalsIgnoreCase(labels[i]))
            i++;

        int[] sizes = getResources().getIntArray(R.array.onenet_white_resize_option_sizes);
        // For example, a label that equals labels[1] reads sizes[1] in dp and converts it to
        // pixels for the row height.
        int height = (int) Utils.convertDpToPixel(getActivity(), sizes[i]);

        // create view from share option interface
        RelativeLayout rlOption = (RelativeLayout) inflater.inflate(R.layout.onenet_custom_dialog_share_resize_options,
                llShareContainer, false);

        if (rlOption != null) {
            //set labels
            TextView tvLabelText = (TextView) rlOption.findViewById(R.id.tv_label);
            TextView tvRes = (TextView) rlOption.findViewById(R.id.tv_size);
            tvLabelText.setText(label);
            tvRes.setText(resolution);

            rlOption.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mAction.onSelection(CustomResizeShareDialog.this);
                }
            });
        }
        //set layout params according to type
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlOption.getLayoutParams();
        // The height from the size array replaces the height the row layout would otherwise use.
        lp.height = height;
        rlOption.setLayoutParams(lp);

        llShareContainer.addView(rlOption);
    }

    /**
     * Sets the size of the dialog to be the same of the display width.
     *
     * @param dialogView {@link View} Dialog's view
     */
    @SuppressWarnings("deprecation")
    protected void setDialogSizeToFitWidth(View dialogView) {
        if (getActivity() == null || dialogView == null)
            return;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        if (display != null) {
            // Display.getWidth is deprecated, hence the suppression. The view's minimum width
            // becomes the full display width in pixels.
            int width = display.getWidth();
            dialogView.setMinimumWidth(width);
        }
    }

    /**
     * Sets the dialog position.
     *
     * @param dialogView {@link View} Dialog's view
     */
    private void setDialogPosition(View dialogView) {
        // Get the dialog window attributes
        WindowManager.LayoutParams wParams = getDialog().getWindow().getAttributes();
        // Set the dialog position according to the dialog params passed
        if (mDialogParams.isOnRight()) {
            // A value of -1 means unset. An explicit x position takes precedence over the right
            // offset because it is assigned second.
            wParams.gravity = Gravity.RIGHT;
            if (mDialogParams.getOffsetRight() != -1)
                wParams.x = mDialogParams.getOffsetRight();

            if (mDialogParams.getDialogXPosition() != -1)
                wParams.x = mDialogParams.getDialogXPosition();
        } else if (mDialogParams.isOnLeft()) {
            wParams.gravity = Gravity.LEFT;
            if (mDialogParams.getOffsetLeft() != -1)
                wParams.x = mDialogParams.getOffsetLeft();

            if (mDialogParams.getDialogXPosition() != -1)
                // subtract dialog width from position
                wParams.x = mDialogParams.getDialogXPosition() - (int)
                        Utils.convertDpToPixel(getActivity(), mDialogParams.getDialogWidth());
        }
        if (mDialogParams.isOnTop()) {
            // The vertical gravity is OR-ed in so that the horizontal gravity chosen above is
            // kept.
            wParams.gravity |= Gravity.TOP;
            if (mDialogParams.getOffsetTop() != -1)
                wParams.y = mDialogParams.getOffsetTop();
        } else if (mDialogParams.isOnBottom()) {
            wParams.gravity |= Gravity.BOTTOM;
            if (mDialogParams.getOffsetBottom() != -1)
                wParams.y = mDialogParams.getOffsetBottom();
        }

        // The changed attributes only reach the window once they are set back on it here.
        getDialog().getWindow().setAttributes(wParams);
    }
}
