package com.calmetra.wmc.chats.object;

import android.text.TextUtils;

import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.contacts.entities.Contact;

import java.util.Comparator;

public abstract class BaseChatParticipantComparator {
    /**
     * Picks a comparator from the runtime type of the sample element. Returns null for any other
     * type, or when c is null.
     */
    public static <T> Comparator<T> getComparator(T c) {
        Comparator<T> sorter = null;

        if (c instanceof URI) {
            sorter = (Comparator<T>) new UriComparator();
        } else if (c instanceof GroupChatParticipant) {
            sorter = (Comparator<T>) new GroupChatParticipantComparator();
        }

        return sorter;
    }

    /**
     * Orders participants with a contact first, by display name. Next come those with an alias, by
     * alias, and last the rest, by username. All comparisons ignore case. For example, contact
     * "Ana" < alias "bob" < username "123".
     */
    protected int compareUris(URI lUri, URI rUri) {
        // Left as -1 for the cases where only the left side has a contact, or only the left side
        // has an alias.
        int result = -1;

        // Try to obtain the contact associated with the uri's
        Contact lContact = ChatManager.getInstanceInternal().getContactInfo(lUri.getUsername());
        Contact rContact = ChatManager.getInstanceInternal().getContactInfo(rUri.getUsername());

        if (lContact != null) {
            // If both have contact then simply compare the contact names
            if (rContact != null) {
                result = lContact.getDisplayName().compareToIgnoreCase(rContact.getDisplayName());
            }
        } else {
            // If only RHS has a contact then LHS is considered to be higher
            if (rContact != null) {
                result = 1;
            } else {
                // If the left URI has an alias
                if (!TextUtils.isEmpty(lUri.getAlias())) {
                    // And the right URI has also an alias compare them
                    if (!TextUtils.isEmpty(rUri.getAlias())) {
                        result = lUri.getAlias().compareToIgnoreCase(rUri.getAlias());
                    }
                } else {
                    // If the right URI has an alias then LHS is considered to be higher
                    if (!TextUtils.isEmpty(rUri.getAlias())) {
                        result = 1;
                    } else {
                        // As both URI have no contact nor alias simply compare them
                        result = lUri.getUsername().compareToIgnoreCase(rUri.getUsername());
                    }
                }
            }
        }

        return result;
    }

    public static class UriComparator extends BaseChatParticipantComparator implements Comparator<URI> {

        @Override
        public int compare(URI lhs, URI rhs) {
            return super.compareUris(lhs, rhs);
        }
    }

    public static class GroupChatParticipantComparator extends BaseChatParticipantComparator
            implements Comparator<GroupChatParticipant> {

        @Override
        public int compare(GroupChatParticipant lhs, GroupChatParticipant rhs) {
            return super.compareUris(lhs.getUri(), rhs.getUri());
        }
    }
}
