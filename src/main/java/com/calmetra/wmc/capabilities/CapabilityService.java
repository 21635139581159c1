package com.calmetra.wmc.capabilities;

import com.dortatra.wcl.BlackListDefinitions;
import com.calmetra.wmc.WmcApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Each constant is a single shared instance whose display data is filled in after creation through
 * chained setters. A setter call therefore changes that service for every user of the enum.
 */
public enum CapabilityService
{
    JOYN_OFFLINE,
    RCSE_ENABLED,
    IM,
    IP_VOICE_CALL,
    IP_VIDEO_CALL,
    FILE_TRANSFER,
    GEOLOCATION_PUSH,
    IMAGE_SHARE,
    VIDEO_SHARE,
    SHARE,
    SHARE_VCARD,
    CALL,
    IP_VOICE_CALL_BREAKOUT,
    GROUP_CHAT,
    SMS_BROADCAST,
    CONTACT_PROFILE,
    CS_CALL,
    SMS,
    EMAIL;

    private long mBlacklistTags;

    private String mOnlineSummaryText;

    private String mOnlineDetailsText;

    private String mOfflineSummaryText;

    private String mOfflineDetailsText;

    private int mOnlineIcon;

    private int mOfflineIcon;

    private int mSelectorIcon;

    private boolean mIsNative;

    private boolean mIsVirtual;

    /**
     * Stays null until setActionSource is called, so getServices(null) returns exactly the
     * services never given a source.
     */
    private CapabilitiesValues.CapabilityServiceSource mSource;
    
    private String[] mFeatureNames;

    private long mEntryTypes;

    private CapabilityServiceMimetype mOnlineMimeTypeInfo;

    private CapabilityServiceMimetype mOfflineMimeTypeInfo;

    /**
     * Constructor
     */
    private CapabilityService()
    {
        // Starts as an empty array so that toString and getFeatureNames have something to work
        // with before configuration.
        mFeatureNames = new String[]{};
        mBlacklistTags = BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.value();
        mIsNative = false;
        mIsVirtual = false;
        // -1 has every bit set, so the mask covers every entry type bit.
        mEntryTypes = -1;    // Default: All entry types
        mOnlineSummaryText = "";
        mOnlineDetailsText = "";
        mOfflineSummaryText = "";
        mOfflineDetailsText = "";
    }

    /**
     * Get services by source
     * 
     * @param source
     *            CapabilityServiceSource
     * @return Set with CapabilityService
     */
    public static Set<CapabilityService> getServices(CapabilitiesValues.CapabilityServiceSource source)
    {
        // A new set is built on each call, and HashSet gives no iteration order. Use getOrder when
        // order matters.
        Set<CapabilityService> capabilityServiceSet = new HashSet<>();
        for(CapabilityService service : CapabilityService.values())
        {
            if(service.getSource() == source)
            {
                capabilityServiceSet.add(service);
            }
        }
        return capabilityServiceSet;
    }

    /**
     * Gets the feature names.
     * 
     * @return The feature names
     */
    public String[] getFeatureNames()
    {
        // Returns the stored array itself, not a copy, so writes by the caller change this
        // service.
        return mFeatureNames;
    }
    
    /**
     * Indicates if the service is native
     * 
     * @return true if the service is native, false otherwise
     */
    public boolean isNative()
    {
        return mIsNative;
    }

    /**
     * Indicates if the service is virtual
     * 
     * @return true if the service is virtual, false otherwise
     */
    public boolean isVirtual()
    {
        return mIsVirtual;
    }

    /**
     * Get the entry types that support the current capability service
     * 
     * @return The entry types that support the current capability service
     */
    public long getEntryTypes()
    {
        return mEntryTypes;
    }

    public long getBlacklistTags()
    {
        return mBlacklistTags;
    }

    /**
     * Get capability service source
     * 
     * @return Source
     */
    private CapabilitiesValues.CapabilityServiceSource getSource()
    {
        return mSource;
    }

    /**
     * Get mime type info
     * 
     * @param isOnline
     *            Indicates if the info is for online
     * @return CapabilityServiceMimeTypeInfo
     */
    public CapabilityServiceMimetype getMimetypeInfo(boolean isOnline)
    {
        return (isOnline ? mOnlineMimeTypeInfo : mOfflineMimeTypeInfo);
    }

    /**
     * Get the order of the service in the array
     * 
     * @return Order of the service in the array. Return -1 if the service isn't in the array
     */
    public int getOrder()
    {
        // Linear search over sOrder. Services not listed there get -1, such as JOYN_OFFLINE, CALL,
        // GROUP_CHAT and CONTACT_PROFILE. For example, IM gives 0 and EMAIL gives 11.
        for (int i = 0; i < sOrder.length; i++)
        {
            if (this == sOrder[i])
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Set the feature names
     * 
     * @param featureNames The feature names
     * @return CapabilityService
     */
    public CapabilityService setFeatureNames(String... featureNames)
    {
        // Keeps the varargs array as given. With no arguments it is empty. An explicit null makes
        // getFeatureNames return null and toString print "null".
        mFeatureNames = featureNames;
        return this;
    }
    
    /**
     * Set blacklist tags
     * 
     * @param blackListTags
     *            BlackListTags
     * @return CapabilityService
     */
    public CapabilityService setBlacklistTags(BlackListDefinitions.BlackListTags... blackListTags)
    {
        // Replaces any earlier tags instead of adding to them. With no tags the mask goes back to
        // BLACKLIST_NO_TAGS.
        mBlacklistTags = getBlacklistMaskValue(blackListTags);
        return this;
    }

    /**
     * Set capability service source
     * 
     * @param source
     *            CapabilityServiceSource
     * @return CapabilityService
     */
    public CapabilityService setActionSource(CapabilitiesValues.CapabilityServiceSource source)
    {
        mSource = source;
        return this;
    }

    /**
     * Set the service for native capabilities
     * 
     * @param isNative
     *            Indicates if the service is native for native capability broker
     * @return CapabilityService
     */
    public CapabilityService setNative(boolean isNative)
    {
        mIsNative = isNative;
        return this;
    }

    /**
     * Set the service for virtual capabilities
     * 
     * @param isVirtual
     *            Indicates if the service is virtual
     * @return CapabilityService
     */
    public CapabilityService setVirtual(boolean isVirtual)
    {
        mIsVirtual = isVirtual;
        return this;
    }

    /**
     * Set entry types to CapabilityService for filtering purposes. Default set as all entries.
     * 
     * @return set entry types to CapabilityService.
     */
    public CapabilityService setEntryTypes(int... entryTypes)
    {
        // Replaces the earlier mask. With no arguments the mask returns to -1.
        mEntryTypes = getEntryTypesMaskValue(entryTypes);
        return this;
    }

    /**
     * Set mime type information
     * 
     * @param mimeType
     *            String that represents the mime type
     * @param isAvailable
     *            Availability flag for the mime type info
     * @return CapabilityService
     */
    public CapabilityService setMimeTypeInfoOnline(String mimeType, boolean isAvailable)
    {
        // The first argument marks the info as online. The offline setter passes false, so each
        // info object carries which slot it fills.
        mOnlineMimeTypeInfo = new CapabilityServiceMimetype(true, mimeType, isAvailable);
        return this;
    }

    /**
     * Set mime type information
     * 
     * @param mimeType
     *            String that represents the mime type
     * @param isAvailable
     *            Availability flag for the mime type info
     * @return CapabilityService
     */
    public CapabilityService setMimeTypeInfoOffline(String mimeType, boolean isAvailable)
    {
        mOfflineMimeTypeInfo = new CapabilityServiceMimetype(false, mimeType, isAvailable);
        return this;
    }

    /**
     * Sets the two texts that represents the summary text for capability
     * 
     * @param onlineText
     *            The state text for capability when online
     * @param offlineText
     *            The state text for capability when offline
     */
    public void setSummaryTexts(String onlineText, String offlineText)
    {
        mOnlineSummaryText = onlineText;
        mOfflineSummaryText = offlineText;
    }

    /**
     * Sets the online summary text for capability; the offline summary text is cleared
     * 
     * @param commonText
     *            The string reference for the online summary text
     */
    public void setSummaryTexts(int commonText)
    {
        // The offline text is set to "", not left at its previous value.
        setSummaryTexts(commonText, -1);
    }

    /**
     * Sets the two texts that represents the summary text for capability by using the integer references; -1 gives an empty text
     * 
     * @param onlineTextRef
     *            The integer reference for the string for the label for the online service
     * @param offlineTextRef
     *            The integer reference for the string for the label for the offline service
     */
    public void setSummaryTexts(int onlineTextRef, int offlineTextRef)
    {
        // -1 is the only value that gives ""; any other value is looked up as a string resource
        // through the application context. That context must already exist when this is called.
        mOnlineSummaryText = (onlineTextRef == -1 ? "" : WmcApplication.getContext().getString(onlineTextRef));
        mOfflineSummaryText = (offlineTextRef == -1 ? "" : WmcApplication.getContext().getString(offlineTextRef));
    }

    /**
     * Get the state text for capability summary
     * 
     * @param online
     *            True if it's for the online service false otherwise
     * @return The capability summary state string
     */
    public String getSummaryText(boolean online)
    {
        return (online ? mOnlineSummaryText : mOfflineSummaryText);
    }

    /**
     * Get the state text for capability summary associated with the extra string as parameter
     * 
     * @param online
     *            True if it's for the online service false otherwise
     * @param extra
     *            Extra text appended in parentheses
     * @return The capability summary state string associated with the extra string
     */
    public String getSummaryText(boolean online, String extra)
    {
        // Appends the extra text in parentheses, e.g. "Available" and "x" give "Available (x)". A
        // null extra gives "Available (null)".
        return getSummaryText(online) + " (" + extra + ")";
    }

    /**
     * Sets the two texts that represents the details text for capability
     * 
     * @param onlineText
     *            The detailed text for capability when online
     * @param offlineText
     *            The detailed text for capability when offline
     */
    public void setDetailsTexts(String onlineText, String offlineText)
    {
        mOnlineDetailsText = onlineText;
        mOfflineDetailsText = offlineText;
    }

    /**
     * Sets the online details text for capability; the offline details text is cleared
     * 
     * @param commonText
     *            The string reference for the online details text
     */
    public void setDetailsTexts(int commonText)
    {
        // The offline text is set to "", not left at its previous value.
        setDetailsTexts(commonText, -1);
    }

    /**
     * Sets the two texts that represents the details text for capability by using the integer references; -1 gives an empty text
     * 
     * @param onlineTextRef
     *            The integer reference for the string for the label for the online service
     * @param offlineTextRef
     *            The integer reference for the string for the label for the offline service
     */
    public void setDetailsTexts(int onlineTextRef, int offlineTextRef)
    {
        // -1 is the only value that gives ""; any other value is looked up as a string resource
        // through the application context.
        mOnlineDetailsText = (onlineTextRef == -1 ? "" : WmcApplication.getContext().getString(onlineTextRef));
        mOfflineDetailsText = (offlineTextRef == -1 ? "" : WmcApplication.getContext().getString(offlineTextRef));
    }

    /**
     * Get the detailed text for capability
     * 
     * @param online
     *            True if it's for the online service false otherwise
     * @return The capability detailed string
     */
    public String getDetailsText(boolean online)
    {
        return (online ? mOnlineDetailsText : mOfflineDetailsText);
    }

    /**
     * Get the detailed text for capability associated with the extra string as parameter
     * 
     * @param online
     *            True if it's for the online service false otherwise
     * @param extra
     *            Extra text appended in parentheses
     * @return The capability detailed string associated with the extra string
     */
    public String getDetailsText(boolean online, String extra)
    {
        // Same format as getSummaryText: "text (extra)". A null extra prints as "null".
        return getDetailsText(online) + " (" + extra + ")";
    }

    /**
     * Sets the two icons that represents the capability
     * 
     * @param onlineIcon
     *            The online icon
     * @param offlineIcon
     *            The offline icon
     */
    public void setIcons(int onlineIcon, int offlineIcon)
    {
        // Until this is called both icons are 0.
        mOnlineIcon = onlineIcon;
        mOfflineIcon = offlineIcon;
    }

    /**
     * Get icons
     * 
     * @param isOnline
     *            Indicates if the current icon is for online
     * @return Icon
     */
    public int getIcon(boolean isOnline)
    {
        return (isOnline ? mOnlineIcon : mOfflineIcon);
    }

    /**
     * Get the selector icon
     * 
     * @return The selector icon
     */
    public int getSelectorIcon()
    {
        return mSelectorIcon;
    }

    /**
     * Set the selector icon
     * 
     * @param selectorIcon
     *            The selector icon
     */
    public void setSelectorIcon(int selectorIcon)
    {
        mSelectorIcon = selectorIcon;
    }

    /*
     * Blacklist mask calculation
     */

    /**
     * Gets the blacklist mask value
     * 
     * @param blackListTags
     *            Blacklist tags to have in mask
     * @return Mask with the blacklist value
     */
    private long getBlacklistMaskValue(BlackListDefinitions.BlackListTags... blackListTags)
    {
        // A null or empty argument gives the BLACKLIST_NO_TAGS value rather than 0, so
        // hasBlacklistTags stays false.
        if (blackListTags == null || blackListTags.length == 0)
        {
            return BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.value();
        }

        long blackListMaskValue = 0;
        for (BlackListDefinitions.BlackListTags bl : blackListTags)
        {
            // Tags are OR-ed, so duplicates and order make no difference. A null element throws on
            // bl.value().
            blackListMaskValue = blackListMaskValue | bl.value();
        }

        return blackListMaskValue;
    }

    /**
     * Check if current capability has any blacklist tags
     * 
     * @return True if there is any blacklist tag, false otherwise
     */
    public boolean hasBlacklistTags()
    {
        return mBlacklistTags != BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.value();
    }

    /*
     * Entry types mask calculation
     */

    /**
     * Gets the entry type mask value
     * 
     * @param entryTypes
     *            Entries type to have in mask
     * @return Mask with the entry type value
     */
    private long getEntryTypesMaskValue(int... entryTypes)
    {
        // A null or empty argument gives -1, the same as the constructor default.
        if (entryTypes == null || entryTypes.length == 0)
        {
            // Default value: All entry types
            return -1;
        }

        long entryTypeMaskValue = 0;
        for (int entryType : entryTypes)
        {
            // Each int is widened to long with sign extension, so a negative entry type sets all
            // upper 32 bits. For example, 1 and 4 give 5.
            entryTypeMaskValue = entryTypeMaskValue | entryType;
        }

        return entryTypeMaskValue;
    }

    /**
     * Check if current capability has the parameter entry type correspondent bit set in the mask
     * 
     * @param entryType
     *            Entry type to have tested
     * @return True if current entry type mask has the entry type bit set, false otherwise
     */
    public boolean hasEntryType(long entryType)
    {
        // A mask of -1 matches every entry type. With mask 5, entry type 4 gives true and entry
        // type 2 gives false.
        return (mEntryTypes & entryType) != 0;
    }

    /*
     * Listing methods
     */

    private static CapabilityService[] sOrder = new CapabilityService[]{
            IM,
            FILE_TRANSFER,
            IP_VOICE_CALL,
            IP_VOICE_CALL_BREAKOUT,
            IP_VIDEO_CALL,
            GEOLOCATION_PUSH,
            SHARE,
            IMAGE_SHARE,
            VIDEO_SHARE,
            CS_CALL,
            SMS,
            EMAIL};

    /**
     * Prints the feature names, e.g. "[a, b]", not the constant name. Use name() to get the
     * constant name.
     */
    @Override
    public String toString()
    {
        return Arrays.toString(mFeatureNames);
    }
}
