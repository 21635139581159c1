package com.calmetra.wmc.config;

/**
 * <p>Classes that implements this interface subscribe to know when a configuration is updated</p>
 */
public interface ConfigurationSubscriber {

    /**
     * Method called on configuration updated
     */
    void configurationUpdated();
}
