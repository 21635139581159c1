/*
 * Base fragment for the dialogs here: it inflates the shared custom_dialog layout, applies window,
 * cancel and title settings from DialogParams, and reports cancel, dismiss and menu-key events to
 * the params' actions or to DialogManager. Subclasses call super.onCreateView first and add their
 * content to the returned view. Flags set from outside carry state between calls: setToDismiss
 * makes the next onAttach dismiss the fragment at once, and setToShow and setToHide track whether
 * it is meant to be visible, which onDetach resets.
 */
package com.calmetra.wmc.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;

import pt.vodafone.ephoneonenet.R;

/**
 * Define a custom dialog. This class extends DialogFragment
 */
public class CustomDialogFragment extends DialogFragment {

    /**
     * Not final, so subclass constructors can replace it with their own name for log lines.
     */
    protected String TAG = "CustomDialogFragment";

    /**
     * The dialog parameters.
     */
    protected DialogParams mDialogParams = null;

    /**
     * It indicates if the dialog was set to be dismissed
     */
    protected boolean mIsDismissed = false;

    /**
     * It indicates if the dialog will be shown
     */
    protected boolean mWillBeShown;

    /**
     * Root view from the last onCreateView; fit-screen sizing reads it and does nothing while it
     * is null.
     */
    protected View dialogView;

    /**
     * Empty Constructor
     */
    public CustomDialogFragment() {

    }

    /**
     * Constructor
     *
     * @param dialogParams
     *             The set of parameters defined to set the dialog layout and behavior.
     */
    public CustomDialogFragment(DialogParams dialogParams) {
        // A fragment built with the empty constructor keeps null params, and onResume then
        // dismisses it.
        mDialogParams = dialogParams;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A dialog marked by setToDismiss before attaching is removed from DialogManager and
        // dismissed on attach; the state-loss variant avoids failing when the activity state is
        // already saved.
        if (mIsDismissed && (mDialogParams != null)) {
            DialogManager.dismissDialog(mDialogParams.getDialogId());
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mWillBeShown = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies full-screen sizing after rotation or other configuration changes, but only
        // for fit-screen dialogs whose view already exists.
        if ((dialogView != null) && (mDialogParams != null) &&
                (mDialogParams.isFitScreenDialog())) {

            setDialogSizeToFitScreen();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mDialogParams != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "Dialog | type=" + mDialogParams.getViewType());
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | mDialogParams=null");
        }

        // Inflated before the null check, so even a fragment without params returns a view.
        dialogView = inflater.inflate(R.layout.custom_dialog, container, false);

        if (mDialogParams == null) {
            //Without parameters there is nothing more to set up.
            return dialogView;
        }

        if (mDialogParams.isFitScreenDialog()) {

            setDialogSizeToFitScreen();
        }

        if (getDialog() != null) {
            // The title feature is removed here because requestWindowFeature has to run before the
            // dialog's content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Persistent dialogs ignore outside touches and, through setCancelable below, the back
            // key as well.
            getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());

            // Clearing blur and dim keeps the screen behind the dialog undarkened.
            if(mDialogParams.isFadingOff()) {
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } else {
            /**
             * When there is no dialog available, the fragment is not shown as a dialog.
             */
            super.setShowsDialog(false);
        }

        setCancelable((mDialogParams.isPersistent() ? false : true));

        setDialogTitle(dialogView);

        return dialogView;
    }

    private void setDialogSizeToFitScreen() {

        if ((getActivity() != null) && (dialogView != null)) {

            Display display = getActivity().getWindowManager().getDefaultDisplay();

            if (display != null) {

                // The raw display size in pixels, e.g. 1080 by 1920, becomes the minimum size, so
                // the view fills the screen in the current orientation.
                int width = display.getWidth();
                int height = display.getHeight();

                dialogView.setMinimumWidth(width);
                dialogView.setMinimumHeight(height);

                /**
                 * Force the dialog view background color.
                 */
                int colorBackId = AbstractFragActivity.getAttributeId(R.attr.customDialogBackgroundColor);
                dialogView.setBackgroundColor(getResources().getColor(colorBackId));

            }

        }
    }

    private void setDialogTitle(View dialogView) {
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_custom_dialog_title);
        // The title area shows when there is a non-empty title or an icon id above 0; an id of 0
        // counts as no icon. Otherwise the title and its separator are hidden.
        if (!TextUtils.isEmpty(mDialogParams.getTitle()) || mDialogParams.getIcon() > 0) {
            if (!TextUtils.isEmpty(mDialogParams.getTitle())) {
                tvTitle.setText(mDialogParams.getTitle());
            }

            if (mDialogParams.getIcon() > 0) {
                Drawable mainIconDrawable = getResources().getDrawable(mDialogParams.getIcon());
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(mainIconDrawable, null, null, null);
            }
        } else {
            tvTitle.setVisibility(View.GONE);
            dialogView.findViewById(R.id.v_custom_dialog_separator).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel action replaces the default handling; without one, only non-persistent dialogs
        // are removed from DialogManager.
        if (mDialogParams != null) {
            if (mDialogParams.getCancelAction() != null) {
                mDialogParams.getCancelAction().onSelection(this);
            } else {
                if (!mDialogParams.isPersistent()) {
                    DialogManager.dismissDialog(mDialogParams.getDialogId());
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super.onDismiss runs only with a dismiss action or for a non-persistent dialog; a
        // persistent dialog without a dismiss action skips both the parent handling and
        // DialogManager.
        if (mDialogParams != null) {
            if (mDialogParams.getDismissAction() != null) {
                super.onDismiss(dialog);
                mDialogParams.getDismissAction().onSelection(this);
            } else {
                if (!mDialogParams.isPersistent()) {
                    super.onDismiss(dialog);
                    DialogManager.dismissDialog(mDialogParams.getDialogId());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment without params is dismissed here, yet still gets the key listener below.
        if (mDialogParams == null) {
            dismissAllowingStateLoss();
        }

        if (getDialog() != null) {
            getDialog().setOnKeyListener(getKeyEvent());
        }
    }

    public DialogInterface.OnKeyListener getKeyEvent() {
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handle = true;

                // Returning true consumes the key: a first search press is swallowed, a first menu
                // press runs the key action if there is one, and all other keys and repeats pass
                // through.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Disable search button
                } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
                    if (mDialogParams.getKeyAction() != null) {
                        mDialogParams.getKeyAction().onSelection(CustomDialogFragment.this);
                    }
                } else {
                    handle = false;
                }

                return handle;

            }
        };
    }

    public DialogParams getDialogParams() {
        return mDialogParams;
    }

    /**
     * Only sets the flag; the dismissal itself happens in the next onAttach.
     */
    public void setToDismiss() {
        mIsDismissed = true;
    }

    public void setToShow() {
        mWillBeShown = true;
    }

    public void setToHide() {
        mWillBeShown = false;
    }

    /**
     * Reports the intent to show rather than window visibility: true after setToShow until
     * setToHide or onDetach.
     */
    public boolean isShown() {
        return mWillBeShown;
    }
}
