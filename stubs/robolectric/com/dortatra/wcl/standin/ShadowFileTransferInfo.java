package com.dortatra.wcl.standin;

import android.util.Pair;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.FileTransferInfo.ServiceType;
import com.dortatra.wcl.FileTransferInfo.State;
import com.dortatra.wcl.FileTransferInfo.Tech;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import java.util.Date;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native part of FileTransferInfo (libcomlib can't be had): a file transfer keeps its fields in memory.
 * The values live in this shadow; the stand-in sets read-only ones (id, network id) through set().
 * Generated from the class's native accessors.
 */
@Implements(value = FileTransferInfo.class, isInAndroidSdk = false)
public class ShadowFileTransferInfo {
    final Map<String, Object> props = new HashMap<String, Object>();

    public void set(String key, Object value) { props.put(key, value); }

    @Implementation
    public int getId() { Object v = props.get("Id"); return v == null ? 0 : (Integer) v; }

    @SuppressWarnings("unchecked")
    @Implementation
    public Tech getTech() { return (Tech) props.get("Tech"); }

    @Implementation
    public void setTech(Tech tech) { props.put("Tech", tech); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Date getTimestamp() { return (Date) props.get("Timestamp"); }

    @Implementation
    public void setTimestamp(Date timestamp) { props.put("Timestamp", timestamp); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Date getHistoryTimestamp() { return (Date) props.get("HistoryTimestamp"); }

    @Implementation
    public void setHistoryTimestamp(Date timestamp) { props.put("HistoryTimestamp", timestamp); }

    @Implementation
    public long getHistoryOrder() { Object v = props.get("HistoryOrder"); return v == null ? 0L : (Long) v; }

    @Implementation
    public void setHistoryOrder(long historyOrder) { props.put("HistoryOrder", historyOrder); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Map<URI, Pair<State, Date>> getParticipantStates() { return (Map<URI, Pair<State, Date>>) props.get("ParticipantStates"); }

    @Implementation
    public void setParticipantStates(Map<URI, Pair<State, Date>> participantStates) { props.put("ParticipantStates", participantStates); }

    @SuppressWarnings("unchecked")
    @Implementation
    public State getState() { return (State) props.get("State"); }

    @Implementation
    public void setState(State state) { props.put("State", state); }

    @Implementation
    public int getStateReason() { Object v = props.get("StateReason"); return v == null ? 0 : (Integer) v; }

    @Implementation
    public void setStateReason(int reason) { props.put("StateReason", reason); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Date getStateTimestamp() { return (Date) props.get("StateTimestamp"); }

    @Implementation
    public void setStateTimestamp(Date timestamp) { props.put("StateTimestamp", timestamp); }

    @SuppressWarnings("unchecked")
    @Implementation
    public URI getPeer() { return (URI) props.get("Peer"); }

    @Implementation
    public void setPeer(URI peer) { props.put("Peer", peer); }

    @SuppressWarnings("unchecked")
    @Implementation
    public URI getFrom() { return (URI) props.get("From"); }

    @Implementation
    public void setFrom(URI from) { props.put("From", from); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getHandlerData() { return (String) props.get("HandlerData"); }

    @Implementation
    public void setHandlerData(String data) { props.put("HandlerData", data); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getFilePath() { return (String) props.get("FilePath"); }

    @Implementation
    public void setFilePath(String filePath) { props.put("FilePath", filePath); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getFileName() { return (String) props.get("FileName"); }

    @Implementation
    public void setFileName(String fileName) { props.put("FileName", fileName); }

    @Implementation
    public long getFileSize() { Object v = props.get("FileSize"); return v == null ? 0L : (Long) v; }

    @Implementation
    public void setFileSize(long size) { props.put("FileSize", size); }

    @SuppressWarnings("unchecked")
    @Implementation
    public MediaType getFileType() { return (MediaType) props.get("FileType"); }

    @Implementation
    public void setFileType(MediaType type) { props.put("FileType", type); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getThumbnailPath() { return (String) props.get("ThumbnailPath"); }

    @Implementation
    public void setThumbnailPath(String filePath) { props.put("ThumbnailPath", filePath); }

    @Implementation
    public long getThumbnailSize() { Object v = props.get("ThumbnailSize"); return v == null ? 0L : (Long) v; }

    @Implementation
    public void setThumbnailSize(long size) { props.put("ThumbnailSize", size); }

    @SuppressWarnings("unchecked")
    @Implementation
    public MediaType getThumbnailType() { return (MediaType) props.get("ThumbnailType"); }

    @Implementation
    public void setThumbnailType(MediaType type) { props.put("ThumbnailType", type); }

    @Implementation
    public long getTransferredSize() { Object v = props.get("TransferredSize"); return v == null ? 0L : (Long) v; }

    @Implementation
    public void setTransferredSize(long size) { props.put("TransferredSize", size); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getNetworkId() { return (String) props.get("NetworkId"); }

    @Implementation
    public boolean isIncoming() { Object v = props.get("Incoming"); return v == null ? false : (Boolean) v; }

    @Implementation
    public void setIncoming(boolean incoming) { props.put("Incoming", incoming); }

    @Implementation
    public boolean isDisplayed() { Object v = props.get("Displayed"); return v == null ? false : (Boolean) v; }

    @Implementation
    public void setDisplayed(boolean displayed) { props.put("Displayed", displayed); }

    @Implementation
    public boolean isSpam() { Object v = props.get("Spam"); return v == null ? false : (Boolean) v; }

    @Implementation
    public void setSpam(boolean spam) { props.put("Spam", spam); }

    @SuppressWarnings("unchecked")
    @Implementation
    public ServiceType getServiceType() { return (ServiceType) props.get("ServiceType"); }

    @Implementation
    public void setServiceType(ServiceType serviceType) { props.put("ServiceType", serviceType); }
}
