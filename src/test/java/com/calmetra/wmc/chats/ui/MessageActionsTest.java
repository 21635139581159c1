package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.chats.ChatsTestSupport;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatInfo;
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
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.choose;
import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.closeAll;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the user does with messages and conversations: copy a message's text, forward it to
 * another conversation, delete a conversation and leave a group from the Recent list, delete several
 * conversations in the Recent list's delete mode.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    private static final String PHONE_NUMBER = "pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER";
    private static int sRun = 0;
    /** Peers of this test's own: the app keeps its running state between tests. */
    private final String PEER = "+35193456" + String.format("%04d", ++sRun);
    private final String OTHER = "+35193457" + String.format("%04d", sRun);
    private final String THIRD = "+35193458" + String.format("%04d", sRun);

    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        clientUpWithStorage();
    }

    @After
    public void tearDown() {
        closeAll(mOpened);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        mOpened.add(c);
        Network.settle();
        return c.get();
    }

    /** Long-presses the balloon text showing this text, as the user does to get its options. */
    private static void longPress(Activity activity, BaseChatFragment fragment, String text) {
        ListView list = ChatsTestSupport.listOf(activity.getWindow().getDecorView(), fragment.getPageAdapterFiltered(false));
        TextView shown = ChatsTestSupport.text(list, text);
        assertNotNull("no balloon showing " + text, shown);
        shown.performLongClick();
    }

    @Test
    public void aMessageIsCopiedAndForwardedToAnotherConversation() {
        SingleChatActivity chat = open(SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), Network.uri(PEER), false, false));
        BaseChatFragment fragment = (BaseChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
        Network.incomingMessage(PEER, "meet at noon");
        Network.settle();

        longPress(chat, fragment, "meet at noon");
        choose("Chat options", chat.getString(R.string.chat_dialog_copy_text));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("meet at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(chat, fragment, "meet at noon");
        choose("Chat options", chat.getString(R.string.chat_dialog_forward));
        // a number is picked for it: a contact whose capabilities the app knows, as the picker's list has them
        CapabilitiesManager.getInstance().retrieveCapabilities(Network.uri(OTHER), true, null);
        Network.settle();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PHONE_NUMBER, Network.uri(OTHER)));
        Intent forwarded = null;
        for (Intent next; (next = shadowOf(chat).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && SingleChatActivity.class.getName().equals(next.getComponent().getClassName())) forwarded = next;
        }
        assertNotNull("no conversation opened for the forward", forwarded);
        assertEquals(OTHER, ((URI) forwarded.getSerializableExtra(PHONE_NUMBER)).getUsername());

        // the forward opens the conversation as SMS (the text is left to send), and the app sends SMS
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        SingleChatActivity other = open(SingleChatActivity.class, forwarded);
        EditText input = (EditText) other.findViewById(R.id.et_chat_input_message);
        assertEquals("meet at noon", input.getText().toString());
        other.findViewById(R.id.btn_chat_send_button).performClick();
        Network.settle();
        boolean sent = false;
        for (Entry e : Network.history()) {
            if (e.getData() instanceof ChatMessage) {
                ChatMessage m = (ChatMessage) e.getData();
                sent |= !m.getIncoming() && OTHER.equals(m.getPeer().getUsername()) && "meet at noon".equals(m.getContent());
            }
        }
        assertTrue("the forwarded text was not sent to " + OTHER, sent);
    }

    @Test
    public void aMessageIsCopiedFromItsRowWithNoMessagePicked() {
        SingleChatActivity chat = open(SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), Network.uri(PEER), false, false));
        BaseChatFragment fragment = (BaseChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
        Network.incomingMessage(PEER, "call me later");
        Network.settle();

        ChatAdapter adapter = fragment.getPageAdapterFiltered(false);
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            MessageEntry item = adapter.getItem(i);
            if (item != null && item.getMessages() != null && !item.getMessages().isEmpty()
                    && item.getMessages().get(0).getData() instanceof ChatMessage) position = i;
        }
        assertTrue(position >= 0);
        fragment.showLongClickDialog(position, -1, adapter.getView(position, null, new ListView(chat)),
                MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_UNKNOWN);
        choose("Chat options", chat.getString(R.string.chat_dialog_copy_text));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("call me later", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static int row(ChatListFragment chats, URI peer) {
        ChatListAdapter adapter = chats.getCurrentPageFragment().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            RecentEntry entry = adapter.getItem(i);
            if (entry.getPeer() != null && peer.getUsername().equals(entry.getPeer().getUsername())) return i;
        }
        return -1;
    }

    private static void longPressRow(ChatListFragment chats, URI peer) {
        int row = row(chats, peer);
        assertTrue("no row for " + peer, row >= 0);
        ListView list = new ListView(chats.getActivity());
        chats.onItemLongClick(list, chats.getCurrentPageFragment().getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void aConversationIsDeletedAndAGroupLeftFromTheList() {
        Network.incomingMessage(PEER, "old news");
        final GroupChatInfo group = Network.incomingGroupChat("Club", OTHER, "+351936660001");
        Network.incomingGroupMessage(group.getUri(), OTHER, "welcome");
        Network.settle();

        TabNavActivity home = open(TabNavActivity.class, IntentCreator.Base.createRecentTabIntent(RuntimeEnvironment.getApplication()));
        RecentFragment recent = (RecentFragment) home.getSupportFragmentManager().findFragmentByTag("Recent");
        final ChatListFragment chats = (ChatListFragment) recent.getChildFragmentManager().findFragmentById(R.id.fl_chat_list_fragment);
        final URI peer = Network.uri(PEER);
        waitFor("both conversations listed", () -> row(chats, peer) >= 0 && row(chats, group.getUri()) >= 0);

        longPressRow(chats, peer);
        choose("Contact options", home.getString(R.string.chat_list_dialog_delete));
        choose("Delete group chat", home.getString(R.string.dialog_continue));
        waitFor("the conversation gone from the list", () -> row(chats, peer) < 0);
        for (Entry e : Network.history()) {
            assertTrue("history still holds " + e.getData(), e.getPeer() == null || !PEER.equals(e.getPeer().getUsername()));
        }

        longPressRow(chats, group.getUri());
        choose("Contact options", home.getString(R.string.chat_list_dialog_leave));
        choose("Leave group chat", home.getString(R.string.dialog_continue));
        waitFor("the group left", () -> group.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED);
    }

    @Test
    public void aGroupIsLeftFromItsScreen() {
        final GroupChatInfo group = Network.incomingGroupChat("Band", OTHER, "+351936660002");
        Network.settle();
        final GroupChatActivity chat = open(GroupChatActivity.class, IntentCreator.Chat.openGroupChat(RuntimeEnvironment.getApplication(), group));
        chat.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        choose("Action bar actions", chat.getString(R.string.group_chat_leave_group));
        waitFor("the group left and its input closed", () -> group.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED
                && !chat.findViewById(R.id.et_chat_input_message).isEnabled());
    }

    /** Taps the action bar button of the action that passes the test (the view holding it that takes the tap). */
    private static boolean tapAction(View view, Predicate<Object> action) {
        if (action.test(view.getTag()) && view.hasOnClickListeners()) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapAction(((ViewGroup) view).getChildAt(i), action)) return true;
            }
        }
        return false;
    }

    /** The delete box the conversation's row shows, as the list binds it. */
    private static View deleteBox(ChatListFragment chats, URI peer) {
        int row = row(chats, peer);
        assertTrue("no row for " + peer, row >= 0);
        ListView list = new ListView(chats.getActivity());
        return chats.getCurrentPageFragment().getAdapter().getView(row, null, list).findViewById(R.id.cb_delete);
    }

    private static boolean inHistory(String... peers) {
        for (Entry e : Network.history()) {
            for (String peer : peers) {
                if (e.getPeer() != null && peer.equals(e.getPeer().getUsername())) return true;
            }
        }
        return false;
    }

    @Test
    public void severalConversationsAreDeletedInTheListsDeleteMode() {
        Network.incomingMessage(PEER, "first");
        Network.incomingMessage(OTHER, "second");
        Network.incomingMessage(THIRD, "third");
        Network.settle();

        TabNavActivity home = open(TabNavActivity.class, IntentCreator.Base.createRecentTabIntent(RuntimeEnvironment.getApplication()));
        final RecentFragment recent = (RecentFragment) home.getSupportFragmentManager().findFragmentByTag("Recent");
        final ChatListFragment chats = (ChatListFragment) recent.getChildFragmentManager().findFragmentById(R.id.fl_chat_list_fragment);
        final URI peer = Network.uri(PEER);
        final URI other = Network.uri(OTHER);
        final URI third = Network.uri(THIRD);
        waitFor("the conversations listed", () -> row(chats, peer) >= 0 && row(chats, other) >= 0 && row(chats, third) >= 0);
        assertEquals(View.GONE, deleteBox(chats, peer).getVisibility());

        // the list's edit action enters the delete mode; a tick on a row's box deletes its conversation
        View bar = recent.getView().findViewById(R.id.ab_actionbar);
        final Object edit = ReflectionHelpers.getField(recent, "mEditIAction");
        assertTrue(tapAction(bar, tag -> tag == edit));
        assertTrue(recent.isDeleteMultipleActive());
        deleteBox(chats, peer).performClick();
        deleteBox(chats, other).performClick();
        waitFor("the ticked conversations gone from the list and history",
                () -> row(chats, peer) < 0 && row(chats, other) < 0 && !inHistory(PEER, OTHER));
        assertTrue(row(chats, third) >= 0);
        assertTrue(inHistory(THIRD));

        // Cancel leaves the mode: the rows hide their boxes again, the list keeps its action bar
        final String cancel = home.getString(R.string.cancel);
        assertTrue(tapAction(bar, tag -> tag instanceof ITextAction && cancel.equals(((ITextAction) tag).getActionText())));
        assertFalse(recent.isDeleteMultipleActive());
        assertEquals(View.GONE, deleteBox(chats, third).getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
