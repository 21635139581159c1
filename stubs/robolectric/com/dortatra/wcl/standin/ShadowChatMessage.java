package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessage.State;
import com.dortatra.wcl.ChatMessage.Tech;
import com.dortatra.wcl.ChatMessage.TimeoutState;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native part of ChatMessage (libcomlib can't be had): a chat message keeps its fields in memory.
 * The values live in this shadow; the stand-in sets read-only ones (id, network id) through set().
 * Generated from the class's native accessors.
 */
@Implements(value = ChatMessage.class, isInAndroidSdk = false)
public class ShadowChatMessage {
    final Map<String, Object> props = new HashMap<String, Object>();

    public void set(String key, Object value) { props.put(key, value); }

    @Implementation
    public int getId() { Object v = props.get("Id"); return v == null ? 0 : (Integer) v; }

    @SuppressWarnings("unchecked")
    @Implementation
    public State getState() { return (State) props.get("State"); }

    @Implementation
    public void setState(State state) { props.put("State", state); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Date getStateTimestamp() { return (Date) props.get("StateTimestamp"); }

    @Implementation
    public void setStateTimestamp(Date timestamp) { props.put("StateTimestamp", timestamp); }

    @SuppressWarnings("unchecked")
    @Implementation
    public TimeoutState getTimeoutState() { return (TimeoutState) props.get("TimeoutState"); }

    @Implementation
    public void setTimeoutState(TimeoutState state) { props.put("TimeoutState", state); }

    @Implementation
    public boolean isSpam() { Object v = props.get("Spam"); return v == null ? false : (Boolean) v; }

    @Implementation
    public void setIsSpam(boolean spam) { props.put("Spam", spam); }

    @Implementation
    public int getTimeoutStateOrdinal() { TimeoutState s = getTimeoutState(); return s == null ? 0 : s.ordinal(); }

    @Implementation
    public boolean getIncoming() { Object v = props.get("Incoming"); return v == null ? false : (Boolean) v; }

    @Implementation
    public void setIncoming(boolean incoming) { props.put("Incoming", incoming); }

    @SuppressWarnings("unchecked")
    @Implementation
    public URI getPeer() { return (URI) props.get("Peer"); }

    @Implementation
    public void setPeer(URI uri) { props.put("Peer", uri); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Date getTimestamp() { return (Date) props.get("Timestamp"); }

    @Implementation
    public void setTimestamp(Date timestamp) { props.put("Timestamp", timestamp); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getContent() { return (String) props.get("Content"); }

    @Implementation
    public void setContent(byte[] content) { props.put("Content", content == null ? null : new String(content, StandardCharsets.UTF_8)); }

    @SuppressWarnings("unchecked")
    @Implementation
    public MediaType getContenttype() { return (MediaType) props.get("Contenttype"); }

    @Implementation
    public void setContenttype(MediaType type) { props.put("Contenttype", type); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Tech getTech() { return (Tech) props.get("Tech"); }

    @Implementation
    public void setTech(Tech tech) { props.put("Tech", tech); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getNetworkId() { return (String) props.get("NetworkId"); }

    @Implementation
    public long getHistoryOrder() { Object v = props.get("HistoryOrder"); return v == null ? 0L : (Long) v; }

    @Implementation
    public void setHistoryOrder(long id) { props.put("HistoryOrder", id); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Date getHistoryTimestamp() { return (Date) props.get("HistoryTimestamp"); }

    @Implementation
    public void setHistoryTimestamp(Date timestamp) { props.put("HistoryTimestamp", timestamp); }

    @Implementation
    public boolean getDisplayed() { Object v = props.get("Displayed"); return v == null ? false : (Boolean) v; }

    @Implementation
    public void setDisplayed(boolean dispalyed) { props.put("Displayed", dispalyed); }

    @Implementation
    public int getSpecialFlags() { Object v = props.get("SpecialFlags"); return v == null ? 0 : (Integer) v; }

    @Implementation
    public void setSpecialFlags(int flags) { props.put("SpecialFlags", flags); }
}
