/*
 * Holds one group chat's description as plain mutable fields, each with a getter and setter, and
 * maps the integer codes for chat technology and chat state to enum constants. Setters store
 * references as given, so a Set or Date passed in stays shared with the caller.
 */
package com.dortatra.wcl;

import java.util.Date;
import java.util.Set;

public class GroupChatInfo {
    protected URI m_uri;
    protected int m_id;
    protected GroupChatTech m_tech;
    protected String m_subject;
    protected String m_otherData;
    protected GroupChatState m_state;
    protected long m_historyOrder;
    protected Date m_historyTimestamp;
    protected Set<GroupChatParticipant> m_participants;
    protected Set<String> m_supportedFeatures;

    public GroupChatInfo() {}

    public URI getUri() {
        return m_uri;
    }

    public void setUri(URI uri) {
        m_uri = uri;
    }

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        m_id = id;
    }

    public GroupChatTech getTech() {
        return m_tech;
    }

    public void setTech(GroupChatTech tech) {
        m_tech = tech;
    }

    public String getSubject() {
        return m_subject;
    }

    public void setSubject(String subject) {
        m_subject = subject;
    }

    /**
     * Decodes with the platform default charset; a null array throws NullPointerException.
     */
    public void setSubject(byte [] subject) {
        m_subject = new String(subject);
    }

    public String getOtherData() {
        return m_otherData;
    }

    public void setOtherData(String otherData) {
        m_otherData = otherData;
    }

    public GroupChatState getState() {
        return m_state;
    }

    public void setState(GroupChatState state) {
        m_state = state;
    }

    public long getHistoryOrder() {
        return m_historyOrder;
    }

    public void setHistoryOrder(long historyOrder) {
        m_historyOrder = historyOrder;
    }

    public Date getHistoryTimestamp() {
        return m_historyTimestamp;
    }

    /**
     * Requires a history timestamp to be set; with m_historyTimestamp null this throws
     * NullPointerException instead of returning a number.
     */
    public long getHistoryTimestampMilliseconds() { return m_historyTimestamp.getTime(); }

    public void setHistoryTimestamp(Date historyTimestamp) {
        m_historyTimestamp = historyTimestamp;
    }

    /**
     * Returns the stored set itself, so changes made through it alter this object.
     */
    public Set<GroupChatParticipant> getParticipants() {
        return m_participants;
    }

    public void setParticipants(Set<GroupChatParticipant> participants) {
        m_participants = participants;
    }

    public Set<String> getSupportedFeatures() {
        return m_supportedFeatures;
    }

    public void setSupportedFeatures(Set<String> features) {
        m_supportedFeatures = features;
    }

    public enum GroupChatTech {
        GC_TECH_NONE,
        GC_TECH_MSRP,
        GC_TECH_SMS;

        /**
         * Maps fixed numbers with an explicit switch rather than values()[ordinal], so an unknown
         * code logs an error and yields null instead of throwing. For example, 2 gives
         * GC_TECH_SMS, while 3 logs "unknown GroupChatTech: 3" and returns null.
         */
        private static GroupChatTech fromInt(int ordinal) {
            GroupChatTech result;
            switch (ordinal) {
                case 0: result = GC_TECH_NONE; break;
                case 1: result = GC_TECH_MSRP; break;
                case 2: result = GC_TECH_SMS; break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "GroupChatInfo", "unknown GroupChatTech: " + ordinal);
                    result = null;
            }
            return result;
        }
    }

    public enum GroupChatState {
        GC_STATE_NONE,
        GC_STATE_INVITING,
        GC_STATE_INVITED,
        GC_STATE_CONNECTING,
        GC_STATE_CONNECTED,
        GC_STATE_DISCONNECTED,
        GC_STATE_CLOSED;

        /**
         * Cases 0 through 6 follow declaration order, so a new constant also needs a new case, or
         * its number logs as unknown and returns null; 4 gives GC_STATE_CONNECTED.
         */
        private static GroupChatState fromInt(int ordinal) {
            GroupChatState result;
            switch (ordinal) {
                case 0: result = GC_STATE_NONE; break;
                case 1: result = GC_STATE_INVITING; break;
                case 2: result = GC_STATE_INVITED; break;
                case 3: result = GC_STATE_CONNECTING; break;
                case 4: result = GC_STATE_CONNECTED; break;
                case 5: result = GC_STATE_DISCONNECTED; break;
                case 6: result = GC_STATE_CLOSED; break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "GroupChatInfo", "unknown GroupChatState: " + ordinal);
                    result = null;
            }
            return result;
        }
    }
}
