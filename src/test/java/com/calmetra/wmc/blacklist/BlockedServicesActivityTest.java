package com.calmetra.wmc.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.blacklist.ui.BlockedServicesActivity;
import com.calmetra.wmc.blacklist.ui.BlockedServicesAdapter;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.BlackListDefinitions;
import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class BlockedServicesActivityTest {

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Network.settle();
    }

    /** Blocked services: the number row blocks and unblocks every service, a service row only that one. */
    @Test
    public void blockAndUnblockANumberAndOneService() {
        // The service the screens start (AbstractFragActivity): it brings the client up and registers.
        Robolectric.buildService(JoynService.class).create().startCommand(0, 1);
        Network.settle();
        PhoneNumber number = new PhoneNumber("+351911111111");
        BlockedServicesActivity screen = Robolectric.buildActivity(BlockedServicesActivity.class,
                IntentCreator.Blacklist.manageBlockedServices(RuntimeEnvironment.getApplication(),
                        new PhoneNumber[] {number})).setup().get();
        // The number's capabilities, as the contact screens that open this one have them.
        CapabilitiesManager.getInstance().retrieveCapabilities(number.toUri(), true, null);
        Network.settle();
        ListView list = screen.findViewById(R.id.lv_services);
        URI uri = number.toUri();
        long all = BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value();

        tap(list, 0);
        assertTrue(BlacklistAPI.isBlackListed(uri, all));
        tap(list, 0);
        assertFalse(BlacklistAPI.isBlackListed(uri, all));

        tap(list, 1);
        assertTrue(BlacklistAPI.isBlackListed(uri, CapabilityService.IM.getBlacklistTags()));
        assertFalse(BlacklistAPI.isBlackListed(uri, CapabilityService.IP_VOICE_CALL.getBlacklistTags()));
    }

    /** Blocked services after a rotation: the recreated screen shows the number's row again. */
    @Test
    public void blockedServicesShowTheNumberAgainAfterRotation() {
        PhoneNumber number = new PhoneNumber("+351911111112");
        ActivityController<BlockedServicesActivity> screen = Robolectric.buildActivity(BlockedServicesActivity.class,
                IntentCreator.Blacklist.manageBlockedServices(RuntimeEnvironment.getApplication(),
                        new PhoneNumber[] {number})).setup();

        screen.recreate();

        ListView list = screen.get().findViewById(R.id.lv_services);
        BlockedServicesAdapter.RowData row = (BlockedServicesAdapter.RowData) list.getAdapter().getItem(0);
        assertEquals(number.getValue(), ((PhoneNumber) row.data).getValue());
    }
}
