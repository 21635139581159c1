/*
 * Chooses and constructs the dialog fragment class that matches a DialogParams' dialog type. The
 * three shorter overloads all route to the four-argument one, passing null for whatever they do
 * not take. Types without their own case get a plain CustomDialogFragment.
 */
package com.calmetra.wmc.dialogs;

import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dortatra.wcl.ReportManagerAPI;

public class CustomDialogBuilder {

    private static final String TAG = "CustomDialogBuilder";

    /**
     * Create the custom dialog fragment
     *
     * @param params Dialog parameters defined
     */
    public static CustomDialogFragment createCustomDialog(DialogParams params) {
        // Suits every type except popups, which would then receive a null adapter and listener.
        return createCustomDialog(params, null, null, null);
    }

    /**
     * Create the custom dialog fragment
     *
     * @param params Dialog parameters defined
     * @param fragment The fragment inside the dialog.
     */
    public static CustomDialogFragment createCustomDialog(DialogParams params, Fragment fragment) {
        return createCustomDialog(params, fragment, null, null);
    }

    /**
     * Create the custom dialog fragment
     *
     * @param params Dialog parameters defined
     * @param adapter The popup menu adapter
     * @param listener The popup menu click listener
     */
    public static CustomDialogFragment createCustomDialog(DialogParams params, BaseAdapter adapter,
                                                    AdapterView.OnItemClickListener listener) {
        return createCustomDialog(params, null, adapter, listener);
    }

    public static CustomDialogFragment createCustomDialog(DialogParams params,
                                                          Fragment fragment,
                                                          BaseAdapter adapter,
                                                          AdapterView.OnItemClickListener listener) {
        CustomDialogFragment customDialog;
        // params must be non-null, since its type is read here for the log line and again for the
        // switch.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "Creating new dialog. Type=" + params.getDialogType());

        switch (params.getDialogType()) {
            case DIALOG_LIST:
                customDialog = new CustomListDialog(params);
                break;
            case DIALOG_SUBMENU:
                customDialog = new CustomSubMenuDialog(params);
                break;
            case DIALOG_BUTTONS:
                customDialog = new CustomButtonDialog(params);
                break;
            case DIALOG_POPUP:
                // Only the popup branch passes the adapter and listener on; every other branch
                // leaves them unused.
                customDialog = new CustomPopupDialog(params, adapter, listener);
                break;
            case DIALOG_RESIZE:
                customDialog = new CustomResizeDialog(params);
                break;
            case DIALOG_SHARE:
                customDialog = new CustomShareDialogShare(params);
                break;
            case DIALOG_SHARE_RESIZE:
                customDialog = new CustomResizeShareDialog(params);
                break;

            // The base fragment shows only the shared frame, title and cancel handling, with no
            // body content.
            default:
                // Fall back
                customDialog = new CustomDialogFragment(params);
                break;
        }

        return customDialog;
    }
}
