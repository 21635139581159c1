// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import wit.com.google.android.mms.ContentType;
import wit.com.google.android.mms.MmsException;

/**
 * Loads PDUs from and stores them into the system MMS provider (content://mms: the message row,
 * its addr rows and its part rows, part data through content://mms/part/ID), and reads the pending
 * table (content://mms-sms/pending).
 */
public class PduPersister {
    private static final Uri PENDING_URI = Uri.parse("content://mms-sms/pending");
    private static final int ADDR_FROM = 137, ADDR_TO = 151, ADDR_CC = 130, ADDR_BCC = 129;
    private static final int[] OCTET_FIELDS = { PduHeaders.MESSAGE_TYPE, PduHeaders.MMS_VERSION, PduHeaders.READ_REPORT,
            PduHeaders.DELIVERY_REPORT, PduHeaders.PRIORITY, PduHeaders.RESPONSE_STATUS, PduHeaders.STATUS, PduHeaders.READ_STATUS };
    private static final String[] OCTET_COLUMNS = { "m_type", "v", "rr", "d_rpt", "pri", "resp_st", "st", "read_status" };
    private static final int[] TEXT_FIELDS = { PduHeaders.MESSAGE_ID, PduHeaders.TRANSACTION_ID, PduHeaders.CONTENT_LOCATION,
            PduHeaders.MESSAGE_CLASS, PduHeaders.CONTENT_TYPE };
    private static final String[] TEXT_COLUMNS = { "m_id", "tr_id", "ct_l", "m_cls", "ct_t" };
    private static final int[] LONG_FIELDS = { PduHeaders.DATE, PduHeaders.MESSAGE_SIZE, PduHeaders.EXPIRY };
    private static final String[] LONG_COLUMNS = { "date", "m_size", "exp" };

    private final Context mContext;
    private final ContentResolver mResolver;

    private PduPersister(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    public static PduPersister getPduPersister(Context context) {
        return new PduPersister(context);
    }

    /** Reads the PDU stored under the uri (content://mms/ID or content://mms/BOX/ID). */
    public GenericPdu load(Uri uri) throws MmsException {
        Cursor c = mResolver.query(uri, null, null, null, null);
        if (c == null) {
            throw new MmsException("Bad uri: " + uri);
        }
        PduHeaders h = new PduHeaders();
        long id;
        try {
            if (!c.moveToFirst()) {
                throw new MmsException("Bad uri: " + uri);
            }
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
            for (int i = 0; i < OCTET_FIELDS.length; i++) {
                int col = c.getColumnIndex(OCTET_COLUMNS[i]);
                if (col >= 0 && !c.isNull(col)) {
                    h.setOctet(c.getInt(col), OCTET_FIELDS[i]);
                }
            }
            for (int i = 0; i < TEXT_FIELDS.length; i++) {
                int col = c.getColumnIndex(TEXT_COLUMNS[i]);
                if (col >= 0 && !c.isNull(col)) {
                    h.setTextString(c.getString(col).getBytes(), TEXT_FIELDS[i]);
                }
            }
            for (int i = 0; i < LONG_FIELDS.length; i++) {
                int col = c.getColumnIndex(LONG_COLUMNS[i]);
                if (col >= 0 && !c.isNull(col)) {
                    h.setLongInteger(c.getLong(col), LONG_FIELDS[i]);
                }
            }
            int col = c.getColumnIndex("sub");
            if (col >= 0 && !c.isNull(col)) {
                h.setEncodedStringValue(new EncodedStringValue(c.getString(col)), PduHeaders.SUBJECT);
            }
        } finally {
            c.close();
        }
        Cursor a = mResolver.query(Uri.parse("content://mms/" + id + "/addr"), new String[] { "address", "type" }, null, null, null);
        if (a != null) {
            try {
                while (a.moveToNext()) {
                    EncodedStringValue v = new EncodedStringValue(a.getString(0));
                    switch (a.getInt(1)) {
                        case ADDR_FROM:
                            h.setEncodedStringValue(v, PduHeaders.FROM);
                            break;
                        case ADDR_TO:
                            h.appendEncodedStringValue(v, PduHeaders.TO);
                            break;
                        case ADDR_CC:
                            h.appendEncodedStringValue(v, PduHeaders.CC);
                            break;
                        case ADDR_BCC:
                            h.appendEncodedStringValue(v, PduHeaders.BCC);
                            break;
                        default:
                            break;
                    }
                }
            } finally {
                a.close();
            }
        }
        switch (h.getOctet(PduHeaders.MESSAGE_TYPE)) {
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                return new SendReq(h, loadParts(id));
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                return new RetrieveConf(h, loadParts(id));
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                return new NotificationInd(h);
            case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                return new ReadRecInd(h);
            default:
                throw new MmsException("Unsupported message type: " + h.getOctet(PduHeaders.MESSAGE_TYPE));
        }
    }

    private PduBody loadParts(long id) throws MmsException {
        PduBody body = new PduBody();
        Cursor c = mResolver.query(Uri.parse("content://mms/" + id + "/part"), null, null, null, "seq");
        if (c == null) {
            return body;
        }
        try {
            while (c.moveToNext()) {
                PduPart part = new PduPart();
                String ct = string(c, "ct");
                part.setContentType(ct != null ? ct.getBytes() : null);
                part.setName(bytes(string(c, "name")));
                part.setContentId(bytes(string(c, "cid")));
                part.setContentLocation(bytes(string(c, "cl")));
                part.setFilename(bytes(string(c, "fn")));
                String charset = string(c, "chset");
                if (charset != null) {
                    part.setCharset(Integer.parseInt(charset));
                }
                String text = string(c, "text");
                if (text != null && (ContentType.isTextType(ct) || ContentType.APP_SMIL.equals(ct))) {
                    part.setData(text.getBytes("UTF-8"));
                } else {
                    Uri partUri = Uri.parse("content://mms/part/" + c.getLong(c.getColumnIndexOrThrow("_id")));
                    part.setDataUri(partUri);
                    InputStream in = mResolver.openInputStream(partUri);
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        part.setData(out.toByteArray());
                    } finally {
                        in.close();
                    }
                }
                body.addPart(part);
            }
        } catch (IOException e) {
            throw new MmsException(e);
        } finally {
            c.close();
        }
        return body;
    }

    private static String string(Cursor c, String column) {
        int col = c.getColumnIndex(column);
        return col >= 0 && !c.isNull(col) ? c.getString(col) : null;
    }

    private static byte[] bytes(String s) {
        return s == null ? null : s.getBytes();
    }

    private static int messageBox(Uri uri) {
        String box = uri.getLastPathSegment();
        return "inbox".equals(box) ? 1 : "sent".equals(box) ? 2 : "drafts".equals(box) ? 3 : "outbox".equals(box) ? 4 : 0;
    }

    /**
     * Stores the PDU into the box the uri names (content://mms/inbox, /outbox, /sent...) and returns
     * the new message's uri.
     */
    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        PduHeaders h = pdu.getPduHeaders();
        ContentValues v = new ContentValues();
        for (int i = 0; i < OCTET_FIELDS.length; i++) {
            if (h.has(OCTET_FIELDS[i])) {
                v.put(OCTET_COLUMNS[i], h.getOctet(OCTET_FIELDS[i]));
            }
        }
        for (int i = 0; i < TEXT_FIELDS.length; i++) {
            if (h.getTextString(TEXT_FIELDS[i]) != null) {
                v.put(TEXT_COLUMNS[i], new String(h.getTextString(TEXT_FIELDS[i])));
            }
        }
        for (int i = 0; i < LONG_FIELDS.length; i++) {
            if (h.has(LONG_FIELDS[i])) {
                v.put(LONG_COLUMNS[i], h.getLongInteger(LONG_FIELDS[i]));
            }
        }
        EncodedStringValue subject = h.getEncodedStringValue(PduHeaders.SUBJECT);
        if (subject != null) {
            v.put("sub", subject.getString());
            v.put("sub_cs", subject.getCharacterSet());
        }
        if (!v.containsKey("date")) {
            v.put("date", System.currentTimeMillis() / 1000);
        }
        int box = messageBox(uri);
        if (box != 0) {
            v.put("msg_box", box);
        }
        v.put("read", box == 1 ? 0 : 1);
        Uri res = mResolver.insert(uri, v);
        if (res == null) {
            throw new MmsException("persist() failed: return null.");
        }
        long id = ContentUris.parseId(res);
        Uri addrUri = Uri.parse("content://mms/" + id + "/addr");
        insertAddresses(addrUri, id, new EncodedStringValue[] { h.getEncodedStringValue(PduHeaders.FROM) }, ADDR_FROM);
        insertAddresses(addrUri, id, h.getEncodedStringValues(PduHeaders.TO), ADDR_TO);
        insertAddresses(addrUri, id, h.getEncodedStringValues(PduHeaders.CC), ADDR_CC);
        insertAddresses(addrUri, id, h.getEncodedStringValues(PduHeaders.BCC), ADDR_BCC);
        if (pdu instanceof MultimediaMessagePdu && ((MultimediaMessagePdu) pdu).getBody() != null) {
            PduBody body = ((MultimediaMessagePdu) pdu).getBody();
            Uri partsUri = Uri.parse("content://mms/" + id + "/part");
            for (int i = 0; i < body.getPartsNum(); i++) {
                persistPart(partsUri, id, i, body.getPart(i));
            }
        }
        return res;
    }

    private void insertAddresses(Uri addrUri, long id, EncodedStringValue[] values, int type) {
        if (values == null) {
            return;
        }
        for (EncodedStringValue value : values) {
            if (value == null) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put("msg_id", id);
            v.put("address", value.getString());
            v.put("type", type);
            v.put("charset", value.getCharacterSet());
            mResolver.insert(addrUri, v);
        }
    }

    private void persistPart(Uri partsUri, long id, int seq, PduPart part) throws MmsException {
        String ct = part.getContentType() != null ? new String(part.getContentType()) : "application/octet-stream";
        ContentValues v = new ContentValues();
        v.put("mid", id);
        v.put("seq", seq);
        v.put("ct", ct);
        if (part.getName() != null) v.put("name", new String(part.getName()));
        if (part.getContentId() != null) v.put("cid", new String(part.getContentId()));
        if (part.getContentLocation() != null) v.put("cl", new String(part.getContentLocation()));
        if (part.getFilename() != null) v.put("fn", new String(part.getFilename()));
        if (part.getCharset() != 0) v.put("chset", part.getCharset());
        boolean inline = ContentType.isTextType(ct) || ContentType.APP_SMIL.equals(ct);
        if (inline && part.getData() != null) {
            v.put("text", new String(part.getData(), java.nio.charset.StandardCharsets.UTF_8));
        }
        Uri res = mResolver.insert(partsUri, v);
        if (res == null) {
            throw new MmsException("Failed to persist part, return null.");
        }
        if (!inline && part.getData() != null) {
            try {
                OutputStream out = mResolver.openOutputStream(res);
                try {
                    out.write(part.getData());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new MmsException(e);
            }
        }
    }

    /** Moves the message to another box; returns its uri there. */
    public Uri move(Uri from, Uri to) throws MmsException {
        long id = ContentUris.parseId(from);
        ContentValues v = new ContentValues(1);
        v.put("msg_box", messageBox(to));
        if (mResolver.update(from, v, null, null) != 1) {
            throw new MmsException("Failed to move message: " + from);
        }
        return ContentUris.withAppendedId(to, id);
    }

    /** The pending rows (_id, msg_id, msg_type, err_type...) due by the given time (ms). */
    public Cursor getPendingMessages(long dueTime) {
        return mResolver.query(PENDING_URI, null, "err_type < ? AND due_time <= ?",
                new String[] { "10", String.valueOf(dueTime) }, "due_time");
    }

    /** Puts the pending row's due time off by delay ms while it is being processed. */
    public void markProcessing(long pendingId, long delay) {
        ContentValues v = new ContentValues(1);
        v.put("due_time", System.currentTimeMillis() + delay);
        mResolver.update(PENDING_URI, v, "_id = ?", new String[] { String.valueOf(pendingId) });
    }
}
