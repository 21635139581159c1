/*
 * Lists the device kinds a call queue answer can come from, with a private lookup from int codes.
 */
package com.dortatra.wcl;

public class CallQueueDefinitions {
	public enum CallQueueDeviceType {
		CALLQUEUE_DEVICE_TYPE_FIX,
		CALLQUEUE_DEVICE_TYPE_MOBILE,
		CALLQUEUE_DEVICE_TYPE_PC,
		CALLQUEUE_DEVICE_TYPE_UNKNOWN;

		/**
		 * Codes 0 to 3 follow declaration order; anything else gives null.
		 */
		private static CallQueueDeviceType fromInt(int i) {
			switch (i) {
				case 0: return CALLQUEUE_DEVICE_TYPE_FIX;
				case 1: return CALLQUEUE_DEVICE_TYPE_MOBILE;
				case 2: return CALLQUEUE_DEVICE_TYPE_PC;
				case 3: return CALLQUEUE_DEVICE_TYPE_UNKNOWN;
			}

			return null;
		}
	}
}
