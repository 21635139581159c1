package com.calmetra.wmc.blacklist;

import com.dortatra.wcl.BlackListDefinitions;
import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.settings.SettingsManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Blacklist Manager
 * <p>
 * Wrapper to the blacklist API that group services with blacklists and provides easier ways to handle block/unblock
 * Also defines blockable services and provides a way to retrieve blacklist info
 * </p>
 */
public class BlackListManagerImpl implements IBlackListManager, IBlackListManagerInternal {

    /**
     * Tag for logs
     */
    private static final String TAG = "BlackListManager";

    /**
     * List of blockable services
     */
    private CapabilityService[] mBlockableServices = new CapabilityService[]{
            CapabilityService.IM,
            CapabilityService.IP_VOICE_CALL,
            CapabilityService.IP_VIDEO_CALL,
            CapabilityService.FILE_TRANSFER
    };

    /**
     * Settings are bound once per instance, at construction.
     */
    public BlackListManagerImpl() {
        bindSettings();
    }

    /**
     * Provides a list of the blockable services (non-systemic services)
     * <p/>
     *
     * @return array of {@link CapabilityService}
     */
    @Override
    public CapabilityService[] getBlockableServices() {
        // Returns the field itself, not a copy.
        return mBlockableServices;
    }

    /**
     * Allows toggling blocked and unblocked status for a specific service or an URI
     * <p/>
     *
     * @param uri  uri to block or unblock
     * @param service {@link CapabilityService} to block/unblock
     * @param cb   {@link BlacklistAPI.BlacklistOperationCallback} to be notified about the operation result.
     * @see CapabilityService
     */
    @Override
    public void toggleBlocked(URI uri, CapabilityService service, BlacklistAPI.BlacklistOperationCallback cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Toggling service: " + service + "; number: " + uri);
        // Services with no blacklist tags are ignored, and the callback is not invoked in that
        // case.
        if (!service.hasBlacklistTags()) {
            return;
        }
        // The direction follows isBlocked(uri, service). That check is false for peers without
        // RCSe capabilities, so for those peers the toggle always adds tags.
        if (!isBlocked(uri, service)) {
            BlacklistAPI.addToBlacklistWithCallback(cb, uri, service.getBlacklistTags());
        } else {
            BlacklistAPI.removeFromBlacklistWithCallback(cb, uri, service.getBlacklistTags());
        }
    }

    /**
     * Add the specified uri to the blacklist for all services
     *
     * @param uri   URI to block
     * @param cb {@link BlacklistAPI.BlacklistOperationCallback} to be notified about the operation result.
     */
    @Override
    public void block(URI uri, BlacklistAPI.BlacklistOperationCallback cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Blocking number: " + uri);
        BlacklistAPI.addToBlacklistWithCallback(cb, uri, BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value());
    }

    /**
     * Removes the specified uri from the blacklist for all services
     *
     * @param uri   URI to unblock
     * @param cb {@link BlacklistAPI.BlacklistOperationCallback} to be notified about the operation result.
     */
    @Override
    public void unblock(URI uri, BlacklistAPI.BlacklistOperationCallback cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unblocking number: " + uri);
        BlacklistAPI.removeFromBlacklistWithCallback(cb, uri, BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value());
    }

    /**
     * Checks if blocked for any service.
     *
     * @param uri address to be checked
     * @return true if uri has any blacklist tag, false otherwise
     */
    @Override
    public boolean isBlocked(URI uri) {
        boolean isBlocked = false;
        // A null URI, a peer with no cached capabilities or a non-RCSe peer counts as not blocked,
        // whatever the blacklist holds.
        if (uri == null) {
            return isBlocked;
        }
        Capabilities cap = CapabilitiesManager.getInstance().retrieveCapabilities(uri, false, null);
        if (cap == null || !cap.isRCSe()) {
            return isBlocked;
        }
        long tags = BlacklistAPI.getBlacklistMask(uri);
        // Any tag set in the mask counts as blocked.
        isBlocked = (tags != BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.value());
        return isBlocked;
    }

    /**
     * Checks if uri is blocked for a specific service
     *
     * @param uri   address to be checked
     * @param service service to check
     * @return true if uri has specified tag, false otherwise
     * @see CapabilityService
     */
    @Override
    public boolean isBlocked(URI uri, CapabilityService service) {
        boolean isBlocked = false;
        // A null service, or one without tags, is never reported as blocked.
        if (service == null || !service.hasBlacklistTags()) {
            return isBlocked;
        }
        Capabilities cap = CapabilitiesManager.getInstance().retrieveCapabilities(uri, false, null);
        if (cap == null || !cap.isRCSe()) {
            return isBlocked;
        }
        isBlocked = BlacklistAPI.isBlackListed(uri, service.getBlacklistTags());
        return isBlocked;
    }

    /**
     * Allows checking if we have any blocked contact in the current map.
     *
     * @return true if we have any blocked contact, false otherwise
     */
    @Override
    public boolean hasBlockedContacts(boolean withName) {

        Set<Map.Entry<URI, Long>> blockedContacts = BlacklistAPI.getBlacklist().entrySet();

        for (Map.Entry<URI, Long> entry : blockedContacts) {
            // Skip entries containing no tags
            if (entry.getValue().longValue() == BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.ordinal()) {
                continue;
            }

            // Without the name requirement, the first entry carrying tags is enough. With it, the
            // number must also match a cached contact. An empty blacklist returns false.
            if (!withName) {
                return true;
            }

            Set<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(entry.getKey().getUsername());
            if (!contacts.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves a set of blocked contact identifiers
     *
     * @return Set of contact ids
     */
    @Override
    public Set<Long> getBlockedContactIds() {
        Set<Long> contactIds = new HashSet<>();

        Set<Map.Entry<URI, Long>> blockedContacts = BlacklistAPI.getBlacklist().entrySet();

        for (Map.Entry<URI, Long> entry : blockedContacts) {
            // Skip entries containing no tags
            if (entry.getValue().longValue() == BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.ordinal()) {
                continue;
            }
            // A number shared by several cached contacts adds all their ids, and the set drops
            // repeats.
            Set<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(entry.getKey().getUsername());
            for (Contact contact : contacts) {
                contactIds.add(contact.getId());
            }
        }

        return contactIds;
    }

    /**
     * Retrieves a set of blocked contacts missing in the locally stored contacts
     *
     * @return Set of contacts
     */
    @Override
    public Set<Contact> getUnknownBlockedContacts() {
        Set<Contact> contacts = new HashSet<>();

        Set<Map.Entry<URI, Long>> blockedContacts = BlacklistAPI.getBlacklist().entrySet();

        for (Map.Entry<URI, Long> entry : blockedContacts) {
            // Skip entries containing no tags
            if (entry.getValue().longValue() == BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.ordinal()) {
                continue;
            }
            Set<Contact> contactsList = ContactManager.getInstance().getCachedContactsByNumber(entry.getKey().getUsername());
            // Check if we don't have any match for the blocked contact
            if (contactsList.isEmpty()) {
                Contact contact = BlackListUtils.newVolatileBlockedContact(entry.getKey().getUsername());
                contacts.add(contact);
            }
        }

        return contacts;
    }

    /**
     * Binds the blacklist related settings
     */
    private void bindSettings() {
        SettingsManager.getInstance().bindSetting("setting_blocklist");
        SettingsManager.getInstance().bindSetting("setting_spam_folder");
    }
}
