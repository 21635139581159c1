package com.dortatra.wcl.sdk.sms;

/**
 * An outgoing SMS: its contact, its body and its network id.
 */
public class SMSMessage {

    /**
     * Sending status; the ordinal is what the native side receives.
     */
    public enum Status {
        SENDING,
        SENT,
        DELIVERED,
        FAILED
    }

    private String mContact;
    private String mBody;
    private String mNetworkId;

    public String getContact() {
        return mContact;
    }

    public void setContact(String contact) {
        mContact = contact;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    /**
     * The id the native side gave the message, the one its status changes are reported under.
     */
    public void setId(String id) {
        mNetworkId = id;
    }

    public String getNetworkId() {
        return mNetworkId;
    }
}
