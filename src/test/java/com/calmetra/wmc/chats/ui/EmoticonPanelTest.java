package com.calmetra.wmc.chats.ui;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.EmoticonGridPageFragment;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.ChatMessage;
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

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat's emoticon panel: the button opens it (with the stickers in a chat conversation), an
 * emoticon tapped goes into the message, and the message goes with it.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoticonPanelTest {

    private static final String PEER = "+351912360001";
    private ActivityController<SingleChatActivity> mController;

    @Before
    public void setUp() {
        clientUpWithStorage();
    }

    @After
    public void tearDown() {
        if (mController != null && !mController.get().isDestroyed()) mController.pause().stop().destroy();
        Network.settle();
    }

    @Test
    public void anEmoticonTappedGoesIntoTheMessage() {
        mController = Robolectric.buildActivity(SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:" + PEER), false, false)).setup();
        Network.settle();
        SingleChatActivity chat = mController.get();
        EditText input = (EditText) chat.findViewById(R.id.et_chat_input_message);
        input.setText("hi ");
        input.setSelection(3);

        chat.findViewById(R.id.btn_chat_emoticons_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.eg_emoticons_grid).getVisibility());
        // a chat (not SMS) conversation offers the stickers too
        BaseChatFragment fragment = (BaseChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
        assertTrue(!fragment.getSmsMode());
        assertTrue(EmoticonGrid.areStickersEnabled());

        // the first page after the recent ones
        GridView page = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof EmoticonGridPageFragment && ((EmoticonGridPageFragment) f).getPosition() == 1) page = (GridView) f.getView();
        }
        assertNotNull(page);
        Emoticon emoticon = (Emoticon) page.getAdapter().getItem(0);
        page.performItemClick(page.getAdapter().getView(0, null, page), 0, 0);
        String expression = emoticon.getExpressions()[0];
        assertEquals("hi " + expression, input.getText().toString());

        chat.findViewById(R.id.btn_chat_send_button).performClick();
        Network.settle();
        boolean sent = false;
        for (com.dortatra.wcl.Entry e : Network.history()) {
            if (e.getData() instanceof ChatMessage) sent |= ("hi " + expression).equals(((ChatMessage) e.getData()).getContent());
        }
        assertTrue(sent);
    }
}
