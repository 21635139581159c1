package com.calmetra.wmc.contacts.sync.entities;

import android.support.v4.util.LongSparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Contains a list of RawContact entities.
 */
public class RawContactList extends LongSparseArray<RawContact> {

    /**
     * Maps a RawContactId to a new RawContact if it is not mapped
     *
     * @param key RawContact ID to map
     */
    public void add(long key) {
        // An existing entry is left as it is, numbers included.
        if (get(key) == null) {
            put(key, new RawContact(key));
        }
    }

    /**
     * Maps a key to a new RawContact with the given RC ID if not mapped and
     * adds the number to the RawContact.
     *
     * @param rcId Key in the list
     * @param rcIdToMap RawContact ID of the new RawContact, if the key is not mapped yet
     * @param number Contact number
     */
    public void add(long rcId, long rcIdToMap, String number) {
        // The key and the stored contact's ID can differ. rcIdToMap is used only when rcId is not
        // mapped yet; otherwise the number goes to the existing contact and rcIdToMap is ignored.
        if (get(rcId) == null) {
            put(rcId, new RawContact(rcIdToMap));
        }
        // adds the number to the RawContact
        get(rcId).addNumber(number);
    }

    /**
     * Maps a RawContactId to a new RawContact if it is not mapped and
     * adds the number to the RawContact.
     *
     * @param key RawContact ID
     * @param number Contact number
     */
    public void add(long key, String number) {
        if (get(key) == null) {
            put(key, new RawContact(key));
        }
        // adds the number to the RawContact
        get(key).addNumber(number);
    }

    /**
     * Checks if list contains RawContact ID with a certain number
     *
     * @param key RawContact ID
     * @param number Contact number to verify
     * @return {@code true} if the ID is mapped and
     * the RawContact has the phone number,
     * {@code false} otherwise
     */
    public boolean contains(long key, String number) {
        return (get(key) != null && get(key).hasNumber(number));
    }

    /**
     * Return all the numbers for a certain RawContact with the provided RC ID numbers
     * @param key RawContact ID to get the numbers from
     * @return Set of numbers associated with that RawContact
     */
    public Set<String> getNumbers(long key) {
        // For a mapped key this returns the contact's live set. For an unmapped key it returns a
        // new empty set, and adding to that set changes nothing in the list.
        return (get(key) != null ? get(key).getNumbers() : new HashSet<String>());
    }

    /**
     * Checks if List contains a given RawContact ID.
     *
     * @param id RawContact ID to check
     * @return {@code true} if it contains the RawContact ID,
     * {@code false} otherwise
     */
    public boolean containsKey(long id) {
        // Based on get, so a key stored with a null value counts as absent.
        return get(id) != null;
    }

    /**
     * Returns <code>true</code> if the map has no entries
     *
     * @return True if empty, false otherwise
     */
    public boolean isEmpty() {
        return size() == 0;
    }
}
