package com.calmetra.wmc.storage;

/**
 * Told by StorageManager when the external storage goes away or comes back.
 */
public interface IStorageManagerOperationsCallback {

    void onActionMediaUnmounted();

    void onActionMediaMounted();
}
