// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The header fields of a PDU (OMA MMS encapsulation), by field code.
 */
public class PduHeaders {
    public static final int BCC = 0x81;
    public static final int CC = 0x82;
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int DELIVERY_REPORT = 0x86;
    public static final int EXPIRY = 0x88;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int PRIORITY = 0x8F;
    public static final int READ_REPORT = 0x90;
    public static final int REPORT_ALLOWED = 0x91;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int RESPONSE_TEXT = 0x93;
    public static final int SENDER_VISIBILITY = 0x94;
    public static final int STATUS = 0x95;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;
    public static final int RETRIEVE_STATUS = 0x99;
    public static final int RETRIEVE_TEXT = 0x9A;
    public static final int READ_STATUS = 0x9B;

    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_NOTIFYRESP_IND = 0x83;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;
    public static final int MESSAGE_TYPE_ACKNOWLEDGE_IND = 0x85;
    public static final int MESSAGE_TYPE_DELIVERY_IND = 0x86;
    public static final int MESSAGE_TYPE_READ_REC_IND = 0x87;
    public static final int MESSAGE_TYPE_READ_ORIG_IND = 0x88;

    public static final int VALUE_YES = 0x80;
    public static final int VALUE_NO = 0x81;
    public static final int RESPONSE_STATUS_OK = 0x80;
    public static final int STATUS_RETRIEVED = 0x81;
    public static final int STATUS_DEFERRED = 0x83;
    public static final int READ_STATUS_READ = 0x80;
    /** MMS version 1.2, as the short integer value. */
    public static final int CURRENT_MMS_VERSION = 0x12;

    private final Map<Integer, Object> mValues = new HashMap<Integer, Object>();

    /** Octet fields (message type, reports, statuses, version...): 0 when absent. */
    public int getOctet(int field) {
        Object v = mValues.get(field);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public void setOctet(int value, int field) {
        mValues.put(field, value);
    }

    /** Text fields (transaction id, message id, content location, message class). */
    public byte[] getTextString(int field) {
        return (byte[]) mValues.get(field);
    }

    public void setTextString(byte[] value, int field) {
        if (value == null) {
            mValues.remove(field);
        } else {
            mValues.put(field, value);
        }
    }

    public EncodedStringValue getEncodedStringValue(int field) {
        Object v = mValues.get(field);
        if (v instanceof EncodedStringValue[]) {
            EncodedStringValue[] a = (EncodedStringValue[]) v;
            return a.length > 0 ? a[0] : null;
        }
        return (EncodedStringValue) v;
    }

    public void setEncodedStringValue(EncodedStringValue value, int field) {
        if (value == null) {
            mValues.remove(field);
        } else {
            mValues.put(field, value);
        }
    }

    /** Address lists (to, cc, bcc). */
    public EncodedStringValue[] getEncodedStringValues(int field) {
        Object v = mValues.get(field);
        if (v instanceof EncodedStringValue) {
            return new EncodedStringValue[] { (EncodedStringValue) v };
        }
        return (EncodedStringValue[]) v;
    }

    public void setEncodedStringValues(EncodedStringValue[] values, int field) {
        if (values == null) {
            mValues.remove(field);
        } else {
            mValues.put(field, values);
        }
    }

    public void appendEncodedStringValue(EncodedStringValue value, int field) {
        List<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        EncodedStringValue[] old = getEncodedStringValues(field);
        if (old != null) {
            for (EncodedStringValue e : old) {
                list.add(e);
            }
        }
        list.add(value);
        mValues.put(field, list.toArray(new EncodedStringValue[list.size()]));
    }

    /** Long fields (date, size, expiry in seconds): -1 when absent. */
    public long getLongInteger(int field) {
        Object v = mValues.get(field);
        return v instanceof Long ? (Long) v : -1;
    }

    public void setLongInteger(long value, int field) {
        mValues.put(field, value);
    }

    boolean has(int field) {
        return mValues.containsKey(field);
    }

    Iterable<Integer> fields() {
        return new ArrayList<Integer>(mValues.keySet());
    }
}
