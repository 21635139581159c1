package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.vcard.VCard;

/**
 * Activities implementing this interface need to implement the following methods
 */
public interface VCardControllerCallback {

	/**
	 * Gets activity
	 * @return activity
	 */
	public FragmentActivity getActivity();

	/**
	 * Adds vCard preview
	 * @param vCard vCard to display
	 * @param contactId id of the contact it was made from
	 */
	public void addVCardPreview(VCard vCard, long contactId);
}
