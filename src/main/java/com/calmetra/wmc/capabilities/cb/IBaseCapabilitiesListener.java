package com.calmetra.wmc.capabilities.cb;

/**
 * Common type of the general and specific capabilities listeners.
 */
public interface IBaseCapabilitiesListener {
}
