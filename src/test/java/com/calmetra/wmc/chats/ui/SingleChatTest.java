package com.calmetra.wmc.chats.ui;

import android.os.Looper;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryFileTransferSticker;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.listOf;
import static com.calmetra.wmc.chats.ChatsTestSupport.pickedFile;
import static com.calmetra.wmc.chats.ChatsTestSupport.queued;
import static com.calmetra.wmc.chats.ChatsTestSupport.sendComposed;
import static com.calmetra.wmc.chats.ChatsTestSupport.shown;
import static com.calmetra.wmc.chats.ChatsTestSupport.shownOnChatPage;
import static com.calmetra.wmc.chats.ChatsTestSupport.stickerGrid;
import static com.calmetra.wmc.chats.ChatsTestSupport.stickersCopiedAgain;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/**
 * A one-to-one chat opened as the app opens it: a message typed and sent goes SENT then DELIVERED
 * in the conversation, and a message from the peer shows up in it.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatTest {

    private static int sPeers = 0;
    /** A peer of this test's own: the app keeps its running state between tests, so the network isn't reset. */
    private final String PEER = "+35191234" + String.format("%04d", ++sPeers);

    @Before
    public void setUp() {
        clientUpWithStorage();
    }

    private ActivityController<SingleChatActivity> mController;

    @After
    public void tearDown() {
        if (mController != null && !mController.get().isDestroyed()) mController.pause().stop().destroy();
        Network.settle();
    }

    private BaseChatFragment openChat() {
        Intent intent = IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:" + PEER), false, false);
        mController = Robolectric.buildActivity(SingleChatActivity.class, intent).setup();
        Network.settle();
        return (BaseChatFragment) mController.get().getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
    }

    private static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    public void sendAndReceiveMessages() {
        BaseChatFragment fragment = openChat();
        SingleChatActivity activity = mController.get();

        ((EditText) activity.findViewById(R.id.et_chat_input_message)).setText("hello");
        activity.findViewById(R.id.btn_chat_send_button).performClick();
        Network.settle();

        List<ChatMessage> shown = shownOnChatPage(fragment, ChatMessage.class);
        assertEquals(1, shown.size());
        assertEquals("hello", shown.get(0).getContent());
        assertEquals(ChatMessage.State.STATE_DELIVERED, shown.get(0).getState());

        Network.incomingMessage(PEER, "hi back");
        Network.settle();
        shown = shownOnChatPage(fragment, ChatMessage.class);
        assertEquals(2, shown.size());
        assertTrue(shown.get(1).getIncoming());
        assertEquals("hi back", shown.get(1).getContent());
    }

    @Test
    public void sendAFileAndAcceptAnIncomingOne() throws Exception {
        BaseChatFragment fragment = openChat();
        File notes = file("notes.txt", "some notes");
        fragment.onActivityResult(5, Activity.RESULT_OK, pickedFile(notes));
        sendComposed(mController.get());

        List<FileTransferInfo> files = shown(fragment, FileTransferInfo.class);
        assertEquals(1, files.size());
        assertEquals(FileTransferInfo.State.FT_STATE_DELIVERED, files.get(0).getState());
        assertEquals(FileTransferInfo.Tech.FT_TECH_MSRP, files.get(0).getTech());
        assertTrue(files.get(0).getTransferredSize() <= files.get(0).getFileSize());

        File offered = file("offered.txt", "from the peer");
        Network.incomingFile(PEER, offered.getAbsolutePath(), "text/plain");
        Network.settle();
        files = shown(fragment, FileTransferInfo.class);
        assertEquals(2, files.size());
        FileTransferInfo incoming = files.get(1);
        assertEquals(FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, incoming.getState());

        ChatAdapter adapter = fragment.getPageAdapterFiltered(false);
        ListView list = new ListView(mController.get());
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            MessageEntry item = adapter.getItem(i);
            if (item == null || item.getMessages() == null) continue;
            for (Entry e : item.getMessages()) {
                if (e.getData() instanceof FileTransferInfo && ((FileTransferInfo) e.getData()).getId() == incoming.getId()) position = i;
            }
        }
        View row = adapter.getView(position, null, list);
        row.findViewById(R.id.bt_file_transfer_accept).performClick();
        Network.settle();
        incoming = shown(fragment, FileTransferInfo.class).get(1);
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, incoming.getState());
        assertTrue(new File(incoming.getFilePath()).isAbsolute());
        assertTrue(new File(incoming.getFilePath()).exists());
    }

    @Test
    public void sendAndReceiveALocation() throws Exception {
        BaseChatFragment fragment = openChat();
        Intent place = new Intent();
        place.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME", "Office");
        place.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", 38.7);
        place.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", -9.1);
        fragment.onActivityResult(8, Activity.RESULT_OK, place);
        sendComposed(mController.get());

        List<Location> locations = shown(fragment, Location.class);
        assertEquals(1, locations.size());
        assertEquals(38.7, locations.get(0).getLatitude(), 0.0001);

        Network.incomingLocation(PEER, 41.1, -8.6, "Harbour");
        Network.settle();
        locations = shown(fragment, Location.class);
        assertEquals(2, locations.size());
        assertEquals("Harbour", locations.get(1).getLocationLabel());
    }

    @Test
    public void anIncomingLocationWithNoRoomLeftAsksFirst() {
        openChat();
        // the phone's storage is full (no free blocks)
        ShadowStatFs.registerStats(StorageManager.getInstance().getExternalDirPath(), 1000, 0, 0);
        Network.incomingLocation(PEER, 41.1, -8.6, "Harbour");
        Network.settle();
        assertNotNull(queued("No space available"));
    }

    @Test
    public void draftIsKeptPerConversation() {
        BaseChatFragment fragment = openChat();
        ((EditText) mController.get().findViewById(R.id.et_chat_input_message)).setText("unfinished");
        mController.pause().stop().destroy();

        fragment = openChat();
        assertEquals("unfinished", ((EditText) mController.get().findViewById(R.id.et_chat_input_message)).getText().toString());
    }

    @Test
    public void sendAVCard() throws Exception {
        BaseChatFragment fragment = openChat();
        File card = file("ann.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\nTEL:+351933333333\r\nEND:VCARD\r\n");
        Bundle extras = new Bundle();
        extras.putSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", new URI("tel:" + PEER));
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(card));
        extras.putParcelableArrayList("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", uris);
        fragment.handleExternalActions("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE", extras);
        sendComposed(mController.get());

        List<FileTransferInfo> files = shown(fragment, FileTransferInfo.class);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getFilePath().endsWith(".vcard") || files.get(0).getFilePath().endsWith(".vcf"));
    }

    @Test
    public void aStickerPickedInTheEmoticonPanelGoesToThePeer() throws Exception {
        stickersCopiedAgain();
        BaseChatFragment fragment = openChat();
        GridView stickers = stickerGrid(mController.get());
        assertEquals(RuntimeEnvironment.getApplication().getAssets().list("stickers").length, stickers.getAdapter().getCount());
        String picked = ((Emoticon) stickers.getAdapter().getItem(0)).getPath();
        stickers.performItemClick(stickers.getAdapter().getView(0, null, stickers), 0, 0);

        // it goes at once, as it is (no resize choice), and shows as a sticker
        waitFor("the sticker in the chat", () -> shown(fragment, FileTransferInfo.class).size() == 1);
        ChatAdapter rows = fragment.getPageAdapterFiltered(false);
        boolean stickerRow = false;
        for (int i = 0; i < rows.getCount(); i++) {
            stickerRow |= rows.getItem(i) instanceof MessageEntryFileTransferSticker;
        }
        assertTrue(stickerRow);
        FileTransferInfo sent = null;
        for (Entry e : Network.history()) {
            if (e.getData() instanceof FileTransferInfo && picked.equals(((FileTransferInfo) e.getData()).getFilePath())) sent = (FileTransferInfo) e.getData();
        }
        assertEquals(PEER, sent.getPeer().getUsername());
        assertEquals("sticker+xml", sent.getFileType().getMajortype());
    }

    @Test
    public void messagesGoAsSmsToAPeerWithoutChat() {
        Network.setCapabilities(PEER);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        BaseChatFragment fragment = openChat();

        ((EditText) mController.get().findViewById(R.id.et_chat_input_message)).setText("by sms");
        mController.get().findViewById(R.id.btn_chat_send_button).performClick();
        Network.settle();

        List<ChatMessage> shown = shown(fragment, ChatMessage.class);
        assertEquals(1, shown.size());
        assertEquals(ChatMessage.Tech.TECH_XMS, shown.get(0).getTech());
        assertEquals(ChatMessage.State.STATE_DELIVERED, shown.get(0).getState());
    }

    /** Finds a queued app dialog by id and runs the item or button with that text, as the user taps it. */
    private static void choose(String dialogId, String text) throws Exception {
        java.lang.reflect.Field q = com.calmetra.wmc.dialogs.DialogManager.class.getDeclaredField("mPriorityQueue");
        q.setAccessible(true);
        for (Object o : new ArrayList<Object>((List<?>) q.get(null))) {
            com.calmetra.wmc.dialogs.CustomDialogFragment d = (com.calmetra.wmc.dialogs.CustomDialogFragment) o;
            if (!dialogId.equals(d.getDialogParams().getDialogId())) continue;
            for (com.calmetra.wmc.dialogs.CustomDialogMenuItem item : d.getDialogParams().getItems()) {
                if (text.equals(item.getMainText())) { item.getAction().onSelection(d); return; }
            }
            for (com.calmetra.wmc.dialogs.CustomDialogMenuButton button : d.getDialogParams().getButtons()) {
                if (text.equals(button.getText())) { button.getAction().onSelection(d); return; }
            }
        }
        throw new AssertionError("no dialog " + dialogId + " with " + text);
    }

    @Test
    public void deleteAMessage() throws Exception {
        BaseChatFragment fragment = openChat();
        Network.incomingMessage(PEER, "delete me");
        Network.settle();
        assertEquals(1, shown(fragment, ChatMessage.class).size());

        ChatAdapter adapter = fragment.getPageAdapterFiltered(false);
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).getMessages() != null) position = i;
        }
        ListView list = listOf(mController.get().getWindow().getDecorView(), adapter);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        fragment.showLongClickDialog(position, 0, row, MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_UNKNOWN);
        choose("Chat options", fragment.getString(R.string.chat_dialog_delete));
        choose("Delete confirmation", fragment.getString(R.string.dialog_yes));
        Network.settle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        assertEquals(0, shown(fragment, ChatMessage.class).size());
        for (Entry e : Network.history()) {
            assertTrue(!(e.getData() instanceof ChatMessage) || !"delete me".equals(((ChatMessage) e.getData()).getContent()));
        }
    }
}
