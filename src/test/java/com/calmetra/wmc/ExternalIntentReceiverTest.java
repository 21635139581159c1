package com.calmetra.wmc;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUp;
import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCallPending;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.profile.ui.ContactProfileActivity;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.dialogs.DialogManager;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ExternalIntentReceiverTest {

    /** External intents: "send SMS to" from another app opens the chat with that number and the text. */
    @Test
    public void smsToOpensAChatWithTheNumberAndText() {
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+351912000000"));
        sendTo.putExtra("sms_body", "hello");

        ExternalIntentReceiver receiver = Robolectric.buildActivity(ExternalIntentReceiver.class, sendTo).setup().get();

        Intent chat = shadowOf(receiver).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.START_CHAT", chat.getAction());
        assertTrue(String.valueOf(chat.getExtras()), String.valueOf(chat.getExtras()).contains("hello"));
        assertTrue(receiver.isFinishing());
    }

    /** Opens the receiver on a share, checks it asks for numbers, picks them and returns what it then starts. */
    private static Intent shareAndPick(Intent share, CapabilityService service, String... numbers) {
        ExternalIntentReceiver receiver = Robolectric.buildActivity(ExternalIntentReceiver.class, share).setup().get();
        Intent picker = shadowOf(receiver).getNextStartedActivity();
        assertNotNull(picker);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER", picker.getAction());
        assertEquals(service, picker.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_FOR_SERVICE"));

        HashSet<URI> picked = new HashSet<>();
        for (String number : numbers) {
            picked.add(new URI(number));
        }
        Intent result = new Intent().putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", picked);
        shadowOf(receiver).receiveResult(picker, Activity.RESULT_OK, result);
        assertTrue(receiver.isFinishing());
        return shadowOf(receiver).getNextStartedActivity();
    }

    /** SEND of a text: the number picker, then a chat with the picked number that holds the text. */
    @Test
    public void sharedTextGoesToThePickedNumbersChat() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");

        Intent chat = shareAndPick(share, CapabilityService.IM, "+351912000001");

        assertNotNull(chat);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.START_CHAT", chat.getAction());
        assertTrue(String.valueOf(chat.getExtras()), String.valueOf(chat.getExtras()).contains("look at this"));
    }

    /** SEND of one file and SEND_MULTIPLE of files: the picker, then a file transfer of every file to the picked numbers. */
    @Test
    public void sharedFilesGoToThePickedNumbersAsFileTransfers() {
        Uri photo = Uri.parse("content://media/external/images/1");
        Intent one = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);

        Intent single = shareAndPick(one, CapabilityService.SMS_BROADCAST, "+351912000001");

        assertNotNull(single);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI", single.getAction());
        assertEquals(Arrays.asList(photo), single.getParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI"));

        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(photo, Uri.parse("content://media/external/images/2")));
        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

        Intent multiple = shareAndPick(many, CapabilityService.SMS_BROADCAST, "+351912000001", "+351912000002");

        assertNotNull(multiple);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI", multiple.getAction());
        assertEquals(files, multiple.getParcelableArrayListExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI"));
        assertEquals(2, ((HashSet<?>) multiple.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS")).size());
    }

    /** Adds a data row of the app's own kind for a number to the address book, as the contacts app shows it. */
    private static Uri contactData(String mimeType, String number) {
        ContactsProviderStandIn.install();
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, "com.example.phone");
        raw.put(RawContacts.ACCOUNT_NAME, "Phone");
        long rawId = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(RawContacts.CONTENT_URI, raw));
        ContentValues data = new ContentValues();
        data.put(Data.RAW_CONTACT_ID, rawId);
        data.put(Data.MIMETYPE, mimeType);
        data.put(Data.DATA1, number);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, data);
    }

    /** Adds a data row of the app's own kind for a number to a contact already in the address book. */
    private static Uri contactRow(long contactId, String mimeType, String number) {
        Cursor raw = RuntimeEnvironment.getApplication().getContentResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID}, RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
        raw.moveToFirst();
        ContentValues data = new ContentValues();
        data.put(Data.RAW_CONTACT_ID, raw.getLong(0));
        raw.close();
        data.put(Data.MIMETYPE, mimeType);
        data.put(Data.DATA1, number);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, data);
    }

    /** VIEW of the app's chat entry on a contact (type read from the address book): opens the chat with that number. */
    @Test
    public void viewOfAContactsChatEntryOpensTheChat() {
        Uri entry = contactData("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.chat", "+351912000003");

        ExternalIntentReceiver receiver = Robolectric.buildActivity(ExternalIntentReceiver.class, new Intent(Intent.ACTION_VIEW, entry)).setup().get();

        Intent chat = shadowOf(receiver).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.START_CHAT", chat.getAction());
        assertTrue(String.valueOf(chat.getExtras()), String.valueOf(chat.getExtras()).contains("351912000003"));
        assertTrue(receiver.isFinishing());
    }

    /** VIEW of the app's call, IP voice call and IP video call entries: starts a call of that kind to that number. */
    @Test
    public void viewOfAContactsCallEntriesStartsCallsOfTheirKind() {
        String[][] cases = {
                {"call", "+351912000004", "CALLTYPE_VOICE"},
                {"ipvoicecall", "+351912000005", "CALLTYPE_VOICE"},
                {"ipvideocall", "+351912000006", "CALLTYPE_VIDEO"}};
        try {
            for (String[] c : cases) {
                Uri entry = contactData("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet." + c[0], c[1]);

                ExternalIntentReceiver receiver = Robolectric.buildActivity(ExternalIntentReceiver.class, new Intent(Intent.ACTION_VIEW, entry)).setup().get();

                Intent call = shadowOf(receiver).getNextStartedActivity();
                assertNotNull(c[0], call);
                assertEquals("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER", call.getAction());
                assertEquals(c[0], c[2], String.valueOf(call.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TYPE")));
                assertTrue(String.valueOf(call.getExtras()), String.valueOf(call.getExtras()).contains(c[1]));
                assertTrue(receiver.isFinishing());
            }
        } finally {
            // the calls screen would place these pending calls; none is opened here
            for (String[] c : cases) {
                CallsManager.getInstance().getOngoingCalls().values().removeIf(call -> call.isPendingCall()
                        && c[1].equals(((WmcCallPending) call).getPendingCallUri().getUsername()));
            }
        }
    }

    /** The chat screen opened as the app opens it, with the service up and storage mounted. */
    private static ActivityController<SingleChatActivity> openChatScreen(Intent intent) {
        clientUpWithStorage();
        return Robolectric.buildActivity(SingleChatActivity.class, intent).setup();
    }

    /** Runs what the receiver started in the chat screen, waits for the dialog it means to offer, then closes both. */
    private static void chatOffers(Intent started, String dialogId) {
        assertNotNull(started);
        assertEquals(SingleChatActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<SingleChatActivity> chat = openChatScreen(started);
        try {
            waitFor(dialogId, () -> queued(dialogId) != null);
        } finally {
            DialogManager.dismissDialog(dialogId);
            chat.pause().stop().destroy();
            Network.settle();
        }
    }

    /** VIEW of the app's file transfer and location entries: the chat with that number opens on its file or location choices. */
    @Test
    public void viewOfAContactsFileAndLocationEntriesOpenTheChatsChoices() {
        String[][] cases = {
                {"filetransfer", "+351912000007", "File transfer options"},
                {"geopush", "+351912000008", "Location share options"}};
        for (String[] c : cases) {
            Uri entry = contactData("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet." + c[0], c[1]);

            ExternalIntentReceiver receiver = Robolectric.buildActivity(ExternalIntentReceiver.class, new Intent(Intent.ACTION_VIEW, entry)).setup().get();

            assertTrue(receiver.isFinishing());
            Intent started = shadowOf(receiver).getNextStartedActivity();
            assertEquals(c[0], new URI(c[1]), started.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER"));
            chatOffers(started, c[2]);
        }
    }

    /** VIEW of the app's profile entry opens the contact's profile; of its vCard entry, a number picker, then the chat to share that contact with. */
    @Test
    public void viewOfAContactsProfileAndVcardEntriesOpenTheProfileAndShareTheContact() {
        ContactsProviderStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        long id = ContactsProviderStandIn.addContact(app, "Rui", "Costa", "+351912000009");
        ContactManager.invalidateInstance();
        waitFor("the contact cached", () -> !ContactManager.getInstance().getCachedContactsByNumber("+351912000009").isEmpty());

        Uri profileEntry = contactRow(id, "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.profile", "+351912000009");
        ExternalIntentReceiver receiver = Robolectric.buildActivity(ExternalIntentReceiver.class, new Intent(Intent.ACTION_VIEW, profileEntry)).setup().get();

        Intent profile = shadowOf(receiver).getNextStartedActivity();
        assertNotNull(profile);
        assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id, profile.getLongExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_ID", -1));
        assertTrue(receiver.isFinishing());

        Uri vcardEntry = contactRow(id, "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.vcard", "+351912000009");
        receiver = Robolectric.buildActivity(ExternalIntentReceiver.class, new Intent(Intent.ACTION_VIEW, vcardEntry)).setup().get();

        Intent picker = shadowOf(receiver).getNextStartedActivity();
        assertNotNull(picker);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.PICK_PHONE_NUMBER", picker.getAction());
        shadowOf(receiver).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", new URI("+351912000010")));
        assertTrue(receiver.isFinishing());

        Intent share = shadowOf(receiver).getNextStartedActivity();
        assertNotNull(share);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE", share.getAction());
        assertEquals(new URI("+351912000010"), share.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER"));
        assertEquals(SingleChatActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(id, ((Contact) share.getParcelableExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT")).getId());
    }

    /** VIEW of a profile entry whose contact is gone: the receiver closes and opens nothing. */
    @Test
    public void viewOfAProfileEntryWithoutAContactCloses() {
        clientUp();
        ContactsProviderStandIn.install();
        // drop the screens the client's start opened
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.contacts/data/987654"),
                "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.profile");
        ExternalIntentReceiver receiver = Robolectric.buildActivity(ExternalIntentReceiver.class, view).setup().get();

        assertNull(shadowOf(receiver).getNextStartedActivity());
        assertTrue(receiver.isFinishing());
    }
}
