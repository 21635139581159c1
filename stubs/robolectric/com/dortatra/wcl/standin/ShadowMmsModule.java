package com.dortatra.wcl.standin;

import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.sync.NativeMMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libcomlib's side of the SDK's MMS module (can't be had): the status reports of an
 * MMS move its file transfer on, and an MMS the module stored (a notification, a retrieved
 * message) becomes or updates an MMS file transfer in its chat (Network.mmsStatus / mmsReceived).
 */
@Implements(value = MmsModule.class, isInAndroidSdk = false)
public class ShadowMmsModule {

    @Implementation
    protected void processMmsStatusChange(String id, String to, int state) {
        Network.mmsStatus(id, NativeMMS.State.values()[state]);
    }

    @Implementation
    protected void processReceivedMmsBinary(NativeMMS message) {
        Network.mmsReceived(message.getNetworkId(), message.getPeer(), message.isIncoming(), message.getNativeId(), message.getFilePath(), message.getState());
    }
}
