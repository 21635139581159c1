/*
 * Holds string feature names for calls and two enums for call transfer results and call types,
 * each with a private lookup from an int code to a constant.
 */
package com.dortatra.wcl;

public class CallDefinitions {
	// Feature Specifiers
	public static final String FeatureIPCall = "IPCALL";
	public static final String FeatureVideo = "VIDEO";
	public static final String FeatureIPVideoCallOnly = "IPVIDEOCALLONLY";

	public enum CallTransferResult {
		CALLTRANSFER_ACCEPTED,
		CALLTRANSFER_FAILED_REQUEST,
		CALLTRANSFER_FAILED_REJECTED,
		CALLTRANSFER_FAILED_TIMEOUT,
		CALLTRANSFER_FAILED_TERMINATED,
		CALLTRANSFER_FAILED_UNKNOWN;

		/**
		 * Codes follow declaration order, so 0 gives CALLTRANSFER_ACCEPTED and 5 gives
		 * CALLTRANSFER_FAILED_UNKNOWN; any other value, such as 6 or -1, gives null.
		 */
		private static CallTransferResult fromInt(int i) {
			switch (i) {
				case 0: return CALLTRANSFER_ACCEPTED;
				case 1: return CALLTRANSFER_FAILED_REQUEST;
				case 2: return CALLTRANSFER_FAILED_REJECTED;
				case 3: return CALLTRANSFER_FAILED_TIMEOUT;
				case 4: return CALLTRANSFER_FAILED_TERMINATED;
				case 5: return CALLTRANSFER_FAILED_UNKNOWN;
			}

			return null;
		}
	}

	public enum CallType {
		CALLTYPE_VOICE,
		CALLTYPE_VOICE_BREAKOUT,
		CALLTYPE_VIDEO;

		/**
		 * Maps 0, 1 and 2 in declaration order; any other code gives null.
		 */
		private static CallType fromInt(int i) {
			switch (i) {
				case 0: return CALLTYPE_VOICE;
				case 1: return CALLTYPE_VOICE_BREAKOUT;
				case 2: return CALLTYPE_VIDEO;
			}

			return null;
		}
	}
}
