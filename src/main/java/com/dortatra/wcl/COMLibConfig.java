package com.dortatra.wcl;

/**
 * This class stores COMLib build time configuration settings that the
 * application can use during run time.
 */
class COMLibConfig {
	// Whether or not to enable compile time asserts
	final static boolean NDEBUG = true;
	
	// Whether or not to enable manifest CRC value checking
	final static boolean ENABLE_CRC_CHECK = false;
	
	// Whether or not to load the gnustl library
	final static boolean LOAD_GNUSTL = false;
	
	/**
	 * Private constructor, so this holder of compile-time constants is never instantiated.
	 */
	private COMLibConfig() {}
}
