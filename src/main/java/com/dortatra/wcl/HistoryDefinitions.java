package com.dortatra.wcl;

/**
 * <p>Container for enums that define various constants used by the
 * History API.</p>
 *
 */
public class HistoryDefinitions
{
    /**
     * <p>Enum values that are used to control whether XMS or non-XMS
     * items should be filtered out.</p>
     *
     */
    public static enum TechFilter
    {
        /** The default value. No items will be filtered out based on whether
         * they are XMS or non-XMS. */
        NONE,
        /** XMS items will be filtered out. */
        XMS,
        /** Non-XMS items will be filtered out. */
        NON_XMS;
        
        /**
         * Maps a numeric code to a constant. The cases follow declaration order, so 0 is NONE, 1
         * is XMS and 2 is NON_XMS. Any other value, including a negative one, returns null, so
         * callers must handle null.
         */
        private static TechFilter fromInt(int nc)
        {
            TechFilter cf = null;
            switch(nc)
            {
                case 0:
                {
                    cf = NONE;
                    break;
                }
                case 1:
                {
                    cf = XMS;
                    break;
                }
                case 2:
                {
                    cf = NON_XMS;
                    break;
                }
            }
            return cf;
        }

    }
    
    /**
     * <p>Enum values that are used to control whether items based on call
     * status should be filtered out.</p>
     *
     */
    public static enum CallsFilter
    {
        /** The default value. No items will be filtered out based on their
         * call status. */
        NONE,
        /** Missed incoming calls will be filtered out. */
        MISSED;
        
        /**
         * Only 0 and 1 are recognized, giving NONE and MISSED; every other code returns null.
         */
        private static CallsFilter fromInt(int nc)
        {
            CallsFilter cf = null;
            switch(nc)
            {
                case 0:
                {
                    cf = NONE;
                    break;
                }
                case 1:
                {
                    cf = MISSED;
                    break;
                }
            }
            return cf;
        }
    }
    
    /**
     * <p>Enum values that are used to define the type of last history item
     * to retrieve.</p>
     *
     */
    public static enum LastHistoryType
    {
        /** The default value. The newest item will be retrieved. */
        NEWEST,
        /** The last unread item will be retrieved. */
        UNREAD,
        /** The last timed out unread item will be retrieved. */
        TIMEDOUT;
        
        /**
         * Codes 0 to 2 follow declaration order: NEWEST, UNREAD, TIMEDOUT. Out-of-range codes
         * return null rather than a default.
         */
        private static LastHistoryType fromInt(int nc)
        {
            LastHistoryType lht = null;
            switch(nc)
            {
                case 0:
                {
                    lht = NEWEST;
                    break;
                }
                case 1:
                {
                    lht = UNREAD;
                    break;
                }
                case 2:
                {
                    lht = TIMEDOUT;
                    break;
                }
            }
            return lht;
        }
    }
    
    /**
     * <p>Enum values that are used to define the type of history item
     * to count when getting the unread history count.</p>
     *
     */
    public static enum UnreadCountType
    {
        /** The default value. All items, XMS and non-XMS, will be counted. */
        ALL,
        /** Only XMS items will be counted. */
        TECH_XMS,
        /** Only non-XMS items will be counted. */
        TECH_NON_XMS;
        
        /**
         * Same scheme: 0 is ALL, 1 is TECH_XMS, 2 is TECH_NON_XMS. Nothing here ties the cases to
         * ordinal(), so reordering or inserting constants means updating these cases by hand.
         */
        private static UnreadCountType fromInt(int nc)
        {
            UnreadCountType ut = null;
            switch(nc)
            {
                case 0:
                {
                    ut = ALL;
                    break;
                }
                case 1:
                {
                    ut = TECH_XMS;
                    break;
                }
                case 2:
                {
                    ut = TECH_NON_XMS;
                    break;
                }
            }
            return ut;
        }
    }
}
