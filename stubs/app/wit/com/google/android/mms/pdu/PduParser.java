// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes a binary PDU (OMA MMS encapsulation over WSP encodings) into the PDU class of its
 * message type. Returns null from parse() for data it can't read.
 */
public class PduParser {
    private static final Map<Integer, String> WELL_KNOWN_TYPES = new HashMap<Integer, String>();
    static {
        WELL_KNOWN_TYPES.put(0x00, "*/*");
        WELL_KNOWN_TYPES.put(0x01, "text/*");
        WELL_KNOWN_TYPES.put(0x02, "text/html");
        WELL_KNOWN_TYPES.put(0x03, "text/plain");
        WELL_KNOWN_TYPES.put(0x07, "text/x-vCard");
        WELL_KNOWN_TYPES.put(0x0C, "multipart/mixed");
        WELL_KNOWN_TYPES.put(0x1D, "image/gif");
        WELL_KNOWN_TYPES.put(0x1E, "image/jpeg");
        WELL_KNOWN_TYPES.put(0x20, "image/png");
        WELL_KNOWN_TYPES.put(0x21, "image/vnd.wap.wbmp");
        WELL_KNOWN_TYPES.put(0x23, "application/vnd.wap.multipart.mixed");
        WELL_KNOWN_TYPES.put(0x33, "application/vnd.wap.multipart.related");
    }
    private static final String[] MESSAGE_CLASSES = { "personal", "advertisement", "informational", "auto" };

    private final byte[] mData;
    private int mPos;

    public PduParser(byte[] pduDataStream) {
        mData = pduDataStream;
    }

    public GenericPdu parse() {
        if (mData == null) {
            return null;
        }
        try {
            mPos = 0;
            PduHeaders h = new PduHeaders();
            PduBody body = null;
            while (mPos < mData.length) {
                int field = next();
                if (field == PduHeaders.CONTENT_TYPE) {
                    Map<Integer, String> params = new HashMap<Integer, String>();
                    h.setTextString(readContentType(params).getBytes(), field);
                    body = readBody();
                    break;
                }
                readField(h, field);
            }
            switch (h.getOctet(PduHeaders.MESSAGE_TYPE)) {
                case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                    return new SendReq(h, body);
                case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                    return new SendConf(h);
                case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                    return new NotificationInd(h);
                case PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND:
                    return new NotifyRespInd(h);
                case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                    return new RetrieveConf(h, body);
                case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
                    return new AcknowledgeInd(h);
                case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                    return new ReadRecInd(h);
                case 0:
                    return null;
                default:
                    return new GenericPdu(h);
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    private int next() {
        if (mPos >= mData.length) {
            throw new IllegalArgumentException("PDU truncated");
        }
        return mData[mPos++] & 0xFF;
    }

    private int peek() {
        if (mPos >= mData.length) {
            throw new IllegalArgumentException("PDU truncated");
        }
        return mData[mPos] & 0xFF;
    }

    private void readField(PduHeaders h, int field) {
        switch (field) {
            case PduHeaders.MMS_VERSION:
                h.setOctet((int) readInteger(), field);
                break;
            case PduHeaders.TRANSACTION_ID:
            case PduHeaders.MESSAGE_ID:
            case PduHeaders.CONTENT_LOCATION:
                h.setTextString(readText(), field);
                break;
            case PduHeaders.MESSAGE_CLASS:
                if (peek() >= 0x80 && peek() <= 0x83) {
                    h.setTextString(MESSAGE_CLASSES[next() - 0x80].getBytes(), field);
                } else {
                    h.setTextString(readText(), field);
                }
                break;
            case PduHeaders.SUBJECT:
            case PduHeaders.RESPONSE_TEXT:
            case PduHeaders.RETRIEVE_TEXT:
                h.setEncodedStringValue(readEncodedString(), field);
                break;
            case PduHeaders.TO:
            case PduHeaders.CC:
            case PduHeaders.BCC:
                h.appendEncodedStringValue(readEncodedString(), field);
                break;
            case PduHeaders.DATE:
            case PduHeaders.MESSAGE_SIZE:
                h.setLongInteger(readInteger(), field);
                break;
            case PduHeaders.EXPIRY:
            case 0x87: { // delivery time
                int end = readValueLength() + mPos;
                int token = next();
                long value = readInteger();
                if (token == 0x81) {
                    value += System.currentTimeMillis() / 1000;
                }
                h.setLongInteger(value, field);
                mPos = end;
                break;
            }
            case PduHeaders.FROM: {
                int end = readValueLength() + mPos;
                int token = next();
                h.setEncodedStringValue(token == 0x80 ? readEncodedString()
                        : new EncodedStringValue(PduComposer.INSERT_ADDRESS), field);
                mPos = end;
                break;
            }
            default:
                if (field < 0x80) {
                    throw new IllegalArgumentException("not a header field: " + field);
                }
                if (peek() >= 0x80) {
                    h.setOctet(next(), field);
                } else {
                    skipValue();
                }
                break;
        }
    }

    private int readValueLength() {
        int b = next();
        if (b < 31) {
            return b;
        }
        if (b == 31) {
            return (int) readUintvar();
        }
        throw new IllegalArgumentException("not a value length");
    }

    private long readUintvar() {
        long value = 0;
        int b;
        do {
            b = next();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Short integer or long integer. */
    private long readInteger() {
        int b = next();
        if (b >= 0x80) {
            return b & 0x7F;
        }
        if (b > 30) {
            throw new IllegalArgumentException("not an integer");
        }
        long value = 0;
        for (int i = 0; i < b; i++) {
            value = (value << 8) | next();
        }
        return value;
    }

    private byte[] readText() {
        if (peek() == 0x7F || peek() == '"') {
            mPos++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = next(); b != 0; b = next()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private EncodedStringValue readEncodedString() {
        if (peek() <= 31) {
            int end = readValueLength() + mPos;
            int charset = (int) readInteger();
            byte[] text = readText();
            mPos = end;
            return new EncodedStringValue(charset, text);
        }
        return new EncodedStringValue(EncodedStringValue.UTF_8, readText());
    }

    /** Skips one value of an unknown field or parameter. */
    private void skipValue() {
        int b = peek();
        if (b <= 31) {
            int len = readValueLength();
            mPos += len;
        } else if (b >= 0x80) {
            mPos++;
        } else {
            readText();
        }
    }

    /**
     * Reads a content type value; the well-known parameters (charset 0x81, name 0x85/0x97,
     * start 0x8A, filename 0x86/0x98) land in params by code.
     */
    private String readContentType(Map<Integer, String> params) {
        int b = peek();
        if (b >= 0x80) {
            mPos++;
            return typeName(b & 0x7F);
        }
        if (b > 31) {
            return new String(readText());
        }
        int end = readValueLength() + mPos;
        String type;
        if (peek() >= 0x80) {
            type = typeName(next() & 0x7F);
        } else if (peek() <= 30) {
            type = typeName((int) readInteger());
        } else {
            type = new String(readText());
        }
        while (mPos < end) {
            int p = peek();
            if (p >= 0x80) {
                mPos++;
                int code = p & 0x7F;
                if (code == 0x01 && (peek() >= 0x80 || peek() <= 30)) {
                    params.put(0x81, String.valueOf(readInteger()));
                } else if (peek() > 31 && peek() < 0x80) {
                    params.put(p, new String(readText()));
                } else {
                    skipValue();
                }
            } else {
                readText();
                skipValue();
            }
        }
        mPos = end;
        return type;
    }

    private static String typeName(int code) {
        String name = WELL_KNOWN_TYPES.get(code);
        return name != null ? name : "application/octet-stream";
    }

    private PduBody readBody() {
        PduBody body = new PduBody();
        if (mPos >= mData.length) {
            return body;
        }
        long count = readUintvar();
        for (long i = 0; i < count; i++) {
            int headersLength = (int) readUintvar();
            int dataLength = (int) readUintvar();
            int headersEnd = mPos + headersLength;
            PduPart part = new PduPart();
            Map<Integer, String> params = new HashMap<Integer, String>();
            part.setContentType(readContentType(params).getBytes());
            if (params.containsKey(0x81)) {
                part.setCharset(Integer.parseInt(params.get(0x81)));
            }
            String name = params.containsKey(0x85) ? params.get(0x85) : params.get(0x97);
            if (name != null) {
                part.setName(name.getBytes());
            }
            while (mPos < headersEnd) {
                int field = next();
                if (field == 0x8E) {
                    part.setContentLocation(readText());
                } else if (field == 0xC0) {
                    part.setContentId(readText());
                } else if (field == 0xAE || field == 0xC5) {
                    int end = readValueLength() + mPos;
                    int disposition = next();
                    part.setContentDisposition((disposition == 0x81 ? "attachment" : disposition == 0x82 ? "inline" : "form-data").getBytes());
                    while (mPos < end) {
                        int p = next();
                        if ((p == 0x86 || p == 0x98) && peek() > 31) {
                            part.setFilename(readText());
                        } else {
                            skipValue();
                        }
                    }
                    mPos = end;
                } else if (field >= 0x80) {
                    skipValue();
                } else {
                    mPos--;
                    readText();
                    readText();
                }
            }
            mPos = headersEnd;
            byte[] data = new byte[dataLength];
            System.arraycopy(mData, mPos, data, 0, dataLength);
            mPos += dataLength;
            part.setData(data);
            body.addPart(part);
        }
        return body;
    }
}
