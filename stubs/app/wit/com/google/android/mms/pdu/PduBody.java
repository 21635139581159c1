// Stands in for the copy of the Android-internal MMS PDU library (com.google.android.mms) that the
// code imports under this package; written from the callers.
package wit.com.google.android.mms.pdu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The parts of a multipart message. */
public class PduBody {
    private final List<PduPart> mParts = new ArrayList<PduPart>();

    public boolean addPart(PduPart part) {
        return mParts.add(part);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }

    private static boolean same(byte[] value, String s) {
        return value != null && s != null && Arrays.equals(value, s.getBytes());
    }

    /** The part whose Content-ID is the given one, with or without its angle brackets. */
    public PduPart getPartByContentId(String cid) {
        for (PduPart p : mParts) {
            if (same(p.getContentId(), cid) || same(p.getContentId(), "<" + cid + ">")) {
                return p;
            }
        }
        return null;
    }

    public PduPart getPartByContentLocation(String contentLocation) {
        for (PduPart p : mParts) {
            if (same(p.getContentLocation(), contentLocation)) {
                return p;
            }
        }
        return null;
    }

    public PduPart getPartByName(String name) {
        for (PduPart p : mParts) {
            if (same(p.getName(), name)) {
                return p;
            }
        }
        return null;
    }

    public PduPart getPartByFileName(String filename) {
        for (PduPart p : mParts) {
            if (same(p.getFilename(), filename)) {
                return p;
            }
        }
        return null;
    }
}
