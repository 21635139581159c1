package com.calmetra.wmc.contacts.cb;

/**
 * Told when a contacts list adapter has loaded its items.
 */
public interface IContactListLoadedCallback {
    void onContactListLoaded();
}
