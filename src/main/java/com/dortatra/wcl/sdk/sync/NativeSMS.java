package com.dortatra.wcl.sdk.sync;

import android.content.ContentValues;
import android.provider.Telephony.Sms;

import java.nio.ByteBuffer;

public class NativeSMS implements SyncEntry {

    public static final int INVALID_ID = -1;

    /**
     * Fixed header: three longs (native id, timestamp, state timestamp) and six ints (incoming,
     * displayed, state and three string lengths). That is 3*8 + 6*4 = 48 bytes.
     */
    private static final int MIN_SIZE = 8 * 3 + 4 * 6;
    /**
     * Null strings are written as length 0 and read back as empty strings, never null.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * Possible states of the sms state if not none.
     */
    public enum State {
        NONE,
        TRANSFERRED,
        FAILED,
        DELIVERED,
        DISPLAYED;

        /**
         * Codes 0 to 4 equal ordinal(), which serialize writes. Unknown codes give null.
         */
        static State fromInt(int value) {
            State state;
            switch (value) {
                case 0:
                    state = NONE;
                    break;
                case 1:
                    state = TRANSFERRED;
                    break;
                case 2:
                    state = FAILED;
                    break;
                case 3:
                    state = DELIVERED;
                    break;
                case 4:
                    state = DISPLAYED;
                    break;
                default:
                    state = null;
                    break;
            }
            return state;
        }
    }

    private long mNativeId;
    private String mNetworkId;
    private long mTimestamp;
    private String mPeer;
    private String mContent;
    private boolean mIncoming;
    private boolean mDisplayed;
    private long mStateTimestamp;
    private State mState;

    public boolean isNew() {
        return mNativeId == INVALID_ID;
    }

    @Override
    public long getNativeId() {
        return mNativeId;
    }

    @Override
    public void setNativeId(long nativeId) {
        mNativeId = nativeId;
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    @Override
    public String getNetworkId() {
        return mNetworkId;
    }

    @Override
    public void setNetworkId(String networkId) {
        mNetworkId = networkId;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public void setIncoming(boolean incoming) {
        mIncoming = incoming;
    }

    public boolean isDisplayed() {
        return mDisplayed;
    }

    public void setDisplayed(boolean displayed) {
        mDisplayed = displayed;
    }

    public String getPeer() {
        return mPeer;
    }

    public void setPeer(String peer) {
        mPeer = peer;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public long getStateTimestamp() {
        return mStateTimestamp;
    }

    public void setStateTimestamp(long stateTimestamp) {
        mStateTimestamp = stateTimestamp;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public ContentValues toContentValues() {
        // Incoming messages are always marked read. Outgoing ones are read only when DISPLAYED.
        boolean read = mIncoming || mState == State.DISPLAYED;
        int type;
        // Stays -1 unless the message is outgoing and DELIVERED or DISPLAYED, which gives 0.
        int status = Sms.STATUS_NONE;
        if (mIncoming) {
            type = Sms.MESSAGE_TYPE_INBOX;
        } else {
            type = Sms.MESSAGE_TYPE_SENT;
            // Outgoing messages need a non-null state, because switching on null throws
            // NullPointerException.
            switch (getState()) {
            case FAILED:
                type = Sms.MESSAGE_TYPE_FAILED;
                break;
            case DELIVERED:
            case DISPLAYED:
                status = Sms.STATUS_COMPLETE;
                break;
            default:
                type = Sms.MESSAGE_TYPE_SENT;
            }
        }
        ContentValues values = new ContentValues(7);
        values.put(Sms.TYPE, type);
        values.put(Sms.STATUS, status);
        values.put(Sms.ADDRESS, mPeer);
        values.put(Sms.BODY, mContent);
        values.put(Sms.DATE, mTimestamp);
        values.put(Sms.READ, read ? 1 : 0);
        values.put(Sms.SEEN, mDisplayed ? 1 : 0);
        return values;
    }

    /**
     * Big-endian header followed by three length-prefixed strings in the platform default charset.
     * For example, peer "123", content "Hi" and no network id give 48 + 3 + 2 + 0 = 53 bytes.
     */
    public byte[] serialize() {
        byte[] peer = mPeer == null? EMPTY : mPeer.getBytes();
        byte[] content = mContent == null? EMPTY : mContent.getBytes();
        byte[] networkId = mNetworkId == null? EMPTY : mNetworkId.getBytes();
        byte[] serial = new byte[MIN_SIZE + peer.length + content.length + networkId.length];
        ByteBuffer buffer = ByteBuffer.wrap(serial);
        buffer.putLong(mNativeId);
        buffer.putLong(mTimestamp);
        buffer.putLong(mStateTimestamp);
        buffer.putInt(mIncoming ? 1 : 0);
        buffer.putInt(mDisplayed ? 1 : 0);
        // mState must be non-null. Its ordinal is what fromInt maps back.
        buffer.putInt(mState.ordinal());
        buffer.putInt(peer.length);
        buffer.put(peer);
        buffer.putInt(content.length);
        buffer.put(content);
        buffer.putInt(networkId.length);
        buffer.put(networkId);
        return serial;
    }

    /**
     * Returns false for null input, input under 48 bytes, or a string whose bytes are missing.
     * Fields read before the failure keep their new values.
     */
    public boolean deserialize(byte[] serial) {
        boolean success = false;
        if (serial != null && serial.length >= MIN_SIZE) {
            ByteBuffer buffer = ByteBuffer.wrap(serial);
            mNativeId = buffer.getLong();
            mTimestamp = buffer.getLong();
            mStateTimestamp = buffer.getLong();
            mIncoming = buffer.getInt() == 1;
            mDisplayed = buffer.getInt() == 1;
            mState = State.fromInt(buffer.getInt());
            // Strings are read in the same order serialize writes them.
            mPeer = readString(buffer, 2);
            if (mPeer != null) {
                mContent = readString(buffer, 1);
                if (mContent != null) {
                    mNetworkId = readString(buffer, 0);
                    if (mNetworkId != null) {
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    private static String readString(ByteBuffer buffer, int checkOffset) {
        String string = null;
        int bufSize = buffer.getInt();
        // A zero length yields an empty string, so null and empty both come back as "".
        if (bufSize == 0) {
            string = new String();
        } else if (bufSize > 0 && buffer.remaining() - checkOffset * 4 >= bufSize) {
            byte[] buf = new byte[bufSize];
            buffer.get(buf);
            string = new String(buf);
        }
        return string;
    }
}
