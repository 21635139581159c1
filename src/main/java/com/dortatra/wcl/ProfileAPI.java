package com.dortatra.wcl;

/**
 * Static facade over the native profile of the user.
 */
public class ProfileAPI {

	public interface ProfileUpdatedCallback { void onProfileUpdated(boolean success, Profile profile); }

	public static native Profile getProfile();
	public static native void updateProfile(ProfileUpdatedCallback callback, Profile profile);
}
