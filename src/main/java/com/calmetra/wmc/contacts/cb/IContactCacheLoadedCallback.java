package com.calmetra.wmc.contacts.cb;

/**
 * Told when the contact cache has been loaded.
 */
public interface IContactCacheLoadedCallback {
    void onCacheLoaded();
}
