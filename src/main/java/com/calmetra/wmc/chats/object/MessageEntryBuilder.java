/*
 * Turns chat history entries into the row objects a chat screen lists. The row class comes from
 * the entry's type code and, for locations and file transfers, also from whether the peer is a
 * group chat address and what file is attached. One overload takes a single entry, one also sets
 * sticker animation, and one builds a row from a list led by its first entry. Unmapped types yield
 * null, which callers must expect.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.utils.MimeTypeUtils;

import java.util.List;

public class MessageEntryBuilder {

	private final static String TAG = "MessageEntryBuilder";

	// entry type values
	private static final int ENTRY_CHAT = 1;
	private static final int ENTRY_FILETRANSFER = 2;
	private static final int ENTRY_CALL = 4;
	/**
	 * Must equal the group chat value in MessageEntry, whose canConcatenate casts entries to group
	 * or single chat classes according to it.
	 */
	private static final int ENTRY_GROUP_CHAT = 8;
	private static final int ENTRY_LOCATION = 16;
	private static final int ENTRY_PARTICIPANT = 64;
	private static final int ENTRY_VIDEOSHARE = 512;

	/**
	 * A null entry yields a typing-indicator row instead of null, while ENTRY_INVALID or an
	 * unmapped type logs a warning and returns null.
	 */
	public static MessageEntry createMessageEntry(Activity aAct, BaseChatFragment aChatFeagment, Entry aEntry) {

		MessageEntry messageEntry = null;
		if (aEntry == null) {
			return new MessageEntryIsTyping();
		}

		switch (aEntry.getType()) {
			case Entry.ENTRY_INVALID: {

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "ENTRY_INVALID");
			}
			break;
			case ENTRY_LOCATION:
			{

				Location dataLoc = ((LocationEntry) (aEntry)).getData();
				// For a group location the color stays -1 when outgoing, and only an incoming one
				// looks up a filter for the sender given by getFrom.
				if (GroupChatUtils.isGroupChatURI(aEntry.getPeer())) {
					int colColor = -1;
					if (dataLoc.isIncoming()) {
						colColor = aChatFeagment.getGroupChatColorFilter(dataLoc.getFrom());
					}
					messageEntry = new MessageEntryGroupLocation(aAct, aChatFeagment, aEntry, colColor, dataLoc.getFrom());
				} else {
					messageEntry = new MessageEntryLocation(aAct, aChatFeagment, aEntry);
				}
			}
			break;
			case ENTRY_VIDEOSHARE: {
				messageEntry = new MessageEntryVideoShare(aAct, aChatFeagment, aEntry);
			}
			break;
			case ENTRY_FILETRANSFER: {

				FileTransferEntry entry = (FileTransferEntry) aEntry;
				// Order matters: the vCard test reads the file path and the sticker test the file
				// type, and both apply only outside group chats, so a group vCard or sticker falls
				// to the group branch, which repeats the tests for its own row classes.
				if (MimeTypeUtils.isVCardType(entry.getData().getFilePath()) && !GroupChatUtils.isGroupChatURI(entry.getPeer())) {
					messageEntry = new MessageEntryVCard(aAct, aChatFeagment, aEntry);
				} else if (MimeTypeUtils.isStickerType(entry.getData().getFileType()) && !GroupChatUtils.isGroupChatURI(entry.getPeer())) {
					messageEntry = new MessageEntryFileTransferSticker(aAct, aChatFeagment, aEntry);
				} else if (GroupChatUtils.isGroupChatURI(entry.getPeer())) {
					FileTransferInfo dataFile = ((FileTransferEntry) aEntry).getData();
					int colColor = -1;
					if (dataFile.isIncoming()) {
						colColor = aChatFeagment.getGroupChatColorFilter(dataFile.getFrom());
					}

					// Here stickers are tested before vCards, the reverse of the single-chat
					// order, so a file passing both tests becomes a group sticker row.
					if (MimeTypeUtils.isStickerType(dataFile.getFileType())) {
						messageEntry = new MessageEntryGroupFileTransferSticker(aAct, aChatFeagment, aEntry, colColor, dataFile.getFrom());
					} else if (MimeTypeUtils.isVCardType(dataFile.getFilePath())) {
						messageEntry = new MessageEntryGroupVCard(aAct, aChatFeagment, aEntry, aChatFeagment.getUsername(dataFile.getFrom()), colColor, dataFile.getFrom());
					} else {
						messageEntry = new MessageEntryGroupFileTransfer(aAct, aChatFeagment, aEntry, aChatFeagment.getUsername(dataFile.getFrom()), colColor, dataFile.getFrom());
					}
				} else {
					messageEntry = new MessageEntryFileTransfer(aAct, aChatFeagment, aEntry);
				}
			}
			break;

			case ENTRY_CALL:
				messageEntry = new MessageEntryCall(aAct, aChatFeagment, aEntry);
				break;

			case ENTRY_CHAT: {
				messageEntry = new MessageEntryChatSingle(aAct, aChatFeagment, aEntry);
			}
			break;

			case ENTRY_GROUP_CHAT: {
				GroupChatMessageEntry chatEntry = (GroupChatMessageEntry) aEntry;
				GroupChatMessage msg = chatEntry.getData();

				int colColor = -1;
				// Unlike locations and files, a group chat message keys its color on the entry's
				// peer rather than on a sender field.
				if (msg.getIncoming()) {
					colColor = aChatFeagment.getGroupChatColorFilter(aEntry.getPeer());
				}
				messageEntry = new MessageEntryGroupChat(aAct, aChatFeagment, aEntry, colColor, aEntry.getPeer());
			}
			break;

			case ENTRY_PARTICIPANT: {
				messageEntry = new MessageEntryParticipant(aAct, aChatFeagment, aEntry);
			}
			break;

			// Unknown codes end here and, as with ENTRY_INVALID, leave messageEntry null.
			default:
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Unhandled entry type " + aEntry.getType());
				break;
		}

		return messageEntry;
	}

	/**
	 * Builds the row as above, then passes the animate flag only when it is an instance of
	 * MessageEntryFileTransferSticker; every other row ignores the flag.
	 */
	public static MessageEntry createMessageEntry(Activity aAct, BaseChatFragment aChatFeagment, Entry aEntry, boolean animate) {
		MessageEntry messageEntry = createMessageEntry(aAct, aChatFeagment, aEntry);
		if (messageEntry != null && messageEntry instanceof MessageEntryFileTransferSticker) {
			((MessageEntryFileTransferSticker) messageEntry).setAnimate(animate);
		}

		return messageEntry;
	}

	/**
	 * The row class is taken from the first entry alone, and the other entries' types are not
	 * checked. A null list or null first entry gives a typing-indicator row, while an empty list
	 * reaches get(0), which throws IndexOutOfBoundsException.
	 */
	public static MessageEntry createMessageEntry(Activity aAct, BaseChatFragment aChatFeagment, List<Entry> aEntries) {

		MessageEntry messageEntry = null;
		if (aEntries == null || aEntries.get(0) == null) {
			return new MessageEntryIsTyping();
		}

		switch (aEntries.get(0).getType()) {
			case Entry.ENTRY_INVALID: {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "ENTRY_INVALID");
			}
			break;
			case ENTRY_VIDEOSHARE:
				messageEntry = new MessageEntryVideoShare(aAct, aChatFeagment, aEntries);
				break;

			case ENTRY_LOCATION: {
				Location dataLoc = ((LocationEntry) (aEntries.get(0))).getData();
				if (GroupChatUtils.isGroupChatURI(((LocationEntry) (aEntries.get(0))).getPeer())) {
					int color = -1;
					if (dataLoc.isIncoming()) {
						// Here the color is keyed by the location's sender.
						color = aChatFeagment.getGroupChatColorFilter(dataLoc.getFrom());
					}
					messageEntry = new MessageEntryGroupLocation(aAct, aChatFeagment, aEntries, color, dataLoc.getFrom());
				} else {
					messageEntry = new MessageEntryLocation(aAct, aChatFeagment, aEntries);
				}
			}
			break;

			// Unlike the single-entry overload, no sticker tests run here, and a group file that
			// is not a vCard becomes a plain MessageEntryFileTransfer.
			case ENTRY_FILETRANSFER: {
				FileTransferEntry entry = (FileTransferEntry) aEntries.get(0);
				if (MimeTypeUtils.isVCardType(entry.getData().getFilePath()) && !GroupChatUtils.isGroupChatURI(aEntries.get(0).getPeer())) {
					messageEntry = new MessageEntryVCard(aAct, aChatFeagment, aEntries);
				} else if (GroupChatUtils.isGroupChatURI(aEntries.get(0).getPeer())) {
					FileTransferInfo dataFile = entry.getData();
					int colColor = -1;
					if (dataFile.isIncoming()) {
						colColor = aChatFeagment.getGroupChatColorFilter(dataFile.getFrom());
					}

					if (MimeTypeUtils.isVCardType(dataFile.getFilePath())) {
						messageEntry = new MessageEntryGroupVCard(aAct, aChatFeagment, aEntries, aChatFeagment.getUsername(dataFile.getFrom()), colColor, dataFile.getFrom());
					} else {
						messageEntry = new MessageEntryFileTransfer(aAct, aChatFeagment, aEntries);
					}
				} else {
					messageEntry = new MessageEntryFileTransfer(aAct, aChatFeagment, aEntries);
				}
			}
			break;

			case ENTRY_CALL:
				messageEntry = new MessageEntryCall(aAct, aChatFeagment, aEntries);
				break;

			case ENTRY_CHAT: {
				// Returning here has the same effect as assigning messageEntry and breaking.
				return new MessageEntryChatSingle(aAct, aChatFeagment, aEntries);
			}

			// The color comes from the first entry's peer and stays -1 when that message is
			// outgoing.
			case ENTRY_GROUP_CHAT: {
				GroupChatMessageEntry chatEntry = (GroupChatMessageEntry) aEntries.get(0);
				GroupChatMessage msg = chatEntry.getData();

				int colColor = -1;
				if (msg.getIncoming()) {
					colColor = aChatFeagment.getGroupChatColorFilter(aEntries.get(0).getPeer());
				}
				messageEntry = new MessageEntryGroupChat(aAct, aChatFeagment, aEntries, colColor, aEntries.get(0).getPeer());
			}
			break;

			case ENTRY_PARTICIPANT: {
				messageEntry = new MessageEntryParticipant(aAct, aChatFeagment, aEntries);
			}
			break;

			default:
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Unhandled entry type " + aEntries.get(0).getType());
				break;
		}

		return messageEntry;
	}

	/**
	 * Counts the MESSAGE_ENTRY_TYPE constants, which bounds the view types when rows report an
	 * ordinal of this enum, as the separator row does; adding a constant raises the count.
	 */
	public static int getMessageTypesCount() {
		return MessageEntry.MESSAGE_ENTRY_TYPE.values().length;
	}
}
