package com.calmetra.wmc.components;

/**
 * Listener used to send the modified string
 */
public interface ITextWatcherListener {

    /**
     * Notify to apply changes
     *
     * @param toApply The modified string
     */
    public void applyChanges(String toApply);
}
