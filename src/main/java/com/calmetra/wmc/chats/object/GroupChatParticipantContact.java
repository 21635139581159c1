/*
 * Pairs a group chat participant with a contact and orders such pairs by name. The ordering looks
 * up each side's contact again through ChatManager by URI username, not through the stored
 * contact, and falls back to the username when the lookup returns null.
 */
package com.calmetra.wmc.chats.object;

import com.dortatra.wcl.GroupChatParticipant;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.contacts.entities.Contact;

public class GroupChatParticipantContact implements Comparable<GroupChatParticipantContact> {

	private GroupChatParticipant mGcParticipant;
	private Contact mContact;

	public GroupChatParticipantContact(GroupChatParticipant gcParticipant, Contact contact) {
		this.mGcParticipant = gcParticipant;
		this.mContact = contact;
	}

	public GroupChatParticipant getGcParticipant() {
		return mGcParticipant;
	}

	public Contact getContact() {
		return mContact;
	}

	@Override
	public int compareTo(GroupChatParticipantContact other) {
		Contact localContact = ChatManager.getInstanceInternal().getContactInfo(mGcParticipant.getUri().getUsername());
		Contact remoteContact = ChatManager.getInstanceInternal().getContactInfo(other.getGcParticipant().getUri().getUsername());
		String localName = localContact != null ? localContact.getDisplayName() : mGcParticipant.getUri().getUsername();
		String remoteName = remoteContact != null ? remoteContact.getDisplayName() : other.getGcParticipant().getUri().getUsername();
		// The comparison is case-sensitive, so "Carol" sorts before "bob" because 'C' (67) is
		// lower than 'b' (98).
		return localName.compareTo(remoteName);
	}
}
