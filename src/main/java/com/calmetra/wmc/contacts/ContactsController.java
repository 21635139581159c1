/*
 * Mediates between a contacts screen, reached through IContactsControllerCallback, and the
 * contact, capability and block-list managers. Contacts tracked by id or by number are kept in
 * maps, refreshed from ContactManager change callbacks and pushed to the view on the UI thread.
 * resume subscribes the controller and pause unsubscribes it, so the two belong in a pair. A tap
 * on a list item is first resolved to a Contact, then dispatched on the list filter and mode to
 * email selection, opening a profile, returning a picked contact or number, managing blocked
 * services, or an SMS invite. For capability-based picker services a number is parked in
 * mFetchingCapNumbers while its capabilities are fetched, and onCapabilitiesUpdate later completes
 * or drops the selection.
 */
package com.calmetra.wmc.contacts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.InviteFriendsMode;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem.ContactItemType;
import com.calmetra.wmc.contacts.list.entities.ContactListBlacklistContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.Builder;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.DialogParams.ViewType;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import pt.vodafone.ephoneonenet.R;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_DEBUG;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_INFO;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_WARN;

/**
 * Implements three listener interfaces: ContactManager reports changes to single tracked contacts
 * or to the whole book, and CapabilitiesManager reports capability results for the fetches that
 * selectNumber starts.
 */
public class ContactsController implements ISpecificContactUpdateCallback, IGeneralContactUpdateCallback, ISpecificCapabilitiesListener
{
    private static final String TAG = "ContactsController";

    /**
     * Contacts tracked by id, replaced wholesale by resume(Contact...). onContactChanged drops an
     * entry, and loadContact's callback puts it back under the reloaded id.
     */
    private Map<Long, Contact> mContactsById = new ConcurrentHashMap<>();

    /**
     * Snapshot of the cached contact for each number given to resume(String...). ConcurrentHashMap
     * rejects null values, so a number with no contact maps to mMissingContact instead.
     */
    private Map<String, Contact> mContactsByNumber = new ConcurrentHashMap<>();

    /**
     * Marker with id -1 for a number that has no contact. onContactsChanged turns it back into id
     * -1 and a null contact before telling the view.
     */
    private final Contact mMissingContact = new Contact(-1L);

    /**
     * Supplies the activity and all selection state. Every UI effect goes through it, and many of
     * them are skipped when its activity is null.
     */
    private IContactsControllerCallback mView;

    /**
     * Filter, mode and invite mode are null after the view-only constructor. In that case no
     * branch of the private startListAction matches, so a tap does nothing once the contact is
     * resolved.
     */
    private ContactsListFilter mListFilter;

    private ContactsListMode mListMode;

    private InviteFriendsMode mInviteMode;

    /**
     * Service the picked number is meant for. selectNumber switches on it, and the block-list
     * checks are made against it.
     */
    private CapabilityService mPickerService;

    /**
     * Numbers left out of the number chooser and of the single-number shortcut. The picker
     * constructor never leaves this null.
     */
    private List<PhoneNumber> mNumbersToExclude;

    /**
     * Numbers waiting for a capability result. The key is the number in international format,
     * which is the form a result must carry to match. The value is the number as the view knows
     * it. selectNumber's worker threads write it and onCapabilitiesUpdate reads it, so every
     * access synchronizes on the map itself.
     */
    private HashMap<String, String> mFetchingCapNumbers;

    /**
     * Sets only the view and the fetching map, leaving filter, mode, service and exclusions null.
     * That is enough for tracking contacts through resume, reloadContact and the change callbacks.
     */
    public ContactsController(IContactsControllerCallback view)
    {
        mView = view;
        mFetchingCapNumbers = new HashMap<>();
    }

    /**
     * Picker setup. A null excludeNumbers becomes an empty list, so the exclusion helpers always
     * receive a list.
     */
    public ContactsController(IContactsControllerCallback view, ContactsListFilter listFilter, ContactsListMode listMode,
                              InviteFriendsMode inviteMode, CapabilityService pickerService, List<PhoneNumber> excludeNumbers)
    {
        mView = view;
        mListFilter = listFilter;
        mListMode = listMode;
        mInviteMode = inviteMode;
        mPickerService = pickerService;
        mNumbersToExclude = excludeNumbers == null ? new ArrayList<PhoneNumber>() : excludeNumbers;
        mFetchingCapNumbers = new HashMap<>();
    }

    /**
     * Subscribes to every contact change and returns ContactManager's result for the subscription.
     */
    public boolean resume()
    {
        return ContactManager.getInstance().subscribeContactChanges(this);
    }

    /**
     * The id map is replaced and null entries are skipped. Each remaining contact is subscribed
     * one by one, rather than through the book-wide subscription.
     */
    public void resume(Contact... contacts)
    {
        mContactsById = new ConcurrentHashMap<>();
        for (Contact contact : contacts)
        {
            if (contact != null)
            {
                mContactsById.put(contact.getId(), contact);
                ContactManager.getInstance().subscribeContactChanges(this, contact);
            }
        }
    }

    /**
     * Snapshots the cached contact for each number, then subscribes to all changes so
     * onContactsChanged can compare the snapshot with the cache. Duplicate numbers collapse to one
     * entry.
     */
    public void resume(String... numbers)
    {
        mContactsByNumber = new ConcurrentHashMap<>();
        for (String number : numbers)
        {
            Contact contact = ContactUtils.getCachedContact(number);
            if (contact == null)
            {
                contact = mMissingContact;
            }
            mContactsByNumber.put(number, contact);
        }
        ContactManager.getInstance().subscribeContactChanges(this);
    }

    /**
     * Drops the subscription taken by resume. Runnables already posted to the UI thread still run.
     */
    public void pause()
    {
        ContactManager.getInstance().unsubscribeContactChanges(this);
    }

    @Override
    public void onContactChanged(long contactId)
    {
        if (mContactsById.containsKey(contactId))
        {
            for (Iterator<Entry<Long, Contact>> iter = mContactsById.entrySet().iterator(); iter.hasNext(); )
            {
                Entry<Long, Contact> entry = iter.next();
                // The Long key is unboxed here, so ids compare by value, not by object identity.
                if (entry.getKey() == contactId)
                {
                    // The reload starts before the entry is removed. loadContact's callback then
                    // either puts the contact back under its loaded id or takes the deletion path.
                    reloadContact(entry.getValue());
                    iter.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void onContactPhotoChanged(final long contactId)
    {
        ReportManagerAPI.log(LL_DEBUG, TAG, "Contact photo update received");

        // Skipped once the activity is gone or finishing, so no photo refresh reaches a closing
        // screen.
        if (mView.getActivity() != null && !mView.getActivity().isFinishing())
        {
            mView.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.setContactPhotos(contactId);
                }
            });
        }
    }

    @Override
    public void onContactDeleted(final long contactId)
    {
        ReportManagerAPI.log(LL_INFO, TAG, "Contact no longer exists. ID=" + contactId);
        // Unlike the photo and refresh paths, only a missing activity stops this. A finishing
        // activity still gets the toast and the view call.
        if (mView.getActivity() == null)
        {
            return;
        }
        mView.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // On the UI thread, runOnUiThread runs its task at once, so the toast is shown
                // before the view hears of the deletion.
                showMessage(R.string.contacts_contact_no_longer_exists, false);
                mView.onContactDeleted();
            }
        });
    }

    @Override
    public void onContactsChanged()
    {
        // With numbers tracked, each snapshot is checked against the cache. With none tracked, the
        // view is told with id -1 and a null contact.
        if (!mContactsByNumber.isEmpty())
        {
            for (Iterator<Entry<String, Contact>> iter = mContactsByNumber.entrySet().iterator(); iter.hasNext(); )
            {
                Entry<String, Contact> entry = iter.next();
                Contact contact = ContactUtils.getCachedContact(entry.getKey());
                if (contact == null)
                {
                    contact = mMissingContact;
                }
                // Only the first number whose contact differs is updated and refreshed, then the
                // loop stops, so one notification moves at most one entry. Example: a number
                // snapshotted as mMissingContact now resolves to contact 42, so the map gets
                // contact 42 and the view gets (42, contact). If 42 later disappears, the map gets
                // the marker back and the view gets (-1, null).
                if (!entry.getValue().equals(contact))
                {
                    // ConcurrentHashMap allows replacing the value of an existing key while its
                    // iterator is in use.
                    mContactsByNumber.put(entry.getKey(), contact);
                    long id = contact.getId();
                    if (contact.getId() == -1)
                    {
                        contact = null;
                    }
                    refreshContactView(id, contact);
                    break;
                }
            }
        }
        else
        {
            refreshContactView(-1, null);
        }
    }

    /**
     * Reloads by id and lookup key. The outcome arrives through loadContact's callback.
     */
    public void reloadContact(Contact oldContact)
    {
        loadContact(oldContact.getId(), oldContact.getLookupKey());
    }

    /**
     * Asks ContactManager for a fresh copy. A null result means the contact is gone: it is dropped
     * from the id map and the deletion path runs. Otherwise it is stored under its loaded id,
     * which may differ from the old one, while the view is refreshed with the old id so it can
     * find the row it showed. For example, old id 5 reloaded as id 9 stores key 9 and refreshes
     * (5, contact).
     */
    public void loadContact(long oldContactId, String oldLookupKey)
    {
        final long contactId = oldContactId;
        ContactManager.getInstanceInternal().retrieveContact(oldContactId, oldLookupKey, new IContactLoadedCallback()
        {
            @Override
            public void onContactLoaded(Contact contact)
            {
                if (contact == null)
                {
                    mContactsById.remove(contactId);
                    onContactDeleted(contactId);
                }
                else
                {
                    mContactsById.put(contact.getId(), contact);
                    refreshContactView(contactId, contact);
                }
            }
        });
    }

    /**
     * Posts the refresh to the UI thread and skips it when the activity is gone or finishing. The
     * contact may be null, paired with id -1, when it comes from onContactsChanged.
     */
    private void refreshContactView(final long contactId, final Contact contact)
    {
        if (mView.getActivity() != null && !mView.getActivity().isFinishing())
        {
            mView.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.refreshContact(contactId, contact);
                }
            });
        }
    }

    /**
     * Resolves the tapped item to a Contact and hands it to the private overload. A contact that
     * cannot be found takes the deletion path.
     */
    public void startListAction(final ContactListContact contactItem)
    {
        if (mListFilter == ContactsListFilter.ANDROID_EMAIL)
        {
            // For email lists the cached contact only supplies the id and lookup key. A full copy
            // is retrieved and dispatched on the UI thread, and nothing happens if the activity is
            // gone when it arrives.
            Contact oldContact = ContactManager.getInstanceInternal().getCachedContactById(contactItem.getContactId());
            if (oldContact == null)
            {
                onContactDeleted(contactItem.getContactId());
            }
            else
            {
                ContactManager.getInstanceInternal().retrieveContact(oldContact.getId(), oldContact.getLookupKey(), new IContactLoadedCallback()
                {
                    @Override
                    public void onContactLoaded(final Contact contact)
                    {
                        if (mView.getActivity() != null)
                        {
                            mView.getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (contact == null)
                                    {
                                        onContactDeleted(contactItem.getContactId());
                                    }
                                    else
                                    {
                                        startListAction(contactItem, contact);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
        else
        {
            Contact contact;

            if (contactItem.getType() == ContactItemType.MY_PROFILE)
            {
                // The own profile comes from MyProfileManager, not from the address-book cache.
                contact = MyProfileManager.getInstance().getProfile();
            }
            else if (contactItem.getType() == ContactItemType.BLACKLIST_CONTACT && ((ContactListBlacklistContact) contactItem).isVolatile())
            {
                // A volatile blocked entry carries only a number, so BlackListUtils builds a
                // Contact from it instead of looking one up in the cache.
                String number = ((ContactListBlacklistContact) contactItem).getNumber();
                contact = BlackListUtils.newVolatileBlockedContact(number);
            }
            else
            {
                contact = ContactManager.getInstanceInternal().getCachedContactById(contactItem.getContactId());
            }

            if (contact == null)
            {
                onContactDeleted(contactItem.getContactId());
            }
            else
            {
                startListAction(contactItem, contact);
            }
        }
    }

    private void startListAction(ContactListContact contactItem, Contact contact)
    {
        // The filter is checked first, then the mode, in a fixed order. The first matching branch
        // wins, and an unmatched mode does nothing.
        if (mListFilter == ContactsListFilter.ANDROID_EMAIL)
        {
            // A single email is used directly. With several, a contact whose emails are already
            // selected is deselected; otherwise the chooser opens.
            if (contact.getEmailsCount() == 1)
            {
                startEmailAction(contact.getId(), contact.getEmailValues().get(0));
            }
            else if (!mView.isEmailSelected(contact.getId(), contact.getEmailValues()))
            {
                showEmailChooserDialog(contact);
            }
            else
            {
                mView.removeEmailSelected(contact.getId(), contact.getEmailValues());
            }
        }
        else if (mListMode == ContactsListMode.ADDRESS_BOOK)
        {
            startActivity(IntentCreator.Contacts.openContactProfile(mView.getActivity(), contact.getId(), contact.getLookupKey()));
        }
        else if (mListMode == ContactsListMode.PICK_CONTACT)
        {
            // Returns the whole contact as the picker result and closes the screen.
            startContactAction(contact);
        }
        else if (mListMode == ContactsListMode.MANAGE_BLOCKED_CONTACTS)
        {
            startActivity(IntentCreator.Blacklist.manageBlockedServices(mView.getActivity(), contact));
        }
        else if (mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER || mListMode == ContactsListMode.PICK_PHONE_NUMBER
                || (mListMode == ContactsListMode.INVITE_FRIENDS && mInviteMode == InviteFriendsMode.SMS))
        {
            // Full contacts go through exclusion. Single-number rows already carry the number to
            // use.
            if (contactItem.getType() == ContactItemType.CONTACT)
            {
                // Numbers in mNumbersToExclude are left out: the chooser is shown whenever more
                // than one number is left after exclusion, else the one left is taken.
                if (contact.getNumbersCountExcluding(mNumbersToExclude) == 1)
                {
                    startNumberAction(contact.getNumbersExcluding(mNumbersToExclude).get(0).getValue());
                }
                else
                {
                    // A count of zero after exclusion also comes here, giving a chooser with no
                    // items.
                    showNumberChooserDialog(contact);
                }
            }
            else if (contactItem.getType() == ContactItemType.CONTACT_SINGLE_NUMBER)
            {
                String number = ((ContactListContactSingleNumber) contactItem).getNumber();
                startNumberAction(number);
            }
        }
        else if ((mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER ||
                mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE) &&
                contactItem.getType() == ContactItemType.CONTACT)
        {
            // Transfer and conference pickers toggle whole contacts. Single-number rows are
            // ignored in these modes.
            selectContact(contact);
        }
    }

    private void selectContact(final Contact contact)
    {
        // Toggles on a new thread, so the view's toggleSelectedContact runs off the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                mView.toggleSelectedContact(contact.getId());
            }
        }).start();
    }

    private void startEmailAction(long contactId, String email)
    {
        // Only invite-by-email mode reacts. In any other mode a chosen email is ignored.
        if (mListMode == ContactsListMode.INVITE_FRIENDS && mInviteMode == InviteFriendsMode.EMAIL)
        {
            startSelectEmailAction(contactId, email);
        }
    }

    private void startSelectEmailAction(long contactId, String email)
    {
        selectEmail(contactId, email);
    }

    private void selectEmail(final long contactId, final String email)
    {
        // Same threading as selectContact: the view toggles the email on a new worker thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                mView.toggleEmailSelected(contactId, email);
            }
        }).start();
    }

    private void startNumberAction(String number)
    {
        // Validation comes first, so an invalid number shows the popup whatever the mode. A valid
        // number in a mode with no branch here is ignored.
        if (!PhoneNumberUtils.isValidNumber(number))
        {
            showInvalidDestinationPopup(number);
        }
        else if (mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER || mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER)
        {
            selectNumber(number);
        }
        else if (mListMode == ContactsListMode.PICK_PHONE_NUMBER)
        {
            pickPhoneNumber(number);
        }
        else if (mListMode == ContactsListMode.INVITE_FRIENDS && mInviteMode == InviteFriendsMode.SMS)
        {
            inviteBySms(number);
        }
    }

    private void selectNumber(final String number)
    {
        // Runs on a new thread. For the listed capability services a tap is a three-way toggle. A
        // number waiting for capabilities is cancelled, and a selected number is unselected. Any
        // other number is checked against the block list, marked as fetching, and has its
        // capabilities fetched with this controller as listener, so onCapabilitiesUpdate finishes
        // the selection. Other services select or unselect at once.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                switch (mPickerService)
                {
                    case GROUP_CHAT:
                    case IM:
                    case IP_VOICE_CALL:
                    case IP_VIDEO_CALL:
                    case FILE_TRANSFER:
                    case GEOLOCATION_PUSH:
                    case IMAGE_SHARE:
                    case VIDEO_SHARE:
                        if (mFetchingCapNumbers != null)
                        {
                            ReportManagerAPI.log(LL_DEBUG, TAG, "RCS Service: " + mPickerService.toString());

                            // The fetching check comes before the selected check, so a number
                            // waiting for capabilities can only be cancelled, not unselected.
                            if (mView.isNumberFetchingCaps(number))
                            {
                                // Unselect
                                ReportManagerAPI.log(LL_DEBUG, TAG, "Number is already fetching caps...");

                                synchronized (mFetchingCapNumbers)
                                {
                                    // With the key gone, a late capability result finds no entry
                                    // and is ignored.
                                    mFetchingCapNumbers.remove(PhoneNumberUtils.toInternationalFormat(number));
                                }
                                mView.toggleFetchingNumberSelected(number);

                                ReportManagerAPI.log(LL_DEBUG, TAG, "Remove number from fetching caps");
                            }
                            else if (mView.isNumberSelected(number))
                            {
                                ReportManagerAPI.log(LL_DEBUG, TAG, "Number is selected, unselect");

                                mView.toggleNumberSelected(number);
                            }
                            else
                            {
                                // Fetching caps
                                final URI numberUri = new URI(PhoneNumberUtils.toInternationalFormat(number));
                                // The URI is built from the international form, matching the map
                                // key. For a blocked number, marking and fetching happen only
                                // inside the Runnable handed to the blocked-service dialog.
                                if (BlackListManager.getInstance().isBlocked(numberUri, mPickerService))
                                {
                                    BlackListUtils.showBlockedServiceDialog(mView.getActivity(), numberUri, new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            synchronized (mFetchingCapNumbers)
                                            {
                                                mFetchingCapNumbers.put(PhoneNumberUtils.toInternationalFormat(number), number);
                                            }

                                            CapabilitiesManager
                                                    .getInstance()
                                                    .fetchCapabilities(
                                                            numberUri,
                                                            ContactsController.this, true);

                                            mView.toggleFetchingNumberSelected(number);
                                        }
                                    });
                                }
                                else
                                {
                                    ReportManagerAPI.log(LL_DEBUG, TAG, "Prepare to fecth caps for number: " + PhoneNumberUtils.toInternationalFormat(number));


                                    synchronized (mFetchingCapNumbers)
                                    {
                                        // Stored under the lock before the fetch starts, so
                                        // onCapabilitiesUpdate can match a result that arrives
                                        // quickly.
                                        mFetchingCapNumbers.put(PhoneNumberUtils.toInternationalFormat(number), number);
                                    }

                                    // Marked before the fetch, so a result that comes at once finds the mark
                                    mView.toggleFetchingNumberSelected(number);

                                    CapabilitiesManager
                                            .getInstance()
                                            .fetchCapabilities(
                                                    numberUri,
                                                    ContactsController.this, true);

                                    ReportManagerAPI.log(LL_DEBUG, TAG, "Toggle fetching number");
                                }
                            }
                        }
                        break;

                    default:
                        // Services outside the list need no capability result, so the number is
                        // toggled straight away. A blocked number is toggled only through the
                        // dialog's Runnable, which also starts the two-argument fetch that passes
                        // no listener. Here the URI uses the number as given, not its
                        // international form.
                        if (mView.isNumberSelected(number))
                        {
                            mView.toggleNumberSelected(number);
                        }
                        else
                        {
                            final URI numberUri = new URI(number);
                            if (BlackListManager.getInstance().isBlocked(numberUri, mPickerService))
                            {
                                BlackListUtils.showBlockedServiceDialog(mView.getActivity(), numberUri, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        CapabilitiesManager
                                                .getInstance()
                                                .fetchCapabilities(
                                                        numberUri,
                                                        true);

                                        mView.toggleNumberSelected(number);
                                    }
                                });
                            }
                            else
                            {
                                mView.toggleNumberSelected(number);
                            }
                        }
                }
            }
        }).start();

    }

    private void pickPhoneNumber(String number)
    {
        // Returns the number as a URI in the picker result and closes the activity. A blocked
        // number does this only in the blocked-service dialog's Runnable, which also starts a
        // capability fetch after finishing.
        final URI numberUri = new URI(number);
        if (BlackListManager.getInstance().isBlocked(numberUri, mPickerService))
        {
            BlackListUtils.showBlockedServiceDialog(mView.getActivity(), numberUri, new Runnable()
            {
                @Override
                public void run()
                {
                    mView.getActivity().setResult(Activity.RESULT_OK,
                            IntentCreator.Contacts.phoneNumberPickerResult(numberUri));
                    mView.getActivity().finish();
                    CapabilitiesManager
                            .getInstance()
                            .fetchCapabilities(
                                    numberUri,
                                    true);
                }
            });
        }
        else
        {
            mView.getActivity().setResult(Activity.RESULT_OK,
                    IntentCreator.Contacts.phoneNumberPickerResult(new URI(number)));
            mView.getActivity().finish();
        }
    }

    private void inviteBySms(String contactPoint)
    {
        String inviteText = mView.getActivity().getString(R.string.social_invite_contact_sms);
        // The module flag chooses between sending the invite from inside the app through
        // ChatController and opening the native SMS app with the invite text.
        boolean integrated = ModuleManager.getInstance().isBoolArgumentEnabled("ContactProfile", "integrated_sms");
        if (integrated)
        {
            try
            {
                URI contactPointUri = new URI(contactPoint);
                HashSet<URI> mContacts = new HashSet<>();
                mContacts.add(contactPointUri);
                ChatController.inviteBySms(mContacts, mView.getActivity().getString(R.string.social_invite_contact_sms));
                // The toast and finish follow only a send that threw nothing. On any exception the
                // error is logged and the screen stays open.
                Toast.makeText(mView.getActivity(),
                        mView.getActivity().getString(R.string.social_invite_sms_toast), Toast.LENGTH_SHORT).show();
                mView.getActivity().finish();
            }
            catch (Exception e)
            {
                ReportManagerAPI.log(LL_WARN, TAG, "Invalid phone number: " + contactPoint);
            }
        }
        else
        {
            startActivity(IntentCreator.EmailAndSMS.openNativeSms(contactPoint, inviteText));
        }
    }

    private void startContactAction(Contact contact)
    {
        // Puts the contact in the picker result with RESULT_OK and closes the screen.
        mView.getActivity().setResult(Activity.RESULT_OK, IntentCreator.Contacts.contactPickerResult(contact));
        mView.getActivity().finish();
    }

    private void startActivity(Intent i)
    {
        // A null intent is ignored. An intent that no app can handle is logged and reported with a
        // toast, so the exception does not escape.
        if (i != null)
        {
            try
            {
                mView.getActivity().startActivity(i);
            }
            catch (ActivityNotFoundException e)
            {
                ReportManagerAPI.log(LL_WARN, TAG, "Activity not found for intent: " + i);
                showMessage(R.string.contacts_action_cannot_be_started, false);
            }
        }
    }

    public void deleteContact(final Contact contact)
    {
        // A null contact is ignored. The SIM check runs on a new thread. A SIM contact is refused
        // with a toast; any other is deleted only when Yes is chosen in the confirmation dialog.
        if (contact != null)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    ReportManagerAPI.log(LL_DEBUG, TAG, "Deleting contact: " + contact);
                    if (ContactManager.getInstanceInternal().isSimContact(contact))
                    {
                        ReportManagerAPI.log(LL_DEBUG, TAG, "SIM contact found: Failed to delete");
                        showMessage(R.string.contacts_sim_contact_not_deleted, false);
                    }
                    else
                    {
                        showDeleteContactDialog(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ContactManager.getInstance().deleteContact(contact);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void showMessage(final int msg, final boolean isLong)
    {
        // Posts a short or long toast of a string resource to the UI thread, so it can be called
        // from worker threads. It is dropped when there is no activity.
        if (mView.getActivity() != null)
        {
            mView.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(mView.getActivity(), mView.getActivity().getString(msg), isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    private void showEmailChooserDialog(final Contact contact)
    {
        if (mView.getActivity() != null)
        {
            // Builds one item per email value. A choice dismisses the dialog and goes through
            // startEmailAction, so it only counts in invite-by-email mode.
            Builder builder = new Builder(CustomDialogType.DIALOG_LIST, PriorityLevel.PRIORITY_LOW)
                    .dialogId("Contact email chooser")
                    .title(mView.getActivity().getString(R.string.select_an_email))
                    .icon(AbstractFragActivity.getAttributeId(R.attr.iconContactParticipants));

            for (final String number : contact.getEmailValues())
            {
                builder.addItem(number, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        startEmailAction(contact.getId(), number);
                    }
                });
            }

            DialogManager.createDialog(builder.build());
        }
    }

    private void showNumberChooserDialog(final Contact contact)
    {
        if (mView.getActivity() != null)
        {
            // Lists only the numbers left after exclusion. A choice re-enters startNumberAction,
            // so validation and mode dispatch apply as for a direct pick.
            Builder builder = new Builder(CustomDialogType.DIALOG_LIST, PriorityLevel.PRIORITY_LOW)
                    .dialogId("Contact number chooser")
                    .title(mView.getActivity().getString(R.string.select_a_number))
                    .icon(AbstractFragActivity.getAttributeId(R.attr.iconContactParticipants));

            for (final PhoneNumber number : contact.getNumbersExcluding(mNumbersToExclude))
            {
                builder.addItem(number.getValue(), new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        startNumberAction(number.getValue());
                    }
                });
            }

            DialogManager.createDialog(builder.build());
        }
    }

    private void showInvalidDestinationPopup(String number)
    {
        // Persistent popup with a single OK button. The number itself is only logged, not shown.
        if (mView.getActivity() != null)
        {
            ReportManagerAPI.log(LL_WARN, TAG, "Invalid phone number: " + number);

            DialogParams params = new Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                    .dialogId("Invalid contact")
                    .title(mView.getActivity().getString(R.string.dialog_invalid_recipients))
                    .message(mView.getActivity().getString(R.string.dialog_invalid_recipient_single)).persistent(true)
                    .addButton(mView.getActivity().getString(R.string.dialog_ok),
                            ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                        }
                    }).build();

            DialogManager.createDialog(params);
        }
    }

    public void showDeleteContactDialog(final Runnable deleteAction)
    {
        // Public so callers can supply their own deletion. deleteAction runs only for Yes, after
        // the dialog is dismissed; No just dismisses.
        if (mView.getActivity() != null)
        {
            DialogParams params = new Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                    .dialogId("Delete contact").icon(R.drawable.joyn_black_ic_warning)
                    .title(mView.getActivity().getString(R.string.dialog_delete_contact_title))
                    .message(mView.getActivity().getString(R.string.dialog_delete_contact_body)).persistent(true)
                    .viewType(ViewType.NONE)
                    .addButton(mView.getActivity().getString(R.string.dialog_yes),
                            ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                            deleteAction.run();
                        }
                    }).addButton(mView.getActivity().getString(R.string.dialog_no),
                            ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                        }
                    }).build();

            DialogManager.createDialog(params);
        }
    }

    /**
     * Only numbers this controller put into mFetchingCapNumbers are acted on, and a null or empty
     * number is ignored. An RCSe result moves the number from fetching to selected in the view. A
     * non-RCS result drops it from the map here and from the view's fetching numbers.
     */
    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities)
    {
        // Results are matched on this number against the map keys, which hold the international
        // form.
        String capNumber = capabilities.getNumber();

        ReportManagerAPI.log(LL_DEBUG, TAG, "Capabilitie number: " + capNumber);

        if (!TextUtils.isEmpty(capNumber))
        {
            // The check and the change happen under the map lock, so a cancel in selectNumber
            // cannot remove the entry between this check and the view update.
            synchronized (mFetchingCapNumbers)
            {
                ReportManagerAPI.log(LL_DEBUG, TAG, "Number is fetching caps: " + mFetchingCapNumbers.containsKey(capNumber));
                ReportManagerAPI.log(LL_DEBUG, TAG, "Capabilitie number isRCS: " + capabilities.isRCSe());

                if (mFetchingCapNumbers.containsKey(capNumber) && capabilities.isRCSe())
                {
                    // Example: key "+15550100" with value "5550100" and an RCSe result. The entry
                    // is removed, and the view drops "5550100" from its fetching numbers and
                    // toggles it selected. An empty stored value leaves the entry in place.
                    String number = mFetchingCapNumbers.get(capNumber);
                    if (!TextUtils.isEmpty(number))
                    {
                        mFetchingCapNumbers.remove(capNumber);
                        mView.removeFetchingNumberSelected(number);
                        mView.toggleNumberSelected(number);
                    }
                }
                else if (mFetchingCapNumbers.containsKey(capNumber))
                {
                    ReportManagerAPI.log(LL_DEBUG, TAG, "Not RCS... removing number");
                    // remove returns the view's form of the number, and that same value clears the
                    // view's fetching mark. The number ends up unselected.
                    mView.removeFetchingNumberSelected(mFetchingCapNumbers.remove(capNumber));
                }
            }
        }
    }

    public CapabilityService getCapabilityService()
    {
        // The service given to the picker constructor. It is null when the view-only constructor
        // is used.
        return mPickerService;
    }
}
