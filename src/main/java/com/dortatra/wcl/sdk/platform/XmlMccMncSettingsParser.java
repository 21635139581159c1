package com.dortatra.wcl.sdk.platform;

import android.content.Context;
import android.util.Xml;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.sdk.platform.entities.MccMncItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the per-PLMN settings from the asset mccmnc_settings.xml:
 * {@code <settings><plmn mcc=".." mnc=".."><property name=".." value=".."/></plmn></settings>}.
 * Without the asset no PLMN has settings.
 */
class XmlMccMncSettingsParser {

	private static final String TAG = "XmlMccMncSettingsParser";
	static final String FILE_NAME = "mccmnc_settings.xml";

	private final List<MccMncItem> items = new ArrayList<MccMncItem>();

	public XmlMccMncSettingsParser(Context context) {
		try {
			InputStream in = context.getAssets().open(FILE_NAME);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				MccMncItem item = null;
				for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
					if (ev != XmlPullParser.START_TAG) {
						continue;
					}
					if ("plmn".equals(parser.getName())) {
						item = new MccMncItem(parser.getAttributeValue(null, "mcc"), parser.getAttributeValue(null, "mnc"));
						items.add(item);
					} else if ("property".equals(parser.getName()) && item != null) {
						item.setProperty(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "No PLMN settings read from " + FILE_NAME + ": " + e);
		}
	}

	/**
	 * The settings of the PLMN, or null when it has none.
	 */
	public MccMncItem getMatch(String mcc, String mnc) {
		for (MccMncItem item : items) {
			if (item.getMcc() != null && item.getMcc().equals(mcc) && item.getMnc() != null && item.getMnc().equals(mnc)) {
				return item;
			}
		}
		return null;
	}
}
