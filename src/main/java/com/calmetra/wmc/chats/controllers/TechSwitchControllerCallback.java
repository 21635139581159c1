package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.Entry;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;

import java.util.ArrayList;

/**
 * Activities implementing this interface need to implement the following methods
 */
public interface TechSwitchControllerCallback extends CapabilitiesControllerCallback {

	/**
	 * Sets the layout for enabled/disabled technology switch
	 * 
	 * @param allow Flag that indicates if technology switch should be triggered by the end user.
	 */
	public void allowTechSwitch(boolean allow);

	/**
	 * Switches the UI to Xms mode
	 */
	public void onTechnologyXms();

	/**
	 * Switches the UI to Im mode
	 */
	public void onTechnologyIm();

	/**
	 * Called when there are timed out messages that need to be handled
	 */
	public void onNewTimedoutMessages();

	/**
	 * Resends the given list of messages as SMS
	 * 
	 * @param entries
	 */
	public void sendAsXms(ArrayList<Entry> entries);
}
