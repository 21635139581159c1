package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.dortatra.wcl.AppSettingsService;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.XmlMmsParser;
import com.dortatra.wcl.sdk.mms.entities.MmsSettings;
import com.dortatra.wcl.sdk.platform.PlatformService;

/**
 * Where the MMS transactions go: the MMS centre URL and the proxy, if any.
 */
public class TransactionSettings {
    private static final String TAG = "TransactionSettings";

    private String mServiceCenter;
    private String mProxyAddress;
    private int mProxyPort = -1;

    /**
     * The app's MMS settings when they name an MMS centre, else the settings of the current network.
     */
    public TransactionSettings(Context context, String apnName) {
        mServiceCenter = AppSettingsService.getMmscUrl();
        if (!TextUtils.isEmpty(mServiceCenter)) {
            mProxyAddress = AppSettingsService.getMmsProxyHost();
            mProxyPort = AppSettingsService.getMmsProxyPort();
            return;
        }
        try {
            MmsSettings settings = new XmlMmsParser(context).getSetting(PlatformService.getMCC(), PlatformService.getMNC());
            if (settings != null) {
                mServiceCenter = settings.getMmsc();
                mProxyAddress = settings.getProxy();
                mProxyPort = settings.getPort();
            }
        } catch (RuntimeException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "No MMS settings for the network: " + e);
        }
    }

    public TransactionSettings(String mmscUrl, String proxyAddr, int proxyPort) {
        mServiceCenter = mmscUrl;
        mProxyAddress = proxyAddr;
        mProxyPort = proxyPort;
    }

    public String getMmscUrl() {
        return mServiceCenter;
    }

    public String getProxyAddress() {
        return mProxyAddress;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public boolean isProxySet() {
        return !TextUtils.isEmpty(mProxyAddress) && mProxyPort > 0;
    }
}
