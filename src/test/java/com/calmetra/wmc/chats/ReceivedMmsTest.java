package com.calmetra.wmc.chats;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.chats.mms.MmsPartGenericFile;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import pt.vodafone.ephoneonenet.R;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduPart;
import wit.com.google.android.mms.pdu.RetrieveConf;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A multimedia message from the peer (text, picture and contact card) shows in the conversation part by part.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedMmsTest {

    private static final String PEER = "+351912340401";
    private ActivityController<SingleChatActivity> mChat;

    @Before
    public void setUp() {
        ChatsTestSupport.dropCapabilitiesManager();
        clientUpWithStorage();
    }

    @After
    public void tearDown() {
        if (mChat != null && !mChat.get().isDestroyed()) mChat.pause().stop().destroy();
        Network.settle();
        ChatsTestSupport.dropCapabilitiesManager();
    }

    private static PduPart part(String contentType, String name, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(contentType.getBytes());
        part.setName(name.getBytes());
        part.setContentLocation(name.getBytes());
        part.setContentId(("<" + name + ">").getBytes());
        part.setData(data);
        return part;
    }

    /** Where the conversation's SMS page holds the transfer, or -1. */
    private static int position(BaseChatFragment fragment, int ftId) {
        ChatAdapter adapter = fragment.getPageAdapterFiltered(true);
        for (int i = 0; i < adapter.getCount(); i++) {
            MessageEntry item = adapter.getItem(i);
            if (item == null || item.getMessages() == null) continue;
            for (Entry e : item.getMessages()) {
                if (e.getData() instanceof FileTransferInfo && ((FileTransferInfo) e.getData()).getId() == ftId) return i;
            }
        }
        return -1;
    }

    /** The transfer's row, drawn as the list draws it. */
    private View row(BaseChatFragment fragment, int ftId) {
        return fragment.getPageAdapterFiltered(true).getView(position(fragment, ftId), null, new ListView(mChat.get()));
    }

    @Test
    public void receivedMmsShowsItsParts() throws Exception {
        mChat = Robolectric.buildActivity(SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:" + PEER), false, false)).setup();
        Network.settle();
        final BaseChatFragment fragment = (BaseChatFragment) mChat.get().getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);

        // the message as the MMS centre hands it over: a text, a picture and a contact card
        RetrieveConf mms = new RetrieveConf();
        mms.setFrom(new EncodedStringValue(PEER));
        mms.setSubject(new EncodedStringValue("Trip"));
        PduBody body = new PduBody();
        java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sketch/stickers/shapes/image/star.png");
        java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) image.write(buffer, 0, n);
        in.close();
        byte[] png = image.toByteArray();
        // the parts come in any order; the presentation (SMIL) says in which they show
        body.addPart(part("text/x-vCard", "ann.vcf",
                "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\nTEL:+351933333333\r\nEND:VCARD\r\n".getBytes("UTF-8")));
        body.addPart(part("image/png", "star.png", png));
        body.addPart(part("text/plain", "text_0.txt", "See you at the harbour".getBytes("UTF-8")));
        body.addPart(part("application/smil", "smil.xml", ("<smil><body><par dur=\"5000ms\"><text src=\"text_0.txt\"/></par>"
                + "<par dur=\"5000ms\"><img src=\"cid:star.png\"/></par><par dur=\"5000ms\"><ref src=\"ann.vcf\"/></par></body></smil>").getBytes("UTF-8")));
        mms.setBody(body);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mms_7_trip.mms");
        assertTrue(MmsConverter.pduToFile(RuntimeEnvironment.getApplication(), mms, file.getPath()));

        final FileTransferInfo offered = Network.incomingFile("mms:" + PEER, file.getPath(), "application/vnd.wap.mms-message");
        // until it is downloaded, the phone holds the centre's notice of it where the message will be
        NotificationInd notice = new NotificationInd();
        notice.setFrom(new EncodedStringValue(PEER));
        notice.setSubject(new EncodedStringValue("Trip"));
        notice.setContentLocation(("http://mms." + Network.DOMAIN + "/7").getBytes());
        assertTrue(MmsConverter.pduToFile(RuntimeEnvironment.getApplication(), notice, offered.getFilePath()));
        waitFor("the offered part shown", () -> position(fragment, offered.getId()) >= 0);

        View pending = row(fragment, offered.getId());
        assertEquals("Trip", ((TextView) pending.findViewById(R.id.tv_mms_subject)).getText().toString());
        View download = pending.findViewById(R.id.bt_file_transfer_accept);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        waitFor("the part received", () -> offered.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED);

        // downloaded: its text, its picture and the card's name, in order
        ViewGroup parts = (ViewGroup) row(fragment, offered.getId()).findViewById(R.id.ll_mms_body);
        assertEquals(View.VISIBLE, parts.getVisibility());
        assertEquals(3, parts.getChildCount());
        assertEquals("See you at the harbour", ((TextView) parts.getChildAt(0)).getText().toString());
        final ImageView picture = (ImageView) parts.getChildAt(1);
        // the picture is decoded off the main thread; until then the view holds its loading image
        waitFor("the picture drawn", () -> picture.getDrawable() != null && picture.getDrawable().getClass() == BitmapDrawable.class);
        assertEquals("Ann Lee", ((TextView) parts.getChildAt(2).findViewById(R.id.tv_contact_name)).getText().toString());
    }

    @Test
    public void partsOfTheSameNameAreStoredApart() throws Exception {
        RetrieveConf mms = new RetrieveConf();
        mms.setFrom(new EncodedStringValue(PEER));
        PduBody body = new PduBody();
        body.addPart(part("audio/amr", "voice.amr", "first".getBytes("UTF-8")));
        body.addPart(part("audio/amr", "voice.amr", "second".getBytes("UTF-8")));
        mms.setBody(body);

        List<Object> parts = new MmsPartParser(mms, 8).getParts();
        assertEquals(2, parts.size());
        assertEquals("first", new String(Files.readAllBytes(new File(((MmsPartGenericFile) parts.get(0)).getFilePath()).toPath()), "UTF-8"));
        assertEquals("second", new String(Files.readAllBytes(new File(((MmsPartGenericFile) parts.get(1)).getFilePath()).toPath()), "UTF-8"));
    }
}
