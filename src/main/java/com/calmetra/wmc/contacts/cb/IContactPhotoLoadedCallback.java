package com.calmetra.wmc.contacts.cb;

/**
 * Told when a contact photo has been loaded into the photo cache.
 */
public interface IContactPhotoLoadedCallback {
    void onPhotoLoaded(long contactId);
}
