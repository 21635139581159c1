package com.dortatra.wcl;

/**
 * Registration state of the session with the service and the errors that end a registration.
 */
public class Session {

	public enum SessionState {
		REG_STATE_IDLE,
		REG_STATE_PENDING,
		REG_STATE_REGISTERED;

		private static SessionState fromInt(int value) {
			switch (value) {
				case 0: return REG_STATE_IDLE;
				case 1: return REG_STATE_PENDING;
				case 2: return REG_STATE_REGISTERED;
			}
			return null;
		}
	}

	public enum SessionRegistrationError {
		REG_ERROR_NONE,
		REG_ERROR_CREDENTIALS,
		REG_ERROR_CONFIGURATION,
		REG_ERROR_NETWORK,
		REG_ERROR_DNS,
		REG_ERROR_SERVER,
		REG_ERROR_PENDING_UNREGISTER,
		REG_ERROR_ALREADY_REGISTERING,
		REG_ERROR_FEATURE_CHANGED,
		REG_ERROR_OTHER;

		private static SessionRegistrationError fromInt(int value) {
			SessionRegistrationError[] values = values();
			return value >= 0 && value < values.length ? values[value] : null;
		}
	}
}
