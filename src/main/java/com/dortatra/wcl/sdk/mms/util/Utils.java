package com.dortatra.wcl.sdk.mms.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.dortatra.wcl.AppSettingsService;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule.SEND_MMS_RESULTS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.ContentType;
import wit.com.google.android.mms.MmsException;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduPart;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Helpers of the MMS module: file names, checks of what is to be sent, and building send requests.
 */
public class Utils {
	private static final String TAG = "MmsUtils";

	/**
	 * A new .mms file path in the received files folder for a PDU of the given message type.
	 */
	public static String generateMmsName(int type) {
		return new File(AppSettingsService.getReceivedFilesPath(),
				"mms_" + type + "_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + ".mms").getPath();
	}

	public static String join(List<String> values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(v);
		}
		return sb.toString();
	}

	/**
	 * The extension of the file name (what follows its last dot), or null when it has none.
	 */
	public static String getMediaTypeFromMediaSource(String source) {
		if (source == null) {
			return null;
		}
		int dot = source.lastIndexOf('.');
		if (dot < 0 || dot == source.length() - 1 || source.indexOf('/', dot) >= 0) {
			return null;
		}
		return source.substring(dot + 1);
	}

	/**
	 * True when any of the values is null or empty.
	 */
	public static boolean paramsAreInvalid(String... params) {
		for (String p : params) {
			if (p == null || p.length() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the file to send: it exists, it is within the MMS size limit, and (when its extension
	 * is known) its type is of the given media type.
	 */
	public static SEND_MMS_RESULTS mediaSourceValid(String mediaSource, MediaType mediaType) {
		File file = new File(mediaSource);
		if (!file.isFile()) {
			return SEND_MMS_RESULTS.ERROR_FILE_NOT_FOUND;
		}
		int max = AppSettingsService.getMaxMmsSize();
		if (max > 0 && file.length() > max) {
			return SEND_MMS_RESULTS.ERROR_FILE_TOO_BIG;
		}
		String ext = getMediaTypeFromMediaSource(file.getName());
		if (mediaType != null && ext != null) {
			if (ContentType.MMS_MESSAGE.equals(mediaType.toString())) {
				if (!"mms".equalsIgnoreCase(ext)) {
					return SEND_MMS_RESULTS.ERROR_FILE_NOT_MATCH_MEDIA_TYPE;
				}
			} else {
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
				if (mime != null && mediaType.getMajortype() != null && !mime.startsWith(mediaType.getMajortype() + "/")) {
					return SEND_MMS_RESULTS.ERROR_FILE_NOT_MATCH_MEDIA_TYPE;
				}
			}
		}
		return SEND_MMS_RESULTS.SUCCESS;
	}

	private static PduPart textPart(String text) {
		PduPart part = new PduPart();
		part.setContentType(ContentType.TEXT_PLAIN.getBytes());
		part.setCharset(EncodedStringValue.UTF_8);
		part.setContentLocation("text_0.txt".getBytes());
		part.setContentId("<text_0>".getBytes());
		part.setData(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return part;
	}

	private static PduPart filePart(String path, String contentType, String name) throws IOException {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int off = 0;
			for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
				off += n;
			}
		} finally {
			in.close();
		}
		String fileName = new File(name != null ? name : path).getName();
		PduPart part = new PduPart();
		part.setContentType(contentType.getBytes());
		part.setName(fileName.getBytes());
		part.setFilename(fileName.getBytes());
		part.setContentLocation(fileName.getBytes());
		part.setContentId(("<" + fileName + ">").getBytes());
		part.setData(data);
		return part;
	}

	private static long size(PduBody body) {
		long size = 0;
		for (int i = 0; body != null && i < body.getPartsNum(); i++) {
			size += body.getPart(i).getData() != null ? body.getPart(i).getData().length : 0;
		}
		return size;
	}

	/**
	 * A send request to dest with the subject (when not empty) and the text as its one part.
	 */
	public static SendReq generateRequest(String dest, String subject, String text) {
		SendReq req = new SendReq();
		req.setContentType(ContentType.MULTIPART_MIXED.getBytes());
		if (dest != null) {
			req.setTo(new EncodedStringValue[] { new EncodedStringValue(dest) });
		}
		if (subject != null && subject.length() > 0) {
			req.setSubject(new EncodedStringValue(subject));
		}
		PduBody body = new PduBody();
		if (text != null) {
			body.addPart(textPart(text));
		}
		req.setBody(body);
		req.setDate(System.currentTimeMillis() / 1000);
		req.setMessageSize(size(body));
		return req;
	}

	/**
	 * A send request (no recipient yet) whose one part is the file, of the media type, named after
	 * name. Null when the file can't be read.
	 */
	public static SendReq generateRequest(Context context, String path, MediaType mediaType, String name) {
		try {
			SendReq req = new SendReq();
			req.setContentType(ContentType.MULTIPART_MIXED.getBytes());
			PduBody body = new PduBody();
			body.addPart(filePart(path, mediaType.toString(), name));
			req.setBody(body);
			req.setDate(System.currentTimeMillis() / 1000);
			req.setMessageSize(size(body));
			return req;
		} catch (IOException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "generateRequest | can't read " + path + ": " + e);
			return null;
		}
	}

	/**
	 * Addresses the request to "to", sets its date, size and report requests and stores it in the
	 * MMS outbox; returns its uri there, or null when it can't be stored.
	 */
	public static Uri generateSendReq(Context context, String mmsId, String to, String mediaSource, SendReq pdu) {
		if (pdu == null) {
			return null;
		}
		pdu.setTo(new EncodedStringValue[] { new EncodedStringValue(to) });
		pdu.setDate(System.currentTimeMillis() / 1000);
		pdu.setMessageSize(size(pdu.getBody()));
		pdu.setDeliveryReport(AppSettingsService.isMmsRequestDeliveryReportActive() ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
		pdu.setReadReport(AppSettingsService.isMmsRequestReadReportActive() ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
		try {
			return PduPersister.getPduPersister(context).persist(pdu, Telephony.Mms.Outbox.CONTENT_URI);
		} catch (MmsException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "generateSendReq | can't store mms " + mmsId + ": " + e);
			return null;
		}
	}

	/**
	 * Adds the file as a part of the request, then addresses and stores it as above.
	 */
	public static Uri generateSendReq(Context context, String mmsId, String to, String mediaSource, String attachmentName,
			MediaType mediaType, SendReq pdu) {
		try {
			PduBody body = pdu.getBody() != null ? pdu.getBody() : new PduBody();
			body.addPart(filePart(mediaSource, mediaType.toString(), attachmentName));
			pdu.setBody(body);
			pdu.setContentType(ContentType.MULTIPART_MIXED.getBytes());
		} catch (IOException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "generateSendReq | can't read " + mediaSource + ": " + e);
			return null;
		}
		return generateSendReq(context, mmsId, to, mediaSource, pdu);
	}
}
