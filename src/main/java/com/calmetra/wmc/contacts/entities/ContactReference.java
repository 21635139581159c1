package com.calmetra.wmc.contacts.entities;

import android.text.TextUtils;

/**
 * Identifies an address book contact by id and lookup key; used as a map key.
 */
public class ContactReference {

    private final long mContactId;
    private final String mLookupKey;

    public ContactReference(long contactId, String lookupKey) {
        mContactId = contactId;
        mLookupKey = lookupKey;
    }

    public long getContactId() {
        return mContactId;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    @Override
    public int hashCode() {
        return 31 * (int) (mContactId ^ (mContactId >>> 32)) + (mLookupKey == null ? 0 : mLookupKey.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContactReference)) {
            return false;
        }
        ContactReference other = (ContactReference) obj;
        return mContactId == other.mContactId && TextUtils.equals(mLookupKey, other.mLookupKey);
    }

    @Override
    public String toString() {
        return "id: " + mContactId + ", lookupKey: " + mLookupKey;
    }
}
