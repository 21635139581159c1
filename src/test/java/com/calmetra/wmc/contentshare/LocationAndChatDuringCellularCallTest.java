package com.calmetra.wmc.contentshare;

import static com.calmetra.wmc.chats.ChatsTestSupport.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.calls.ui.CallsCsDialog;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.contentshare.ui.CallsContentShareActivity;
import com.calmetra.wmc.contentshare.ui.CallsLocationFragment;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.storage.StorageManager;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.standin.CallsNetwork;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/** Location during a cellular call: offered by the peer (accepted, or met by a lack of space) and shared with it; and the call's chat. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class LocationAndChatDuringCellularCallTest {

    private static final String PEER = "912345678";

    private ServiceController<JoynService> service;
    private ActivityController<CallsContentShareActivity> screen;

    /** The app's service is up, a cellular call with the peer is on and the call's share pop-up shows. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        service = CellularCalls.startService();
        CellularCalls.front(CellularCalls.IN_CALL_SCREEN);
        CellularCalls.start(PEER);
        CellularCalls.waitFor("share pop-up shown", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof CallsCsDialog && ((CallsCsDialog) d).isDialogVisible();
        });
    }

    @After
    public void tearDown() throws Exception {
        CellularCalls.end(PEER);
        if (screen != null) screen.pause().stop().destroy();
        service.destroy();
    }

    /** The share screens the app has started so far. */
    private static List<Intent> startedShareScreens() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (CallsContentShareActivity.class.getName().equals(i.getComponent().getClassName())) started.add(i);
        }
        return started;
    }

    /** Presses a button of a queued app dialog, shown first on the activity as the app's dialog manager shows it. */
    private static void press(FragmentActivity on, String dialogId, String button) throws Exception {
        CustomDialogFragment d = queued(dialogId);
        assertNotNull("no dialog " + dialogId, d);
        if (!d.isAdded()) {
            d.show(on.getSupportFragmentManager(), dialogId);
            on.getSupportFragmentManager().executePendingTransactions();
        }
        for (CustomDialogMenuButton b : d.getDialogParams().getButtons()) {
            if (button.equals(b.getText())) {
                b.getAction().onSelection(d);
                return;
            }
        }
        throw new AssertionError("no button " + button + " on " + dialogId);
    }

    @Test
    public void offeredLocationIsAskedOnceAndShownWhenAccepted() throws Exception {
        // room on the phone's storage
        ShadowStatFs.registerStats(StorageManager.getInstance().getExternalDirPath(), 1000, 1000, 1000);
        Location offered = CallsNetwork.incomingLocationShare(PEER, 38.72, -9.14, 300);
        List<Intent> started = new ArrayList<>();
        CellularCalls.waitFor("share screen started", () -> {
            started.addAll(startedShareScreens());
            return !started.isEmpty();
        });
        Network.settle();
        started.addAll(startedShareScreens());
        assertEquals("share screens started: " + started, 1, started.size());
        Intent share = started.get(0);
        assertEquals(offered.getId(), share.getIntExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARE_ID", -1));
        assertEquals(ContentShareUtils.ContentShareType.LOCATION, share.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_TYPE"));
        assertEquals(ContentShareUtils.ContentShareDirection.INCOMING, share.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_DIRECTION"));

        // the share screen comes to the front and asks; the location is accepted and shown
        CellularCalls.front(CallsContentShareActivity.class.getName());
        screen = Robolectric.buildActivity(CallsContentShareActivity.class, share).setup();
        CellularCalls.waitFor("asked to accept", () -> queued("Accept incoming location share") != null);
        press(screen.get(), "Accept incoming location share", screen.get().getString(R.string.dialog_accept));
        View location = screen.get().findViewById(R.id.fr_location);
        CellularCalls.waitFor("location shown", () -> offered.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                && location.isShown());
    }

    @Test
    public void offeredLocationWithNoRoomLeftAsksFirst() throws Exception {
        // the phone's storage is full (no free blocks)
        ShadowStatFs.registerStats(StorageManager.getInstance().getExternalDirPath(), 1000, 0, 0);
        Location offered = CallsNetwork.incomingLocationShare(PEER, 38.72, -9.14, 300);
        CellularCalls.waitFor("low space told", () -> queued("No space available") != null);
        assertTrue(startedShareScreens().isEmpty());

        // room made, Continue: the location is taken
        ShadowStatFs.registerStats(StorageManager.getInstance().getExternalDirPath(), 1000, 1000, 1000);
        CustomDialogFragment lowSpace = queued("No space available");
        for (CustomDialogMenuButton b : lowSpace.getDialogParams().getButtons()) {
            if (RuntimeEnvironment.getApplication().getString(R.string.dialog_continue).equals(b.getText())) b.getAction().onSelection(lowSpace);
        }
        CellularCalls.waitFor("location taken", () -> offered.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED);
        Network.settle();
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, offered.getState());
    }

    @Test
    public void chatOnThePopUpOpensTheChatWithThePeer() {
        View[] chat = new View[1];
        CellularCalls.waitFor("chat offered", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof CallsCsDialog) || !((CallsCsDialog) d).isDialogVisible()) return false;
            chat[0] = d.findViewById(R.id.iv_cs_incoming_open_chat);
            // the peer's capabilities, exchanged as the call connected, make the chat available
            java.lang.reflect.Field available = CallsCsDialog.class.getDeclaredField("mOpenChatAvailable");
            available.setAccessible(true);
            return chat[0].getVisibility() == View.VISIBLE && (Boolean) available.get(d);
        });
        chat[0].performClick();
        Intent opened = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (SingleChatActivity.class.getName().equals(i.getComponent().getClassName())) opened = i;
        }
        assertNotNull("chat opened", opened);
        assertTrue(Network.uri(PEER).equals(opened.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER")));
    }

    @Test
    public void currentLocationIsSharedAndTheSharingPromptClosesWhenItIsAcross() throws Exception {
        // the phone's location is on
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CellularCalls.front(CallsContentShareActivity.class.getName());
        screen = Robolectric.buildActivity(CallsContentShareActivity.class, IntentCreator.Calls.startOutgoingContentShare(
                RuntimeEnvironment.getApplication(), Network.uri(PEER), ContentShareUtils.ContentShareType.LOCATION)).setup();
        CellularCalls.waitFor("share options", () -> queued("Location share options") != null);
        choose(screen.get(), "Location share options", screen.get().getString(R.string.location_current_location));

        // the map shows the phone's position
        CallsLocationFragment[] map = new CallsLocationFragment[1];
        CellularCalls.waitFor("map shown", () -> (map[0] = find(screen.get().getSupportFragmentManager(), CallsLocationFragment.class)) != null
                && map[0].getView() != null);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.72);
        here.setLongitude(-9.14);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        CellularCalls.waitFor("position known", () -> map[0].getCurrentLocation() != null);

        map[0].getView().findViewById(R.id.b_use_location).performClick();
        Location sent = null;
        for (com.dortatra.wcl.Entry e : Network.history()) {
            if (e.getData() instanceof Location && !((Location) e.getData()).isIncoming()) sent = (Location) e.getData();
        }
        assertNotNull("location sent", sent);
        assertEquals(38.72, sent.getLatitude(), 1e-6);
        assertEquals(Network.uri(PEER).getUsername(), sent.getPeer().getUsername());
        // offered: the user may cancel while the peer has not taken it; once across, the prompt closes
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull("sharing prompt", queued("Cancel current location share"));
        Location across = sent;
        CellularCalls.waitFor("location across", () -> across.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                && queued("Cancel current location share") == null);
    }

    private static void choose(FragmentActivity on, String dialogId, String item) throws Exception {
        CustomDialogFragment d = queued(dialogId);
        if (!d.isAdded()) {
            d.show(on.getSupportFragmentManager(), dialogId);
            on.getSupportFragmentManager().executePendingTransactions();
        }
        for (com.calmetra.wmc.dialogs.CustomDialogMenuItem i : d.getDialogParams().getItems()) {
            if (item.equals(i.getMainText())) {
                i.getAction().onSelection(d);
                return;
            }
        }
        throw new AssertionError("no item " + item + " on " + dialogId);
    }

    private static <T extends android.support.v4.app.Fragment> T find(android.support.v4.app.FragmentManager fm, Class<T> type) {
        if (fm.getFragments() == null) return null;
        for (android.support.v4.app.Fragment f : fm.getFragments()) {
            if (f == null) continue;
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }
}
