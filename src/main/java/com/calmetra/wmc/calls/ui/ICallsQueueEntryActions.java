package com.calmetra.wmc.calls.ui;

import com.calmetra.wmc.calls.entities.WmcQueueCall;

/**
 * Actions a queue call entry forwards to its host. Each one receives the queue call of that entry.
 */
public interface ICallsQueueEntryActions
{
	/**
	 * Reject queue call
	 * @param call the queue call
	 */
	public void rejectQueueCall(WmcQueueCall call);
	
	/**
	 * Accept queue call
	 * @param call the queue call
	 */
	public void acceptQueueCall(WmcQueueCall call);
	
	/**
	 * To select a call
	 * @param call the queue call
	 * @param enable if the call must be enabled or disabled
	 */
	public void setSelected(WmcQueueCall call, boolean enable);
	
	/**
     * Transfer queue call to some number
     * @param call the queue call
     */
    public void transferQueueCall(WmcQueueCall call);
	
    /**
     * Transfer queue call to voicemail
     * @param call the queue call
     */
    public void transferVoicemailQueueCall(WmcQueueCall call);
}
