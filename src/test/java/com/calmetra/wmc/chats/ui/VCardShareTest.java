package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.sendComposed;
import static com.calmetra.wmc.chats.ChatsTestSupport.shownOnChatPage;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat's "Vcard" share: a contact picked from the address book is shown field by field, and the
 * fields ticked go to the peer as a vCard file.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardShareTest {

    private static final String PEER = "+351912000071";

    private ActivityController<SingleChatActivity> mChat;

    @Before
    public void setUp() {
        clientUpWithStorage();
    }

    @After
    public void tearDown() {
        if (mChat != null && !mChat.get().isDestroyed()) mChat.pause().stop().destroy();
        Network.settle();
        ContactsTestSupport.drainBackgroundLoopers();
    }

    @SuppressWarnings("unchecked")
    private static List<CustomDialogFragment> dialogs() throws Exception {
        Field q = DialogManager.class.getDeclaredField("mPriorityQueue");
        q.setAccessible(true);
        return new ArrayList<CustomDialogFragment>((List<CustomDialogFragment>) q.get(null));
    }

    /** The queued app dialog with this id that was not there before. */
    private static CustomDialogFragment newDialog(List<CustomDialogFragment> before, String id) throws Exception {
        for (CustomDialogFragment d : dialogs()) {
            if (!before.contains(d) && id.equals(d.getDialogParams().getDialogId())) return d;
        }
        return null;
    }

    private static View rowShowing(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.tv_data)).getText().toString())) return row;
        }
        throw new AssertionError("no row showing " + text);
    }

    @Test
    public void aPickedContactsTickedFieldsGoAsAVCard() throws Exception {
        ContactsProviderStandIn.install();
        long id = ContactsProviderStandIn.addContact(RuntimeEnvironment.getApplication(), "Ann", "Lee", "+351933333333");
        ContactManager.invalidateInstance();
        waitFor("the contact cached", () -> !ContactManager.getInstance().getCachedContactsByNumber("+351933333333").isEmpty());
        Contact ann = ContactManager.getInstance().getCachedContactsByNumber("+351933333333").iterator().next();
        assertEquals(id, ann.getId());

        Intent open = IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:" + PEER), false, false);
        mChat = Robolectric.buildActivity(SingleChatActivity.class, open).setup();
        Network.settle();
        SingleChatActivity activity = mChat.get();
        final BaseChatFragment fragment = (BaseChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);

        // the action bar's share action, then "Vcard" in its menu: the address book opens to pick a contact
        final List<CustomDialogFragment> before = dialogs();
        fragment.getFileTransferController().createShareDialog(fragment.getShareFilter());
        CustomDialogFragment menu = newDialog(before, "File transfer options");
        CustomDialogMenuItem vcard = null;
        for (CustomDialogMenuItem item : menu.getDialogParams().getItems()) {
            if (activity.getString(R.string.chat_share_vcard).equals(item.getMainText())) vcard = item;
        }
        vcard.getAction().onSelection(menu);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("pt.vodafone.ephoneonenet.intent.action.PICK_CONTACT", picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, IntentCreator.Contacts.contactPickerResult(ann));

        // the contact's fields, one row each, to tick
        waitFor("the fields to choose", () -> newDialog(before, "Field selection VCard") != null);
        CustomDialogFragment fields = newDialog(before, "Field selection VCard");
        ViewGroup rows = (ViewGroup) fields.getDialogParams().getExternalView();
        ((CheckBox) rowShowing(rows, "Ann Lee").findViewById(R.id.cb_select)).setChecked(true);
        ((CheckBox) rowShowing(rows, "+351933333333").findViewById(R.id.cb_select)).setChecked(true);
        for (CustomDialogMenuButton button : fields.getDialogParams().getButtons()) {
            if (activity.getString(R.string.share_vcard_share).equals(button.getText())) button.getAction().onSelection(fields);
        }

        // it waits in the composer's preview until Send
        sendComposed(activity);

        List<FileTransferInfo> sent = shownOnChatPage(fragment, FileTransferInfo.class);
        assertEquals(1, sent.size());
        assertEquals(PEER, sent.get(0).getPeer().getUsername());
        assertEquals(FileTransferInfo.State.FT_STATE_DELIVERED, sent.get(0).getState());
        String card = new String(Files.readAllBytes(new File(sent.get(0).getFilePath()).toPath()), "UTF-8");
        assertTrue(card, card.startsWith("BEGIN:VCARD") && card.contains("Ann") && card.contains("TEL;TYPE=CELL:+351933333333"));
        assertFalse(card, card.contains("PHOTO"));
    }
}
