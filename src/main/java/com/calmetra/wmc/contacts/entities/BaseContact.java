package com.calmetra.wmc.contacts.entities;

/**
 * The id stays DEFAULT_CONTACT_ID (-1) until one is given.
 */
public abstract class BaseContact {

    /**
     * Default contact identifier.
     */
    public static final long DEFAULT_CONTACT_ID = -1;

    /**
     * Contact identifier
     */
    protected long mId = DEFAULT_CONTACT_ID;

    /**
     * Display name
     */
    protected String mDisplayName;

    /**
     * First name
     */
    protected String mFirstName;

    /**
     * Surname
     */
    protected String mSurname;

    /**
     * Base contact constructor
     */
    protected BaseContact() {
    }

    /**
     * Creates a new Base Contact with ID
     *
     * @param contactId Contact ID
     */
    protected BaseContact(long contactId) {
        mId = contactId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getSurname() {
        return mSurname;
    }

    /**
     * Updates the display name from the current names
     */
    protected abstract void setDisplayName();

    /**
     * Sets the provided names
     *
     * @param fullName Full name text
     */
    protected abstract void setNames(String fullName);

    /**
     * Nothing is stored directly. The text goes to setNames, and the subclass decides what it
     * becomes.
     */
    public void setDisplayName(String displayName) {
        setNames(displayName);
    }

    /**
     * Each name setter rebuilds the display name, so the display name follows first name and
     * surname changes.
     */
    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
        setDisplayName();
    }

    public void setSurname(String surname) {
        this.mSurname = surname;
        setDisplayName();
    }
}
