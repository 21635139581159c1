/*
 * Creating the manager registers a JoynService subscriber that, once the service raises its
 * subscribe event, hooks chat and group chat callbacks into the chat library; it also asks the
 * file transfer and location code to set up their notifications and binds the chat settings keys.
 * Each callback filters events by message state, the notification preferences, whether the app is
 * in the background, whether the keyguard restricts input, and whether the event's URI matches the
 * stored current chat. Events that pass are turned into a notification, which goes to
 * StatusNotificationManager and then to CustomNotificationManager. The current chat URI is the
 * only state kept, written by setCurrentChat and read by every filter. The remaining methods
 * derive a history filter bitmask, group subject fallbacks and a participant list for display.
 */
package com.calmetra.wmc.chats;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatMessageListEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.object.GroupChatParticipantContact;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.ChatNotification;
import com.calmetra.wmc.notifications.GroupChatNotification;
import com.calmetra.wmc.notifications.INotificationEvents;
import com.calmetra.wmc.notifications.Notification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.location.LocationManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * Class responsible for managing some chat operations, on chat and group chat level
 */
public class ChatManagerImpl implements IChatManager, IChatManagerInternal
{
    // Debug
    private static final String TAG = "ChatManagerImpl";

    // Current open chat
    private URI mCurrentChat = null;

    /**
     * Constructor
     */
    public ChatManagerImpl()
    {
        // Check for chat and group chat notifications
        setChatNotifications();
        // File transfer and location notifications
        FileTransferManager.getInstance().setFileTransferNotifications();
        // A fresh LocationManagerImpl is created only to register location notifications; it is
        // not kept in any field.
        new LocationManagerImpl().setLocationNotifications();

        // Bind to settings changes
        bindSettings();
    }

    /**
     * Set the current open chat, either a chat or a group chat
     * 
     * @param contactUri the contact uri
     */
    @Override
    public void setCurrentChat(final URI contactUri)
    {
        // Every notification callback reads this value, and an event whose peer or group URI hash
        // matches it is dropped unless the keyguard is restricting input; passing null disables
        // that check.
        mCurrentChat = contactUri;
    }

    /**
     * Get the current open chat
     */
    @Override
    public URI getCurrentChat()
    {
        // Returns null until setCurrentChat has been called with a URI, or after it was called
        // with null.
        return mCurrentChat;
    }

    /**
     * Subscribe chat notifications
     */
    private void setChatNotifications()
    {
        // Both module flags are read once, here at construction, and captured by the subscriber
        // below, so later changes to them do not alter which chat APIs get subscribed.
        final boolean chatNotificationsEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "single_chat_enabled");
        final boolean groupchatNotificationsEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "group_chat_enabled");

        // Subscriptions to the chat APIs are made only when JoynService raises the subscribe
        // event, not at construction time.
        JoynService.addSubscriber(new INotificationEvents()
        {
            @Override
            public void onUnsubscribeEvent()
            {
            }

            // Each subscription is registered only if its module flag was enabled when the manager
            // was built.
            @Override
            public void onSubscribeEvent()
            {
                if (chatNotificationsEnabled)
                {
                    // Subscribe chat notifications
                    subscribeChatNotifications();
                }

                if (groupchatNotificationsEnabled)
                {
                    // Subscribe group chat notifications
                    subscribeGroupChatNotifications();
                }
            }
        });
    }

    /**
     * Subscribe chat notifications
     */
    private void subscribeChatNotifications()
    {
        // Chat message added
        ChatAPI.subscribeEventMessageAdded(new ChatAPI.EventMessageAddedCallback()
        {
            @Override
            public void onEventMessageAdded(ChatMessage chatMessage)
            {
                // Debug
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Notification | Chat | onEventMessageAdded");

                // If message is incoming and not displayed
                if (chatMessage.getIncoming() && chatMessage.getState() != ChatMessage.State.STATE_DISPLAYED)
                {
                    ReportManagerAPI.debug(TAG, "chatMessage: " + chatMessage.getPeer().getUsername());
                    // Only incoming messages that are not yet in STATE_DISPLAYED reach this call;
                    // outgoing and already displayed messages produce nothing here.
                    sendChatNotification(chatMessage);
                }
            }
        });

        // Event chat message updated
        ChatAPI.subscribeEventMessageUpdated(new ChatAPI.EventMessageUpdatedCallback()
        {
            // An update is passed on only for an outgoing message whose timeout state is
            // TIMEOUT_STATE_TIMEOUT while the send-as-XMS preference is anything but
            // DO_NOT_SEND_AS_XMS; sendChatNotification then takes its timeout branch.
            @Override
            public void onEventMessageUpdated(ChatMessage chatMessage)
            {
                // Debug
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Notification | Chat | onEventMessageUpdated | state=" + chatMessage.getState());

                // If send xms is active and message is outgoing and the state is timeout
                if ((Preferences.getSendAsXms() != ChatValues.SendAsXMS.DO_NOT_SEND_AS_XMS && !chatMessage.getIncoming() && chatMessage.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT))
                {
                    // Handle the timed out outgoing message
                    sendChatNotification(chatMessage);
                }
            }
        });
    }

    /**
     * Send chat notification
     * 
     * @param chatMessage the message
     */

    private void sendChatNotification(ChatMessage chatMessage)
    {
        final Context context = WmcApplication.getContext();
        // Whether the keyguard restricts input is checked several times below; when it does, the
        // current-chat check and some of the preference clauses no longer suppress the
        // notification.
        final KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // If current chat, return
        if (getCurrentChat() != null && getCurrentChat().hashCode() == chatMessage.getPeer().hashCode() && !myKM.inKeyguardRestrictedInputMode())
        {
            // URIs are matched by hashCode; the early return happens only while the keyguard is
            // not restricting input, so a locked device still notifies for the chat that is open.
            return;
        }

        // If timeout is none
        if (chatMessage.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_NONE)
        {
            // Check if we can show notification
            if ((!Preferences.hasNotificationInBackground() && !Utils.isApplicationSentToBackground(context) && !myKM.inKeyguardRestrictedInputMode())
                    || (!Preferences.hasNotificationInForeground() && Utils.isApplicationSentToBackground(context) && !myKM.inKeyguardRestrictedInputMode())
                    || (!Preferences.hasNotificationInBackground() && Utils.isApplicationSentToBackground(context))
                    || (!Preferences.hasNotificationInForeground() && !Utils.isApplicationSentToBackground(context))
                    || !Preferences.hasNotificationChat())
            {
                // With the app in the background, the notification is dropped when
                // hasNotificationInBackground is false, or when hasNotificationInForeground is
                // false and input is not restricted; in the foreground it is dropped when
                // hasNotificationInForeground is false, or when hasNotificationInBackground is
                // false and input is not restricted; a false hasNotificationChat drops it in every
                // case. Example: foreground, foreground preference on, background preference off,
                // keyguard restricting input gives no true clause, so the notification is shown.
                return;
            }

            // Get notification
            BaseNotification notification = getChatMessageNotification(chatMessage);

            // Create and Ticker
            StatusNotificationManager.createNotification(context, notification);

            // Notify the custom notification manager
            CustomNotificationManager.getInstante().onNewChatNotification(notification.getUniqueID(), notification, chatMessage.getTimestamp());
        }
        else if (chatMessage.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT)
        {
            // Fetch capabilities to see if contact is online or offline
            if (ControlManager.getInstance().hasSMS())
            {
                // Peer capabilities are fetched only when ControlManager reports SMS support, and
                // the result arrives later through the listener rather than within this call.
                CapabilitiesManager.getInstance().fetchCapabilities(chatMessage.getPeer(), new ISpecificCapabilitiesListener()
                {
                    @Override
                    public void onCapabilitiesUpdate(final Capabilities capabilities)
                    {
                        if (!capabilities.isOnline())
                        {

                        }
                    }
                });
            }
        }
    }

    /**
     * Get generic message undelivered notification
     * 
     * @param chatMessage the chat
     * @return the generic notification
     */
    public BaseNotification getUndeliveredMessageNotification(ChatMessage chatMessage)
    {
        // Ticker and text come from fixed string resources, so the notification carries no detail
        // from the message itself.
        final String ticker = WmcApplication.getContext().getString(R.string.chat_dialog_title_undelivered);
        final String info = WmcApplication.getContext().getString(R.string.chat_dialog_message_undelivered_generic);
        // The second argument tells the intent builder whether the message used the XMS tech
        // (TECH_XMS).
        final Intent intent = StatusNotificationManager.getChatNotificationIntent(chatMessage.getPeer(), chatMessage.getTech() == ChatMessage.Tech.TECH_XMS);

        // The StatusNotificationID ordinal serves as the unique ID, so every notification built
        // here shares one ID; the ticker doubles as the title, and -1 is passed for the count and
        // for the last argument.
        BaseNotification notification = new Notification(BaseNotification.StatusNotificationID.NOTIFICATION_UNDELIVERED_MESSAGES.ordinal(),
                BaseNotification.StatusNotificationID.NOTIFICATION_UNDELIVERED_MESSAGES, AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon), ticker, ticker, info, -1, intent, -1);

        return notification;
    }

    /**
     * Builds a ChatNotification for a chat message, using the message content as text, a cached
     * contact's display name when one exists, and the contact photo as the big icon when it is not
     * the default avatar.
     */
    public BaseNotification getChatMessageNotification(final ChatMessage chatmessage)
    {
        String info = chatmessage.getContent();
        // The peer's raw username is the fallback title, and it is replaced only when a cached
        // contact is found for that number.
        String contactName = chatmessage.getPeer().getUsername();

        Bitmap mContactPhoto = null;

        // check if there is contact info in the cache
        Set<Contact> cachedContacts = ContactManager.getInstance().getCachedContactsByNumber(chatmessage.getPeer().getUsername());
        // if cache is not empty, get the name from the contact
        if (cachedContacts != null && cachedContacts.size() > 0)
        {

            // When several cached contacts share the number, the one used is whichever the set's
            // iterator yields first, which depends on the set implementation.
            Contact mContact = cachedContacts.iterator().next();

            if (mContact != null)
            {
                contactName = mContact.getDisplayName();
                final ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(mContact.getId(), true, null);
                // Default avatars are skipped, so a contact without a real photo gets no big icon
                // at all.
                if (avatar != null && !avatar.isDefault())
                {
                    mContactPhoto = avatar.getAvatar();
                }

            }
        }
        final String ticker = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_chat_new_message, contactName);
        // The total unread count is narrowed to int for the notification's count argument.
        int notificationCount = (int) StatusNotificationManager.getTotalMessagesUnreadCount();

        Intent intent = StatusNotificationManager.getChatNotificationIntent(chatmessage.getPeer(), (chatmessage.getTech() == ChatMessage.Tech.TECH_XMS));

        // The unique ID is the peer URI's hashCode, so chat notifications for the same peer share
        // one ID; group notifications use the group URI's hashCode instead.
        BaseNotification notification = new ChatNotification(chatmessage.getPeer(), chatmessage.getPeer().hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_IM, AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon), ticker,
                contactName, info, notificationCount, intent, -1);

        int[] largeIconDim = BitmapUtilities.getLargeIconNotificationSize();
        // The photo is scaled only when both large-icon dimensions are positive; otherwise the
        // unscaled bitmap is used, and createScaledBitmap with filtering true smooths the resize.
        if (mContactPhoto != null && (largeIconDim[0] > 0 && largeIconDim[1] > 0))
        {
            mContactPhoto = Bitmap.createScaledBitmap(mContactPhoto, largeIconDim[0], largeIconDim[1], true);
        }
        if (mContactPhoto != null)
        {
            notification.setBigIcon(mContactPhoto);
        }

        return notification;
    }

    /**
     * Indicates if notifications should differentiate between Joyn and non-Joyn contacts
     * 
     * @return Returns true if notifications should differentiate between Joyn and non-Joyn
     *         contacts, otherwise returns false.
     */
    public static boolean shouldNotificationsDifferentiateTech()
    {
        // True only on a non-tablet with integrated messaging inactive; a phone with integrated
        // messaging active, or any tablet, gets false.
        return (!(ControlManager.getInstance().isTablet()) && !(ConfigurationCache.INSTANCE.isIntegratedMessagingActive()));
    }

    /**
     * Subscribe to group chat notifications
     */
    private void subscribeGroupChatNotifications()
    {
        // Event group chat message
        GroupChatAPI.subscribeEventGroupChatMessageUpdated(new GroupChatAPI.EventGroupChatMessageUpdatedCallback()
        {
            // Only incoming messages whose own state is GCM_STATE_DELIVERED raise a notification;
            // every other update is logged and ignored.
            @Override
            public void onEventGroupChatMessageUpdated(final URI gcUri, final GroupChatMessage gcMessage)
            {
                // Debug
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Notification | GroupChat | onEventGroupChatMessageUpdated");

                final Context context = WmcApplication.getContext();

                // If message is incoming and the state is delivered
                if (gcMessage.getIncoming() && gcMessage.getOwnState() == GroupChatMessage.GroupChatMessageState.GCM_STATE_DELIVERED)
                {
                    final KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                    // Check if we can show notification
                    if ((!Preferences.hasNotificationInBackground() && !Utils.isApplicationSentToBackground(context) && !myKM.inKeyguardRestrictedInputMode())
                            || (!Preferences.hasNotificationInForeground() && Utils.isApplicationSentToBackground(context) && !myKM.inKeyguardRestrictedInputMode())
                            || (!Preferences.hasNotificationInBackground() && Utils.isApplicationSentToBackground(context))
                            || (!Preferences.hasNotificationInForeground() && !Utils.isApplicationSentToBackground(context))
                            || !Preferences.hasNotificationGroupChat())
                    {
                        // The same background, foreground and keyguard rule as for single chats
                        // applies, except that the last clause tests hasNotificationGroupChat.
                        return;
                    }

                    // If current chat
                    if (getCurrentChat() != null && getCurrentChat().hashCode() == gcUri.hashCode() && !myKM.inKeyguardRestrictedInputMode())
                    {
                        // Matching is against the group URI's hashCode, so an open group chat
                        // suppresses its own notifications while input is not restricted.
                        return;
                    }

                    // Group info is fetched asynchronously for gcUri, so the notification is built
                    // and posted only when the callback runs; context and gcMessage are captured
                    // as finals for that later use.
                    GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback()
                    {
                        @Override
                        public void onGroupChatInfo(GroupChatInfo gcInfo)
                        {
                            // Set group chat notification
                            final BaseNotification notification = getGroupChatMessageNotification(gcInfo, gcMessage);
                            // Create and Ticker
                            StatusNotificationManager.createNotification(context, notification);
                            // The message timestamp is handed on with the notification's unique
                            // ID, which for group messages is the group URI's hashCode.
                            CustomNotificationManager.getInstante().onNewChatNotification(notification.getUniqueID(), notification, gcMessage.getTimestamp());
                        }
                    }, gcUri);
                }
            }
        });

        // Event group chat updated
        GroupChatAPI.subscribeEventGroupChatUpdated(new GroupChatAPI.EventGroupChatUpdatedCallback()
        {
            // Only updates in GC_STATE_INVITED produce an invitation notification; every other
            // group state change is only logged.
            @Override
            public void onEventGroupChatUpdated(final GroupChatInfo gcInfo)
            {
                // Debug
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Notification | GroupChat | onEventGroupChatUpdated state=" + gcInfo.getState() + ";subject=" + gcInfo.getSubject());

                final Context context = WmcApplication.getContext();

                if (gcInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_INVITED)
                {
                    // GC state is invited
                    KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                    // Check if we can show notification
                    if ((!Preferences.hasNotificationInBackground() && !Utils.isApplicationSentToBackground(context) && !myKM.inKeyguardRestrictedInputMode())
                            || (!Preferences.hasNotificationInForeground() && Utils.isApplicationSentToBackground(context) && !myKM.inKeyguardRestrictedInputMode())
                            || (!Preferences.hasNotificationInBackground() && Utils.isApplicationSentToBackground(context))
                            || (!Preferences.hasNotificationInForeground() && !Utils.isApplicationSentToBackground(context))
                            || !Preferences.hasNotificationGroupChat())
                    {
                        // The same preference and keyguard rule as for group messages applies to
                        // invitations.
                        return;
                    }

                    // If current chat
                    if (getCurrentChat() != null && getCurrentChat().hashCode() == gcInfo.getUri().hashCode() && !myKM.inKeyguardRestrictedInputMode())
                    {
                        // An invitation to the group that is currently open is suppressed unless
                        // the keyguard is restricting input.
                        return;
                    }

                    // Set group chat pending invitation notification
                    BaseNotification notification = getInviteGroupChatMessageNotification(gcInfo);
                    // Create and Ticker
                    StatusNotificationManager.createNotification(context, notification);
                    // Invitations have no message, so null is passed where a timestamp is passed
                    // for messages.
                    CustomNotificationManager.getInstante().onNewChatNotification(notification.getUniqueID(), notification, null);
                }
            }
        });
    }

    /**
     * Get group chat message notification
     */
    private BaseNotification getGroupChatMessageNotification(GroupChatInfo gcInfo, GroupChatMessage gcMessage)
    {
        // The sender's display name is resolved through ContactUtils here and again when the info
        // text is filled in.
        String ticker = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_chat_new_message, ContactUtils.getContactName(gcMessage.getFrom()));
        String info = WmcApplication.getContext().getString(R.string.notification_groupchat_message);
        // An empty or null subject falls back to the generic start-group-chat string, which
        // becomes the notification's title.
        String subject = TextUtils.isEmpty(gcInfo.getSubject()) ? WmcApplication.getContext().getString(R.string.recent_start_group_chat) : gcInfo.getSubject();

        // The resource text is a template: every "[1]" becomes the sender's name and every "[2]"
        // the message text preview, so a template reading "[1]: [2]" yields the name, a colon and
        // the preview.
        info = info.replace("[1]", ContactUtils.getContactName(gcMessage.getFrom())).replace("[2]", new GroupChatMessageEntry(gcMessage).getTextPreview());
        int notificationCount = (int) StatusNotificationManager.getTotalMessagesUnreadCount();

        // Set intent and group chat object
        final URI gcUri = gcInfo.getUri();
        // The intent is built from the full GroupChatInfo, not just the URI, so tapping it can
        // open that group.
        Intent intent = StatusNotificationManager.getGroupChatNotificationIntent(WmcApplication.getContext(), gcInfo);

        // Instantiate the Notification
        BaseNotification notification = new GroupChatNotification(gcInfo, gcUri, gcMessage.getFrom(), gcUri.hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon), ticker, subject, info, notificationCount, intent, -1);

        // The group URI's hashCode is the unique ID, so all messages of one group share a
        // notification ID.
        return notification;
    }

    /**
     * Get invite group chat message notification
     */
    private BaseNotification getInviteGroupChatMessageNotification(GroupChatInfo gcInfo)
    {
        String ticker;

        // TextUtils.isEmpty treats null and the empty string alike, so both select the untitled
        // invitation text.
        if (TextUtils.isEmpty(gcInfo.getSubject()))
        {
            ticker = WmcApplication.getContext().getString(R.string.notification_untitled_groupchat_invite);
        }
        else
        {
            ticker = WmcApplication.getContext().getString(R.string.notification_groupchat_invite, gcInfo.getSubject());
        }

        // The invitation text is reused as the notification body, so ticker and info are
        // identical.
        String info = ticker;
        // The title is always the generic start-group-chat string, even when the group has its own
        // subject.
        String subject = WmcApplication.getContext().getString(R.string.recent_start_group_chat);
        int notificationCount = (int) StatusNotificationManager.getTotalMessagesUnreadCount();

        // Set intent and group chat object
        Intent intent = StatusNotificationManager.getGroupChatNotificationIntent(WmcApplication.getContext(), gcInfo);

        // Instantiate the Notification
        BaseNotification notification = new GroupChatNotification(gcInfo, gcInfo.getUri(), null, gcInfo.getUri().hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon), ticker, subject, info, notificationCount, intent, -1);

        // The sender argument was null because an invitation carries no message sender.
        return notification;
    }

    @Override
    public void getContactPhoto(Activity act, long contactId, ImageView view)
    {
        // Loading is delegated to ContactUtils with the given activity and view.
        ContactUtils.loadContactPhoto(act, contactId, view);
    }

    @Override
    public Contact getContactInfo(String contactNumber)
    {
        // Only the contact cache is consulted, through ContactUtils.getCachedContact.
        return ContactUtils.getCachedContact(contactNumber);
    }

    @Override
    public int getHistoryFilter(boolean getParticipant)
    {
        // Starting from zero, each enabled feature ORs in its Entry flags, so 0 is returned when
        // nothing is enabled. Example: VOIP unavailable, send_message and group_chat_enabled on,
        // getParticipant false gives ENTRY_CHAT | ENTRY_GROUP_CHAT | ENTRY_GROUP_CHAT_INFO.
        int historyFilter = 0;

        if (SelfCapabilities.isVOIPAvailable())
        {
            // VOIP availability enables call, image share and video share entries together.
            historyFilter |= Entry.ENTRY_CALL | Entry.ENTRY_IMAGE_SHARE | Entry.ENTRY_VIDEO_SHARE;
        }

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "send_message"))
        {
            historyFilter |= Entry.ENTRY_CHAT;
        }

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "file_transfer_enabled") || ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "file_transfer_o_mms"))
        {
            // Either of the two file transfer module flags is enough to include file transfer
            // entries.
            historyFilter |= Entry.ENTRY_FILE_TRANSFER;
        }

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "group_chat_enabled"))
        {
            historyFilter |= Entry.ENTRY_GROUP_CHAT;

            if (getParticipant)
            {
                // Participant entries are added only when group chat is enabled and the caller
                // asks for them.
                historyFilter |= Entry.ENTRY_PARTICIPANTS;
            }

            historyFilter |= Entry.ENTRY_GROUP_CHAT_INFO;
        }

        if (!ModuleManager.getInstance().isStringArgumentEnabled("Recent", "share_location", ChatUtils.ShareFilter.modeAsString(ChatUtils.ShareFilter.SHARE_NONE)) || !ModuleManager.getInstance().isStringArgumentEnabled("Recent", "share_current_location", ChatUtils.ShareFilter.modeAsString(ChatUtils.ShareFilter.SHARE_NONE)))
        {
            // Location entries, both single and group, are added unless both share_location and
            // share_current_location pass isStringArgumentEnabled against the SHARE_NONE mode
            // string.
            historyFilter |= Entry.ENTRY_LOCATION | Entry.ENTRY_GROUP_LOCATION;
        }

        return historyFilter;
    }

    @Override
    public String getGroupChatSubject(final String subject)
    {
        // Null or empty subjects map to the generic start-group-chat string; any other subject is
        // returned unchanged.
        return TextUtils.isEmpty(subject) ? WmcApplication.getContext().getString(R.string.recent_start_group_chat) : subject;
    }

    @Override
    public String getGroupChatSubject(final GroupChatMessageListEntry gcInfo)
    {
        // Same fallback as the string overload, applied to the entry's own subject.
        return TextUtils.isEmpty(gcInfo.getSubject()) ? WmcApplication.getContext().getString(R.string.recent_start_group_chat) : gcInfo.getSubject();
    }

    @Override
    public CharSequence getParticipantsList(final GroupChatInfo gcInfo)
    {
        List<GroupChatParticipantContact> participants = new ArrayList<GroupChatParticipantContact>();

        // Get participants to a list
        for (GroupChatParticipant participant : gcInfo.getParticipants())
        {
            // Get contact info
            Contact info = getContactInfo(participant.getUri().getUsername());
            // Each participant is paired with the cached contact for its username, so the later
            // sort can use contact data through GroupChatParticipantContact.
            participants.add(new GroupChatParticipantContact(participant, info));
        }

        // Sort list
        Collections.sort(participants);

        // Iterate sorted list
        Iterator<GroupChatParticipantContact> participantsIterator = participants.iterator();
        // The list was sorted by GroupChatParticipantContact's natural ordering before this point,
        // so names are appended in that order.
        SpannableStringBuilder sb = new SpannableStringBuilder();

        while (participantsIterator.hasNext())
        {
            GroupChatParticipantContact participantContact = participantsIterator.next();
            GroupChatParticipant participant = participantContact.getGcParticipant();
            String userAlias = participant.getUri().getAlias();
            // Only the first segment of the participant's name is displayed.
            String[] names = ContactUtils.getSegmentedContactName(participant.getUri());

            // Names taken from the alias are shown in italic
            if ((userAlias != null) && (userAlias.equals(names[0])))
            {
                // A name that equals the URI alias came from the alias rather than a stored
                // contact, which is why it is set in italic.
                sb.append(Utils.setTextStyleItalic(names[0]));
            }
            else
            {
                sb.append(names[0]);
            }

            // Add token
            if (participantsIterator.hasNext())
            {
                // The separator is added only while another participant follows, so three
                // participants give "A, B, C" with no trailing comma, and an empty group gives
                // empty text.
                sb.append(", ");
            }
        }

        // TextUtils.concat returns the builder's content as a CharSequence, keeping the italic
        // spans set above.
        return TextUtils.concat(sb);
    }

    /**
     * Bind chat related settings
     */
    private void bindSettings()
    {
        // Chat
        SettingsManager.getInstance().bindSetting("setting_notification_displayed_chat");
        // Each key is bound in turn on the shared SettingsManager; the constructor is the only
        // caller, so a new chat setting needs its key added here to be bound.
        SettingsManager.getInstance().bindSetting("setting_mms_auto_retrieve");
        SettingsManager.getInstance().bindSetting("setting_roaming_mms_auto_retrieve");
        SettingsManager.getInstance().bindSetting("setting_email_logs");
        SettingsManager.getInstance().bindSetting("setting_send_as_xms");
        SettingsManager.getInstance().bindSetting("setting_synchronize_sms");
        SettingsManager.getInstance().bindSetting("mms_apn_manual_config");
        SettingsManager.getInstance().bindSetting("mms_apn_mmsc_address");
        SettingsManager.getInstance().bindSetting("mms_apn_mms_proxy");
        SettingsManager.getInstance().bindSetting("mms_apn_mms_port");
        SettingsManager.getInstance().bindSetting("setting_multiline_input");

        SettingsManager.getInstance().bindSetting("setting_sms_delivery_report_req");
        SettingsManager.getInstance().bindSetting("setting_mms_delivery_report_req");

        SettingsManager.getInstance().bindSetting("setting_mms_read_report_req");
        SettingsManager.getInstance().bindSetting("setting_mms_read_report_res");
        SettingsManager.getInstance().bindSetting("setting_sms_inputmode");
    }
}
