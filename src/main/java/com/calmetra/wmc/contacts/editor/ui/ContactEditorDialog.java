/*
 * Shows the contact editor as a centred dialog with no title, hosting a ContactEditorFragment as a
 * child fragment built from the dialog's own arguments. Once the activity exists, the dialog
 * either dismisses itself for lack of arguments, or it sizes its window to the screen and embeds
 * the editor. A configuration change repeats only the sizing. One action registered through
 * setOnDismissListener runs when the dialog is dismissed.
 */
package com.calmetra.wmc.contacts.editor.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

public class ContactEditorDialog extends BaseFragment {

    private ContactEditorFragment mFragment;
    private IAction mIActionDimiss;

    /**
     * Instantiates a new contact editor dialog.
     */
    public ContactEditorDialog() {
        // TAG labels every log line this class writes.
        TAG = "ContactEditorDialog";
    }

    /**
     * Used to create a new instance of this class.
     *
     * @param bundle Data to add
     * @return Instance of this class
     */
    public static ContactEditorDialog newInstance(Intent bundle) {
        ContactEditorDialog fragment = new ContactEditorDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built. The theme is read from the
        // dialogContactEditor attribute.
        int style = AbstractFragActivity.getAttributeId(R.attr.dialogContactEditor);
        setStyle(DialogFragment.STYLE_NO_TITLE, style);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreateView");
        // Same layout as ContactEditorActivity; its fl_fragment container receives the editor.
        return inflater.inflate(R.layout.contact_editor_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get arguments
        Bundle bundle = getArguments();

        // Check if bundle exists
        if (bundle == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed to open contact editor: Bundle does not exist");
            dismiss();
        } else {
            // Update dialog size
            updateDialogSize();

            // Set UI components
            setUIComponents();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display metrics change on rotation, so the window size is recomputed.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on configuration chage...");

        // Update dialog size
        updateDialogSize();
    }

    private void setUIComponents() {
        mFragment = ContactEditorFragment.newInstance(getArguments());
        // Runs on every onActivityCreated, including after a restore, and replace swaps whatever
        // fl_fragment holds for a new editor.
        getChildFragmentManager().beginTransaction().replace(R.id.fl_fragment, mFragment).commit();
    }

    /**
     * Writes into the dialog window, so it needs getDialog() to return the live dialog.
     */
    private void updateDialogSize() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update dialog size...");

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int dispHeight = dm.heightPixels;
        int dispWidth = dm.widthPixels;
        int popWidth = (int) getResources().getDimension(R.dimen.contact_editor_dialog_width);
        int popHeight = (int) getResources().getDimension(R.dimen.contact_editor_dialog_height);

        // Force dimensions to be within screen values
        int width = popWidth;
        int height = popHeight;

        // Only a side that would not fit is shrunk. For example, a 600 px dimension on a 480 px
        // screen, where convertDpToPixel(10) returns 20, gives a width of 460.
        if (popWidth > dispWidth) {
            width = (int) (dispWidth - Utils.convertDpToPixel(getActivity(), 10));
        }

        if (popHeight > dispHeight) {
            height = (int) (dispHeight - Utils.convertDpToPixel(getActivity(), 30));
        }

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;

        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The action is cleared after running, so it fires at most once. It receives null.
        if (mIActionDimiss != null) {
            mIActionDimiss.performAction(null);
            mIActionDimiss = null;
        }
    }

    /**
     * Replaces any earlier action.
     */
    public void setOnDismissListener(IAction mIActionDimiss) {
        this.mIActionDimiss = mIActionDimiss;
    }
}
