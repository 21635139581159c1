package com.calmetra.wmc.blacklist;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilityService;

/**
 * Narrower subset of the manager. BlackListManager returns the same object for this interface and
 * for IBlackListManager.
 */
public interface IBlackListManagerInternal {
    /**
     * Provides a list of the blockable services (non-systemic services)
     * <p/>
     *
     * @return array of {@link CapabilityService}
     */
    CapabilityService[] getBlockableServices();

    /**
     * Removes the specified uri from the blacklist for all services
     *
     * @param uri   URI to unblock
     * @param cb {@link BlacklistAPI.BlacklistOperationCallback} to be notified about the operation result.
     */
    void unblock(URI uri, BlacklistAPI.BlacklistOperationCallback cb);

    /**
     * Checks if blocked for any service.
     *
     * @param uri address to be checked
     * @return true if uri has any blacklist tag, false otherwise
     */
    boolean isBlocked(URI uri);
}
