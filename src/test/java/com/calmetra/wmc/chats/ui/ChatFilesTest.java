package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calmetra.wmc.chats.ChatsTestSupport;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.filebrowser.FileBrowserActivity;
import com.calmetra.wmc.filebrowser.FileBrowserAdapter;
import com.calmetra.wmc.filebrowser.FileBrowserFragment;
import com.calmetra.wmc.media.ui.AudioRecorderActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.closeAll;
import static com.calmetra.wmc.chats.ChatsTestSupport.pickedFile;
import static com.calmetra.wmc.chats.ChatsTestSupport.queued;
import static com.calmetra.wmc.chats.ChatsTestSupport.shownOnChatPage;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files in a one-to-one chat: an offered file rejected, a received one opened, the progress of a
 * sending one, and files picked through the share menu's browser (an image, an audio file), audio recorded in the app's recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest {

    private static int sPeers = 0;
    private final String PEER = "+35191235" + String.format("%04d", ++sPeers);
    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();
    private SingleChatActivity mChat;
    private BaseChatFragment mFragment;

    @Before
    public void setUp() {
        clientUpWithStorage();
        ActivityController<SingleChatActivity> chat = Robolectric.buildActivity(SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:" + PEER), false, false)).setup();
        mOpened.add(chat);
        Network.settle();
        mChat = chat.get();
        mFragment = (BaseChatFragment) mChat.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
    }

    @After
    public void tearDown() {
        closeAll(mOpened);
    }

    private List<FileTransferInfo> files() {
        return shownOnChatPage(mFragment, FileTransferInfo.class);
    }

    /** The conversation's row of that transfer, as the list draws it now. */
    private View row(FileTransferInfo ft) {
        ChatAdapter adapter = mFragment.getPageAdapterFiltered(false);
        for (int i = 0; i < adapter.getCount(); i++) {
            MessageEntry item = adapter.getItem(i);
            if (item == null || item.getMessages() == null) continue;
            for (Entry e : item.getMessages()) {
                if (e.getData() instanceof FileTransferInfo && ((FileTransferInfo) e.getData()).getId() == ft.getId()) {
                    return adapter.getView(i, null, new ListView(mChat));
                }
            }
        }
        throw new AssertionError("no row for transfer " + ft.getId());
    }

    private static File file(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    private FileTransferInfo offered() throws Exception {
        File offered = file(RuntimeEnvironment.getApplication().getFilesDir(), "offered.txt", "from the peer");
        Network.incomingFile(PEER, offered.getAbsolutePath(), "text/plain");
        waitFor("the offered file", () -> files().size() == 1);
        assertEquals(FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, files().get(0).getState());
        return files().get(0);
    }

    @Test
    public void anOfferedFileRejectedIsNotReceived() throws Exception {
        FileTransferInfo ft = offered();
        View row = row(ft);
        // the row as wide as the screen: Accept and Reject both get the width they ask for
        row.measure(View.MeasureSpec.makeMeasureSpec(mChat.getWindow().getDecorView().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        for (int id : new int[] {R.id.bt_file_transfer_accept, R.id.bt_file_transfer_reject}) {
            View button = row.findViewById(id);
            int shown = button.getWidth();
            button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertTrue(shown >= button.getMeasuredWidth());
        }
        row.findViewById(R.id.bt_file_transfer_reject).performClick();
        Network.settle();

        assertEquals(FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY, files().get(0).getState());
        assertTrue(!new File(files().get(0).getFilePath()).exists());
        View after = row(ft);
        assertEquals(View.GONE, after.findViewById(R.id.bt_file_transfer_accept).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.bt_file_transfer_reject).getVisibility());
    }

    @Test
    public void aReceivedFileOpensInAViewer() throws Exception {
        FileTransferInfo ft = offered();
        row(ft).findViewById(R.id.bt_file_transfer_accept).performClick();
        waitFor("the file received", () -> files().get(0).getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED);

        shadowOf(mChat).clearNextStartedActivities();
        row(ft).findViewById(R.id.iv_file_transfer_preview).performClick();
        Intent viewer = shadowOf(mChat).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(new File(files().get(0).getFilePath()).getAbsolutePath(), viewer.getData().getPath());
        assertEquals("text/plain", viewer.getType());
        assertTrue(new File(viewer.getData().getPath()).exists());
    }

    @Test
    public void aSendingFileShowsItsProgress() throws Exception {
        File notes = file(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt", "0123456789");
        mFragment.onActivityResult(5, Activity.RESULT_OK, pickedFile(notes));
        final View composed = mChat.findViewById(R.id.ll_file_transfer_preview_wrapper);
        waitFor("the file in the composer", () -> composed.getVisibility() == View.VISIBLE);
        mChat.findViewById(R.id.btn_chat_send_button).performClick();

        // the network's events one by one, up to half the file sent
        for (int i = 0; i < 200 && (files().isEmpty() || files().get(0).getState() != FileTransferInfo.State.FT_STATE_TRANSFERRING); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRING, files().get(0).getState());
        ProgressBar bar = (ProgressBar) row(files().get(0)).findViewById(R.id.pb_file_transfer_progressbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(50, bar.getProgress());

        Network.settle();
        assertEquals(FileTransferInfo.State.FT_STATE_DELIVERED, files().get(0).getState());
        assertEquals(View.GONE, row(files().get(0)).findViewById(R.id.pb_file_transfer_progressbar).getVisibility());
    }

    private static void choose(final String dialogId, String text) throws Exception {
        waitFor(dialogId, () -> queued(dialogId) != null);
        CustomDialogFragment dialog = queued(dialogId);
        for (CustomDialogMenuItem item : dialog.getDialogParams().getItems()) {
            if (text.equals(item.getMainText())) {
                item.getAction().onSelection(dialog);
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + dialogId);
    }

    /** The browser the chat started, run as the user: into the folder, the file ticked, Select. */
    private void pickInTheBrowser(String folder, String fileName) throws Exception {
        final ShadowActivity.IntentForResult toBrowser = shadowOf(mChat).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), toBrowser.intent.getComponent().getClassName());
        ActivityController<FileBrowserActivity> controller = Robolectric.buildActivity(FileBrowserActivity.class, toBrowser.intent).setup();
        mOpened.add(controller);
        final FileBrowserActivity browser = controller.get();
        final FileBrowserFragment fragment = (FileBrowserFragment) browser.getSupportFragmentManager().getFragments().get(0);
        final FileBrowserAdapter adapter = fragment.getmFileBrowserAdapter();
        waitFor("the folder " + folder, () -> position(adapter, folder) >= 0);
        browser.onLineSelectedListener(position(adapter, folder));
        waitFor("the file " + fileName, () -> position(adapter, fileName) >= 0);
        browser.onLineSelectedListener(position(adapter, fileName));
        browser.findViewById(R.id.btn_path_select).performClick();
        assertTrue(browser.isFinishing());
        shadowOf(mChat).receiveResult(toBrowser.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    private static int position(FileBrowserAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            String item = adapter.getData(i);
            if (item.equals(name) || item.replaceAll("/+$", "").endsWith(name)) return i;
        }
        return -1;
    }

    private FileTransferInfo sendComposed() throws Exception {
        ChatsTestSupport.sendComposed(mChat);
        waitFor("the file delivered", () -> files().size() == 1 && files().get(0).getState() == FileTransferInfo.State.FT_STATE_DELIVERED);
        return files().get(0);
    }

    @Test
    public void anImageFromTheGalleryIsSent() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        File picture = new File(pictures, "beach.png");
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sketch/stickers/shapes/image/star.png");
        FileOutputStream out = new FileOutputStream(picture);
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        out.close();
        in.close();

        mFragment.getFileTransferController().createShareDialog(mFragment.getShareFilter());
        choose("File transfer options", mChat.getString(R.string.chat_share_gallery));
        pickInTheBrowser("Pictures", "beach.png");

        FileTransferInfo sent = sendComposed();
        assertEquals("beach.png", new File(sent.getFilePath()).getName());
        assertEquals("image", sent.getFileType().getMajortype());
    }

    @Test
    public void anAudioFileIsSent() throws Exception {
        file(new File(Environment.getExternalStorageDirectory(), "Music"), "song.mp3", "not really music");

        // a chat (not SMS) conversation offers audio files
        assertTrue(!mFragment.getSmsMode());
        mFragment.getFileTransferController().createShareDialog(mFragment.getShareFilter());
        choose("File transfer options", mChat.getString(R.string.chat_share_audio_file));
        choose("File transfer audio", mChat.getString(R.string.chat_share_audio_pick_sound));
        pickInTheBrowser("Music", "song.mp3");

        FileTransferInfo sent = sendComposed();
        assertEquals("song.mp3", new File(sent.getFilePath()).getName());
        assertEquals("audio", sent.getFileType().getMajortype());
    }

    @Test
    public void aRecordedAudioIsSent() throws Exception {
        mFragment.getFileTransferController().createShareDialog(mFragment.getShareFilter());
        choose("File transfer options", mChat.getString(R.string.chat_share_audio));
        ShadowActivity.IntentForResult toRecorder = shadowOf(mChat).getNextStartedActivityForResult();
        assertEquals(AudioRecorderActivity.class.getName(), toRecorder.intent.getComponent().getClassName());

        // the recorder as the user runs it: record, stop, Done
        ActivityController<AudioRecorderActivity> controller = Robolectric.buildActivity(AudioRecorderActivity.class, toRecorder.intent).setup();
        mOpened.add(controller);
        AudioRecorderActivity recorder = controller.get();
        recorder.findViewById(R.id.ll_rec_button).performClick();
        Network.settle();
        recorder.findViewById(R.id.ll_rec_button).performClick();
        Network.settle();
        ActionBar top = (ActionBar) recorder.findViewById(R.id.ab_actionbar_top);
        top.getActionView(1).findViewById(R.id.btn_actionbar_item).performClick();
        assertTrue(recorder.isFinishing());
        shadowOf(mChat).receiveResult(toRecorder.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        FileTransferInfo sent = sendComposed();
        assertTrue(sent.getFilePath().endsWith(".ogg"));
        assertEquals("audio", sent.getFileType().getMajortype());
    }
}
