package com.dortatra.wcl.standin;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ImageShareAPI;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for libcomlib's image share during a call (can't be had): a shared image waits for
 * the peer (PENDING_ACCEPT), who accepts after Network.RING_AFTER_MS: CONNECTING, TRANSFERRING,
 * TRANSFERRED (TRANSFER_MS later) with progress (id, transferred, total). An incoming one (Network.incomingImageShare)
 * is offered PENDING_ACCEPT; accepting copies the offered image to its FilePath and it goes the
 * same way. Reject/terminate end it CANCELLED_LOCALLY.
 */
@Implements(value = ImageShareAPI.class, isInAndroidSdk = false)
public class ShadowImageShareAPI {

    /** How long an image takes to go across. */
    static final long TRANSFER_MS = 1000;

    static final Map<Integer, FileTransferInfo> shares = new LinkedHashMap<Integer, FileTransferInfo>();
    static final Map<Integer, String> offered = new LinkedHashMap<Integer, String>();
    static Network.Subs<ImageShareAPI.EventImageShareStateChangedCallback> state, stateByUri;
    static Network.Subs<ImageShareAPI.EventImageShareProgressCallback> progress, progressById;

    static void reset() {
        shares.clear();
        offered.clear();
        state = new Network.Subs<ImageShareAPI.EventImageShareStateChangedCallback>();
        stateByUri = new Network.Subs<ImageShareAPI.EventImageShareStateChangedCallback>();
        progress = new Network.Subs<ImageShareAPI.EventImageShareProgressCallback>();
        progressById = new Network.Subs<ImageShareAPI.EventImageShareProgressCallback>();
    }

    @Implementation
    public static void startImageShare(URI to, String imagePath, String message) {
        FileTransferInfo info = newShare(to, imagePath, false);
        fire(info, FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, -1, 0);
        // the peer accepts
        transfer(info, Network.RING_AFTER_MS);
    }

    /** An image share offered by the peer during a call. */
    static FileTransferInfo incoming(URI from, String path) {
        FileTransferInfo info = newShare(from, null, true);
        File f = new File(path);
        Network.shadow(info).set("FileName", f.getName());
        Network.shadow(info).set("FileSize", f.length());
        Network.shadow(info).set("FilePath",
                new File(com.dortatra.wcl.AppSettingsService.getReceivedFilesPath(), f.getName()).getPath());
        offered.put(info.getId(), path);
        fire(info, FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, -1, 0);
        return info;
    }

    @Implementation
    public static void acceptImageShare(int messageId) {
        FileTransferInfo info = shares.get(messageId);
        String from = offered.remove(messageId);
        if (info == null || from == null) return;
        if (!ShadowFileTransferAPI.copy(from, info.getFilePath())) {
            fire(info, FileTransferInfo.State.FT_STATE_FAILED, -1, 0);
            return;
        }
        transfer(info, 0);
    }

    @Implementation
    public static void rejectImageShare(int messageId) {
        terminateImageShare(messageId);
    }

    @Implementation
    public static void terminateImageShare(int messageId) {
        FileTransferInfo info = shares.get(messageId);
        if (info != null) fire(info, FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY, -1, 0);
    }

    @Implementation
    public static void setImageShareDisplayed(int messageId) {
        FileTransferInfo info = shares.get(messageId);
        if (info != null) info.setDisplayed(true);
    }

    private static FileTransferInfo newShare(URI peer, String path, boolean incoming) {
        FileTransferInfo info = new FileTransferInfo();
        Network.initTransfer(info, peer, path, incoming);
        info.setServiceType(FileTransferInfo.ServiceType.FT_SERVICETYPE_IMAGE_SHARE);
        info.setTech(FileTransferInfo.Tech.FT_TECH_MSRP);
        info.setState(FileTransferInfo.State.FT_STATE_IDLE);
        shares.put(info.getId(), info);
        return info;
    }

    private static void transfer(FileTransferInfo info, long delayMs) {
        long size = info.getFileSize();
        fire(info, FileTransferInfo.State.FT_STATE_CONNECTING, -1, delayMs);
        fire(info, FileTransferInfo.State.FT_STATE_TRANSFERRING, size / 2, delayMs);
        fire(info, FileTransferInfo.State.FT_STATE_TRANSFERRED, size, delayMs + TRANSFER_MS);
    }

    /** Moves the share to the state (with progress when transferred >= 0) and tells the subscribers; an ended share stays ended. */
    private static void fire(final FileTransferInfo info, final FileTransferInfo.State st, final long transferred, long delayMs) {
        Network.post(delayMs, new Runnable() {
            public void run() {
                FileTransferInfo.State now = info.getState();
                if (now == FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY || now == FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY
                        || now == FileTransferInfo.State.FT_STATE_FAILED) return;
                info.setState(st);
                info.setStateTimestamp(new java.util.Date());
                if (transferred >= 0) {
                    info.setTransferredSize(transferred);
                    for (ImageShareAPI.EventImageShareProgressCallback cb : progress.all()) {
                        cb.onEventImageShareProgress(info.getId(), transferred, info.getFileSize());
                    }
                    for (ImageShareAPI.EventImageShareProgressCallback cb : progressById.matching(new Network.Filter() {
                        public boolean accepts(Object f) { return ((Integer) f) == info.getId(); }
                    })) cb.onEventImageShareProgress(info.getId(), transferred, info.getFileSize());
                }
                for (ImageShareAPI.EventImageShareStateChangedCallback cb : state.all()) cb.onEventImageShareStateChanged(info);
                for (ImageShareAPI.EventImageShareStateChangedCallback cb : stateByUri.matching(Network.uriFilter(info.getPeer()))) {
                    cb.onEventImageShareStateChanged(info);
                }
            }
        });
    }

    @Implementation protected static long jniSubscribeImageShareStateChangedEvent(ImageShareAPI.EventImageShareStateChangedCallback c) { return state.add(c, null); }
    @Implementation protected static void jniUnsubscribeImageShareStateChangedEvent(long ref) { state.remove(ref); }
    @Implementation protected static long jniSubscribeImageShareProgressEvent(ImageShareAPI.EventImageShareProgressCallback c) { return progress.add(c, null); }
    @Implementation protected static void jniUnsubscribeImageShareProgressEvent(long ref) { progress.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredImageShareStateChangedEvent(ImageShareAPI.EventImageShareStateChangedCallback c, URI uri) { return stateByUri.add(c, uri); }
    @Implementation protected static void jniUnsubscribeFilteredImageShareStateChangedEvent(long ref) { stateByUri.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredImageShareProgressEvent(ImageShareAPI.EventImageShareProgressCallback c, int messageId) { return progressById.add(c, messageId); }
    @Implementation protected static void jniUnsubscribeFilteredImageShareProgressEvent(long ref) { progressById.remove(ref); }
}
