package com.calmetra.wmc.calls.ui;

import com.calmetra.wmc.contacts.entities.QueuePhoneNumber;

/**
 * Callbacks from a queue entry to start or stop monitoring its number.
 */
public interface ICallsMonitorQueueEntryAction
{	
	/**
	 * To start monitoring a queue's number
	 * @param number queue's number
	 */
	public void monitorNumber(QueuePhoneNumber number);
	
	/**
	 * To stop monitoring a queue's number
	 * @param number queue's number
	 */
	public void unmonitorNumber(QueuePhoneNumber number);
}
