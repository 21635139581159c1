package com.dortatra.wcl.standin;

import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.CapabilityAPI;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for libcomlib's capability discovery (can't be had): each peer answers with the
 * features Network keeps for it (all RCS features unless Network.setCapabilities says otherwise).
 */
@Implements(value = CapabilityAPI.class, isInAndroidSdk = false)
public class ShadowCapabilityAPI {

    @Implementation
    public static void fetchCapabilities(URI uri, boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason) {
        updated(Network.capabilitiesOf(uri));
    }

    @Implementation
    public static void fetchCapabilitiesWithCallback(final CapabilityAPI.CapabilitiesCallback callback, URI uri, boolean forceRefresh,
            CapabilitiesDefinitions.CapabilitiesReason reason) {
        retrieveCapabilities(callback, uri);
        updated(Network.capabilitiesOf(uri));
    }

    @Implementation
    public static void retrieveCapabilities(final CapabilityAPI.CapabilitiesCallback callback, URI uri) {
        final Capabilities c = Network.capabilitiesOf(uri);
        Network.post(0, new Runnable() {
            public void run() { callback.onCapabilities(c); }
        });
    }

    @Implementation
    public static void fetchCapabilitiesList(List<URI> uris, boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason) {
        listUpdated(list(uris));
    }

    @Implementation
    public static void fetchCapabilitiesListWithCallback(CapabilityAPI.CapabilitiesListCallback callback, List<URI> uris, boolean forceRefresh,
            CapabilitiesDefinitions.CapabilitiesReason reason) {
        retrieveCapabilitiesList(callback, uris);
        fetchCapabilitiesList(uris, forceRefresh, reason);
    }

    @Implementation
    public static void retrieveCapabilitiesList(final CapabilityAPI.CapabilitiesListCallback callback, List<URI> uris) {
        final List<Capabilities> list = list(uris);
        Network.post(0, new Runnable() {
            public void run() { callback.onCapabilitiesList(list); }
        });
    }

    /** (total, remaining), as the app reads it: the polling posted before this answer is done by then. */
    @Implementation
    public static void loadPollingProgress(final CapabilityAPI.CapabilitiesPollingProgressCallback callback) {
        final long n = Network.poolingList.size();
        Network.post(0, new Runnable() {
            public void run() { callback.onCapabilitiesPollingProgress(n, 0); }
        });
    }

    /**
     * The polling of the list: progress (total, total), then each number's capabilities
     * (CapabilitiesUpdated) with the progress (total, remaining) after it, then the whole list
     * (CapabilitiesListUpdated).
     */
    @Implementation
    public static void setPoolingList(Set<URI> uriSet) {
        Network.poolingList = new HashSet<URI>(uriSet);
        final List<Capabilities> list = list(new ArrayList<URI>(uriSet));
        final long total = list.size();
        progress(total, total);
        for (int i = 0; i < list.size(); i++) {
            updated(list.get(i));
            progress(total, total - i - 1);
        }
        listUpdated(list);
    }

    static void progress(final long total, final long remaining) {
        Network.post(0, new Runnable() {
            public void run() {
                for (Object cb : Network.pollingProgress.all()) ((CapabilityAPI.EventPollingProgressCallback) cb).onEventPollingProgress(total, remaining);
            }
        });
    }

    @Implementation
    public static void addToPooling(URI uri) {
        Network.poolingList.add(uri);
    }

    @Implementation
    public static void removeFromPooling(URI uri) {
        Network.poolingList.remove(uri);
    }

    static List<Capabilities> list(List<URI> uris) {
        List<Capabilities> list = new ArrayList<Capabilities>();
        for (URI u : uris) list.add(Network.capabilitiesOf(u));
        return list;
    }

    static void listUpdated(final List<Capabilities> list) {
        Network.post(0, new Runnable() {
            public void run() {
                for (Object cb : Network.capsListUpdated.all()) ((CapabilityAPI.EventCapabilitiesListUpdatedCallback) cb).onEventCapabilitiesListUpdated(list);
            }
        });
    }

    static void updated(final Capabilities c) {
        Network.post(0, new Runnable() {
            public void run() {
                for (Object cb : Network.capsUpdated.all()) ((CapabilityAPI.EventCapabilitiesUpdatedCallback) cb).onEventCapabilitiesUpdated(c);
            }
        });
    }

    @Implementation protected static long jniSubscribeCapabilitiesUpdatedEvent(CapabilityAPI.EventCapabilitiesUpdatedCallback c) { return Network.capsUpdated.add(c, null); }
    @Implementation protected static void jniUnsubscribeCapabilitiesUpdatedEvent(long ref) { Network.capsUpdated.remove(ref); }
    @Implementation protected static long jniSubscribeCapabilitiesListUpdatedEvent(CapabilityAPI.EventCapabilitiesListUpdatedCallback c) { return Network.capsListUpdated.add(c, null); }
    @Implementation protected static void jniUnsubscribeCapabilitiesListUpdatedEvent(long ref) { Network.capsListUpdated.remove(ref); }
    @Implementation protected static long jniSubscribePollingProgressEvent(CapabilityAPI.EventPollingProgressCallback c) { return Network.pollingProgress.add(c, null); }
    @Implementation protected static void jniUnsubscribePollingProgressEvent(long ref) { Network.pollingProgress.remove(ref); }
    @Implementation protected static long jniSubscribeFastContactsDiscoveryProgressEvent(CapabilityAPI.EventFastContactsDiscoveryProgressCallback c) { return Network.other.add(c, null); }
}
