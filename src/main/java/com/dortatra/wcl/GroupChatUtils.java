package com.dortatra.wcl;

/**
 * Tells group chat addresses from peer addresses. A peer is a telephone number (a tel: URI, or
 * a sip/sms/mms URI whose user part is a number); a group chat is a sip URI whose user part is no
 * number (the session identity the service gives the group).
 */
public class GroupChatUtils {

	public static boolean isGroupChatURI(URI uri) {
		if (uri == null) return false;
		String scheme = uri.getScheme();
		if (!"sip".equalsIgnoreCase(scheme) && !"sips".equalsIgnoreCase(scheme)) return false;
		String user = uri.getUsername();
		return user != null && !user.isEmpty() && !PhoneNumberUtils.isValidNumber(user);
	}
}
