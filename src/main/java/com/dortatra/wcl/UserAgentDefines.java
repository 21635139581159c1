package com.dortatra.wcl;

/**
 * SIP user agent values shared with the native layer.
 */
public class UserAgentDefines {

	/*! \brief SIP request methods.*/
	public enum UASIPMethodId {
		UA_SIP_ACK_METHOD,
		UA_SIP_BYE_METHOD,
		UA_SIP_CANCEL_METHOD,
		UA_SIP_INVITE_METHOD,
		UA_SIP_OPTIONS_METHOD,
		UA_SIP_REGISTER_METHOD,
		UA_SIP_OTHER_METHOD;

		private static UASIPMethodId fromInt(int value) {
			UASIPMethodId[] values = values();
			return value >= 0 && value < values.length ? values[value] : null;
		}
	}

	/*! \brief SIP response status of a request.*/
	public enum UAStatusCode {
		UA_SC_OK,        /**< 200 */
		UA_SC_NOT_FOUND, /**< 404 */
		UA_SC_OTHER;

		private static UAStatusCode fromInt(int value) {
			UAStatusCode[] values = values();
			return value >= 0 && value < values.length ? values[value] : null;
		}
	}
}
