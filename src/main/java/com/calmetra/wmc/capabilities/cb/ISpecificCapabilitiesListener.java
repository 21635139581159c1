package com.calmetra.wmc.capabilities.cb;

import com.calmetra.wmc.capabilities.Capabilities;

/**
 * Told when the capabilities of one subscribed number change.
 */
public interface ISpecificCapabilitiesListener extends IBaseCapabilitiesListener {
    void onCapabilitiesUpdate(Capabilities capabilities);
}
