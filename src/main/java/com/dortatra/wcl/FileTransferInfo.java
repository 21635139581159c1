package com.dortatra.wcl;

import android.util.Pair;

import com.dortatra.wcl.jni.Native;

import java.util.Date;
import java.util.Map;

/**
 * This is a Java view of a native file transfer object. Every accessor is native, so reads and
 * writes go straight to that object.
 */
public class FileTransferInfo extends Native {
    public enum State {

        /* File transfer has not started yet (default state). */
        FT_STATE_IDLE,
        /* File transfer is waiting for the accept or the reject of the incoming session.
         * This is only used for an incoming file transfer. */
        FT_STATE_PENDING_ACCEPT,
        /* File transfer is waiting for the resume or the termination of the session. */
        FT_STATE_PENDING_RESUME,
        /* File transfer is waiting to start (queued) */
        FT_STATE_TRANSFER_QUEUE,
        /* File transfer is connecting to the peer */
        FT_STATE_CONNECTING,
        /* File transfer is in progress */
        FT_STATE_TRANSFERRING,
        /* File transfer succeeded */
        FT_STATE_TRANSFERRED,
        /* File transfer expired */
        FT_STATE_EXPIRED,
        /* File transfer has been cancelled locally */
        FT_STATE_CANCELLED_LOCALLY,
        /* File transfer has been cancelled by the peer */
        FT_STATE_CANCELLED_REMOTELY,
        /* File transfer failed */
        FT_STATE_FAILED,
        /* Message was delivered (XMS) */
        FT_STATE_DELIVERED,
        /* Message was displayed (XMS) */
        FT_STATE_DISPLAYED
        ;

        /**
         * The case numbers follow the declaration order of the constants. Inserting or reordering
         * a constant without updating this switch maps native values to the wrong state. An
         * unknown value is logged as an error and gives null, not an exception.
         */
        private static State fromInt(int ordinal)
        {
            State state;
            switch(ordinal) {
                case 0:
                    state = State.FT_STATE_IDLE;
                    break;
                case 1:
                    state = State.FT_STATE_PENDING_ACCEPT;
                    break;
                case 2:
                    state = State.FT_STATE_PENDING_RESUME;
                    break;
                case 3:
                    state = State.FT_STATE_TRANSFER_QUEUE;
                    break;
                case 4:
                    state = State.FT_STATE_CONNECTING;
                    break;
                case 5:
                    state = State.FT_STATE_TRANSFERRING;
                    break;
                case 6:
                    state = State.FT_STATE_TRANSFERRED;
                    break;
                case 7:
                    state = State.FT_STATE_EXPIRED;
                    break;
                case 8:
                    state = State.FT_STATE_CANCELLED_LOCALLY;
                    break;
                case 9:
                    state = State.FT_STATE_CANCELLED_REMOTELY;
                    break;
                case 10:
                    state = State.FT_STATE_FAILED;
                    break;
                case 11:
                    state = State.FT_STATE_DELIVERED;
                    break;
                case 12:
                    state = State.FT_STATE_DISPLAYED;
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "FileTransferInfo", "unknown State: " + ordinal);
                    state = null;
                    break;
            }
            return state;
        }
    }

    public enum Tech {
        /* No technology has been established */
        FT_TECH_NONE,
        /* File transfer is done using MSRP */
        FT_TECH_MSRP,
        /* File transfer is done using HTTP (OMA Simple IM) */
        FT_TECH_HTTP,
        /* File transfer is done over messaging session (OMA File Transfer over XMS) */
        FT_TECH_XMS,
        /* File transfer is done via a plugin */
        FT_TECH_PLUGIN
        ;

        /**
         * The cases follow the declaration order, 0 for FT_TECH_NONE up to 4 for FT_TECH_PLUGIN.
         * Keep them aligned when constants change. Any other value is logged and gives null.
         */
        private static Tech fromInt(int ordinal)
        {
            Tech tech;
            switch(ordinal) {
                case 0:
                    tech = Tech.FT_TECH_NONE;
                    break;
                case 1:
                    tech = Tech.FT_TECH_MSRP;
                    break;
                case 2:
                    tech = Tech.FT_TECH_HTTP;
                    break;
                case 3:
                    tech = Tech.FT_TECH_XMS;
                    break;
                case 4:
                    tech = Tech.FT_TECH_PLUGIN;
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "FileTransferInfo", "unknown Tech: " + ordinal);
                    tech = null;
                    break;
            }
            return tech;
        }
    }

    public enum ServiceType {
        /* The service is a regular file transfer */
        FT_SERVICETYPE_FILE_TRANSFER,
        /* The service is an image share */
        FT_SERVICETYPE_IMAGE_SHARE,
        /* The service is a geolocation share */
        FT_SERVICETYPE_GEOLOCATION
        ;

        /**
         * The cases follow the declaration order, 0 to 2. Keep them aligned when constants change.
         * Any other value is logged and gives null.
         */
        private static ServiceType fromInt(int ordinal)
        {
            ServiceType type;
            switch(ordinal) {
                case 0:
                    type = ServiceType.FT_SERVICETYPE_FILE_TRANSFER;
                    break;
                case 1:
                    type = ServiceType.FT_SERVICETYPE_IMAGE_SHARE;
                    break;
                case 2:
                    type = ServiceType.FT_SERVICETYPE_GEOLOCATION;
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "FileTransferInfo", "unknown ServiceType: " + ordinal);
                    type = null;
                    break;
            }
            return type;
        }
    }

    public FileTransferInfo() {
    }

    /**
     * This wraps an already existing native object, given by its pointer, rather than creating
     * one.
     */
    protected FileTransferInfo(long ptr) {
        super(ptr);
    }

    public native int getId();

    public native Tech getTech();
    public native void setTech(Tech tech);

    public native Date getTimestamp();
    public native void setTimestamp(Date timestamp);

    public native Date getHistoryTimestamp();
    public native void setHistoryTimestamp(Date timestamp);

    public native long getHistoryOrder();
    public native void setHistoryOrder(long historyOrder);

    /**
     * Each participant maps to its own state and the time of that state. This is separate from the
     * overall state in getState.
     */
    public native Map<URI, Pair<State, Date>> getParticipantStates();
    public native void setParticipantStates(Map<URI, Pair<State, Date>> participantStates);

    public native State getState();
    public native void setState(State state);

    public native int getStateReason();
    public native void setStateReason(int reason);

    public native Date getStateTimestamp();
    public native void setStateTimestamp(Date timestamp);

    public native URI getPeer();
    public native void setPeer(URI peer);

    public native URI getFrom();
    public native void setFrom(URI from);

    public native String getHandlerData();
    public native void setHandlerData(String data);

    public native String getFilePath();
    public native void setFilePath(String filePath);

    public native String getFileName();
    public native void setFileName(String fileName);

    public native long getFileSize();
    public native void setFileSize(long size);

    public native MediaType getFileType();
    public native void setFileType(MediaType type);

    public native String getThumbnailPath();
    public native void setThumbnailPath(String filePath);

    public native long getThumbnailSize();
    public native void setThumbnailSize(long size);

    public native MediaType getThumbnailType();
    public native void setThumbnailType(MediaType type);

    public native long getTransferredSize();
    public native void setTransferredSize(long size);

    /**
     * The network id is read-only from Java; no setter is declared.
     */
    public native String getNetworkId();

    public native boolean isIncoming();
    public native void setIncoming(boolean incoming);

    public native boolean isDisplayed();
    public native void setDisplayed(boolean displayed);

    public native boolean isSpam();
    public native void setSpam(boolean spam);

    public native ServiceType getServiceType();
    public native void setServiceType(ServiceType serviceType);

    /**
     * jniDtor and jniCtor override the native lifecycle hooks declared in Native.
     */
    @Override
    protected native void jniDtor(long ptr);
    @Override
    protected native long jniCtor();
}
