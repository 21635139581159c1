package com.calmetra.wmc.contacts.list.ui;

/**
 * Class to share common methods to contact adapters
 */
public abstract class AbstractContactsListRowAdapter extends AbstractBaseContactsListAdapter {

    /**
     * Constructor of Contacts List Row Adapter
     *
     * @param contactListPage Parent Fragment
     */
    public AbstractContactsListRowAdapter(ContactsListFragment contactListPage) {
        // Adds nothing; subclasses get only the base adapter's behaviour.
        super(contactListPage);
    }
}
