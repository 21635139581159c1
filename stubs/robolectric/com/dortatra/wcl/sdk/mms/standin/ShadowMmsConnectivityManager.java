/*
 * Stand-in for the phone's connectivity service where Robolectric's ConnectivityManager shadow has no answer: the
 * legacy request for the MMS APN (startUsingNetworkFeature(TYPE_MOBILE, "enableMMS")) that the MMS transactions
 * make. It answers APN_ALREADY_ACTIVE (0) while the TYPE_MOBILE_MMS network info set on the shadow is connected,
 * as a phone with mobile data does, else APN_REQUEST_FAILED (3). Use with @Config(shadows = ...).
 */
package com.dortatra.wcl.sdk.mms.standin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowMmsConnectivityManager extends ShadowConnectivityManager {

    @Implementation
    protected int startUsingNetworkFeature(int networkType, String feature) {
        NetworkInfo mms = getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        return networkType == ConnectivityManager.TYPE_MOBILE && "enableMMS".equals(feature) && mms != null && mms.isConnected() ? 0 : 3;
    }
}
