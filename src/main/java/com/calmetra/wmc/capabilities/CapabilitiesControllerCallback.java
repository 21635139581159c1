package com.calmetra.wmc.capabilities;

/**
 * Notified by CapabilitiesController on capability, session, storage and polling events.
 */
public interface CapabilitiesControllerCallback {

    /**
     * Refreshes capability.
     *
     * @param capabilities {@link Capabilities}.
     */
    void refreshedCapabilities(Capabilities... capabilities);

    void onCapabilitiesPollingProgress(long total, long remaining);
}
