package com.dortatra.wcl.sdk.sms.entities;

import java.util.regex.Pattern;

/**
 * One whitelist entry: a sender and, optionally, a regular expression the message text must match.
 */
public class WhitelistItem {
    private final String sender;
    private final Pattern message;

    public WhitelistItem(String sender, String messageRegex) {
        this.sender = sender;
        this.message = messageRegex == null || messageRegex.length() == 0 ? null : Pattern.compile(messageRegex, Pattern.DOTALL);
    }

    public boolean matches(String peer, String text) {
        return sender != null && sender.equalsIgnoreCase(peer)
                && (message == null || (text != null && message.matcher(text).matches()));
    }

    @Override
    public String toString() {
        return "WhitelistItem[sender=" + sender + " message=" + message + "]";
    }
}
