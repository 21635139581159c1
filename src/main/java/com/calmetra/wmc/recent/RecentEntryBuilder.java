package com.calmetra.wmc.recent;

import android.content.Context;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatInfoEntry;
import com.dortatra.wcl.GroupChatInfoParticipantsEntry;

/**
 * Builds the recent list row that fits a history entry.
 */
public class RecentEntryBuilder {

    /**
     * @return the row for the entry, or null for an entry type the recent list doesn't show.
     */
    public static RecentEntry createRecentEntry(Entry entry, Context context) {
        switch (entry.getType()) {
            case Entry.ENTRY_CHAT:
            case Entry.ENTRY_FILE_TRANSFER:
            case Entry.ENTRY_LOCATION:
                return new RecentEntryChat(context, entry);
            case Entry.ENTRY_CALL:
                return new RecentEntryCall(context, entry);
            case Entry.ENTRY_GROUP_CHAT:
            case Entry.ENTRY_GROUP_FT:
            case Entry.ENTRY_GROUP_LOCATION:
                return new RecentEntryGroupChat(context, entry);
            case Entry.ENTRY_GROUP_CHAT_INFO:
                if (entry instanceof GroupChatInfoParticipantsEntry) {
                    return new RecentEntryGroupChat(context, entry);
                } else if (entry instanceof GroupChatInfoEntry) {
                    return new RecentEntryGroupChat(context, ((GroupChatInfoEntry) entry).getData());
                }
                return null;
            case Entry.ENTRY_IMAGE_SHARE:
                return new RecentEntryImageShare(context, entry);
            case Entry.ENTRY_VIDEO_SHARE:
                return new RecentEntryVideoShare(context, entry);
            default:
                return null;
        }
    }

    public static RecentEntry createRecentEntry(GroupChatInfo groupChatInfo, Context context) {
        return new RecentEntryGroupChat(context, groupChatInfo);
    }
}
