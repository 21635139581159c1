/*
 * Holds shared capability constants: contact sources, string identifiers for services, and
 * availability states. Each state carries a fixed availability flag that its isAvailable method
 * reports. CapabilityService.getServices collects the services whose source equals a given
 * CapabilityServiceSource.
 */
package com.calmetra.wmc.capabilities;

public class CapabilitiesValues
{
    /**
     * Contacts
     */
    public enum CapabilityServiceSource
    {
        /**
         * getServices compares each service's source with these values by identity, so a service
         * whose source was never set matches neither value.
         */
        PHONE_NUMBER,
        CONTACT
    }
    
    /**
     * Services
     */
    public static class CapabilityDefinitions
    {
        public static final String DUMMY = "DUMMY";
        public static final String CALL = "CALL";
        public static final String IP_VOICE_CALL_BREAKOUT = "IPVOICECALLBREAKOUT";
        public static final String GROUP_CHAT = "GROUPCHAT";
        public static final String SMS_BROADCAST = "SMSBROADCAST";
        public static final String CS_CALL = "CSCALL";
        public static final String SMS = "SMS";
    
        /**
         * Email
         */
        public static final String EMAIL = "EMAIL";
        
        /** 
         * FluidIM
         */
        public static final String SHARE = "SHARE";       
        public static final String VCARD_SHARE = "VCARD_SHARE";
        
        /**
         * SnP
         */
        public static final String CONTACT_PROFILE = "CONTACT_PROFILE";
    }
    
    /**
     * States
     */
    public enum CapabilityState
    {
        /**
         * BREAKOUT also reports true, so isAvailable alone cannot tell it apart from AVAILABLE;
         * compare the constant itself when that difference matters.
         */
        AVAILABLE(true),
        UNAVAILABLE(false),
        BREAKOUT(true);
        
        /**
         * Set only by the constructor, so each constant's flag stays the one given in its
         * declaration.
         */
        private boolean mIsAvailable;
        
        /**
         * Constructor
         * 
         * @param isAvailable
         *            Boolean to indicate if is available
         */
        private CapabilityState(boolean isAvailable)
        {
            mIsAvailable = isAvailable;
        }
        
        /**
         * Checks if is available.
         * 
         * @return true if is available, false otherwise
         */
        public boolean isAvailable()
        {
            return mIsAvailable;
        }
    }
   
}
