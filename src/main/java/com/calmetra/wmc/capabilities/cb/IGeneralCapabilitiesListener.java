package com.calmetra.wmc.capabilities.cb;

import com.calmetra.wmc.capabilities.Capabilities;

import java.util.List;

/**
 * Told when the capabilities of any number, or of the whole polling list, change.
 */
public interface IGeneralCapabilitiesListener extends IBaseCapabilitiesListener {
    void onCapabilitiesUpdate(Capabilities capabilities);

    void onCapabilitiesListUpdate(List<Capabilities> capabilitiesList);
}
