package com.calmetra.wmc.contacts.cb;

/**
 * Told when one subscribed contact changes, changes photo or is deleted.
 */
public interface ISpecificContactUpdateCallback extends IBaseContactUpdateCallback {
    void onContactChanged(long contactId);

    void onContactPhotoChanged(long contactId);

    void onContactDeleted(long contactId);
}
