package com.calmetra.wmc.contacts;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.control.ControlManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The contact cache over the phone's address book: what it holds, and how it follows changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    private Application mApp;

    @Before
    public void setUp() {
        ContactsProviderStandIn.install();
        mApp = RuntimeEnvironment.getApplication();
        // the library starts and hands its configuration over, on which the cache loads
        ControlManager.getInstance().initialize();
    }

    private static Set<String> names() {
        Set<String> names = new HashSet<>();
        for (Contact contact : ContactManager.getInstance().getCachedContacts()) {
            names.add(contact.getDisplayName());
        }
        return names;
    }

    @Test
    public void cacheFollowsTheAddressBookAndTellsItsListeners() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactManager.invalidateInstance();
        waitFor("the cache loaded", () -> names().contains("Ana Silva"), ContactManagerTest::names);
        assertEquals("Ana Silva", ContactManager.getInstance().getCachedContactsByNumber("+351912345001")
                .iterator().next().getDisplayName());

        final AtomicInteger changes = new AtomicInteger();
        ContactManager.getInstance().subscribeContactChanges(new IGeneralContactUpdateCallback() {
            @Override
            public void onContactsChanged() {
                changes.incrementAndGet();
            }
        });
        ContactsProviderStandIn.addContact(mApp, "Bruno", "Costa", "+351912345002");

        waitFor("the change told", () -> changes.get() > 0);
        assertTrue(names().toString(), names().contains("Bruno Costa"));
        assertEquals(1, ContactManager.getInstance().getCachedContactsByNumber("+351912345002").size());
    }

    @Test
    public void photosAreLoadedWithTheCache() throws Exception {
        long id = ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Cursor raw = mApp.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(id)}, null);
        raw.moveToFirst();
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, raw.getLong(0));
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, png.toByteArray());
        raw.close();
        mApp.getContentResolver().insert(Data.CONTENT_URI, photo);

        ContactManager.invalidateInstance();
        waitFor("the cache loaded", () -> names().contains("Ana Silva"), ContactManagerTest::names);
        // no photo load asked for: the photo is there from the cache's first load
        waitFor("the photo loaded", () -> !ContactManager.getInstance().getContactPhoto(id, false, null).isDefault());
        assertEquals(Color.RED, ContactManager.getInstance().getContactPhoto(id, false, null).getAvatar().getPixel(4, 4));
    }

    @Test
    public void contactsWithoutNumbersAreLeftOutOfTheCache() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactsProviderStandIn.addContact(mApp, "Carla", "Nunes");
        ContactManager.invalidateInstance();
        waitFor("the cache loaded", () -> names().contains("Ana Silva"), ContactManagerTest::names);
        assertEquals(1, ContactManager.getInstance().getCachedContacts().size());
    }

    @Test
    public void contactEditedOnceIsToldChangedOnce() throws Exception {
        long id = ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactManager.invalidateInstance();
        waitFor("the cache loaded", () -> names().contains("Ana Silva"), ContactManagerTest::names);
        final AtomicInteger changes = new AtomicInteger();
        final AtomicInteger anaChanges = new AtomicInteger();
        ContactManager.getInstance().subscribeContactChanges(new IGeneralContactUpdateCallback() {
            @Override
            public void onContactsChanged() {
                changes.incrementAndGet();
            }
        });
        // Ana's profile screen follows Ana
        ContactManager.getInstance().subscribeContactChanges(new ISpecificContactUpdateCallback() {
            @Override
            public void onContactChanged(long contactId) {
                anaChanges.incrementAndGet();
            }

            @Override
            public void onContactPhotoChanged(long contactId) {
            }

            @Override
            public void onContactDeleted(long contactId) {
            }
        }, ContactManager.getInstance().getCachedContactById(id));
        ContactsProviderStandIn.addContact(mApp, "Bruno", "Costa", "+351912345002");
        waitFor("the first change told", () -> changes.get() == 1);

        // Ana's surname edited, then another contact added
        ContentValues surname = new ContentValues();
        surname.put(StructuredName.FAMILY_NAME, "Sousa");
        mApp.getContentResolver().update(Data.CONTENT_URI, surname, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[]{String.valueOf(id), StructuredName.CONTENT_ITEM_TYPE});
        waitFor("Ana's change told", () -> anaChanges.get() == 1);
        ContactsProviderStandIn.addContact(mApp, "Carla", "Nunes", "+351912345003");
        waitFor("the later change told", () -> changes.get() == 3);
        Thread.sleep(500);

        assertEquals(1, anaChanges.get());
    }
}
