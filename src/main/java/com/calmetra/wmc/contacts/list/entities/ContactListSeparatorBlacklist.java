/*
 * Separator that heads the blocked or unblocked part of the blacklist, labelled from the matching
 * string resource.
 */
package com.calmetra.wmc.contacts.list.entities;

import android.content.Context;

import pt.vodafone.ephoneonenet.R;

/**
 * List item: blacklist separator.
 */
public class ContactListSeparatorBlacklist extends ContactListSeparator {
    /*
     * Attributes.
     */
    private boolean mIsBlocked;

    /*
     * Constructor.
     */
    public ContactListSeparatorBlacklist(Context ctx, boolean isBlocked) {
        super(ContactItemType.SEPARATOR_BLACKLIST, ctx, isBlocked ? R.string.blocked : R.string.unblocked);

        // Kept as its own field because equals and hashCode compare only the label text.
        this.mIsBlocked = isBlocked;
    }

    /*
     * Getters and setters.
     */
    public boolean isBlocked() {
        return mIsBlocked;
    }
}
