/*
 * Shows a share panel whose options come from the DialogParams item list, one clickable row per
 * item with an optional icon, plus an optional title and cancel row. onCreateView inflates the
 * outer layout, adds the inflated panel and then sets up the window: title, background, cancel
 * rules, animation or tablet background, and gravity with x and y offsets from setDialogPosition.
 * onStart applies a fixed tablet width, and onConfigurationChanged reapplies the full-screen
 * minimum width kept on dialogShareView.
 */
package com.calmetra.wmc.dialogs;

import android.content.res.Configuration;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Depicts a custom share dialog with share options
 */
public class CustomShareDialogShare extends CustomDialogFragment {
    /**
     * Creates a custom dialog with default constructor
     */
    public CustomShareDialogShare() {
        // The Fragment framework recreates fragments through the public no-argument constructor,
        // so this path gets no DialogParams and later methods guard mDialogParams against null.
        TAG = "CustomShareDialogShare";
    }

    /**
     * Creates a custom dialog
     *
     * @param dialogParams to be used in the custom dialog
     */
    public CustomShareDialogShare(final DialogParams dialogParams) {
        super(dialogParams);
        TAG = "CustomShareDialogShare";
        // The frameless style with the application theme is applied only when the params ask for
        // it; otherwise the base class style is kept.
        if (mDialogParams.hasStyleFrame()) {
            setStyle(STYLE_NO_FRAME,
                    Utils.getApplicationThemeId(WmcApplication.getContext()));
        }
    }

    /**
     * Set in onCreateView and read in onConfigurationChanged, so it is null until the view has
     * been created.
     */
    private ViewGroup dialogShareView;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display width changes on rotation, so the minimum width must be recomputed or the
        // panel keeps the old screen width.
        if (dialogShareView != null && mDialogParams != null && mDialogParams.isFitScreenWidth()) {
            setDialogSizeToFitWidth(dialogShareView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only tablets get a fixed window width; phones keep the layout's width.
        if (ControlManager.getInstance().isTablet() && mDialogParams != null) {
            int width = (int) Utils.convertDpToPixel(getActivity(), mDialogParams.getDialogWidth());
            // A dialog width of zero dp converts to 0 px and leaves the window width unchanged.
            if (width > 0) {
                WindowManager.LayoutParams wParams = getDialog().getWindow().getAttributes();
                wParams.width = (int) Utils.convertDpToPixel(getActivity(), mDialogParams.getDialogWidth());
                getDialog().getWindow().setAttributes(wParams);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogShareView = (LinearLayout) inflater.inflate(R.layout.custom_dialog_share, container, false);

        if (mDialogParams != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "Dialog | type=" + mDialogParams.getViewType());
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "Dialog | mDialogParams=null");
        }

        // With no items the empty outer layout is returned, and none of the window setup below is
        // done.
        if (mDialogParams == null || mDialogParams.getItems() == null || mDialogParams.getItems().isEmpty()) {
            return dialogShareView;
        }

        if (mDialogParams.isFitScreenWidth()) {
            setDialogSizeToFitWidth(dialogShareView);
        }

        // addItems returns null when no inflater is available, so nothing is added in that case.
        View v = addItems();

        if (v != null) {
            dialogShareView.addView(v);
        }

        //Set the dialog alignment and positioning
        if (getDialog() != null) {
            // DialogFragment sets the dialog content after onCreateView returns, so the title
            // feature can still be requested here.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A persistent dialog ignores touches outside it; the same flag later controls
            // back-key cancelling through setCancelable.
            getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());

            if (mDialogParams.isFadingOff()) {
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } else {
            // Without a Dialog the fragment is shown as an ordinary view, so dialog display is
            // turned off.
            super.setShowsDialog(false);
        }

        // Phones get the share window animation; on tablets the panel background is made
        // transparent instead.
        if (!ControlManager.getInstance().isTablet()) {
            if (getDialog() != null) {
                getDialog().getWindow().getAttributes().windowAnimations = R.style.ShareDialogAnimation;
            }
        } else {
            //Transparent share view background on tablets
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        setCancelable(!mDialogParams.isPersistent());
        if (getDialog() != null) {
            setDialogPosition(dialogView);
        }

        return dialogShareView;
    }

    private View addItems() {
        RelativeLayout llShare = null;
        LayoutInflater mLayoutInflater = getActivity().getLayoutInflater();
        if (null != mLayoutInflater) {

            // Inflating with a null root means the layout_ attributes on the panel's root element
            // do not produce LayoutParams until the panel is added to dialogShareView.
            llShare = (RelativeLayout) mLayoutInflater.inflate(R.layout.onenet_white_share_dialog, null);

            if (null != llShare) {
                TextView title = (TextView) llShare.findViewById(R.id.tv_share_title);
                TextView tvCancel = (TextView) llShare.findViewById(R.id.tv_share_cancel);

                // An empty or null title hides the title view instead of showing blank space.
                if (!TextUtils.isEmpty(mDialogParams.getTitle())) {
                    title.setText(mDialogParams.getTitle());
                } else {
                    title.setVisibility(View.GONE);
                }

                // The cancel row is shown only when a cancel action exists, and the click handler
                // reads the action again when clicked.
                if (mDialogParams.getCancelAction() != null) {
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ICustomDialogAction action = mDialogParams.getCancelAction();
                            if (action != null) {
                                action.onSelection(CustomShareDialogShare.this);
                            }
                        }
                    });
                } else {
                    tvCancel.setVisibility(View.GONE);
                }

                LinearLayout llShareContainer = (LinearLayout) llShare.findViewById(R.id.ll_share_Actions);
                if (null != llShareContainer) {

                    final List<CustomDialogMenuItem> items = mDialogParams.getItems();

                    // Rows are added in list order, so the first item appears first in the
                    // container.
                    for (CustomDialogMenuItem item : items) {
                        addShareOption(mLayoutInflater, llShareContainer, item.mIconId, item.mMainText, item.mAction);
                    }

                }
            }
        }

        return llShare;
    }

    private void addShareOption(final LayoutInflater inflater, final LinearLayout llShareContainer, final int resId, final String shareTitle, final ICustomDialogAction mAction) {
        RelativeLayout rlOption = (RelativeLayout) inflater.inflate(R.layout.onenet_white_share_dialog_item, llShareContainer, false);

        if (null != rlOption) {
            ImageView ivIcon = (ImageView) rlOption.findViewById(R.id.iv_share_icon);
            TextView tvShareText = (TextView) rlOption.findViewById(R.id.iv_share_text);

            // A resource id of -1 means the row has no icon, and the icon view is hidden.
            if (resId != -1) {
                ivIcon.setImageResource(resId);
            } else {
                ivIcon.setVisibility(View.GONE);
            }
            tvShareText.setText(shareTitle);
            rlOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Before the item action runs, the queued dialog with id "File transfer
                    // options" is removed from the DialogManager queue and dismissed.
                    DialogManager.dismissDialog("File transfer options");
                    mAction.onSelection(CustomShareDialogShare.this);
                }
            });

        }
        llShareContainer.addView(rlOption);

    }

    /**
     * Set width of dialog window according to the screen width
     *
     * @param dialogView view whose minimum width is set
     */
    @SuppressWarnings("deprecation")
    protected void setDialogSizeToFitWidth(View dialogView) {
        if (getActivity() == null || dialogView == null) {
            return;
        }
        //we need to get default display
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        if (display == null) {
            return;
        }
        // The full display width in pixels becomes the minimum width, so the view stretches across
        // the screen even when its content is narrower.
        int width = display.getWidth();
        dialogView.setMinimumWidth(width);
    }

    /**
     * Custom method to position the dialog according to the configuration defined
     */
    private void setDialogPosition(View dialogView) {
        // The dialogView argument is not read; positioning works only on the window attributes.
        WindowManager.LayoutParams wParams = getDialog().getWindow().getAttributes();

        //Set custom X position
        if (mDialogParams.isOnRight()) {
            wParams.gravity = Gravity.RIGHT;
            // A value of -1 means unset. When both values are set, the absolute X position
            // overrides the right offset.
            if (mDialogParams.getOffsetRight() != -1) {
                wParams.x = mDialogParams.getOffsetRight();
            }

            if (mDialogParams.getDialogXPosition() != -1) {
                wParams.x = mDialogParams.getDialogXPosition();
            }
        } else if (mDialogParams.isOnLeft()) {
            wParams.gravity = Gravity.LEFT;
            if (mDialogParams.getOffsetLeft() != -1) {
                wParams.x = mDialogParams.getOffsetLeft();
            }

            if (mDialogParams.getDialogXPosition() != -1) {
                // On the left, the dialog width in pixels is subtracted from the X position. For
                // example, X position 500 with width 200 dp at density 2 (400 px) gives x = 100.
                wParams.x = mDialogParams.getDialogXPosition() - (int) Utils.convertDpToPixel(getActivity(), mDialogParams.getDialogWidth());
            }
        }

        //set custom Y position
        if (mDialogParams.isOnTop()) {
            // When neither right nor left applied, the top or bottom flag is ORed into whatever
            // gravity the window already had.
            wParams.gravity |= Gravity.TOP;
            if (mDialogParams.getOffsetTop() != -1) {
                wParams.y = mDialogParams.getOffsetTop();
            }
        } else if (mDialogParams.isOnBottom()) {
            wParams.gravity |= Gravity.BOTTOM;
            if (mDialogParams.getOffsetBottom() != -1) {
                wParams.y = mDialogParams.getOffsetBottom();
            }
        }

        getDialog().getWindow().setAttributes(wParams);
    }

}
