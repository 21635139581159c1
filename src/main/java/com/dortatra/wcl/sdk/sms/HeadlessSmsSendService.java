/*
 * Handles the platform's respond-via-message requests by sending the message text to each
 * recipient given in the intent's data URI. onHandleIntent reads the recipients, subject and text,
 * then picks the SMS or MMS path from the URI scheme. The SMS path sends the text to each
 * recipient through ChatAPI. The MMS path builds a send request, writes it to a file, and starts a
 * file transfer of that file to each recipient.
 */
package com.dortatra.wcl.sdk.sms;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.sdk.mms.util.Utils;
import com.dortatra.wcl.util.KitKatHelper;

import java.util.Locale;

import wit.com.google.android.mms.pdu.SendReq;

public class HeadlessSmsSendService extends IntentService {
	private static final String TAG = "HeadlessSmsSendService";

	public HeadlessSmsSendService(String name) {
		super("HeadlessSmsSendService");
	}

	public HeadlessSmsSendService() {
		super("HeadlessSmsSendService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are acted on only on KitKat or later and only while this app is the default SMS
		// app; otherwise they are dropped without any reply.
		if (intent != null && KitKatHelper.supportsKitKat() && KitKatHelper.isDefaultSmsApp(this)) {
			if (TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
				Uri recipientsUri = intent.getData();
				String[] recipients = null;
				String subject = null;
				String text = null;

				// For example, "sms:123,456" has the scheme-specific part "123,456", which yields
				// two recipients.
				if (recipientsUri.getSchemeSpecificPart() != null)
					recipients = recipientsUri.getSchemeSpecificPart().split(",");

				Bundle extras = intent.getExtras();
				if (extras != null) {
					subject = extras.getString(Intent.EXTRA_SUBJECT);
					text = extras.getString(Intent.EXTRA_TEXT);
				}

				String scheme = recipientsUri.getScheme();
				if (scheme != null) {
					scheme = scheme.toLowerCase(Locale.US);
					// Prefix matching sends both "sms" and "smsto" to the SMS path, and both "mms"
					// and "mmsto" to the MMS path; any other scheme is ignored, and the subject is
					// used only for MMS.
					if (scheme.startsWith("sms")) {
						sendSms(recipients, text);
					} else if (scheme.startsWith("mms")) {
						sendMms(recipients, subject, text);
					}
				}
			}
		}
	}

	private void sendMms(String[] to, String subject, String text) {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "sendMms " + to);

		for (String dest : to) {
			URI destUri = new URI(dest);

			URIUtils.convertURI(destUri, URIUtils.Schema.SCHEMA_MMS);

			SendReq mms = Utils.generateRequest(dest, subject, text);
			int messageType = mms.getMessageType();
			String fileName = Utils.generateMmsName(messageType);

			// The transfer starts only when pduToFile reports success; otherwise that recipient
			// gets nothing.
			if (MmsConverter.pduToFile(this, mms, fileName)) {
				FileTransferAPI.startFileTransfer(destUri, fileName, null);
			}
		}
	}

	private void sendSms(String[] to, String text) {
		// Without text, nothing is sent to any recipient.
		if (text == null)
			return;
		for (String dest : to) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "sendSms " + dest);
			
			URI destUri = new URI(dest);
			URIUtils.convertURI(destUri, URIUtils.Schema.SCHEMA_SMS);
			// getBytes() encodes the text with the platform default charset.
			ChatAPI.sendMessage(destUri, text.getBytes(), new MediaType("text/plain"));
		}
	}
}
