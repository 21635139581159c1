package com.calmetra.wmc.components;

/**
 * Told when an InteractiveLengthFilter cuts input at its maximum length.
 */
public interface ILengthFilterCallback {

    void onLengthExceeded();
}
