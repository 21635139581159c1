/*
 * Tracks a contact's outgoing IM messages that are still undelivered and decides whether the chat
 * view shows IM or XMS mode, through a small state machine driven by switchState. resume enters
 * LOADING_MESSAGES, which applies cached capabilities, subscribes to this contact's message events
 * and loads undelivered messages asynchronously; updates arriving meanwhile are queued and merged
 * once the load returns. INITIAL_CAPABILITIES_CHECK then either trusts recent capabilities or
 * fetches new ones, and a capabilities result moves to CONFIGURED, where pending messages may be
 * resent as XMS. A delayed timeout task sends CONFIGURED back to CHECKING_CAPABILITIES for a
 * refetch, while pause returns to IDLE, which unsubscribes and clears all pending state.
 */
package com.calmetra.wmc.chats.controllers;

import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatAPI.EventMessageAddedCallback;
import com.dortatra.wcl.ChatAPI.EventMessageUpdatedCallback;
import com.dortatra.wcl.ChatAPI.UndeliveredMessagesLoadedCallback;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessage.State;
import com.dortatra.wcl.ChatMessage.Tech;
import com.dortatra.wcl.ChatMessage.TimeoutState;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.Session.SessionRegistrationError;
import com.dortatra.wcl.Session.SessionState;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues.SendAsXMS;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Chat capabilities controller
 * 
 */
public class TechSwitchController
		extends CapabilitiesController
		implements EventMessageUpdatedCallback, EventMessageAddedCallback, ISpecificCapabilitiesListener {

	/**
	 * Lifecycle states; switchState runs each state's entry actions once per transition, and the
	 * message and capabilities callbacks read the current state to decide whether an event is
	 * ignored, queued or handled.
	 */
	private enum TechSwitchControllerState {
		TECH_SWITCH_CONTROLLER_STATE_IDLE,
		TECH_SWITCH_CONTROLLER_STATE_LOADING_MESSAGES,
		TECH_SWITCH_CONTROLLER_STATE_INITIAL_CAPABILITIES_CHECK,
		TECH_SWITCH_CONTROLLER_STATE_CHECKING_CAPABILITIES,
		TECH_SWITCH_CONTROLLER_STATE_CONFIGURED;
	}

	protected String TAG = "TechSwitchController";

	private TechSwitchControllerState mState;
	private TechSwitchControllerCallback mView;
	private URI mContactUri;
	private Capabilities mCurrentCapabilities;
	/**
	 * Outgoing IM messages awaiting delivery, keyed by message id, so a repeated update for the
	 * same id replaces the earlier entry instead of adding a second one.
	 */
	private HashMap<Integer, ChatMessage> mUndeliveredMessages;
	/**
	 * Message updates received during LOADING_MESSAGES, replayed in arrival order over the loaded
	 * messages once the load finishes, and emptied on entering IDLE.
	 */
	private LinkedList<ChatMessage> mUnhandledMessageUpdates;
	/**
	 * Kept current by onEventRegistration and read by both isSingleChatAvailable overloads.
	 */
	private boolean mIsRegistered = false;
	private Handler mTimeoutHandler;
	private Runnable mTimeoutTask;
	/**
	 * In milliseconds: the oldest age cached capabilities may have for the initial check to skip a
	 * fetch.
	 */
	private int mInitialTimeoutDuration;
	/**
	 * In seconds; refreshTimeoutTask multiplies it by 1000 for postDelayed.
	 */
	private int mTimeoutDuration;
	/**
	 * Guards against posting the timeout task twice; set when posted, cleared when it runs or is
	 * removed.
	 */
	private boolean mTimeoutTaskRunning;
	/**
	 * IM or XMS as last applied to the view; reset to XMS on every entry to IDLE.
	 */
	private ChatMessage.Tech mCurrentTech;
	/**
	 * When false, fetchCapabilities does nothing, so capability checks rely on updates delivered
	 * to onCapabilitiesUpdate.
	 */
	private boolean mAllowFetchCaps = false;

	/**
	 * Constructor.
	 * 
	 * @param view The controller's view callback.
	 * @param contactUri The contact being controlled.
	 * @param allowFetchCaps Whether to allow capabilities to be fetched from the server.
	 * @param shareFilter Flags that filter what types of data will not be shared.
	 */
	public TechSwitchController(TechSwitchControllerCallback view, URI contactUri, boolean allowFetchCaps,
			ChatUtils.ShareFilter shareFilter) {
		super(view, shareFilter);
		mView = view;
		mContactUri = contactUri;
		mAllowFetchCaps = allowFetchCaps;
		mState = TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE;
		mCurrentTech = Tech.TECH_XMS;
		mUndeliveredMessages = new HashMap<Integer, ChatMessage>();
		mUnhandledMessageUpdates = new LinkedList<>();
		mIsRegistered = ControlManager.getInstance().isRegistered();
		mInitialTimeoutDuration = 30 * 1000;
		mTimeoutDuration = ConfigurationCache.INSTANCE.getChatMessageDeliveryTimeout();
		// The no-argument Handler binds to the constructing thread's Looper, so the controller
		// must be built on a thread that has one, and the timeout task runs on that thread.
		mTimeoutHandler = new Handler();
		mTimeoutTaskRunning = false;
		mTimeoutTask = new Runnable() {

			@Override
			public synchronized void run() {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Executing timeout task.");
				// Only a CONFIGURED controller refetches capabilities on timeout; in any other
				// state the task just clears its running flag.
				if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CONFIGURED) {
					switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CHECKING_CAPABILITIES);
				}
				// Clearing the flag lets the next refreshTimeoutTask schedule the task again.
				mTimeoutTaskRunning = false;
			}
		};
	}

	/**
	 * Creates all system components related with the controller.
	 */
	public void create() {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "create");
		// The constructor already sets IDLE, so on a new controller this only logs that the target
		// state is unchanged.
		switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE);
	}

	/**
	 * Resumes all system components related with the controller.
	 * 
	 * @return Always false.
	 */
	@Override
	public boolean resume() {
		// Resumes the base controller for this contact with the subscribe-only action before the
		// load chain starts.
		super.resume(mContactUri, ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY);
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "resume");
		switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_LOADING_MESSAGES);
		return false;
	}

	/**
	 * Pauses all system components related with the controller.
	 */
	@Override
	public void pause() {
		super.pause();
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "pause");
		// Entering IDLE drops subscriptions, pending messages and the timeout, so later events are
		// ignored until the next resume.
		switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE);
	}

	/**
	 * Sets the currently available technology.
	 * 
	 * @param currentTech
	 */
	public synchronized void setCurrentTech(ChatMessage.Tech currentTech) {
		// updateTechnology reads this when not forced, and onEventMessageAdded compares incoming
		// messages against it.
		mCurrentTech = currentTech;
	}

	/**
	 * Method that verifies if the controller allows one-to-one chat, which requires
	 * that the contact is online and the registration state on the network is completed
	 * or if a chat request config is available
	 * 
	 * @return True if the controller allows one-to-one chat.
	 */
	public synchronized boolean isSingleChatAvailable() {
		// True when the configuration allows chat to non-RCS contacts; otherwise cached
		// capabilities must exist and either show the contact online while this client is
		// registered, or show an RCSe contact while chat to offline contacts is enabled. Example:
		// online contact, unregistered client, offline chat disabled gives false.
		return ConfigurationCache.INSTANCE.isChatToNonRCSAvailable() ||
				(mCurrentCapabilities != null &&
						(mCurrentCapabilities.isOnline() && mIsRegistered ||
								(ConfigurationCache.INSTANCE.isChatToOfflineAvailable() && mCurrentCapabilities.isRCSe())));
	}

	/**
	 * Method that verifies if the controller allows one-to-one chat, which requires
	 * that the contact is online and the registration state on the network is completed
	 * or if a chat request config is available
	 * 
	 * @return True if the controller allows one-to-one chat.
	 */
	public synchronized boolean isSingleChatAvailable(Capabilities caps) {
		// Same rule on the given capabilities; caps is dereferenced unless chat to non-RCS
		// contacts is enabled, since the first test short-circuits.
		return ConfigurationCache.INSTANCE.isChatToNonRCSAvailable() ||
				(caps.isOnline() && mIsRegistered) ||
						(ConfigurationCache.INSTANCE.isChatToOfflineAvailable() && caps.isRCSe());
	}

	private synchronized void switchState(TechSwitchControllerState state) {
		TechSwitchControllerState previousState = mState;
		// The new state is stored before the equality check, and the early return keeps entry
		// actions from running twice for the same state.
		mState = state;
		if (state == previousState) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Switch state ignored. Already on target state.");
			return;
		}

		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Switch state called - previousState=" + previousState + "; newState=" + state + ";");

		switch (mState) {
		case TECH_SWITCH_CONTROLLER_STATE_IDLE:
			ChatAPI.unsubscribeFilteredEventMessageAdded(this);
			ChatAPI.unsubscribeFilteredEventMessageUpdated(this);
			mCurrentTech = Tech.TECH_XMS;
			mUndeliveredMessages.clear();
			mUnhandledMessageUpdates.clear();
			mTimeoutHandler.removeCallbacks(mTimeoutTask);
			mTimeoutTaskRunning = false;
			break;
		case TECH_SWITCH_CONTROLLER_STATE_LOADING_MESSAGES:
			// Cached capabilities, applied with force so the layout is set before any message or
			// fetch result arrives.
			mCurrentCapabilities = CapabilitiesManager.getInstance().retrieveCapabilities(mContactUri, false, null);
			updateTechnology(mCurrentCapabilities, true);
			// Subscribing before the load means updates during the load reach
			// onEventMessageUpdated and are queued rather than lost.
			ChatAPI.subscribeFilteredEventMessageAdded(this, mContactUri);
			ChatAPI.subscribeFilteredEventMessageUpdated(this, mContactUri);
			loadUndeliveredMessages();
			break;
		case TECH_SWITCH_CONTROLLER_STATE_INITIAL_CAPABILITIES_CHECK:
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Undelivered messages count=" + mUndeliveredMessages.size() + ";");
			// Skips the fetch only when nothing is pending and the capabilities were updated under
			// 30 s ago. Example: last update 10 s ago with no pending messages goes straight to
			// CONFIGURED; 45 s ago, or one pending message, fetches.
			if (mUndeliveredMessages.isEmpty() && mCurrentCapabilities != null && mCurrentCapabilities.getLastUpdate() != null
					&& new Date().getTime() - mCurrentCapabilities.getLastUpdate().getTime() < mInitialTimeoutDuration) {
				switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CONFIGURED);
			} else {
				// The result arrives through onCapabilitiesUpdate, which stores it and moves to
				// CONFIGURED.
				fetchCapabilities();
			}
			break;
		case TECH_SWITCH_CONTROLLER_STATE_CHECKING_CAPABILITIES:
			fetchCapabilities();
			break;
		case TECH_SWITCH_CONTROLLER_STATE_CONFIGURED:
			// The layout is forced only when arriving from the initial check; after a timeout
			// refetch, updateTechnology can only downgrade IM to XMS.
			updateTechnology(mCurrentCapabilities,
							previousState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_INITIAL_CAPABILITIES_CHECK);
			processUndeliveredMessages(mCurrentCapabilities);
			break;
		}
	}

	private void fetchCapabilities() {
		if(mAllowFetchCaps) {
			CapabilitiesManager.getInstance().fetchCapabilities(mContactUri, this);
		}
	}

	private void loadUndeliveredMessages() {
		ChatAPI.loadUndeliveredMessages(new UndeliveredMessagesLoadedCallback() {

			@Override
			public void onUndeliveredMessagesLoaded(List<ChatMessage> undeliveredChatMessages) {
				// Locks the controller because the callback may run on another thread; the state
				// check drops results that return after pause or another state change.
				synchronized (TechSwitchController.this) {
				if (mState != TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_LOADING_MESSAGES) {
					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Not loading messages. Undelivered messages result ignored.");
					return;
				}
				for (ChatMessage message : undeliveredChatMessages) {
					if (isPendingMessage(message)) {
						mUndeliveredMessages.put(message.getId(), message);
					}
				}
				// Queued updates override the loaded list: pending ones are added or replaced,
				// others removed. Example: the load returns message 7 pending and a queued update
				// marks 7 delivered, so 7 is removed.
				for (ChatMessage message : mUnhandledMessageUpdates) {
					if (isPendingMessage(message)) {
						mUndeliveredMessages.put(message.getId(), message);
					} else {
						mUndeliveredMessages.remove(message.getId());
					}
				}
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Finished loading undelivered messages. Undelivered messages count=" + mUndeliveredMessages.size() + ";");
				switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_INITIAL_CAPABILITIES_CHECK);
				}
			}
		}, mContactUri);
	}

	/**
	 * Null capabilities always give XMS. Otherwise the view is told whether switching is allowed;
	 * a forced call sets IM or XMS by availability, while an unforced one only moves from IM to
	 * XMS when IM is unavailable. mCurrentTech is assigned here only in the null branch.
	 */
	private synchronized void updateTechnology(Capabilities capabilities, boolean force) {
		if (capabilities == null) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "null capabilities, set layout xms");
			mView.onTechnologyXms();
			mCurrentTech = Tech.TECH_XMS;
		} else {
			boolean imAvailable = isSingleChatAvailable(capabilities);
			mView.allowTechSwitch(imAvailable);
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "updateTechnology imAvailable: " + imAvailable + " force: " + force);
			if (force) {
				if (imAvailable) {
					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "updateTechnology set layout im");
					mView.onTechnologyIm();
				} else {
					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "updateTechnology set layout xms");
					mView.onTechnologyXms();
				}
			} else if (mCurrentTech == Tech.TECH_IM && !imAvailable) {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "updateTechnology force -> false, set layout xms");
				mView.onTechnologyXms();
			}
		}
	}

	/**
	 * Checks run in order and the first match ends processing: no SMS support, nothing pending,
	 * the switch dialog showing, or an online contact with a registered session, where IM delivery
	 * is left to proceed. Only otherwise does the send-as-XMS preference decide.
	 */
	public void processUndeliveredMessages(Capabilities capabilities) {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Processing undelivered messages. Undelivered messages count=" + mUndeliveredMessages.size() + ";");

		if (!ControlManager.getInstance().hasSMS()) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Device does not support for sending SMSs.");
		} else if (mUndeliveredMessages.isEmpty()) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "No timed-out messages to be sent.");
		} else if (DialogManager.isDialogVisible("Technology switch")) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Waiting for user input.");
		} else if (capabilities != null && capabilities.isOnline() && SessionAPI.getSessionState() == SessionState.REG_STATE_REGISTERED) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Current tech set to im. Pending messages will be sent automatically.");
		} else {
			SendAsXMS sendAsXMS = Preferences.getSendAsXms();
			switch (sendAsXMS) {
			case DO_NOT_SEND_AS_XMS:
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Technology Switch - DO_NOT_SEND_AS_XMS");
				break;
			case ALWAYS_ASK:
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Technology Switch - ALWAYS_ASK");
				mView.onNewTimedoutMessages();
				break;
			case SEND_AS_XMS:
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Technology Switch - SEND_AS_XMS");
				// For foreign numbers the view is notified of timed-out messages instead of
				// sending them as XMS automatically.
				if (PhoneNumberUtils.isForeignNumber(mContactUri.getUsername())) {
					mView.onNewTimedoutMessages();
				} else {
					mView.sendAsXms(getPendingEntries());
				}
				break;
			}
		}
	}

	@Override
	public synchronized void onEventMessageAdded(ChatMessage message) {
		if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Controller is idle. Message added event ignored.");
			return;
		}
		// Runs the shared tracking first so an added message updates the pending set and timeout
		// exactly as an update would.
		this.onEventMessageUpdated(message);
		// An incoming message on a different technology switches the chat layout to that technology
		if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CONFIGURED && message.getIncoming() && message.getTech() != mCurrentTech) {
			mView.allowTechSwitch(true);
			if (message.getTech() == ChatMessage.Tech.TECH_IM) {
				mView.onTechnologyIm();
				mCurrentTech = ChatMessage.Tech.TECH_IM;
			} else {
				mView.onTechnologyXms();
				mCurrentTech = ChatMessage.Tech.TECH_XMS;
			}
		}
	}

	/**
	 * Ignored while IDLE and queued while loading; otherwise a pending message is added or
	 * replaced, and a tracked message that is no longer pending is removed.
	 */
	@Override
	public synchronized void onEventMessageUpdated(ChatMessage message) {
		if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Controller is idle. Message updated event ignored.");
			return;
		} else if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_LOADING_MESSAGES) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Unhandled message update queued. Unhandled messages count=" + mUnhandledMessageUpdates.size() + ";");
			mUnhandledMessageUpdates.add(message);
			return;
		}

		if (isPendingMessage(message)) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Undelivered message added: Id=" + message.getId() + "; State=" + message.getState() + "; Tech=" + message.getTech());
			mUndeliveredMessages.put(message.getId(), message);
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Undelivered messages count=" + mUndeliveredMessages.size() + ";");
		} else if (mUndeliveredMessages.containsKey(message.getId())) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Undelivered message removed: Id=" + message.getId() + "; State=" + message.getState() + "; Tech=" + message.getTech());
			mUndeliveredMessages.remove(message.getId());
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Undelivered messages count=" + mUndeliveredMessages.size() + ";");
			// When the last tracked message is resolved, the warning is also cleared through
			// ChatAPI.
			if (mUndeliveredMessages.isEmpty()) {
				disablePendingMessagesWarning();
			}
		}
		// Runs after every handled update, including messages that were never tracked.
		refreshTimeoutTask();
	}

	/**
	 * Builds a persistent low-priority dialog with a make-default checkbox. Yes sends pending
	 * messages as XMS and, if checked, stores SEND_AS_XMS; No sends nothing and, if checked,
	 * stores DO_NOT_SEND_AS_XMS. Both dismiss the dialog and clear the pending set.
	 */
	public synchronized DialogParams createTechSwitchDialog() {
		DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId(
				"Technology switch").title(WmcApplication.getContext().getString(R.string.chat_dialog_title_undelivered)).icon(
				AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon)).message(
				WmcApplication.getContext().getString(R.string.chat_dialog_message_undelivered)).viewType(DialogParams.ViewType.CHECKBOX).componentMessage(
				WmcApplication.getContext().getString(R.string.chat_make_as_default)).persistent(true).addButton(
				WmcApplication.getContext().getString(R.string.dialog_yes), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

					@Override
					public void onSelection(DialogFragment dialog) {
						if (((CustomButtonDialog) dialog).getSelectedValue()) {
							Preferences.setSendAsXms(SendAsXMS.SEND_AS_XMS);
						}
						DialogManager.dismissDialog(dialog);
						// getPendingEntries must run before disablePendingMessagesWarning, which
						// empties the map; reversed, an empty list would be sent.
						mView.sendAsXms(getPendingEntries());
						disablePendingMessagesWarning();
					}
				}).addButton(WmcApplication.getContext().getString(R.string.dialog_no), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

			@Override
			public void onSelection(DialogFragment dialog) {
				if (((CustomButtonDialog) dialog).getSelectedValue()) {
					Preferences.setSendAsXms(SendAsXMS.DO_NOT_SEND_AS_XMS);
				}
				DialogManager.dismissDialog(dialog);
				disablePendingMessagesWarning();
			}
		}).build();
		return params;
	}

	/**
	 * Drops every tracked message rather than resending it, and asks ChatAPI to ignore the warning
	 * for this contact.
	 */
	private synchronized void disablePendingMessagesWarning() {
		mUndeliveredMessages.clear();
		ChatAPI.ignoreWarning(mContactUri);
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Disabled warning for current pending messages. Undelivered messages count=" + mUndeliveredMessages.size() + ";");
	}

	@Override
	public synchronized void onCapabilitiesUpdate(Capabilities capabilities) {
		super.onCapabilitiesUpdate(capabilities);
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Capabilities update - currentState=" + mState + "; capabilities=" + capabilities + ";");

		switch (mState) {
		// A result during either check stores the capabilities and completes configuration; in
		// IDLE or LOADING_MESSAGES results are not stored.
		case TECH_SWITCH_CONTROLLER_STATE_INITIAL_CAPABILITIES_CHECK:
		case TECH_SWITCH_CONTROLLER_STATE_CHECKING_CAPABILITIES:
			mCurrentCapabilities = capabilities;
			switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CONFIGURED);
			break;
		case TECH_SWITCH_CONTROLLER_STATE_CONFIGURED:
			mCurrentCapabilities = capabilities;
			boolean imAvailable = isSingleChatAvailable(capabilities);
			// In CONFIGURED an update can only enable the switch; a contact becoming unavailable
			// does not disable it here.
			if (imAvailable) {
				mView.allowTechSwitch(imAvailable);
			}
			break;
		case TECH_SWITCH_CONTROLLER_STATE_IDLE:
		case TECH_SWITCH_CONTROLLER_STATE_LOADING_MESSAGES:
		default:
			break;
		}
	}

	/**
	 * Stops the task when nothing is pending; otherwise starts it if idle. A running task is never
	 * rescheduled, so the delay counts from its first post: with a 60 s timeout, messages at 0 s
	 * and 20 s both time out at 60 s. It is also posted when nothing is pending and it is not
	 * running.
	 */
	private synchronized void refreshTimeoutTask() {
		if (mUndeliveredMessages.isEmpty() && mTimeoutTaskRunning) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "No more pending messages. Stopping timeout task.");
			mTimeoutHandler.removeCallbacks(mTimeoutTask);
			mTimeoutTaskRunning = false;
		} else if (!mTimeoutTaskRunning) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Scheduling timeout task. timeout=" + mTimeoutDuration + " sec;");
			mTimeoutTaskRunning = true;
			mTimeoutHandler.postDelayed(mTimeoutTask, mTimeoutDuration * 1000);
		}
	}

	private synchronized ArrayList<Entry> getPendingEntries() {
		ArrayList<Entry> entries = new ArrayList<>();
		// HashMap iteration, so entries follow neither id nor send order.
		for (ChatMessage message : mUndeliveredMessages.values()) {
			entries.add(new ChatMessageEntry(message));
		}
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Pending im entries count=" + entries.size() + ";");
		return entries;
	}

	private boolean isPendingMessage(ChatMessage message) {
		// Pending means an outgoing IM message whose timeout is not ignored and which is not
		// delivered, displayed or failed; null is never pending.
		return message != null && message.getTech() == Tech.TECH_IM && !message.getIncoming()
				&& message.getTimeoutState() != TimeoutState.TIMEOUT_STATE_IGNORE && message.getState() != State.STATE_DELIVERED
				&& message.getState() != State.STATE_DISPLAYED && message.getState() != State.STATE_FAILED;
	}

	@Override
	public void onEventRegistration(SessionState sessionState, SessionRegistrationError registrationError, int reasonCause) {
		// The registration flag changes IM availability, so the layout is forced from the current
		// capabilities, in any state including IDLE.
		super.onEventRegistration(sessionState, registrationError, reasonCause);
		mIsRegistered = sessionState == SessionState.REG_STATE_REGISTERED;
		updateTechnology(mCurrentCapabilities, true);
	}
}
