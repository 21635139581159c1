package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.dortatra.wcl.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /** VIEW of the app's call entry on a contact: starts a call to that number. */
    @Test
    public void viewOfAContactsCallEntryStartsACall() {
        Uri entry = contactData("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.call", "+351912000004");

        ExternalIntentReceiver receiver = Robolectric.buildActivity(ExternalIntentReceiver.class, new Intent(Intent.ACTION_VIEW, entry)).setup().get();

        Intent call = shadowOf(receiver).getNextStartedActivity();
        assertNotNull(call);
        assertEquals("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER", call.getAction());
        assertEquals("CALLTYPE_VOICE", String.valueOf(call.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TYPE")));
        assertTrue(String.valueOf(call.getExtras()), String.valueOf(call.getExtras()).contains("351912000004"));
        assertTrue(receiver.isFinishing());
    }
}
