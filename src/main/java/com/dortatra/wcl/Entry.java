package com.dortatra.wcl;

import java.util.Date;

public abstract class Entry {

    /**
     * Each type is a single bit, so types can be ORed into a mask. ENTRY_ALL is 8191, which is
     * 2^13 - 1, so bits 1 through 4096 are set. That includes bit 32, which has no named constant.
     */
    public static final int ENTRY_INVALID = -1;
    public static final int ENTRY_CHAT = 1;
    public static final int ENTRY_FILE_TRANSFER = 2;
    public static final int ENTRY_CALL = 4;
    public static final int ENTRY_GROUP_CHAT = 8;
    public static final int ENTRY_LOCATION = 16;
    public static final int ENTRY_PARTICIPANTS = 64;
    public static final int ENTRY_GROUP_FT = 128;
    public static final int ENTRY_IMAGE_SHARE = 256;
    public static final int ENTRY_VIDEO_SHARE = 512;
    public static final int ENTRY_BLACKLIST = 1024;
    public static final int ENTRY_GROUP_LOCATION = 2048;
    public static final int ENTRY_GROUP_CHAT_INFO = 4096;
    public static final int ENTRY_ALL = 8191;

    private int     m_type;
    private int     m_id;
    /**
     * This field is not set by the constructor, so it starts at 0 until setUnreadCount is called.
     */
    private int     m_unreadCount;
    private boolean m_spam;

    public Entry(int type, int id, boolean spam) {
        m_type = type;
        m_id = id;
        m_spam = spam;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null) return false;
        if (!(obj instanceof Entry))
            return false;
        Entry other = (Entry) obj;
        // Equality uses type and id only. Two entries that differ only in unread count or spam
        // flag are equal.
        if (getType() != other.getType() || getId() != other.getId()) {
            return false;
        }
        return true;
    }

    public int getType() {
        return m_type;
    }

    public int getId() {
        return m_id;
    }

    public abstract Object getData();

    public abstract URI getPeer();

    public abstract String getTextPreview();

    public int getUnreadCount() { return m_unreadCount; }
    public void setUnreadCount(int value) { m_unreadCount = value; }

    public abstract boolean isIncoming();

    public abstract boolean isDisplayed();

    public abstract boolean isTimedOut();

    public abstract Date getTimestamp();

    public abstract Date getHistoryTimestamp();

    public abstract long getHistoryOrder();

    public boolean isSpam() { return m_spam; }
}
