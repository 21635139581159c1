package com.dortatra.wcl.sdk.sms;

import android.content.Context;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.sms.entities.WhitelistItem;

/**
 * Decides whether an incoming SMS matches the whitelist.
 */
public class SmsWhitelist {
    private static String TAG =  "SmsWhiteList";
    private static SmsWhitelist instance;
    private XmlSmsWhitelistParser whiteListParser;

    /**
     * True when the parser returns any matching item for this peer and message.
     */
    public boolean isWhitelisted(String peer, String message) {
        WhitelistItem whitelistedItem = whiteListParser.getMatch(peer, message);
        if (whitelistedItem != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    TAG + " | Received whitelist message: " + whitelistedItem);
        }
        return whitelistedItem == null ? false : true;
    }

    private SmsWhitelist(Context context) {
        whiteListParser = new XmlSmsWhitelistParser(context);
    }

    /**
     * Lazy singleton. The context from the first call builds the parser, and contexts passed later
     * are ignored.
     */
    public static synchronized SmsWhitelist getInstance(Context context) {
        if (instance == null) {
            instance = new SmsWhitelist(context);
        }
        return instance;
    }
}
