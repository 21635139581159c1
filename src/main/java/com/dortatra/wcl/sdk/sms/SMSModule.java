package com.dortatra.wcl.sdk.sms;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import com.dortatra.wcl.AppSettingsService;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.sms.SMSMessage.Status;
import com.dortatra.wcl.sdk.sync.NativeSMS;
import com.dortatra.wcl.sdk.sync.SyncInfo;
import com.dortatra.wcl.sdk.sync.SyncManager;
import com.dortatra.wcl.util.KitKatHelper;

import java.util.ArrayList;

import wit.android.provider.Telephony.Sms;

/**
 * SMS module contains all the functions for the synchronization and sending SMS messages from the SDK
 */
public class SMSModule {
	private static final String TAG = "SMSModule";

	/**
	 * Sms broadcast messages
	 */
	static final String DELIVERED = "SMS_DELIVERED";
	static final String SENT = "SMS_SENT";
	static final String ACTION_SMS_DELIVER = "android.provider.Telephony.SMS_DELIVER";
	static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Max number of characters allowed per sms
	 */
	public static final int SMS_LIMIT_SIZE = 160;

	/**
	 * Singleton instance
	 */
	private static SMSModule sInstance = null;
	/**
	 * The application context
	 */
	private Context mContext;
	/**
	 * Observer for tracking sms changes
	 */
	private SMSObserver smsObserver;
	/**
	 * Observer for tracking smsmms changes
	 */
	private SMSMmsConversationObserver smsMmsObserver;
	/**
	 * SMS/MMS module status
	 */
	private static boolean started = false;

	/**
	 * Time of the last onLeaveForeground in milliseconds; -1 until the app first leaves
	 * foreground.
	 */
	private static long sLastPause = -1;
	
	static private boolean isCheckForModificationsOnDbChangeEnabled = false;
	
	/**
	 * Milliseconds the app must stay in background before returning to foreground restarts
	 * synchronization. Left at 10000 and back at 11500 gives 1500, which is not above 2000, so
	 * synchronization is not restarted; the background flag is cleared either way.
	 */
	private static final long SMS_THRESHOLD = 2000;

	private static boolean isRunningOnBackground = false;
	
	private static boolean isDefaultSmsApp = false;
	
	public enum SMSMessageTypes {
		MESSAGE_TYPE_ALL, MESSAGE_TYPE_INBOX, MESSAGE_TYPE_SENT, MESSAGE_TYPE_DRAFT, MESSAGE_TYPE_OUTBOX, MESSAGE_TYPE_FAILED, MESSAGE_TYPE_QUEUED
	};

	/**
	 * Order matters: an enabled DB-change check runs at once, background changes are only flagged
	 * as pending, and in foreground a check runs only when this app is not the default SMS app.
	 */
	public class SMSObserver extends ContentObserver {
		public SMSObserver() {
			super(new Handler(Looper.getMainLooper()));
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (isCheckForModificationsOnDbChangeEnabled) {
				ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "onSMSChange self:" + selfChange);
				SyncManager.instance().startCheckForSMSModifications(true);
			} else if (isRunningOnBackground){
				SyncManager.instance().setHasPendingSms(true);
				ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "onSMSChange: hasPendingSms");
			} else if (!KitKatHelper.isDefaultSmsApp(mContext)) {
				SyncManager.instance().startCheckForSMSModifications(true);
			}

		}
	}

	/**
	 * Follows the same order as SMSObserver, but covers both SMS and MMS; in foreground as a
	 * non-default app only MMS is checked.
	 */
	public class SMSMmsConversationObserver extends ContentObserver {
		public SMSMmsConversationObserver() {
			super(new Handler(Looper.getMainLooper()));
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (isCheckForModificationsOnDbChangeEnabled) {
				ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "onSmsMmsChange self:" + selfChange);
				SyncManager.instance().startCheckForSMSModifications(false);
				SyncManager.instance().startCheckForMMSModifications(false);
			} else if (isRunningOnBackground){
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onSmsMmsChange: hasPendingSmsMms");
				SyncManager.instance().setHasPendingSms(true);
				SyncManager.instance().setHasPendingMms(true);
			} else if (!KitKatHelper.isDefaultSmsApp(mContext)) {
				SyncManager.instance().startCheckForMMSModifications(true);
			}
		}
	}

	/**
	 * Request code for each PendingIntent, advanced once per message or part. PendingIntents that
	 * differ only in extras are treated as the same, so without a new code FLAG_CANCEL_CURRENT
	 * would cancel a still-pending intent for an earlier message.
	 */
	private Integer mUniqueCounterId;

	/**
	 * Creates the module for the given context
	 */
	private SMSModule(Context context) {
		mContext = context;
		mUniqueCounterId = Integer.valueOf(0);
	}

	/**
	 * Gets the singleton instance of this object
	 * 
	 * @return the instance of this object
	 */
	public static SMSModule getInstance() {
		// Created on first use under the class lock, bound to the context COMLib returns at that
		// moment.
		synchronized (SMSModule.class) {
			if (sInstance == null) {
				sInstance = new SMSModule(COMLib.getContext());
			}
		}

		return sInstance;
	}

	/**
	 * Builds an sms from the given data and sends it
	 */
	public static boolean sendSms(String id, String contact, byte[] bytes) {
		SMSMessage sms = new SMSMessage();
		// Decoded with the platform default charset.
		String text = new String(bytes);

		sms.setContact(contact);
		sms.setBody(text);
		sms.setId(id);

		return getInstance().sendSms(sms);
	}

	/**
	 * Starts the synchronization and the observers
	 */
	public static void start() {
		// Runs only once until stop(). SMS and MMS are marked pending before synchronization
		// starts so the first pass checks both; the default-app status is stored here for
		// onEnterForeground to compare.
		if (!started) {
			started = true;
			isDefaultSmsApp = KitKatHelper.isDefaultSmsApp(COMLib.getContext());
			SyncManager.start();
			MmsModule.getInstance().start();
			SyncManager.instance().setHasPendingSms(true);
			SyncManager.instance().setHasPendingMms(true);
			SyncManager.instance().startSynchronization();
			getInstance().startObserver();

		}
	}

	/**
	 * Stops the synchronization and the observers
	 */
	public static void stop() {
		// Undoes start() in reverse: synchronization stops before the observers and SyncManager
		// are torn down.
		if (started) {
			started = false;
			SyncManager.instance().stopSynchronization();
			getInstance().stopObserver();
			SyncManager.stop();

		}
	}

	/**
	 * Tells whether the module is started
	 */
	public static boolean isStarted() {
		return started;
	}

	/**
	 * Registers the sms and sms/mms observers if they are not registered yet
	 */
	public void startObserver() {
		// The null checks keep repeated calls from registering twice. Descendant notifications are
		// on, so changes to single rows under the URI also fire.
		if (mContext != null && mContext.getContentResolver() != null) {
			ContentResolver contentResolver = mContext.getContentResolver();
			if (smsObserver == null) {
				smsObserver = new SMSObserver();

				contentResolver.registerContentObserver(Sms.CONTENT_URI, true, smsObserver);

				ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "register sms observer...");
			}
			if (smsMmsObserver == null) {
				smsMmsObserver = new SMSMmsConversationObserver();

				contentResolver.registerContentObserver(Uri.parse("content://mms-sms/conversations"), true, smsMmsObserver);

				ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "register smsmms observer...");
			}

		}
	}

	/**
	 * Unregisters the sms and sms/mms observers
	 */
	public void stopObserver() {
		if (mContext != null && mContext.getContentResolver() != null) {
			ContentResolver contentResolver = mContext.getContentResolver();
			if (smsObserver != null) {
				contentResolver.unregisterContentObserver(smsObserver);

				ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "unregister sms observer...");
			}

			// Cleared so a later startObserver registers new observers.
			smsObserver = null;
			if (smsMmsObserver != null) {
				contentResolver.unregisterContentObserver(smsMmsObserver);

				ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "unregister smsmms observer...");
			}

			smsMmsObserver = null;
		}
	}

	/**
	 * Called when the application enter foreground
	 */
	public static void onEnterForeground() {
		long now;

		if (started) {
			boolean isDefault = KitKatHelper.isDefaultSmsApp(COMLib.getContext());
			// Only becoming the default app flushes pending operations; losing that role just
			// updates the stored flag.
			if(isDefault != isDefaultSmsApp){
				isDefaultSmsApp = isDefault;
				if(isDefaultSmsApp){
					//just have been set as default messaging app
					SyncManager.instance().flushPendingOperations();
				}
			}
			now = System.currentTimeMillis();
			isRunningOnBackground = false;
			if (now - sLastPause > SMS_THRESHOLD) {
				ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "onEnterForeground");
				SyncManager.instance().startSynchronization();
			}
		}
	}

	/**
	 * Called when the application leaves foreground
	 */
	public static void onLeaveForeground() {
		if (started) {
			sLastPause = System.currentTimeMillis();
			isRunningOnBackground = true;
			ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "onLeaveForeground");
		}
	}

	/**
	 * Sends the sms through the platform SmsManager
	 * 
	 * @param sms
	 *            the sms
	 * @return false if the sms has no contact or no body
	 */
	private boolean sendSms(SMSMessage sms) {
		boolean result = true;
		Intent sentIntent;
		Intent deliveredIntent;

		// A null message, or an empty contact or body, returns false with nothing synced or sent.
		if (sms != null && sms.getContact() != null && sms.getContact().length() != 0 && sms.getBody() != null && sms.getBody().length() != 0) {
			if (AppSettingsService.isSmsSynchronizationActive()) {
				SyncManager.syncSMS(sms);
			}
			// The native side sees SENDING before the message reaches SmsManager.
			processSmsStatusChange(sms.getNetworkId(), sms.getContact(), SMSMessage.Status.SENDING.ordinal());

			// Both broadcasts carry the network id and contact so the result can be matched to
			// this message.
			sentIntent = new Intent(SENT);
			sentIntent.putExtra("messageId", sms.getNetworkId());
			sentIntent.putExtra("contact", sms.getContact());

			deliveredIntent = new Intent(DELIVERED);
			deliveredIntent.putExtra("messageId", sms.getNetworkId());
			deliveredIntent.putExtra("contact", sms.getContact());

			String text = sms.getBody();
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> messageParts = smsManager.divideMessage(text);
			
			// More than one part from divideMessage means the body needs multipart sending.
			if (messageParts != null && messageParts.size() > 1) {
				// long sms, send multipart sms
				sendLongSMS(sms.getNetworkId(), sms.getContact(), messageParts, sentIntent, deliveredIntent);
			} else {
				sendShortSMS(sms.getContact(), sms.getBody(), sentIntent, deliveredIntent);
			}

			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "SMSModule | SMS processed | messageID=" + sms.getNetworkId() + " | contact=" + sms.getContact() + " | text=" + sms.getBody());

		} else {
			result = false;
		}

		return result;
	}

	private void sendShortSMS(String contact, String text, Intent sentIntent, Intent deliveredIntent) {
		PendingIntent deliveredPI = null;
		// Sent and delivered intents share one request code but have different actions, so they do
		// not replace each other.
		PendingIntent sentPI = PendingIntent.getBroadcast(mContext, mUniqueCounterId.intValue(), sentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Receive notification about delivery only if user wants it
		if (AppSettingsService.isSmsDeliveryReportActive()) {
			deliveredPI = PendingIntent.getBroadcast(mContext, mUniqueCounterId.intValue(), deliveredIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		mUniqueCounterId++;

		SmsManager smsManager = SmsManager.getDefault();

		smsManager.sendTextMessage(contact, null, text, sentPI, deliveredPI);
	}

	private void sendLongSMS(String messageId, String contact, ArrayList<String> textList, Intent sentIntent, Intent deliveredIntent) {
		SmsManager smsManager = SmsManager.getDefault();
		
		int partsNum = textList.size();
		ArrayList<PendingIntent> sentPI = new ArrayList<PendingIntent>(partsNum);
		ArrayList<PendingIntent> deliveredPI =  new ArrayList<PendingIntent>(partsNum);
		// Read once so all parts agree. If it is off the list stays empty and null is passed,
		// asking for no delivery reports.
		boolean dr = AppSettingsService.isSmsDeliveryReportActive();
		
		for (int j = 0; j < partsNum; j++) {
			// Each part gets its own code: with the counter at 7 and 3 parts the codes are 7, 8
			// and 9 and the counter ends at 10. Every part carries the same extras.
			sentPI.add(PendingIntent.getBroadcast(mContext, mUniqueCounterId.intValue(), sentIntent, PendingIntent.FLAG_CANCEL_CURRENT));

			// Receive notification about delivery only if user wants it
			if (dr) {
				deliveredPI.add(PendingIntent.getBroadcast(mContext, mUniqueCounterId.intValue(), deliveredIntent,
						PendingIntent.FLAG_CANCEL_CURRENT));
			}
			mUniqueCounterId++;
		}
		
		// Registered under the message id with its part count before sending, so it is already in
		// place when any part's broadcast arrives.
		MultipartMessage  multipartMessage = new MultipartMessage(messageId, partsNum);
		SmsBroadcastReceiver.addToPending(messageId, multipartMessage);
		
		if(deliveredPI.isEmpty()){
			deliveredPI = null;
		}
		smsManager.sendMultipartTextMessage(contact, null, textList, sentPI, deliveredPI);
	}

	/**
	 * Processes the sms status event
	 * 
	 * @param networkId
	 *            the sms messageID
	 * @param destinationNumber
	 *            the sms destination number
	 * @param status
	 *            the sms status event
	 */
	public void processSmsStatusChangeEvent(final String networkId, final String destinationNumber, final Status status) {

		// An unknown network id is ignored entirely, including the native notification.
		SyncInfo info = SyncManager.getByNetworkId(networkId);

		if (info != null) {
			long id = info.getNativeId();
			Uri uri = Uri.parse(Sms.CONTENT_URI.toString() + "/" + id);
			if (status == Status.FAILED) {
				// mark the native message as failed
				try {
					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "processSmsStatusChangeEvent - Moving uri:" + uri.toString() + " to failed folder");
					// A failure to move the row is only logged; the native side is still notified.
					Sms.moveMessageToFolder(mContext, uri, SMSMessageTypes.MESSAGE_TYPE_FAILED.ordinal(), 0);
				} catch (Exception ex) {
					ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "processSmsStatusChangeEvent - " + ex, ex);
				}
			} else if (status == Status.DELIVERED) {
				SyncManager.instance().markNativeSmsAsDelivered(uri, status);
			}
			// The native status call runs on its own thread so the caller does not wait for it.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					processSmsStatusChange(networkId, destinationNumber, status.ordinal());

				}
			});

			thread.start();
		}
	}

	/**
	 * Java to native
	 */
	private native void processSmsStatusChange(String id, String contact, int status);

	/**
	 * Java to native
	 */
	public native boolean processReceivedSms(NativeSMS sms);
}
