package com.dortatra.wcl;

import android.app.Application;

import com.dortatra.wcl.BlackListDefinitions.BlackListTags;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Blocking a peer per service: tags OR into the peer's mask, unblocking one service keeps the
 * others, unblocking all leaves the peer off the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlacklistTest {

    @Test
    public void masksFollowTheTags() {
        final List<long[]> ops = new ArrayList<long[]>();
        BlacklistAPI.BlacklistOperationCallback cb = new BlacklistAPI.BlacklistOperationCallback() {
            public void onBlacklistOperation(URI uri, boolean success, long oldMask, long newMask) {
                assertTrue(success);
                ops.add(new long[]{oldMask, newMask});
            }
        };
        URI peer = new URI("tel:+351912345678");
        long calls = BlackListTags.BlackListTagVoIPCallIncoming.value() | BlackListTags.BlackListTagVoIPCallOutgoing.value();
        long chat = BlackListTags.BlacklistTagChatIncoming.value();

        BlacklistAPI.addToBlacklistWithCallback(cb, peer, calls);
        BlacklistAPI.addToBlacklistWithCallback(cb, peer, chat);
        assertEquals(calls | chat, BlacklistAPI.getBlacklistMask(new URI("tel:+351912345678")));
        assertTrue(BlacklistAPI.isBlackListed(peer, BlackListTags.BlackListTagVoIPCallOutgoing.value()));
        assertFalse(BlacklistAPI.isBlackListed(peer, BlackListTags.BlacklistTagFileTransferIncoming.value()));

        BlacklistAPI.removeFromBlacklistWithCallback(cb, peer, chat);
        assertFalse(BlacklistAPI.isBlackListed(peer, chat));
        assertTrue(BlacklistAPI.isBlackListed(peer, calls));
        assertEquals(Long.valueOf(calls), BlacklistAPI.getBlacklist().get(peer));

        BlacklistAPI.removeFromBlacklistWithCallback(cb, peer, BlackListTags.BLACKLIST_ALL_TAGS.value());
        assertEquals(BlackListTags.BLACKLIST_NO_TAGS.value(), BlacklistAPI.getBlacklistMask(peer));
        assertTrue(BlacklistAPI.getBlacklist().isEmpty());

        Network.settle();
        assertEquals(4, ops.size());
        assertEquals(calls, ops.get(1)[0]);
        assertEquals(calls | chat, ops.get(1)[1]);
        assertEquals(0L, ops.get(3)[1]);
    }
}
