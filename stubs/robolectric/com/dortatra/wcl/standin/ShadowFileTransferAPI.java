package com.dortatra.wcl.standin;

import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for libcomlib's file transfer (can't be had): a sent file goes CONNECTING,
 * TRANSFERRING, TRANSFERRED with progress, then DELIVERED, and lands in history. Accepting an
 * incoming one (Network.incomingFile) copies the offered file to the path the app gives. Native
 * keeps one id space for transfers and location shares: accept/reject on a location's id act on it.
 */
@Implements(value = FileTransferAPI.class, isInAndroidSdk = false)
public class ShadowFileTransferAPI {

    @Implementation
    public static void startFileTransfer(URI dest, String filePath, MediaType fileType, String thumbnailPath) {
        FileTransferInfo info = Network.newTransfer(dest, filePath, fileType, false);
        info.setThumbnailPath(thumbnailPath == null ? "" : thumbnailPath); // native keeps "" for "no thumbnail"
        info.setState(FileTransferInfo.State.FT_STATE_IDLE);
        Network.addTransferHistory(info);
        if (info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS && Network.phoneCarriesSms()) {
            Network.sendMmsByPhone(info);
            return;
        }
        long size = info.getFileSize();
        Network.transferState(info, FileTransferInfo.State.FT_STATE_CONNECTING, -1, 0);
        Network.transferState(info, FileTransferInfo.State.FT_STATE_TRANSFERRING, size / 2, 0);
        Network.transferState(info, FileTransferInfo.State.FT_STATE_TRANSFERRED, size, 0);
        Network.transferState(info, FileTransferInfo.State.FT_STATE_DELIVERED, -1, Network.DELIVER_AFTER_MS);
    }

    @Implementation
    public static void acceptFileTransfer(int id, String filePath) {
        FileTransferInfo info = Network.transfers.get(id);
        if (info == null && Network.locations.containsKey(id)) { // one id space: a location share
            ShadowGeolocationAPI.acceptLocationShare(id);
            return;
        }
        if (info != null && Network.mmsNativeIds.containsKey(id)) {
            Network.retrieveMmsByPhone(info);
            return;
        }
        String offered = Network.offeredFiles.get(id);
        if (info == null || offered == null) return;
        boolean copied = copy(offered, filePath);
        info.setFilePath(filePath);
        Network.transferState(info, FileTransferInfo.State.FT_STATE_TRANSFERRING, 0, 0);
        Network.transferState(info, copied ? FileTransferInfo.State.FT_STATE_TRANSFERRED : FileTransferInfo.State.FT_STATE_FAILED,
                copied ? info.getFileSize() : -1, 0);
    }

    @Implementation
    public static void rejectFileTransfer(int id) {
        cancel(id);
    }

    @Implementation
    public static void terminateFileTransfer(int id) {
        cancel(id);
    }

    @Implementation
    public static void resumeFileTransfer(int id) {
        FileTransferInfo info = Network.transfers.get(id);
        if (info != null) Network.transferState(info, FileTransferInfo.State.FT_STATE_TRANSFERRED, info.getFileSize(), 0);
    }

    @Implementation
    public static void setFileTransferDisplayed(int id) {
        FileTransferInfo info = Network.transfers.get(id);
        if (info != null && !info.isDisplayed()) {
            info.setDisplayed(true);
            Network.unreadChanged(info.getPeer());
        }
    }

    static void cancel(int id) {
        FileTransferInfo info = Network.transfers.get(id);
        if (info == null && Network.locations.containsKey(id)) ShadowGeolocationAPI.rejectLocationShare(id);
        if (info != null) Network.transferState(info, FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY, -1, 0);
    }

    static boolean copy(String from, String to) {
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation protected static long jniSubscribeFileTransferStateChangedEvent(FileTransferAPI.EventFileTransferStateChangedCallback c) { return Network.ftState.add(c, null); }
    @Implementation protected static void jniUnsubscribeFileTransferStateChangedEvent(long ref) { Network.ftState.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredFileTransferStateChangedEvent(FileTransferAPI.EventFileTransferStateChangedCallback c, URI peer) { return Network.ftStateByUri.add(c, peer); }
    @Implementation protected static void jniUnsubscribeFilteredFileTransferStateChangedEvent(long ref) { Network.ftStateByUri.remove(ref); }
    @Implementation protected static long jniSubscribeFileTransferProgressEvent(FileTransferAPI.EventFileTransferProgressCallback c) { return Network.ftProgress.add(c, null); }
    @Implementation protected static void jniUnsubscribeFileTransferProgressEvent(long ref) { Network.ftProgress.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredFileTransferProgressEvent(FileTransferAPI.EventFileTransferProgressCallback c, int id) { return Network.ftProgressById.add(c, id); }
    @Implementation protected static void jniUnsubscribeFilteredFileTransferProgressEvent(long ref) { Network.ftProgressById.remove(ref); }
    @Implementation protected static long jniSubscribeIncomingFileTransferEvent(FileTransferAPI.EventFileTransferIncomingCallback c) { return Network.ftIncoming.add(c, null); }
    @Implementation protected static void jniUnsubscribeIncomingFileTransferEvent(long ref) { Network.ftIncoming.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredIncomingFileTransferEvent(FileTransferAPI.EventFileTransferIncomingCallback c, URI peer) { return Network.ftIncomingByUri.add(c, peer); }
    @Implementation protected static void jniUnsubscribeFilteredIncomingFileTransferEvent(long ref) { Network.ftIncomingByUri.remove(ref); }
}
