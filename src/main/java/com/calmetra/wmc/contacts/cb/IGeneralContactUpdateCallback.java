package com.calmetra.wmc.contacts.cb;

/**
 * Told when any contact of the address book changes.
 */
public interface IGeneralContactUpdateCallback extends IBaseContactUpdateCallback {
    void onContactsChanged();
}
