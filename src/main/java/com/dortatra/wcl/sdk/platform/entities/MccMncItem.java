package com.dortatra.wcl.sdk.platform.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one PLMN (mcc + mnc): named properties such as the default delivery reports.
 */
public class MccMncItem {
	private final String mcc;
	private final String mnc;
	private final Map<String, String> properties = new HashMap<String, String>();

	public MccMncItem(String mcc, String mnc) {
		this.mcc = mcc;
		this.mnc = mnc;
	}

	public String getMcc() {
		return mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	@Override
	public String toString() {
		return "MccMncItem[mcc=" + mcc + " mnc=" + mnc + " " + properties + "]";
	}
}
