package com.calmetra.wmc.capabilities;

import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Capability discovery: which numbers can use the RCS services, as the network answers.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesManagerTest {

    @Test
    public void fetchedCapabilitiesTellWhoCanChat() {
        String rcsPeer = "+351912345001";
        String plainPeer = "+351912345002";
        Network.setCapabilities(plainPeer);
        final Map<String, Capabilities> answers = new HashMap<>();
        ISpecificCapabilitiesListener listener = new ISpecificCapabilitiesListener() {
            @Override
            public void onCapabilitiesUpdate(Capabilities capabilities) {
                answers.put(capabilities.getNumber(), capabilities);
            }
        };

        CapabilitiesManager.getInstance().fetchCapabilities(new URI(rcsPeer), listener);
        CapabilitiesManager.getInstance().fetchCapabilities(new URI(plainPeer), listener);
        waitFor("both answers", () -> answers.size() == 2, () -> answers);

        assertTrue(answers.get(rcsPeer).isRCSe());
        assertFalse(answers.get(plainPeer).isRCSe());
        // kept for later lookups
        assertTrue(CapabilitiesManager.getInstance().retrieveCapabilities(rcsPeer, false, null).isRCSe());
        assertFalse(CapabilitiesManager.getInstance().retrieveCapabilities(plainPeer, false, null).isRCSe());
    }
}
