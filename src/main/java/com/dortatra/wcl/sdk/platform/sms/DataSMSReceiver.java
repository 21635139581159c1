package com.dortatra.wcl.sdk.platform.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;
import android.util.SparseArray;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.sdk.platform.PlatformService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A broadcast receiver that will receive data messages sent to a port.
 */
public class DataSMSReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "DataSMSReceiver";

	/**
	 * Maps each port number to the receiver registered for it; it is also the monitor that
	 * serializes registerPort and unregisterPort.
	 */
	private static final SparseArray<DataSMSReceiver> sReceivers = new SparseArray<DataSMSReceiver>();

	public static void registerPort(int port) {
		synchronized (sReceivers) {
			if (sReceivers.get(port) != null) {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, LOG_TAG, "Receiver already registered");
				return;
			}
			IntentFilter intentFilter = new IntentFilter();
			// The highest priority places this receiver ahead of other receivers of the same
			// ordered broadcast.
			intentFilter.setPriority(Integer.MAX_VALUE);
			intentFilter.addAction("android.intent.action.DATA_SMS_RECEIVED");
			intentFilter.addDataScheme("sms");
			intentFilter.addDataAuthority("localhost", Integer.toString(port));

			DataSMSReceiver receiver = new DataSMSReceiver();
			COMLib.getContext().registerReceiver(receiver, intentFilter);
			// Stored only after registerReceiver returns, so the map never holds a receiver that
			// failed to register.
			sReceivers.put(port, receiver);
			ReportManagerAPI.log(LogLevel.LL_DEBUG, LOG_TAG, "Receiver registered");
		}
	}

	public static void unregisterPort(int port) {
		synchronized (sReceivers) {
			DataSMSReceiver receiver = sReceivers.get(port);
			if (receiver == null) {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, LOG_TAG, "Receiver not registered");
				return;
			}
			sReceivers.remove(port);
			COMLib.getContext().unregisterReceiver(receiver);
			ReportManagerAPI.log(LogLevel.LL_DEBUG, LOG_TAG, "Receiver unregistered");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Taken from the data URI, the same port the filter matched on.
		int port = intent.getData().getPort();
		String msg = readMessage(intent);
		ReportManagerAPI.log(LogLevel.LL_TRACE, LOG_TAG, "onReceive | port=" + port + ", message=" + msg);
		if (msg != null) {
			PlatformService.getInstance().onDataSMSReceivedCallback(msg, port);
		}
	}

	/**
	 * Joins the user data of every PDU in order, so a message split across several PDUs is rebuilt
	 * before decoding; returns null if a write or the decoding fails.
	 */
	private static String readMessage(Intent intent) {
		Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (Object pdu : pdus) {
			SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
			ReportManagerAPI.log(LogLevel.LL_DEBUG, LOG_TAG, "Received data SMS from " + smsMessage.getOriginatingAddress());
			try {
				bos.write(smsMessage.getUserData());
			} catch (IOException e) {
				ReportManagerAPI.log(LogLevel.LL_ERROR, LOG_TAG, "Failed to process data SMS: " + e.getMessage());
				return null;
			}
		}
		try {
			// UCS2 uses two bytes per character, so 6 bytes of joined user data decode to 3
			// characters.
			return new String(bos.toByteArray(), "UCS2");
		}
		catch (UnsupportedEncodingException e) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, LOG_TAG, "Unsupported Encoding: UCS2");
			return null;
		}
	}
}
