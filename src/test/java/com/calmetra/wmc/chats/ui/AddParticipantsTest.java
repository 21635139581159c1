package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatParticipant;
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

import java.util.HashSet;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group's participants screen: "+" picks contacts who chat, they are invited and show among
 * the participants.
 */
@RunWith(RobolectricTestRunner.class)
public class AddParticipantsTest {

    private static final String NEWCOMER = "+351937770001";

    private ActivityController<ChatParticipantsActivity> mScreen;

    @Before
    public void setUp() {
        clientUpWithStorage();
    }

    @After
    public void tearDown() {
        if (mScreen != null && !mScreen.get().isDestroyed()) mScreen.pause().stop().destroy();
        Network.settle();
        ContactsTestSupport.drainBackgroundLoopers();
    }

    private static boolean shows(GridView grid, String number) {
        ChatParticipantsAdapter adapter = (ChatParticipantsAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            GroupChatParticipant p = adapter.getItem(i);
            if (p != null && number.equals(p.getUri().getUsername())) return true;
        }
        return false;
    }

    @Test
    public void anAddedContactJoinsTheParticipants() {
        // a contact in the address book who chats (the app knows their capabilities)
        ContactsProviderStandIn.install();
        ContactsProviderStandIn.addContact(RuntimeEnvironment.getApplication(), "Bo", "Ray", NEWCOMER);
        ContactManager.invalidateInstance();
        waitFor("the contact cached", () -> !ContactManager.getInstance().getCachedContactsByNumber(NEWCOMER).isEmpty());
        CapabilitiesManager.getInstance().retrieveCapabilities(Network.uri(NEWCOMER), true, null);

        final GroupChatInfo group = Network.incomingGroupChat("Crew", "+351937770002", "+351937770003");
        Network.settle();
        mScreen = Robolectric.buildActivity(ChatParticipantsActivity.class,
                IntentCreator.Chat.openParticipants(RuntimeEnvironment.getApplication(), group.getUri())).setup();
        final ChatParticipantsActivity screen = mScreen.get();
        final GridView grid = (GridView) screen.findViewById(R.id.gv_chat_participants);
        waitFor("the participants and the add button", () -> grid.getAdapter() != null
                && ((ChatParticipantsAdapter) grid.getAdapter()).isAddButton(grid.getAdapter().getCount() - 1));

        int add = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        HashSet<URI> picked = new HashSet<URI>();
        picked.add(Network.uri(NEWCOMER));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", picked));

        waitFor("the newcomer among the participants", () -> shows(grid, NEWCOMER));
        assertTrue(shows(grid, "+351937770002"));
    }
}
