package com.calmetra.wmc.sketch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.sketch.ui.SavePicture;
import com.calmetra.wmc.sketch.ui.Sketch;
import com.calmetra.wmc.utils.IntentCreator;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.choose;
import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.closeAll;
import static com.calmetra.wmc.chats.ChatsTestSupport.dropCapabilitiesManager;
import static com.calmetra.wmc.chats.ChatsTestSupport.pickedFile;
import static com.calmetra.wmc.chats.ChatsTestSupport.queued;
import static com.calmetra.wmc.chats.ChatsTestSupport.sendComposed;
import static com.calmetra.wmc.chats.ChatsTestSupport.shownOnChatPage;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo edited with an effect (sepia) is saved and handed back to the chat, which sends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoEffectToChatTest.BitmapCopies.class)
public class PhotoEffectToChatTest {

    /**
     * Robolectric's bitmaps hand back the source itself for a whole-bitmap createBitmap; Android
     * does so only for an immutable source and draws a mutable one into a new mutable bitmap (SavePicture relies on it).
     */
    @Implements(android.graphics.Bitmap.class)
    public static class BitmapCopies extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, android.graphics.Matrix m, boolean filter) {
            if (src.isMutable() && x == 0 && y == 0 && width == src.getWidth() && height == src.getHeight()
                    && (m == null || m.isIdentity())) {
                return src.copy(src.getConfig(), true);
            }
            return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, m, filter);
        }
    }

    /** A plain red photo in the app's files, as the editor is opened on. */
    static File redPhoto() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return photo;
    }

    private static final String PEER = "+351912340201";
    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        dropCapabilitiesManager();
        clientUpWithStorage();
    }

    @After
    public void tearDown() {
        closeAll(mOpened);
        dropCapabilitiesManager();
    }

    @Test
    public void photoWithAnEffectIsSavedAndSentInTheChat() throws Exception {
        File photo = redPhoto();

        ActivityController<SingleChatActivity> chat = Robolectric.buildActivity(SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:" + PEER), false, false)).setup();
        mOpened.add(chat);
        Network.settle();
        BaseChatFragment fragment = (BaseChatFragment) chat.get().getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);

        // the share menu's Sketch on an image: the photo picked in the file browser opens in the editor,
        // its Filter button opens the effects list, and the sepia effect is picked there
        fragment.getFileTransferController().createShareDialog(fragment.getShareFilter());
        choose("File transfer options", chat.get().getString(R.string.chat_share_sketch));
        choose("File transfer sketch", chat.get().getString(R.string.chat_share_sketch_image));
        ShadowActivity.IntentForResult toBrowser = shadowOf(chat.get()).getNextStartedActivityForResult();
        shadowOf(chat.get()).receiveResult(toBrowser.intent, Activity.RESULT_OK, pickedFile(photo));
        ShadowActivity.IntentForResult toEditor = shadowOf(chat.get()).getNextStartedActivityForResult();
        assertEquals(Sketch.class.getName(), toEditor.intent.getComponent().getClassName());
        // the editor fills its toolbox lists on the main thread while it starts; as on a phone, they are
        // filled before its first frame is laid out (a list filled later off the main thread would be refused)
        ActivityController<Sketch> editor = Robolectric.buildActivity(Sketch.class, toEditor.intent).create();
        mOpened.add(editor);
        final Sketch sketch = editor.get();
        final AdapterView<?> lastList = (AdapterView<?>) sketch.findViewById(R.id.hlv_balloons_list).findViewById(R.id.hlv_list_objects);
        waitFor("the toolbox lists filled", () -> lastList.getAdapter() != null && lastList.getChildCount() == lastList.getAdapter().getCount()
                && lastList.isLayoutRequested());
        Thread.sleep(100);
        editor.start().postCreate(null).resume().visible().windowFocusChanged(true);
        final GPUImageView preview = (GPUImageView) sketch.findViewById(R.id.gpuimage_preview);
        waitFor("the photo in the preview", () -> preview.getDrawable() != null);
        final AdapterView<?> effects = (AdapterView<?>) sketch.findViewById(R.id.hlv_photo_filters).findViewById(R.id.hlv_list_objects);
        waitFor("the effects listed", () -> effects.getAdapter() != null);
        sketch.findViewById(R.id.imageButtonFilters).performClick();
        assertEquals(View.VISIBLE, sketch.findViewById(R.id.hlv_photo_filters).getVisibility());
        effects.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.getFilter() instanceof GPUImageSepiaFilter);

        // saved: the editor hands the layers to SavePicture, which stores the picture and returns it
        sketch.onClickSave();
        final ShadowActivity shadowSketch = shadowOf(sketch);
        final ShadowActivity.IntentForResult[] save = new ShadowActivity.IntentForResult[1];
        waitFor("the picture handed to be saved", () -> (save[0] = shadowSketch.getNextStartedActivityForResult()) != null);
        assertEquals(19, save[0].requestCode);
        ActivityController<SavePicture> saving = Robolectric.buildActivity(SavePicture.class, save[0].intent).setup();
        mOpened.add(saving);
        final SavePicture saver = saving.get();
        waitFor("the picture saved", () -> saver.isFinishing());
        Intent saved = shadowOf(saver).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(saver).getResultCode());
        String path = saved.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH");
        assertNotNull(path);
        assertTrue(new File(path).length() > 0);

        shadowSketch.receiveResult(save[0].intent, Activity.RESULT_OK, saved);
        assertTrue(sketch.isFinishing());
        Intent edited = shadowSketch.getResultIntent();

        // back in the chat: a size is picked for the picture, and it goes out as a file
        shadowOf(chat.get()).receiveResult(toEditor.intent, Activity.RESULT_OK, edited);
        waitFor("the sizes offered", () -> queued("File size allowed") != null);
        CustomDialogFragment sizes = queued("File size allowed");
        sizes.getDialogParams().getItems().get(0).getAction().onSelection(sizes);
        sendComposed(chat.get());

        List<FileTransferInfo> sent = shownOnChatPage(fragment, FileTransferInfo.class);
        assertEquals(1, sent.size());
        assertEquals(new File(path).getName(), new File(sent.get(0).getFilePath()).getName());
        assertEquals(FileTransferInfo.State.FT_STATE_DELIVERED, sent.get(0).getState());
    }
}
