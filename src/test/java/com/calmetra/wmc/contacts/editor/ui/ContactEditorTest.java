package com.calmetra.wmc.contacts.editor.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v4.app.FragmentActivity;

import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.myprofile.MyProfileManagerImpl;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.ProfileAPI;
import com.dortatra.wcl.vcard.VCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.choose;
import static com.calmetra.wmc.chats.ChatsTestSupport.queued;
import static com.calmetra.wmc.contacts.ContactsTestSupport.clickText;
import static com.calmetra.wmc.contacts.ContactsTestSupport.findAll;
import static com.calmetra.wmc.contacts.ContactsTestSupport.drainBackgroundLoopers;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Adding and editing a contact in the app's own editor, read back from the phone's address book.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditorTest {

    private Application mApp;

    @Before
    public void setUp() {
        ContactsProviderStandIn.install();
        mApp = RuntimeEnvironment.getApplication();
        ControlManager.getInstance().initialize();
        ContactManager.invalidateInstance();
    }

    @After
    public void tearDown() {
        drainBackgroundLoopers();
    }

    /** Display names of the address book's contacts */
    private List<String> addressBook() {
        List<String> names = new ArrayList<>();
        Cursor c = mApp.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME},
                null, null, Contacts.DISPLAY_NAME);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    private List<String> numbersOf(String displayName) {
        List<String> numbers = new ArrayList<>();
        Cursor c = mApp.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                Data.DISPLAY_NAME + "=?", new String[]{displayName}, null);
        while (c.moveToNext()) {
            numbers.add(c.getString(0));
        }
        c.close();
        return numbers;
    }

    private static List<EditText> values(Activity activity) {
        return findAll(activity.getWindow().getDecorView(), R.id.et_value, EditText.class);
    }

    @Test
    public void addAContactThenEditIt() {
        Intent add = IntentCreator.Contacts.addContact(mApp).putExtra("phone", "+351912345001");
        Activity editor = Robolectric.buildActivity(ContactEditorActivity.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.et_firstname)).setText("Ana");
        ((EditText) editor.findViewById(R.id.et_surname)).setText("Silva");
        // the same number typed twice is kept once
        clickText(editor.getWindow().getDecorView(), mApp.getString(R.string.contacts_add_row));
        values(editor).get(1).setText("+351912345001");
        clickText(editor.getWindow().getDecorView(), mApp.getString(R.string.contacts_add));

        waitFor("the contact saved", () -> addressBook().contains("Ana Silva"), this::addressBook);
        List<String> numbers = numbersOf("Ana Silva");
        assertEquals(numbers.toString(), 1, numbers.size());

        Cursor c = mApp.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.LOOKUP_KEY},
                null, null, null);
        c.moveToFirst();
        Contact ana = new Contact(c.getLong(0), c.getString(1), "Ana Silva");
        c.close();
        Activity edit = Robolectric.buildActivity(ContactEditorActivity.class,
                IntentCreator.Contacts.editContact(mApp, ana)).setup().get();
        waitFor("the contact shown", () -> "Silva".equals(((EditText) edit.findViewById(R.id.et_surname)).getText().toString()));
        ((EditText) edit.findViewById(R.id.et_surname)).setText("Sousa");
        values(edit).get(0).setText("+351912345009");
        clickText(edit.getWindow().getDecorView(), mApp.getString(R.string.done));

        waitFor("the change saved", () -> addressBook().contains("Ana Sousa"), this::addressBook);
        assertEquals(1, addressBook().size());
        assertEquals("[+351912345009]", numbersOf("Ana Sousa").toString());
    }

    @Test
    public void aReceivedVCardOpensInTheEditor() {
        // with the network address book as the source, a vCard opens in the app's own editor
        Preferences.setContactsDataSource(ContactValues.ContactsDataSource.NAB);
        VCard card = VCard.fromByteArray(("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Silva;Ana;;;\r\nFN:Ana Silva\r\n"
                + "TEL;TYPE=CELL:+351912345001\r\nEMAIL;TYPE=INTERNET,WORK:ana@example.com\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8)).get(0);
        Activity editor = Robolectric.buildActivity(ContactEditorActivity.class,
                IntentCreator.VCardShare.openVCard(mApp, card)).setup().get();
        assertEquals("Ana", ((EditText) editor.findViewById(R.id.et_firstname)).getText().toString());
        assertEquals("Silva", ((EditText) editor.findViewById(R.id.et_surname)).getText().toString());
        assertEquals("+351912345001", values(editor).get(0).getText().toString());
        // the card's type names, as the phone's types
        List<String> labels = new ArrayList<>();
        for (TextView label : findAll(editor.getWindow().getDecorView(), R.id.tv_label, TextView.class)) labels.add(label.getText().toString());
        assertTrue(labels.toString(), labels.contains("Mobile") && labels.contains("Work"));
    }

    @Test
    public void aReceivedVCardWithAPhotoLinkOpensInTheEditor() {
        Preferences.setContactsDataSource(ContactValues.ContactsDataSource.NAB);
        VCard card = VCard.fromByteArray(("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Silva;Ana;;;\r\nFN:Ana Silva\r\n"
                + "TEL;TYPE=CELL:+351912345001\r\nPHOTO;VALUE=uri:http://example.com/photo.jpg\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8)).get(0);
        Activity editor = Robolectric.buildActivity(ContactEditorActivity.class,
                IntentCreator.VCardShare.openVCard(mApp, card)).setup().get();
        assertEquals("Ana", ((EditText) editor.findViewById(R.id.et_firstname)).getText().toString());
    }

    @Test
    public void aReceivedVCardsUntypedNumberAndEmailGoToThePhonesContacts() {
        // with the phone's address book as the source, a vCard opens in the phone's contacts app
        Preferences.setContactsDataSource(ContactValues.ContactsDataSource.ANDROID);
        VCard card = VCard.fromByteArray(("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Silva;Ana;;;\r\nFN:Ana Silva\r\n"
                + "TEL:+351912345001\r\nEMAIL:ana@example.com\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8)).get(0);
        Intent insert = IntentCreator.VCardShare.openVCard(mApp, card);
        assertEquals("+351912345001", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("ana@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void editMyProfile() {
        // (a profile manager of an earlier test in this JVM holds that test's profile)
        ReflectionHelpers.setStaticField(MyProfileManager.class, "sInstance", null);
        // the settings' my profile row opens the editor on my profile
        Activity editor = Robolectric.buildActivity(ContactEditorActivity.class,
                IntentCreator.Contacts.myProfile(mApp)).setup().get();
        ((EditText) editor.findViewById(R.id.et_firstname)).setText("Rui");
        ((EditText) editor.findViewById(R.id.et_surname)).setText("Alves");
        // the alias row first, then the numbers
        values(editor).get(0).setText("rui");
        values(editor).get(1).setText("+351912345000");
        clickText(editor.getWindow().getDecorView(), mApp.getString(R.string.save));

        assertEquals("rui", ProfileAPI.getProfile().getAlias());
        // kept by the my profile manager, as read back after a restart
        MyContact saved = new MyProfileManagerImpl().getProfile();
        assertEquals("Rui Alves", saved.getDisplayName());
        assertEquals("[+351912345000]", saved.getNumberValues().toString());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void photoDownloadedForTheContactClosesItsProgress() throws Exception {
        FragmentActivity editor = (FragmentActivity) Robolectric.buildActivity(ContactEditorActivity.class,
                IntentCreator.Contacts.addContact(mApp)).setup().get();
        File picture = new File(mApp.getCacheDir(), "ana.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the picture picked is fetched by the app, on the user's word, behind a progress dialog
        editor.getSupportFragmentManager().findFragmentById(R.id.fl_fragment)
                .onActivityResult(24, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        choose("Image progress", mApp.getString(R.string.chat_file_transfer_download));

        waitFor("the progress closed", () -> queued("Image in progress") == null);
    }
}
