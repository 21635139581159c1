package com.calmetra.wmc.contacts.profile.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.blacklist.ui.BlockedServicesActivity;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatsTestSupport;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.BlackListDefinitions;
import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.CallDefinitions.CallType;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.standin.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.choose;
import static com.calmetra.wmc.chats.ChatsTestSupport.queued;
import static com.calmetra.wmc.contacts.ContactsTestSupport.rows;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A contact's profile on a phone: its names and numbers, and the services its numbers offer.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {

    private Application mApp;

    @Before
    public void setUp() {
        ContactsProviderStandIn.install();
        mApp = RuntimeEnvironment.getApplication();
        // the capabilities manager subscribes once: one left by an earlier test hears nothing of this test's network
        org.robolectric.util.ReflectionHelpers.setStaticField(CapabilitiesManager.class, "sInstance", null);
        ControlManager.getInstance().initialize();
    }

    private static List<CapabilityService> services(Activity activity) {
        List<CapabilityService> services = new ArrayList<>();
        GridView grid = (GridView) activity.findViewById(R.id.hlv_contact_actions);
        if (grid != null && grid.getAdapter() != null) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (((ContactProfileGridAdapter) grid.getAdapter()).getItem(i).getActionState().isAvailable()) {
                    services.add(((ContactProfileGridAdapter) grid.getAdapter()).getItem(i).getService());
                }
            }
        }
        return services;
    }

    /** Ana's profile, opened once the cache knows her */
    private Activity openAnasProfile() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactManager.invalidateInstance();
        waitFor("the cache loaded", () -> !ContactManager.getInstance().getCachedContactsByNumber("+351912345001").isEmpty());
        Contact ana = ContactManager.getInstance().getCachedContactsByNumber("+351912345001").iterator().next();

        Intent open = IntentCreator.Contacts.openContactProfile(mApp, ana.getId(), ana.getLookupKey());
        final Activity activity = Robolectric.buildActivity(ContactProfileActivity.class, open).setup().get();
        waitFor("the profile shown", () -> activity.findViewById(R.id.tv_contact_profile_firstname) != null);
        return activity;
    }

    /** Taps the action of the grid for this service; returns what it started */
    private Intent tapAction(Activity activity, CapabilityService service) {
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // what was started before
        }
        GridView grid = (GridView) activity.findViewById(R.id.hlv_contact_actions);
        int i = services(activity).indexOf(service);
        assertTrue(service + " in " + services(activity), i >= 0);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** Opens the profile's menu (the first action of its action bar, the edit icon) and picks this entry */
    private static void menu(Activity activity, int entry) {
        // the screen done with what came before (a closing menu)
        Network.settle();
        ViewGroup actions = (ViewGroup) activity.findViewById(R.id.ab_contacts_actionbar).findViewById(R.id.ll_actionbar_actions_container);
        actions.getChildAt(0).findViewById(R.id.btn_actionbar_item).performClick();
        waitFor("the menu", () -> queued("File size allowed") != null);
        choose("File size allowed", activity.getString(entry));
    }

    private static URI number(Intent intent) {
        return (URI) intent.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
    }

    @Test
    public void profileShowsTheContactAndStartsAChat() {
        final Activity activity = openAnasProfile();
        assertEquals("Ana", ((TextView) activity.findViewById(R.id.tv_contact_profile_firstname)).getText().toString());
        assertEquals("Silva", ((TextView) activity.findViewById(R.id.tv_contact_profile_surname)).getText().toString());
        assertTrue(rows((ListView) activity.findViewById(R.id.lv_contact_details_list)).toString(),
                rows((ListView) activity.findViewById(R.id.lv_contact_details_list)).get(1).contains("+351912345001"));

        // the number can chat and call
        waitFor("the services shown", () -> services(activity).contains(CapabilityService.IM), () -> services(activity));

        Intent next = tapAction(activity, CapabilityService.IM);
        assertEquals(SingleChatActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void profileActionsStartCallsSharesAndTheBlock() {
        // an account with files and video calls, the card mounted
        Network.config("/application/services/ftauth", "1");
        Network.config("/application/services/rcsipvoicecallauth", "1");
        Network.config("/application/services/rcsipvideocallauth", "1");
        ChatsTestSupport.clientUpWithStorage();
        // the configuration cache listens (again, where an earlier test in this JVM started it on a network since reset)
        ConfigurationCache.INSTANCE.startCache();
        ServiceManagerAPI.reconfigure();
        Network.settle();
        final Activity activity = openAnasProfile();
        final List<CapabilityService> grid = Arrays.asList(CapabilityService.IM, CapabilityService.FILE_TRANSFER,
                CapabilityService.IP_VOICE_CALL, CapabilityService.IP_VIDEO_CALL, CapabilityService.GEOLOCATION_PUSH);
        waitFor("the services shown", () -> services(activity).containsAll(grid), () -> services(activity));

        // voice and video calls go to My Calls (the tabs' screen), which dials the number
        for (CapabilityService service : new CapabilityService[]{CapabilityService.IP_VOICE_CALL, CapabilityService.IP_VIDEO_CALL}) {
            Intent call = tapAction(activity, service);
            assertEquals("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER", call.getAction());
            assertEquals("+351912345001", ((URI) call.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI")).getUsername());
            assertEquals(service == CapabilityService.IP_VOICE_CALL ? CallType.CALLTYPE_VOICE : CallType.CALLTYPE_VIDEO,
                    call.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TYPE"));
            // the call waits for My Calls to dial it; none is dialled here
            CallsManager.getInstance().getOngoingCalls().clear();
        }

        // a file and the location open the chat with the number on the file or location choice
        Intent file = tapAction(activity, CapabilityService.FILE_TRANSFER);
        assertEquals(SingleChatActivity.class.getName(), file.getComponent().getClassName());
        assertEquals("pt.vodafone.ephoneonenet.intent.action.START_FT_FILE_PICKER", file.getAction());
        assertEquals("+351912345001", number(file).getUsername());
        Intent location = tapAction(activity, CapabilityService.GEOLOCATION_PUSH);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.START_GEO_LOCATION_PUSH", location.getAction());
        assertEquals("+351912345001", number(location).getUsername());
        // the chat offers the files to send, or the locations to share
        ActivityController<SingleChatActivity> fileChat = Robolectric.buildActivity(SingleChatActivity.class, file).setup();
        waitFor("the file choice", () -> queued("File transfer options") != null);
        DialogManager.dismissDialog("File transfer options");
        fileChat.pause().stop().destroy();
        ActivityController<SingleChatActivity> locationChat = Robolectric.buildActivity(SingleChatActivity.class, location).setup();
        waitFor("the location choice", () -> queued("Location share options") != null);
        DialogManager.dismissDialog("Location share options");
        locationChat.pause().stop().destroy();

        // share: the number the vCard goes to is picked, then the chat with it shares the contact
        menu(activity, R.string.contacts_share);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(pick);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                IntentCreator.Contacts.phoneNumberPickerResult(new URI("+351912345002")));
        Intent share = shadowOf(mApp).getNextStartedActivity();
        assertEquals("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE", share.getAction());
        assertEquals("+351912345002", number(share).getUsername());
        assertEquals("Ana Silva", ((Contact) share.getParcelableExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT")).getDisplayName());

        // block: the screen of the number's services, where the number's row blocks them all
        menu(activity, R.string.blacklist_block);
        Intent block = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BlockedServicesActivity.class.getName(), block.getComponent().getClassName());
        Activity services = Robolectric.buildActivity(BlockedServicesActivity.class, block).setup().get();
        ListView list = (ListView) services.findViewById(R.id.lv_services);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        long all = BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value();
        waitFor("the number blocked", () -> BlacklistAPI.isBlackListed(new URI("+351912345001"), all));
        services.finish();
    }

    @Test
    public void detailsUpdatedOffTheMainThreadChangeTheListWithItsNotice() throws Exception {
        Activity activity = openAnasProfile();
        final ListView details = (ListView) activity.findViewById(R.id.lv_contact_details_list);
        final AbstractContactProfileDetailAdapter adapter = (AbstractContactProfileDetailAdapter) details.getAdapter();
        // the details change on a worker thread while the list is being laid out
        details.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        Thread worker = new Thread(() -> adapter.updateActions(new ArrayList<ContactProfileDetail>()));
        worker.start();
        worker.join();
        details.layout(0, 0, 480, 800);

        waitFor("the details emptied", () -> details.getCount() == 0);
    }

    @Test
    public void numberOffersNoSmsWithoutASim() {
        TelephonyManager phone = ReflectionHelpers.getField(PlatformService.getInstance(), "telephonyManager");
        int simState = phone.getSimState();
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        try {
            Activity activity = openAnasProfile();
            ListView details = (ListView) activity.findViewById(R.id.lv_contact_details_list);
            View number = details.getAdapter().getView(1, null, details);
            assertEquals(View.GONE, number.findViewById(R.id.ll_contact_profile_details_icon2_container).getVisibility());
        } finally {
            shadowOf(phone).setSimState(simState);
        }
    }

    /** Whether the address book holds the contact, and whether starred */
    private String inAddressBook(String name) {
        Cursor c = mApp.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts.STARRED},
                Contacts.DISPLAY_NAME + "=?", new String[]{name}, null);
        String state = !c.moveToFirst() ? "none" : c.getInt(0) == 1 ? "starred" : "kept";
        c.close();
        return state;
    }

    @Test
    public void starThenDeleteTheContactFromItsProfile() {
        final Activity activity = openAnasProfile();
        activity.findViewById(R.id.iv_contact_profile_favorite_star).performClick();
        waitFor("the contact starred", () -> "starred".equals(inAddressBook("Ana Silva")), () -> inAddressBook("Ana Silva"));
        assertTrue(activity.findViewById(R.id.iv_contact_profile_favorite_star).isSelected());

        // delete, confirmed: the contact leaves the address book and its profile closes
        menu(activity, R.string.contacts_delete);
        waitFor("the confirmation", () -> queued("Delete contact") != null);
        choose("Delete contact", mApp.getString(R.string.dialog_yes));
        waitFor("the contact deleted", () -> "none".equals(inAddressBook("Ana Silva")), () -> inAddressBook("Ana Silva"));
        waitFor("the profile closed", activity::isFinishing);
    }
}
