package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.Location;
import com.dortatra.wcl.Place;

/**
 * Activities implementing this interface need to implement the following methods
 */
public interface LocationControllerCallback {

	/**
	 * Gets activity
	 * @return activity
	 */
	public FragmentActivity getActivity();

	/**
	 * Adds location preview
	 * @param location location to display
	 */
	public void addLocationPreview(Location location);

	/**
	 * Adds location preview
	 * @param location location to display
	 */
	public void addLocationPreview(Place location);

	/**
	 * Sends the current message in Chat
	 * 
	 * @return true if the message was sent, false otherwise
	 */
	public boolean sendMessage(String message);

	/**
	 * Sends the current message in Chat
	 * @param sendAsSMS whether it is to be sent as SMS or not
	 * 
	 * @return true if the message was sent, false otherwise
	 */
	public boolean sendMessage(String message, boolean sendAsSMS);

	/**
	 * No description is given here; the flag comes from the implementer's own state, and a caller
	 * may pass it as the sendAsSMS argument of sendMessage(String, boolean).
	 */
	public boolean getSmsMode();

	/**
	 * Update Location controller state
	 * @param location
	 */
	public void updateLocationState(Location location);
}
