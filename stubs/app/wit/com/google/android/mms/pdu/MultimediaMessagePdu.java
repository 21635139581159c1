// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

/** A PDU carrying a message: subject, recipients, date and body. */
public class MultimediaMessagePdu extends GenericPdu {
    private PduBody mMessageBody;

    public MultimediaMessagePdu() {
    }

    MultimediaMessagePdu(PduHeaders headers, PduBody body) {
        super(headers);
        mMessageBody = body;
    }

    public PduBody getBody() {
        return mMessageBody;
    }

    public void setBody(PduBody body) {
        mMessageBody = body;
    }

    public EncodedStringValue getSubject() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.SUBJECT);
    }

    public void setSubject(EncodedStringValue subject) {
        mPduHeaders.setEncodedStringValue(subject, PduHeaders.SUBJECT);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }

    public void addTo(EncodedStringValue value) {
        mPduHeaders.appendEncodedStringValue(value, PduHeaders.TO);
    }

    /** Seconds since the epoch. */
    public long getDate() {
        return mPduHeaders.getLongInteger(PduHeaders.DATE);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.DATE);
    }

    public byte[] getContentType() {
        return mPduHeaders.getTextString(PduHeaders.CONTENT_TYPE);
    }

    public void setContentType(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.CONTENT_TYPE);
    }
}
