package com.calmetra.wmc.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;

import com.google.android.gms.maps.model.Marker;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardGlobals;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.ui.BlockedServicesActivity;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallsDialerActivity;
import com.calmetra.wmc.calls.ui.CallsIncomingCallActivity;
import com.calmetra.wmc.calls.ui.CallsNumberChooseActivity;
import com.calmetra.wmc.calls.ui.CallsOngoingCallActivity;
import com.calmetra.wmc.calls.ui.CallsReplyMessageEditActivity;
import com.calmetra.wmc.calls.ui.MyCallsConferenceActionsActivity;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ui.ChatListActivity;
import com.calmetra.wmc.chats.ui.ChatParticipantsActivity;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.editor.ui.ContactEditorActivity;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.ui.ContactPickerActivity;
import com.calmetra.wmc.contacts.profile.ui.ContactProfileActivity;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.contentshare.ui.CallsContentShareActivity;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.filebrowser.FileBrowserActivity;
import com.calmetra.wmc.location.BaseLocationFragment;
import com.calmetra.wmc.location.LocationActivity;
import com.calmetra.wmc.location.LocationDetailsActivity;
import com.calmetra.wmc.login.LoginUtils;
import com.calmetra.wmc.login.OnetNetLoginActivity;
import com.calmetra.wmc.media.camera.CameraRecorderActivity;
import com.calmetra.wmc.media.ui.AudioRecorderActivity;
import com.calmetra.wmc.oobe.OobeWizardActivity;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.report.ReportManager;
import com.calmetra.wmc.report.ui.ReportIssueActivity;
import com.calmetra.wmc.report.ui.SendFeedbackActivity;
import com.calmetra.wmc.settings.ui.SettingsAboutActivity;
import com.calmetra.wmc.settings.ui.SettingsFaqsActivity;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.settings.ui.SettingsManualLoginActivity;
import com.calmetra.wmc.sketch.ui.Sketch;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Static methods that create Intents for different features
 *
 */
public class IntentCreator {

    /**
     * This single log tag is shared by every nested class here, so all log lines from these
     * builders appear under one name.
     */
    private static final String TAG = "IntentCreator";

    /**
     * Base intents
     *
     */
    public static class Base {

        /**
         * No flags are set, so starting this from a non-Activity context needs
         * FLAG_ACTIVITY_NEW_TASK from the caller. Only the action string tells this intent apart
         * from the other TabNavActivity intents in Base.
         */
        public static Intent createHomeIntent(Context context) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.GO_APP_HOME");
            return intent;
        }

        public static Intent createRecentTabIntent(Context context) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // REORDER_TO_FRONT brings an existing TabNavActivity forward without finishing the
            // activities above it. SINGLE_TOP delivers the intent to the instance on top through
            // onNewIntent instead of creating a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_GO_RECENT_TAB");
            return intent;
        }

        public static Intent createContactsTabIntent(Context context) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // This uses the same flag pair as createRecentTabIntent; only the action differs.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_GO_CONTACTS_TAB");
            return intent;
        }

        /**
         * This has the same action as createRecentTabIntent, but uses CLEAR_TOP instead of
         * REORDER_TO_FRONT, so activities stacked above TabNavActivity are finished. The log line
         * marks this variant as the one used for notifications.
         */
        public static Intent createRecentIntent(Context context) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_GO_RECENT_TAB");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "CreateRecentIntent for notifications");

            return intent;
        }

        public static Intent createHomeIntentForTablet(Context context) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // NEW_TASK lets this start from a non-Activity context such as a service or receiver.
            // CLEAR_TOP with SINGLE_TOP reuses an existing TabNavActivity and finishes whatever
            // sits above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.GO_APP_HOME");
            return intent;
        }

        public static Intent openApplicationDetails(String packageName) {
            final int apiLevel = Build.VERSION.SDK_INT;
            Intent intent = new Intent();

            // API 9 and later have ACTION_APPLICATION_DETAILS_SETTINGS, which takes a "package:"
            // URI such as "package:com.example.app". Older releases reach the same screen only
            // through the settings app's InstalledAppDetails component and its "pkg" extra.
            if (apiLevel > Build.VERSION_CODES.FROYO) {
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + packageName));
            }
            else {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("pkg", packageName);
            }
            // setFlags runs after both branches, so either path ends with exactly NEW_TASK. That
            // flag lets the intent start from any Context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return intent;
        }

        public static Intent openOobeWizard(Context context) {
            Intent intent = new Intent(context, OobeWizardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        }
    }

    /**
     * Contacts related intents
     *
     */
    public static class Contacts {

        /** @hide **/
        private static final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";

        /**
         * Open the pick contacts screen on the provided pages without custom title
         *
         * @param pages Pages visible on contacts list
         * @return the newly created Intent
         */
        public static Intent pickContact(Context context, ContactValues.ContactsListFilter... pages) {
            // A null title is passed on, so the picker gets a null CONTACT_PICKER_TITLE extra.
            return pickContact(context, null, pages);
        }

        /**
         * Open the pick contacts screen
         *
         * @param context
         * @param title The title of the pick contact screen
         * @param pages Pages visible on contacts list
         * @return the newly created Intent
         */
        public static Intent pickContact(Context context, String title,
                ContactValues.ContactsListFilter... pages) {
            // ContactPickerActivity is the target of several actions in this file; this action
            // asks for a single contact.
            Intent i = new Intent(context, ContactPickerActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.PICK_CONTACT");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_PAGES",
                    ContactValues.ContactsListFilter.toSet(pages));
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_TITLE", title);
            return i;
        }

        /**
         * Pick multiple contacts and numbers for call transfer
         *
         * @param context
         * @param numbersToExclude Numbers to exclude
         * @param service Main service of the contact picker
         * @param limit Max number of contacts allowed
         * @param requestTopic true if a topic should be requested
         * @param filters
         * @return
         */
        public static Intent pickContactCallTransfer(Context context, ArrayList<PhoneNumber> numbersToExclude, CapabilityService service,
                                                     int limit, boolean requestTopic, ContactValues.ContactsListFilter... filters) {
            // The extras are the same as in pickMultiNumber, but under the call-transfer action.
            // The exclusion list goes as a parcelable list.
            Intent i = new Intent(context, ContactPickerActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_FOR_SERVICE", service);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_LIMIT", limit);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_WITH_GROUP_CHAT_TOPIC", requestTopic);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_PAGES", ContactValues.ContactsListFilter.toSet(filters));
            i.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_NUMBERS_TO_EXCLUDE", numbersToExclude);
            return i;
        }

        /**
         * Open contact picker to pick a contact to add to conference
         *
         * @param context
         * @param conferenceCallURI
         * @param numbersToExclude
         * @return
         */
        public static Intent pickContactAddToConference(Context context, URI conferenceCallURI, ArrayList<PhoneNumber> numbersToExclude) {
            // This targets MyCallsConferenceActionsActivity, and the action selects between
            // adding, going private and removing.
            Intent i = new Intent(context, MyCallsConferenceActionsActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CONFERENCE_CALL_URI", conferenceCallURI);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_NUMBERS_TO_EXCLUDE", numbersToExclude);
            return i;
        }

        /**
         * Open contact picker to pick the contact to go to private in conference
         *
         * @param context
         * @param conferenceCallURI
         * @param numbersToExclude
         * @return
         */
        public static Intent pickContactGoToPrivateConference(Context context, URI conferenceCallURI, ArrayList<PhoneNumber> numbersToExclude) {
            Intent i = new Intent(context, MyCallsConferenceActionsActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_GO_TO_PRIVATE_CONFERENCE");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CONFERENCE_CALL_URI", conferenceCallURI);
            return i;
        }

        /**
         * Open contact picker to pick the contact to remove from conference
         *
         * @param context
         * @param conferenceCallURI
         * @param numbersToExclude
         * @return
         */
        public static Intent pickContactRemoveFromConference(Context context, URI conferenceCallURI, ArrayList<PhoneNumber> numbersToExclude) {
            Intent i = new Intent(context, MyCallsConferenceActionsActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_REMOVE_FROM_CONFERENCE");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CONFERENCE_CALL_URI", conferenceCallURI);
            return i;
        }

        /**
         * Pick a number from the provided pages
         *
         * @param context
         * @param pages Pages visible to user
         * @return
         */
        public static Intent pickNumber(Context context, ContactValues.ContactsListFilter... pages) {
            // This passes a null title, as the single-contact overload does.
            return pickNumber(context, null, pages);
        }

        /**
         * Open the pick number screen with custom title
         *
         * @param context
         * @param title The title of the picker screen
         * @param pages Pages visible to the user
         * @return the newly created Intent
         */
        public static Intent pickNumber(Context context, String title,
                                        ContactValues.ContactsListFilter... pages) {
            Intent i = new Intent(context, ContactPickerActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.PICK_PHONE_NUMBER");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_PAGES",
                    ContactValues.ContactsListFilter.toSet(pages));
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_TITLE", title);
            return i;
        }

        /**
         * Open the pick RCS numbers screen. This version does not have a maximum number
         * of contacts that can be picked.
         *
         * @param context
         * @param service Main service provided by the contact picker
         * @param pages Pages visible to the user
         * @return the newly created Intent
         */
        public static Intent pickMultiNumber(Context context,
                                             CapabilityService service,
                                             ContactValues.ContactsListFilter... pages) {
            // -1 is the limit value that stands for "no maximum". requestTopic false and a null
            // exclusion list follow through the next overload.
            return pickMultiNumber(context, service, -1, pages);
        }

        /**
         * Open the pick RCS numbers screen
         *
         * @param context
         * @param service Main service provided by the contact picker
         * @param limit Maximum number of contacts that can be picked
         * @param pages Pages visible to the user
         * @return the newly created Intent
         */
        public static Intent pickMultiNumber(Context context, CapabilityService service, int limit,
                                             ContactValues.ContactsListFilter... pages) {
            // The explicit null selects the overload that writes the exclusion extra, here with a
            // null list.
            return pickMultiNumber(context, service, limit, false, null, pages);
        }

        /**
         * Open the pick RCS numbers screen
         *
         * @param context
         * @param service Main service provided by the contact picker
         * @param limit Maximum number of contacts that can be picked
         * @param requestTopic If true, request user to add a group chat topic
         * @param numbersToExclude If defined then exclude these numbers from the list
         * @param pages Pages visible to the user
         * @return the newly created Intent
         */
        public static Intent pickMultiNumber(Context context, CapabilityService service,
                                             int limit, boolean requestTopic,
                                             ArrayList<PhoneNumber> numbersToExclude, ContactValues.ContactsListFilter... pages) {
            // The limit passes through unchanged, so -1 from the convenience overloads reaches the
            // picker as -1.
            Intent i = new Intent(context, ContactPickerActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_FOR_SERVICE", service);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_LIMIT", limit);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_WITH_GROUP_CHAT_TOPIC", requestTopic);
            i.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_NUMBERS_TO_EXCLUDE", numbersToExclude);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_PAGES", ContactValues.ContactsListFilter.toSet(pages));
            return i;
        }

        /**
         * Open the pick RCS numbers screen
         *
         * @param context
         * @param service Main service provided by the contact picker
         * @param limit Maximum number of contacts that can be picked
         * @param requestTopic If true, request user to add a group chat topic
         * @param pages Pages visible to the user
         * @return the newly created Intent
         */
        public static Intent pickMultiNumber(Context context,
                                             CapabilityService service, int limit, boolean requestTopic,
                                             ContactValues.ContactsListFilter... pages) {
            // This matches the overload above, except that no CONTACT_PICKER_NUMBERS_TO_EXCLUDE
            // extra is written, so the picker finds it absent rather than null.
            Intent i = new Intent(context, ContactPickerActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_FOR_SERVICE", service);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_LIMIT", limit);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_WITH_GROUP_CHAT_TOPIC", requestTopic);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_PAGES", ContactValues.ContactsListFilter.toSet(pages));
            return i;
        }

        /**
         * Open the contact profile screen
         *
         * @param context
         * @param id Id of the contact, retrieved from the native contact address book
         * @param lookupKey Unique lookup key that identifies the contact even if the id becomes
         *                      stale
         * @return the newly created Intent
         */
        public static Intent openContactProfile(Context context, long id, String lookupKey) {
            Intent intent;
            // Phones open a dedicated profile activity, while tablets route through TabNavActivity
            // with an action. Both paths must carry the same id and lookup-key extras.
            if (ControlManager.getInstance().isTablet()) {
                intent = openContactProfileForTablet(context, id, lookupKey);
            } else {
                intent = openContactProfileForPhone(context, id, lookupKey);
            }

            return intent;
        }

        /**
         * @hide
         */
        private static Intent openContactProfileForPhone(Context context, long id, String lookupKey) {
            Intent intent = new Intent(context, ContactProfileActivity.class);
            // CLEAR_TOP finishes anything above an existing ContactProfileActivity. Without
            // SINGLE_TOP, that existing instance is also finished and recreated with this intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_ID", id);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_LOOKUP_KEY", lookupKey);
            return intent;
        }

        /**
         * @hide
         */
        private static Intent openContactProfileForTablet(Context context, long id, String lookupKey) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // This carries the same extras as the phone variant, plus the SHOW_CONTACT_PROFILE
            // action that selects the profile within TabNavActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.SHOW_CONTACT_PROFILE");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_ID", id);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_LOOKUP_KEY", lookupKey);
            return intent;
        }

        /**
         * Open native contact list details
         *
         * @param contactID
         * @return the newly created Intent
         */
        public static Intent openNativeContactDetails(long contactID) {

            // The contact id is appended as a path segment; for example, id 42 gives CONTENT_URI
            // followed by "/42". No flags are set, so a caller that is not an Activity must add
            // NEW_TASK.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactID));
            intent.setData(uri);
            return intent;
        }

        /**
         * Create intent to add a new contact
         *
         * @param context
         * @return The newly created Intent
         */
        public static Intent addContact(Context context) {
            // This preference chooses between the in-app ContactEditorActivity and the system
            // contacts editor. editContact follows the same preference.
            if (Preferences.isUseJoynEditScreenEnabled()) {
                return joynAddContact(context);
            } else {
                return nativeAddContact();
            }
        }

        /**
         * Create native intent to add a new contact
         *
         * @return The newly created Intent
         */
        private static Intent nativeAddContact() {
            Intent i = new Intent(Intent.ACTION_INSERT);
            i.setType(ContactsContract.Contacts.CONTENT_TYPE);
            // The finish-on-save key is added only from API 14 on; on earlier releases the editor
            // gets no such extra.
            if (Utils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                i.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
            }
            return i;
        }

        /**
         * Create intent to add a new contact
         *
         * @return The newly created Intent
         */
        private static Intent joynAddContact(Context context) {
            Intent i = new Intent(context, ContactEditorActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.NEW_CONTACT");
            return i;
        }

        /**
         * Create intent to edit an existing contact. When the native editor is used it is
         * started right away and null is returned.
         *
         * @param context
         * @param contact Values of the contact to be edited
         * @return The newly created Intent
         */
        public static Intent editContact(Context context, Contact contact) {
            // Unlike addContact, the native branch starts the editor itself and returns null.
            // Callers must check for null and must not start the result again. The native intent
            // gets no NEW_TASK flag, so context should be an Activity.
            if (Preferences.isUseJoynEditScreenEnabled()) {
                return joynEditContact(context, contact);
            } else {
                Intent edit = nativeEditContact(contact);
                context.startActivity(edit);
                return null;
            }
        }

        /**
         * Create native intent to edit an existing contact
         *
         * @param contact Values of the contact to be edited
         * @return The newly created Intent
         */
        private static Intent nativeEditContact(Contact contact) {
            Intent i = new Intent(Intent.ACTION_EDIT);
            if (Utils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                i.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
                i.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
            }
            // The edit target is the lookup URI built from both the id and the lookup key, so the
            // editor can still find the contact through the key if the id has changed.
            Uri contactUri = ContactManager.getInstance().getLookupUri(contact.getId(),
                    contact.getLookupKey());
            i.setData(contactUri);
            i.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
            return i;
        }

        /**
         * Create intent to edit an existing contact
         *
         * @param contact Values of the contact to be edited
         * @return The newly created Intent
         */
        private static Intent joynEditContact(Context context, Contact contact) {
            Intent i = new Intent(context, ContactEditorActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.EDIT_CONTACT");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_ID", contact.getId());
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_LOOKUP_KEY", contact.getLookupKey());
            return i;
        }

        /**
         * Create intent to add a new contact or edit an existing contact
         *
         * @param context
         * @param uri URI information of the contact
         * @return The newly created Intent
         */
        public static Intent addOrEditContact(Context context, URI uri) {
            // The URI's username becomes the number and its alias becomes the candidate name.
            return addOrEditContact(context, uri.getUsername(), uri.getAlias());
        }

        /**
         * Create intent to add a new contact or edit an existing contact
         *
         * @param context
         * @param number Number of the contact
         * @return The newly created Intent
         */
        public static Intent addOrEditContact(Context context, String number) {
            // No alias is given, so only the number can reach the editor.
            return addOrEditContact(context, number, null);
        }

        /**
         * Open add/edit contact screen according to the contacts data source
         *
         * @param number
         * @param alias
         * @return the newly created Intent
         */
        private static Intent addOrEditContact(Context context, String number, String alias) {
            // Only ANDROID and NAB produce an intent. Any other data source returns null, and
            // callers have to handle that.
            switch (Preferences.getContactsDataSource()) {
                case ANDROID:
                    // With the in-app editor enabled, the Context overload is chosen. Otherwise
                    // the system INSERT_OR_EDIT screen opens, where the user picks an existing
                    // contact or creates a new one.
                    return Preferences.isUseJoynEditScreenEnabled() ? addOrEditAndroidContact(context, number, alias) : addOrEditAndroidContact(number, alias);
                case NAB:
                    return addOrEditNABContact(context, number, alias);
                default:
                    break;
            }

            return null;
        }

        /**
         * Create native add/edit contact screen
         *
         * @param number
         * @param alias
         * @return the newly created Intent
         */
        private static Intent addOrEditAndroidContact(String number, String alias) {
            Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            if (Utils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                i.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
            }
            // A number that PhoneNumberUtils rejects is left out rather than sent, so the editor
            // opens with the phone field empty.
            if (PhoneNumberUtils.isValidNumber(number)) {
                i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            }
            // An alias that is itself a valid number is not used as the name. This stops a contact
            // known only by its number from getting that number as its name too.
            if (!TextUtils.isEmpty(alias) && !PhoneNumberUtils.isValidNumber(alias)) {
                i.putExtra(ContactsContract.Intents.Insert.NAME, alias);
            }
            return i;
        }

        /**
         * Create joyn add/edit contact screen
         *
         * @param context
         * @param number
         * @param alias
         * @return the newly created Intent
         */
        private static Intent addOrEditAndroidContact(Context context, String number, String alias) {
            // This variant writes the name and number unconditionally and without validation. Null
            // or invalid values reach ContactEditorActivity as they are.
            Intent i = new Intent(context, ContactEditorActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.NEW_CONTACT");
            i.putExtra(ContactsContract.Intents.Insert.NAME, alias);
            i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            return i;
        }

        /**
         * Create Proprietary add/edit contact screen
         *
         * @param context
         * @param number
         * @param alias
         * @return the newly created Intent
         */
        private static Intent addOrEditNABContact(Context context, String number, String alias) {
            // The filtering matches the system variant: the number only if it is valid, and the
            // alias only if it is non-empty and not a number.
            Intent i = new Intent(context, ContactEditorActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.NEW_CONTACT");
            if (PhoneNumberUtils.isValidNumber(number)) {
                i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            }
            if (!TextUtils.isEmpty(alias) && !PhoneNumberUtils.isValidNumber(alias)) {
                i.putExtra(ContactsContract.Intents.Insert.NAME, alias);
            }
            return i;
        }

        /**
         * Open my profile screen
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent myProfile(Context context) {
            // The in-app editor serves new contact, edit contact, edit profile and open vCard; the
            // action decides which one.
            Intent i = new Intent(context, ContactEditorActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.EDIT_PROFILE");
            return i;
        }

        /**
         * Create intent with phone number picker result
         *
         * @param number
         * @return The newly created Intent
         */
        public static Intent phoneNumberPickerResult(URI number) {
            // Result intents carry no component or action; only the extras matter to the activity
            // that receives the result.
            Intent i = new Intent();
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", number);
            return i;
        }

        /**
         * Intent with result of a multi phone number picker for group chat
         *
         * @param numbers
         * @return The newly created Intent
         */
        public static Intent multiPhoneNumberPickerResultForGroupChat(HashSet<URI> numbers, String topic) {
            Intent i = new Intent();
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", numbers);
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_GROUP_CHAT_SUBJECT", topic);
            return i;
        }

        /**
         * Create intent with contact picker result
         *
         * @param contact The selected contact
         * @return The newly created Intent
         */
        public static Intent contactPickerResult(Contact contact) {
            Intent i = new Intent();
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT", contact);
            return i;
        }

        /**
         * Create intent with result of a multi email picker
         *
         * @param emails The selected emails
         * @return The newly created Intent
         */
        public static Intent multiEmailPickerResult(HashSet<String> emails) {
            Intent i = new Intent();
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.EMAILS", emails);
            return i;
        }
    }

    /**
     * Chat related intents
     *
     */
    public static class Chat {

        /**
         * Open a chat with the provided {@link URI}
         *
         * @param context
         * @param uri URI of the contact
         * @return the newly created Intent
         */
        public static Intent openChat(Context context, URI uri) {
            Intent intent;
            // Every openChat overload uses the same split: tablets go to TabNavActivity with
            // START_CHAT, and phones go straight to SingleChatActivity.
            if (ControlManager.getInstance().isTablet()) {
                intent = openChatForTablet(context, uri);
            } else {
                intent = openChatForPhone(context, uri);
            }
            return intent;
        }

        /**
         * Open a chat with the provided {@link URI}. If the sendSms flag is set the chat
         * is opened with XMS as the message technology.
         *
         * @param context
         * @param uri URI of the contact
         * @param sendSms
         * @param fromCallStatus True if the chat is being opened while a call is active. In this case
         *                           an intent with the appropriate flags has to be created
         * @return the newly created Intent
         */
        public static Intent openChat(Context context, URI uri, boolean sendSms, boolean fromCallStatus) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = openChatForTablet(context, uri, sendSms, fromCallStatus);
            } else {
                intent = openChatForPhone(context, uri, sendSms, fromCallStatus);
            }
            return intent;
        }

        /**
         * Open a chat with the provided {@link URI}
         *
         * @param context
         * @param uri URI of the contact
         * @param text Text to be added to the composing bar
         * @param sendImmediately If true then text is added as a message to be sent immediately
         * @return the newly created Intent
         */
        public static Intent openChat(Context context, URI uri, String text, boolean sendImmediately) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = openChatForTablet(context, uri, text, sendImmediately);
            } else {
                intent = openChatForPhone(context, uri, text, sendImmediately);
            }
            return intent;
        }

        /**
         * Open a chat with the provided {@link URI}. If the sendImmediately flag is set the
         * information is added as a message to be sent.
         *
         * @param context
         * @param uri URI of the contact
         * @param sendSms
         * @param text Text to be added to the composing bar
         * @param sendImmediately If true then text is added as a message to be sent immediately
         * @return the newly created Intent
         */
        public static Intent openChat(Context context, URI uri, boolean sendSms,
                                      String text, boolean sendImmediately) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = openChatForTablet(context, uri, sendSms, text, sendImmediately, false);
            } else {
                intent = openChatForPhone(context, uri, sendSms, text, sendImmediately, false);
            }
            return intent;
        }

        /**
         * Open a chat with the provided {@link URI}
         * @hide
         * @param context
         * @param uri
         * @return the newly created Intent
         */
        private static Intent openChatForPhone(Context context, URI uri) {
            // The XMS extra is removed after the intent is built, so the chat screen finds it
            // absent rather than false. A reader that supplies a default value then gets that
            // default, not an explicit non-XMS choice.
            Intent intent = openChatForPhone(context, uri, false, null, false, false);
            intent.removeExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS");
            return intent;
        }

        /**
         * Open a chat with the provided {@link URI}. If the sendSms flag is set the chat
         * is opened with XMS as the message technology.
         *
         * @hide
         * @param context
         * @param uri
         * @param sendSms
         * @return the newly created Intent
         */
        private static Intent openChatForPhone(Context context, URI uri, boolean sendSms, boolean fromCallStatus) {
            // sendSms is passed a second time as sendImmediately. Because text is null, the
            // CHAT_SEND_MESSAGE extra is never written, so that second argument has no effect.
            return openChatForPhone(context, uri, sendSms, null, sendSms, fromCallStatus);
        }

        /**
         * Open a chat with the provided {@link URI}. If the sendImmediately flag is set the
         * information is added as a message to be sent.
         *
         * @hide
         * @param context
         * @param uri
         * @param text
         * @param sendImmediately
         * @return the newly created Intent
         */
        private static Intent openChatForPhone(Context context, URI uri, String text, boolean sendImmediately) {
            // As in the two-argument variant, the XMS extra is dropped, so only the text and
            // sendImmediately shape the chat.
            Intent intent = openChatForPhone(context, uri, false, text, sendImmediately, false);
            intent.removeExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS");
            return intent;
        }

        /**
         * Open a chat with the provided {@link URI}. If the sendImmediately flag is set the
         * information is added as a message to be sent.
         *
         * @hide
         * @param context
         * @param uri
         * @param sendSms
         * @param text
         * @param sendImmediately
         * @param fromCallStatus
         * @return the newly created Intent
         */
        private static Intent openChatForPhone(Context context, URI uri, boolean sendSms, String text,
                                               boolean sendImmediately, boolean fromCallStatus) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            // A chat opened from a call screen starts in a new task with NO_HISTORY, so it is
            // finished as soon as the user leaves it and does not stay in the back stack.
            // Otherwise, CLEAR_TOP reuses an existing SingleChatActivity and finishes anything
            // above it.
            if (fromCallStatus) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_HISTORY);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.START_CHAT");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uri);
            // This extra is always written here; the overloads that want it absent remove it
            // afterwards.
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", sendSms);
            // Both the text and the send-now flag are skipped when text is null or empty, so
            // sendImmediately never reaches the chat on its own.
            if (!TextUtils.isEmpty(text)) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_MESSAGE", text);
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE", sendImmediately);
            }
            return intent;
        }

        /**
         * Open a chat with the provided {@link URI}
         *
         * @hide
         * @param context
         * @param uri
         * @return the newly created Intent
         */
        private static Intent openChatForTablet(Context context, URI uri) {
            Intent intent = openChatForTablet(context, uri, false, null, false, false);
            intent.removeExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS");
            return intent;
        }

        /**
         * Open a chat with the provided {@link URI}. If the sendSms flag is set the chat
         * is opened with XMS as the message technology.
         *
         * @hide
         * @param context
         * @param uri
         * @param sendSms
         * @param fromCallStatus
         * @return the newly created Intent
         */
        private static Intent openChatForTablet(Context context, URI uri, boolean sendSms, boolean fromCallStatus) {
            return openChatForTablet(context, uri, sendSms, null, sendSms, fromCallStatus);
        }

        /**
         * Open a chat with the provided {@link URI}. If the sendImmediately flag is set the
         * information is added as a message to be sent.
         *
         * @hide
         * @param context
         * @param uri
         * @param text
         * @param sendImmediately
         * @return the newly created Intent
         */
        private static Intent openChatForTablet(Context context, URI uri, String text, boolean sendImmediately) {
            Intent intent = openChatForTablet(context, uri, false, text, sendImmediately, false);
            intent.removeExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS");
            return intent;
        }

        /**
         * Open a chat with the provided {@link URI}. If the sendImmediately flag is set the
         * information is added as a message to be sent.
         *
         * @hide
         * @param context
         * @param uri
         * @param sendSms
         * @param text
         * @param sendImmediately
         * @param fromCallStatus
         * @return the newly created Intent
         */
        private static Intent openChatForTablet(Context context, URI uri, boolean sendSms, String text,
                                                boolean sendImmediately, boolean fromCallStatus) {
            // Unlike the phone variant, no flag here depends on fromCallStatus. Every tablet chat
            // reuses TabNavActivity with CLEAR_TOP and SINGLE_TOP.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.START_CHAT");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uri);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", sendSms);
            if (!TextUtils.isEmpty(text)) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_MESSAGE", text);
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE", sendImmediately);
            }
            return intent;
        }

        /**
         * Open a chat from a call
         *
         * @param context
         * @param uri
         * @param tech technology used for the call
         * @return the newly created Intent
         */
        public static Intent openChatFromCall(Context context, URI uri, Call.Tech tech) {
            // This uses the same flags as a chat opened with fromCallStatus set. No XMS extra is
            // written; the call technology is sent instead.
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.START_CHAT");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uri);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TECH", tech);
            return intent;
        }

        /**
         * Open group chat
         *
         * @param context
         * @param groupChatInfo The group chat information
         * @return the newly created Intent
         */
        public static Intent openGroupChat(Context context, GroupChatInfo groupChatInfo) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = openGroupChatForTablet(context, groupChatInfo);
            } else {
                intent = openGroupChatForPhone(context, groupChatInfo);
            }
            return intent;
        }

        /**
         * Open group chat for phone
         *
         * @hide
         * @param context
         * @param groupChatInfo The group chat information
         * @return the newly created Intent
         */
        private static Intent openGroupChatForPhone(Context context, GroupChatInfo groupChatInfo) {
            // The XMS flag is derived from the group chat's technology and is true only for
            // GC_TECH_SMS.
            Intent intent = new Intent(context, GroupChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.OPEN_GROUP_CHAT");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", groupChatInfo.getUri());
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS",
                    groupChatInfo.getTech() == GroupChatInfo.GroupChatTech.GC_TECH_SMS);
            return intent;
        }

        /**
         * Open group chat for tablet
         *
         * @hide
         * @param context
         * @param groupChatInfo The group chat information
         * @return the newly created Intent
         */
        private static Intent openGroupChatForTablet(Context context, GroupChatInfo groupChatInfo) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.OPEN_GROUP_CHAT");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", groupChatInfo.getUri());
            // The tablet variant derives the XMS flag in the same way as the phone variant.
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS",
                    groupChatInfo.getTech() == GroupChatInfo.GroupChatTech.GC_TECH_SMS);
            return intent;
        }

        /**
         * Start a new group chat
         *
         * @param context
         * @param message Initial message to be added to the compose bar
         * @param numbers Numbers of contacts that will participate in the chat
         * @return the newly created Intent
         */
        public static Intent startGroupChat(Context context, String message,
                                            URI... numbers) {
            // Starting a group chat always goes through TabNavActivity, on phones as well as
            // tablets.
            Intent i = new Intent(context, TabNavActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.START_GROUP_CHAT");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", Utils.toHashSet(numbers));
            // The message extra is left out when the message is empty, so an empty string and null
            // behave the same.
            if (!TextUtils.isEmpty(message)) {
                i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_MESSAGE", message);
            }
            // Group chats always start with XMS off. startSmsBroadcast below builds the same
            // intent with a different action and this flag set to true.
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", false);
            return i;
        }

        /**
         * Start a new sms broadcast
         *
         * @param context
         * @param message Initial message to be added to the compose bar
         * @param numbers Numbers of contacts that will participate in the sms broadcast
         * @return the newly created Intent
         */
        public static Intent startSmsBroadcast(Context context, String message,
                                               URI... numbers) {
            Intent i = new Intent(context, TabNavActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.START_SMS_BROADCAST");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", Utils.toHashSet(numbers));
            if (!TextUtils.isEmpty(message)) {
                i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_MESSAGE", message);
            }
            // The only differences from startGroupChat are the action and this true value.
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", true);
            return i;
        }

        /**
         * Open participants list screen
         *
         * @param context
         * @param uri URI of the group chat
         * @return the newly created Intent
         */
        public static Intent openParticipants(Context context, URI uri) {
            // Only the group chat URI is sent; the participant list itself is not part of the
            // intent.
            Intent intent = new Intent(context, ChatParticipantsActivity.class);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uri);
            return intent;
        }
    }

    /**
     * Multimedia related intents
     *
     */
    public static class Multimedia {

        /**
         * Open the camera application, user takes a picture and it is returned in onActivityResult
         *
         * @return the newly created Intent
         */
        public static Intent startCameraCapture() {

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            File photoDir = new File(Utils.getExternalStorageDirectory() + "/.pics/");
            photoDir.mkdirs();
            // The file name carries the current time in milliseconds. For example, a clock reading
            // of 1234 gives "/.pics/photo1234.jpg" under external storage, and two captures
            // started in the same millisecond would name the same file.
            String name = File.separator + ".pics/photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";

            File photo = new File(Utils.getExternalStorageDirectory(), name);
            // When EXTRA_OUTPUT is set, the camera app writes the photo to this URI and may return
            // no data in onActivityResult. The path is then known only through
            // Values.outputFileUri, and every call replaces it, so the caller has to read it
            // before starting another capture.
            Values.outputFileUri = Uri.fromFile(photo);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Values.outputFileUri);

            // This key is not one of the MediaStore extras. It locks portrait only in camera apps
            // that read it.
            cameraIntent.putExtra("android.intent.extra.screenOrientation",
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return cameraIntent;
        }

        /**
         * Open the camera application suitable to record video, size and time limits are specified
         *
         * @param sizeLimit Maximum size of the video, if zero the default value is assumed
         * @param timeLimit Maximum time of the video, if zero the default value is assumed
         * @param videoQuality 1: for high quality, 0: for MMS quality, 0 is the default value
         * @return the newly created Intent
         */
        public static Intent startCameraVideoCapture(long sizeLimit, int timeLimit, int videoQuality) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE, null);
            // The value is passed as given. MediaStore treats 0 as low quality and 1 as high
            // quality.
            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
            if (sizeLimit != 0) {
                // The capture app is given about 1% less than sizeLimit, using integer division.
                // For example, 1,000,000 becomes 990,000 and 250 becomes 248, while any limit
                // below 100 is passed unchanged. The in-app recorders below receive their limit as
                // given.
                cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit - (sizeLimit / 100));

            }
            // A zero limit writes no extra at all, which leaves the capture app's own default in
            // place.
            if (timeLimit != 0) {
                cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, timeLimit);
            }
            return cameraIntent;
        }

        /**
         * Open audio recorder, when it finishes RESULT_OK is returned with audio info, otherwise
         * RESULT_CANCEL
         *
         * @param context
         * @param sizeLimit
         * @param timeLimit
         * @return the newly created Intent
         */
        public static Intent startAudioRecorder(Context context, int sizeLimit, int timeLimit) {
            Intent intent = new Intent(context, AudioRecorderActivity.class);
            // A zero value for either limit leaves that extra out. The MediaStore key names are
            // reused here as plain extra names for the in-app recorder.
            if (sizeLimit != 0) {
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
            }
            if (timeLimit != 0) {
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, timeLimit);
            }
            return intent;
        }

        /**
         * Open audio recorder to be used in communication services, when it finishes RESULT_OK is returned with
         * audio info, otherwise RESULT_CANCEL
         *
         * @param context
         * @param sizeLimit
         * @param timeLimit
         * @param callUri
         * @return the newly created Intent
         */
        public static Intent startAudioRecorderForCall(Context context, int sizeLimit, int timeLimit, URI callUri) {
            Intent intent = startAudioRecorder(context, sizeLimit, timeLimit);
            // This is the ordinary recorder intent; the call URI is the only addition.
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", callUri);
            return intent;
        }

        /**
         * Open audio player, this does not indicate if user cancelled or played until the end
         *
         * @param context
         * @param path Path to the file that will be played
         * @return the newly created Intent
         */
        public static Intent startAudioPlayer(Context context, String path) {
            // The recorder activity also plays audio. AUDIO_FROM_RECORDER false together with a
            // FILE_PATH switches it to playback.
            Intent intent = new Intent(context, AudioRecorderActivity.class);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.AUDIO_FROM_RECORDER", false);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH", path);
            return intent;
        }

        /**
         * Startup the audio selection screen. An audio file is returned to the
         * activity and can be obtained in onActivityResult.
         *
         * @return the newly created Intent
         */
        public static Intent startAudioPick(Context context) {
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE offers only items that can be opened as a
            // stream. createChooser makes the user pick an app every time instead of reusing a
            // default.
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            return Intent.createChooser(intent, "Select audio");
        }

        /**
         * Open camera screen with support for picture
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent startCameraPicture(Context context) {
            Intent intent = new Intent(context, CameraRecorderActivity.class);
            // The mode value is a string: CAMERA_PICTURE here and CAMERA_VIDEO in
            // startCameraRecorder.
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_MODE",
                    "pt.vodafone.ephoneonenet.intent.extra.CAMERA_PICTURE");
            return intent;
        }

        /**
         * Open camera screen with support for Video
         *
         * @param context
         * @param sizeLimit Maximum size of the video, if zero the default value is assumed
         * @param timeLimit Maximum time of the video, if zero the default value is assumed
         * @return the newly created Intent
         */
        public static Intent startCameraRecorder(Context context, long sizeLimit, int timeLimit) {
            Intent intent = new Intent(context, CameraRecorderActivity.class);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_MODE",
                    "pt.vodafone.ephoneonenet.intent.extra.CAMERA_VIDEO");
            // A zero limit leaves the extra out. Other limits pass unchanged, unlike in
            // startCameraVideoCapture.
            if (sizeLimit != 0) {
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
            }
            if (timeLimit != 0) {
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, timeLimit);
            }
            return intent;
        }

        /**
         * Start sketch module for sketching over a picture
         *
         * @param context
         * @param path Path to image source file
         * @return the newly created Intent
         */
        public static Intent startSketch(Context context, String path) {
            Intent intent = new Intent(context, Sketch.class);
            // The key "path" has no prefix, so Sketch must read exactly this literal.
            intent.putExtra("path", path);
            return intent;
        }


    }

    /**
     * File system related intents
     *
     */
    public static class FileSystem {

        /**
         * Startup any file selection screen. A file is returned to the activity
         * and can be obtained in onActivityResult.
         *
         * @return the newly created Intent
         */
        public static Intent openFile() {
            // All three file pickers here share this shape; only the MIME type and the chooser
            // title change.
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            return Intent.createChooser(intent, "Select file");
        }

        /**
         * Startup image selection screen. An image file is returned to the
         * activity and can be obtained in onActivityResult.
         *
         * @return the newly created Intent
         */
        public static Intent openImageFile() {
            Intent imageIntent = new Intent();
            imageIntent.setType("image/*");
            imageIntent.setAction(Intent.ACTION_GET_CONTENT);
            imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            return Intent.createChooser(imageIntent, "Select image");
        }

        /**
         * Startup the video selection screen. An video file is returned to the
         * activity and can be obtained in onActivityResult.
         *
         * @return the newly created Intent
         */
        public static Intent openVideoFile() {
            Intent videoIntent = new Intent();
            videoIntent.setType("video/*");
            videoIntent.setAction(Intent.ACTION_GET_CONTENT);
            videoIntent.addCategory(Intent.CATEGORY_OPENABLE);
            return Intent.createChooser(videoIntent, "Select video");
        }

        /**
         * Starts the {@link FileBrowserActivity}. A file is returned to the
         * activity and can be obtained in onActivityResult.
         *
         * @param context
         * @param choiceMode Mode for the file browser
         * @param showFiles If true then show files
         * @param showHidden If true show hidden files
         * @param excludeReadonly If true exclude read only files
         * @return the newly created Intent
         */
        public static Intent openFileBrowser(Context context,
                                             FileBrowserActivity.FileBrowserChoiceMode choiceMode,
                                             boolean showFiles,
                                             boolean showHidden, boolean excludeReadonly) {
            Intent filebrowserIntent = new Intent(context, FileBrowserActivity.class);
            // The file browser keys use a different prefix from the rest of this class. They have
            // to match exactly the names FileBrowserActivity reads.
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.FILE_BROWSER_GET_FILE", true);
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_CHOICE_MODE", choiceMode);
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_FILES", showFiles);
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_HIDDEN", showHidden);
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.FILE_BROWSER_EXCLUDE_READONLY", excludeReadonly);
            return filebrowserIntent;
        }

        /**
         * Starts the {@link FileBrowserActivity} in the provided location. A file is returned to the
         * activity and can be obtained in onActivityResult.
         *
         * @param context
         * @param path Initial location of the FileBrowser
         * @param choiceMode Mode for the file browser
         * @param showFiles If true then show files
         * @param showHidden If true show hidden files
         * @param excludeReadonly If true exclude read only files
         * @return the newly created Intent
         */
        public static Intent openFileBrowser(Context context, String path,
                                             FileBrowserActivity.FileBrowserChoiceMode choiceMode, boolean showFiles,
                                             boolean showHidden, boolean excludeReadonly) {
            Intent filebrowserIntent = new Intent(context, FileBrowserActivity.class);
            // This is the same as the overload above, plus the starting location.
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION", path);
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.FILE_BROWSER_GET_FILE", true);
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_CHOICE_MODE", choiceMode);
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_FILES", showFiles);
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_HIDDEN", showHidden);
            filebrowserIntent.putExtra(
                    "com.calmetra.wmc.intent.extra.FILE_BROWSER_EXCLUDE_READONLY", excludeReadonly);
            return filebrowserIntent;
        }

        /**
         * Starts the {@link FileBrowserActivity}. A file is returned to the
         * activity and can be obtained in onActivityResult.
         *
         * @param context
         * @param choiceMode Mode for the file browser
         * @param showHidden true if hidden files should be shown, false otherwise
         * @param viewMode Initial view mode
         * @param fileType Accepted file types
         * @param navigationMode File browser navigation mode
         * @return the newly created Intent
         */
        public static Intent openFileBrowser(Context context, FileBrowserActivity.FileBrowserChoiceMode choiceMode,
                                             boolean showHidden, FileBrowserActivity.FileBrowserViewMode viewMode,
                                             FileBrowserActivity.FileBrowserFileType fileType,
                                             FileBrowserActivity.FileBrowserNavigationMode navigationMode) {
            // This overload has no showFiles or excludeReadonly parameters, so those values and
            // GET_FILE are fixed further down.
            Intent filebrowserIntent = new Intent(context, FileBrowserActivity.class);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_CHOICE_MODE", choiceMode);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_HIDDEN", showHidden);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_VIEW_MODE", viewMode);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_TYPE", fileType);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_NAVIGATION_MODE", navigationMode);

            // Set to default values
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_GET_FILE", true);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_FILES", true);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_EXCLUDE_READONLY", false);
            return filebrowserIntent;
        }

    }

    /**
     * Call related intents
     *
     */
    public static class Calls {

        /**
         * Open dialer screen to start a new call
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openDialer(Context context) {
            return new Intent(context, CallsDialerActivity.class);
        }

        /**
         * Open incoming call screen, uri and type are specified
         *
         * @param context
         * @param callUri The remote user URI
         * @param type The call type
         * @param newCall If true then there is no current call in progress
         * @param currentCallUri If newCall is false then the remote uri of the
         *                           current call must be provided
         * @return the newly created Intent
         */
        public static Intent startIncomingCall(Context context, URI callUri,
                                               CallDefinitions.CallType type, boolean newCall, URI currentCallUri) {
            // An incoming call can be signalled from outside any Activity, so NEW_TASK is needed
            // to start the screen from a non-Activity context. FLAG_FROM_BACKGROUND marks the
            // launch as coming from a background operation rather than from the user.
            android.content.Intent dialogIntent;
            dialogIntent = new android.content.Intent(context, CallsIncomingCallActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", callUri);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TYPE", type);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_NEW_CALL", newCall);
            // currentCallUri is written only when newCall is false. With newCall true it is
            // ignored, even if it is non-null.
            if (!newCall) {
                dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_CURRENT_CALL_URI", currentCallUri);
            }
            return dialogIntent;
        }

        /**
         * Opens ongoing call screen with the specified call uri, direction and whether
         * or not the screen was off
         *
         * @param context
         * @param callUri Remote party of the call
         * @param callDirection Direction of the ongoing call
         * @param callType Type of the ongoing call
         * @param screenWasOff If called from a call alert, flag to indicate whether or not
         *                     the screen was previously off
         *
         * @return the newly created Intent
         */
        public static Intent startOngoingCall(Context context, URI callUri,
                                              WmcCall.Direction callDirection,
                                              CallDefinitions.CallType callType,
                                              boolean screenWasOff) {
            // This is built on the four-argument overload; the screen-off flag is the only
            // addition.
            Intent dialogIntent = startOngoingCall(context, callUri, callDirection, callType);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_SCREEN_OFF", screenWasOff);
            return dialogIntent;
        }

        /**
         * Open ongoing call screen
         *
         * @param context
         * @param callUri Remote party of the call
         * @param callDirection Direction of the ongoing call
         * @param callType Type of the ongoing call
         *
         * @return the newly created Intent
         */
        public static Intent startOngoingCall(Context context, URI callUri, WmcCall.Direction callDirection,
                                              CallDefinitions.CallType callType) {
            // No flags are set, so a caller that is not an Activity has to add
            // FLAG_ACTIVITY_NEW_TASK itself.
            android.content.Intent dialogIntent;
            dialogIntent = new android.content.Intent(context, CallsOngoingCallActivity.class);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", callUri);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_DIRECTION", callDirection);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TYPE", callType);
            return dialogIntent;
        }

        /**
         * Start an outgoing call from the dialer
         *
         * @param context
         * @param callUri URI of the remote contact
         * @param uri OneNet URI of the call
         * @param callType Type of the call
         * @return the newly created Intent
         */
        public static Intent startOutgoingCallFromDialer(Context context, URI callUri, URI uri,
                                                         CallDefinitions.CallType callType) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // NEW_TASK with SINGLE_TOP lets the intent start from any Context and reuses
            // TabNavActivity when it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", callUri);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_ONENET_CALL_URI", uri);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TYPE", callType);
            return intent;
        }

        /**
         * Opens the my calls screen
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent goToMyCalls(Context context) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // This uses the same flag pair as the dialer call intent above; only the action
            // differs.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.extra.ACTION_GO_TO_MY_CALLS");
            return intent;
        }

        /**
         * Open incoming content share screen with the specified call uri, content share id and type
         *
         * @param context
         * @param contentShareId Id of the content share
         * @param callUri Remote party
         * @param type Type of the content share
         * @return  the newly created Intent
         */
        public static Intent startIncomingContentShare(Context context, int contentShareId,
                                                       URI callUri, ContentShareUtils.ContentShareType type) {

            // This uses the same flag pair as the incoming call screen, so it can open from
            // outside an Activity.
            Intent dialogIntent = new Intent(context, CallsContentShareActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARE_ID", contentShareId);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", callUri);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_TYPE", type);
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_DIRECTION",
                    ContentShareUtils.ContentShareDirection.INCOMING);
            // The technology extra is fixed to TECH_CS for every incoming share.
            dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TECH", Call.Tech.TECH_CS);

            // If this is a location share, add the extra information regarding the location
            // source - in this case current location
            if (type == ContentShareUtils.ContentShareType.LOCATION) {
                dialogIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE",
                        BaseLocationFragment.LocationShareMode.LOCATION_CURRENT_LOCATION);
            }

            return dialogIntent;
        }

        /**
         * Open outgoing content share screen with the specified call uri and type
         *
         * @param context
         * @param callUri Remote party
         * @param type Type of the content share
         * @return the newly created Intent
         */
        public static Intent startOutgoingContentShare(Context context, URI callUri, ContentShareUtils.ContentShareType type) {

            Intent intent = new Intent(context, CallsContentShareActivity.class);
            // The outgoing share has the same flags and technology as the incoming one, but no
            // share id; that extra is written only for incoming shares.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", callUri);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_TYPE", type);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_DIRECTION",
                    ContentShareUtils.ContentShareDirection.OUTGOING);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TECH", Call.Tech.TECH_CS);

            // If this is a location share, add the extra information regarding the location
            // source - in this case current location
            if (type == ContentShareUtils.ContentShareType.LOCATION) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE",
                        BaseLocationFragment.LocationShareMode.LOCATION_CURRENT_LOCATION);
            }
            return intent;
        }

        /**
         * Start circuit switched call, this is expected to be used from fragments
         *
         * @param number Number to call
         * @return the newly created Intent
         * @throws ActivityNotFoundException
         */
        public static Intent startCsCallFromNonActivity(String number) throws ActivityNotFoundException {
            // setFlags replaces whatever startCsCall set (it sets none), leaving exactly NEW_TASK
            // and FROM_BACKGROUND. This pair is what allows a start from a fragment's non-Activity
            // context.
            Intent intent = startCsCall(number);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            return intent;
        }

        /**
         * Start circuit switched call, this is expected to be used from {@link Activity}
         *
         * @param number Number to call
         * @return the newly created Intent
         * @throws ActivityNotFoundException
         */
        public static Intent startCsCall(String number) throws ActivityNotFoundException {
            // ACTION_CALL dials without asking the user and needs the CALL_PHONE permission.
            // Without that permission, startActivity throws SecurityException.
            Intent intent = new Intent(Intent.ACTION_CALL);
            // Uri.fromParts encodes the number as the scheme-specific part. Characters such as '#'
            // therefore stay in the number instead of starting a URI fragment.
            Uri encodedPhonenumber = Uri.fromParts("tel", number, null);
            intent.setData(encodedPhonenumber);
            return intent;
        }

        /**
         * Open the chat number chooser for a One-Net capable number
         *
         * @param activity
         * @param numberList List containing all numbers to be displayed
         * @return
         */
        public static Intent openNumberChooseActivity(Context activity, ArrayList<OneNetPhoneNumber> numberList) {
            Intent i = new Intent(activity, CallsNumberChooseActivity.class);
            // The key "calls_number_choose_list" has no prefix, so CallsNumberChooseActivity must
            // read this exact literal.
            i.putExtra("calls_number_choose_list", numberList);
            return i;
        }

        /**
         * Open the edit screen for a call reply message
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openCallsReplyMessageEdit(Context context) {
            Intent i = new Intent(context, CallsReplyMessageEditActivity.class);
            return i;
        }
    }

    /**
     * Social related intents
     *
     */
    public static class Social {

        /**
         * Open invite Facebook friends screen
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent inviteFbFriends(Context context) {
            Intent i = new Intent(context, ContactPickerActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.INVITE_FRIENDS");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_INVITE_MODE",
                    ContactValues.InviteFriendsMode.FACEBOOK.ordinal());
            return i;
        }

        /**
         * Open Invite via SMS screen
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent inviteBySms(Context context) {
            Intent i = new Intent(context, ContactPickerActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.INVITE_FRIENDS");
            // This is also an ordinal; the same ordering rule as for the other invite modes
            // applies.
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_INVITE_MODE", ContactValues.InviteFriendsMode.SMS.ordinal());
            return i;
        }

        /**
         * Open invite via email screen
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent inviteByEmail(Context context) {
            Intent i = new Intent(context, ContactPickerActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.INVITE_FRIENDS");
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_INVITE_MODE", ContactValues.InviteFriendsMode.EMAIL.ordinal());
            return i;
        }

    }

    /**
     * Location related intents
     *
     */
    public static class Location {

        /**
         * Open {@link SingleChatActivity} or the tablet layout with the
         * location file picker dialog
         *
         * @param context
         * @param uri URI of the contact
         * @return the newly created Intent
         */
        public static Intent startGeolocationPush(Context context, URI uri) {
            if (ControlManager.getInstance().isTablet()) {
                return startGeolocationPushForTablet(context, uri);
            } else {
                return startGeolocationPushForPhone(context, uri);
            }
        }

        /**
         * Call the {@link SingleChatActivity} with the location file picker dialog
         *
         * @param context
         * @param location location
         * @param uri URI of the contact
         * @return the newly created Intent
         */
        public static Intent startGeolocationPush(Context context, URI uri, com.dortatra.wcl.Location location) {
            if (ControlManager.getInstance().isTablet()) {
                return startGeolocationPushForTablet(context, uri, location);
            } else {
                return startGeolocationPushForPhone(context, uri, location);
            }
        }

        /**
         * Open {@link SingleChatActivity} with the
         * location file picker dialog
         *
         * @param context
         * @param uri URI of the contact
         * @return the newly created Intent
         */
        private static Intent startGeolocationPushForPhone(Context context, URI uri) {
            // Passing null here selects the geolocation-push action in the shared builder.
            return startGeolocationPushForPhone(context, uri, null);
        }

        /**
         * Open the tablet layout and wait until the activity is loaded to start
         * the location file picker dialog
         *
         * @param context
         * @param uri URI of the contact
         * @return the newly created Intent
         */
        private static Intent startGeolocationPushForTablet(Context context, URI uri) {
            // Passing null here gives the tablet layout the geolocation-push action.
            return startGeolocationPushForTablet(context, uri, null);
        }

        /**
         * Call the {@link SingleChatActivity} with the location file picker dialog
         *
         * @param context
         * @param uri
         * @param location location
         * @return the newly created Intent
         */
        private static Intent startGeolocationPushForPhone(Context context, URI uri,
                                                           com.dortatra.wcl.Location location) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A null location gives START_GEO_LOCATION_PUSH with only the contact. A given
            // location switches to START_LOCATION_FILE_PICKER and adds the latitude, longitude and
            // label.
            intent.setAction(location == null ?
                    "pt.vodafone.ephoneonenet.intent.action.START_GEO_LOCATION_PUSH"
                    : "pt.vodafone.ephoneonenet.intent.action.START_LOCATION_FILE_PICKER");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uri);
            if (location != null) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", location.getLatitude());
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", location.getLongitude());
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME", location.getLocationLabel());
            }
            return intent;
        }

        /**
         * Open the tablet layout and wait until the activity is loaded to start
         * the location file picker dialog
         *
         * @param context
         * @param location location
         * @param uri URI of the contact
         * @return the newly created Intent
         */
        private static Intent startGeolocationPushForTablet(Context context, URI uri,
                                                            com.dortatra.wcl.Location location) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The tablet layout follows the same rule: the action depends on whether location is
            // null, and the coordinates are added only when it is not.
            intent.setAction(location == null ?
                    "pt.vodafone.ephoneonenet.intent.action.START_GEO_LOCATION_PUSH"
                    : "pt.vodafone.ephoneonenet.intent.action.START_LOCATION_FILE_PICKER");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uri);
            if (location != null) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", location.getLatitude());
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", location.getLongitude());
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME", location.getLocationLabel());
            }
            return intent;
        }

        /**
         * Open location screen
         *
         * @param activity
         * @param locationName
         * @param location
         * @return the newly created Intent
         */
        public static Intent openLocation(Activity activity, String locationName, com.dortatra.wcl.Location location) {
            // location must not be null, because its coordinates are read here. The mode is fixed
            // to LOCATION_SHOW_ON_MAP.
            Intent intent = new Intent(activity, LocationActivity.class);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE",
                    BaseLocationFragment.LocationShareMode.LOCATION_SHOW_ON_MAP);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME", locationName);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", location.getLatitude());
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", location.getLongitude());
            return intent;
        }

        /**
         * Open outgoing location share screen
         *
         * @param context
         * @param type the type of the location share
         * @return the newly created Intent
         */
        public static Intent startOutgoingLocationShare(Context context, BaseLocationFragment.LocationShareMode type) {
            Intent intent = new Intent(context, LocationActivity.class);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE", type);
            return intent;
        }

        /**
         * Open outgoing location share screen
         *
         * @param context
         * @param callUri call uri
         * @param type the type of the location share
         * @return the newly created Intent
         */
        public static Intent startOutgoingLocationShare(Context context, URI callUri,
                                                        BaseLocationFragment.LocationShareMode type) {
            Intent intent;

            // Without a call uri the location screen is opened on its own
            if (callUri == null) {
                intent = startOutgoingLocationShare(context, type);
            } else {
                // With a call URI, the share goes to CallsContentShareActivity as an outgoing
                // location share. No flags are set, unlike in startOutgoingContentShare.
                intent = new Intent(context, CallsContentShareActivity.class);
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", callUri);
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE", type);
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_TYPE",
                        ContentShareUtils.ContentShareType.LOCATION);
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_DIRECTION",
                        ContentShareUtils.ContentShareDirection.OUTGOING);
            }

            return intent;
        }

        /**
         * Create new intent to start navigation to a particular point
         *
         * @param latitude
         * @param longitude
         * @return the newly created Intent
         */
        public static Intent startNavigation(double latitude, double longitude) {
            // The coordinates are joined using Java's double formatting. For example, 38.5 and
            // -9.25 give "google.navigation:q=38.5,-9.25", but a magnitude under 0.001 prints in E
            // notation, such as 1.0E-4. Only an app that handles this scheme can resolve the
            // intent; otherwise startActivity throws ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + latitude + "," + longitude));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

        /**
         * Open detailed location from current location
         *
         * @param context
         * @param location Current location
         *
         * @return the newly created Intent
         */
        public static Intent startDetailedLocation(Context context, android.location.Location location) {
            Intent intent = new Intent(context, LocationDetailsActivity.class);
            // The status is fixed to CURRENT_LOCATION. The marker overload below lets the caller
            // choose it.
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", location.getLatitude());
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", location.getLongitude());
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_STATUS",
                    BaseLocationFragment.LocationStatus.CURRENT_LOCATION);
            return intent;
        }

        /**
         * Open detailed location from location marker
         *
         * @param context
         * @param marker Location to display
         * @param locationMarkerStatus Status of the location
         *
         * @return the newly created Intent
         */
        public static Intent startDetailedLocation(Context context, Marker marker,
                                                   BaseLocationFragment.LocationStatus locationMarkerStatus) {
            Intent intent = new Intent(context, LocationDetailsActivity.class);
            // The title and snippet are copied from the marker as they are, null included.
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_TITLE", marker.getTitle());
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", marker.getPosition().latitude);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", marker.getPosition().longitude);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SNIPPET", marker.getSnippet());
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_STATUS", locationMarkerStatus);
            return intent;
        }
    }

    /**
     * FileTransfer related intents
     *
     */
    public static class FileTransfer {

        /**
         * Open {@link SingleChatActivity} or the tablet layout with the
         * file picker dialog.
         *
         * @param context
         * @param uri URI of the contact
         * @return the newly created Intent
         */
        public static Intent startFileTransfer(Context context, URI uri) {
            // sendSms is false, so the chat opens with XMS off.
            return startFileTransfer(context, uri, false);
        }

        /**
         * Open {@link SingleChatActivity} or the tablet layout with the
         * file picker dialog.
         *
         * @param context
         * @param uri URI of the contact
         * @param sendSms Send by SMS if no RCS support
         * @return the newly created Intent
         */
        public static Intent startFileTransfer(Context context, URI uri, boolean sendSms) {
            if (ControlManager.getInstance().isTablet()) {
                return startFileTransferForTablet(context, uri, sendSms);
            } else {
                return startFileTransferForPhone(context, uri, sendSms);
            }
        }

        /**
         * Starts File Transfer from the File browser screen
         *
         * @param context
         * @param paths
         * @param sendSms Send by SMS if no RCS support
         * @param uris Uri of the contacts
         * @return the newly created Intent
         */
        public static Intent startFileTransfer(Context context, ArrayList<Uri> paths,
                                               boolean sendSms, URI... uris) {

            // Check first if this is either a MultiChat or a SingleChat
            if (uris.length > 1) {
                // More than one recipient always counts as a multiple transfer, even if one of
                // them is a group chat URI. The checks that follow read uris[0], so an empty array
                // throws ArrayIndexOutOfBoundsException.
                return startMultipleFileTransfer(context, paths, sendSms, uris);
            } else if  (GroupChatUtils.isGroupChatURI(uris[0])) {
                return startGroupChatFileTransfer(context, paths, sendSms, uris);
            } else {
                return startSingleFileTransfer(context, paths, sendSms, uris);
            }
        }

        /**
         * @hide
         */
        private static Intent startGroupChatFileTransfer(Context context,
                                                         ArrayList<Uri> paths, boolean sendSms, URI... uris) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                // On tablets, all three recipient shapes share one builder, which picks
                // PHONE_NUMBER or PHONE_NUMBERS by count.
                intent = startFileTransferForTablet(context, paths, sendSms, uris);
            } else {
                intent = startGroupChatFileTransferForPhone(context, paths, sendSms, uris);
            }

            return intent;
        }

        /**
         * @hide
         */
        private static Intent startSingleFileTransfer(Context context,
                                                      ArrayList<Uri> paths, boolean sendSms, URI... uris) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = startFileTransferForTablet(context, paths, sendSms, uris);
            } else {
                intent = startFileTransferForPhone(context, paths, sendSms, uris);
            }

            return intent;
        }

        /**
         * @hide
         */
        private static Intent startMultipleFileTransfer(Context context,
                                                        ArrayList<Uri> paths,
                                                        boolean sendSms, URI... uris) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = startFileTransferForTablet(context, paths, sendSms, uris);
            } else {
                intent = startMultipleFileTransferForPhone(context, paths, sendSms, uris);
            }

            return intent;
        }

        /**
         * Open {@link SingleChatActivity} with the files to be sent
         *
         * @hide
         * @param context
         * @param paths Paths to the files to be sent
         * @param sendSms Send by SMS if no RCS support
         * @param uris URI of the contacts
         * @return the newly created Intent
         */
        private static Intent startFileTransferForPhone(Context context, ArrayList<Uri> paths,
                                                        boolean sendSms, URI... uris) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only uris[0] reaches the single chat; any further entries are dropped.
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", paths);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uris[0]);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", sendSms);
            return intent;
        }

        /**
         * Open the tablet layout with the files to be sent to multiple contacts
         *
         * @hide
         * @param context
         * @param paths Paths to the files to be sent
         * @param sendSms Send by SMS if no RCS support
         * @param uris URI of the contacts
         * @return the newly created Intent
         */
        private static Intent startMultipleFileTransferForPhone(Context context,
                                                                ArrayList<Uri> paths,
                                                                boolean sendSms,
                                                                URI... uris) {
            // Several recipients go to TabNavActivity as a PHONE_NUMBERS set, on phones as well.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", paths);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", Utils.toHashSet(uris));
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", sendSms);
            return intent;
        }

        /**
         * Open the tablet layout with the files to be sent
         *
         * @hide
         * @param context
         * @param paths Paths to the files to be sent
         * @param sendSms Send by SMS if no RCS support
         * @param uris URI of the contacts
         * @return the newly created Intent
         */
        private static Intent startFileTransferForTablet(Context context,
                                                         ArrayList<Uri> paths,
                                                         boolean sendSms,
                                                         URI... uris) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", paths);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", sendSms);
            // One recipient goes under PHONE_NUMBER and several go under PHONE_NUMBERS, so the
            // receiver has to check both keys. A single group chat URI arrives as a PHONE_NUMBER.
            if (uris.length == 1) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uris[0]);
            } else {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", Utils.toHashSet(uris));
            }
            return intent;
        }

        /**
         * Open {@link GroupChatActivity} with the files to be sent
         *
         * @hide
         * @param context
         * @param paths Paths to the files to be sent
         * @param sendSms Send by SMS if no RCS support
         * @param uris URI of the group chat
         * @return the newly created Intent
         */
        private static Intent startGroupChatFileTransferForPhone(Context context,
                                                                 ArrayList<Uri> paths,
                                                                 boolean sendSms,
                                                                 URI... uris) {
            // No flags are set here, unlike the single chat path, which uses CLEAR_TOP.
            Intent intent = new Intent(context, GroupChatActivity.class);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", paths);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uris[0]);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", sendSms);
            return intent;
        }


        /**
         * Starts File Transfer from the File browser screen
         *
         * @param context
         * @param paths
         * @param uris The phone numbers
         * @return the newly created Intent
         */
        public static Intent startFileTransfer(Context context, ArrayList<Uri> paths, URI... uris) {
            // These overloads never write the XMS extra, so the receiver finds it absent, not
            // false. They use the same dispatch as the sendSms overload and have the same rule
            // that uris must not be empty.
            Intent intent;

            if (uris.length > 1) {
                intent = startMultipleFileTransfer(context, paths, uris);
            } else if (GroupChatUtils.isGroupChatURI(uris[0])) {
                intent = startGroupChatFileTransfer(context, paths, uris);
            } else {
                intent = startSingleFileTransfer(context, paths, uris);
            }

            return intent;
        }

        /**
         * @hide
         */
        private static Intent startGroupChatFileTransfer(Context context,
                                                         ArrayList<Uri> paths, URI... uris) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = startFileTransferForTablet(context, paths, uris);
            } else {
                intent = startGroupChatFileTransferForPhone(context, paths, uris);
            }

            return intent;
        }

        /**
         * @hide
         */
        private static Intent startSingleFileTransfer(Context context,
                                                      ArrayList<Uri> paths, URI... uris) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = startFileTransferForTablet(context, paths, uris);
            } else {
                intent = startFileTransferForPhone(context, paths, uris);
            }

            return intent;
        }

        /**
         * @hide
         */
        private static Intent startMultipleFileTransfer(Context context,
                                                        ArrayList<Uri> paths, URI... uris) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = startFileTransferForTablet(context, paths, uris);
            } else {
                intent = startMultipleFileTransferForPhone(context, paths, uris);
            }

            return intent;
        }

        /**
         * Open {@link SingleChatActivity} with the
         * file picker dialog
         *
         * @hide
         * @param context
         * @param uri URI of the contact
         * @param sendSms Send by SMS if no RCS support
         * @return the newly created Intent
         */
        private static Intent startFileTransferForPhone(Context context, URI uri, boolean sendSms) {
            // Without file paths, the action is START_FT_FILE_PICKER: the chat opens and the user
            // still has to choose a file.
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.START_FT_FILE_PICKER");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uri);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", sendSms);
            return intent;
        }

        /**
         * Open the tablet layout and wait until the activity is loaded to start
         * the file picker dialog
         *
         * @hide
         * @param context
         * @param uri URI of the contact
         * @param sendSms Send by SMS if no RCS support
         * @return the newly created Intent
         */
        private static Intent startFileTransferForTablet(Context context, URI uri, boolean sendSms) {
            // This is the tablet counterpart of the file-picker start and carries the same two
            // extras.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.START_FT_FILE_PICKER");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uri);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", sendSms);
            return intent;
        }

        /**
         * Open {@link SingleChatActivity} with the files to be sent
         *
         * @hide
         * @param context
         * @param paths Paths to the files to be sent
         * @param uris URI of the contacts
         * @return the newly created Intent
         */
        private static Intent startFileTransferForPhone(Context context, ArrayList<Uri> paths, URI... uris) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", paths);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uris[0]);
            return intent;
        }

        /**
         * Open the tablet layout with the files to be sent to multiple contacts
         *
         * @hide
         * @param context
         * @param paths Paths to the files to be sent
         * @param uris URI of the contacts
         * @return the newly created Intent
         */
        private static Intent startMultipleFileTransferForPhone(Context context,
                                                                ArrayList<Uri> paths,
                                                                URI... uris) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", paths);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", Utils.toHashSet(uris));
            return intent;
        }

        /**
         * Open the tablet layout with the files to be sent
         *
         * @hide
         * @param context
         * @param paths Paths to the files to be sent
         * @param uris URI of the contacts
         * @return the newly created Intent
         */
        private static Intent startFileTransferForTablet(Context context,
                                                         ArrayList<Uri> paths,
                                                         URI... uris) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", paths);
            // The same count rule applies as in the sendSms variant: PHONE_NUMBER for one
            // recipient, PHONE_NUMBERS for several.
            if (uris.length == 1) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uris[0]);
            } else {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", Utils.toHashSet(uris));
            }
            return intent;
        }

        /**
         * Open {@link GroupChatActivity} with the files to be sent
         *
         * @hide
         * @param context
         * @param paths Paths to the files to be sent
         * @param uris URI of the contacts
         * @return the newly created Intent
         */
        private static Intent startGroupChatFileTransferForPhone(Context context,
                                                                 ArrayList<Uri> paths, URI... uris) {
            Intent intent = new Intent(context, GroupChatActivity.class);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", paths);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uris[0]);
            return intent;
        }
    }

    /**
     * Provisioning intents
     *
     */
    public static class Provisioning {

        /**
         * Ask the user for the msisdn to proceed with request otp
         *
         * @param context
         * @param error
         * @return the newly created Intent
         */
        public static Intent openProvisioningMsisdn(Context context,
                                                    boolean error) {
            // The PROVISIONING extra names the step. The same USER_INPUT_MSISDN string is also
            // used as the key of the error flag.
            Intent intent = new Intent(context, ProvisioningActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PROVISIONING",
                    "pt.vodafone.ephoneonenet.intent.extra.USER_INPUT_MSISDN");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.USER_INPUT_MSISDN", error);
            // The action is only a time stamp: the current time in milliseconds plus 1000. For
            // example, a clock reading of 5000 gives the action "6000". Intents built at different
            // milliseconds therefore differ under Intent.filterEquals, and that is also the test
            // the platform uses to decide whether two PendingIntents are the same one.
            intent.setAction(Long.toString(System.currentTimeMillis() + 1000));
            return intent;
        }

        /**
         * Ask the user for the otp to finalize the provisioning
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openProvisioningOtp(Context context) {
            Intent intent = new Intent(context, ProvisioningActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PROVISIONING",
                    "pt.vodafone.ephoneonenet.intent.extra.USER_INPUT.OTP");
            // This uses the same time-stamp action as the MSISDN step, so each OTP intent also
            // compares unequal to the ones built before it.
            intent.setAction(Long.toString(System.currentTimeMillis() + 1000));
            return intent;
        }

    }

    /**
     * Settings related intents
     *
     */
    public static class Settings {

        /**
         * Open the settings list screen with the selected parent ID
         *
         * @param context
         * @param parentId ID of the selected settings
         * @return the newly created Intent
         */
        public static Intent openSettingsList(Context context, String parentId) {
            Intent intent = new Intent(context, SettingsListActivity.class);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SETTINGS_PARENT_ID", parentId);
            return intent;
        }

        /**
         * Open about screen
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openAbout(Context context) {
            Intent intent = new Intent(context, SettingsAboutActivity.class);
            // NO_ANIMATION suppresses the transition when the screen opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return intent;

        }

        /**
         * Open FAQs screen
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openFaqs(Context context) {
            // This uses the same no-animation start as the about screen.
            Intent intent = new Intent(context, SettingsFaqsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return intent;

        }

    }

    /**
     * Config related intents
     *
     */
    public static class Config {

        /**
         * Open manual configuration screen
         *
         * @param context
         * @param required not used
         * @return the newly created Intent
         */
        public static Intent openSettingsManualLogin(Context context,
                                                     boolean required) {
            Intent intent = new Intent(context, SettingsManualLoginActivity.class);
            // NEW_TASK lets the manual login screen open from a non-Activity context; the boolean
            // argument plays no part.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }


        /**
         * Performs the intent when the config set
         *
         * @param value not used
         * @return the newly created Intent
         */
        public static Intent setConfigAction(boolean value) {
            final Intent i = new Intent();
            i.setAction("pt.vodafone.ephoneonenet.settings.SETTINGS_UPDATE_CONFIG");
            return i;
        }
    }

    /**
     * Login related intents
     *
     */
    public static class Login {

        /**
         * Create intent to start login screen
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openLoginScreen(Context context) {
            Intent intent = new Intent(context, OnetNetLoginActivity.class);
            // NEW_TASK lets a caller that is not an Activity start the login screen. CLEAR_TOP
            // finishes any activities above an existing login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        }

        /**
         * Create intent to start login screen after a logout request
         *
         * @return The newly created Intent
         */
        public static Intent openLoginScreenFromLogout(Context context) {
            // Building this intent already changes stored login state: automatic login is reset
            // and the stored OTP is set to null. This happens whether or not the intent is ever
            // started.
            LoginUtils.cleanLoginAutomatically();
            Preferences.putString(context, "login_otp", null);
            Intent intent = new Intent(context, OnetNetLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        }
    }

    /**
     * Report related Intents
     *
     */
    public static class Report {

        private static final String PLAY_STORE_PREFIX = "market://details?id=";

        /**
         * Create intent to open report main screen
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openReportMainScreen(Context context) {
            // The report main screen reuses the settings list with the "report_header" parent id,
            // and adds NEW_TASK on top.
            final Intent intent = Settings.openSettingsList(context,
                    "report_header");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

        /**
         * Create intent to open Report Issues screen. Choose between this option
         * or Send Feedback. Also see {@link #openSendFeedback(Context)}.
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openReportIssue(Context context) {
            return new Intent(context, ReportIssueActivity.class);
        }

        /**
         * Create intent to open Send Feedback screen. Choose between this option
         * or Report Issues. Also see {@link #openReportIssue(Context)}.
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openSendFeedback(Context context) {
            return new Intent(context, SendFeedbackActivity.class);
        }

        /**
         * Create intent to open Google Play for this application
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openPlayStore(Context context) {
            // The package name comes from ReportManager, not from context, so it can differ from
            // the running app's own package.
            final String packageName = ReportManager.getInstance()
                    .getAppStorePackageName();
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(PLAY_STORE_PREFIX + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    /**
     * Email and SMS related Intents
     *
     */
    public static class EmailAndSMS {

        /**
         * Open native SMS app
         *
         * @param number Phone number to which the message will be sent
         * @return the newly created Intent
         * @throws ActivityNotFoundException
         */
        public static Intent openNativeSms(String number) throws ActivityNotFoundException {
            return openNativeSms(number, null);
        }

        /**
         * Open native SMS app
         *
         * @param number Phone number to which the message will be sent
         * @param message Initial message to be added to the SMS app
         * @return the newly created Intent
         * @throws ActivityNotFoundException
         */
        public static Intent openNativeSms(String number, String message)
                throws ActivityNotFoundException {
            // This opens the system messaging app through the "vnd.android-dir/mms-sms" type. The
            // number and body go in the "address" and "sms_body" extras, and an empty message adds
            // no body.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setType("vnd.android-dir/mms-sms");
            i.putExtra("address", number);
            if (!TextUtils.isEmpty(message)) {
                i.putExtra("sms_body", message);
            }
            return i;
        }

        /**
         * Open the app to send an email, multiple attachments are supported.
         * The title of the send email chooser is already provided in this method
         *
         * @param context
         * @param isHtml Is the body of the email supposed to be HTML
         * @param subject Subject to be added to the email
         * @param message Initial message to be added to the email
         * @param attachments Files to be added as attachments
         * @param emails Email of the destination
         * @return the newly created Intent
         * @throws ActivityNotFoundException
         */
        public static Intent openEmailSender(Context context, boolean isHtml,
                                             String subject, String message, ArrayList<Uri> attachments,
                                             String... emails) throws ActivityNotFoundException {
            Intent intent;
            // singleFile is true when there are no attachments at all, and then ACTION_SEND is
            // used. With one or more attachments the action is ACTION_SEND_MULTIPLE and the list
            // goes in EXTRA_STREAM.
            boolean singleFile = attachments == null || attachments.isEmpty();
            if (singleFile) {
                intent = new Intent(Intent.ACTION_SEND);
            } else {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            }

            // The flag sits on the wrapped intent, not on the chooser returned at the end.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A null or empty emails array leaves EXTRA_EMAIL out, so the mail app opens with no
            // recipients.
            if (emails != null && emails.length > 0) {
                intent.putExtra(Intent.EXTRA_EMAIL, emails);
            }
            // The HTML type is used only without attachments. With any attachment the type is
            // "plain/text", even when isHtml is true.
            intent.setType(singleFile && isHtml ? "text/html" : "plain/text");
            if (!TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (!TextUtils.isEmpty(message)) {
                // With isHtml set, the text goes as the Spanned returned by Html.fromHtml,
                // whatever MIME type was chosen above.
                intent.putExtra(Intent.EXTRA_TEXT, isHtml ? Html.fromHtml(message) : message);
            }
            if (!singleFile) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }

            // The chooser title comes from a string resource, so context must be able to resolve
            // R.string.contacts_send_email.
            return Intent.createChooser(intent,
                    context.getString(R.string.contacts_send_email));
        }

        /**
         * This behaves like the vararg overload, except that recipients arrive as a set. They are
         * copied into the String[] that EXTRA_EMAIL expects, and a HashSet gives no defined order
         * for them.
         */
        public static Intent openEmailSender(TabNavActivity context, boolean isHtml,
                                             String subject, String message, ArrayList<Uri> attachments,
                                             HashSet<String> emails) {
            Intent intent;
            boolean singleFile = attachments == null || attachments.isEmpty();
            if (singleFile) {
                intent = new Intent(Intent.ACTION_SEND);
            } else {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (emails != null && emails.size() > 0) {
                String[] emailsArray = emails.toArray(new String[emails.size()]);
                intent.putExtra(Intent.EXTRA_EMAIL, emailsArray);
            }

            intent.setType(singleFile && isHtml ? "text/html" : "plain/text");
            if (!TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (!TextUtils.isEmpty(message)) {
                intent.putExtra(Intent.EXTRA_TEXT, isHtml ? Html.fromHtml(message) : message);
            }
            if (!singleFile) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }

            return Intent.createChooser(intent,
                    context.getString(R.string.contacts_send_email));
        }

        /**
         * Open native MMS app
         *
         * @param number Phone number to which the message will be sent
         * @param attachment Path to the file that will be added as attachment
         * @return the newly created Intent
         * @throws ActivityNotFoundException
         */
        public static Intent openNativeMms(String number, Uri attachment) throws ActivityNotFoundException {
            // The type is always "audio/ogg", so only apps that accept that type are offered. The
            // attachment is optional.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("audio/ogg");
            i.putExtra("address", number);
            if (attachment != null) {
                i.putExtra(Intent.EXTRA_STREAM, attachment);
            }
            return i;
        }

    }

    /**
     * These are blocked-services and spam intents. The spam ones reuse the chat list and chat
     * screens with IS_SPAM_FOLDER set to true.
     */
    public static class Blacklist {

        /**
         * Open manage blocked services of a contact
         *
         * @param context
         * @param contact The contact for which the blocked services will be managed
         * @return the newly created Intent
         */
        public static Intent manageBlockedServices(Context context, Contact contact) {
            // Only the contact's RCS numbers go to the screen. CONTACT_ID is added after the
            // numbers overload has built the intent.
            List<PhoneNumber> numbers = contact.getRcsNumbers();
            Intent intent = manageBlockedServices(context,
                    numbers.toArray(new PhoneNumber[numbers.size()]));
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_ID", contact.getId());
            return intent;
        }

        /**
         * Open manage blocked services of a contact
         *
         * @param context
         * @param numbers RCS numbers which have to be checked for their blocked services
         * @return the newly created Intent
         */
        public static Intent manageBlockedServices(Context context, PhoneNumber... numbers) {
            Intent intent = new Intent(context, BlockedServicesActivity.class);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.MANAGE_BLACKLIST");
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", numbers);
            return intent;
        }

        /**
         * Open Contact Picker to allow the user to choose a contact to block
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent manageBlockedContacts(Context context) {
            Intent intent = new Intent(context, ContactPickerActivity.class);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.MANAGE_BLACKLIST");
            return intent;
        }

        /**
         * Open spam folder screen
         *
         * @param context
         * @return the newly created Intent
         */
        public static Intent openSpamFolder(Context context) {
            Intent intent = new Intent(context, ChatListActivity.class);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.OPEN_SPAM_FOLDER");
            // The same IS_SPAM_FOLDER key marks both the folder list and a single spam chat.
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.IS_SPAM_FOLDER", true);
            return intent;
        }

        /**
         * Open chat in the spam folder
         *
         * @param context
         * @param uri URI of the contact
         * @return the newly created Intent
         */
        public static Intent openSpamChat(Context context, URI uri) {
            // This reuses openChat, so the spam flag lands on SingleChatActivity on phones and on
            // TabNavActivity on tablets.
            Intent intent = Chat.openChat(context, uri);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.IS_SPAM_FOLDER", true);
            return intent;
        }

    }

    /**
     * This class builds intents that either open a vCard for saving or send one into a chat. The
     * choice depends on the contacts data source, the device type and the number of recipients.
     */
    public static class VCardShare {

        /**
         * Extra with the contact photo, used when the SEMC phonebook is installed
         */
        private static final String EXTRA_PHOTO_BITMAP = "photo_bitmap";

        /**
         * Key used on android Intent to finish the editor once the contact is saved
         */
        private static final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";

        private static final String SEMC_SOCIAL_PHONEBOOK_PACKAGE_NAME = "com.sonyericsson.android.socialphonebook";

        //Keys to be used when sharing a vCard (with native Android Contact App)
        private static final String[]	PHONE_EXTRAS = {
                ContactsContract.Intents.Insert.PHONE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE,
        };

        /**
         * This array runs parallel to PHONE_EXTRAS: slot i here holds the type for the number in
         * slot i there. Their shared length of three caps how many vCard numbers are copied.
         */
        private static final String[]	PHONE_EXTRAS_TYPE = {
                ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
        };

        private static final String[]	EMAIL_EXTRAS = {
                ContactsContract.Intents.Insert.EMAIL,
                ContactsContract.Intents.Insert.SECONDARY_EMAIL,
                ContactsContract.Intents.Insert.TERTIARY_EMAIL,
        };

        /**
         * EMAIL_EXTRAS uses the same pairing: at most three addresses are copied, each with its
         * type in the matching slot of this array.
         */
        private static final String[]	EMAIL_EXTRAS_TYPE = {
                ContactsContract.Intents.Insert.EMAIL_TYPE,
                ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE,
                ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE,
        };

        /**
         * Opens a vCard according to the contacts data source in use
         *
         * @param vcard the vCard Object.
         * @return the newly created Intent
         */
        public static Intent openVCard(Context context, VCard vcard) {
            Intent intent;
            // Only NAB gets the in-app editor. Every other source, ANDROID included, uses the
            // system contacts app.
            switch (Preferences.getContactsDataSource()) {
                case NAB:
                    intent = openVCardForNAB(context, vcard);
                    break;
                default:
                    intent = openVCardForAndroid(vcard);
                    break;
            }
            return intent;
        }

        /**
         * Opens a vCard in the contact editor
         *
         * @param vcard the vCard Object.
         * @return the newly created Intent
         */
        private static Intent openVCardForNAB(Context context, VCard vcard) {
            Intent i = new Intent(context, ContactEditorActivity.class);
            i.setAction("pt.vodafone.ephoneonenet.intent.action.OPEN_VCARD");
            // The vCard is serialized as vCard 3.0 bytes, so the editor receives bytes, not the
            // VCard object.
            i.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_VCARD", vcard.toByteArray(VCardGlobals.VCardVersion.VCARD_3_0));
            return i;
        }

        /**
         * Open a vCard on the native Contacts Application
         *
         * @param vcard the vCard Object.
         * @return the newly created Intent
         */
        @SuppressLint("InlinedApi")
        // We are checking sdk version dynamically
        private static Intent openVCardForAndroid(VCard vcard) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            // The finish-on-save extra is added only from API 14 on.
            if (Utils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                intent.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
            }

            // The display name comes from VCardUtils.getName and is written without any check.
            intent.putExtra(ContactsContract.Intents.Insert.NAME, VCardUtils.getName(vcard));
            // If there is an organization for this vCard
            List<VCardProperty> organizationList = vcard.getProperties(VCardProperty.VCARD_ORGANIZATION);
            // Only the first organization property is used, and only when it holds at least one
            // value, so getValue below has something to read.
            if ( !organizationList.isEmpty() && !organizationList.get(0).getValues().isEmpty()){
                String organization = organizationList.get(0).getValue();
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, organization);
            }
            // Phone numbers (a limited number is considered)
            List<VCardProperty> numbers = vcard.getProperties(VCardProperty.VCARD_TELEPHONE);
            for (int i = 0; i < numbers.size() && i < PHONE_EXTRAS.length; i++ ) { // cycle is limited by the 2 end conditions
                // A failing entry is logged and the loop goes on with the next index. The number
                // is written first, so a property with no params, or a type that fails to parse,
                // loses only the type.
                try {
                    intent.putExtra(PHONE_EXTRAS[i], numbers.get(i).getValue());
                    // The type is sent as a number when it starts with a digit, otherwise as text
                    String numStr = numbers.get(i).getParams().get(0).getValue().trim();
                    Serializable numInt = numStr;

                    String type = PHONE_EXTRAS_TYPE[i];

                    // A first param of " 2 " trims to "2" and is sent as Integer 2. A param of
                    // "WORK" is sent as the String "WORK".
                    if (!numStr.isEmpty() && Character.isDigit(numStr.charAt(0))){
                        // parseInt throws on values such as "2x", which start with a digit but are
                        // not a whole number. That exception lands in the catch below, after the
                        // number extra was already written.
                        numInt = Integer.parseInt(numStr);
                    }

                    intent.putExtra(type,numInt);
                }catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error parsing value | Reason: "+e.getMessage());
                }

            }

            // Emails (a limited number is considered)
            List<VCardProperty> emails = vcard.getProperties(VCardProperty.VCARD_EMAIL);
            // The email loop follows the phone loop exactly, using EMAIL_EXTRAS and
            // EMAIL_EXTRAS_TYPE.
            for (int i = 0; i < emails.size() && i < EMAIL_EXTRAS.length; i++ ) { // cycle is limited by the 2 end conditions
                try {
                    intent.putExtra(EMAIL_EXTRAS[i], emails.get(i).getValue());
                    // The type is sent as a number when it starts with a digit, otherwise as text
                    String numStr = emails.get(i).getParams().get(0).getValue().trim();
                    Serializable numInt = numStr;

                    String type = EMAIL_EXTRAS_TYPE[i];

                    if (!numStr.isEmpty() && Character.isDigit(numStr.charAt(0))){
                        numInt = Integer.parseInt(numStr);
                    }

                    intent.putExtra(type,numInt);
                }catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error parsing value | Reason: "+e.getMessage());
                }

            }

            // Insert.DATA exists only from API 11, which is why this block is gated on HONEYCOMB
            // and why InlinedApi is suppressed. Below API 11 no photo is sent at all. When the
            // package named by SEMC_SOCIAL_PHONEBOOK_PACKAGE_NAME is installed, the photo goes as
            // a bitmap extra instead of as a data row.
            if (Utils.hasMinimumSdk(Build.VERSION_CODES.HONEYCOMB)) {
                // If is SEMC Phonebook installed
                if (Utils.packageExists(WmcApplication.getContext(), SEMC_SOCIAL_PHONEBOOK_PACKAGE_NAME)) {
                    // Contact Photo
                    intent.putExtra(EXTRA_PHOTO_BITMAP, VCardUtils.getPhotoBitmap(vcard));
                } else {
                    // Put extras
                    ArrayList<ContentValues> data = new ArrayList<>();
                    byte[] photo = VCardUtils.getPhoto(vcard);
                    // New data with link to a photo
                    ContentValues row = new ContentValues();
                    // The row must carry the Photo MIME type so the contacts provider treats the
                    // bytes as the contact's photo. It is the only row in the Insert.DATA list.
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
                    // Save row
                    data.add(row);
                    // Add data to Intent
                    intent.putExtra(ContactsContract.Intents.Insert.DATA, data);
                }
            }

            return intent;
        }

        /**
         * Start vCard share
         *
         * @param context
         * @param numbers Phone numbers of the contacts that will participate in this
         *                vCard share
         * @param vcard Content of the contact
         * @return the newly created Intent
         */
        public static Intent startVCardShare(Context context, ArrayList<Uri> vcard, URI... numbers) {
            // More than one number always means a multiple share. Otherwise numbers[0] decides
            // between a group chat and a single chat, so numbers must hold at least one entry.
            return numbers.length > 1
                    ? startMultipleVCardShare(context, vcard, numbers)
                    : GroupChatUtils.isGroupChatURI(numbers[0])
                    ? startGroupChatVCardShare(context, vcard, numbers)
                    : startSingleVCardShare(context, vcard, numbers);
        }

        /**
         * Start vCard share from Contacts
         *
         * @param context
         * @param contact Contact to be sent
         * @param numbers Phone numbers of the contacts that will participate in this
         *                vCard share
         * @return the newly created Intent
         */
        public static Intent startVCardShare(Context context, Contact contact, URI... numbers) {
            Intent intent;
            // The Contact overload has no group chat branch. Tablets and phones both treat numbers
            // as plain chat recipients.
            if (ControlManager.getInstance().isTablet()) {
                intent = startVCardShareForTablet(context, contact, numbers);
            } else {
                intent = startVCardShareForPhone(context, contact, numbers);
            }

            return intent;
        }

        /**
         * @hide
         */
        private static Intent startGroupChatVCardShare(Context context,
                                                       ArrayList<Uri> vcard, URI... numbers) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = startVCardShareForTablet(context, vcard, numbers);
            } else {
                intent = startGroupChatVCardShareForPhone(context, vcard, numbers);
            }

            return intent;
        }

        /**
         * @hide
         */
        private static Intent startSingleVCardShare(Context context, ArrayList<Uri> vcard, URI... numbers) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = startVCardShareForTablet(context, vcard, numbers);
            } else {
                intent = startVCardShareForPhone(context, vcard, numbers);
            }

            return intent;
        }

        /**
         * @hide
         */
        private static Intent startMultipleVCardShare(Context context,
                                                      ArrayList<Uri> vcard, URI... numbers) {
            Intent intent;
            if (ControlManager.getInstance().isTablet()) {
                intent = startVCardShareForTablet(context, vcard, numbers);
            } else {
                intent = startMultipleVCardShareForPhone(context, vcard, numbers);
            }

            return intent;
        }

        /**
         * Start vCard share with multiple contacts
         *
         * @hide
         * @param context
         * @param vcard The vCard URI with the contact to be sent
         * @param numbers Phone numbers of the contacts that will participate in this
         *                vCard share
         * @return the newly created Intent
         */
        private static Intent startMultipleVCardShareForPhone(Context context, ArrayList<Uri> vcard,
                                                              URI... numbers) {
            // Several recipients go through TabNavActivity on phones as well.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE");
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", vcard);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", Utils.toHashSet(numbers));
            return intent;
        }

        /**
         * Start vCard share in a group chat
         *
         * @hide
         * @param context
         * @param vcard The vCard URI with the contact to be sent
         * @param numbers Phone numbers of the contacts that will participate in this
         *                vCard share
         * @return the newly created Intent
         */
        private static Intent startGroupChatVCardShareForPhone(Context context, ArrayList<Uri> vcard,
                                                               URI... numbers) {
            // No flags are set, unlike the single chat share, which uses CLEAR_TOP.
            Intent intent = new Intent(context, GroupChatActivity.class);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE");
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", vcard);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", numbers[0]);
            return intent;
        }

        /**
         * Start vCard share in a single chat
         *
         * @hide
         * @param context
         * @param vcard The vCard URI with the contact to be sent
         * @param numbers Phone numbers of the contacts that will participate in this
         *                vCard share
         * @return the newly created Intent
         */
        private static Intent startVCardShareForPhone(Context context, ArrayList<Uri> vcard,
                                                      URI... numbers) {
            // Only numbers[0] is put on the intent, whatever the length of numbers.
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE");
            if (numbers.length == 1) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", numbers[0]);
            } else {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", numbers[0]);
            }
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", vcard);
            return intent;
        }

        /**
         * Start vCard share on the tablet layout
         *
         * @hide
         * @param context
         * @param vcard The vCard URI with the contact to be sent
         * @param numbers Phone numbers of the contacts that will participate in this
         *                vCard share
         * @return the newly created Intent
         */
        private static Intent startVCardShareForTablet(Context context, ArrayList<Uri> vcard,
                                                       URI... numbers) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE");
            // One number goes under PHONE_NUMBER and several under PHONE_NUMBERS, so the receiver
            // has to check both keys.
            if (numbers.length == 1) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", numbers[0]);
            } else {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", Utils.toHashSet(numbers));
            }
            intent.putParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", vcard);
            return intent;
        }

        /**
         * Start vCard share of a contact in a single chat
         *
         * @hide
         * @param context
         * @param contact Contact to be sent
         * @param numbers Phone numbers of the contacts that will participate in this
         *                vCard share
         * @return the newly created Intent
         */
        private static Intent startVCardShareForPhone(Context context, Contact contact,
                                                      URI... numbers) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE");
            if (numbers.length == 1) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", numbers[0]);
            } else {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", numbers[0]);
            }
            // The Contact object is sent instead of a FILE_URI list of vCard files.
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT", contact);
            return intent;
        }

        /**
         * Start vCard share of a contact on the tablet layout
         *
         * @hide
         * @param context
         * @param contact Contact to be sent
         * @param numbers Phone numbers of the contacts that will participate in this
         *                vCard share
         * @return the newly created Intent
         */
        private static Intent startVCardShareForTablet(Context context, Contact contact,
                                                       URI... numbers) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE");
            if (numbers.length == 1) {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", numbers[0]);
            } else {
                intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", Utils.toHashSet(numbers));
            }
            // The tablet variant also sends the Contact object, with the same one-or-many number
            // rule as the file variant.
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT", contact);
            return intent;
        }
    }
}
