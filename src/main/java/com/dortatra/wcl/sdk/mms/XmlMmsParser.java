package com.dortatra.wcl.sdk.mms;

import android.content.Context;
import android.util.Xml;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.sdk.mms.entities.MmsSettings;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the MMS settings per network from the asset mms_settings.xml:
 * {@code <apns><apn mcc=".." mnc=".." mmsc="http://.." mmsproxy=".." mmsport=".."/></apns>}.
 * Without the asset no network has settings.
 */
public class XmlMmsParser {
	private static final String TAG = "XmlMmsParser";
	static final String FILE_NAME = "mms_settings.xml";

	private final List<MmsSettings> settings = new ArrayList<MmsSettings>();

	public XmlMmsParser(Context context) {
		try {
			InputStream in = context.getAssets().open(FILE_NAME);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
					if (ev == XmlPullParser.START_TAG && "apn".equals(parser.getName())) {
						MmsSettings s = new MmsSettings();
						s.setMcc(parser.getAttributeValue(null, "mcc"));
						s.setMnc(parser.getAttributeValue(null, "mnc"));
						s.setMmsc(parser.getAttributeValue(null, "mmsc"));
						s.setProxy(parser.getAttributeValue(null, "mmsproxy"));
						String port = parser.getAttributeValue(null, "mmsport");
						if (port != null && port.length() > 0) {
							s.setPort(Integer.parseInt(port));
						}
						settings.add(s);
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "No MMS settings read from " + FILE_NAME + ": " + e);
		}
	}

	/**
	 * The settings of the network, or null when it has none.
	 */
	public MmsSettings getSetting(String mcc, String mnc) {
		for (MmsSettings s : settings) {
			if (s.getMcc() != null && s.getMcc().equals(mcc) && s.getMnc() != null && s.getMnc().equals(mnc)) {
				return s;
			}
		}
		return null;
	}
}
