package com.calmetra.wmc.contacts.sync.entities;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a contact in the contact DB
 */
public class RawContact {

    /**
     * Sentinel for a raw contact with no ID. exists() compares against it.
     */
    public static final int MISSING_RAW_CONTACT_ID = -1;

    private long mId = MISSING_RAW_CONTACT_ID;
    /**
     * A Set, so adding the same number twice keeps one copy.
     */
    private Set<String> mNumbers = new HashSet<String>();

    /**
     * Creates a new {@link RawContact} instance.
     */
    public RawContact() {
        // empty RawContact entity
    }

    /**
     * Creates a new {@link RawContact} instance.
     *
     * @param id RawContact ID
     */
    public RawContact(long id) {
        mId = id;
    }

    /**
     * Returns the RawContact ID.
     *
     * @return the RawContactId
     */
    public long getId() {
        return mId;
    }

    /**
     * Get the contact numbers of the RawContact
     *
     * @return the Set of numbers
     */
    public Set<String> getNumbers() {
        // Returns the live set. Changes to it change this RawContact.
        return mNumbers;
    }

    /**
     * Get the contact numbers of the RawContact as a String array
     *
     * @return the array of numbers
     */
    public String[] getNumbersAsArray() {
        return mNumbers.toArray(new String[mNumbers.size()]);
    }

    /**
     * Add new phone number to the RawContact
     *
     * @param number
     */
    public void addNumber(String number) {
        mNumbers.add(number);
    }

    /**
     * Checks if RawContact possesses a certain phone number
     *
     * @param number Number to compare
     * @return {@code true} if the RawContact has the phone number
     * {@code false} otherwise
     */
    public boolean hasNumber(String number) {
        return mNumbers.contains(number);
    }

    /**
     * Returns the number of phone numbers associated with this RawContact
     *
     * @return Number of associated phone numbers
     */
    public int getNumbersCount() {
        return mNumbers.size();
    }

    /**
     * Return whether the RawContact has phone numbers
     *
     * @return {@code true} if it has numbers,
     * {@code false} otherwise
     */
    public boolean hasNumbers() {
        return !mNumbers.isEmpty();
    }

    /**
     * Return whether the RawContact still exists in the Contact DB
     *
     * @return {@code true} if it exists,
     * {@code false} otherwise
     */
    public boolean exists() {
        return mId != MISSING_RAW_CONTACT_ID;
    }

    /**
     * Only mId is hashed, to match equals. Numbers are ignored. Example: mId 5 gives 31 * 1 + 5 =
     * 36. MISSING_RAW_CONTACT_ID folds to 0 and gives 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mId ^ (mId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Equal only for the same concrete class with the same ID. Two contacts both holding
        // MISSING_RAW_CONTACT_ID are equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final RawContact other = (RawContact)obj;
        if (mId != other.mId) {
            return false;
        }

        return true;
    }
}
