package com.dortatra.wcl.sdk.mms.util;

import android.content.Context;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import wit.com.google.android.mms.ContentType;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduParser;

/**
 * Converts between PDUs and the .mms files (the binary PDU) that the native side transfers.
 */
public class MmsConverter {
	private static final String TAG = "MmsConverter";

	/**
	 * Reads the PDU stored in the file, or null when it can't be read.
	 */
	public static GenericPdu fileToPdu(Context context, String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
				return new PduParser(out.toByteArray()).parse();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "fileToPdu | can't read " + path + ": " + e);
			return null;
		}
	}

	/**
	 * Writes the PDU into the file (its folder is made when missing); false when it can't.
	 */
	public static boolean pduToFile(Context context, GenericPdu pdu, String path) {
		byte[] data = pdu == null ? null : new PduComposer(context, pdu).make();
		if (data == null) {
			return false;
		}
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "pduToFile | can't write " + path + ": " + e);
			return false;
		}
	}

	/**
	 * The text to show for the MMS in the file: its first text part, else its subject, else the
	 * fallback; cut to max characters.
	 */
	public static String getTextPreview(String path, String fallback, int max) {
		GenericPdu pdu = fileToPdu(null, path);
		String text = null;
		EncodedStringValue subject = null;
		if (pdu instanceof MultimediaMessagePdu) {
			PduBody body = ((MultimediaMessagePdu) pdu).getBody();
			for (int i = 0; body != null && i < body.getPartsNum() && text == null; i++) {
				byte[] ct = body.getPart(i).getContentType();
				if (ct != null && ContentType.isTextType(new String(ct)) && body.getPart(i).getData() != null) {
					text = new String(body.getPart(i).getData());
				}
			}
			subject = ((MultimediaMessagePdu) pdu).getSubject();
		} else if (pdu instanceof NotificationInd) {
			subject = ((NotificationInd) pdu).getSubject();
		}
		if (text == null || text.trim().length() == 0) {
			text = subject != null ? subject.getString() : fallback;
		}
		if (text != null && max > 0 && text.length() > max) {
			text = text.substring(0, max);
		}
		return text;
	}
}
