package com.calmetra.wmc.contacts.cb;

/**
 * Common type of the general and specific contact update callbacks.
 */
public interface IBaseContactUpdateCallback {
}
