// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encodes a PDU into its binary form (OMA MMS encapsulation over WSP encodings): the header fields,
 * then, for messages with a body, the multipart body. Content types are written as text.
 */
public class PduComposer {
    static final String INSERT_ADDRESS = "insert-address-token";

    private final GenericPdu mPdu;
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    public PduComposer(Context context, GenericPdu pdu) {
        mPdu = pdu;
    }

    /** The encoded PDU, or null when it has no message type. */
    public byte[] make() {
        PduHeaders h = mPdu.getPduHeaders();
        if (h.getOctet(PduHeaders.MESSAGE_TYPE) == 0) {
            return null;
        }
        List<Integer> fields = new ArrayList<Integer>();
        for (Integer f : h.fields()) {
            if (f != PduHeaders.MESSAGE_TYPE && f != PduHeaders.TRANSACTION_ID && f != PduHeaders.MMS_VERSION
                    && f != PduHeaders.CONTENT_TYPE) {
                fields.add(f);
            }
        }
        Collections.sort(fields);
        fields.add(0, PduHeaders.MESSAGE_TYPE);
        if (h.has(PduHeaders.TRANSACTION_ID)) {
            fields.add(1, PduHeaders.TRANSACTION_ID);
        }
        if (h.has(PduHeaders.MMS_VERSION)) {
            fields.add(fields.indexOf(PduHeaders.MESSAGE_TYPE) + (h.has(PduHeaders.TRANSACTION_ID) ? 2 : 1), PduHeaders.MMS_VERSION);
        }
        for (int field : fields) {
            writeField(h, field);
        }
        if (mPdu instanceof MultimediaMessagePdu) {
            PduBody body = ((MultimediaMessagePdu) mPdu).getBody();
            byte[] ct = h.getTextString(PduHeaders.CONTENT_TYPE);
            mOut.write(PduHeaders.CONTENT_TYPE);
            writeBody(ct == null ? "application/vnd.wap.multipart.mixed" : new String(ct), body == null ? new PduBody() : body);
        }
        return mOut.toByteArray();
    }

    private void writeField(PduHeaders h, int field) {
        switch (field) {
            case PduHeaders.MMS_VERSION:
                mOut.write(field);
                mOut.write(0x80 | h.getOctet(field));
                break;
            case PduHeaders.TRANSACTION_ID:
            case PduHeaders.MESSAGE_ID:
            case PduHeaders.CONTENT_LOCATION:
            case PduHeaders.MESSAGE_CLASS:
                mOut.write(field);
                writeText(mOut, h.getTextString(field));
                break;
            case PduHeaders.SUBJECT:
            case PduHeaders.RESPONSE_TEXT:
            case PduHeaders.RETRIEVE_TEXT:
                mOut.write(field);
                writeEncodedString(mOut, h.getEncodedStringValue(field));
                break;
            case PduHeaders.TO:
            case PduHeaders.CC:
            case PduHeaders.BCC:
                for (EncodedStringValue v : h.getEncodedStringValues(field)) {
                    mOut.write(field);
                    writeEncodedString(mOut, v);
                }
                break;
            case PduHeaders.DATE:
            case PduHeaders.MESSAGE_SIZE:
                mOut.write(field);
                writeLong(mOut, h.getLongInteger(field));
                break;
            case PduHeaders.EXPIRY:
            case 0x87: { // delivery time
                mOut.write(field);
                ByteArrayOutputStream v = new ByteArrayOutputStream();
                v.write(0x80);
                writeLong(v, h.getLongInteger(field));
                writeValueLength(mOut, v.size());
                mOut.write(v.toByteArray(), 0, v.size());
                break;
            }
            case PduHeaders.FROM: {
                mOut.write(field);
                EncodedStringValue from = h.getEncodedStringValue(field);
                ByteArrayOutputStream v = new ByteArrayOutputStream();
                if (from == null || INSERT_ADDRESS.equals(from.getString())) {
                    v.write(0x81);
                } else {
                    v.write(0x80);
                    writeEncodedString(v, from);
                }
                writeValueLength(mOut, v.size());
                mOut.write(v.toByteArray(), 0, v.size());
                break;
            }
            default:
                mOut.write(field);
                mOut.write(h.getOctet(field));
                break;
        }
    }

    private void writeBody(String contentType, PduBody body) {
        String start = null;
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart p = body.getPart(i);
            if (p.getContentType() != null && "application/smil".equals(new String(p.getContentType())) && p.getContentId() != null) {
                start = new String(p.getContentId());
            }
        }
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        writeText(ct, contentType.getBytes());
        if (start != null && contentType.endsWith("related")) {
            ct.write(0x8A);
            writeText(ct, start.getBytes());
            ct.write(0x89);
            writeText(ct, "application/smil".getBytes());
        }
        writeValueLength(mOut, ct.size());
        mOut.write(ct.toByteArray(), 0, ct.size());

        writeUintvar(mOut, body.getPartsNum());
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart p = body.getPart(i);
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            ByteArrayOutputStream pct = new ByteArrayOutputStream();
            writeText(pct, p.getContentType() != null ? p.getContentType() : "application/octet-stream".getBytes());
            if (p.getCharset() != 0) {
                pct.write(0x81);
                writeInteger(pct, p.getCharset());
            }
            if (p.getName() != null) {
                pct.write(0x85);
                writeText(pct, p.getName());
            }
            writeValueLength(headers, pct.size());
            headers.write(pct.toByteArray(), 0, pct.size());
            if (p.getContentLocation() != null) {
                headers.write(0x8E);
                writeText(headers, p.getContentLocation());
            }
            if (p.getContentId() != null) {
                headers.write(0xC0);
                headers.write('"');
                headers.write(p.getContentId(), 0, p.getContentId().length);
                headers.write(0);
            }
            if (p.getFilename() != null) {
                ByteArrayOutputStream cd = new ByteArrayOutputStream();
                cd.write(0x81);
                cd.write(0x86);
                writeText(cd, p.getFilename());
                headers.write(0xAE);
                writeValueLength(headers, cd.size());
                headers.write(cd.toByteArray(), 0, cd.size());
            }
            byte[] data = p.getData() != null ? p.getData() : new byte[0];
            writeUintvar(mOut, headers.size());
            writeUintvar(mOut, data.length);
            mOut.write(headers.toByteArray(), 0, headers.size());
            mOut.write(data, 0, data.length);
        }
    }

    static void writeText(ByteArrayOutputStream out, byte[] text) {
        if (text.length > 0 && (text[0] & 0xFF) >= 0x80) {
            out.write(0x7F);
        }
        out.write(text, 0, text.length);
        out.write(0);
    }

    /** Plain text when it is ASCII, otherwise value-length, charset UTF-8 and the text. */
    static void writeEncodedString(ByteArrayOutputStream out, EncodedStringValue value) {
        byte[] text = value.getTextString();
        boolean ascii = true;
        for (byte b : text) {
            ascii &= b >= 0;
        }
        if (ascii) {
            writeText(out, text);
            return;
        }
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        writeInteger(v, value.getCharacterSet());
        writeText(v, text);
        writeValueLength(out, v.size());
        out.write(v.toByteArray(), 0, v.size());
    }

    static void writeLong(ByteArrayOutputStream out, long value) {
        int n = 0;
        for (long v = value; v != 0; v >>>= 8) {
            n++;
        }
        if (n == 0) {
            n = 1;
        }
        out.write(n);
        for (int i = n - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    /** Short integer below 128, long integer otherwise. */
    static void writeInteger(ByteArrayOutputStream out, long value) {
        if (value >= 0 && value < 0x80) {
            out.write(0x80 | (int) value);
        } else {
            writeLong(out, value);
        }
    }

    static void writeValueLength(ByteArrayOutputStream out, int length) {
        if (length < 31) {
            out.write(length);
        } else {
            out.write(31);
            writeUintvar(out, length);
        }
    }

    static void writeUintvar(ByteArrayOutputStream out, long value) {
        int n = 1;
        for (long v = value >>> 7; v != 0; v >>>= 7) {
            n++;
        }
        for (int i = n - 1; i >= 0; i--) {
            int b = (int) (value >>> (7 * i)) & 0x7F;
            out.write(i > 0 ? b | 0x80 : b);
        }
    }
}
