package com.calmetra.wmc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.capabilities.CapabilitiesUtils;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This activity receives the following intents/uris:<br>
 * SENDTO: <b>sms:/smsto:</b> - Create/Start IM session - optionally with text
 * SEND: <b>text/plain</b> - Share text
 * SEND: <b>text/x-vcard</b> - Share multiple v-cards
 * VIEW: <b>vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.*</b>
 * ***** <b>vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.chat</b> -
 * Create/Start IM session<br>
 * ***** <b>vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.vcard</b> -
 * Share a single v-card
 * NOTE: PREFIX vnd.android.cursor.item/ is required.
 * 
 */
public class ExternalIntentReceiver extends AbstractFragActivity implements CapabilitiesControllerCallback,ChatControllerCallback {

	/**
	 * Shared text with this MIME type sends the user to the IM number picker; the text itself is
	 * read back from getIntent() in onActivityResult.
	 */
	private static final String MIMETYPE_TEXT = "text/plain";

	private static final String EXTRA_SMS_BODY = "sms_body";
	/* Extra holding the recipients when no number is given in the data URI */
	private static final String EXTRA_SEND_TO = "sendto";

	/**
	 * Dispatches on action and MIME type. A branch either opens another screen and finishes, opens
	 * a number picker whose result arrives in onActivityResult, or logs and finishes through exit.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "ExternalIntentReceiver";

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreate");

		// Get action from calling intent
		final Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		String mimetype = intent.getType();
		/* if there's no mimeType for the intent, resolve it from content
		 * provider.
		 */
		String dataString = intent.getDataString();
		// The MIME type on the intent wins. The content provider lookup is tried only when that
		// type is empty and a data URI exists.
		if (TextUtils.isEmpty(mimetype) && intent.getData() != null) {
			// Resolve the intent using the Contact Manager
			Uri dataUri = intent.getData();
			mimetype = ContactManager.getInstance().getMimeTypeFromDataUri(dataUri);
		}

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "External intent received. " + "action=" + action + "; MIME type=" + mimetype + "; extras="
				+ (intent.getExtras() != null ? intent.getExtras().keySet() : "null"));

		/**
		 * sms: or smsto: Open chat with the given recipient(s)
		 */
		if (Intent.ACTION_SENDTO.equals(action) && (dataString.startsWith("sms") || dataString.startsWith("smsto"))) {
			// Starts empty so that a missing body and an empty body take the same paths below.
			String body = "";
			if (intent.hasExtra(EXTRA_SMS_BODY)) {
				body = intent.getStringExtra(EXTRA_SMS_BODY);
			}
			Uri uri = intent.getData();
			String numbers = uri.getSchemeSpecificPart();

			// With no recipients in the URI, a body sends the user to pick IM numbers. Without a
			// body, the "sendto" list extra supplies the recipients. With neither, the intent is
			// dropped.
			if (TextUtils.isEmpty(numbers)) {
				if (!TextUtils.isEmpty(body)) {
					pickMultiNumber(CapabilityService.IM);
					return;
				} else if (intent.hasExtra(EXTRA_SEND_TO)) {
					Object extras = intent.getExtras().get(EXTRA_SEND_TO);
					/* The send to extra is expected as an array list.
					 */
					if (extras == null || !(extras instanceof ArrayList)) {
						exit("Invalid numbers received: " + extras);
						return;
					}
					@SuppressWarnings("unchecked")
					ArrayList<Object> list = (ArrayList<Object>) extras;
					// Only the first element's type is checked; every element is later read
					// through toString.
					if (list.isEmpty() || !(list.get(0) instanceof String)) {
						exit("Invalid numbers received: " + extras);
						return;
					} else {
						// get the numbers from the intent and get the valid numbers
						HashSet<URI> destinationNumberList = new HashSet<URI>();
						// Matches entries ending in "<digits>;<optional +><digits>", with optional
						// single spaces around the semicolon and between digits. For example,
						// "3;+12 34" matches, and so does "x 3;5", because find() allows text
						// before a whitespace run.
						Pattern pattern = Pattern.compile("(^|\\s+)\\d+\\s?;\\s?\\+?(\\s?\\d)*$");
						Matcher matcher;
						String sendTo;
						// parse the data from intent
						for (Object recipients : list) {
							sendTo = recipients.toString();
							matcher = pattern.matcher(sendTo);
							// recipient entries in the form "<id>;<number>"
							if (matcher.find()) {
								// Index 1 is taken as the number. Entries whose second field is
								// not a valid number are dropped without a log.
								String[] recipientsNames = sendTo.split(";");
								if (PhoneNumberUtils.isValidNumber(recipientsNames[1])) {
									destinationNumberList.add(new com.dortatra.wcl.URI(recipientsNames[1]));
								}
							} else {
								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid recipient: " + sendTo);
							}
						}
						// If no entry survives parsing, the whole intent is dropped.
						if (destinationNumberList.isEmpty()) {
							exit("Invalid numbers received: " + "empty");
							return;
						} else {
							// Numbers from the "sendto" list always go out as an SMS broadcast
							// with no message. A single number still opens a 1-to-1 chat.
							startChat(null, true, Utils.toArray(destinationNumberList, com.dortatra.wcl.URI[].class));
							finish();
							return;
						}
					}
				} else {
					exit("Invalid number received: " + numbers);
					return;
				}
			}

			// "111;222" yields two entries. Each is validated in startChat, where invalid ones are
			// dropped.
			String[] arrNumbers;
			if (numbers.contains(";")) {
				arrNumbers = numbers.split(";");
			} else {
				arrNumbers = new String[] {
					numbers
				};
			}
			// Passes null, not an empty string, to mean "no message".
			if (TextUtils.isEmpty(body)) {
				body = null;
			}
			// Broadcast is chosen from the raw entry count, before validation. If only one valid
			// number remains, a 1-to-1 chat opens anyway.
			startChat(body, arrNumbers.length > 1, arrNumbers);
			finish();

			/**
			 * Show vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.* profiles
			 */
		} else if (Intent.ACTION_VIEW.equals(action)) {
			/**
			 * vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.vcard: Pick number; Then Share vCard
			 */
			if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.vcard".equals(mimetype)) {
				// No data on intent. Call pickNumber() to choose a destination
				pickNumber();
			}
			/**
			 * vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.profile: Show contact profile
			 */
			else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.profile".equals(mimetype)) {
				// Resolve the intent data URI using the Contact Manager
				Contact contact = ContactManager.getInstance().getContactFromDataUri(intent.getData());
				if (contact != null) {
					startContactProfile(contact.getId(), contact.getLookupKey());
				} else {
					exit("Invalid contact received: " + intent.getData());
					return;
				}
			} else {
				// Resolve the intent number using the Contact Manager
				Uri dataUri = intent.getData();
				String destInfo = ContactManager.getInstance().getNumberFromDataUri(dataUri);

				// Every action type below needs a non-empty, valid number resolved from the data
				// URI.
				if (TextUtils.isEmpty(destInfo) || !PhoneNumberUtils.isValidNumber(destInfo)) {
					exit("Invalid number received: " + destInfo);
					return;
				}
				/**
				 * vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.chat: Open chat
				 */
				if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.chat".equals(mimetype)) {
					startActivity(IntentCreator.Chat.openChat(getApplicationContext(), new com.dortatra.wcl.URI(destInfo)));
				}
				/**
				 * vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.filetransfer: Start file transfer
				 */
				else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.filetransfer".equals(mimetype)) {
					startActivity(IntentCreator.FileTransfer.startFileTransfer(getApplicationContext(), new com.dortatra.wcl.URI(destInfo)));
				}
				/**
				 * vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.geopush: Start geolocation push
				 */
				else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.geopush".equals(mimetype)) {
					startActivity(IntentCreator.Location.startGeolocationPush(getApplicationContext(), new com.dortatra.wcl.URI(destInfo)));
				}
				/**
				 * vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvoicecall: Start IP voice call
				 */
				else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvoicecall".equals(mimetype)) {
					startIpVoiceCall(destInfo);
				}
				/**
				 * vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvideocall: Start IP video call
				 */
				else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvideocall".equals(mimetype)) {
					startIPVideoCall(destInfo);
				}
				/**
				 * vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.call: Start IP voice call
				 */
				else if ("vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.call".equals(mimetype)) {
					startIpVoiceCall(destInfo);
				}
				// Runs even when the MIME type matched none of the branches above.
				finish();
			}
		}
		/**
		 * Share text or streams
		 */
		else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

			// SEND and SEND_MULTIPLE are handled alike here. Text goes to the IM picker and
			// streams go to the SMS broadcast picker. The shared content is only read after the
			// pick.
			if (MIMETYPE_TEXT.equals(mimetype)) {
				pickMultiNumber(CapabilityService.IM);
			}
			/**
			 * Streams: Pick multiple numbers; Then share the files or vCards
			 */
			else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
				pickMultiNumber(CapabilityService.SMS_BROADCAST);
			} else {
				exit("Invalid action. The intent cannot be handled");
				return;
			}
		} else {
			exit("Invalid action. The intent cannot be handled");
			return;
		}
	}

	/**
	 * Request code 8 is used by both pickNumber and pickMultiNumber. The original intent is read
	 * again to decide what to send to the picked numbers.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (getIntent() != null && requestCode == Values.REQUEST_CODE_PICK_PHONE_NUMBER && resultCode == RESULT_OK && data != null) {
			HashSet<URI> destinationNumberList = new HashSet<URI>();
			// The single picker returns one URI and the multi picker returns a HashSet.
			// PHONE_NUMBER is checked first.
			if (data.hasExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER")) {
				URI destNumber = (URI) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
				destinationNumberList.add(destNumber);
			} else if (data.hasExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS")) {
				destinationNumberList = (HashSet<URI>) data.getExtras().get("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
			}

			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Destination number(s): " + destinationNumberList);
			// The null check also covers a PHONE_NUMBERS extra that holds null.
			if (destinationNumberList == null || destinationNumberList.isEmpty()) {
				exit("Destination numbers are not available");
				return;
			}

			URI[] destNumbers = Utils.toArray(destinationNumberList, com.dortatra.wcl.URI[].class);
			// Get intent and type from filtered intent
			Intent intent = getIntent();
			String action = intent.getAction();
			String mimetype = intent.getType();
			// As in onCreate: without a type on the intent, the data URI's type decides.
			if (TextUtils.isEmpty(mimetype) && intent.getData() != null) {
				mimetype = ContactManager.getInstance().getMimeTypeFromDataUri(intent.getData());
			}

			if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					ArrayList<Uri> streams;
					// SEND carries one stream Uri and SEND_MULTIPLE carries a list. Both end up as
					// a list.
					if (Intent.ACTION_SEND.equals(action)) {
						streams = new ArrayList<Uri>();
					} else {
						streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					}

					// For SEND intent compose an array with one element
					if (Intent.ACTION_SEND.equals(action)) {
						Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
						streams.add(uri);
					}

					/**
					 * VCard
					 */
					if ("text/x-vcard".equals(mimetype)) {
						// A vCard stream is shared as a vCard, never as a file transfer.
						startActivity(IntentCreator.VCardShare.startVCardShare(getApplicationContext(), streams, destNumbers));
					} else {
						// A group chat is used for files only with more than one destination,
						// group chat available to the user and supported by the recipients, and
						// the profile flag set. Otherwise the files go to each number directly.
						if (destNumbers.length > 1 && SelfCapabilities.isGroupChatAvailable()
								&& CapabilitiesUtils.hasGroupChat(destNumbers) && ConfigurationCache.INSTANCE.isRCSBlackbirdProfile()) {
							// The file transfer starts only once the group chat is reported, and
							// it is addressed to the group's URI rather than to the picked
							// numbers.
							GroupChatAPI.startGroupChat(new GroupChatAPI.GroupChatUpdatedCallback() {
								@Override
								public void onGroupChatUpdated(GroupChatInfo gcInfo) {
									startActivity(IntentCreator.FileTransfer.startFileTransfer(getApplicationContext(), streams, false,
											new URI[] {
												gcInfo.getUri()
											}));
								}
							}, GroupChatInfo.GroupChatTech.GC_TECH_MSRP, Utils.toHashSet(destNumbers), "".getBytes());
						} else {
							startActivity(IntentCreator.FileTransfer.startFileTransfer(getApplicationContext(), streams, destNumbers));
						}
					}
				} else if (MIMETYPE_TEXT.equals(mimetype) || intent.hasExtra(Intent.EXTRA_TEXT) || intent.hasExtra(EXTRA_SMS_BODY)) {
					String msg = null;
					// EXTRA_TEXT wins over sms_body when both are present.
					if (intent.hasExtra(Intent.EXTRA_TEXT)) {
						msg = intent.getStringExtra(Intent.EXTRA_TEXT);
					} else if (intent.hasExtra(EXTRA_SMS_BODY)) {
						msg = intent.getStringExtra(EXTRA_SMS_BODY);
					}

					// The broadcast flag is the inverse of the group chat capability check.
					// Capable recipients get a group chat and the others get an SMS broadcast.
					startChat(msg, !CapabilitiesUtils.hasGroupChat(destNumbers), destNumbers);
				}
			} else if (Intent.ACTION_VIEW.equals(action) && "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.vcard".equals(mimetype)) {
				// Resolve the intent data URI using the Contact Manager
				Uri dataUri = intent.getData();
				Contact contact = ContactManager.getInstance().getContactFromDataUri(dataUri);
				if (contact != null) {
					shareVcardFromContact(destNumbers, contact);
				}
			}
			finish();
		} else {
			exit("Invalid intent received");
			return;
		}
	}

	/**
	 * Share contact's vCard with one or more phone numbers
	 * 
	 * @param destNumbers
	 * @param contact
	 */
	private void shareVcardFromContact(URI[] destNumbers, Contact contact) {
		// Both branches currently start the same share intent.
		if (ControlManager.getInstance().isTablet()) {
			startActivity(IntentCreator.VCardShare.startVCardShare(getApplicationContext(), contact, destNumbers));
		} else {
			startActivity(IntentCreator.VCardShare.startVCardShare(getApplicationContext(), contact, destNumbers));
		}
	}

	/**
	 * Opens a user profile
	 * 
	 * @param contactId The contact ID
	 * @param lookupKey The contact lookup key
	 */
	private void startContactProfile(long contactId, String lookupKey) {
		startActivity(IntentCreator.Contacts.openContactProfile(getApplicationContext(), contactId, lookupKey));
		finish();
	}

	/**
	 * Starts a (SMS Broadcast/Group) Chat with the specified contact(s)
	 * 
	 * @see #startChat(String, boolean, com.dortatra.wcl.URI...)
	 * @param message Optional message to be sent
	 * @param isSmsBroadcast True to send it as SMS Broadcast, false to send as usual
	 * @param contactPoints The contact points to chat with
	 */
	private void startChat(String message, boolean isSmsBroadcast, String... contactPoints) {
		// The set removes duplicates and invalid numbers are skipped. Input that is all invalid
		// reaches the zero-recipient exit in the overload below.
		Set<com.dortatra.wcl.URI> arrUris = new HashSet<com.dortatra.wcl.URI>();
		// Create URI objects from the received Strings, filtering them in case
		// they are not valid phone numbers
		for (String string : contactPoints) {
			if (PhoneNumberUtils.isValidNumber(string)) {
				arrUris.add(new com.dortatra.wcl.URI(string));
			}
		}
		startChat(message, isSmsBroadcast, arrUris.toArray(new com.dortatra.wcl.URI[arrUris.size()]));
	}

	/**
	 * Starts a (SMS Broadcast/Group) Chat with the specified contact(s)
	 * 
	 * <ul>
	 * <li>If only one URI is received, a 1-to-1 Chat is opened</li>
	 * <li>If multiple URIs are received and 'isSmsBroadcast' is TRUE, a SMS Broadcast is created</li>
	 * <li>If multiple URIs are received and 'isSmsBroadcast' is FALSE, a Group Chat is created</li>
	 * </ul>
	 * 
	 * @param message Message (or null)
	 * @param isSmsBroadcast True to send it as Sms Broadcast, false to send as usual
	 * @param contactPoints The contact points to chat with
	 */
	private void startChat(String message, boolean isSmsBroadcast, com.dortatra.wcl.URI... contactPoints) {
		Intent intent = null;

		// With no recipients, no intent is built and the activity finishes.
		if (contactPoints.length == 0) {
			// Filter undesired intents
			exit("Invalid recipients received: " + contactPoints);
		} else if (contactPoints.length == 1) {
			if (!TextUtils.isEmpty(message)) {
				// If there is a message to send, send it in 1-to-1 chat
				intent = IntentCreator.Chat.openChat(getApplicationContext(), contactPoints[0], isSmsBroadcast, message, true);
			} else {
				// Open chat without message
				intent = IntentCreator.Chat.openChat(getApplicationContext(), contactPoints[0], isSmsBroadcast, false);
			}
		} else {
			if (isSmsBroadcast) {
				// Open SMS Broadcast
				intent = IntentCreator.Chat.startSmsBroadcast(this, message, contactPoints);
			} else {
				// Open Group Chat
				intent = IntentCreator.Chat.startGroupChat(this, message, contactPoints);
			}
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Open contacts list to pick a single number
	 */
	private void pickNumber(ContactValues.ContactsListFilter... filters) {
		startActivityForResult(IntentCreator.Contacts.pickNumber(getApplication(), filters), Values.REQUEST_CODE_PICK_PHONE_NUMBER);
	}

	/**
	 * Open contacts list to pick multiple numbers
	 */
	private void pickMultiNumber(CapabilityService service, ContactValues.ContactsListFilter... filters) {
		// One slot is left for the user. For example, a maximum group size of 10 allows 9 picks.
		int maxNumbersToSelect = ConfigurationCache.INSTANCE.getMaxGroupChatSize() - 1;
		startActivityForResult(IntentCreator.Contacts.pickMultiNumber(getApplication(), service, maxNumbersToSelect, filters),
				Values.REQUEST_CODE_PICK_PHONE_NUMBER);
	}

	private void startIpVoiceCall(String destInfo) {
		CallUtils.CapabilitiesAndActions.startNewCall(destInfo, this, CallDefinitions.CallType.CALLTYPE_VOICE);
	}

	private void startIPVideoCall(String destInfo) {

		CallUtils.CapabilitiesAndActions.startNewCall(destInfo, this, CallDefinitions.CallType.CALLTYPE_VIDEO);
	}

	/**
	 * Logs a warning and finishes. Callers return right after so no other screen is started.
	 */
	private void exit(String message) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, message);
		finish();
	}

	/**
	 * The callback methods below are required by the implemented interfaces and do nothing here.
	 */
	@Override
	public void refreshedCapabilities(Capabilities... capabilities) {

	}

	@Override
	public void onCapabilitiesPollingProgress(long total, long remaining) {

	}

	@Override
	public void addChatMessage(ChatMessage msg) {
		
	}

	@Override
	public void updateChatMessage(ChatMessage msg) {
		
	}

	@Override
	public void updateGroupChatMessage(GroupChatMessage gcMsg) {
		
	}

	@Override
	public void updateGroupChatInfo(GroupChatInfo gcInfo) {
		
	}

	@Override
	public void setupChat(com.dortatra.wcl.URI contactUri) {
		
	}

	@Override
	public void setupGroupChat(GroupChatInfo gcChat, boolean firstTime) {
		
	}

	@Override
	public void updateParticipant(GroupChatParticipant participant) {
		
	}

	@Override
	public void showTyping(com.dortatra.wcl.URI contact) {
		
	}

	@Override
	public void hideTyping(com.dortatra.wcl.URI contact) {
		
	}

	@Override
	public void onTextMessageSent(String message, ChatController.SendMessageResults results) {
		
	}
	
	@Override
	public FragmentActivity getActivity() {
		// No fragment activity is exposed to the controllers.
		return null;
	}
}
