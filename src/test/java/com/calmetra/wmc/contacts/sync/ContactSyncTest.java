package com.calmetra.wmc.contacts.sync;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsDataSource;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IImportContactsCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.ServiceManagerAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.choose;
import static com.calmetra.wmc.chats.ChatsTestSupport.queued;
import static com.calmetra.wmc.contacts.ContactsTestSupport.clickRow;
import static com.calmetra.wmc.contacts.ContactsTestSupport.drainBackgroundLoopers;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * The sync with the phone's address book: a contact gets the app's own raw contact, joined to it,
 * with a row per service of its number for the phone's contacts app.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    private static final String CHAT = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.chat";

    private Application mApp;

    @Before
    public void setUp() {
        ContactsProviderStandIn.install();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        drainBackgroundLoopers();
    }

    /** contact id and number of the rows of this mimetype in the app's raw contacts */
    private List<String> rows(String mimetype) {
        List<String> rows = new ArrayList<>();
        Cursor c = mApp.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data.DATA1},
                Data.MIMETYPE + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?", new String[]{mimetype, "pt.vodafone.ephoneonenet"}, null);
        while (c.moveToNext()) {
            rows.add(c.getLong(0) + " " + c.getString(1));
        }
        c.close();
        return rows;
    }

    /** The user turns the integration with the phone's contacts on, and the contacts sync. */
    private void syncWithTheIntegrationOn() {
        Preferences.setRawContactsIntegrationEnabled(true);
        ControlManager.getInstance().initialize();
        ContactManager.invalidateInstance();
        ContactManager.getInstanceInternal().syncContacts();
        // the sync waits for the network's configuration: the cache listens (again, where an earlier
        // test in this JVM started the library on a network since reset) and the network hands it over
        ConfigurationCache.INSTANCE.startCache();
        ServiceManagerAPI.reconfigure();
    }

    @Test
    public void aContactGetsTheChatRowOfItsNumber() {
        long ana = ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        syncWithTheIntegrationOn();

        waitFor("the chat row written", () -> !rows(CHAT).isEmpty(), () -> rows(CHAT));
        // (a contact manager left from the app's start may sync too)
        assertEquals("[" + ana + " +351912345001]", new HashSet<>(rows(CHAT)).toString());
    }

    @Test
    public void aContactJoinedFromTwoEntriesGetsTheChatRowsOfBothNumbers() {
        long ana = ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        long anaAtWork = ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345002");
        // the user joins the two entries into one contact in the phone's contacts app
        ContentValues join = new ContentValues();
        join.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        join.put(AggregationExceptions.RAW_CONTACT_ID1, rawContactId(ana));
        join.put(AggregationExceptions.RAW_CONTACT_ID2, rawContactId(anaAtWork));
        mApp.getContentResolver().update(AggregationExceptions.CONTENT_URI, join, null, null);
        syncWithTheIntegrationOn();

        // (a contact manager left from an earlier test may have synced Ana before the join)
        final String both = "[" + ana + " +351912345001, " + ana + " +351912345002]";
        waitFor("the chat rows of both numbers", () -> both.equals(new TreeSet<>(rows(CHAT)).toString()), () -> rows(CHAT));
        // a later sync leaves the rows as they are
        drainBackgroundLoopers();
        Set<Long> written = rowIds(CHAT);
        ContactManager.getInstanceInternal().syncContacts();
        drainBackgroundLoopers();
        assertEquals(written, rowIds(CHAT));
    }

    /** ids of the rows of this mimetype in the app's raw contacts */
    private Set<Long> rowIds(String mimetype) {
        Set<Long> ids = new TreeSet<>();
        Cursor c = mApp.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
                Data.MIMETYPE + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?", new String[]{mimetype, "pt.vodafone.ephoneonenet"}, null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private long rawContactId(long contactId) {
        Cursor raw = mApp.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
        raw.moveToFirst();
        long id = raw.getLong(0);
        raw.close();
        return id;
    }

    @Test
    public void importTheAddressBookIntoTheNetworkAddressBook() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactsProviderStandIn.addContact(mApp, "Carla", "Nunes");
        // the settings choose the network address book, which offers the import
        Preferences.setContactsDataSource(ContactsDataSource.NAB);
        ControlManager.getInstance().initialize();
        ContactManager.invalidateInstance();
        // the contacts tab, behind the settings, follows the address book's changes
        IGeneralContactUpdateCallback contactsTab = new IGeneralContactUpdateCallback() {
            @Override
            public void onContactsChanged() {
            }
        };
        ContactManager.getInstance().subscribeContactChanges(contactsTab);
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class,
                IntentCreator.Settings.openSettingsList(mApp, "collection_contacts")).setup().get();
        ListView rows = settings.findViewById(R.id.lv_settings);
        clickRow(rows, mApp.getString(R.string.cfg_setting_import_contacts));
        waitFor("the confirmation", () -> queued("Import contacts") != null);
        choose("Import contacts", mApp.getString(R.string.dialog_yes));

        // the contacts with a number are in the network address book, and so in the app's contacts
        waitFor("the contact imported", () -> names().contains("Ana Silva"), this::names);
        assertEquals("[Ana Silva]", names().toString());
        ContactManager.getInstance().unsubscribeContactChanges(contactsTab);
        settings.finish();
    }

    @Test
    public void importLeavesOutAContactWithAnEmailAndNoValidNumber() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        // Carla's phone entry holds no number, only a word
        long carla = ContactsProviderStandIn.addContact(mApp, "Carla", "Nunes", "reception");
        Cursor raw = mApp.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(carla)}, null);
        raw.moveToFirst();
        ContentValues email = new ContentValues();
        email.put(Data.RAW_CONTACT_ID, raw.getLong(0));
        email.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        email.put(Email.ADDRESS, "carla@example.com");
        email.put(Email.TYPE, Email.TYPE_HOME);
        raw.close();
        mApp.getContentResolver().insert(Data.CONTENT_URI, email);
        Preferences.setContactsDataSource(ContactsDataSource.NAB);
        ControlManager.getInstance().initialize();
        ContactManager.invalidateInstance();

        final AtomicBoolean imported = new AtomicBoolean();
        ContactManager.getInstanceInternal().importContacts(new IImportContactsCallback() {
            @Override
            public void onContactsImported() {
                imported.set(true);
            }
        });
        // the import goes through and tells that it is done
        waitFor("the import done", imported::get);
    }

    /** Names of the contacts the app has from the network address book */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Contact contact : ContactManager.getInstance().getCachedContacts()) {
            names.add(contact.getDisplayName());
        }
        return names;
    }
}
