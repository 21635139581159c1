package com.dortatra.wcl.sdk.platform;

import android.content.Context;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.sdk.platform.entities.MccMncItem;

public class MccMncSettings {
	
	private static String TAG = "MccMncSettings";

    public static final String PROPERTY_DEFAULT_SMS_DELIVERY_REPORT = "default_sms_delivery_report";
    public static final String PROPERTY_DEFAULT_MMS_DELIVERY_REPORT = "default_mms_delivery_report";

	private XmlMccMncSettingsParser whiteListParser;

	private static MccMncSettings instance = null;

    /**
     * Get properties for a specific PLMN in the whitelist.
     * @return Properties of the PLMN or null if it does not belong to the whitelist.
     */

	public MccMncItem getSettings(String mcc, String mnc) {
		// Returns null when the PLMN has no entry. Only matches are logged.
		MccMncItem item = whiteListParser.getMatch(mcc, mnc);
        if(item != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, TAG + " | Found mcc mnc configuration: " + item);
        }

		return item;
	}
	
	private MccMncSettings(Context context) {
		whiteListParser = new XmlMccMncSettingsParser(context);
	}

	/**
	 * Lazily creates one shared instance. Only the first caller's Context is used; later ones are
	 * ignored.
	 */
	public static synchronized MccMncSettings getInstance(Context context) {
		if (instance == null)
			instance = new MccMncSettings(context);
		return instance;
	}
}
