// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

/** m-retrieve-conf: a message fetched from the MMS centre. */
public class RetrieveConf extends MultimediaMessagePdu {
    public RetrieveConf() {
        setMessageType(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    RetrieveConf(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_ID);
    }

    /** VALUE_YES (128) when the sender asked for a read report. */
    public int getReadReport() {
        return mPduHeaders.getOctet(PduHeaders.READ_REPORT);
    }

    public void setReadReport(int value) {
        mPduHeaders.setOctet(value, PduHeaders.READ_REPORT);
    }

    public int getDeliveryReport() {
        return mPduHeaders.getOctet(PduHeaders.DELIVERY_REPORT);
    }
}
