package com.calmetra.wmc.contacts.cb;

/**
 * This interface defines a set of methods that allows the application to interact with the
 * import contacts controller.
 */
public interface IImportContactsCallback {

    /**
     * It called when the contacts are imported.
     */
    void onContactsImported();
}
