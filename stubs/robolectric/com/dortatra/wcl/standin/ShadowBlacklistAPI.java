package com.dortatra.wcl.standin;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for libcomlib's blacklist (can't be had): a mask of BlackListTags per URI; adding ORs
 * the tags in, removing clears them, and a URI with a zero mask is not listed.
 */
@Implements(value = BlacklistAPI.class, isInAndroidSdk = false)
public class ShadowBlacklistAPI {

    @Implementation
    public static void addToBlacklistWithCallback(BlacklistAPI.BlacklistOperationCallback callback, URI uri, long tags) {
        long old = getBlacklistMask(uri);
        set(callback, uri, old, old | tags);
    }

    @Implementation
    public static void removeFromBlacklistWithCallback(BlacklistAPI.BlacklistOperationCallback callback, URI uri, long tags) {
        long old = getBlacklistMask(uri);
        set(callback, uri, old, old & ~tags);
    }

    @Implementation
    public static long getBlacklistMask(URI uri) {
        Object[] e = find(uri);
        return e == null ? 0 : (Long) e[1];
    }

    @Implementation
    public static boolean isBlackListed(URI uri, long tags) {
        return (getBlacklistMask(uri) & tags) != 0;
    }

    @Implementation
    public static Map<URI, Long> getBlacklist() {
        Map<URI, Long> map = new HashMap<URI, Long>();
        for (Object[] e : Network.blacklist) {
            if ((Long) e[1] != 0) map.put((URI) e[0], (Long) e[1]);
        }
        return map;
    }

    static Object[] find(URI uri) {
        for (Object[] e : Network.blacklist) {
            if (Network.sameUri((URI) e[0], uri)) return e;
        }
        return null;
    }

    static void set(final BlacklistAPI.BlacklistOperationCallback callback, final URI uri, final long old, final long mask) {
        Object[] e = find(uri);
        if (e == null) Network.blacklist.add(new Object[]{uri, mask});
        else e[1] = mask;
        if (callback != null) {
            Network.post(0, new Runnable() {
                public void run() { callback.onBlacklistOperation(uri, true, old, mask); }
            });
        }
    }
}
