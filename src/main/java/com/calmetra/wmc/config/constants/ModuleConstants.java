package com.calmetra.wmc.config.constants;

/**
 * Modules constants
 */
public class ModuleConstants {

    /**< Main module*/
    public static final String MAIN_MODULE = "Main"; //$NON-NLS-1$

    /**< Recent module*/
    public static final String RECENT_MODULE = "Recent"; //$NON-NLS-1$

    /**< Contacts module*/
    public static final String CONTACTS_MODULE = "Contacts"; //$NON-NLS-1$

    /**< Calls module*/
    public static final String CALLS_MODULE = "Calls"; //$NON-NLS-1$

    /**< Blacklist module*/
    public static final String BLACKLIST_MODULE = "Blacklist"; //$NON-NLS-1$

    /**< Survey module*/
    public static final String SURVEY_MODULE = "Survey"; //$NON-NLS-1$

    /**< Rate and Report module*/
    public static final String RATE_AND_REPORT_MODULE = "RateAndReport"; //$NON-NLS-1$

    /**< More module*/
    public static final String MORE_MODULE = "More"; //$NON-NLS-1$

    /**< Contact profile */
    public static final String CONTACT_PROFILE = "ContactProfile";

    /**< Capabilities module */
    public static final String CAPABILITIES_MODULE = "Capabilities";

    /**< Login module */
    public static final String LOGIN = "Login";

    /**< Control module */
    public static final String CONTROL_MODULE = "Control";

    /**< Home module */
    public static final String HOME_MODULE = "Recent";
}
