package com.dortatra.wcl.standin;

import com.dortatra.wcl.sdk.sms.SMSMessage;
import com.dortatra.wcl.sdk.sms.SMSModule;
import com.dortatra.wcl.sdk.sync.NativeSMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libcomlib's side of the SDK's SMS module (can't be had): the status reports of an
 * SMS that native handed to SMSModule.sendSms move its chat message on, and an SMS the module
 * received from the phone becomes an incoming chat message (Network.smsStatus / smsReceived).
 */
@Implements(value = SMSModule.class, isInAndroidSdk = false)
public class ShadowSMSModule {

    @Implementation
    protected void processSmsStatusChange(String id, String contact, int status) {
        Network.smsStatus(id, SMSMessage.Status.values()[status]);
    }

    @Implementation
    protected boolean processReceivedSms(NativeSMS sms) {
        Network.smsReceived(sms.getPeer(), sms.getContent());
        return true;
    }
}
