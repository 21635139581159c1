package com.calmetra.wmc.chats;

import android.app.Activity;
import android.widget.ImageView;

import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessageListEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.contacts.entities.Contact;

/**
 * Chat operations used inside the chat package: setting the current chat, and looking up group
 * subjects, participants, contacts and photos. getContactPhoto returns nothing and delivers its
 * result through the given ImageView.
 */
public interface IChatManagerInternal
{
	/**
	 * Sets the current chat
	 * 
	 * @param uri
	 *            the uri
	 */
	public void setCurrentChat(URI uri);

	/**
	 * Gets the participants list
	 * 
	 * @param info
	 *            the group chat info
	 * @return the participants list
	 */
	public CharSequence getParticipantsList(GroupChatInfo info);

	/**
	 * Returns the group chat subject
	 * 
	 * @param subject
	 *            the group chat subject
	 * @return the subject
	 */
	public String getGroupChatSubject(String subject);

	/**
	 * Returns the group chat subject
	 * 
	 * @param gmle
	 *            the group chat message entry
	 * @return the subject
	 */
	public String getGroupChatSubject(GroupChatMessageListEntry gmle);

	/**
	 * Gets the contact info
	 * 
	 * @param uri
	 *            the uri
	 * @return the contact info
	 */
	public Contact getContactInfo(String uri);

	/**
	 * Gets the contact photo
	 * 
	 * @param activity
	 *            the activity
	 * @param contactId
	 *            the contact id
	 * @param photo
	 *            the photo imageview
	 */
	public void getContactPhoto(Activity activity, long contactId, ImageView photo);

	/**
	 * Returns the history filter
	 * 
	 * @param getParticipant
	 *            whether participant entries are included
	 * @return the history filter
	 */
	public int getHistoryFilter(boolean getParticipant);
}
