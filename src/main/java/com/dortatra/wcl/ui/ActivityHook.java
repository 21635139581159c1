package com.dortatra.wcl.ui;

import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.sms.SMSModule;

/**
 * Generic hook to be called from applications using the SDK.
 * Required to manage application state changes.
 *
 */
public class ActivityHook {

	/**
	 * Until enableEvents() runs, pause and resume still reach PlatformService but not SMSModule.
	 */
	private static boolean sEnableEvents = false;
	
	/**
     * Handles on pause activity state.
     */
    public static void onPause() {
	    // PlatformService is told of every change; pause reports 1 and resume reports 2.
	    PlatformService.getInstance().appStateChanged(PlatformService.APPSTATE_BACKGROUND);
	    if (ActivityHook.sEnableEvents) {
	    		// Lifecycle notifications are sent only after
	    		// events are enabled.
	    	    SMSModule.onLeaveForeground();
	    }
    }

    /**
     * Handles on resume activity state.
     */
    public static void onResume() {
	    PlatformService.getInstance().appStateChanged(PlatformService.APPSTATE_FOREGROUND);
	    if (ActivityHook.sEnableEvents) {
	    		// Lifecycle notifications are sent only after
	    		// events are enabled.
	    	    SMSModule.onEnterForeground();
	    }
    }
    
    /**
     * Enables event notification from the modules.
     */
    public static void enableEvents() {
	    	// Nothing in this class resets the flag, so it stays on once set.
	    	sEnableEvents = true;
    }
}
