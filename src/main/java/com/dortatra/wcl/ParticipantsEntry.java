/*
 * Represents a participants entry that holds one or more peer URIs, an integer state, a timestamp
 * and a history order. Four constructors cover a single URI or a list, with or without an explicit
 * history order. The entry always reports itself as not incoming, displayed and never timed out,
 * with an empty text preview and no data.
 */
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ParticipantsEntry extends Entry {

    /**
     * Stored exactly as passed to the constructor and returned unchanged by getState; this class
     * never interprets it.
     */
    protected int m_state;
    protected Date m_timestamp;
    protected long m_historyOrder;
    protected List<URI> m_uris;

    public ParticipantsEntry(List<URI> uris, int state, Date timestamp, long historyOrderIndex) {
        super(ENTRY_PARTICIPANTS, 0, false);
        // Copies the list, so later changes to the caller's list do not change this entry's peers.
        m_uris = new ArrayList<>(uris);
        m_state = state;
        m_timestamp = timestamp;
        m_historyOrder = historyOrderIndex;
    }

    public ParticipantsEntry(URI uri, int state, Date timestamp, long historyOrderIndex) {
        super(ENTRY_PARTICIPANTS, 0, false);
        m_uris = new ArrayList<>();
        m_uris.add(uri);
        m_state = state;
        m_timestamp = timestamp;
        m_historyOrder = historyOrderIndex;
    }

    public ParticipantsEntry(List<URI> uris, int state, Date timestamp) {
        super(ENTRY_PARTICIPANTS, 0, false);
        m_uris = new ArrayList<>(uris);
        m_state = state;
        m_timestamp = timestamp;
        // Long.MAX_VALUE is used when no history order is given; setHistoryOrder can replace it
        // later.
        m_historyOrder = Long.MAX_VALUE;
    }

    public ParticipantsEntry(URI uri, int state, Date timestamp) {
        super(ENTRY_PARTICIPANTS, 0, false);
        m_uris = new ArrayList<>();
        m_uris.add(uri);
        m_state = state;
        m_timestamp = timestamp;
        m_historyOrder = Long.MAX_VALUE;
    }

    @Override
    public boolean isIncoming() {
        return false;
    }

    @Override
    public boolean isDisplayed() {
        return true;
    }

    @Override
    public URI getPeer() {
        // Returns the first peer, with a separate branch for an entry built from an empty list.
        if (m_uris.isEmpty()) {
            return new URI("");
        }
        else {
            return m_uris.get(0);
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes to it alter this entry.
     */
    public List<URI> getPeers() {
        return m_uris;
    }

    /**
     * getHistoryTimestamp and getTimestamp both read this field, so this setter changes both of
     * them.
     */
    public void setHistoryTimestamp(Date timestamp) {
        m_timestamp = timestamp;
    }

    @Override
    public Date getHistoryTimestamp() {
        return m_timestamp;
    }

    public long getHistoryTimestampMilliseconds() {
        // Throws NullPointerException if the entry was built with a null timestamp.
        return m_timestamp.getTime();
    }

    @Override
    public String getTextPreview() {
        return "";
    }

    @Override
    public Object getData() {
        return null;
    }

    @Override
    public Date getTimestamp() {
        return m_timestamp;
    }

    @Override
    public boolean isTimedOut() {
        return false;
    }

    public int getState() {
        return m_state;
    }

    public void setHistoryOrder(long historyOrderIndex) {
        m_historyOrder = historyOrderIndex;
    }

    @Override
    public long getHistoryOrder() {
        return m_historyOrder;
    }

}
