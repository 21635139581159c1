package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.IntentCreator;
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
import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.dropCapabilitiesManager;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A background picked from the gallery for one conversation is stored for it and shown again when
 * the conversation reopens; another conversation keeps none.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBackgroundTest {

    private static final String PEER = "+351912340101";
    private static final String OTHER = "+351912340102";
    private final List<ActivityController<SingleChatActivity>> mOpened = new ArrayList<ActivityController<SingleChatActivity>>();

    @Before
    public void setUp() {
        dropCapabilitiesManager();
        clientUpWithStorage();
    }

    @After
    public void tearDown() {
        for (ActivityController<SingleChatActivity> c : mOpened) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        Network.settle();
        dropCapabilitiesManager();
    }

    private SingleChatActivity open(String peer) {
        ActivityController<SingleChatActivity> c = Robolectric.buildActivity(SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:" + peer), false, false)).setup();
        mOpened.add(c);
        Network.settle();
        return c.get();
    }

    private static void close(SingleChatActivity activity, List<ActivityController<SingleChatActivity>> opened) {
        for (ActivityController<SingleChatActivity> c : opened) {
            if (c.get() == activity) c.pause().stop().destroy();
        }
        Network.settle();
    }

    /** Runs the item with that text of the queued app dialog with that id, as the user taps it. */
    private static void choose(String dialogId, String text) throws Exception {
        java.lang.reflect.Field q = DialogManager.class.getDeclaredField("mPriorityQueue");
        q.setAccessible(true);
        for (Object o : new ArrayList<Object>((List<?>) q.get(null))) {
            CustomDialogFragment d = (CustomDialogFragment) o;
            if (!dialogId.equals(d.getDialogParams().getDialogId())) continue;
            for (CustomDialogMenuItem item : d.getDialogParams().getItems()) {
                if (text.equals(item.getMainText())) { item.getAction().onSelection(d); return; }
            }
        }
        throw new AssertionError("no dialog " + dialogId + " with " + text);
    }

    @Test
    public void pickedBackgroundIsKeptForTheConversation() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wall.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        SingleChatActivity chat = open(PEER);
        BaseChatFragment fragment = (BaseChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
        assertNull(((ImageView) chat.findViewById(R.id.iv_chat_background)).getDrawable());
        // overflow "change background" -> pick an image: the gallery answers with the picture
        fragment.showBackgroundSelectionDialog();
        choose("Chat background", chat.getString(R.string.dialog_chat_background_select_image));
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Network.settle();
        choose("Background default image", chat.getString(R.string.dialog_chat_this_conversation_only));
        Network.settle();
        assertNotNull(((ImageView) chat.findViewById(R.id.iv_chat_background)).getDrawable());
        close(chat, mOpened);

        SingleChatActivity again = open(PEER);
        assertNotNull(((ImageView) again.findViewById(R.id.iv_chat_background)).getDrawable());
        close(again, mOpened);

        SingleChatActivity other = open(OTHER);
        assertNull(((ImageView) other.findViewById(R.id.iv_chat_background)).getDrawable());
    }
}
