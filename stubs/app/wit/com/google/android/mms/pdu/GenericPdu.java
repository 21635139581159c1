// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

/** A PDU: its header fields. */
public class GenericPdu {
    PduHeaders mPduHeaders;

    public GenericPdu() {
        mPduHeaders = new PduHeaders();
    }

    GenericPdu(PduHeaders headers) {
        mPduHeaders = headers;
    }

    PduHeaders getPduHeaders() {
        return mPduHeaders;
    }

    public int getMessageType() {
        return mPduHeaders.getOctet(PduHeaders.MESSAGE_TYPE);
    }

    public void setMessageType(int messageType) {
        mPduHeaders.setOctet(messageType, PduHeaders.MESSAGE_TYPE);
    }

    public int getMmsVersion() {
        return mPduHeaders.getOctet(PduHeaders.MMS_VERSION);
    }

    public void setMmsVersion(int version) {
        mPduHeaders.setOctet(version, PduHeaders.MMS_VERSION);
    }

    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.FROM);
    }

    public void setFrom(EncodedStringValue from) {
        mPduHeaders.setEncodedStringValue(from, PduHeaders.FROM);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.TRANSACTION_ID);
    }
}
