package com.dortatra.wcl.standin;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.Location;

import java.util.Date;

/**
 * More of the stand-in network's calls, beside the network: a cellular call (TECH_CS, as libcomlib reports the phone's own calls; there is no modem
 * here) that connects and ends, and an incoming video call. As the native side does when a cellular
 * call connects while registered, the peer's capabilities are exchanged and reported (CapabilitiesUpdated).
 * And a location the peer shares during the call.
 */
public final class CallsNetwork {

    private CallsNetwork() {
    }

    /** A cellular call with the peer is connected. */
    public static Call cellularCall(String peer) {
        Call c = newCall(peer, Call.Tech.TECH_CS, false, false);
        c.setState(Call.State.STATE_CONNECTED);
        c.setStateReason(Call.StateReason.REASON_UNKNOWN);
        Network.calls.put(c.getId(), c);
        Network.fireCall(c, 0);
        if (Network.sessionState == com.dortatra.wcl.Session.SessionState.REG_STATE_REGISTERED) {
            ShadowCapabilityAPI.updated(Network.capabilitiesOf(c.getPeer()));
        }
        return Network.copy(c);
    }

    /** The cellular call with the peer ends. */
    public static void endCellularCall(String peer) {
        Call c = Network.findCall(Network.uri(peer));
        if (c != null) Network.endCall(c, Call.StateReason.REASON_DISCONNECTED_TERMINATED, 0);
    }

    /**
     * The peer offers its location during the call by file transfer (GeolocationAPI.METHOD_FILE_TRANSFER, as
     * content share sends it): announced PENDING_ACCEPT by IncomingLocation to that method's subscribers, as the
     * library offers an incoming file; accept/reject move it on (state events).
     */
    public static Location incomingLocationShare(String peer, double lat, double lon, long size) {
        final Location loc = new Location();
        Network.initTransfer(loc, Network.uri(peer), null, true);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setFileSize(size);
        loc.setState(FileTransferInfo.State.FT_STATE_PENDING_ACCEPT);
        loc.setServiceType(FileTransferInfo.ServiceType.FT_SERVICETYPE_GEOLOCATION);
        loc.setLocationType(Location.LocationType.LOCATION_TYPE_MY_LOCATION);
        Network.locations.put(loc.getId(), loc);
        ShadowGeolocationAPI.methods.put(loc, GeolocationAPI.METHOD_FILE_TRANSFER);
        Network.post(0, new Runnable() {
            public void run() {
                for (GeolocationAPI.EventIncomingLocationCallback cb : Network.locIncoming.matching(Network.maskFilter(GeolocationAPI.METHOD_FILE_TRANSFER))) {
                    cb.onEventIncomingLocation(loc.getId(), loc, GeolocationAPI.METHOD_FILE_TRANSFER);
                }
            }
        });
        return loc;
    }

    /** A video call rings in (IncomingCall + CallStateEvent RINGING); answered with or without video as the app asks. */
    public static Call incomingVideoCall(String peer) {
        Call c = newCall(peer, Call.Tech.TECH_VOIP, true, true);
        c.setState(Call.State.STATE_RINGING);
        c.setStateReason(Call.StateReason.REASON_RINGING_RINGING);
        Network.calls.put(c.getId(), c);
        final Call event = Network.copy(c);
        Network.post(0, new Runnable() {
            public void run() {
                for (CallAPI.IncomingCallCallback cb : Network.incomingCall.all()) cb.onIncomingCall(event);
            }
        });
        Network.fireCall(c, 0);
        return event;
    }

    /** Whether the network's call with the peer carries video now. */
    public static boolean hasVideo(String peer) {
        Call c = Network.findCall(Network.uri(peer));
        return c != null && c.getHasVideo();
    }

    private static Call newCall(String peer, Call.Tech tech, boolean incoming, boolean video) {
        Call c = new Call();
        c.setId(++Network.nextId);
        c.setPeer(Network.uri(peer));
        c.setTech(tech);
        c.setIncoming(incoming);
        c.setHasAudio(true);
        c.setHasVideo(video);
        c.setAudioStatus(Call.MediaStatus.MEDIASTATUS_ACTIVE);
        c.setVideoStatus(video ? Call.MediaStatus.MEDIASTATUS_ACTIVE : Call.MediaStatus.MEDIASTATUS_NONE);
        c.setTimestamp(new Date());
        return c;
    }
}
