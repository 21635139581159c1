package com.dortatra.wcl.sdk.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.dortatra.wcl.AppSettingsService;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.sync.NativeSMS;
import com.dortatra.wcl.sdk.sync.SyncManager;

import java.util.List;
import java.util.UUID;

/**
 * {@link BroadcastReceiver} for received SMS and for sent and delivered SMS PendingIntents.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Caps both caches at 20 entries. Least-recently-used entries are dropped first.
     */
    private static final int MAX_PENDING_INTENTS = 20;

    /**
     * Keyed by the messageId extra of sent and delivered intents. Once an entry is evicted,
     * reports for that id take the single-part path.
     */
    private static LruCache<String, MultipartMessage> sMultipartPendingIntents =
            new LruCache<String, MultipartMessage>(MAX_PENDING_INTENTS);

    private static final String TAG = "SMSBroadcastReceiver";
    public static final String STARTUP_ACTION = "com.dortatra.wcl.sdk.sms.STARTUP_SERVICE";

    // Recently received messages, keyed by sender, timestamp and body.
    // When a duplicated message is received, it's discarded.
    private static final String COMPLEX_ID_SEPARATOR = "_";
    /**
     * The key and value are the same complex id, since only the key's presence is checked.
     */
    private static final LruCache<String, String> lastMessages =
        new LruCache<String, String>(MAX_PENDING_INTENTS);
    
    /**
     * Receiver class names. If one of them is resolved ahead of this receiver, incoming SMS are
     * left to it.
     */
    private static final String TROUBLE_APPS[] = {
        "com.google.android.apps.babel.sms.SmsReceiver",
    };


	@Override
	public void onReceive(Context context, Intent intent) {
	    // With interception off, every intent is ignored, including sent and delivery reports.
	    if (AppSettingsService.isSmsInterceptActive()) {
	        long startTime = System.currentTimeMillis();
	        // Read once, so the startup request and the worker thread agree on whether this
	        // message reaches the module.
	        boolean sdkRunning = SMSModule.isStarted();
	        if (!sdkRunning) {
	            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Comlib is not running...");
	            // Requests startup but does not wait for it. This message is still handled as if
	            // the module is not running.
	            context.sendBroadcast(new Intent(STARTUP_ACTION));
	        }

	        String action = intent.getAction();
	        // Both actions take the same path.
	        if ("android.provider.Telephony.SMS_RECEIVED".equals(action)
	                || "android.provider.Telephony.SMS_DELIVER".equals(action)) {
	            processSmsReceived(context, intent, sdkRunning);
	        }
	        else if ("SMS_SENT".equals(action)) {
	            processSentNotification(intent);
	        }
	        else if ("SMS_DELIVERED".equals(action)) {
	            processDeliveredNotification(intent);
	        }

	        // Elapsed time is logged at warn level for every intent handled here.
	        long delta = System.currentTimeMillis() - startTime;
	        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "onReceived(" + action + ") took "
                    + delta + " ms.");
	    }
	}

    /**
     * @param context the receiver context
     * @param intent the received intent
     * @param sdkRunning 'true' if comlib is running
     */
    private void processSmsReceived(Context context, Intent intent, boolean sdkRunning) {
        // Receivers are scanned in the order the package manager returns them. The scan stops at
        // this class, so only receivers listed before it are checked. If this class is not listed,
        // all receivers are checked.
        Intent checkApps = new Intent("android.provider.Telephony.SMS_RECEIVED");
        List<ResolveInfo> apps = context.getPackageManager().queryBroadcastReceivers(checkApps, 0);
        String myCn = getClass().getName();
        for (ResolveInfo app : apps) {
            if (myCn.equals(app.activityInfo.name)) {
                break;
            }
            if (isTroubleApp(app.activityInfo.name)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                        "SMSBroadcastReceiver | Ignoring sms, found third party "
                        + "receiver " + app.activityInfo.name + ", priority=" + app.priority);
                return;
            }
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "SMSBroadcastReceiver | SMS, found third party "
                    + "receiver " + app.activityInfo.name + ", priority=" + app.priority);
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Each element is one raw PDU. A long message arrives as several parts in one intent.
            Object[] objects = (Object[]) bundle.get("pdus");
            SmsMessage[] messages = new SmsMessage[objects.length];
            final NativeSMS sms = new NativeSMS();
            StringBuilder body = new StringBuilder();
            int protocol = 0;
            boolean isReplace = false;
            for (int i = 0; i < messages.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) objects[i]);
                String address = messages[i].getOriginatingAddress();
                // Peer, timestamp, protocol, the replace flag and the duplicate key come from the
                // first part only. Later parts only add body text.
                if (i == 0) {
                    protocol = messages[i].getProtocolIdentifier();
                    isReplace = messages[i].isReplace();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                            "SMSBroadcastReceiver | onReceive sms isReplace:"
                            + isReplace + " address:" + address
                            + " protocol:" + protocol + " userData:" + messages[i].getUserData()
                            + " timestamp:" + messages[i].getTimestampMillis());
                    sms.setPeer(address);
                    sms.setIncoming(true);
                    sms.setState(NativeSMS.State.TRANSFERRED);
                    sms.setTimestamp(messages[i].getTimestampMillis());

                    // Fill in data to cache to identify the message, and the check if was received before.
                    String complexId = address + COMPLEX_ID_SEPARATOR + messages[0].getTimestampMillis()
                            + COMPLEX_ID_SEPARATOR + messages[0].getMessageBody();

			        if (lastMessages.get(complexId) != null) {
			            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
			                    "SMSBroadcastReceiver | Received duplicated message, ignoring: "
			                    + messages[0].getMessageBody());
			            // Aborting keeps receivers ordered after this one from getting the
			            // duplicate.
			            abortBroadcast();
			            return;
			        }

			        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
			                "SMSBroadcastReceiver | Storing key: " + complexId);
			        // Stored before the whitelist check. A repeated whitelisted message is
			        // therefore aborted here as a duplicate, although the first copy was passed
			        // on.
			        lastMessages.put(complexId, complexId);
                }
                body.append(messages[i].getMessageBody());
            }
            sms.setContent(body.toString());

            //Checks if the message content is whitelisted
            if(SmsWhitelist.getInstance(context).isWhitelisted(sms.getPeer(), sms.getContent())){
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                            "SMSBroadcastReceiver | Received whitelist message from:"
                            + sms.getPeer() + ", ignoring: " + sms.getContent());
            }else{
                // A replace-type message with a positive protocol id first removes the older
                // message from the same peer with that protocol.
                if(isReplace && protocol > 0){
                    SyncManager.instance().deleteOldMessage(context, sms.getPeer(), protocol);
                }

                // Each received SMS gets a fresh random network id. Its identity does not come
                // from the PDU content.
                String networkId = UUID.randomUUID().toString();
                sms.setNetworkId(networkId);
                // Aborted on the receiving thread, before the worker starts, because the broadcast
                // can only be aborted inside onReceive.
                abortBroadcast();
                final int smsProtocol = protocol;
                // onReceive returns without waiting for this thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettingsService.isSmsSynchronizationActive()) {
                            SyncManager.instance().smsReceived(sms, smsProtocol, sdkRunning);
                        }
                        else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "SMSBroadcastReceiver | onReceive"
                                    + " not synchronizing incoming sms");
                        }
                        // Uses the value read on entry. If startup completes in the meantime, the
                        // module still does not get this message.
                        if (sdkRunning) {
                            SMSModule.getInstance().processReceivedSms(sms);
                        }
                    }
                }).start();
            }
        }
    }
    
    private boolean isTroubleApp(String name) {
        for (String tName : TROUBLE_APPS) {
            if (tName.equals(name)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Processes the outgoing SMS event, detecting errors and correctly
	 * dispatching the status to {@link SMSModule}.
	 * 
	 * @param intent the received intent
	 */
	private void processSentNotification(Intent intent) {
        // Intents without a messageId extra are ignored.
        String sentMessageId = intent.getStringExtra("messageId");
        String contact = intent.getStringExtra("contact");
        if (sentMessageId != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "SMSBroadcastReceiver | onReceive sentMessageReceiver | "
                    + "action=" + intent.getAction() + " | "
                    + "resultCode=" + getResultCode() + " | "
                    + "contact=" + contact + " | "
                    + "messageID=" + sentMessageId);
            // Result codes not listed below cause no status change.
            switch (getResultCode()) {
            case Activity.RESULT_OK:
                // For a multipart message, SENT is reported only once the success count equals the
                // part count. A failed part reports FAILED at once. The entry stays cached because
                // delivery counting reuses it.
                MultipartMessage multipartMessage = sMultipartPendingIntents.get(sentMessageId);
                if (multipartMessage != null) {
                    multipartMessage.incrementSentCounter();
                    if (multipartMessage.getSentCounter() == multipartMessage.getPartsNum()) {
                        SMSModule.getInstance().processSmsStatusChangeEvent(
                                sentMessageId,
                                contact,
                                SMSMessage.Status.SENT);
                    }
                } else {
                    SMSModule.getInstance().processSmsStatusChangeEvent(
                            sentMessageId, 
                            contact, 
                            SMSMessage.Status.SENT);
                }
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            case SmsManager.RESULT_ERROR_NULL_PDU:
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            // These two codes are handled as failures too.
            case 2500:
            case 133404:
                SMSModule.getInstance().processSmsStatusChangeEvent(
                        sentMessageId, 
                        contact, 
                        SMSMessage.Status.FAILED);
                break;
            }
        }
    }

    /**
     * Processes the delivery report of an outgoing SMS, detecting errors and correctly
     * dispatching the status to {@link SMSModule}.
     *
     * @param intent the received intent
     */
    private void processDeliveredNotification(Intent intent) {
        String sentMessageId = intent.getStringExtra("messageId");
        String contact = intent.getStringExtra("contact");
        // Unboxed by the switch below.
        Integer deliveredConfirmation = getResultCode();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "SMSBroadcastReceiver | onReceive deliveredMessageReceiver | "
                + "action=" + intent.getAction() + " | "
                + "resultCode=" + deliveredConfirmation + " | "
                + "contact=" + contact + " | "
                + "messageID=" + sentMessageId);
        switch (deliveredConfirmation) {
        case Activity.RESULT_OK:
            // The entry is removed only after every part is delivered. Without delivery reports,
            // eviction is the only way it leaves the cache.
            MultipartMessage multipartMessage = sMultipartPendingIntents.get(sentMessageId);
            if (multipartMessage != null) {
                multipartMessage.incrementDeliveryCounter();
                if (multipartMessage.getDeliveryCounter() == multipartMessage.getPartsNum()) {
                    SMSModule.getInstance().processSmsStatusChangeEvent(
                            sentMessageId,
                            contact,
                            SMSMessage.Status.DELIVERED);
                    sMultipartPendingIntents.remove(sentMessageId);
                }
            } else {
                SMSModule.getInstance().processSmsStatusChangeEvent(
                        sentMessageId,
                        contact,
                        SMSMessage.Status.DELIVERED);
            }
            break;

        // Only RESULT_CANCELED counts as a delivery failure. Any other code changes nothing.
        case Activity.RESULT_CANCELED:
            SMSModule.getInstance().processSmsStatusChangeEvent(
                    sentMessageId,
                    contact,
                    SMSMessage.Status.FAILED);
            break;
        }
    }

    /**
     * Register the message before its first report arrives, using the id the intents carry as
     * messageId. Otherwise its reports take the single-part path.
     */
    public static void addToPending(String sPendingIntentId, MultipartMessage multipartMessage) {
        sMultipartPendingIntents.put(sPendingIntentId, multipartMessage);
    }
}
