package com.calmetra.wmc.contacts.list.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.ContactsSortMode;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.entities.BaseContact;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.comparators.ContactListItemComparatorFactory;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListBlacklistContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactMyProfile;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparator;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparatorBlacklist;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.social.FacebookManager;
import com.calmetra.wmc.social.cb.IFriendsCacheLoaded;
import com.calmetra.wmc.social.entities.FacebookFriend;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * Class to share common methods to all contact list adapters
 */
public abstract class AbstractContactsListAdapter extends AbstractBaseContactsListAdapter {

    /**
     * Flag that determines whether to use contact photos
     */
    protected boolean mPhotosAvailable = true;

    /**
     * Index of blacklist header for unlocked contacts
     */
    protected int mUnblockedHeaderIndex = -1;

    /**
     * Search criteria
     */
    private String mSearchCriteria;

    /*
     * Flag that indicates if the data is loaded (or if is loading)
     */
    private boolean mIsDataLoaded = false;

    /**
     * Constructor of Contacts List Adapter
     *
     * @param contactListPage Parent Fragment
     */
    public AbstractContactsListAdapter(ContactsListFragment contactListPage) {
        super(contactListPage);

        mTag = "AbstractContactsListAdapter";

        // check if photos are available on contact row
        mPhotosAvailable = contactPhotosAvailable();
    }

    /**
     * Verify if we should show the contact photos in the list
     *
     * @return true if contact photos are available in the xml view, false otherwise
     */
    private boolean contactPhotosAvailable() {
        // check if contact photo is available on contact row
        View rowLayout = null;
        // Inflates a throwaway row of the layout used on this device type, so the photo flag
        // follows that layout. A missing photo view, or one marked GONE, turns photos off for the
        // whole list.
        if (ControlManager.getInstance().isTablet()) {
            rowLayout = LayoutInflater.from(mActivity).inflate(R.layout.contacts_row, null);
        } else {
            rowLayout = LayoutInflater.from(mActivity).inflate(R.layout.contacts_row_phone, null);
        }
        if (rowLayout != null) {
            View ivContactPhoto = rowLayout.findViewById(R.id.iv_contact_picture);
            if (ivContactPhoto != null && ivContactPhoto.getVisibility() != View.GONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the content from the cache based on the chosen {@link com.calmetra.wmc.contacts.ContactValues.ContactsListFilter}
     *
     * @param postExecute Callback used when the execution ends
     */
    public void setData(final IContactListLoadedCallback postExecute) {
        // Only one source is subscribed per load. A filter that is neither Android nor Facebook
        // subscribes nothing, so postExecute is never called.
        if (mContactListPage.getListFilter().fromAndroid()) {
            ContactManager.getInstanceInternal().subscribeCacheLoaded(getContactCacheLoadedCallback(postExecute));
        } else if (mContactListPage.getListFilter().fromFacebook()) {
            FacebookManager.getInstance().subscribeCacheLoaded(getFriendsCacheLoaded(postExecute));
        }
    }

    /**
     * Loads the content from the cache based on the chosen {@link com.calmetra.wmc.contacts.ContactValues.ContactsListFilter}
     *
     * @param postExecute Callback used when the execution ends
     * @return the callback that will be notified
     */
    private IContactCacheLoadedCallback getContactCacheLoadedCallback(final IContactListLoadedCallback postExecute) {
        // Runs when the contact cache is ready. Selection, sorting and headers are built here, and
        // only the final list swap is posted to the UI thread. The loaded flag is set first, which
        // is why isDataLoaded also reports true while loading.
        return new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                // set data loaded
                mIsDataLoaded = true;

                // get contacts from manager cache
                Set<Contact> cachedContacts = ContactManager.getInstanceInternal().getCachedContacts();

                // select contacts from cache
                Set<Contact> selectedContacts = selectContacts(cachedContacts);

                // sort contacts and add separators
                final List<BaseContactListItem> localItems = addContactHeaders(selectedContacts);

                // add my profile entry when the setting is available
                if (SettingsManager.getInstance().isSettingAvailable("my_profile")) {
                    // MY PROFILE: only shown when picking contacts
                    Contact myProfileContact = MyProfileManager.getInstance().getProfile();
                    // My profile is inserted after sorting, so it stays pinned at the top
                    // (separator at 0, entry at 1) instead of being sorted in with the others.
                    if (myProfileContact != null && mContactListPage.getListMode() == ContactsListMode.PICK_CONTACT
                            && matchesSearch(myProfileContact)) {
                        addMyProfile(localItems, myProfileContact);
                    }
                }

                // Runs after the My profile insert so the stored index matches positions in the
                // final list.
                saveUnlockedHeaderIndex(localItems);

                // The adapter reads mContactItems on the UI thread, so the new list is swapped in
                // there with one assignment, and the callback fires only after the swap.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContactItems = localItems;
                        if (postExecute != null) {
                            postExecute.onContactListLoaded();
                        }
                    }
                });
            }
        };
    }

    /**
     * Select contacts from set of contacts, according to the filter, mIgnoreStatus and mIncludeNumber
     *
     * @param sourceContacts Contacts set to select contacts
     * @return Filtered contacts
     */
    private Set<Contact> selectContacts(Set<Contact> sourceContacts) {
        Set<Contact> selectedContacts = new HashSet<>();
        switch (mContactListPage.getListFilter()) {
            // No break: the blocked filter adds unknown blocked contacts to the source set, then
            // falls through to the ANDROID_ALL selection.
            case ANDROID_BLOCKED:
                // add unknown blocked contacts, then select as for all contacts
                sourceContacts.addAll(BlackListManager.getInstance().getUnknownBlockedContacts());
            case ANDROID_ALL:
                // Number mode: each non-excluded number becomes its own single-number copy of the
                // contact. A contact with three numbers, one excluded, yields up to two entries.
                // Search runs on the copy, so it sees only that number. With mIgnoreStatus set,
                // RCS numbers are dropped.
                if (mIncludeNumber) {
                    for (Contact c : sourceContacts) {
                        for (PhoneNumber pn : c.getNumbers()) {
                            if (!isExcluded(pn)) {
                                // include number
                                Contact copy = c.clone();
                                copy.setNumbers(new ArrayList<PhoneNumber>());
                                copy.addNumber(pn);
                                if (matchesSearch(copy) && (!mIgnoreStatus || !pn.isRcs())) {
                                    selectedContacts.add(copy);
                                }
                            }
                        }
                    }
                } else {
                    // ignoring the number
                    for (Contact c : sourceContacts) {
                        // Whole-contact mode: one entry per contact. With mIgnoreStatus set, RCS
                        // contacts are dropped.
                        if (matchesSearch(c) && (!mIgnoreStatus || !c.isRcs()) && !isExcluded(c)) {
                            selectedContacts.add(c);
                        }
                    }
                }
                break;
            // Same shape as ANDROID_ALL, but only RCS numbers or contacts are kept, and
            // mIgnoreStatus has no effect.
            case ANDROID_JOYN:
                if (mIncludeNumber) {
                    for (Contact c : sourceContacts) {
                        // we should only take into account the rcs numbers
                        for (PhoneNumber pn : c.getNumbers()) {
                            if (!isExcluded(pn)) {
                                // include number
                                Contact copy = c.clone();
                                copy.setNumbers(new ArrayList<PhoneNumber>());
                                copy.addNumber(pn);
                                if (pn.isRcs() && matchesSearch(copy)) {
                                    selectedContacts.add(copy);
                                }
                            }
                        }
                    }

                } else {
                    // ignoring the number
                    for (Contact c : sourceContacts) {
                        if (c.isRcs() && matchesSearch(c) && !isExcluded(c)) {
                            selectedContacts.add(c);
                        }
                    }
                }
                break;
            // Starred contacts only; RCS status is not checked in either mode.
            case ANDROID_FAVORITES:
                if (mIncludeNumber) {
                    for (Contact c : sourceContacts) {
                        if (c.isStarred()) {
                            for (PhoneNumber pn : c.getNumbers()) {
                                if (!isExcluded(pn)) {
                                    // include number
                                    Contact copy = c.clone();
                                    copy.setNumbers(new ArrayList<PhoneNumber>());
                                    copy.addNumber(pn);
                                    if (matchesSearch(copy)) {
                                        selectedContacts.add(copy);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // ignoring the number
                    for (Contact c : sourceContacts) {
                        if (c.isStarred() && matchesSearch(c) && !isExcluded(c)) {
                            selectedContacts.add(c);
                        }
                    }
                }
                break;
            // Always whole contacts, whatever mIncludeNumber is. Contacts with no email are
            // dropped, and isExcluded is not consulted.
            case ANDROID_EMAIL:
                for (Contact c : sourceContacts) {
                    // only include contacts with emails
                    if (matchesSearch(c) && c.getEmailsCount() > 0 && (!mIgnoreStatus || !c.isRcs())) {
                        selectedContacts.add(c);
                    }
                }
                break;
            // Unknown filter: a warning is logged and an empty set is returned.
            default:
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag, "Invalid list mode: " + mContactListPage.getListFilter().name());
                break;

        }

        return selectedContacts;
    }

    /**
     * Adds the My profile header and entry to the top of the list
     *
     * @param localItems List of localItems
     */
    private void addMyProfile(List<BaseContactListItem> localItems, Contact myProfile) {
        // A profile with no numbers adds nothing, neither header nor entry.
        if (myProfile != null && myProfile.getNumbersCount() != 0) {
            localItems.add(0, new ContactListSeparator(mActivity.getString(R.string.myprofile_me)));
            localItems.add(1, new ContactListContactMyProfile(myProfile.getFirstName(), myProfile.getSurname()));
        }
    }

    /**
     * Loads the Facebook friends from the cache based on the chosen {@link com.calmetra.wmc.contacts.ContactValues.ContactsListFilter}
     *
     * @param postExecute Callback used when the execution ends
     * @return the callback that will be notified
     */
    private IFriendsCacheLoaded getFriendsCacheLoaded(final IContactListLoadedCallback postExecute) {
        // Facebook counterpart of the contact callback. Search is the only filter, and neither
        // mIsDataLoaded nor the unblocked header index is set here.
        return new IFriendsCacheLoaded() {
            @Override
            public void onCacheLoaded() {
                // get contacts from manager cache
                Set<FacebookFriend> cachedFriends = FacebookManager.getInstance().getCachedFriends();
                Set<FacebookFriend> selectedFriends = new HashSet<>();

                // filter contacts
                for (FacebookFriend f : cachedFriends) {
                    if (matchesSearch(f)) {
                        selectedFriends.add(f);
                    }
                }

                // sort contacts and add separators
                final List<BaseContactListItem> localItems = addContactHeaders(selectedFriends);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mContactItems = localItems;
                        if (postExecute != null) {
                            postExecute.onContactListLoaded();
                        }
                    }
                });
            }
        };
    }

    private boolean matchesSearch(Contact c) {
        return ContactUtils.search(mSearchCriteria, c).match();
    }

    private boolean matchesSearch(FacebookFriend c) {
        // Empty criteria matches everyone. Both the name and the criteria are lowercased. The
        // second check tries the ASCII-folded name.
        return TextUtils.isEmpty(mSearchCriteria) || c.getDisplayName().toLowerCase().contains(mSearchCriteria.toLowerCase())
                || Utils.allCharsToAscii(c.getDisplayName()).toLowerCase().contains(mSearchCriteria.toLowerCase());
    }

    /**
     * Sets search criteria to filter contact items
     *
     * @param criteria Search criteria
     */
    public void setSearchCriteria(String criteria) {
        mSearchCriteria = criteria;
    }

    /**
     * Get search criteria
     *
     * @return Returns the current search criteria, if it exists.
     */
    public String getSearchCriteria() {
        return mSearchCriteria;
    }

    /**
     * Check if a filter is active
     *
     * @return True if a filter is active, false otherwise
     */
    public boolean isSearchFilterActive() {
        return TextUtils.isEmpty(mSearchCriteria) ? false : true;
    }

    /**
     * Apply contact info changes to the adapter list
     *
     * @param contactsUpdated Set of contact IDs with info change
     */
    public void applyInfoChanges(Set<Long> contactsUpdated) {
        if (isContactVisible(contactsUpdated)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Apply contact capability changes to the adapter list
     *
     * @param contactsUpdated Set of contact IDs with info change
     */
    public void applyCapabilityChanges(Set<Long> contactsUpdated) {
        if (mContactListPage.getListFilter().fromAndroid()) {
            boolean refresh = false;
            // For JOYN and BLOCKED, a capability change can move a contact in or out of the list,
            // so membership is recomputed from ids rather than just redrawn.
            if (mContactListPage.getListFilter() == ContactsListFilter.ANDROID_JOYN ||
                    mContactListPage.getListFilter() == ContactsListFilter.ANDROID_BLOCKED) {
                // Build the list of contact IDs from the existing array and verify if it must be updated
                Set<Long> contactIds = removeContactHeaders(mContactItems);
                boolean sort = false;
                // A contact that became RCS is added if it matches the search, and one that lost
                // RCS is removed. Ids missing from the cache are ignored.
                for (long contactId : contactsUpdated) {
                    Contact contact = ContactManager.getInstanceInternal().getCachedContactById(contactId);
                    if (contact != null) {
                        if (contact.isRcs()) {
                            // verify if contact should/shouldn't be in the list
                            if (!contactIds.contains(contactId) && matchesSearch(contact)) {
                                contactIds.add(contactId);
                                sort = true;
                            }
                        } else {
                            if (contactIds.contains(contactId)) {
                                contactIds.remove(contactId);
                                sort = true;
                            }
                        }
                    }
                }

                // verify if list must be sorted
                if (sort) {
                    refresh = true;
                    // Rebuilding from ids drops contacts with no numbers and re-sorts with fresh
                    // headers.
                    final List<BaseContactListItem> localItems = addContactHeadersFromIds(contactIds);
                    // Posted before the notify below. Both go through runOnUiThread in order, so
                    // the redraw sees the new list.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mContactItems = localItems;
                        }
                    });
                }
            } else {
                // verify if update is necessary (i.e.a contact in the list has been updated)
                refresh = isContactVisible(contactsUpdated);
            }

            if (refresh) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Builds the list of contacts based on the contact IDs provided.
     *
     * @param contactIds List of IDs
     * @return list of contacts
     */
    protected List<BaseContactListItem> addContactHeadersFromIds(Set<Long> contactIds) {
        // build the contact objects from the ids
        Set<Contact> contacts = new HashSet<>();
        // Ids no longer in the cache, and contacts without numbers, are skipped.
        for (long contactId : contactIds) {
            Contact c = ContactManager.getInstanceInternal().getCachedContactById(contactId);
            if (c != null && !c.getNumbers().isEmpty()) {
                contacts.add(c);
            }
        }

        // get list of items sorted with respective headers
        return addContactHeaders(contacts);
    }

    /**
     * Adds a {@link BaseContact} to the adapter list
     *
     * @param contacts Contact list
     * @return List of {@link BaseContactListItem}
     */
    protected List<BaseContactListItem> addContactHeaders(Set<? extends BaseContact> contacts) {
        // Start time, used only for the debug timing log.
        long init = System.currentTimeMillis();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag, "addContactHeaders: Sorting contacts by name");

        ContactsSortMode sortMode = Preferences.getContactsSortMode();

        // list of separators aka headers
        Set<BaseContactListItem> listSeparators = new HashSet<>();
        // list of contacts
        List<BaseContactListItem> listContacts = new ArrayList<>();

        // set list items according to filter and mode
        setListItems(contacts, sortMode, listSeparators, listContacts);

        // append separators and contacts to the items list
        List<BaseContactListItem> items = new ArrayList<>();
        // Separators come from a set, so each header is added once, as far as the separator's
        // equality allows. Without a comparator the list stays as all separators in hash order,
        // followed by contacts in set order.
        items.addAll(listSeparators);
        items.addAll(listContacts);
        // sort items only if a list item comparator is available
        Comparator<BaseContactListItem> comparator = ContactListItemComparatorFactory.makeComparator(sortMode, mContactListPage.getListFilter());
        if (comparator != null) {
            Collections.sort(items, comparator);
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                "addContactHeaders: " + contacts.size() + " contacts sorted in " + (System.currentTimeMillis() - init) + " millisecons");
        return items;
    }

    /**
     * Sets the list items according to the selected list mode
     *
     * @param contacts       Set of contacts
     * @param sortMode       Current sort mode
     * @param listSeparators Set of contact separators aka headers
     * @param listContacts   List contact
     */
    private void setListItems(Set<? extends BaseContact> contacts, ContactsSortMode sortMode,
                              Set<BaseContactListItem> listSeparators, List<BaseContactListItem> listContacts) {
        // The blocked filter builds blacklist items, and number mode needs Contact instances.
        // Otherwise the general builder takes any BaseContact.
        if (mContactListPage.getListFilter() == ContactsListFilter.ANDROID_BLOCKED) {
            setListItemsBlocked(contacts, sortMode, listSeparators, listContacts);
        } else {
            if (ContactUtils.includeNumberOnContactList(mContactListPage.getListMode(), mContactListPage.getListFilter())) {
                // Prevent class cast on contacts parameter (list of BaseContact, but the method needs Contact)
                if (!contacts.isEmpty() && contacts.iterator().next() instanceof Contact) {
                    // The type is checked on the first element only, so the set must hold only
                    // Contact instances. An empty set, or one of other contact types such as
                    // Facebook friends, leaves both lists empty.
                    setListItemsForNumberPicker((Set<Contact>) contacts, sortMode, listSeparators, listContacts);
                }
            } else {
                setListItemsGeneral(contacts, sortMode, listSeparators, listContacts);
            }
        }
    }

    /**
     * Removes items related contacts from adapter list
     *
     * @param contactItems List of contact items
     * @return List of ids without headers
     */
    protected Set<Long> removeContactHeaders(List<BaseContactListItem> contactItems) {
        long init = System.currentTimeMillis();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag, "removeContactHeaders: Removing contact headers");

        // list of contacts
        Set<Long> contactIds = new HashSet<>();

        // Only contact rows carry ids; separators and My profile are skipped. Repeated ids from
        // several rows of one contact collapse into one.
        for (BaseContactListItem item : contactItems) {
            if (item.getType() == BaseContactListItem.ContactItemType.CONTACT || item.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER) {
                ContactListContact contactItem = (ContactListContact) item;
                contactIds.add(contactItem.getContactId());
            }
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                "removeContactHeaders: " + contactIds.size() + " contacts obtained in " + (System.currentTimeMillis() - init) + " millisecons");
        return contactIds;
    }

    /**
     * Sets the list items which are not in number picker mode
     *
     * @param contacts       Set of contacts
     * @param sortMode       Current sort mode
     * @param listSeparators Set of contact separators aka headers
     * @param listContacts   List contact
     */
    private void setListItemsGeneral(Set<? extends BaseContact> contacts, ContactsSortMode sortMode,
                                     Set<BaseContactListItem> listSeparators, List<BaseContactListItem> listContacts) {
        char firstChar;
        // Contacts with no first name are left out. Letter rules: in SURNAME mode an empty surname
        // falls back to the first name, and a name starting with a digit or symbol goes under '#'.
        for (BaseContact contact : contacts) {
            if (contact != null && !TextUtils.isEmpty(contact.getFirstName())) {
                // verify if we are sorting by SURNAME or FIRST NAME
                firstChar = '#';
                if (sortMode == ContactsSortMode.SURNAME && !TextUtils.isEmpty(contact.getSurname())
                        && !contact.getSurname().trim().isEmpty()) {
                    firstChar = Utils.toAscii(Character.toUpperCase(contact.getSurname().trim().charAt(0)));
                }
                // fall back to the first name when there is no surname
                if ((sortMode == ContactsSortMode.FIRST_NAME || firstChar == '#') && !contact.getFirstName().trim().isEmpty()) {
                    firstChar = Utils.toAscii(Character.toUpperCase(contact.getFirstName().trim().charAt(0)));
                }

                // if there is no letter, separate with # sign
                if (!Character.isLetter(firstChar)) {
                    firstChar = '#';
                }
                // add separator
                listSeparators.add(new ContactListSeparator(firstChar));
                // add actual contact
                listContacts.add(new ContactListContact(contact));
            }
        }
    }

    /**
     * Sets the list items which are in number picker mode
     *
     * @param contacts       Set of contacts
     * @param sortMode       Current sort mode
     * @param listSeparators Set of contact separators aka headers
     * @param listContacts   List contact
     */
    private void setListItemsForNumberPicker(Set<Contact> contacts, ContactsSortMode sortMode,
                                             Set<BaseContactListItem> listSeparators,
                                             List<BaseContactListItem> listContacts) {
        char firstChar;
        // Each contact here must carry at least one number. Only the first one becomes the row,
        // which matches the single-number copies made by selectContacts.
        for (Contact contact : contacts) {
            // verify if we are sorting by SURNAME or FIRST NAME
            firstChar = '#';
            if (sortMode == ContactsSortMode.SURNAME && !TextUtils.isEmpty(contact.getSurname())
                    && !contact.getSurname().trim().isEmpty()) {
                firstChar = Utils.toAscii(Character.toUpperCase(contact.getSurname().trim().charAt(0)));
            }
            // fall back to the first name when there is no surname
            if ((sortMode == ContactsSortMode.FIRST_NAME || firstChar == '#') && !TextUtils.isEmpty(contact.getFirstName())
                    && !contact.getFirstName().trim().isEmpty()) {
                firstChar = Utils.toAscii(Character.toUpperCase(contact.getFirstName().trim().charAt(0)));
            }

            // if there is no letter, separate with # sign
            if (!Character.isLetter(firstChar)) {
                firstChar = '#';
            }

            // add separator
            listSeparators.add(new ContactListSeparator(firstChar));
            // add actual contact
            listContacts.add(new ContactListContactSingleNumber(contact, contact.getNumbers().get(0)));
        }
    }

    /**
     * Sets the list items for the blocked contacts list
     *
     * @param contacts         Set of contacts (aka blacklisted contacts)
     * @param sortMode         Current sort mode
     * @param listSeparators   Set of contact separators aka headers
     * @param listContacts     List contact
     */
    private void setListItemsBlocked(Set<? extends BaseContact> contacts, ContactsSortMode sortMode,
                                     Set<BaseContactListItem> listSeparators, List<BaseContactListItem> listContacts) {
        // add blocked contacts
        for (BaseContact contact : contacts) {
            // Every element must be a Contact; other BaseContact types fail the cast.
            listContacts.add(new ContactListBlacklistContact((Contact) contact));
        }

        // blocked separator should be hidden if there are no blocked contacts
        if (BlackListManager.getInstance().hasBlockedContacts(false)) {
            // The unblocked separator below is always added, so saveUnlockedHeaderIndex can find
            // it even when nothing is blocked.
            listSeparators.add(new ContactListSeparatorBlacklist(mActivity, true));
        }

        // add unblocked separator
        listSeparators.add(new ContactListSeparatorBlacklist(mActivity, false));
    }

    /**
     * Checks if any contact visible on the list needs to be updated
     *
     * @param contactsUpdated IDs of the updated contacts
     * @return true if the list should be updated, false otherwise
     */
    protected abstract boolean isContactVisible(Set<Long> contactsUpdated);

    /**
     * Get contact list items
     *
     * @param position Position in the list
     * @return Return item at the given position
     */
    public BaseContactListItem getContactListItem(int position) {
        // Returns null past the end instead of throwing.
        return mContactItems.size() > position ? mContactItems.get(position) : null;
    }

    @Override
    public int getCount() {
        return mContactItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item across a reload or re-sort.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // The empty-state label is rechecked on every redraw, but only for Android sources.
        super.notifyDataSetChanged();
        // check if the no contacts label should be displayed on screen
        if (mContactListPage.getListFilter().fromAndroid())
            mContactListPage.checkNoContactsVisibility();
    }

    /**
     * Saves index of the unlocked blacklist header after the data set is loaded
     *
     * @param localItems ListView items
     */
    private void saveUnlockedHeaderIndex(List<BaseContactListItem> localItems) {
        // Only in blocked-contacts management mode. Elsewhere, and when no unblocked separator is
        // found, the previous index is kept.
        if (mContactListPage.getListMode() == ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
            for (int i = 0; i < localItems.size(); i++) {
                BaseContactListItem item = localItems.get(i);
                if (item.getType() == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST) {
                    ContactListSeparatorBlacklist separator = (ContactListSeparatorBlacklist) item;
                    if (!separator.isBlocked()) {
                        mUnblockedHeaderIndex = i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks whether the view object is valid
     *
     * @param object The object view
     * @return true if the object is not null, false otherwise (a warning is logged and
     * {@link #notifyDataSetChanged()} is called)
     */
    protected boolean isValidViewObj(Object object) {
        // A null row object logs a warning and triggers a redraw. The caller should skip the row
        // when this returns false.
        if (object == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag, "getView: Invalid object found. Contact row won't be shown");
            notifyDataSetChanged();
            return false;
        }

        return true;
    }

    /**
     * Checks if the data is loaded
     *
     * @return true if the data is loaded (or is in the process of being loaded), false otherwise
     */
    public boolean isDataLoaded() {
        return mIsDataLoaded;
    }

    /**
     * Gets the total number of contacts available in the adapter
     *
     * @return number of contacts
     */
    public int getContactsCount() {
        int count = 0;
        // Headers and other non-contact rows are left out, so this can be lower than getCount().
        for (BaseContactListItem item : mContactItems) {
            if (item.getType() == BaseContactListItem.ContactItemType.CONTACT || item.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER) {
                count++;
            }
        }

        return count;
    }
}
