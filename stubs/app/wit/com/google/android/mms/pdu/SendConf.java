// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

/** m-send-conf: the MMS centre's answer to a send. */
public class SendConf extends GenericPdu {
    public SendConf() {
        setMessageType(PduHeaders.MESSAGE_TYPE_SEND_CONF);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    SendConf(PduHeaders headers) {
        super(headers);
    }

    public int getResponseStatus() {
        return mPduHeaders.getOctet(PduHeaders.RESPONSE_STATUS);
    }

    public void setResponseStatus(int value) {
        mPduHeaders.setOctet(value, PduHeaders.RESPONSE_STATUS);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_ID);
    }
}
