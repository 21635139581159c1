package com.calmetra.wmc.contacts.profile.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.contacts.ContactsTestSupport.rows;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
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
                services.add(((ContactProfileGridAdapter) grid.getAdapter()).getItem(i).getService());
            }
        }
        return services;
    }

    @Test
    public void profileShowsTheContactAndStartsAChat() {
        ContactsProviderStandIn.addContact(mApp, "Ana", "Silva", "+351912345001");
        ContactManager.invalidateInstance();
        waitFor("the cache loaded", () -> !ContactManager.getInstance().getCachedContactsByNumber("+351912345001").isEmpty());
        Contact ana = ContactManager.getInstance().getCachedContactsByNumber("+351912345001").iterator().next();

        // the capabilities of the contact's numbers, as the polling of the address book finds them
        CapabilitiesManager.getInstance().fetchCapabilities(new URI("+351912345001"));
        waitFor("the capabilities known", () -> CapabilitiesManager.getInstance().retrieveCapabilities("+351912345001", false, null) != null);

        Intent open = IntentCreator.Contacts.openContactProfile(mApp, ana.getId(), ana.getLookupKey());
        final Activity activity = Robolectric.buildActivity(ContactProfileActivity.class, open).setup().get();

        waitFor("the profile shown", () -> activity.findViewById(R.id.tv_contact_profile_firstname) != null);
        assertEquals("Ana", ((TextView) activity.findViewById(R.id.tv_contact_profile_firstname)).getText().toString());
        assertEquals("Silva", ((TextView) activity.findViewById(R.id.tv_contact_profile_surname)).getText().toString());
        assertTrue(rows((ListView) activity.findViewById(R.id.lv_contact_details_list)).toString(),
                rows((ListView) activity.findViewById(R.id.lv_contact_details_list)).get(1).contains("+351912345001"));

        // the number can chat and call
        waitFor("the services shown", () -> services(activity).contains(CapabilityService.IM), () -> services(activity));

        GridView grid = (GridView) activity.findViewById(R.id.hlv_contact_actions);
        int chat = services(activity).indexOf(CapabilityService.IM);
        grid.performItemClick(grid.getAdapter().getView(chat, null, grid), chat, chat);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), next.getComponent().getClassName());
    }
}
