package com.calmetra.wmc.dialogs;

import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.utils.Values;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dialog manager class that manages the dialogs that should be shown to the user.
 * Dialogs (DialogFragment) are placed into a queue (priority tiered queue) to be shown
 * afterwards.
 */
public class DialogManager {
    /**
     * Tag that identifies the calling class in the log file
     */
    private static final String TAG = "DialogManager";

    /**
     * Priority queue list
     */
    private static CopyOnWriteArrayList<CustomDialogFragment> mPriorityQueue = new CopyOnWriteArrayList<CustomDialogFragment>();

    /**
     * Creates and adds an instance of a custom dialog to the queue, following a set of parameters
     * defined into a DialogParams object.
     *
     * @param dialogParams custom dialog parameters
     */
    public synchronized static void createDialog(final DialogParams dialogParams) {
        createDialog(dialogParams, null, null, null);
    }

    /**
     * Creates and adds an instance of a custom dialog to the queue, following a set of parameters
     * defined into a DialogParams object.
     *
     * @param dialogParams custom dialog parameters
     */
    public synchronized static void createDialog(final DialogParams dialogParams, Fragment targetFragment) {
        createDialog(dialogParams, targetFragment, null, null);
    }

    /**
     * Creates and adds an instance of a custom dialog to the queue, following a set of parameters
     * defined into a DialogParams object.
     *
     * @param dialogParams custom dialog parameters
     */
    public synchronized static void createDialog(final DialogParams dialogParams, BaseAdapter adapter, AdapterView.OnItemClickListener onItemClickListener) {
        createDialog(dialogParams, null, adapter, onItemClickListener);
    }

    /**
     * Creates and adds an instance of a custom dialog to the queue, following a set of parameters
     * defined into a DialogParams object.
     *
     * @param dialogParams custom dialog parameters
     */
    public synchronized static void createDialog(final DialogParams dialogParams, Fragment targetFragment, BaseAdapter adapter, AdapterView.OnItemClickListener onItemClickListener) {
        // A null params object is ignored: nothing is queued and nothing is logged.
        if (dialogParams != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "Dialog id=" + dialogParams.getDialogId());
            addDialogToQueue(dialogParams, targetFragment, adapter, onItemClickListener);
        }
    }

    /**
     * Adds the DialogFragment given to the queue, following the priority set on the dialog's parameters.
     * If a dialog with the same ID already exists in the queue, the current one in the queue will be
     * removed and replaced by the latest one, nevertheless its priority.
     *
     * @param dialogParams        custom dialog parameters
     * @param targetFragment      custom dialog target fragment
     * @param adapter             custom dialog adapter
     * @param onItemClickListener custom dialog item click listener
     */
    private static void addDialogToQueue(final DialogParams dialogParams, Fragment targetFragment, BaseAdapter adapter, AdapterView.OnItemClickListener onItemClickListener) {
        // The index is computed first but is only used when the id is not already queued.
        int index = getListIndex(dialogParams.getDialogPriority());
        if (!isDialogInQueue(dialogParams)) {
            // Message 106 is sent only when the new dialog becomes the head of the queue.
            mPriorityQueue.add(index, CustomDialogBuilder.createCustomDialog(dialogParams, targetFragment, adapter, onItemClickListener));
            if (mPriorityQueue.size() > 0 && index == 0) {
                // 106: show dialog message
                JoynService.send(Message.obtain(null, Values.MSG_SPECIFIC_DIALOG));
            }
        } else {
            for (int i = 0; i < mPriorityQueue.size(); i++) {
                if (mPriorityQueue.get(i).getDialogParams().getDialogId().equals(dialogParams.getDialogId())) {
                    mPriorityQueue.set(i, CustomDialogBuilder.createCustomDialog(dialogParams, targetFragment, adapter, onItemClickListener));
                    break;
                }
            }
        }
    }

    /**
     * Check if a dialog with the same ID exists in the queue and then update it.
     *
     * @param dialogParams custom dialog parameters
     * @return true if a dialog with the same ID exists in the queue
     */
    private static boolean isDialogInQueue(final DialogParams dialogParams) {
        for (int index = 0; index < mPriorityQueue.size(); index++) {
            // Ids are compared with equals, so a queued dialog with a null id throws here.
            if (mPriorityQueue.get(index).getDialogParams().getDialogId().equals(dialogParams.getDialogId())) {
                updateDialogPriority(dialogParams, index);
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a dialog with the same ID exists in the queue and if it's being shown
     *
     * @param dialogId dialog id
     * @return true if a dialog with the same ID exists in the queue and it's being shown
     */
    public synchronized static boolean isDialogVisible(String dialogId) {
        for (int index = 0; index < mPriorityQueue.size(); index++) {
            if (mPriorityQueue.get(index).getDialogParams().getDialogId().equals(dialogId)) {
                return mPriorityQueue.get(index).isVisible();
            }
        }

        return false;
    }

    /**
     * Updates the priority for the existing dialog and show it then.
     *
     * @param dialogParams custom dialog parameters
     * @param index        index in the queue
     */
    private static void updateDialogPriority(final DialogParams dialogParams, int index) {
        // This removes the old entry from the queue, so re-inserting at the same index keeps its
        // slot and ignores the new priority. The caller then swaps in a replacement built with the
        // target fragment, adapter and listener.
        dismissDialog(dialogParams.getDialogId());
        mPriorityQueue.add(index, CustomDialogBuilder.createCustomDialog(dialogParams));
        JoynService.send(Message.obtain(null, Values.MSG_SPECIFIC_DIALOG));
    }

    /**
     * Get the correct position in the dialog queue according to its priority.
     *
     * @param priority The custom dialog priority to display
     */
    private static int getListIndex(final DialogParams.PriorityLevel priority) {
        int index = 0;

        // The scan stops at the first dialog whose priority is not lower. A new dialog therefore
        // goes ahead of queued dialogs with equal priority. For example, with priorities
        // [0,1,1,2], a new 1 lands at index 1.
        while (index < mPriorityQueue.size() &&
                mPriorityQueue.get(index).getDialogParams().getDialogPriority().compareTo(priority) < 0) {
            index++;
        }

        return index;
    }

    /**
     * Show the first custom dialog in the queue that is not shown yet
     *
     * @param fragmentManager fragment manager
     */
    public synchronized static void showDialog(FragmentManager fragmentManager) {
        // Dialogs already shown are skipped. At most one dialog is shown per call.
        if (mPriorityQueue.size() > 0) {
            for (CustomDialogFragment customDialogFragment : mPriorityQueue) {
                if (!customDialogFragment.isShown()) {
                    customDialogFragment.setToShow();
                    show(fragmentManager, customDialogFragment);
                    break;
                }
            }
        }
    }

    /**
     * Show custom dialog using the params given
     *
     * @param fragmentManager fragment manager
     * @param dialogParams    custom dialog parameters
     */
    public synchronized static void showDialog(FragmentManager fragmentManager, DialogParams dialogParams) {
        // This shows a dialog directly, without adding it to the queue.
        CustomDialogFragment customDialogFragment = CustomDialogBuilder.createCustomDialog(dialogParams);
        show(fragmentManager, customDialogFragment);
    }

    /**
     * Show next dialog in the queue
     */
    private static void showNextDialogInQueue() {
        if (mPriorityQueue.size() > 0) {
            JoynService.send(Message.obtain(null, Values.MSG_SPECIFIC_DIALOG));
        }
    }

    /**
     * Hide the dialog passed by argument
     */
    public synchronized static void hideDialog(DialogFragment dialog) {
        ((CustomButtonDialog) dialog).setToHide();
        // Casts to CustomButtonDialog, so other dialog types throw ClassCastException. Unlike
        // dismissDialog, the dialog stays in the queue.
        dismiss(dialog);
    }

    /**
     * Hide dialog with the given tag from the queue
     *
     * @param tag tag
     */
    public synchronized static void hideDialog(String tag) {
        dismissDialog(tag, false);
    }

    /**
     * Hide all dialogs in the queue
     */
    public synchronized static void hideDialogs() {
        // Dialogs are dismissed but stay queued, and their hide or dismiss state is not set.
        for (CustomDialogFragment dialog : mPriorityQueue) {
            dismiss(dialog);
        }
    }

    /**
     * Dismiss the dialog passed by argument and remove it from the queue
     */
    public synchronized static void dismissDialog(DialogFragment dialog) {
        mPriorityQueue.remove(dialog);
        dismiss(dialog);
    }

    /**
     * Dismiss dialog with the given tag and remove it from the queue
     *
     * @param tag tag
     */
    public synchronized static void dismissDialog(String tag) {
        dismissDialog(tag, true);
    }

    /**
     * Hide/dismiss dialog with the given tag and remove it from the queue, depending on the second argument
     *
     * @param tag    tag
     * @param remove true to remove dialog from queue
     */
    private static void dismissDialog(String tag, boolean remove) {
        for (CustomDialogFragment dialog : mPriorityQueue) {
            if (dialog.getDialogParams().getDialogId().equals(tag)) {
                if (remove) {
                    // Remove marks the dialog dismissed and takes it out of the queue; hide only
                    // marks it hidden. Only the first dialog with a matching id is affected.
                    dialog.setToDismiss();
                    mPriorityQueue.remove(dialog);
                } else {
                    ((CustomButtonDialog) dialog).setToHide();
                }
                dismiss(dialog);
                break;
            }
        }
    }

    private static int show(FragmentManager fragmentManager, DialogFragment dialog) {
        return show(fragmentManager.beginTransaction(), dialog, true);
    }

    private static int show(FragmentTransaction fragmentTransaction, DialogFragment dialog, boolean allowStateLoss) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "Dialog TAG=" + ((CustomDialogFragment) dialog).getDialogParams().getDialogId());
        // A dialog that is already added is dismissed first, so adding it again under its id does
        // not duplicate it.
        dismiss(dialog);
        fragmentTransaction.add(dialog, ((CustomDialogFragment) dialog).getDialogParams().getDialogId());
        // Committing with state loss lets a dialog be shown after the activity saved its state.
        // The dialog may then be missing once that state is restored.
        return allowStateLoss ? fragmentTransaction.commitAllowingStateLoss() : fragmentTransaction.commit();
    }

    private static void dismiss(DialogFragment dialog) {
        // Only added dialogs are dismissed. Dismissing one triggers a request to show the next
        // queued dialog.
        if (dialog.isAdded()) {
            dialog.dismiss();
            showNextDialogInQueue();
        }
    }
}
