package com.calmetra.wmc.debugtools;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Utils;
import com.dortatra.wcl.ServiceManagerAPI;

import java.io.File;

/**
 * Debug tools of the manual services screen: network (PCAP) capture by the native library into a
 * folder on external storage.
 */
public class DebugToolsManager {

    private static DebugToolsManager sInstance;

    private boolean mPcapCaptureRunning;

    public static synchronized DebugToolsManager getInstance() {
        if (sInstance == null) {
            sInstance = new DebugToolsManager();
        }
        return sInstance;
    }

    /**
     * Folder the captures are written to, created on demand.
     */
    public String getPcapsPath() {
        File base = WmcApplication.getContext().getExternalFilesDir(null);
        if (base == null) {
            base = WmcApplication.getContext().getFilesDir();
        }
        File dir = new File(base, "pcaps");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public boolean isPcapCaptureRunning() {
        return mPcapCaptureRunning;
    }

    public boolean hasPcapFilesInSdCard() {
        String[] files = Utils.listFiles(getPcapsPath(), ".pcap");
        return files != null && files.length > 0;
    }

    public void startPcapCapture() {
        ServiceManagerAPI.startPCAPCapture(getPcapsPath() + File.separator + "capture_" + System.currentTimeMillis() + ".pcap");
        mPcapCaptureRunning = true;
    }

    public void stopPcapCapture() {
        ServiceManagerAPI.stopPCAPCapture();
        mPcapCaptureRunning = false;
    }
}
