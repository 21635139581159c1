package com.calmetra.wmc.dialogs;

import android.support.v4.app.DialogFragment;

/**
 * Action run when a dialog item or button is selected; gets the dialog it was selected in.
 */
public interface ICustomDialogAction {

    void onSelection(DialogFragment dialog);
}
