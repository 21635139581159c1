package com.calmetra.wmc;

/**
 * Told by WmcApplication when the system runs low on memory.
 */
public interface IMemoryStateListener {

    void onLowMemory();
}
