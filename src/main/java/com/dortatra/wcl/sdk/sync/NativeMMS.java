package com.dortatra.wcl.sdk.sync;

/**
 * Communication between the library and the java side regarding native MMS details.
 */
public class NativeMMS {

    /**
     * Native id value meaning the message has no native record yet. isNew tests for it.
     */
    public static final int INVALID_ID = -1;
    
    /**
     * Possible states of an MMS.
     */
    public enum State {
        NONE,
        TRANSFERRING,
        TRANSFERRED,
        EXPIRED,
        FAILED,
        DELIVERED,
        DISPLAYED;
        
        /**
         * Codes 0 to 6 follow declaration order, so they equal ordinal(). Any other value returns
         * null rather than throwing.
         */
        static State fromInt(int value) {
            State state;
            switch (value) {
                case 0:
                    state = NONE;
                    break;
                case 1:
                    state = TRANSFERRING;
                    break;
                case 2:
                    state = TRANSFERRED;
                    break;
                case 3:
                    state = EXPIRED;
                    break;
                case 4:
                    state = FAILED;
                    break;
                case 5:
                    state = DELIVERED;
                    break;
                case 6:
                    state = DISPLAYED;
                    break;
                default:
                    state = null;
                    break;
            }
            return state;
        }
    }
    
    private String mNetworkId;
    private long mNativeId;
    private long mTimestamp;
    private String mPeer;
    private boolean mIncoming;
    private boolean mDisplayed;
    private String mFilePath;
    private String mFileType;
    private NativeMMS.State mState;
    
    public boolean isNew() {
        return mNativeId == INVALID_ID;
    }

    public long getNativeId() {
        return mNativeId;
    }

    public void setNativeId(long nativeId) {
        mNativeId = nativeId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getNetworkId() {
        return mNetworkId;
    }
    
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
    
    public String getFilePath() {
        return mFilePath;
    }
    
    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getFileType() {
        return mFileType;
    }
    
    public void setFileType(String fileType) {
        mFileType = fileType;
    }

    public State getState() {
        return mState;
    }
    
    public void setState(State state) {
        mState = state;
    }

    /**
     * Copies field by field without calling super.clone, so Cloneable is not needed. String fields
     * are shared references.
     */
    @Override
    public NativeMMS clone() {
        NativeMMS other = new NativeMMS();
        other.setNativeId(mNativeId);
        other.setState(mState);
        other.setPeer(mPeer);
        other.setFilePath(mFilePath);
        other.setFileType(mFileType);
        other.setNetworkId(mNetworkId);
        other.setIncoming(mIncoming);
        other.setDisplayed(mDisplayed);
        other.setTimestamp(mTimestamp);
        return other;
    }

}
