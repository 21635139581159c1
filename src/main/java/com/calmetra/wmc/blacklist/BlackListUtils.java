package com.calmetra.wmc.blacklist;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.settings.SettingsManager;

import pt.vodafone.ephoneonenet.R;

/**
 * Blacklist utils
 * <p/>
 * Helper class that abstracts several blacklist operations
 *
 */
public class BlackListUtils {

    /**
     * Default blocked contact id
     */
    public static final long DEFAULT_BLOCKED_CONTACT_ID = -2;
    /**
     * Logging tag
     */
    private static final String TAG = "BlackListUtils";
    /**
     * Flag to identify if the spam folder is enabled
     */
    private static boolean sIsSpamFolderEnabled;

    static {
        // Read once when the class loads; later changes to the setting are not seen by
        // isSpamFolderEnabled().
        sIsSpamFolderEnabled =
                SettingsManager.getInstance().isSettingAvailable("setting_spam_folder");
    }


    /**
     * Shows a dialog asking the user if he wants to unblock the blocked peer.
     * <p>
     * If the user press affirmative button, the peer will be removed from the blacklist.
     * <p>
     * After successfully removing the peer from the blacklist it will use {@link Runnable#run()} to invoke the
     * action that was intended to be performed in the beginning
     * <p/>
     *
     * @param act  activity shown
     * @param uri  URI to be unblocked
     * @param unblockAndLaunch runnable to use after removing from the blacklist, locating inside the runnable call the code
     *                         that performs the respective operation
     */
    public static void showBlockedServiceDialog(final Activity act, final URI uri, final Runnable unblockAndLaunch) {
        // Nothing is shown when there is no activity.
        if (act != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, uri + " is blocked. Asking the user about removing this user from the blacklist");
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType
                    .DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Blocked service")
                    .icon(R.drawable.joyn_black_ic_warning)
                    .title(act.getString(R.string.dialog_blocked_service_title))
                    .message(act.getString(R.string.dialog_blocked_service_body, uri.getUsername()))
                    .persistent(true)
                    .addButton(act.getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog(dialogFragment);
                            BlackListManager.getInstance().unblock(uri, new BlacklistAPI.BlacklistOperationCallback() {
                                @Override
                                public void onBlacklistOperation(URI uri, boolean success, long beforeMask, long afterMask) {
                                    // The pending action runs only after a successful unblock; if
                                    // the unblock fails, the action is dropped.
                                    if (success) {
                                        // Run the pending action
                                        unblockAndLaunch.run();
                                    }
                                }
                            });
                        }
                    })
                    .addButton(act.getString(R.string.dialog_no), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            // Declining only closes the dialog, and the peer stays blocked.
                            DialogManager.dismissDialog(dialogFragment);
                        }
                    })
                    .build();
            DialogManager.createDialog(params);
        }
    }

    /**
     * Allows to check if a contact is blocked
     *
     * @param contact contact to be validated
     * @return {@code} true if the contact is blocked, {@code} false otherwise
     */
    public static boolean isBlocked(Contact contact) {
        boolean isBlocked = false;
        for (PhoneNumber phoneNumber : contact.getNumbers()) {
            // Numbers without RCSe capabilities are skipped. A contact with no numbers is reported
            // as not blocked.
            Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(phoneNumber, false, null);
            if (caps == null || !caps.isRCSe()) {
                continue;
            }
            if (BlackListManager.getInstanceInternal().isBlocked(phoneNumber.toUri())) {
                isBlocked = true;
                // One blocked number is enough to mark the whole contact as blocked.
                break;
            }
        }
        return isBlocked;
    }

    /**
     * Allows to check if a contact is blocked
     *
     * @param contactId id of the contact to be validated
     * @return {@code} true if the contact is blocked, {@code} false otherwise
     */
    public static boolean isBlocked(long contactId) {
        Contact contact = ContactManager.getInstance().getCachedContactById(contactId);
        // An id missing from the contact cache yields false.
        return contact != null ? isBlocked(contact) : false;
    }

    /**
     * Allows to check if the spam folder is enabled
     *
     * @return {@code} true if the spam folder is enabled, {@code} false otherwise
     */
    public static boolean isSpamFolderEnabled() {
        return sIsSpamFolderEnabled;
    }

    /**
     * Helper method to create a volatile blocked contact.
     * <p>
     * This contact has a specific struct: it holds an empty name and a phone number as specified during
     * creation of the instance. Specific contact id.
     * <p>
     * This was designed to support Unknown blocked numbers
     *
     * @param phoneNumber phone number to assign the contact
     * @return contact instance
     */
    public static Contact newVolatileBlockedContact(String phoneNumber) {
        // The fixed id -2 marks the contact as absent from the local store. Every volatile contact
        // shares this id.
        Contact contact = new Contact(BlackListUtils.DEFAULT_BLOCKED_CONTACT_ID);
        PhoneNumber number = new PhoneNumber(phoneNumber);
        contact.addNumber(number);
        // Empty display name; the contact is identified only by its single number.
        contact.setDisplayName("");
        return contact;
    }

}
