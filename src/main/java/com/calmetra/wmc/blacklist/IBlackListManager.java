package com.calmetra.wmc.blacklist;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.Contact;

import java.util.Set;

/**
 * Public blacklist operations. Block and unblock act on all tags at once, while toggleBlocked acts
 * only on the tags of one service. The outcome of each change arrives through the callback, not as
 * a return value. In BlackListManagerImpl, the isBlocked checks report false for peers without
 * RCSe capabilities.
 */
public interface IBlackListManager {
    /**
     * Allows toggling blocked and unblocked status for a specific service or an URI
     * <p/>
     *
     * @param uri  uri to block or unblock
     * @param service {@link CapabilityService} to block/unblock
     * @param cb   {@link BlacklistAPI.BlacklistOperationCallback} to be notified about the operation result.
     * @see CapabilityService
     */
    void toggleBlocked(URI uri, CapabilityService service, BlacklistAPI.BlacklistOperationCallback cb);

    /**
     * Add the specified uri to the blacklist for all services
     *
     * @param uri   URI to block
     * @param cb {@link BlacklistAPI.BlacklistOperationCallback} to be notified about the operation result.
     */
    void block(URI uri, BlacklistAPI.BlacklistOperationCallback cb);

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

    /**
     * Checks if uri is blocked for a specific service
     *
     * @param uri   address to be checked
     * @param service service to check
     * @return true if uri has specified tag, false otherwise
     * @see CapabilityService
     */
    boolean isBlocked(URI uri, CapabilityService service);

    /**
     * Allows checking if we have any blocked contact in the current map.
     *
     * @return true if we have any blocked contact, false otherwise
     */
    boolean hasBlockedContacts(boolean withName);

    /**
     * Retrieves a set of blocked contact identifiers
     *
     * @return Set of contact ids
     */
    Set<Long> getBlockedContactIds();

    /**
     * Retrieves a set of blocked contacts missing in the locally stored contacts
     *
     * @return Set of contacts
     */
    Set<Contact> getUnknownBlockedContacts();
}
