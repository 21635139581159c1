package com.calmetra.wmc.chats.ui;

import android.content.Intent;
import android.widget.GridView;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.calmetra.wmc.components.Emoticon;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.dropCapabilitiesManager;
import static com.calmetra.wmc.chats.ChatsTestSupport.stickerGrid;
import static com.calmetra.wmc.chats.ChatsTestSupport.stickersCopiedAgain;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new-message composer as the recent list opens it: recipients typed and a text sent start a
 * group chat whose first message reaches the network, and the conversation opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposerTest {

    private ActivityController<MessageComposerActivity> mController;

    @Before
    public void setUp() {
        dropCapabilitiesManager();
        clientUpWithStorage();
    }

    @After
    public void tearDown() {
        if (mController != null && !mController.get().isDestroyed()) mController.pause().stop().destroy();
        Network.settle();
        dropCapabilitiesManager();
    }

    @Test
    public void composedMessageToTwoRecipientsStartsTheGroup() {
        mController = Robolectric.buildActivity(MessageComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageComposerActivity.class)).setup();
        Network.settle();
        MessageComposerActivity activity = mController.get();

        EditText recipients = (EditText) activity.findViewById(R.id.et_contact_recipients);
        recipients.append("912345671; ");
        Network.settle();
        recipients.append("912345672; ");
        Network.settle();
        ((EditText) activity.findViewById(R.id.et_chat_input_message)).setText("hello both");
        activity.findViewById(R.id.btn_chat_send_button).performClick();
        Network.settle();

        List<GroupChatMessage> sent = new ArrayList<GroupChatMessage>();
        for (Entry e : Network.history()) {
            if (e.getData() instanceof GroupChatMessage) sent.add((GroupChatMessage) e.getData());
        }
        assertEquals(1, sent.size());
        assertEquals("hello both", sent.get(0).getContent());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(GroupChatActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aRepeatedNumberIsDroppedAndTheNextKeepsItsChip() {
        mController = Robolectric.buildActivity(MessageComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageComposerActivity.class)).setup();
        Network.settle();
        EditText recipients = (EditText) mController.get().findViewById(R.id.et_contact_recipients);
        recipients.append("912345671; 912345671; 912345672; ");
        Network.settle();

        Editable text = recipients.getText();
        List<String> chips = new ArrayList<String>();
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            chips.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertEquals(3, chips.size());
        assertEquals("912345671;", chips.get(1).trim());
        assertEquals("912345672;", chips.get(2).trim());
    }

    @Test
    public void aStickerPickedForOneRecipientGoesToIt() throws Exception {
        stickersCopiedAgain();
        mController = Robolectric.buildActivity(MessageComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageComposerActivity.class)).setup();
        Network.settle();
        MessageComposerActivity activity = mController.get();
        ((EditText) activity.findViewById(R.id.et_contact_recipients)).append("912345673; ");
        Network.settle();

        GridView stickers = stickerGrid(activity);
        final String picked = ((Emoticon) stickers.getAdapter().getItem(0)).getPath();
        stickers.performItemClick(stickers.getAdapter().getView(0, null, stickers), 0, 0);

        waitFor("the sticker on the network", () -> {
            for (Entry e : Network.history()) {
                if (e.getData() instanceof FileTransferInfo && picked.equals(((FileTransferInfo) e.getData()).getFilePath())) return true;
            }
            return false;
        });
    }
}
