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

    @Test
    public void capabilitiesFetchedOnceAreFoundByTheNumbersUri() {
        final String peer = "+351912345001";
        final Map<String, Capabilities> answers = new HashMap<>();
        CapabilitiesManager.getInstance().fetchCapabilities(new URI(peer), new ISpecificCapabilitiesListener() {
            @Override
            public void onCapabilitiesUpdate(Capabilities capabilities) {
                answers.put(capabilities.getNumber(), capabilities);
            }
        });
        waitFor("the answer", () -> answers.containsKey(peer), () -> answers);

        // asked by the peer's SIP URI, as the chat and call screens ask, the cached answer is given
        Capabilities cached = CapabilitiesManager.getInstance().retrieveCapabilities(new URI("sip:" + peer + "@example.com"), false, null);
        assertTrue(cached != null && cached.isRCSe());
    }
}
