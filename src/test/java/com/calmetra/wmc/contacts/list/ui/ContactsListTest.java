package com.calmetra.wmc.contacts.list.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatsTestSupport;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsDataSource;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.NABContactFactory;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;
import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.standin.Network;
import com.dortatra.wcl.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.contacts.ContactsTestSupport.clickRow;
import static com.calmetra.wmc.contacts.ContactsTestSupport.clickText;
import static com.calmetra.wmc.contacts.ContactsTestSupport.findAll;
import static com.calmetra.wmc.contacts.ContactsTestSupport.findText;
import static com.calmetra.wmc.contacts.ContactsTestSupport.rows;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts list on contacts of the phone's address book (or the network's, when the settings choose it):
 * browsing and searching it, and the picker modes that hand a number back.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsListTest {

    private Application mApp;

    @Before
    public void setUp() {
        ContactsProviderStandIn.install();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Opens the screen on the address book as it is now (a new contact cache, as at the app's start) */
    private static Activity open(Intent intent) {
        ContactManager.invalidateInstance();
        return Robolectric.buildActivity(ContactPickerActivity.class, intent).setup().get();
    }

    /** The rows of every page list of the screen, each as its texts */
    private static List<List<List<String>>> pages(Activity activity) {
        List<List<List<String>>> pages = new ArrayList<>();
        for (ListView list : findAll(activity.getWindow().getDecorView(), R.id.lv_contacts_list, ListView.class)) {
            pages.add(rows(list));
        }
        return pages;
    }

    /** Whether the list entry showing this text is marked selected (a mark in lists, the cell's state in grids) */
    private static boolean selected(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View v = findText(row, text);
            if (v != null) {
                List<View> marks = findAll(row, R.id.iv_contact_selected, View.class);
                if (!marks.isEmpty()) {
                    return marks.get(0).getVisibility() == View.VISIBLE;
                }
                while (v != row && v.getId() != R.id.ll_contact_row_list_item) {
                    v = (View) v.getParent();
                }
                return v.isSelected();
            }
        }
        return false;
    }

    private static List<String> row(String... texts) {
        return Arrays.asList(texts);
    }

    @Test
    public void browseAndSearchTheAddressBook() {
        ContactsProviderStandIn.addContact(mApp, "Bruno", "Costa", "+351912345002");
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactsProviderStandIn.addContact(mApp, "Alice", "Moreira", "+351912345003");
        final Activity activity = open(new Intent());

        // the All page (a grid on phones): letter sections, each before its contacts, names in order
        final List<List<String>> all = Arrays.asList(row("A", "Alice", "Moreira", "Ana", "Silva"), row("B", "Bruno", "Costa"));
        waitFor("the contacts listed", () -> pages(activity).contains(all), () -> pages(activity));

        EditText search = findAll(activity.getWindow().getDecorView(), R.id.et_actionbar_search_text, EditText.class).get(0);
        search.setText("bru");
        final List<List<String>> found = Arrays.asList(row("B", "Bruno", "Costa"));
        waitFor("the search result", () -> pages(activity).contains(found));
    }

    @Test
    public void contactsTabShowsTheRowsBelowItsBars() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactManager.invalidateInstance();
        final Activity home = Robolectric.buildActivity(com.calmetra.wmc.TabNavActivity.class).setup().get();
        // the user taps the Contacts tab: the list, laid out in the window, has height and shows the row
        ((android.widget.TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Contacts");
        final ListView[] list = new ListView[1];
        waitFor("Ana shown in the list", () -> {
            for (ListView page : findAll(home.getWindow().getDecorView(), R.id.lv_contacts_list, ListView.class)) {
                list[0] = page.getHeight() > 0 && findText(page, "Ana") != null ? page : list[0];
            }
            return list[0] != null && ((View) list[0].getParent()).findViewById(R.id.quick_return_bar).getHeight() > 0;
        });
        // its first section is below the search bar over the list
        View search = ((View) list[0].getParent()).findViewById(R.id.quick_return_bar);
        int[] bar = new int[2], section = new int[2];
        search.getLocationInWindow(bar);
        findText(list[0], "A").getLocationInWindow(section);
        assertTrue(section[1] >= bar[1] + search.getHeight());
    }

    @Test
    public void listShowsTheNetworkAddressBookWhenTheSettingsChooseIt() {
        // the settings choose the network address book, which holds two contacts
        Preferences.setContactsDataSource(ContactsDataSource.NAB);
        List<NABContact> book = new ArrayList<>();
        for (String[] c : new String[][]{{"Bruno Costa", "+351912345002"}, {"Ana Silva", "+351912345001"}}) {
            book.add(NABContactFactory.makeContact(new Contact(0, null, c[0], false, null,
                    Arrays.asList(new PhoneNumber(c[1])), new ArrayList<>(), new ArrayList<>()), (String) null));
        }
        NABAPI.addContacts(book, null);
        final Activity activity = open(new Intent());

        final List<List<String>> all = Arrays.asList(row("A", "Ana", "Silva"), row("B", "Bruno", "Costa"));
        waitFor("the network's contacts listed", () -> pages(activity).contains(all), () -> pages(activity));
    }

    @Test
    public void pickANumberHandsBackTheNumberTapped() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001", "+351912345002");
        Intent pick = IntentCreator.Contacts.pickNumber(mApp, ContactsListFilter.ANDROID_ALL);
        final Activity activity = open(pick);

        // one entry per number
        waitFor("the numbers listed", () -> pages(activity).contains(Arrays.asList(
                row("A", "Ana", "Silva", "+351912345001", "Ana", "Silva", "+351912345002"))), () -> pages(activity));
        ListView list = findAll(activity.getWindow().getDecorView(), R.id.lv_contacts_list, ListView.class).get(0);
        clickRow(list, "+351912345002");

        waitFor("the number handed back", () -> shadowOf(activity).getResultIntent() != null);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        URI number = (URI) shadow.getResultIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
        assertEquals("+351912345002", number.getUsername());
    }

    @Test
    public void callTransferHandsBackTheContactsNumberThatIsNotInTheCall() {
        String peerInCall = "+351912345009";
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", peerInCall, "+351912345001");
        Intent pick = IntentCreator.Contacts.pickContactCallTransfer(mApp,
                new ArrayList<>(Collections.singletonList(new PhoneNumber(peerInCall))),
                CapabilityService.IP_VOICE_CALL, 1, false, ContactsListFilter.ANDROID_ALL);
        final Activity activity = open(pick);

        waitFor("the contact listed", () -> pages(activity).contains(Arrays.asList(row("A"), row("Ana", "Silva"))), () -> pages(activity));
        ListView list = findAll(activity.getWindow().getDecorView(), R.id.lv_contacts_list, ListView.class).get(0);
        clickRow(list, "Ana");
        waitFor("the contact selected", () -> selected(list, "Ana"));
        clickText(activity.getWindow().getDecorView(), mApp.getString(R.string.my_calls_transfer));

        waitFor("the number handed back", () -> shadowOf(activity).getResultIntent() != null);
        HashSet<?> numbers = (HashSet<?>) shadowOf(activity).getResultIntent()
                .getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
        assertEquals(1, numbers.size());
        assertEquals("+351912345001", ((URI) numbers.iterator().next()).getUsername());
    }

    @Test
    public void blockedListShowsTheBlockedContactsFirst() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactsProviderStandIn.addContact(mApp, "Bruno", "Costa", "+351912345002");
        ContactsProviderStandIn.addContact(mApp, "Carla", "Nunes", "+351912345003");
        BlackListManager.getInstance().block(new URI("+351912345002"), null);
        final Activity activity = open(IntentCreator.Blacklist.manageBlockedContacts(mApp));

        // the lock shows on the entries above the "not blocked" header
        final List<List<String>> blocked = Arrays.asList(row(mApp.getString(R.string.blocked)), row("Bruno", "Costa"),
                row(mApp.getString(R.string.unblocked)), row("Ana", "Silva"), row("Carla", "Nunes"));
        waitFor("the blocked list", () -> pages(activity).contains(blocked), () -> pages(activity));
    }

    @Test
    public void groupChatPickerKeepsOnlyTheNumbersThatCanChat() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactsProviderStandIn.addContact(mApp, "Bruno", "Costa", "+351912345002");
        Network.setCapabilities("+351912345002");
        final Activity activity = open(IntentCreator.Contacts.pickMultiNumber(mApp, CapabilityService.GROUP_CHAT,
                ContactsListFilter.ANDROID_ALL));
        waitFor("the numbers listed", () -> pages(activity).contains(Arrays.asList(
                row("A", "Ana", "Silva", "+351912345001"), row("B", "Bruno", "Costa", "+351912345002"))), () -> pages(activity));
        final ListView list = findAll(activity.getWindow().getDecorView(), R.id.lv_contacts_list, ListView.class).get(0);

        // each number tapped is asked for its capabilities, and selected only if it can chat
        clickRow(list, "+351912345002");
        clickRow(list, "+351912345001");
        waitFor("the chat number selected", () -> selected(list, "+351912345001"));
        // the number that can't chat is no longer shown as waiting for its capabilities
        waitFor("the other number let go", () -> !selected(list, "+351912345002"));

        // "done", the action of the screen's action bar
        ViewGroup actions = (ViewGroup) activity.findViewById(R.id.ab_actionbar).findViewById(R.id.ll_actionbar_actions_container);
        actions.getChildAt(0).findViewById(R.id.btn_actionbar_item).performClick();
        waitFor("the numbers handed back", () -> shadowOf(activity).getResultIntent() != null);
        HashSet<?> numbers = (HashSet<?>) shadowOf(activity).getResultIntent()
                .getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
        assertEquals(1, numbers.size());
        assertEquals("+351912345001", ((URI) numbers.iterator().next()).getUsername());
    }

    /** Whether the list entry showing this text shows the badge of a contact that can use the app's services */
    private static boolean badged(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View v = findText(row, text);
            if (v != null) {
                while (v != row && v.getId() != R.id.ll_contact_row_list_item) {
                    v = (View) v.getParent();
                }
                return v.findViewById(R.id.iv_contact_rcse_status).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    @Test
    public void theBadgeShowsWhoCanUseTheServices() {
        // (the capabilities manager subscribes once: one of an earlier test hears nothing of this test's network)
        ReflectionHelpers.setStaticField(CapabilitiesManager.class, "sInstance", null);
        // the client registered: the app hands numbers to the polling only then
        ChatsTestSupport.clientUp();
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        Network.setCapabilities("+351912345002");
        final Activity activity = open(new Intent());
        waitFor("Ana listed", () -> pages(activity).contains(Arrays.asList(row("A", "Ana", "Silva"))), () -> pages(activity));
        // a contact added while the list shows: the app hands the address book's numbers to the network's polling
        ContactsProviderStandIn.addContact(mApp, "Bruno", "Costa", "+351912345002");
        final List<List<String>> all = Arrays.asList(row("A", "Ana", "Silva"), row("B", "Bruno", "Costa"));
        waitFor("the contacts listed", () -> pages(activity).contains(all), () -> pages(activity));
        ListView allPage = null;
        for (ListView page : findAll(activity.getWindow().getDecorView(), R.id.lv_contacts_list, ListView.class)) {
            allPage = rows(page).equals(all) ? page : allPage;
        }
        final ListView list = allPage;

        // the polling's answers: only Ana's number can use the services
        waitFor("the numbers polled", () -> badged(list, "Ana")
                && CapabilitiesManager.getInstance().retrieveCapabilities("+351912345002", false, null) != null);
        assertFalse(badged(list, "Bruno"));
    }

    @Test
    public void contactsOfTheAddressBookAtTheStartArePolledAndBadged() {
        ChatsTestSupport.dropCapabilitiesManager();
        // Ana in the address book before the app's contacts start, and no change after
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        final Activity activity = open(new Intent());
        final List<List<String>> all = Arrays.asList(row("A", "Ana", "Silva"));
        waitFor("Ana listed", () -> pages(activity).contains(all), () -> pages(activity));
        // the client registers once the contacts have loaded
        ChatsTestSupport.clientUp();
        ListView list = null;
        for (ListView page : findAll(activity.getWindow().getDecorView(), R.id.lv_contacts_list, ListView.class)) {
            list = rows(page).equals(all) ? page : list;
        }
        final ListView allPage = list;
        waitFor("Ana polled and badged", () -> badged(allPage, "Ana"));
    }

    @Test
    public void sectionThatFillsItsLastRowIsFollowedByTheNextSection() {
        // three contacts under A fill a grid row of three exactly
        ContactsProviderStandIn.addContact(mApp, "Alice", "Moreira", "+351912345003");
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactsProviderStandIn.addContact(mApp, "Aurora", "Lima", "+351912345004");
        ContactsProviderStandIn.addContact(mApp, "Bruno", "Costa", "+351912345002");
        final Activity activity = open(new Intent());
        final List<List<String>> all = Arrays.asList(row("A", "Alice", "Moreira", "Ana", "Silva", "Aurora", "Lima"),
                row("B", "Bruno", "Costa"));
        waitFor("the contacts listed", () -> pages(activity).contains(all), () -> pages(activity));

        // no blank row between the A row and the B section
        for (ListView page : findAll(activity.getWindow().getDecorView(), R.id.lv_contacts_list, ListView.class)) {
            if (rows(page).equals(all)) {
                assertEquals(2, ((HeaderViewListAdapter) page.getAdapter()).getWrappedAdapter().getCount());
            }
        }
    }

    @Test
    public void numberPickerListsTheNumberOfAContactWithoutAName() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactsProviderStandIn.addContact(mApp, "", "", "+351912345002");
        final Activity activity = open(IntentCreator.Contacts.pickNumber(mApp, ContactsListFilter.ANDROID_ALL));

        waitFor("the numbers listed", () -> pages(activity).contains(Arrays.asList(
                row("A", "Ana", "Silva", "+351912345001"), row("#", "+351912345002"))), () -> pages(activity));
    }

    @Test
    public void networkContactWithABlankFirstNameIsListedUnderHash() {
        Preferences.setContactsDataSource(ContactsDataSource.NAB);
        Contact blank = new Contact(0, null, "Bruno Costa", false, null,
                Arrays.asList(new PhoneNumber("+351912345002")), new ArrayList<>(), new ArrayList<>());
        blank.setFirstName(" ");
        Contact ana = new Contact(0, null, "Ana Silva", false, null,
                Arrays.asList(new PhoneNumber("+351912345001")), new ArrayList<>(), new ArrayList<>());
        NABAPI.addContacts(Arrays.asList(NABContactFactory.makeContact(blank, (String) null),
                NABContactFactory.makeContact(ana, (String) null)), null);
        final Activity activity = open(new Intent());

        final List<List<String>> all = Arrays.asList(row("A", "Ana", "Silva"), row("#", " ", "Costa"));
        waitFor("the network's contacts listed", () -> pages(activity).contains(all), () -> pages(activity));
    }

    @Test
    public void callTransferPickerTurnedClosesOnceTheCallIsTransferred() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        Intent pick = IntentCreator.Contacts.pickContactCallTransfer(mApp, new ArrayList<PhoneNumber>(),
                CapabilityService.IP_VOICE_CALL, 1, false, ContactsListFilter.ANDROID_ALL);
        ContactManager.invalidateInstance();
        ActivityController<ContactPickerActivity> picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup();

        // the phone is turned: the screen is made again from its saved state
        picker.recreate();
        LocalBroadcastManager.getInstance(mApp).sendBroadcastSync(new Intent("local_brodcast_receiver_mycalls_finish_activity"));
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void inviteButtonGoesWithTheNoAppContactsMessage() {
        ChatsTestSupport.dropCapabilitiesManager();
        ChatsTestSupport.clientUp();
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        Network.setCapabilities("+351912345001");
        // the contacts screen on its page of the contacts that can use the app
        Intent contacts = new Intent().putExtra(Values.EXTRA_CONTACT_PICKER_PAGES,
                ContactsListFilter.toSet(ContactsListFilter.ANDROID_JOYN));
        final Activity activity = open(contacts);
        final View page = (View) findAll(activity.getWindow().getDecorView(), R.id.lv_contacts_list, ListView.class).get(0).getParent();
        waitFor("the invite button", () -> page.findViewById(R.id.bt_invite).getVisibility() == View.VISIBLE);

        // a search that finds no one
        findAll(activity.getWindow().getDecorView(), R.id.et_actionbar_search_text, EditText.class).get(0).setText("zzz");
        waitFor("no one found", () -> findText(page, mApp.getString(R.string.no_contacts_could_be_found)) != null);
        assertEquals(View.GONE, page.findViewById(R.id.bt_invite).getVisibility());
    }
}
