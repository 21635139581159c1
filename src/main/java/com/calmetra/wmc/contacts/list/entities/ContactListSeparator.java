/*
 * Header row of a contact list holding a text label, built from a string, a single character or a
 * string resource. Equality and hashing use only that text, so two separators with the same label
 * match each other.
 */
package com.calmetra.wmc.contacts.list.entities;

import android.content.Context;

/**
 * List item: separator.
 */
public class ContactListSeparator extends BaseContactListItem {
    /*
     * Attributes.
     */
    private String mText;

    /*
     * Constructors.
     */
    public ContactListSeparator(String text) {
        super(ContactItemType.SEPARATOR);
        mText = text;
    }

    public ContactListSeparator(char character) {
        super(ContactItemType.SEPARATOR);
        mText = String.valueOf(character);
    }

    /**
     * Protected so subclasses can choose their own item type and resolve the label from a
     * resource.
     */
    protected ContactListSeparator(ContactItemType type, Context ctx, int resId) {
        super(type);
        mText = ctx.getString(resId);
    }

    /**
     * Retrieves the text.
     *
     * @return text
     */
    public String getText() {
        return mText;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mText == null) ? 0 : mText.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison keeps a plain separator from equaling a subclass instance that
        // has the same text.
        if (getClass() != obj.getClass())
            return false;
        ContactListSeparator other = (ContactListSeparator) obj;
        if (mText == null) {
            if (other.mText != null)
                return false;
        } else if (!mText.equals(other.mText))
            return false;
        return true;
    }
}
