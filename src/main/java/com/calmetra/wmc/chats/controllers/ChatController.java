/*
 * Connects a chat screen, reached through ChatControllerCallback, to the static ChatAPI and
 * GroupChatAPI calls. Outgoing actions go out through those APIs: typing notices, text sends,
 * group creation, invites, removals and leaving. The event callbacks this class implements forward
 * incoming message, typing, participant and group updates to the view. Each resume method
 * subscribes this object to a set of events and its matching pause method unsubscribes it, so the
 * two should be called in pairs. mURI holds the current chat and most send and group calls act on
 * it; mLastCreatedGroupChatURI remembers the group started last so invites can still reach it.
 */
package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.ChatParticipantsFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * Exposes interfaces to give access to chat tasks implemented in
 * WCL
 */
public class ChatController implements ChatAPI.EventUserIsTypingCallback, ChatAPI.EventMessageAddedCallback, ChatAPI.EventMessageUpdatedCallback, GroupChatAPI.EventGroupChatMessageUpdatedCallback,
    GroupChatAPI.EventGroupChatUpdatedCallback, GroupChatAPI.EventGroupChatParticipantUpdatedCallback, GroupChatAPI.EventParticipantIsTypingCallback {
  /**
   * Outcome of a send. INVALID_NUMBER only arises for SMS-tech messages whose destination fails
   * the phone number check; FAILED means no usable chat URI was set.
   */
  public enum SendMessageResults {
    SENT, FAILED, INVALID_NUMBER
  }

  private static final String TAG = "ChatController";

  /**
   * Current chat address, a new URI built from only the passed URI's username and alias, or the
   * passed object itself when that rebuild throws IllegalArgumentException. It stays null until a
   * constructor or setURI sets it.
   */
  private URI mURI;
  /**
   * Set when a startGroupChat request calls back, so invites and group info can target the new
   * group even when mURI is not a group URI.
   */
  private URI mLastCreatedGroupChatURI;
  private ChatControllerCallback mView;

  /**
   * Uptime in milliseconds of the last start-typing notice sent, or 0 when none is pending.
   */
  private long lastIsTyping;

  /**
   * Page size read from module config by each constructor; because it is static, the value read by
   * the most recently built controller applies to every instance.
   */
  public static int MAX_MESSAGE_COUNT = 0;
  /**
   * Minimum gap between two start-typing notices.
   */
  private static final long MIN_ISTYPING_DIFF_MS = 5 * 1000;
  private static final int MAX_GC_SUBJECT_LEN = 50;

  /**
   * mURI stays null here until setURI is called, so sends return FAILED and resumeSingleChat
   * subscribes to nothing.
   */
  public ChatController(ChatControllerCallback view) {
    mView = view;
    MAX_MESSAGE_COUNT = ModuleManager.getInstance().getIntArgument("Recent", "chat_page_size");
  }

  /**
   * @param uri uid of chat with messages
   */

  public ChatController(ChatControllerCallback view, URI uri) {
    mView = view;
    MAX_MESSAGE_COUNT = ModuleManager.getInstance().getIntArgument("Recent", "chat_page_size");
    // A username that new URI rejects falls back to keeping the passed object. A null uri throws
    // on getUsername, which is logged and leaves mURI null.
    try {
      mURI = new URI(uri.getUsername());
      mURI.setAlias(uri.getAlias());
    } catch (IllegalArgumentException e) {
      mURI = uri;
    } catch (NullPointerException npe) {
      ReportManagerAPI
        .log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Error setting URI on Constructor | Reason: Passed URI is null");
    }
  }

  public void setURI(URI uri) {
    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request set URI: " + uri);
    // Unlike the constructor, a null uri is rejected before the rebuild, so the previous mURI is
    // kept.
    if (uri == null) {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "impossible to ser NULL uri...");
    }
    else {
      try {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set chat URI: " + uri);
        mURI = new URI(uri.getUsername());
        mURI.setAlias(uri.getAlias());
      } catch (IllegalArgumentException e) {
        mURI = uri;
      } catch (NullPointerException npe) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                            "Error setting URI on Constructor | Reason: Passed URI is null");
      }
    }
  }

  public void create() {

  }

  /**
   * Register callbacks and listen for single/group chat events.
   */
  public void resumeList() {
    // These subscriptions take no chat URI, unlike the filtered ones made by the single-chat and
    // group resume methods.
    ChatAPI.subscribeEventMessageAdded(this);

    GroupChatAPI.subscribeEventGroupChatMessageUpdated(this);
    GroupChatAPI.subscribeEventGroupChatUpdated(this);
  }

  public void resumeSingleChat() {
    // Without a URI there is nothing to filter on, so nothing is subscribed; pauseSingleChat makes
    // the same check before unsubscribing.
    if (mURI != null) {
      ChatAPI.subscribeFilteredEventUserIsTyping(this, mURI);
      ChatAPI.subscribeFilteredEventMessageAdded(this, mURI);
      ChatAPI.subscribeFilteredEventMessageUpdated(this, mURI);
      // Clearing the throttle means a stop notice is suppressed until a start has been sent after
      // resuming.
      lastIsTyping = 0;
    }
  }

  public void resumeParticipants() {
    GroupChatAPI.subscribeFilteredEventGroupChatParticipantUpdated(this, mURI);
    GroupChatAPI.subscribeFilteredEventGroupChatUpdated(this, mURI);
  }

  public void resumeGroup() {
    GroupChatAPI.subscribeFilteredEventGroupChatMessageUpdated(this, mURI);
    GroupChatAPI.subscribeFilteredEventParticipantIsTyping(this, mURI);
    GroupChatAPI.subscribeFilteredEventGroupChatUpdated(this, mURI);
    GroupChatAPI.subscribeFilteredEventGroupChatParticipantUpdated(this, mURI);
    lastIsTyping = 0;
  }

  public void resumeCalls() {

  }

  /**
   * Unregister callbacks and stop listening for single/group chat events
   */
  public void pauseList() {
    ChatAPI.unsubscribeEventMessageAdded(this);

    GroupChatAPI.unsubscribeEventGroupChatMessageUpdated(this);
    GroupChatAPI.unsubscribeEventGroupChatUpdated(this);
  }

  public void pauseSingleChat() {
    if (mURI != null) {
      // Filtered unsubscribes take only the listener, not a URI.
      ChatAPI.unsubscribeFilteredEventUserIsTyping(this);
      ChatAPI.unsubscribeFilteredEventMessageAdded(this);
      ChatAPI.unsubscribeFilteredEventMessageUpdated(this);
    }
  }

  public void pauseParticipants() {
    GroupChatAPI.unsubscribeFilteredEventGroupChatParticipantUpdated(this);
    GroupChatAPI.unsubscribeFilteredEventGroupChatUpdated(this);
  }

  public void pauseGroup() {
    GroupChatAPI.unsubscribeFilteredEventGroupChatMessageUpdated(this);
    GroupChatAPI.unsubscribeFilteredEventParticipantIsTyping(this);
    GroupChatAPI.unsubscribeFilteredEventGroupChatUpdated(this);
    GroupChatAPI.unsubscribeFilteredEventGroupChatParticipantUpdated(this);
  }

  public void pauseCalls() {

  }

  public void onDestroy() {

  }

  /**
   * Perform the request to leave current single chat
   */
  public void leaveChat() {
    // Passes mURI through as is, so it is null when no chat URI was set.
    leaveChat(mURI);
  }

  /**
   * Perform the request to leave the given single chat
   */
  public void leaveChat(URI uri) {
    ChatAPI.leaveChat(uri);
  }

  public void sendChatIsTyping(boolean isTyping) {
    sendIsTyping(isTyping, false);
  }

  public void sendGroupChatIsTyping(boolean isTyping) {
    sendIsTyping(isTyping, true);
  }

  /**
   * Send sendIsTyping
   *
   * @param isTyping boolean isTyping event
   * @param group    indicate if a single or group is target
   */
  private void sendIsTyping(boolean isTyping, boolean group) {
    // A start notice is dropped if the last one went out under 5000 ms ago; for example, after one
    // sent at uptime 10000, a call at 13000 is skipped and one at 15000 is sent. A stop notice is
    // dropped when no start is pending (lastIsTyping is 0). uptimeMillis is monotonic, so
    // wall-clock changes don't affect the gap.
    long now = SystemClock.uptimeMillis();
    if ((isTyping && (now - lastIsTyping) < MIN_ISTYPING_DIFF_MS) || (!isTyping && lastIsTyping == 0)) {
      // dont flood
      return;
    }
    // A stop resets the timestamp to 0, so a second stop is suppressed and the next start is not
    // held back by the gap.
    if (isTyping) {
      lastIsTyping = now;
    }
    else {
      lastIsTyping = 0;
    }
    // Both branches target mURI; the flag only chooses the group or one-to-one API.
    if (group) {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "> sendGroupIsTyping: " + isTyping + " " + group);
      GroupChatAPI.sendIsTyping(mURI, isTyping);
    }
    else {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "> sendIsTyping: " + isTyping + " " + group);
      ChatAPI.sendIsTyping(mURI, isTyping);
    }
  }

  /**
   * Send a chat text message
   *
   * @param message text
   */
  public void sendTextMessage(String message, final ChatMessage.Tech tech) {
    sendTextMessage(message, tech, null, null);
  }

  public void sendTextMessage(String message, final ChatMessage.Tech tech, final Runnable onSentAction, final Runnable
    onFailedAction) {
    String messageToSend = message;
    // SMS text goes through verifySMSCharset and that converted text is what gets sent, while
    // onTextMessageSent later receives the caller's original message.
    if (tech == ChatMessage.Tech.TECH_XMS) {
      messageToSend = ChatUtils.verifySMSCharset(messageToSend);
    }
    // The blacklist check applies only to non-SMS tech and the IM capability. The retry runnable
    // calls the two-argument overload, so onSentAction and onFailedAction are not carried into the
    // retry.
    if (tech != ChatMessage.Tech.TECH_XMS && BlackListManager.getInstance().isBlocked(mURI, CapabilityService.IM)) {
      // show black list dialog and try again if unblocked
      final String finalMessage = messageToSend;
      BlackListUtils.showBlockedServiceDialog(mView.getActivity(), mURI, new Runnable() {
        @Override
        public void run() {
          sendTextMessage(finalMessage, tech);
        }
      });
    }
    else {
      // getBytes encodes with the platform default charset.
      SendMessageResults result = sendMediaMessage(messageToSend.getBytes(), getTextPlain(), tech, false);
      // Exactly one outcome handler runs. INVALID_NUMBER shows the dialog; SENT or FAILED runs the
      // matching runnable when one was given; every other case goes to the view. For example, SENT
      // with no onSentAction reaches onTextMessageSent.
      if (result == SendMessageResults.INVALID_NUMBER) {
        showInvalidDestinationPopup();
      }
      else if (result == SendMessageResults.SENT && onSentAction != null) {
        onSentAction.run();
      }
      else if (result == SendMessageResults.FAILED && onFailedAction != null) {
        onFailedAction.run();
      }
      else {
        mView.onTextMessageSent(message, result);
      }
    }
  }

  /**
   * Send a group chat text message
   *
   * @param message text
   */
  public SendMessageResults sendGroupTextMessage(String message) {
    // Group text always uses IM tech, so the number check and charset conversion are skipped, and
    // the result goes back to the caller instead of to the view.
    return sendMediaMessage(message.getBytes(), getTextPlain(), ChatMessage.Tech.TECH_IM, true);
  }

  /**
   * Returns FAILED when mURI is null or has an empty username. A one-to-one message goes to a new
   * URI built from the username alone, so the alias is not carried over.
   */
  private SendMessageResults sendMediaMessage(byte[] message, MediaType mediaType, ChatMessage.Tech tech, boolean group) {
    SendMessageResults result;
    if (mURI != null) {
      String username = mURI.getUsername();
      if (!TextUtils.isEmpty(username)) {
        // validate the uri for xms msgs
        if (username.startsWith("PC")) {
          ReportManagerAPI.debug(TAG, "current uri starts with PC, removing PC prefix");
          username = "+" + username.substring("PC".length());
        }
        // Only SMS tech is rejected for an invalid number; other techs send even when the username
        // fails the check.
        if (!PhoneNumberUtils.isValidNumber(username) && tech == ChatMessage.Tech.TECH_XMS) {
          result = SendMessageResults.INVALID_NUMBER;
        }
        else {
          // A group chat URI's username is no number and can't stand alone as a URI: the group
          // is addressed by its own URI.
          URI uri = group ? mURI : new URI(username);
          // In the one-to-one case convertURI receives the fresh URI, but for a group it receives
          // mURI itself.
          if (tech == ChatMessage.Tech.TECH_XMS) {
            URIUtils.convertURI(uri, URIUtils.Schema.SCHEMA_SMS);
          }
          if (!group) {
            ReportManagerAPI.debug(TAG, "request send message to: " + uri);
            ChatAPI.sendMessage(uri, message, mediaType);
          }
          else {
            ReportManagerAPI.debug(TAG, "request send group message to: " + uri);
            GroupChatAPI.sendMessage(uri, message, mediaType);
          }
          // SENT only records that the send call was made; this method does not wait for any
          // delivery result.
          result = SendMessageResults.SENT;
        }
      }
      else {
        result = SendMessageResults.FAILED;
      }
    }
    else {
      result = SendMessageResults.FAILED;
    }
    return result;
  }

  /**
   * Sends an MMS SMS broadcast msg.
   * If number of uris on the recipients is more than 1  or that MMS single chats are managed as group chat create a group chat
   * Otherwise setup single chat to be used in case of fallback
   *
   * @param uris
   * @param message
   */
  public void startSMSBroadcast(Set<URI> uris, String message) {
    // Each recipient URI is passed to convertURI for the SMS schema before either branch uses it.
    for (URI uri : uris) {
      URIUtils.convertURI(uri, URIUtils.Schema.SCHEMA_SMS);
    }
    // A group is created unless the flag is off and there is exactly one recipient. Two URIs
    // always give a group, and an empty set also takes the group path. One URI with the flag off
    // opens a single chat through setupChat.
    if (ModuleManager.getInstance().isBoolArgumentEnabled("ChatController", "sms_broadcast_allow_one_contact") ||
      uris.size() != 1) {
      startGroupChat(GroupChatInfo.GroupChatTech.GC_TECH_SMS, uris, "", message);
    }
    else {
      // If the broadcast only includes one contact we create a single chat to allow the fallback be shown
      mView.setupChat(uris.iterator().next());
    }
  }

  /**
   * Start a group by chat by providing a set of uris to add
   */
  public void startGroupChat(Set<URI> uris) {
    startGroupChat(uris, null);
  }

  /**
   * Start a group by chat by providing a set of uris to add and its message
   */
  public void startGroupChat(Set<URI> uris, String message) {
    // This follows the same rule as startSMSBroadcast with its own flag. A null message is allowed
    // here because the final overload checks it with TextUtils.isEmpty before sending.
    if (ModuleManager.getInstance().isBoolArgumentEnabled("ChatController", "group_chat_allow_one_contact") ||
      uris.size() != 1) {
      startGroupChat(uris, "", message);
    }
    else {
      //If only one uri is given we setup a single chat instead
      mView.setupChat(uris.iterator().next());
    }
  }

  /**
   * Start a group by chat by providing a set of uris to add
   *
   * @param uris               uris to add
   * @param subjectPlain       subject of group
   * @param stringFirstMessage first message to be sent
   */
  public void startGroupChat(Set<URI> uris, String subjectPlain, final String stringFirstMessage) {
    // This overload fixes the tech to MSRP.
    startGroupChat(GroupChatInfo.GroupChatTech.GC_TECH_MSRP, uris, subjectPlain, stringFirstMessage);
  }

  /**
   * Start a group by chat by providing a set of uris to add
   *
   * @param tech         group operation tech
   * @param uris         uris to add
   * @param subjectPlain subject of group
   * @param stringFirstMessage first message to be sent
   */
  public void startGroupChat(GroupChatInfo.GroupChatTech tech, Set<URI> uris, String subjectPlain, final String stringFirstMessage) {
    // Creation is asynchronous: the view setup, the remembered URI and the optional first message
    // all happen only when the API calls back. subjectPlain must not be null because getBytes runs
    // on it before the request is made; the shorter overloads pass "".
    GroupChatAPI.startGroupChat(new GroupChatAPI.GroupChatUpdatedCallback() {
      @Override
      public void onGroupChatUpdated(GroupChatInfo gcInfo) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Started group, id=" + gcInfo.getId() + ";" +
          "uri=" + gcInfo.getUri());
        mView.setupGroupChat(gcInfo, false);
        mLastCreatedGroupChatURI = gcInfo.getUri();
        if (!TextUtils.isEmpty(stringFirstMessage)) {
          MediaType mediaType = getTextPlain();
          // The first message goes straight to the new group's URI with text/plain, bypassing
          // sendMediaMessage, so it does not depend on mURI.
          GroupChatAPI.sendMessage(gcInfo.getUri(), stringFirstMessage.getBytes(), mediaType);
        }
      }
    }, tech, uris, subjectPlain.getBytes());
  }

  /**
   * Nothing happens when getInviteParticipantsURI finds no group URI. Otherwise the view receives
   * the info asynchronously together with the caller's firstTime flag.
   */
  public void loadGroupChatInfo(final boolean firstTime) {
    final URI uri = getInviteParticipantsURI();
    if (uri != null) {
      GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
        @Override
        public void onGroupChatInfo(GroupChatInfo gcInfo) {
          ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onGroupChatInfo participantsCount=" + gcInfo
            .getParticipants().size() + " subject= " + gcInfo.getSubject());
          mView.setupGroupChat(gcInfo, firstTime);
        }
      }, uri);
    }
  }

  /**
   * Invite a set of participants to the group chat
   */
  public void inviteParticipants(final List<URI> participants, final Activity activity) {
    // A failure shows a message through ChatUtils only when an activity was passed. A success asks
    // for a refresh through updateParticipant(null) only when the view is a
    // ChatParticipantsFragment.
    final URI uri = getInviteParticipantsURI();
    if (uri != null) {
      GroupChatAPI.inviteParticipants(uri, participants, new GroupChatAPI.GroupChatParticipantActionCallback() {

        @Override
        public void onGroupChatParticipantAction(boolean success) {
          ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Invite participants: " + String.valueOf
            (participants) + "; success? " + success);
          if (!success) {
            // failed
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed to invite participants");
            if (activity != null) {
              ChatUtils.showMessage(activity, activity.getString(R.string.group_chat_add_participant_failed), 0);
            }
          }
          else {
            if (mView instanceof ChatParticipantsFragment) {
              mView.updateParticipant(null);
            }
          }
        }
      });
    }
  }

  /**
   * mURI is preferred when it is a group URI, then the last created group; the result is null when
   * neither qualifies.
   */
  private URI getInviteParticipantsURI() {
    URI uri = null;
    if (mURI != null && GroupChatUtils.isGroupChatURI(mURI)) {
      uri = mURI;
    }
    else if (mLastCreatedGroupChatURI != null && GroupChatUtils.isGroupChatURI(mLastCreatedGroupChatURI)) {
      uri = mLastCreatedGroupChatURI;
    }
    return uri;
  }

  /**
   * Wraps one URI in a list for the batch call.
   */
  public void removeParticipant(URI uri) {
    List<URI> list = new ArrayList<URI>();
    list.add(uri);
    removeParticipants(list);
  }

  public void removeParticipants(List<URI> participants) {

    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Removing participants=" + participants);
    // Unlike invites, removal targets mURI directly with no fallback to the last created group,
    // and a failure is only logged.
    GroupChatAPI.removeParticipants(mURI, participants, new GroupChatAPI.GroupChatParticipantActionCallback() {
      @Override
      public void onGroupChatParticipantAction(boolean success) {
        if (!success) {
          ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed to remove participants");
        }
      }
    });
  }

  public void leaveGroupChat(URI uri) {
    GroupChatAPI.leaveGroupChat(uri);
  }

  // UI
  private void showInvalidDestinationPopup() {
    // Persistent low-priority dialog with one OK button that dismisses it. Every string is fetched
    // through mView.getActivity(), so the view must return an activity at this point.
    DialogParams dialogParams =
      new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
        .dialogId("Invalid destination")
        .title(mView.getActivity().getString(R.string.dialog_cant_send_message))
        .message(mView.getActivity().getString(R.string.dialog_invalid_recipient_single))
        .persistent(true)
        .addButton(mView.getActivity().getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType
          .BUTTON_POSITIVE, new ICustomDialogAction() {
          @Override
          public void onSelection(DialogFragment dialog) {
            DialogManager.dismissDialog(dialog);
          }
        })
        .build();
    DialogManager.createDialog(dialogParams);
  }

  /**
   * The same handler serves the unfiltered list subscription and the filtered single-chat one, so
   * added messages from either reach addChatMessage.
   */
  @Override
  public void onEventMessageAdded(ChatMessage chatMessage) {
    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "messageAdded number=" + chatMessage.getPeer() + " |" +
      " message" + "=" + chatMessage.getId() + " | content=" + chatMessage.getContent());
    mView.addChatMessage(chatMessage);
  }

  @Override
  public void onEventMessageUpdated(ChatMessage chatMessage) {
    // Null updates are logged and dropped, so updateChatMessage never receives null.
    if (chatMessage == null) {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "onEventMessageUpdated null message received");
    }
    else {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "onEventMessageUpdated | message=" + chatMessage
        .getId() + " | content=" + chatMessage.getContent() + " | status=" + chatMessage.getState() + " | " +
        "isIgnored=" + chatMessage.getTimeoutState());

      mView.updateChatMessage(chatMessage);
    }
  }

  @Override
  public void onEventGroupChatMessageUpdated(URI groupChat, GroupChatMessage message) {
    mView.updateGroupChatMessage(message);
  }

  @Override
  public void onEventGroupChatUpdated(GroupChatInfo groupChatInfo) {
    mView.updateGroupChatInfo(groupChatInfo);
  }

  @Override
  public void onEventUserIsTyping(URI number, boolean typing) {
    ReportManagerAPI
      .log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventUserIsTyping contact=" + number + ";typing=" + typing);

    if (typing) {
      mView.showTyping(number);
    }
    else {
      mView.hideTyping(number);
    }
  }

  @Override
  public void onEventGroupChatParticipantUpdated(URI groupChat, GroupChatParticipant participant) {
    mView.updateParticipant(participant);
  }

  @Override
  public void onEventParticipantIsTyping(URI groupURI, URI contact, boolean typing) {
    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventParticipantIsTyping chatUri=" + groupURI +
      "; contact=" + contact + "; typing=" + typing);

    // The indicator is keyed by the participant's contact URI, not the group URI.
    if (typing) {
      mView.showTyping(contact);
    }
    else {
      mView.hideTyping(contact);
    }
  }

  /**
   * Builds a new text/plain MediaType on each call; every text send in this class uses it.
   */
  private static MediaType getTextPlain() {
    MediaType mediaType = new MediaType();
    mediaType.setMajortype("text");
    mediaType.setMinortype("plain");
    return mediaType;
  }

  public URI getLastCreatedGroupChatURI() {
    return mLastCreatedGroupChatURI;
  }

  /**
   * Static, so it needs no controller state. Each number gets its own one-to-one message through a
   * new URI built from the entry, and only that copy is passed to convertURI. An empty set sends
   * nothing.
   */
  public static void inviteBySms(HashSet<URI> numbers, String inviteText) {
    MediaType mediaType = getTextPlain();
    for (URI number : numbers) {
      URI uri = new URI(number);
      URIUtils.convertURI(uri, URIUtils.Schema.SCHEMA_SMS);
      ChatAPI.sendMessage(uri, inviteText.getBytes(), mediaType);
    }
  }
}
