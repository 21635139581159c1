package com.calmetra.wmc.chats;

import com.dortatra.wcl.URI;

/**
 * Chat state used outside the manager. getHistoryFilter has the same signature in
 * IChatManagerInternal.
 */
public interface IChatManager
{
	/**
	 * Returns the current chat uri
	 * 
	 * @return the current chat uri
	 */
	public URI getCurrentChat();

	/**
	 * Returns the history filter
	 * 
	 * @param getParticipant
	 *            whether participant entries are included
	 * @return the history filter
	 */
	public int getHistoryFilter(boolean getParticipant);
}
