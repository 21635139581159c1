package com.calmetra.wmc.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract.Data;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactValues.ContactSearchStatus;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.editor.ui.ContactEditorDialog;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListBlacklistContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.ui.ContactsListOperationBuffer;
import com.calmetra.wmc.contacts.tasks.ContactPhotoBlurTask;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;

import java.text.Collator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.vodafone.ephoneonenet.R;

/**
 * Contact utils class
 */
public class ContactUtils {
    /**
     * Logger tag
     */
    private static final String TAG = "ContactUtils";
    /**
     * Current raw contacts mode
     */
    private static ContactValues.RawContactsMode sCurrentRawContactsMode;
    /**
     * Width of contact avatar
     */
    public static int sAvatarWidth = 0;
    /**
     * Height of contact avatar
     */
    public static int sAvatarHeight = 0;
    /**
     * Names of all columns from data table
     */
    private static String[] sDataColumns = new String[]{
            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4
    };

    /**
     * Used in all app for sorting or comparing strings
     */
    public static Collator sCollator;

    /**
     * Initializes the static variables of the class
     */
    public static void init() {
        // PRIMARY strength compares only base letters. For example, "a", "A" and "á" compare as
        // equal.
        sCollator = Collator.getInstance();
        sCollator.setStrength(Collator.PRIMARY);

        sAvatarWidth = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.contact_list_avatar_width);

        sAvatarHeight = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.contact_list_avatar_height);
    }

    /**
     * Search for a specific value on contact information
     *
     * @param what    String to search for
     * @param contact Contact to search
     * @return ContactSearchResult object containing match information result
     */
    public static ContactSearchResult search(String what, final Contact contact) {
        //No criteria specified
        if (TextUtils.isEmpty(what)) {
            return new ContactSearchResult(ContactSearchStatus.NO_CRITERIA);
        }

        //Exact match

        //Try at first to match the name of the contact instead of the numbers
        String w = Pattern.quote(what);
        // "(^|\\s+)" only matches at the start of a word. For example, "an" matches "Ann Lee" and
        // "Lee Ann" but not "Joanne". The match includes the leading whitespace: in "Lee Ann" it
        // spans 3 to 6.
        Matcher matcher = Pattern.compile("(^|\\s+)" + w, Pattern.CASE_INSENSITIVE).matcher(contact.getDisplayName());
        if (matcher.find()) {
            return new ContactSearchResult(ContactSearchStatus.MATCH_NAME, contact.getDisplayName(), matcher);
        }

        //Match with the converted value (like è to e)
        w = Pattern.quote(Utils.allCharsToAscii(what));
        // The second attempt compares ASCII-folded forms, so the returned source and offsets refer
        // to the folded name, not the original.
        matcher = Pattern.compile("(^|\\s+)" + w, Pattern.CASE_INSENSITIVE).matcher(Utils.allCharsToAscii(contact
                .getDisplayName()));
        if (matcher.find()) {
            return new ContactSearchResult(ContactSearchStatus.MATCH_NAME, Utils.allCharsToAscii(contact
                    .getDisplayName()), matcher);
        }

        //Not found in the name
        //Try to match the contact numbers
        for (PhoneNumber number : contact.getNumbers()) {
            // Numbers are matched anywhere in the normalized value, with no word anchor, using the
            // folded search text.
            matcher = Pattern.compile(w, Pattern.CASE_INSENSITIVE).matcher(number.getNormalizedValue());
            if (matcher.find()) {
                return new ContactSearchResult(ContactSearchStatus.MATCH_NUMBER, number.getNormalizedValue(),
                        matcher);
            }
        }

        return new ContactSearchResult(ContactSearchStatus.NO_MATCH);
    }

    /**
     * Classe used to handle all information from Contact search
     */
    public static class ContactSearchResult {
        /**
         * Match status
         */
        public ContactSearchStatus status = ContactSearchStatus.NO_MATCH;
        /**
         * Value matched
         */
        public String source;
        /**
         * Start position of matched value
         */
        public int start = 0;
        /**
         * End position of matched value
         */
        public int end = 0;

        /**
         * Default constructor
         *
         * @param status Match status
         * @param source Value matched
         * @param start  Start position of matched value
         * @param end    End position of matched value
         */
        private ContactSearchResult(ContactSearchStatus status, String source, int start, int end) {
            super();
            this.status = status;
            this.source = source;
            this.start = start;
            this.end = end;
        }

        /**
         * Constructor
         *
         * @param status Match status
         */
        public ContactSearchResult(ContactSearchStatus status) {
            this(status, null, 0, 0);
        }

        /**
         * Constructor
         *
         * @param status  Match status
         * @param source  Value matched
         * @param matcher Matcher holding the start and end positions of the matched value
         */
        public ContactSearchResult(ContactSearchStatus status, String source, Matcher matcher) {
            // The matcher must have just had a successful find, or start() throws
            // IllegalStateException.
            this(status, source, matcher.start(), matcher.end());
        }

        /**
         * Method to determine if a search found a match
         *
         * @return <code>true</code> if search result status is MATCH, <code>false</code>, otherwise
         */
        public boolean match() {
            return status.match();
        }
    }

    /**
     * Generic method to highlight text using a specified span
     *
     * @param mode         Status to be checked to proceed to match
     * @param text         Text to be highlighted
     * @param searchResult Ctrl used to check the search
     * @param span         Span used to highlight the text
     * @return Formatted text
     */
    public static CharSequence highlightText(ContactSearchStatus mode, String text,
                                             ContactSearchResult searchResult, ForegroundColorSpan span) {
        CharSequence out = text;
        // The mode must equal the result status, so a name match never highlights number text. The
        // end is clamped because the text may be shorter than the matched source.
        if (searchResult.match() && searchResult.end != 0 && mode == searchResult.status) {
            int endIndex = searchResult.end < text.length() ? searchResult.end : text.length();
            out = highlightText(text, searchResult.start, endIndex, span);
        }
        return out;
    }

    /**
     * Generic method to highlight text using a specified span for surname
     *
     * @param contact      Contact to highlight
     * @param searchResult Ctrl used to check and get the search start position
     * @param concatText   Text to be appended to initial contact name
     * @param span         Span used to highlight the text
     * @return Formatted contact name
     */
    public static CharSequence highlightSurname(Contact contact, ContactSearchResult searchResult,
                                                String concatText, ForegroundColorSpan span) {
        String text;
        CharSequence out;
        if (concatText == null) {
            text = contact.getSurname();
            out = text;
        } else {
            text = contact.getSurname() + concatText;
            out = text;
        }
        if (searchResult.match() && searchResult.end != 0
                && searchResult.status == ContactSearchStatus.MATCH_NAME) {
            // Worked example: display name "Ann Lee", first name "Ann", search "le". Here indexOf
            // gives 4 and the position becomes 3, with the match spanning 3 to 6. The position
            // then becomes 3-3=0 and the end 6-3-1=2, so "Le" of "Lee" is highlighted.
            int surnamePosition = contact.getDisplayName().indexOf(contact
                    .getSurname()) - 1;// space between display name and surname
            if (surnamePosition <= searchResult.end) {
                surnamePosition -= contact.getFirstName().length();
                int endIndex = searchResult.end - contact.getFirstName().length() - 1;
                out = highlightText(text, surnamePosition, endIndex, span);
            }
        }
        return out;
    }

    /**
     * Generic method to highlight text using a specified span for a number
     *
     * @param number       Number to highlight
     * @param searchResult Ctrl used to check and get the search start position
     * @param concatText   Text to be appended to initial number
     * @param span         Span used to highlight the text
     * @return Formatted number
     */
    public static CharSequence highlightnumber(IContactPoint number, ContactSearchResult searchResult,
                                               String concatText, ForegroundColorSpan span) {
        String text;
        CharSequence out;
        if (concatText == null) {
            text = number.getNormalizedValue();
            out = text;
        } else {
            text = number.getNormalizedValue() + concatText;
            out = text;
        }
        if (searchResult.match() && searchResult.end != 0
                && searchResult.status == ContactSearchStatus.MATCH_NUMBER) {
            // Unlike the name path, the end is not clamped here, so it must lie within text.
            out = highlightText(text, searchResult.start, searchResult.end, span);
        }
        return out;
    }

    /**
     * Formats the text
     *
     * @param text       String to be formatted
     * @param startIndex Start position
     * @param endIndex   End position
     * @param span       Color to apply to text
     * @return Formatted text
     */
    private static CharSequence highlightText(String text, int startIndex, int endIndex, ForegroundColorSpan span) {
        CharSequence out = text;
        // An empty or inverted range returns the text unchanged. INCLUSIVE_INCLUSIVE makes text
        // inserted at either edge join the span.
        if (endIndex > 0 && endIndex > startIndex) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            spannable.setSpan(span, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            out = spannable;
        }
        return out;
    }

    /**
     * Load contact photo
     *
     * @param act       Contact Activity
     * @param contactId Contact id
     * @param view      View where the image should be loaded
     */
    public static void loadContactPhoto(final Activity act, final long contactId,
                                        final ImageView view) {
        loadContactPhoto(act, contactId, view, -1, false, false, true, null, null);
    }

    /**
     * Load contact photo
     *
     * @param act                 Contact Activity
     * @param contactId           Contact id
     * @param view                View where the image should be loaded
     * @param customDefaultPhoto  Integer with the resource id of the default photo to show if no
     *                            photo was found for this contact or the avatar is a default
     *                            photo provided by BE
     */
    public static void loadContactPhoto(final Activity act, final long contactId, final ImageView view,
                                        final int customDefaultPhoto) {
        loadContactPhoto(act, contactId, view, customDefaultPhoto, false, false, true, null, null);
    }

    /**
     * Load contact photo
     *
     * @param act                 Contact Activity
     * @param contactId           Contact id
     * @param view                View where the image should be loaded
     * @param customDefaultPhoto  Integer with the resource id of the default photo to show if no
     *                            photo was found for this contact or the avatar is a default
     *                            photo provided by BE
     * @param fadeIn              Apply fade in animation
     * @param blur                Disable default behavior for blur
     */
    public static void loadContactPhoto(final Activity act, final long contactId, final ImageView view,
                                        final int customDefaultPhoto, final boolean fadeIn, final boolean blur) {
        loadContactPhoto(act, contactId, view, customDefaultPhoto, fadeIn, blur, true, null, null);
    }

    /**
     * Load contact photo
     *
     * @param act           Contact Activity
     * @param contactId     Contact id
     * @param view          View where the image should be loaded
     * @param customDefaultPhoto  Integer with the resource id of the default photo to show if no
     *                            photo was found for this contact or the avatar is a default
     *                            photo provided by BE
     * @param fadeIn        Apply fade in animation
     * @param blur          Disable default behavior for blur
     * @param forceRefresh  Force photo refresh
     * @param original      Original bitmap to compare
     * @param onPostExecute Task to be executed after new photo is set
     */
    public static void loadContactPhoto(final Activity act, final long contactId, final ImageView view,
                                        final int customDefaultPhoto, final boolean fadeIn, final boolean blur,
                                        final boolean forceRefresh, final Bitmap original, final Runnable onPostExecute) {
        // A null view is logged and ignored, and no photo is requested.
        if (view == null) {
            ReportManagerAPI.warn(TAG, "Provided view container is null!");
            return;
        }

        final ContactPhotoBitmap photo;
        // A null return means the photo is not loaded yet. The callback then re-runs this method
        // with the same arguments once it is.
        photo = ContactManager.getInstanceInternal().getContactPhoto(contactId, true,
                new IContactPhotoLoadedCallback() {
                    @Override
                    public void onPhotoLoaded(long id) {
                        loadContactPhoto(act, id, view, customDefaultPhoto, fadeIn, blur, forceRefresh,
                                original, onPostExecute);
                    }
                });

        if (photo != null) {
            // onPostExecute runs right after the UI update is queued. When called off the UI
            // thread, it may run before the image is actually set.
            setContactPhoto(act, view, original, photo, forceRefresh, fadeIn, blur, customDefaultPhoto);
            if (onPostExecute != null) {
                onPostExecute.run();
            }
        }
    }

    /**
     * Load contact photo to contact list entries
     *
     * @param act               Contact Activity
     * @param view              View where the image should be loaded
     * @param contactId         Contact id to load
     * @param operationsBuffer  Contact list operations buffer
     * @param isScrolling       Contact list is currently being scrolled
     */
    public static void loadContactListPhoto(final Activity act, final ImageView view, final long contactId,
                                            final ContactsListOperationBuffer operationsBuffer, final boolean isScrolling) {
        ContactPhotoBitmap photo = ContactManager.getInstanceInternal()
                                                 .getContactPhoto(contactId, !isScrolling, new IContactPhotoLoadedCallback() {
                                                     @Override
                                                     public void onPhotoLoaded(long id) {
                                                         if (operationsBuffer != null) {
                                                             operationsBuffer.scheduleContactInfoUpdate(id);
                                                         }
                                                     }
                                                 });

        if (photo != null) {
            // List rows always refresh, use no fade or blur, and have no custom default photo.
            setContactPhoto(act, view, null, photo, true, false, false, -1);
        } else {
            // Without an activity no placeholder is set.
            if (act == null) {
                return;
            }

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContactUtils.loadVolatilePhoto(view);
                }
            });
        }
    }

    /**
     * Load volatile contact photo
     *
     * @param avatarIv ImageView where the photo will be set
     */
    public static void loadVolatilePhoto(ImageView avatarIv) {
        if (avatarIv != null) {
            ContactPhotoBitmap defaultAvatar = ContactManager.getInstanceInternal()
                                                             .getContactPhoto(
                                                                     -1L, true, null);

            // The photo for id -1 is used as the placeholder. If it is absent, the view is
            // cleared.
            avatarIv.setImageBitmap(defaultAvatar != null ? defaultAvatar.getAvatar() : null);
        }
    }

    /**
     * Set contact photo task
     *
     * @param act           Contact Activity
     * @param view          View where the image should be loaded
     * @param original      Original bitmap to compare
     * @param photo         Photo to load
     * @param forceRefresh  Force photo refresh
     * @param fadeIn        Apply fade in animation
     * @param blur          Disable default behavior for blur
     */
    private static void setContactPhoto(final Activity act, final ImageView view, final Bitmap original,
                                        final ContactPhotoBitmap photo, final boolean forceRefresh,
                                        final boolean fadeIn, final boolean blur, final int customDefaultPhoto) {
        // Nothing is done when the new avatar matches the bitmap already shown, unless a refresh
        // is forced.
        if (!forceRefresh && BitmapUtilities.compareBitmaps(original, photo.getAvatar())) {
            return;
        }

        // Without an activity nothing is set, since the update has to run on its UI thread.
        if (act == null) {
            return;
        }

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!blur && !fadeIn) {
                    // A default avatar is replaced by the caller's resource. -1 means no custom
                    // default photo.
                    if (customDefaultPhoto != -1 && photo.isDefault()) {
                        view.setImageResource(customDefaultPhoto);
                    } else {
                        view.setImageBitmap(photo.getAvatar());
                    }
                } else {
                    // If it's to set a default photo and the photo provided is a default one from BE we should check if there is
                    // a custom default photo to be loaded instead
                    if (customDefaultPhoto != -1 && photo.isDefault()) {
                        ContactPhotoBitmap defaultPhoto = ContactManager.getInstanceInternal()
                                                                        .getContactPhoto(-1L, true, null);

                        photo.update(defaultPhoto);
                    }
                    new ContactPhotoBlurTask(act, view, photo, fadeIn, blur).execute();
                }
            }
        });
    }

    /**
     * Get data values mapped in a hash map
     *
     * @param info Contact info
     */
    public static Map<String, String> getDataValues(String... info) {
        // Values map by position: info[0] to DATA1 through info[3] to DATA4. Extra values are
        // ignored and empty ones are skipped. For example, ("a", "", "c") gives {DATA1=a,
        // DATA3=c}.
        Map<String, String> tmpValues = new HashMap<>();

        // Parses the fetched data to a map
        for (int i = 0; i < info.length && i < sDataColumns.length; i++) {
            // Saves only valid information
            String value = info[i];
            if (!TextUtils.isEmpty(value)) {
                tmpValues.put(sDataColumns[i], value);
            }
        }

        return tmpValues;
    }

    /**
     * Include android type number on contact list
     *
     * @param listMode    Contact list mode
     * @param listFilter  Contact list filter
     */
    public static boolean includeNumberOnContactList(ContactsListMode listMode, ContactsListFilter listFilter) {
        // Phone numbers are always included in the pick modes. In invite mode they are included
        // only for Android-sourced filters other than email.
        return listMode == ContactsListMode.PICK_PHONE_NUMBER ||
                listMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER ||
                (listMode == ContactsListMode.INVITE_FRIENDS && listFilter.fromAndroid() &&
                        listFilter != ContactsListFilter.ANDROID_EMAIL);
    }

    /**
     * Method that returns a value for display
     *
     * @param peer URI from where to extract the value
     * @return A {@link String} for display
     */
    public static String getContactName(URI peer) {
        // Fallback order is cached display name, then alias, then username. peer must not be null.
        String s = null;
        Contact cachedContact = getCachedContact(peer.getUsername());
        // Checks if a valid contact exists
        if (cachedContact != null && !TextUtils.isEmpty(cachedContact.getDisplayName())) {
            s = cachedContact.getDisplayName();
        } else {
            if (TextUtils.isEmpty(peer.getAlias())) {
                s = peer.getUsername();
            } else {
                s = peer.getAlias();
            }
        }

        return s;
    }

    /**
     * Method that gets a contact name to display
     *
     * @param peer URI from where to extract name
     * @return The display name of a contact
     */
    public static String getContactDisplayName(final URI peer) {
        // Unlike getContactName, there is no fallback: null is returned when no cached contact has
        // a name.
        String s = null;
        if (peer != null) {
            final Contact cachedContact = getCachedContact(peer.getUsername());
            if (cachedContact != null && !TextUtils.isEmpty(cachedContact.getDisplayName())) {
                s = cachedContact.getDisplayName();
            }
        }

        return s;
    }

    /**
     * Method that gets a contact alias
     *
     * @param peer URI from where to extract alias
     * @return The alias of the peer
     */
    public static String getContactAlias(final URI peer) {
        String s = null;
        if (peer != null && !TextUtils.isEmpty(peer.getAlias())) {
            s = peer.getAlias();
        }
        return s;
    }

    /**
     * Obtains contact name in a two segmented form (name & surname)
     *
     * @return Array with segmented name
     */
    public static String[] getSegmentedContactName(URI peer) {
        // Always returns two entries. The second is "" unless a cached contact supplied a surname.
        String[] s = null;
        String firstName;
        String lastName = "";
        Contact cachedContact = getCachedContact(peer.getUsername());
        // Checks if a valid contact exists
        if (cachedContact != null && !TextUtils.isEmpty(cachedContact.getDisplayName())) {
            firstName = cachedContact.getFirstName();
            lastName = cachedContact.getSurname();
        } else {
            if (TextUtils.isEmpty(peer.getAlias())) {
                firstName = peer.getUsername();
            } else {
                firstName = peer.getAlias();
            }
        }
        s = new String[]{firstName, lastName};

        return s;
    }

    /**
     * Method to get a contact from cache
     *
     * @param number The number of the contact
     * @return The contact associated with the number or <code>null</code> if a match for that number was not found
     */
    public static Contact getCachedContact(final String number) {
        // Several contacts can share a number. The first one from the set's iterator is returned.
        final Set<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(number);
        if (contacts != null && contacts.size() > 0) {
            return contacts.iterator().next();
        }
        return null;
    }

    /**
     * Gets the contact associated with the specified list item
     *
     * @param listItem {@link ContactListContact} list item
     * @return The associated contact
     */
    public static Contact getCachedContact(final ContactListContact listItem) {
        Contact contact;
        if (listItem.getType() == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT) {
            ContactListBlacklistContact blockedItem = (ContactListBlacklistContact) listItem;
            // A volatile blocked item is built from its number, as it is not looked up by contact
            // id.
            contact = blockedItem.isVolatile() ?
                    BlackListUtils.newVolatileBlockedContact(blockedItem.getNumber()) :
                    ContactManager.getInstanceInternal().getCachedContactById(listItem.getContactId());
        } else {
            contact = ContactManager.getInstanceInternal().getCachedContactById(listItem.getContactId());
        }
        return contact;
    }

    /**
     * Obtain the raw contacts operation mode
     *
     * @return Mode to be used
     */
    public static ContactValues.RawContactsMode getRawContactsMode() {
        // The preference is checked on every call, so turning integration off takes effect at
        // once, even after a mode has been cached.
        if (!Preferences.isRawContactsIntegrationEnabled()) {
            return ContactValues.RawContactsMode.DISABLED;
        }

        if (sCurrentRawContactsMode == null) {
            final String value = ModuleManager.getInstance()
                                              .getStringArgument("Contacts", "raw_contacts_mode");
            // The module value is read once and cached for the life of the process. valueOf throws
            // if the value is null or not an enum constant name.
            sCurrentRawContactsMode = ContactValues.RawContactsMode.valueOf(value);
        }
        return sCurrentRawContactsMode;
    }

    /**
     * Method that show a warning alert dialog
     *
     * @param activity Activity
     */
    public static void showImportContactsConfirmationDialog(final Activity activity) {
        if (activity == null) {
            return;
        }

        final DialogParams dialogParams = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Import contacts")
                .icon(R.drawable.joyn_black_ic_warning)
                .title(activity.getString(R.string.dialog_import_contacts_title))
                .message(activity.getString(R.string.dialog_import_contacts_body))
                .persistent(true)
                .viewType(DialogParams.ViewType.NONE)
                .addButton(activity.getString(R.string.dialog_yes),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);

                                // The toast is shown before the import is started.
                                Toast.makeText(activity, R.string.importing_contacts, Toast.LENGTH_SHORT).show();
                                ContactManager.getInstanceInternal().importContacts(null);
                            }
                        }
                )
                .addButton(activity.getString(R.string.dialog_no),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        }
                ).build();

        DialogManager.createDialog(dialogParams);
    }

    /**
     * Displays edit screen for specified contact
     */
    public static void showEditContact(final FragmentActivity activity, final Intent intent) {
        if (activity == null || intent == null) {
            ReportManagerAPI.warn(TAG, "invalid data state, activity: " + activity + " intent: " + intent);
            return;
        }

        // Starts the edit activity in a dialog box if it's a tablet
        if (ControlManager.getInstance().isTablet()) {
            ContactEditorDialog.newInstance(intent)
                               .show(activity.getSupportFragmentManager(), "edit contact");
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Obtains the absolute patch to save the contact avatar
     *
     * @param contact Contact whose avatar path is built
     */
    public static String getAvatarFilePath(final Contact contact) {
        final StringBuilder sb = new StringBuilder();
        sb.append(Preferences.getAvatarFilesPath(true));
        sb.append(contact.getDisplayName().replace('/', '_'));
        sb.append("_");
        // The timestamp suffix gives each call a new file name for the same contact. The display
        // name goes into the name with path separators replaced by underscores.
        sb.append(System.currentTimeMillis());
        sb.append(".jpg");
        return sb.toString();
    }

}
