// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

import wit.com.google.android.mms.ContentType;

/** m-send-req: a message to send. */
public class SendReq extends MultimediaMessagePdu {
    public SendReq() {
        setMessageType(PduHeaders.MESSAGE_TYPE_SEND_REQ);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
        setContentType(ContentType.MULTIPART_RELATED.getBytes());
        setFrom(new EncodedStringValue("insert-address-token"));
        setTransactionId(("T" + Long.toHexString(System.currentTimeMillis())).getBytes());
    }

    SendReq(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, PduHeaders.TO);
    }

    public long getMessageSize() {
        return mPduHeaders.getLongInteger(PduHeaders.MESSAGE_SIZE);
    }

    public void setMessageSize(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.MESSAGE_SIZE);
    }

    public void setDeliveryReport(int value) {
        mPduHeaders.setOctet(value, PduHeaders.DELIVERY_REPORT);
    }

    public void setReadReport(int value) {
        mPduHeaders.setOctet(value, PduHeaders.READ_REPORT);
    }
}
