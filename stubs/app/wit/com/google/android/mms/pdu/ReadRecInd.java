// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

/** m-read-rec-ind: a read report for a received message. */
public class ReadRecInd extends GenericPdu {
    public ReadRecInd(EncodedStringValue from, byte[] messageId, int mmsVersion, int readStatus, EncodedStringValue[] to) {
        setMessageType(PduHeaders.MESSAGE_TYPE_READ_REC_IND);
        setFrom(from);
        mPduHeaders.setTextString(messageId, PduHeaders.MESSAGE_ID);
        setMmsVersion(mmsVersion);
        mPduHeaders.setOctet(readStatus, PduHeaders.READ_STATUS);
        mPduHeaders.setEncodedStringValues(to, PduHeaders.TO);
    }

    ReadRecInd(PduHeaders headers) {
        super(headers);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.DATE);
    }
}
