package com.dortatra.wcl.standin;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for libcomlib's location sharing (can't be had): places are kept; a shared location
 * goes TRANSFERRED then DELIVERED (by file transfer: PENDING_ACCEPT, CONNECTING, TRANSFERRED) and lands in history.
 */
@Implements(value = GeolocationAPI.class, isInAndroidSdk = false)
public class ShadowGeolocationAPI {

    /** The method an offered location came by (GeolocationAPI.METHOD_*); its later states go to that method's subscribers. */
    static final Map<Location, Integer> methods = new WeakHashMap<Location, Integer>();

    static int method(Location l) {
        Integer m = methods.get(l);
        return m == null ? GeolocationAPI.METHOD_MESSAGE : m;
    }

    @Implementation
    public static void startMyLocationShare(URI contact, Location location, int methodMask) {
        location.setLocationType(Location.LocationType.LOCATION_TYPE_MY_LOCATION);
        share(contact, location, methodMask);
    }

    @Implementation
    public static void startPlaceShare(URI contact, Place place, int methodMask) {
        Location location = new Location();
        location.setLatitude(place.getLatitude());
        location.setLongitude(place.getLongitude());
        location.setPrecision(place.getPrecision());
        location.setLocationLabel(place.getName());
        location.setLocationType(Location.LocationType.LOCATION_TYPE_PLACE);
        share(contact, location, methodMask);
    }

    static void share(URI contact, final Location location, final int methodMask) {
        Network.initTransfer(location, contact, null, false);
        location.setTech(FileTransferInfo.Tech.FT_TECH_MSRP);
        location.setServiceType(FileTransferInfo.ServiceType.FT_SERVICETYPE_GEOLOCATION);
        if ((methodMask & GeolocationAPI.METHOD_FILE_TRANSFER) != 0) {
            // by file transfer (content share during a call): offered, the peer accepts a second later, it goes across
            location.setState(FileTransferInfo.State.FT_STATE_PENDING_ACCEPT);
            Network.locations.put(location.getId(), location);
            methods.put(location, methodMask);
            Network.stamp(location);
            Network.addHistory(new LocationEntry(location));
            Network.fireLocation(location, methodMask, 0);
            state(location, FileTransferInfo.State.FT_STATE_CONNECTING, methodMask, Network.RING_AFTER_MS);
            state(location, FileTransferInfo.State.FT_STATE_TRANSFERRED, methodMask, Network.RING_AFTER_MS);
            return;
        }
        location.setState(FileTransferInfo.State.FT_STATE_TRANSFERRED);
        Network.locations.put(location.getId(), location);
        Network.stamp(location);
        Network.addHistory(new LocationEntry(location));
        Network.fireLocation(location, methodMask, 0);
        state(location, FileTransferInfo.State.FT_STATE_DELIVERED, methodMask, Network.DELIVER_AFTER_MS);
    }

    static void state(final Location location, final FileTransferInfo.State state, int methodMask, long delayMs) {
        Network.post(delayMs, new Runnable() {
            public void run() { location.setState(state); }
        });
        Network.fireLocation(location, methodMask, delayMs);
    }

    @Implementation
    public static void acceptLocationShare(int id) {
        Location l = Network.locations.get(id);
        if (l != null) state(l, FileTransferInfo.State.FT_STATE_TRANSFERRED, method(l), 0);
    }

    @Implementation
    public static void rejectLocationShare(int id) {
        Location l = Network.locations.get(id);
        if (l != null) state(l, FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY, method(l), 0);
    }

    @Implementation
    public static void terminateLocationShare(int id) {
        rejectLocationShare(id);
    }

    @Implementation
    public static void resumeLocationShare(int id) {
        acceptLocationShare(id);
    }

    @Implementation
    public static void setLocationShareDisplayed(int id) {
        Location l = Network.locations.get(id);
        if (l != null && !l.isDisplayed()) {
            l.setDisplayed(true);
            Network.unreadChanged(l.getPeer());
        }
    }

    @Implementation
    public static void listLastLocations(final GeolocationAPI.LocationListCallback callback, List<URI> contacts) {
        final List<Location> list = new ArrayList<Location>();
        for (URI u : contacts) {
            Location last = null;
            for (Location l : Network.locations.values()) {
                if (Network.sameUri(l.getPeer(), u)) last = l;
            }
            if (last != null) list.add(last);
        }
        Network.post(0, new Runnable() {
            public void run() { callback.onLocationList(list); }
        });
    }

    @Implementation
    public static void listPlaces(final GeolocationAPI.PlaceListCallback callback) {
        final List<Place> list = new ArrayList<Place>(Network.places.values());
        Network.post(0, new Runnable() {
            public void run() { callback.onPlaceList(list); }
        });
    }

    @Implementation
    public static void updatePlace(final GeolocationAPI.PlaceUpdateCallback callback, final Place place) {
        if (place.getId() <= 0) place.setId(++Network.nextId);
        Network.places.put(place.getId(), place);
        if (callback != null) {
            Network.post(0, new Runnable() {
                public void run() { callback.onPlaceUpdate(place); }
            });
        }
    }

    @Implementation
    public static void removePlace(Place place) {
        Network.places.remove(place.getId());
    }

    @Implementation protected static long jniSubscribeLocationStateChangedEvent(GeolocationAPI.EventLocationStateChangedCallback c, int mask) { return Network.locState.add(c, mask); }
    @Implementation protected static void jniUnsubscribeLocationStateChangedEvent(long ref) { Network.locState.remove(ref); }
    @Implementation protected static long jniSubscribeLocationStateChangedEventByURI(GeolocationAPI.EventLocationStateChangedCallback c, int mask, URI contact) { return Network.locStateByUri.add(c, new Object[]{mask, contact}); }
    @Implementation protected static void jniUnsubscribeLocationStateChangedEventByURI(long ref) { Network.locStateByUri.remove(ref); }
    @Implementation protected static long jniSubscribeIncomingLocationEvent(GeolocationAPI.EventIncomingLocationCallback c, int mask) { return Network.locIncoming.add(c, mask); }
    @Implementation protected static void jniUnsubscribeIncomingLocationEvent(long ref) { Network.locIncoming.remove(ref); }
    @Implementation protected static long jniSubscribeIncomingLocationEventByURI(GeolocationAPI.EventIncomingLocationCallback c, int mask, URI contact) { return Network.locIncomingByUri.add(c, new Object[]{mask, contact}); }
    @Implementation protected static void jniUnsubscribeIncomingLocationEventByURI(long ref) { Network.locIncomingByUri.remove(ref); }
    @Implementation protected static long jniSubscribeLocationProgressEvent(GeolocationAPI.EventLocationProgressCallback c, int mask) { return Network.other.add(c, mask); }
    @Implementation protected static long jniSubscribeLocationProgressEventById(GeolocationAPI.EventLocationProgressCallback c, int mask, int id) { return Network.other.add(c, id); }
}
