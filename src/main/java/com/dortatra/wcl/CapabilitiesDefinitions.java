/*
 * Defines capability feature descriptor strings and the reasons a capability check can be made,
 * with a private int-to-constant lookup.
 */
package com.dortatra.wcl;

public class CapabilitiesDefinitions {
	// Feature Specifiers
	public static final String FeatureRCSeEnabledDescriptor = "RCSEENABLED";
	public static final String FeatureJoynOfflineDescriptor = "JOYNOFFLINE";
	public static final String FeatureLastUsedDescriptor = "LASTUSED";

	public enum CapabilitiesReason {
		CAPABILITIES_REASON_UNKNOWN,
		CAPABILITIES_REASON_USER_REFRESH,
		CAPABILITIES_REASON_PERIODIC_REFRESH,
		CAPABILITIES_REASON_CHAT_START;

		/**
		 * Codes 0 to 3 follow declaration order, so 2 gives CAPABILITIES_REASON_PERIODIC_REFRESH;
		 * other values give null.
		 */
		private static CapabilitiesReason fromInt(int i) {
			switch (i) {
				case 0: return CAPABILITIES_REASON_UNKNOWN;
				case 1: return CAPABILITIES_REASON_USER_REFRESH;
				case 2: return CAPABILITIES_REASON_PERIODIC_REFRESH;
				case 3: return CAPABILITIES_REASON_CHAT_START;
			}

			return null;
		}
	}
}
