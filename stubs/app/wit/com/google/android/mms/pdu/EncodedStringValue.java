// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

import java.io.UnsupportedEncodingException;

/** A header string with its character set (UTF-8 unless told otherwise). */
public class EncodedStringValue {
    public static final int UTF_8 = 106;
    public static final int US_ASCII = 3;
    public static final int ISO_8859_1 = 4;

    private final int mCharacterSet;
    private final byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        mCharacterSet = charset;
        mData = data;
    }

    public EncodedStringValue(String data) {
        this(UTF_8, toUtf8(data));
    }

    private static byte[] toUtf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getCharacterSet() {
        return mCharacterSet;
    }

    public byte[] getTextString() {
        return mData;
    }

    public String getString() {
        String name = mCharacterSet == US_ASCII ? "US-ASCII" : mCharacterSet == ISO_8859_1 ? "ISO-8859-1" : "UTF-8";
        try {
            return new String(mData, name);
        } catch (UnsupportedEncodingException e) {
            return new String(mData);
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
