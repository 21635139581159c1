package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * The message entry object.
 */
public abstract class MessageEntry {

    // entry type value of group chat messages
    private static final int ENTRY_GROUP_CHAT = 8;

    protected String TAG = "MessageEntry";
    /**
     * Index 0 holds the newest entry and the last index the oldest; canConcatenate and compareTo
     * both rely on this order.
     */
    protected List<Entry> mMessages;

    /**
     * Ordinals are used as adapter view types, and MessageEntryBuilder.getMessageTypesCount
     * reports values().length as the type count, so reordering constants changes every view type
     * id.
     */
    public enum MESSAGE_ENTRY_TYPE {
        MESSAGE_ENTRY_CALL_INCOMING,
        MESSAGE_ENTRY_CALL_OUTGOING,
        MESSAGE_ENTRY_CHAT_SINGLE_INCOMING,
        MESSAGE_ENTRY_CHAT_SINGLE_OUTGOING,
        MESSAGE_ENTRY_CHAT_GROUP_INCOMING,
        MESSAGE_ENTRY_CHAT_GROUP_OUTGOING,
        MESSAGE_ENTRY_FILE_TRANSFER_INCOMING,
        MESSAGE_ENTRY_FILE_TRANSFER_OUTGOING,
        MESSAGE_ENTRY_LOCATION_INCOMING,
        MESSAGE_ENTRY_LOCATION_OUTGOING,
        MESSAGE_ENTRY_VCARD_INCOMING,
        MESSAGE_ENTRY_VCARD_OUTGOING,
        MESSAGE_ENTRY_SEPARATOR,
        MESSAGE_ENTRY_IS_TYPING,
        MESSAGE_ENTRY_LOAD_MORE,
        MESSAGE_ENTRY_PARTICIPANT,
        MESSAGE_ENTRY_GROUP_FILE_TRANSFER_INCOMING,
        MESSAGE_ENTRY_GROUP_FILE_TRANSFER_OUTGOING,
        MESSAGE_ENTRY_IMAGE_SHARE_INCOMING,
        MESSAGE_ENTRY_IMAGE_SHARE_OUTGOING,
        MESSAGE_ENTRY_VIDEO_SHARE_INCOMING,
        MESSAGE_ENTRY_VIDEO_SHARE_OUTGOING,
        MESSAGE_ENTRY_GROUP_LOCATION_INCOMING,
        MESSAGE_ENTRY_GROUP_LOCATION_OUTGOING,
        MESSAGE_ENTRY_UNKNOWN,
        MESSAGE_ENTRY_GROUP_VCARD_INCOMING,
        MESSAGE_ENTRY_GROUP_VCARD_OUTGOING;
    }

    /**
     * Group chat delivery notification options.
     */
    protected enum GroupChatNoDeliveryNotifications {
        BALLOON_ICON,
        NOTIFICATION_BAR;
    }

    /**
     * Default constructor.
     */
    public MessageEntry() {

    }

    /**
     * Constructor with a single message.
     *
     * @param message the message
     */
    public MessageEntry(Entry message) {
        // A copy-on-write list lets iterators keep working over a snapshot while messages are
        // added or removed, without ConcurrentModificationException.
        mMessages = new CopyOnWriteArrayList<>();
        mMessages.add(message);
    }

    /**
     * Constructor with a list of messages.
     *
     * @param messages the messages list
     */
    public MessageEntry(List<Entry> messages) {
        // The caller's list is stored as given, so later changes to it show up here. With the
        // default constructor mMessages stays null; addMessage and compareTo need a list set
        // first.
        mMessages = messages;
    }

    /** Abstract methods */
    public abstract View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter);

    public abstract int getViewType();

    /**
     * Retrieves the messages list.
     */
    public List<Entry> getMessages() {
        return mMessages;
    }

    /**
     * Returns 0 both when no list is set and when it is empty.
     */
    public int getMessagesCount() {
        if ((mMessages == null) || mMessages.isEmpty()) {
            return 0;
        }
        return (mMessages.size());
    }

    /**
     * Sets the messages for a MessageEntry.
     *
     * @param messages a messages list
     */
    public void setMessages(List<Entry> messages) {
        mMessages = messages;
    }

    /**
     * Removes a message from the list.
     *
     * @param id the message position
     */
    public void removeMessage(int id) {
        // id is a list position; negative or out-of-range positions are ignored instead of
        // throwing.
        int size = getMessagesCount();
        if ((id >= 0) && (id < size)) {
            mMessages.remove(id);
        }
    }

    /**
     * Adds a message to the list.
     *
     * @param message the message
     */
    public void addMessage(Entry message) {
        // add the message to the list
        mMessages.add(message);
    }

    /**
     * Checks if current message can be stacked at this message entry.
     *
     * @param message the message
     * @return true, if can concatenate the message, false otherwise
     */
    public boolean canConcatenate(Entry message) {
        // Only the newest entry (index 0) is compared with the candidate, so an entry stacks only
        // onto the head of the group.
        boolean ret = false;
        // check if container has at least 1 message
        if ((mMessages != null) && !mMessages.isEmpty()) {
            // save the last message from the container (for time comparisson)
            Entry currentLastMessage = mMessages.get(0);

            // Incoming group, incoming single and outgoing are checked independently, and any one
            // passing allows stacking. The window is minutes converted to milliseconds, e.g. 2
            // minutes gives 2 * 60 * 1000 = 120000 ms.
            boolean validHourRangeGroupChat = false;
            boolean validHourRangeSingleChatIncoming = false;
            boolean validHourRangeSingleChatOutgoing = false;

            // Check in settings for range in minutes of message stacking
            int hourRangeMinutes = ModuleManager.getInstance().getIntArgument("Recent", "chat_stacking_time_range");

            // Group chat
            if (message.getType() == ENTRY_GROUP_CHAT) {
                // Check if last message and new message are from the same sender
                if (currentLastMessage.isIncoming() == message.isIncoming() && message.isIncoming() &&
                        (currentLastMessage.getType() == message.getType()) && message.getPeer().getUsername().equals(currentLastMessage.getPeer().getUsername())
                        && (Utils.isHourRange(message.getTimestamp(), currentLastMessage.getTimestamp(), (hourRangeMinutes * 60 * 1000)))) {
                    validHourRangeGroupChat = true;
                }
            } else { // Single chat

                // Single chat - Check if last message and new message are from the same sender

                if ((currentLastMessage.isIncoming() == message.isIncoming())
                        && // same sender (incoming)
                        message.isIncoming() &&
                        (currentLastMessage.getType() == message.getType()) && // same type
                        (((ChatMessageEntry) currentLastMessage).getData().getTech() == ((ChatMessageEntry) message).getData()
                                .getTech()) && // same tech
                        (Utils.isHourRange(message.getTimestamp(), currentLastMessage.getTimestamp(), (hourRangeMinutes * 60 * 1000)))) { // range
                    // time
                    validHourRangeSingleChatIncoming = true;
                }
            }

            // All outgoing messages, stamp on same logic as incoming

            if ((!currentLastMessage.isIncoming() == !message.isIncoming()) && // same sender
                    // (outgoing)
                    !message.isIncoming() && currentLastMessage.getType() == message.getType() && // same type
                    (Utils.isHourRange(message.getTimestamp(), currentLastMessage.getTimestamp(), (hourRangeMinutes * 60 * 1000)))) { // range
                // time
                validHourRangeSingleChatOutgoing = true;
            }

            // Outgoing messages also need matching delivery state. Since && binds tighter than ||,
            // IM stacks only when both are displayed with the same tech, and XMS only when both
            // are delivered with the same tech. Any other tech passes this check unchanged.
            if (validHourRangeSingleChatOutgoing) {
                InstantMessageWrapper newInstantMessage;
                InstantMessageWrapper currentInstantMessage;

                // Group entries must be GroupChatMessageEntry and all others ChatMessageEntry, or
                // these casts throw.
                if (message.getType() == ENTRY_GROUP_CHAT) {
                    GroupChatMessage chatMessage = ((GroupChatMessageEntry) message).getData();
                    newInstantMessage = new InstantMessageWrapper(chatMessage);

                    GroupChatMessage chatMessageLast = ((GroupChatMessageEntry) currentLastMessage).getData();
                    currentInstantMessage = new InstantMessageWrapper(chatMessageLast);
                } else {
                    ChatMessage chatMessage = ((ChatMessageEntry) message).getData();
                    newInstantMessage = new InstantMessageWrapper(chatMessage);

                    ChatMessage chatMessageLast = ((ChatMessageEntry) currentLastMessage).getData();
                    currentInstantMessage = new InstantMessageWrapper(chatMessageLast);
                }

                // Compare delivery status

                // Read only in IM or Delivered only in XMS
                if ((newInstantMessage.getState() != InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED
                        || newInstantMessage.getState() != currentInstantMessage.getState()
                        || newInstantMessage.getTech() != currentInstantMessage.getTech())
                        && newInstantMessage.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_IM ||
                        (newInstantMessage.getState() != InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED
                                || newInstantMessage.getState() != currentInstantMessage.getState()
                                || newInstantMessage.getTech() != currentInstantMessage.getTech())
                                && newInstantMessage.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_XMS) {
                    validHourRangeSingleChatOutgoing = false;
                }

                // No Tech not stack
                if (newInstantMessage.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_NONE) {
                    validHourRangeSingleChatOutgoing = false;
                }

                // Outgoing group chat messages never stack, whatever the checks above decided.
                if (message.getType() == ENTRY_GROUP_CHAT) {
                    validHourRangeSingleChatOutgoing = false;
                }

            }

            // An empty or unset list always gives false.
            ret = validHourRangeGroupChat || validHourRangeSingleChatIncoming || validHourRangeSingleChatOutgoing;
        }

        return ret;
    }

    /**
     * Method responsible for comparing two Entry objects.
     *
     * @param newMessage the new message
     * @return comparison result <br/>
     * <code>0</code> - entry to be added is within this entry's range<br/>
     * <code>1</code> - entry to be added is newer<br/>
     * <code>-1</code> - entry to be added is older<br/>
     * <code>-2</code> - invalid condition
     */
    public int compareTo(Entry newMessage) {
        // The list must be non-empty, because both ends are read directly.
        int result = 0;

        // get the first(most current) and last(oldest) from the list
        Entry oldestEntry = mMessages.get(mMessages.size() - 1);
        Entry currentEntry = mMessages.get(0);

        // compare using date (first section) or historyOrder value (last section)
        if ((newMessage.getHistoryOrder() == oldestEntry.getHistoryOrder()) || (newMessage.getHistoryOrder() == currentEntry.getHistoryOrder())) {
            // If the new order equals either end's order, timestamps decide. Both comparisons are
            // strict, so a timestamp equal to either end reaches the -2 branch.
            if (newMessage.getHistoryTimestamp().after(oldestEntry.getHistoryTimestamp())
                    && newMessage.getHistoryTimestamp().before(currentEntry.getHistoryTimestamp())) {
                result = 0;
            } else if (newMessage.getHistoryTimestamp().before(oldestEntry.getHistoryTimestamp())) {
                result = -1;
            } else if (newMessage.getHistoryTimestamp().after(currentEntry.getHistoryTimestamp())) {
                result = 1;
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MessageEntry", "Invalid condition new message=" + newMessage.getHistoryTimestamp() + ";older="
                        + oldestEntry.getHistoryTimestamp() + ";newer=" + currentEntry.getHistoryTimestamp());
                result = -2;
            }
        } else if (newMessage.getHistoryOrder() > oldestEntry.getHistoryOrder() && newMessage.getHistoryOrder() < currentEntry.getHistoryOrder()) {
            // Example: with oldest order 10 and newest 20, order 15 gives 0, 5 gives -1 and 25
            // gives 1.
            result = 0;
        } else if (newMessage.getHistoryOrder() < oldestEntry.getHistoryOrder()) {
            result = -1;
        } else if (newMessage.getHistoryOrder() > currentEntry.getHistoryOrder()) {
            result = 1;
        } else {
            // This is reached only when the oldest order is above the newest, e.g. oldest 20,
            // newest 10, new 15.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MessageEntry", "Invalid condition new message=" + newMessage.getHistoryTimestamp() + ";older="
                    + oldestEntry.getHistoryTimestamp() + ";newer=" + currentEntry.getHistoryTimestamp());
            result = -2;
        }

        return result;
    }

    /**
     * Generic method for handling multiple selection.
     *
     * @param chatFragment message's ChatFragment required for handling user operations
     * @param position     row position required for retrieving corresponding response item
     */
    public View.OnClickListener clickListener(final BaseChatFragment chatFragment, final int position) {
        // The entry is looked up by position at click time through the current page adapter.
        // Outside multi-delete mode a click does nothing.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle multiple selection if active
                if (chatFragment.isDeleteMultipleActive()) {
                    MessageEntry currentPageEntry = chatFragment.getCurrentPageAdapter().getItem(position);
                    chatFragment.toggleElements(currentPageEntry, null);
                }
            }
        };
    }

    /**
     * Generic method for handling long clicks on the view
     *
     * @param chatFragment the chat fragment
     * @param position     the position
     * @param view         the view
     */
    public View.OnLongClickListener longClickListener(final BaseChatFragment chatFragment, final int position, final View view) {
        // -1 stands for no subposition.
        return longClickListener(chatFragment, position, -1, view);
    }

    /**
     * Generic method for handling long clicks on the view
     *
     * @param chatFragment the chat fragment
     * @param position     the position
     * @param subposition  the subposition
     * @param view         the view
     */
    public View.OnLongClickListener longClickListener(final BaseChatFragment chatFragment, final int position, final int subposition, final View view) {
        // Returning true consumes the long press, so no click is delivered after it. Every
        // subclass passes MESSAGE_ENTRY_UNKNOWN as the type here.
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatFragment.showLongClickDialog(position, subposition, view, MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_UNKNOWN);
                return true;
            }
        };
    }

    /**
     * Verifies if the current message was received by the local user or not.
     *
     * @return true if received by local user
     */
    protected boolean getIncoming() {
        // The direction comes from the newest entry only; with no messages the entry counts as
        // outgoing.
        if ((mMessages != null) && (mMessages.size() > 0)) {
            return mMessages.get(0).isIncoming();
        }
        return false;
    }

    /**
     * Sets the correct status icon according to the given message status.
     *
     * @param status the text view to display the corresponded state
     * @param state  the new state
     * @param isSMS  if state it is for a sms or not
     */
    protected void setMessageStatus(TextView status, InstantMessageWrapper.InstantMessageWrapperState state, boolean isSMS) {
        // Icons go in the top drawable slot. Only delivered and displayed have separate SMS icons.
        // Any other state clears all drawables with 0.
        switch (state) {
            case STATE_SENT:
                status.setCompoundDrawablesWithIntrinsicBounds(0, AbstractFragActivity.getAttributeId(R.attr.imageViewChatSentIcon), 0, 0);
                break;
            case STATE_DELIVERED:
                status.setCompoundDrawablesWithIntrinsicBounds(0,
                        AbstractFragActivity.getAttributeId(isSMS ? R.attr.imageViewSmsDeliveredIcon : R.attr.imageViewChatDeliveredIcon), 0, 0);
                break;
            case STATE_DISPLAYED:
                status.setCompoundDrawablesWithIntrinsicBounds(0,
                        AbstractFragActivity.getAttributeId(isSMS ? R.attr.imageViewSmsReadIcon : R.attr.imageViewChatReadIcon), 0, 0);
                break;
            case STATE_FAILED:
                status.setCompoundDrawablesWithIntrinsicBounds(0, AbstractFragActivity.getAttributeId(R.attr.imageViewChatErrorIcon), 0, 0);
                break;
            case STATE_NO_DELIVERY_NOTIFICATIONS:
                status.setCompoundDrawablesWithIntrinsicBounds(0, AbstractFragActivity.getAttributeId(R.attr.chatDeliveryNotificationUnavailable), 0, 0);
                break;
            default:
                status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
        }
    }

    /**
     * Sets the select state for the check box view corresponding to this message.
     *
     * @param chatFragment the chat fragment
     * @param rowView      the row view for the message
     * @param position     the position
     * @param chatAdapter  the chat adapter
     */
    public void setSelected(BaseChatFragment chatFragment, View rowView, final int position, ChatAdapter chatAdapter) {
        // get check box object from layout
        CheckBox cbCheck = (CheckBox) rowView.findViewById(R.id.cb_check_message);
        // GONE rather than INVISIBLE, so the checkbox takes no space outside multi-delete mode.
        cbCheck.setVisibility(chatFragment.isDeleteMultipleActive() ? View.VISIBLE : View.GONE);
        // set selected state

        cbCheck.setChecked(chatFragment.isMessageSelected(chatAdapter.getItem(position)));
    }

    /**
     * Flag which identifies if this object is a real message entry.
     */
    public boolean isMessage() {
        // Defaults to true for every entry that does not override it.
        return true;
    }
}
