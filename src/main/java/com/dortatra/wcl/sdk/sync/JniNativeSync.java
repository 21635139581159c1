package com.dortatra.wcl.sdk.sync;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.List;

/**
 * Native SMS synchronization methods exposed to JNI.
 */
public class JniNativeSync {

    private static final String TAG = "JniNativeSync";

    /**
     * Implemented in native code. Java calls these to report added, updated or deleted messages.
     */
    public static native void cbNativeSMSAdded(NativeSMS msg);

    public static native void cbNativeSMSAdded(List<NativeSMS> msgList,
            boolean finished);

    public static native void cbNativeSMSUpdated(NativeSMS msg);

    public static native void cbNativeSMSUpdated(List<NativeSMS> msgList,
            boolean finished);

    public static native void cbNativeSMSDeleted(String networkId);

    public static native void cbNativeSMSDeleted(List<String> networdIdList,
            boolean finished);

    public static native void cbNativeMMSAdded(List<NativeMMS> mmsList,
            boolean finished);

    /**
     * No-op. The createUserSpecific flag is ignored.
     */
    private static void init(boolean createUserSpecific) {
        // Not implemented
    }

    private static void startSync() {
        // Not implemented
    }

    private static void stop() {
        // Not implemented
    }

    /**
     * Tracing happens before delegating, so the trace appears even if the sync call throws.
     */
    private static void pauseSync() {
        ReportManagerAPI.trace(TAG, "pause sync");
        SyncManager.pauseSync();
    }

    private static void resumeSync() {
        ReportManagerAPI.trace(TAG, "resume sync");
        SyncManager.resumeSync();
    }

    private static void setNativeSMS(NativeSMS msg) {
        ReportManagerAPI.trace(TAG, "sync message | networkId: "
                + msg.getNetworkId());
        SyncManager.syncMessage(msg);
    }

    /**
     * The whole list goes to SyncManager in one call.
     */
    private static void setNativeSMS(List<NativeSMS> msgList) {
        ReportManagerAPI.trace(TAG, "sync messages | size: " + msgList.size());
        SyncManager.syncMessages(msgList);
    }

    private static void deleteNativeSMS(String networkId) {
        ReportManagerAPI.trace(TAG, "delete native SMS | networkId: "
                + networkId);
        SyncManager.deleteMessage(networkId);
    }

    /**
     * Deletes ids one at a time, each with its own trace. An empty list does nothing.
     */
    private static void deleteNativeSMS(List<String> networkIdList) {
        for (String networkId : networkIdList) {
            ReportManagerAPI.trace(TAG, "delete native SMS | networkId: "
                    + networkId);
            SyncManager.deleteMessage(networkId);
        }
    }
}
