package com.dortatra.wcl.sdk.sms;

import android.content.Context;
import android.util.Xml;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.sms.entities.WhitelistItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the SMS whitelist from the asset sms_whitelist.xml:
 * {@code <whitelist><item sender=".." message="regex"/></whitelist>}. Without the asset nothing is
 * whitelisted.
 */
class XmlSmsWhitelistParser {
    private static final String TAG = "XmlSmsWhitelistParser";
    static final String FILE_NAME = "sms_whitelist.xml";

    private final List<WhitelistItem> items = new ArrayList<WhitelistItem>();

    public XmlSmsWhitelistParser(Context context) {
        try {
            InputStream in = context.getAssets().open(FILE_NAME);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                    if (ev == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        items.add(new WhitelistItem(parser.getAttributeValue(null, "sender"),
                                parser.getAttributeValue(null, "message")));
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "No whitelist read from " + FILE_NAME + ": " + e);
        }
    }

    /**
     * The first item matching the sender and the text, or null.
     */
    public WhitelistItem getMatch(String peer, String message) {
        for (WhitelistItem item : items) {
            if (item.matches(peer, message)) {
                return item;
            }
        }
        return null;
    }
}
