/*
 * Holds the rows of one chat conversation and builds their views for an Android list. Each row is
 * a MessageEntry holding one or more Entry items, or a helper row such as a date separator, "load
 * more" or typing row. Callers on any thread use the updateOrAdd methods, which move to the UI
 * thread, look for an existing entry with findMessage by id and type, then either replace it or
 * scan from the end with compareTo to pick an insertion index. addMessageEntryAt inserts the row
 * and reruns addSeparators. getView reports incoming rows as displayed on a worker thread, or
 * queues them until the fragment is visible and focused.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ImageShareAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ParticipantsEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.VideoShareEntry;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryBottomSeparator;
import com.calmetra.wmc.chats.object.MessageEntryBuilder;
import com.calmetra.wmc.chats.object.MessageEntryGroupChat;
import com.calmetra.wmc.chats.object.MessageEntryIsTyping;
import com.calmetra.wmc.chats.object.MessageEntryParticipant;
import com.calmetra.wmc.chats.object.MessageEntrySeparator;
import com.calmetra.wmc.chats.object.MessageLoadMore;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * Class Used as an adapter to inflate and update the message list.
 */

public class ChatAdapter extends BaseAdapter
{
    /********************************************************************************************
     * VARIABLES
     ********************************************************************************************/
    private static final String TAG = "ChatAdapter";
    /**
     * Set to true when an incoming entry that is not yet displayed reaches one of the updateOrAdd
     * methods. The OR keeps it true until a caller resets it through setChanged.
     */
    private boolean mChanged = false;
    /**
     * Snapshot of the rows taken by desconcatenateMessages, so it can split rows while the live
     * list changes under it.
     */
    private List<MessageEntry> mConversationMessagesCopy = null;
    /**
     * Gates every merge of adjacent rows in this class. desconcatenateMessages sets it to false
     * and concatenateMessages sets it back to true.
     */
    private Boolean canConcatenate = true;
    private int mTotalMessageEntries = 0;

    /** A reference to the activity */
    protected Activity mChatActivity;

    /** Layout Inflater used to inflate messages */
    protected final LayoutInflater mInflater;

    /** Array containing all messages */
    private List<MessageEntry> mConversationMessages;

    /**
     * Fragment the adapter relies on for visibility and focus, the history-loading state and its
     * pending queue, the ListView, scrolling, and rebuilding entries.
     */
    protected ChatInnerFragment mChatFragment;

    /**
     * Rows whose displayed notification waits for the fragment to be visible and focused. Being
     * copy-on-write, getView can add to it while sendPendingDeliveryNotification iterates a
     * snapshot.
     */
    private List<MessageEntry> mPendingDelivery;

    /********************************************************************************************
     * PUBLIC METHODS
     ********************************************************************************************/

    public ChatAdapter(Activity chatActivity, List<MessageEntry> conversationMessages, ChatInnerFragment chatFragment)
    {
        // The list is not copied. The adapter edits the caller's list in place, and setMessages
        // later swaps in another list.
        mChatActivity = chatActivity;
        mInflater = LayoutInflater.from(mChatActivity);
        mConversationMessages = conversationMessages;
        mChatFragment = chatFragment;
        mPendingDelivery = new CopyOnWriteArrayList<>();
    }

    /**
     * Reports whether an incoming undisplayed entry has arrived since the flag was last cleared
     * with setChanged(false).
     */
    public boolean hasChanged()
    {
        return mChanged;
    }

    public void setChanged(boolean changed)
    {
        mChanged = changed;
    }

    @Override
    public int getCount()
    {
        // Counts every row, helper rows included, so separators, load-more and typing rows each
        // take a list position.
        return mConversationMessages.size();
    }

    /**
     * Returns true as soon as one row has a view type other than separator, typing, load-more or
     * participant. Helper rows alone give false, and so does an empty list.
     */
    public boolean chatHasMessages()
    {
        for (MessageEntry message : mConversationMessages)
        {
            int messageType = message.getViewType();
            // View types are compared with MESSAGE_ENTRY_TYPE ordinals. A bottom separator, which
            // isRawMessage excludes, is not excluded here.
            if (messageType != MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_SEPARATOR.ordinal() &&
                messageType != MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_IS_TYPING.ordinal() &&
                messageType != MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOAD_MORE.ordinal() &&
                messageType != MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_PARTICIPANT.ordinal())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public MessageEntry getItem(int position)
    {
        // Positions at or past the end give null instead of throwing. A negative position is not
        // guarded.
        return mConversationMessages.size() > position ? mConversationMessages.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Failures here are logged, never thrown, so the list always gets an id back. Rows without
        // entries, such as separators, report 0.
        try
        {
            if (mConversationMessages.size() > position)
            {
                MessageEntry entry = mConversationMessages.get(position);
                if (entry != null && entry.getMessagesCount() > 0)
                {
                    // The id of the row's first entry stands for the whole row, even when several
                    // entries were merged into it.
                    Entry e = entry.getMessages().get(0);
                    return e != null ? e.getId() : 0;
                }
            }
        }
        catch (Exception e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.toString(), e);
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Only the first entry decides whether the row counts as incoming.
        // sendDeliveryNotification still checks every entry of the row one by one.
        MessageEntry message = getItem(position);
        if (message != null && message.getMessages() != null)
        {
            Entry chatMessage = message.getMessages().get(0);
            if (chatMessage.isIncoming())
            {
                // A row is reported at once only while the adapter is visible and the fragment has
                // focus. Otherwise it waits in mPendingDelivery until
                // sendPendingDeliveryNotification runs.
                if (mChatFragment.isVisibleAdapter() && mChatFragment.getFragmentHasFocus())
                {
                    // Send the message display notification to the core
                    sendDeliveryNotification(message);
                }
                else
                {
                    // getView runs on every bind, so the same row can be queued more than once.
                    // The per-entry displayed checks in sendDeliveryNotification decide whether
                    // the API is called again.
                    mPendingDelivery.add(message);
                }
            }
        }
        // The row draws itself. The view type from getItemViewType lets it reuse a recycled
        // convertView of the same kind.
        return message.getView(position, convertView, parent, mInflater, this);
    }

    /**
     * Empties the caller's list in place and refreshes the view. The typing and separator rows are
     * removed too.
     */
    public void clear()
    {
        if (mConversationMessages != null)
        {
            mConversationMessages.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Flushes the rows queued by getView, each on its own worker thread, then empties the queue.
     */
    public void sendPendingDeliveryNotification()
    {
        for (MessageEntry entry : mPendingDelivery)
        {
            sendDeliveryNotification(entry);
        }
        mPendingDelivery.clear();
    }

    private void sendDeliveryNotification(final MessageEntry message)
    {
        // Each call starts a new thread, so core API calls and their logging stay off the UI
        // thread. The row's entries are read from that thread while the UI thread may still change
        // the row.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for (Entry m : message.getMessages())
                {
                    // Outgoing entries inside a merged row are skipped. Only incoming ones are
                    // marked displayed.
                    if (!m.isIncoming())
                    {
                        continue;
                    }

                    switch (m.getType())
                    {
                        // Call
                        case Entry.ENTRY_CALL:
                        {
                            Call call = ((CallEntry) m).getData();
                            // Call entries are only marked through CallUtils. No local flag is
                            // changed here, so a later pass asks getDisplayed again.
                            if (!call.getDisplayed())
                            {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setCallDisplayed(" + m.getId() + ") - " + m.getTextPreview());
                                CallUtils.ChatUtils.setCallDisplayed(m.getId());
                            }
                            continue;
                        }

                        // Chat message
                        case Entry.ENTRY_CHAT:
                        {
                            ChatMessage im = ((ChatMessageEntry) m).getData();
                            if (!im.getDisplayed())
                            {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendMessageDisplayNotification(" + m.getId() + ") - " + m.getTextPreview());
                                ChatAPI.setMessageDisplayed(m.getId());
                                // The local state is set as well, so later passes over the same
                                // row skip the API call.
                                im.setState(ChatMessage.State.STATE_DISPLAYED);
                            }
                            continue;
                        }

                        // Group chat message
                        case Entry.ENTRY_GROUP_CHAT:
                        {
                            GroupChatMessage gim = ((GroupChatMessageEntry) m).getData();
                            if (!gim.getDisplayed())
                            {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendMessageDisplayNotification(" + m.getId() + ") - " + m.getTextPreview());
                                GroupChatAPI.setMessageDisplayed(gim.getId());
                                gim.setOwnState(GroupChatMessage.GroupChatMessageState.GCM_STATE_DISPLAYED);
                            }
                            continue;
                        }

                        // File transfer
                        case Entry.ENTRY_FILE_TRANSFER:
                        {
                            FileTransferInfo ft = ((FileTransferEntry) m).getData();
                            // Transfers to a group chat URI, and any vCard file, are marked
                            // displayed whatever their tech or state. No read report is sent for
                            // them.
                            if (GroupChatUtils.isGroupChatURI(ft.getPeer()) ||
                                MimeTypeUtils.isVCardType(ft.getFilePath()))
                            {
                                if (!ft.isDisplayed())
                                {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setFileTransferDisplayed(" + m.getId() + ") - " + m.getTextPreview());
                                    FileTransferAPI.setFileTransferDisplayed(ft.getId());
                                    ft.setDisplayed(true);
                                }
                            }
                            else if (!ft.isDisplayed())
                            {
                                // An XMS transfer that is not yet transferred, failed or expired
                                // ends the whole thread at once. Later entries in the row are not
                                // processed on this pass, and are only retried when the row is
                                // shown again.
                                if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS &&
                                    ft.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRED &&
                                    ft.getState() != FileTransferInfo.State.FT_STATE_FAILED &&
                                    ft.getState() != FileTransferInfo.State.FT_STATE_EXPIRED)
                                {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendMessageDisplayNotification(" + m.getId()
                                            + ") - Ignore entry, not in final state. CurState:" + ft.getState());
                                    // Stop processing the remaining entries
                                    return;
                                }
                                else
                                {
                                    // Here the local displayed flag is set as well. A transfer
                                    // using the MMS technology also sends a read report to the
                                    // peer's original address.
                                    FileTransferAPI.setFileTransferDisplayed(m.getId());
                                    ft.setDisplayed(true);
                                    if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS)
                                    {
                                        // Uses the transfer's handler data and the peer's
                                        // original, unnormalised address string.
                                        MmsModule.sendMmsReadReport(ft.getHandlerData(), ft.getPeer().getOriginalString());
                                    }
                                }
                            }

                            continue;
                        }

                        // Image share
                        case Entry.ENTRY_IMAGE_SHARE:
                        {
                            FileTransferInfo imageShare = ((FileTransferEntry) m).getData();
                            // As with calls and locations, only the API is called here. The local
                            // displayed flag is not changed.
                            if (!imageShare.isDisplayed())
                            {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setImageShareDisplayed(" + m.getId() + ") - " + m.getTextPreview());
                                ImageShareAPI.setImageShareDisplayed(m.getId());
                            }
                            continue;
                        }

                        // Location share
                        case Entry.ENTRY_LOCATION:
                        {
                            Location location = ((LocationEntry) m).getData();
                            if (!location.isDisplayed())
                            {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setLocationShareDisplayed(" + m.getId() + ") - " + m.getTextPreview());
                                GeolocationAPI.setLocationShareDisplayed(m.getId());
                            }
                            continue;
                        }

                        default:
                            continue;
                    }
                }
            }
        }).start();
    }

    public void openLocation(BaseChatFragment baseChatFragment, Location location, String contactName)
    {
        String searchLabel = contactName;
        // TextUtils.isEmpty covers null and "". The trim check also rejects a label made only of
        // spaces, for example "   ", which falls back to contactName.
        if (!TextUtils.isEmpty(location.getLocationLabel()) && location.getLocationLabel().trim().length() > 0)
        {
            searchLabel = location.getLocationLabel();
        }

        if (baseChatFragment != null)
        {
            // Started through the fragment with request code 27, so the result is delivered to
            // that fragment. Without a fragment the activity starts the intent with no result
            // expected.
            baseChatFragment.startActivityForResult(IntentCreator.Location.openLocation(mChatActivity, searchLabel, location), 27);
        }
        else
        {
            mChatActivity.startActivity(IntentCreator.Location.openLocation(mChatActivity, searchLabel, location));
        }
    }

    public void openLocation(Location location, String contactName)
    {
        // Same label rule as the fragment variant. This variant always starts the intent from the
        // activity and expects no result.
        String searchLabel = contactName;
        if (!TextUtils.isEmpty(location.getLocationLabel()) && location.getLocationLabel().trim().length() > 0)
        {
            searchLabel = location.getLocationLabel();
        }
        mChatActivity.startActivity(IntentCreator.Location.openLocation(mChatActivity, searchLabel, location));
    }

    /**
     * Sums the entries of the content rows only. Bottom separators, typing rows, separators and
     * load-more rows are left out, even though some of them may hold entries.
     */
    public int getRawMessagesCount()
    {
        int count = 0;
        for (MessageEntry m : mConversationMessages)
        {
            if (isRawMessage(m))
            {
                count += m.getMessagesCount();
            }
        }
        return count;
    }

    private boolean isRawMessage(MessageEntry m)
    {
        // Helper rows are excluded by class. Participant and group chat rows still count as raw.
        return !(m instanceof MessageEntryBottomSeparator) && !(m instanceof MessageEntryIsTyping) &&
               !(m instanceof MessageEntrySeparator) && !(m instanceof MessageLoadMore);
    }

    /**
     * Replaces the whole conversation on the UI thread. The list is modified in place and becomes
     * the adapter's own list, since addSeparators returns the list it is given.
     */
    public void setMessages(final CopyOnWriteArrayList<MessageEntry> messages)
    {
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The first message should always have a separator and a date
                if (messages.size() > 0)
                {
                    // The separator gets the label and the midnight date of the first row's first
                    // entry.
                    messages.add(0, new MessageEntrySeparator(getSeparatorTimestamp(messages.get(0)),
                            getSeparatorDateTimestamp(messages.get(0))));
                }

                // Separators between rows whose timestamps differ are added before the typing row
                // is appended, so no separator lands after it.
                mConversationMessages = addSeparators(messages);

                // The last message should always display the "Chat is typing..." event
                mConversationMessages.add(new MessageEntryIsTyping());

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns a scroll index a little above the row holding entry id. Two rows are subtracted when
     * a separator precedes it, otherwise one, clamped at 0. For example, a match at row 3 after a
     * separator at row 2 gives 1. It returns -1 when nothing matches.
     */
    public int getMessagePosition(int id)
    {
        int position = -1;

        // Locks the list object itself, not the adapter, which the synchronized methods of this
        // class lock instead.
        synchronized (mConversationMessages)
        {
            for (int i = 0; i < mConversationMessages.size(); i++)
            {
                if (mConversationMessages.get(i) != null && mConversationMessages.get(i).getMessages() != null)
                {
                    for (Entry entry : mConversationMessages.get(i).getMessages())
                    {
                        if (entry.getId() == id)
                        {
                            position = i;
                            if (i > 0)
                            {
                                if (mConversationMessages.get(i - 1) instanceof MessageEntrySeparator)
                                {
                                    position = position - 2;
                                }
                                else
                                {
                                    position = position - 1;
                                }
                            }
                            if (position < 0)
                            {
                                position = 0;
                            }
                            return position;
                        }
                    }
                }
            }
        }
        return position;
    }

    /**
     * Puts the load-more row at index 0 on the UI thread, above every separator and message.
     */
    public void addLoadMore()
    {
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mConversationMessages.add(0, new MessageLoadMore(mChatActivity, mChatFragment.getBaseChatFragment()));
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Unlike getRawMessagesCount, this sums getMessagesCount over every row, helper rows included,
     * while holding the list's lock.
     */
    public long getMessagesCount()
    {
        long count = 0;
        synchronized (mConversationMessages)
        {
            for (MessageEntry me : mConversationMessages)
            {
                count += me.getMessagesCount();
            }
        }

        return count;
    }

    /**
     * Walks adjacent pairs and inserts a date separator before a row whose first timestamp
     * compares as later than the row before it. The list grows as separators are added. size() is
     * read again on every pass, so the loop reaches the new end, and the list is changed in place
     * and returned.
     */
    private List<MessageEntry> addSeparators(List<MessageEntry> messages)
    {

        MessageEntry mLastMessageEntrySeparator = null;
        for (int index = 0; index < messages.size() - 1; index = index + 1)
        {
            MessageEntry previous = messages.get(index);
            MessageEntry currents = messages.get(index + 1);

            // Remembers the most recent separator seen in the second slot, so
            // removeLastMessageSeparator can drop it if an identical one is added at the top.
            if (currents != null && currents instanceof MessageEntrySeparator)
            {
                mLastMessageEntrySeparator = currents;
            }

            // Both rows need at least one entry. Pairs that involve a separator or another empty
            // helper row fall to the else branch.
            if (previous.getMessages() != null && currents.getMessages() != null && previous.getMessages().size() > 0 && currents.getMessages().size() > 0)
            {
                if (Utils.compare(previous.getMessages().get(0).getHistoryTimestamp(), currents.getMessages().get(0).getHistoryTimestamp()) < 0)
                {
                    // The index is moved onto the new separator, so the loop's own increment makes
                    // the next pair start at the current row. The pair (separator, current) is
                    // never compared.
                    index++;
                    messages.add(index, new MessageEntrySeparator(getSeparatorTimestamp(currents), getSeparatorDateTimestamp(currents)));
                }
            }
            else if (messages.get(0).getMessages() != null)
            {
                // In the else branch a separator for the first row's first entry is put at index
                // 0. This shifts every later row down by one.
                MessageEntrySeparator mCurrentSeparator = new MessageEntrySeparator(getSeparatorTimestamp(messages.get(0)),
                        getSeparatorDateTimestamp(messages.get(0)));
                messages.add(0, mCurrentSeparator);
                // Keeps the header just added at the top from repeating an identical separator met
                // earlier in the walk.
                removeLastMessageSeparator(mCurrentSeparator, mLastMessageEntrySeparator, messages);
            }
        }

        return messages;
    }

    /**
     * A separator counts as a duplicate only when both its midnight date and its label equal the
     * new one. List.remove(Object) then drops the first element equal to the older separator.
     */
    private void removeLastMessageSeparator(MessageEntrySeparator currentSeparator, MessageEntry mLastSeparator, List<MessageEntry> messages)
    {
        // Removes the previous header message if the current header is equals to the new header
        if (mLastSeparator != null)
        {
            MessageEntrySeparator mLastMessageEntrySeparator = (MessageEntrySeparator) mLastSeparator;
            Date mLastDate = mLastMessageEntrySeparator.getDateTimestamp();
            String mLastTimeStamp = mLastMessageEntrySeparator.getTimestamp();

            // Both getters are dereferenced, so the earlier separator must carry a date and a
            // label.
            if (mLastDate.equals(currentSeparator.getDateTimestamp()) && mLastTimeStamp.equals(currentSeparator.getTimestamp()))
            {
                messages.remove(mLastSeparator);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Separator removed");
            }
        }


    }

    /**
     * Removes a separator row picked by the caller, and sometimes one neighbouring separator with
     * it.
     */
    public void removeSeparator(MessageEntry entry)
    {
        int entryIndex = mConversationMessages.indexOf(entry);
        // Acts only when the entry is found past index 0 and is itself a separator. A missing
        // entry, or one at the top, changes nothing and sends no refresh.
        if (entryIndex > 0)
        {
            MessageEntry currentEntry = mConversationMessages.get(entryIndex);
            if ((currentEntry instanceof MessageEntrySeparator))
            {
                MessageEntry previousEntry = mConversationMessages.get(entryIndex - 1);
                MessageEntry nextEntry = mConversationMessages.get(entryIndex + 1);
                if (previousEntry instanceof MessageEntrySeparator && nextEntry instanceof MessageEntrySeparator)
                {
                    mConversationMessages.remove(entryIndex - 1);
                }
                mConversationMessages.remove(entryIndex);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the day key used to compare separators. The history timestamp is cut to midnight in
     * the device's default time zone through the deprecated Date setters, then the leftover
     * milliseconds are removed.
     */
    private Date getSeparatorDateTimestamp(MessageEntry currents)
    {
        Date date = new Date(currents.getMessages().get(0).getHistoryTimestamp().getTime());
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        // Java's % keeps the sign of the dividend, so times before the epoch give a negative
        // remainder. For example, a value of -750 ms gives -750, which becomes 250 after adding
        // 1000, and -750 - 250 = -1000 is a whole second.
        int milliseconds = (int) (date.getTime() % 1000);
        if (milliseconds < 0)
        {
            milliseconds += 1000;
        }
        // For example, 14:35:12.250 becomes 00:00:00.250 after the setters, and subtracting 250
        // gives exactly midnight.
        date.setTime(date.getTime() - milliseconds);
        return date;
    }

    /**
     * Chooses the separator text by comparing the row's first history timestamp with the current
     * time through Utils.compare. A result of 0 gives the "today" string and -1 gives the
     * "yesterday" string.
     */
    private String getSeparatorTimestamp(MessageEntry currents)
    {
        Date date = new Date();
        String message;

        // Check if the message is today
        if (Utils.compare(currents.getMessages().get(0).getHistoryTimestamp(), date) == 0)
        {
            message = mChatActivity.getString(R.string.chat_timestamp_today);
        }
        // Check if the message is yesterday
        else if (Utils.compare(currents.getMessages().get(0).getHistoryTimestamp(), date) == -1)
        {
            message = mChatActivity.getString(R.string.chat_timestamp_yesterday);
        }
        else
        {
            date = currents.getMessages().get(0).getHistoryTimestamp();
            // Any other result shows the date itself as day, abbreviated month and four-digit
            // year, in the default locale.
            message = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date);
        }

        return message;
    }

    /**
     * Unlike the other updateOrAdd methods, this one does not defer to the fragment's pending
     * queue while history is loading. A message with a known id replaces its entry in place. A new
     * one is merged into a neighbour or inserted as a row.
     */
    public void updateOrAddGroupChatMessage(final GroupChatMessageEntry groupChatMessageEntry, final boolean scrollToBottom)
    {
        // Decided on the calling thread before the UI work is posted, so hasChanged can report it
        // even before the list is updated.
        mChanged = mChanged || (!groupChatMessageEntry.isDisplayed() && groupChatMessageEntry.isIncoming());
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Get the index of a group chat message with the same ID
                MessageInformation info = findMessage(groupChatMessageEntry.getId(), Entry.ENTRY_GROUP_CHAT);

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateOrAddGroupChatMessage info=" + info);
                if (!info.isValid())
                {
                    //group chat message doesn't exists in adapter

                    /*
                     *  From the adapter
                     *  Iterates over the  messages by decreasing chronological order to check if
                     *  it matches the same date. If it does, we check if the current message
                     *  happened before/after the next/previous ones.
                     */

                    MessageEntry message = null;
                    int pos = -1;
                    int res = -1;
                    // Scans from the last row upward and stops at the first row with entries whose
                    // compareTo against the new entry is 0 or more. Rows without entries are
                    // skipped and keep the last result.
                    for (int i = getCount() - 1; i >= 0; i--)
                    {
                        message = getItem(i);
                        if (message.getMessages() != null)
                        {
                            res = message.compareTo(groupChatMessageEntry);
                            if (res == 0 || res > 0)
                            {
                                pos = i;
                                break;
                            }
                        }
                    }

                    // After a full scan with no break, this holds row 0, but res is then negative,
                    // so the merge branch below is never reached with it.
                    final MessageEntry selectedMessageEntry = message;

                    // When res is 0 or more, the entry joins the matched row if the row accepts it
                    // and merging is enabled. Otherwise it gets its own row right after the match,
                    // at pos + 1.
                    if (res >= 0)
                    {
                        if (groupChatMessageEntry.getType() == Entry.ENTRY_GROUP_CHAT && selectedMessageEntry != null &&
                                selectedMessageEntry.canConcatenate(groupChatMessageEntry) && canConcatenate)
                        {
                            // This already runs on the UI thread, and Activity.runOnUiThread then
                            // runs the action at once, so the merge happens before the scroll
                            // below.
                            mChatActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    selectedMessageEntry.addMessage(groupChatMessageEntry);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                        else
                        {
                            addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), groupChatMessageEntry), pos + 1);
                        }
                    }
                    else if (res < 1)
                    {
                        // No row compared as 0 or more, so the new row goes to the very top, index
                        // 0.
                        addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), groupChatMessageEntry), 0);
                    }

                    if (scrollToBottom)
                    {
                        // Scroll down the list
                        mChatFragment.scrollConversation(ChatInnerFragment.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, !groupChatMessageEntry.isIncoming());
                    }
                    return;
                }

                // Update the message
                MessageEntry entry = mConversationMessages.get(info.getEntryIndex());
                // The new entry replaces the old one in its row at the same index. The neighbour
                // merge check below then runs against the updated row.
                entry.getMessages().set(info.getMessageIndex(), groupChatMessageEntry);

                notifyDataSetChanged();
                checkUpdateMessageConcate(info);
            }
        });
    }

    /**
     * Adds a join or leave style event just before the last row. A consecutive duplicate is
     * dropped.
     */
    public void addGroupChatParticipantEvent(final Entry entry)
    {
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean add = true;

                // The last row is taken to be the typing row appended by setMessages, so the row
                // before it is the newest real row.
                int pos = getCount() - 2;
                if (pos >= 0)
                {
                    MessageEntry previousMsgEntry = getItem(pos);
                    if (previousMsgEntry instanceof MessageEntryParticipant)
                    {
                        MessageEntryParticipant participantMsg = (MessageEntryParticipant) previousMsgEntry;
                        ParticipantsEntry participantEntry = participantMsg.getParticipantEntry();

                        ParticipantsEntry newEntry = (ParticipantsEntry) entry;
                        // A duplicate means the same peer username in the same state. The incoming
                        // entry is cast to ParticipantsEntry, so it must be one.
                        if (participantEntry.getPeer().getUsername().equals(newEntry.getPeer().getUsername()) &&
                            participantEntry.getState() == newEntry.getState())
                        {
                            add = false;
                        }
                    }
                }

                if (add)
                {
                    // Inserting at getCount() - 1 keeps the final row last. addMessageEntryAt
                    // rechecks the count on the UI thread, where the same call runs at once.
                    addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), entry), getCount() - 1);
                }
            }
        });
    }

    /**
     * Handles new and updated file transfers on the UI thread. The whole method does nothing when
     * the activity is null.
     */
    public void updateOrAddFileTransfer(final FileTransferEntry ftEntry, final boolean scrollToBottom)
    {
        if (mChatActivity != null)
        {
            mChanged = mChanged || (!ftEntry.isDisplayed() && ftEntry.isIncoming());
            mChatActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // While history loads, the entry goes to the fragment's pending queue and the
                    // list is left alone.
                    if (mChatFragment.isLoadingHistory())
                    {
                        mChatFragment.addToPendingMessages(ftEntry);
                        return;
                    }

                    if (ftEntry.getData().getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED)
                    {
                        // Finished files are handed to StorageManager for scanning as soon as
                        // their update arrives.
                        StorageManager.getInstance().scanFile(ftEntry.getData().getFilePath());
                    }

                    // Get the index of a file transfer with the same ID
                    MessageInformation info = findMessage(ftEntry.getId(), Entry.ENTRY_FILE_TRANSFER);
                    // Every update, new or known, is passed to the fragment's MMS cache before the
                    // list is changed.
                    mChatFragment.getBaseChatFragment().addMmsCache(ftEntry);
                    // A known transfer has its whole row replaced by a new row built from this
                    // entry alone, so any other entries in that row are dropped. A new transfer
                    // goes through the scan below.
                    if (!info.isValid())
                    {

                        /*
                         *  From the adapter
                         *  Iterates over the  messages by decreasing chronological order to check if
                         *  it matches the same date. If it does, we check if the current message
                         *  happened before/after the next/previous ones.
                         */
                        int pos = -1;
                        int res = -1;

                        // Same backward scan as the other updateOrAdd methods. It stops at the
                        // first row with entries whose compareTo is 0 or more.
                        for (int i = getCount() - 1; i >= 0; i--)
                        {
                            MessageEntry message = getItem(i);
                            if (message.getMessages() != null)
                            {
                                res = message.compareTo(ftEntry);
                                if (res >= 0)
                                {
                                    pos = i;
                                    break;
                                }
                            }
                        }

                        // The extra flag passed to the builder is true when the match compared
                        // strictly above zero or the list has at most one row. The position is pos
                        // + 1 only for res of 1 or more, so a result of exactly 0 puts the row at
                        // index 0.
                        addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), ftEntry, res > 0 || getCount() == 1 || getCount() == 0), res >= 1 ? pos + 1 : 0);
                        if (scrollToBottom)
                        {
                            // Scroll down the list
                            mChatFragment.scrollConversation(ChatInnerFragment.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, !ftEntry.isIncoming());
                        }
                        return;
                    }

                    // Update the File Transfer
                    mConversationMessages.set(info.getEntryIndex(), MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), ftEntry));

                    // Refreshes after the row replaced just above. Inserts refresh inside
                    // addMessageEntryAt instead.
                    notifyDataSetChanged();
                }
            });
        }
    }

    public void updateOrAddCall(final CallEntry callEntry, final boolean scrollToBottom)
    {
        if (mChatActivity != null)
        {
            // Only calls in the disconnected state reach the list. Updates in any other state are
            // ignored, and they do not set mChanged.
            if (callEntry.getData().getState() == Call.State.STATE_DISCONNECTED)
            {
                mChanged = mChanged || (!callEntry.isDisplayed() && callEntry.isIncoming());

                mChatActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mChatFragment.isLoadingHistory())
                        {
                            mChatFragment.addToPendingMessages(callEntry);
                            return;
                        }

                        // Get the index of a call with the same ID
                        MessageInformation info = findMessage(callEntry.getId(), Entry.ENTRY_CALL);
                        if (!info.isValid())
                        {

                            /*
                             *  From the adapter
                             *  Iterates over the  messages by decreasing chronological order to check if
                             *  it matches the same date. If it does, we check if the current message
                             *  happened before/after the next/previous ones.
                             */
                            int pos = -1;
                            int res = -1;
                            for (int i = getCount() - 1; i >= 0; i--)
                            {
                                MessageEntry message = getItem(i);
                                if (message.getMessages() != null)
                                {
                                    res = message.compareTo(callEntry);
                                    if (res == 0 || res > 0)
                                    {
                                        pos = i;
                                        break;
                                    }
                                }
                            }

                            // With res of 0 the condition res < 1 holds, so index 0 is used. Only
                            // a result of 1 or more inserts after the matched row.
                            addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), callEntry), res < 1 ? 0 : pos + 1);
                            if (scrollToBottom)
                            {
                                // Scroll down the list
                                mChatFragment.scrollConversation(ChatInnerFragment.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, !callEntry.isIncoming());
                            }
                            return;
                        }

                        // Update the call
                        mConversationMessages.set(info.getEntryIndex(), MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), callEntry));

                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Follows the same find, insert-or-replace flow as calls. It does not touch mChanged, so
     * incoming image shares never mark the adapter as changed.
     */
    public void updateOrAddImageShare(final FileTransferEntry imageShareEntry, final boolean scrollToBottom)
    {
        if (mChatActivity != null)
        {
            mChatActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mChatFragment.isLoadingHistory())
                    {
                        mChatFragment.addToPendingMessages(imageShareEntry);
                        return;
                    }

                    // Get the index of a image share with the same ID
                    MessageInformation info = findMessage(imageShareEntry.getId(), Entry.ENTRY_IMAGE_SHARE);
                    // The lookup uses ENTRY_IMAGE_SHARE, so an image share with the same id as a
                    // file transfer is not mistaken for it.
                    if (!info.isValid())
                    {

                        /*
                         *  From the adapter
                         *  Iterates over the  messages by decreasing chronological order to check if
                         *  it matches the same date. If it does, we check if the current message
                         *  happened before/after the next/previous ones.
                         *
                         */
                        int pos = -1;
                        int res = -1;
                        for (int i = getCount() - 1; i >= 0; i--)
                        {
                            MessageEntry message = getItem(i);
                            if (message.getMessages() != null)
                            {
                                res = message.compareTo(imageShareEntry);
                                if (res == 0 || res > 0)
                                {
                                    pos = i;
                                    break;
                                }
                            }
                        }

                        addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), imageShareEntry), res < 1 ? 0 : pos + 1);
                        if (scrollToBottom)
                        {
                            // Scroll down the list
                            mChatFragment.scrollConversation(ChatInnerFragment.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, !imageShareEntry.isIncoming());
                        }
                        return;
                    }

                    // Update the image share
                    mConversationMessages.set(info.getEntryIndex(), MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), imageShareEntry));

                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Same flow for video shares, also without updating mChanged. The lookup type is
     * ENTRY_VIDEO_SHARE.
     */
    public void updateOrAddVideoShare(final VideoShareEntry videoShareEntry, final boolean scrollToBottom)
    {
        if (mChatActivity != null)
        {
            mChatActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mChatFragment.isLoadingHistory())
                    {
                        mChatFragment.addToPendingMessages(videoShareEntry);
                        return;
                    }

                    // Get the index of a video share with the same ID
                    MessageInformation info = findMessage(videoShareEntry.getId(), Entry.ENTRY_VIDEO_SHARE);
                    if (!info.isValid())
                    {

                        /*
                         *  From the adapter
                         *  Iterates over the  messages by decreasing chronological order to check if
                         *  it matches the same date. If it does, we check if the current message
                         *  happened before/after the next/previous ones.
                         *
                         */
                        int pos = -1;
                        int res = -1;
                        for (int i = getCount() - 1; i >= 0; i--)
                        {
                            MessageEntry message = getItem(i);
                            if (message.getMessages() != null)
                            {
                                res = message.compareTo(videoShareEntry);
                                if (res == 0 || res > 0)
                                {
                                    pos = i;
                                    break;
                                }
                            }
                        }

                        addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), videoShareEntry), res < 1 ? 0 : pos + 1);
                        if (scrollToBottom)
                        {
                            // Scroll down the list
                            mChatFragment.scrollConversation(ChatInnerFragment.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, !videoShareEntry.isIncoming());
                        }
                        return;
                    }

                    // Update the video share
                    mConversationMessages.set(info.getEntryIndex(), MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), videoShareEntry));

                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * vCards arrive as file transfers, so the lookup below searches ENTRY_FILE_TRANSFER entries.
     * Unlike updateOrAddFileTransfer, there is no null check on the activity, no file scan and no
     * MMS cache step.
     */
    public void updateOrAddVCardShare(final FileTransferEntry vCardSharingEntry, final boolean scrollToBottom)
    {
        mChanged = mChanged || (!vCardSharingEntry.isDisplayed() && vCardSharingEntry.isIncoming());
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mChatFragment.isLoadingHistory())
                {
                    mChatFragment.addToPendingMessages(vCardSharingEntry);
                    return;
                }

                // Get the index of a vCard share with the same ID
                MessageInformation info = findMessage(vCardSharingEntry.getId(), Entry.ENTRY_FILE_TRANSFER);

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateOrAddVCardShare info=" + info);
                // A miss is placed with the shared backward scan. A hit replaces the whole row
                // with a new one built from this entry alone.
                if (!info.isValid())
                {
                    /*
                     *  From the adapter
                     *  Iterates over the  messages by decreasing chronological order to check if
                     *  it matches the same date. If it does, we check if the current message
                     *  happened before/after the next/previous ones.
                     *
                     */
                    int pos = -1;
                    int res = -1;
                    for (int i = getCount() - 1; i >= 0; i--)
                    {
                        MessageEntry message = getItem(i);
                        if (message.getMessages() != null)
                        {
                            res = message.compareTo(vCardSharingEntry);
                            if (res == 0 || res > 0)
                            {
                                pos = i;
                                break;
                            }
                        }
                    }

                    addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), vCardSharingEntry), res < 1 ? 0 : pos + 1);
                    if (scrollToBottom)
                    {
                        // Scroll down the list
                        mChatFragment.scrollConversation(ChatInnerFragment.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, !vCardSharingEntry.isIncoming());
                    }
                    return;
                }

                // Update the vCard share
                mConversationMessages.set(info.getEntryIndex(), MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), vCardSharingEntry));

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Updates the sizes in place and moves the row's progress bar, if one is on screen, without a
     * full refresh. The historyOrder argument is not read.
     */
    public void updateFileTransferProgress(final int id, final long historyOrder, final long total, final long transferred)
    {
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageInformation info = findMessage(id, Entry.ENTRY_FILE_TRANSFER);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateFileTransferProgress found at i=" + info.getEntryIndex() + ";j=" +
                                                                              info.getMessageIndex() + ";valid=" + info.isValid());

                if (info.isValid())
                {
                    Entry entry = mConversationMessages.get(info.getEntryIndex()).getMessages().get(info.getMessageIndex());
                    FileTransferInfo ftInfo = ((FileTransferEntry) entry).getData();


                    // vCard transfers are passed to the vCard variant. Since this runs on the UI
                    // thread, its posted action runs at once.
                    if (MimeTypeUtils.isVCardType(ftInfo.getFilePath()))
                    {
                        updateVCardShareTransferProgress(id, Long.MAX_VALUE, total, transferred);
                    }
                    else
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateFileTransferProgress transfered=" + transferred + ";total=" + total);

                        // The shared FileTransferInfo held by the row is changed, so the size
                        // values also reach views built later from it.
                        ftInfo.setTransferredSize(transferred);
                        ftInfo.setFileSize(total);

                        int progressValue = FileTransferManager.getInstance().calculateFileTransferProgress(ftInfo);

                        // The row index from findMessage is turned into its on-screen child view.
                        // A null result means the row is not visible, and only the data is
                        // updated.
                        View view = mChatFragment.getViewFromList(info.mEntryIndex);
                        if (view != null)
                        {
                            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_file_transfer_progressbar);
                            if (progressBar != null)
                            {
                                progressBar.setProgress(progressValue);
                            }
                        }
                    }
                }
                else
                {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid message progress update, info=" + info);
                }
            }
        });
    }

    /**
     * Same as the file transfer progress path, but without the vCard check. It is reached directly
     * or from updateFileTransferProgress.
     */
    public void updateVCardShareTransferProgress(final int id, final long historyOrder, final long total, final long transferred)
    {
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageInformation info = findMessage(id, Entry.ENTRY_FILE_TRANSFER);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateVCardShareTransferProgress found at i=" + info.getEntryIndex() + ";j=" +
                                                                              info.getMessageIndex() + ";valid=" + info.isValid());

                if (info.isValid())
                {
                    Entry entry = mConversationMessages.get(info.getEntryIndex()).getMessages().get(info.getMessageIndex());
                    FileTransferInfo vsInfo = ((FileTransferEntry) entry).getData();

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateVCardShareTransferProgress transfered=" + transferred + ";total=" + total);

                    vsInfo.setTransferredSize(transferred);
                    vsInfo.setFileSize(total);

                    // Progress is only computed when the row's view exists. Off-screen rows just
                    // keep the new sizes.
                    View view = mChatFragment.getViewFromList(info.mEntryIndex);
                    if (view != null)
                    {
                        int progressValue = FileTransferManager.getInstance().calculateFileTransferProgress(vsInfo);

                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_file_transfer_progressbar);
                        if (progressBar != null)
                        {
                            progressBar.setProgress(progressValue);
                        }
                    }
                }
                else
                {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid message progress update, info=" + info);
                }
            }
        });
    }

    /**
     * Location shares follow the shared flow: wait while history loads, replace a known id's row,
     * otherwise place it with the backward scan.
     */
    public void updateOrAddLocation(final LocationEntry locationEntry, final boolean scrollToBottom)
    {
        mChanged = mChanged || (!locationEntry.isDisplayed() && locationEntry.isIncoming());
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mChatFragment.isLoadingHistory())
                {
                    mChatFragment.addToPendingMessages(locationEntry);
                    return;
                }

                // Get the index of a location share with the same ID
                MessageInformation info = findMessage(locationEntry.getId(), Entry.ENTRY_LOCATION);

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateOrAddLocation info=" + info);
                if (!info.isValid())
                {
                    /*
                     *  From the adapter
                     *  Iterates over the  messages by decreasing chronological order to check if
                     *  it matches the same date. If it does, we check if the current message
                     *  happened before/after the next/previous ones.
                     *
                     */
                    int pos = -1;
                    int res = -1;
                    for (int i = getCount() - 1; i >= 0; i--)
                    {
                        MessageEntry message = getItem(i);
                        if (message.getMessages() != null)
                        {
                            res = message.compareTo(locationEntry);
                            if (res == 0 || res > 0)
                            {
                                pos = i;
                                break;
                            }
                        }
                    }

                    addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), locationEntry), res < 1 ? 0 : pos + 1);
                    if (scrollToBottom)
                    {
                        // Scroll down the list
                        mChatFragment.scrollConversation(ChatInnerFragment.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, !locationEntry.isIncoming());
                    }
                    return;
                }

                // Update the location share
                mConversationMessages.set(info.getEntryIndex(), MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), locationEntry));

                notifyDataSetChanged();
            }
        });
    }

    /**
     * synchronized only guards the logging and the posting. The list work happens later in the
     * posted action, which holds no lock.
     */
    public synchronized void updateOrAddMessage(final ChatMessageEntry entry, final boolean scrollToBottom)
    {
        mChanged = mChanged || (!entry.isDisplayed() && entry.isIncoming());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "text: " + entry.getTextPreview() + "; timestamp: " + entry.getTimestamp()
                + "; historyOrder: " + entry.getHistoryOrder());

        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Messages arriving while history loads are parked in the fragment and are not
                // scrolled to.
                if (mChatFragment.isLoadingHistory())
                {
                    mChatFragment.addToPendingMessages(entry);
                }
                else
                {
                    // Get the index of a message with the same ID
                    MessageInformation info = findMessage(entry.getId(), Entry.ENTRY_CHAT);

                    // A known id is either replaced in its row or, when a delivery confirmation
                    // arrives for a pending copy, taken out and placed again.
                    if (info.isValid())
                    {

                        // Message exists; update it
                        if (entry.getData().getState() != ChatMessage.State.STATE_PENDING && entry.getData().getState() != ChatMessage.State.STATE_SENDING)
                        {
                            // We have received a confirmation, so we should replace the current message
                            Entry e = mConversationMessages.get(info.getEntryIndex()).getMessages().get(info.getMessageIndex());
                            // Only a pending or sending copy is dropped. If the stored copy is
                            // already confirmed, the new data just overwrites it in place below.
                            if (e instanceof ChatMessageEntry
                                    && (((ChatMessageEntry) e).getData().getState() == ChatMessage.State.STATE_PENDING || ((ChatMessageEntry) e).getData().getState() == ChatMessage.State.STATE_SENDING))
                            {
                                List<Entry> messages = mConversationMessages.get(info.getEntryIndex()).getMessages();
                                // A single-entry row is removed whole. Otherwise only that entry
                                // is taken out of the grouped row.
                                if (messages.size() == 1)
                                {
                                    mConversationMessages.remove(info.getEntryIndex());
                                }
                                else
                                {
                                    mConversationMessages.get(info.getEntryIndex()).getMessages().remove(info.getMessageIndex());
                                }
                                // addMessage places the confirmed message by its own ordering,
                                // since its slot may differ from where the pending copy sat. This
                                // path returns before the scroll check.
                                addMessage(entry);
                                return;
                            }
                        }

                        MessageEntry mEntry = mConversationMessages.get(info.getEntryIndex());
                        // Replaces the entry at the same position in the same row, then lets
                        // checkUpdateMessageConcate merge the row with its neighbours.
                        mEntry.getMessages().set(info.getMessageIndex(), entry);

                        checkUpdateMessageConcate(info);
                    }
                    else
                    {
                        addMessage(entry);
                    }

                    // Scrolling is asked for after both the in-place update and the add. Outgoing
                    // entries pass true as the scroll's second argument.
                    if (scrollToBottom)
                    {
                        // Scroll down the list
                        mChatFragment.scrollConversation(ChatInnerFragment.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, !entry.isIncoming());
                    }
                }
            }
        });
    }

    /**
     * After an entry changes, tries to merge its row into the previous row, then pulls the next
     * row into the result. Row 0 is never merged, and nothing is refreshed for it.
     */
    private void checkUpdateMessageConcate(MessageInformation info)
    {
        if (info.getEntryIndex() != 0)
        {
            boolean removed = false;
            MessageEntry currentMessageEntry = mConversationMessages.get(info.getEntryIndex());
            MessageEntry previousMessageEntry = mConversationMessages.get(info.getEntryIndex() - 1);
            Entry currentEntry = currentMessageEntry.getMessages().get(0);
            // The check uses the updated row's first entry. When it passes, all of its entries
            // move to the previous row in order and the row is removed.
            if (previousMessageEntry.canConcatenate(currentEntry) && canConcatenate)
            {
                for (Entry entry : currentMessageEntry.getMessages())
                {
                    previousMessageEntry.addMessage(entry);
                }
                mConversationMessages.remove(info.getEntryIndex());
                removed = true;
            }
            // Finds the next row. For example, with the previous row at 4, the current at 5 and
            // the next at 6, a merge removes row 5, so the next row is now at 5. Without a merge
            // it stays at 6.
            int pos = info.getEntryIndex();
            if (!removed)
            {
                pos = pos + 1;
            }
            else
            {
                currentMessageEntry = previousMessageEntry;
            }

            MessageEntry nextMessageEntry = null;
            if (pos < mConversationMessages.size())
            {
                nextMessageEntry = mConversationMessages.get(pos);
            }
            if (nextMessageEntry != null)
            {
                List<Entry> entries = nextMessageEntry.getMessages();
                Entry nextEntry = null;
                if (entries != null && entries.size() > 0)
                {
                    nextEntry = entries.get(0);

                    // Only a chat entry pulls the following row in. A file transfer or call row
                    // after it stays separate.
                    if (nextEntry != null && nextEntry.getType() == Entry.ENTRY_CHAT && currentMessageEntry.canConcatenate(nextEntry) && canConcatenate)
                    {
                        for (Entry entry : nextMessageEntry.getMessages())
                        {
                            currentMessageEntry.addMessage(entry);
                        }
                        mConversationMessages.remove(pos);
                    }
                }
            }

            // One refresh covers both possible merges. It is also sent when nothing merged.
            notifyDataSetChanged();
        }
    }

    /*
     * This method verifies if the new message is a "Sent" message and already exists with a message with
     * "Pending"/"Sending" status in the conversation.
     */
    private boolean isMessageSent(ChatMessageEntry newMessage, MessageEntry currentMessage)
    {
        // True only when the new message is outgoing and already confirmed, and the row's first
        // entry is an outgoing chat still pending or sending. addMessage skips such rows while
        // choosing a position.
        boolean result = false;
        // First validate if the new message is outgoing
        if (!newMessage.isIncoming())
        {
            // ...If the message state is not Pending but Sent
            if (newMessage.getData().getState() != ChatMessage.State.STATE_PENDING &&
                newMessage.getData().getState() != ChatMessage.State.STATE_SENDING)
            {
                // ...and if the current entry has messages.
                if (currentMessage.getMessages() != null && !currentMessage.getMessages().isEmpty())
                {
                    Entry currentEntry = currentMessage.getMessages().get(0);
                    if (currentEntry.getType() == Entry.ENTRY_CHAT)
                    {
                        ChatMessage message = ((ChatMessageEntry) currentEntry).getData();
                        if (message.getIncoming())
                        {
                            result = false;
                        }
                        else
                        {
                            result = message.getState() == ChatMessage.State.STATE_PENDING ||
                                            message.getState() == ChatMessage.State.STATE_SENDING;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Places a chat message. It scans rows from the end to choose between merging into a matched
     * row, inserting after it or going to the top. It also re-sorts a grouped history row that the
     * message falls inside.
     */
    private void addMessage(final ChatMessageEntry newMessage)
    {
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageEntry message = null;
                int res = -1;
                int i;
                // When the loop ends without a break, i is -1, and any use of i + 1 below points
                // at index 0.
                for (i = getCount() - 1; i >= 0; i--)
                {
                    message = getItem(i);
                    // Just validate the message if it is not a "sent" message
                    if (!isMessageSent(newMessage, message))
                    {
                        // Rows with entries decide by compareTo. A result of 0 or more stops the
                        // scan, with i on that row.
                        if (message.getMessages() != null)
                        {
                            res = message.compareTo(newMessage);
                            if (res >= 0)
                            {
                                break;
                            }
                        }
                        else if (message instanceof MessageEntrySeparator)
                        {
                            // Check if the new message is on the same timestamp or try to find position in the list using
                            // the separator date
                            if ((newMessage.getHistoryTimestamp().after(((MessageEntrySeparator) message).getDateTimestamp())) &&
                                (newMessage.getHistoryTimestamp().before(((MessageEntrySeparator) message).getDateTimestamp())))
                            {
                                res = 0;
                                break;
                            }
                            else if (newMessage.getHistoryTimestamp().before(((MessageEntrySeparator) message).getDateTimestamp()))
                            {
                                // A message before the separator's day keeps scanning upward with
                                // res at -1.
                                res = -1;
                            }
                            else if (newMessage.getHistoryTimestamp().after(((MessageEntrySeparator) message).getDateTimestamp()))
                            {
                                // A message after the separator's midnight places itself after
                                // that separator row.
                                res = 1;
                                break;
                            }
                        }
                    }
                }

                // Holds the row where the scan stopped, or row 0 when it ran out. It is only used
                // for merging when res is 0 or more.
                final MessageEntry selectedMessageEntry = message;

                // Do not reload different chat messages (pending ones) from the history with delivery state information only (sending/pending)
                int pos = -1;
                // Pending and sending copies never trigger the re-sort below. Only confirmed chat
                // messages that matched a row set pos.
                if (newMessage.getType() == Entry.ENTRY_CHAT)
                {
                    if (newMessage.getData().getState() != ChatMessage.State.STATE_PENDING && newMessage.getData().getState() != ChatMessage.State.STATE_SENDING)
                    {
                        if (res >= 0)
                        {
                            pos = i;
                        }
                    }
                }

                boolean remove = false;
                // In pending messages db each message has it own log when it is sent to the core, in history
                // messages are group by period.
                // So, is necessary to remove grouped message to add as a new entry only the new message
                if (pos != -1 && getCount() > i + 1)
                {
                    // Get next message (position always from history) in order to verify if need to remove all messages for update process
                    MessageEntry mEntry = mConversationMessages.get(i + 1);
                    // Verify if there is more than one message, and if mEntry has out of order message
                    if (mEntry.getMessagesCount() > 1)
                    {
                        // Get the last message by time in order to verify if new message order, it is between lower and higher positions
                        Entry olderMessage = mEntry.getMessages().get(mEntry.getMessagesCount() - 1);
                        // Entry 0 of the next row has the lower historyOrder and the last entry
                        // the higher one. The re-sort runs only when the new message falls
                        // strictly between them.
                        Entry newerMessage = mEntry.getMessages().get(0);
                        // Verify if new message is inside order to apply removal process
                        if ((newMessage.getHistoryOrder() > newerMessage.getHistoryOrder()) &&
                            (newMessage.getHistoryOrder() < olderMessage.getHistoryOrder()))
                        {
                            // Builds an ascending list by historyOrder. For example, a row with
                            // orders 3 and 7 and a new message at 5: starting from [5], 3 goes
                            // before 5, and 7 finds no larger value and is appended, giving [3, 5,
                            // 7].
                            List<Entry> orderedMessages = new ArrayList<>();
                            // Last chronology message is the older one
                            orderedMessages.add(newMessage);
                            // Each entry is inserted before the first queued entry with an equal
                            // or higher historyOrder, or at the end when there is none.
                            for (int countMessage = 0; countMessage < mEntry.getMessagesCount(); countMessage++)
                            {
                                // Generate correct chronology queue to update messages from older to newer
                                int countOrder = 0;
                                // Insertion stops at the first queued entry with an equal or
                                // higher order, so equal orders are placed before the one already
                                // queued.
                                for (; countOrder < orderedMessages.size(); countOrder++)
                                {
                                    if (mEntry.getMessages().get(countMessage).getHistoryOrder() <= orderedMessages.get(countOrder).getHistoryOrder())
                                    {
                                        orderedMessages.add(countOrder, mEntry.getMessages().get(countMessage));
                                        break;
                                    }
                                }
                                // The countOrder check is made after a break too. Because the
                                // insert made the list longer, the counter then no longer equals
                                // the size, so nothing is added twice.
                                if (countOrder == orderedMessages.size())
                                {
                                    orderedMessages.add(mEntry.getMessages().get(countMessage));
                                }
                            }
                            // Remove all messages from the current chat position in order to clear data
                            remove = true;
                            // The grouped row is removed before the entries are fed back.
                            // findMessage then misses each one, and each returns through
                            // addMessage.
                            mConversationMessages.remove(i + 1);
                            // Apply the update for all
                            for (int countOrder = 0; countOrder < orderedMessages.size(); countOrder++)
                            {
                                // Each entry goes back through updateOrAddMessage. On the UI
                                // thread its posted action runs at once, so they are placed one by
                                // one in ascending order.
                                updateOrAddMessage((ChatMessageEntry) orderedMessages.get(countOrder), true);
                            }

                        }
                    }
                }

                // After a re-sort the new message was already placed in the loop above, so nothing
                // more is added.
                if (!remove)
                {
                    if (res >= 0)
                    {
                        if (newMessage.getType() == Entry.ENTRY_CHAT && selectedMessageEntry != null &&
                            selectedMessageEntry.canConcatenate(newMessage) && canConcatenate)
                        {
                            selectedMessageEntry.addMessage(newMessage);
                            notifyDataSetChanged();
                        }
                        else
                        {
                            // A row that cannot take the message, or any time merging is off, gets
                            // a new row right after the matched one.
                            addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), newMessage), i + 1);
                        }
                    }
                    else if (res < 1)
                    {
                        // Nothing compared as 0 or more, so the message opens a new row at the
                        // top.
                        addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), newMessage), 0);
                    }
                }
            }
        });
    }

    /**
     * Removes a row and tidies the separators around it. It runs on the calling thread and
     * refreshes at once, so callers are expected to be on the UI thread.
     */
    public synchronized void removeMessageEntry(final MessageEntry entry)
    {
        int entryIndex = mConversationMessages.indexOf(entry);
        if (entryIndex != -1)
        {
            // The row sits between two separators, so the one before it would head nothing once
            // the row is gone.
            if (entryIndex > 0 && (mConversationMessages.get(entryIndex - 1) instanceof MessageEntrySeparator)
                    && (entryIndex + 1) < mConversationMessages.size() && (mConversationMessages.get(entryIndex + 1) instanceof MessageEntrySeparator))
            {
                // The higher index is removed first, so entryIndex - 1 still points at the earlier
                // separator afterwards.
                mConversationMessages.remove(entryIndex);
                mConversationMessages.remove(entryIndex - 1);
            }
            else
            {
                mConversationMessages.remove(entryIndex);
            }
        }

        // When setMessages built the list, the last row is the typing row. A separator just before
        // it heads no message and is dropped, whatever row was removed.
        if (mConversationMessages.size() > 1 && mConversationMessages.get(mConversationMessages.size() - 2) instanceof MessageEntrySeparator)
        {
            mConversationMessages.remove(mConversationMessages.size() - 2);
        }

        notifyDataSetChanged();
    }

    /**
     * Removes every given row in one pass with no separator cleanup, so orphaned date headers can
     * remain.
     */
    public synchronized void removeMessageEntry(Set<MessageEntry> entries)
    {
        mConversationMessages.removeAll(entries);
        notifyDataSetChanged();
    }

    /**
     * Removes one entry by id and type on the UI thread. A single-entry row goes whole, otherwise
     * the entry leaves its row. Nothing changes when the id is not found, but the list is
     * refreshed anyway.
     */
    public synchronized void removeEntry(final Entry entry)
    {
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MessageInformation info = findMessage(entry.getId(), entry.getType());
                if (info.isValid())
                {
                    // Message found
                    MessageEntry me = mConversationMessages.get(info.getEntryIndex());
                    // Separators next to a removed row are left in place here, unlike
                    // removeMessageEntry.
                    if (me.getMessagesCount() == 1)
                    {
                        // Remove the whole message entry
                        mConversationMessages.remove(info.getEntryIndex());
                    }
                    else
                    {
                        // Remove only the message from entry
                        me.removeMessage(info.getMessageIndex());
                    }
                }

                notifyDataSetChanged();
            }
        });
    }

    /**
     * The one insertion point for new rows. It runs on the UI thread, immediately when already
     * there, and always reruns addSeparators over the whole list before refreshing.
     */
    private void addMessageEntryAt(final MessageEntry message, final int position)
    {
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // An empty list first gets a row built from a null entry list, so the first real
                // row has something before it.
                if (getCount() == 0)
                {
                    // add the first separator of the chat
                    mConversationMessages.add(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), (List<Entry>) null));
                }

                // -1 means just before the last row, which keeps the final row last.
                if (position == -1)
                {
                    mConversationMessages.add(getCount() - 1, message);
                }
                else
                {
                    // A position equal to the count appends. Anything beyond is only logged, and
                    // the message is dropped with no insert.
                    if (position > getCount())
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Message index out of bound index=" + position + ";count=" + getCount());
                    }
                    else
                    {
                        mConversationMessages.add(position, message);
                    }
                }
                // Separators are added across the whole list, not just around the new row, so
                // every insert also fills gaps left elsewhere.
                mConversationMessages = addSeparators(mConversationMessages);
                notifyDataSetChanged();
            }
        });
    }

    /********************************************************************************************
     * PRIVATE METHODS
     ********************************************************************************************/

    private MessageInformation findMessage(int messageId, int entryType)
    {
        // Searches rows from last to first, and within each row from its first entry. Both the id
        // and the entry type must match, because different entry kinds can share an id. The first
        // hit gives its row and entry indices, and a miss gives (-1, -1), which isValid rejects.
        for (int i = getCount() - 1; i >= 0; i--)
        {
            List<Entry> entryMessages = mConversationMessages.get(i).getMessages();
            if (entryMessages != null && !entryMessages.isEmpty())
            {
                for (int j = 0; j < entryMessages.size(); j++)
                {
                    Entry message = entryMessages.get(j);
                    if (message.getId() == messageId && message.getType() == entryType)
                    {
                        // Message found
                        return new MessageInformation(i, j);
                    }
                }
            }
        }

        return new MessageInformation(-1, -1);
    }

    /**
     * Returns the last row that is a MessageEntryGroupChat, scanning upward, or null when there is
     * none.
     */
    public MessageEntry getLastEntryGroupChat()
    {
        for (int i = getCount() - 1; i >= 0; i--)
        {
            MessageEntry entry = mConversationMessages.get(i);
            if (entry instanceof MessageEntryGroupChat)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Splits every grouped row into one row per entry and keeps the same row visible at the top.
     * The flag is set on the calling thread before the UI work is posted.
     */
    public void desconcatenateMessages()
    {
        canConcatenate = false;
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mConversationMessages.size() > 0)
                {
                    // Remembers the row at the top of the list, so gotoMessageEntry can find it
                    // again by its first entry after the split.
                    int firstIndex = mChatFragment.getListView().getFirstVisiblePosition();
                    MessageEntry firstVisibleMessage = mConversationMessages.get(firstIndex);

                    // Rows are walked from this snapshot because desconcatenateMessageEntry
                    // inserts into and removes from the live list during the loop.
                    mConversationMessagesCopy = new CopyOnWriteArrayList<>();

                    // save current messages
                    for (MessageEntry message : mConversationMessages)
                    {
                        mConversationMessagesCopy.add(message);
                    }

                    for (MessageEntry messageEntry : mConversationMessagesCopy)
                    {
                        if (messageEntry.getMessagesCount() > 0)
                        {
                            desconcatenateMessageEntry(messageEntry);
                        }
                    }
                    // Brings the same message back to the top after the split has shifted row
                    // indices.
                    gotoMessageEntry(firstVisibleMessage);
                }
            }
        });
    }

    /**
     * Merges the conversation back by giving every entry, in row order, to the fragment's
     * setEntries, then scrolls back to the row that was on top.
     */
    public void concatenateMessages()
    {
        canConcatenate = true;
        mChatActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mConversationMessages.size() > 0)
                {
                    int firstIndex = mChatFragment.getListView().getFirstVisiblePosition();
                    // A first visible position past the end is clamped to the last row.
                    if (firstIndex > mConversationMessages.size())
                    {
                        firstIndex = mConversationMessages.size() - 1;
                    }

                    MessageEntry firstVisibleMessage = mConversationMessages.get(firstIndex);

                    // A flat list of every entry, with helper rows left out because they hold
                    // none.
                    List<Entry> messages = new CopyOnWriteArrayList<>();

                    for (MessageEntry messageEntry : mConversationMessages)
                    {
                        if (messageEntry.getMessagesCount() > 0)
                        {
                            for (Entry entry : messageEntry.getMessages())
                            {
                                messages.add(entry);
                            }
                        }
                    }
                    mChatFragment.setEntries(messages);
                    gotoMessageEntry(firstVisibleMessage);
                }
            }
        });
    }

    /**
     * Gives each entry its own row, starting at the grouped row's index, then removes the grouped
     * row. For a row at 5 holding a and b: a goes to 5 and pushes the row to 6, b goes to 6 + 1 =
     * 7, and removing the row leaves a at 5 and b at 6, before any separators addSeparators adds.
     */
    private void desconcatenateMessageEntry(MessageEntry messageEntry)
    {
        int offset = 0;
        for (Entry entry : messageEntry.getMessages())
        {
            addMessageEntryAt(MessageEntryBuilder.createMessageEntry(mChatActivity, mChatFragment.getBaseChatFragment(), entry), mConversationMessages.indexOf(messageEntry) + offset);
            offset++;
        }
        // Called on the UI thread, where addMessageEntryAt has already run every insert, so the
        // grouped row is removed after all its entries have their own rows.
        removeMessageEntry(messageEntry);
    }

    /**
     * Scrolls so the row holding firstVisibleMessage's first entry is at the top, at the same
     * pixel offset the first visible child had before.
     */
    private void gotoMessageEntry(MessageEntry firstVisibleMessage)
    {
        View firstView = mChatFragment.getListView().getChildAt(0);
        final int index;
        // getTop is negative when the first row is partly scrolled off. Reusing it keeps the
        // content from jumping.
        final int topOffset = (firstView == null) ? 0 : firstView.getTop();

        int messageIndex = 0;
        // A row without entries cannot be found again by id, so the scroll falls back to index 0.
        if (firstVisibleMessage.getMessagesCount() > 0)
        {
            Entry firstEntry = firstVisibleMessage.getMessages().get(0);
            MessageInformation info = (findMessage(firstEntry.getId(), firstEntry.getType()));
            messageIndex = info.getEntryIndex();
        }

        index = messageIndex;
        // Posted to the ListView, so the selection runs after the refresh already queued by
        // notifyDataSetChanged.
        mChatFragment.getListView().post(new Runnable()
        {
            @Override
            public void run()
            {
                mChatFragment.getListView().setSelectionFromTop(index, topOffset);
            }
        });
    }

    /**
     * The number of view kinds the builder can produce. BaseAdapter needs every getItemViewType
     * value to lie between 0 and this count minus one.
     */
    @Override
    public int getViewTypeCount()
    {
        return MessageEntryBuilder.getMessageTypesCount();
    }

    /**
     * Each row reports its own view type. Positions past the end make getItem return null, so
     * callers must stay below getCount.
     */
    @Override
    public int getItemViewType(int position)
    {
        return getItem(position).getViewType();
    }

    /********************************************************************************************
     * INNER CLASSES
     ********************************************************************************************/
    private class MessageInformation
    {
        /**
         * Index of the row in the conversation list. -1 means the entry was not found.
         */
        private int mEntryIndex;
        /**
         * Index of the entry inside that row's message list. -1 means not found.
         */
        private int mMessageIndex;

        public MessageInformation(int entryIndex, int messageIndex)
        {
            mEntryIndex = entryIndex;
            mMessageIndex = messageIndex;
        }

        public int getEntryIndex()
        {
            return mEntryIndex;
        }

        public int getMessageIndex()
        {
            return mMessageIndex;
        }

        /**
         * Both indices must be set. findMessage only ever builds both valid or both -1.
         */
        public boolean isValid()
        {
            return mEntryIndex != -1 && mMessageIndex != -1;
        }

        @Override
        public String toString()
        {
            // Prints "row;entry", for example "4;1", or "-1;-1" for a miss. The log lines in this
            // class use it.
            return mEntryIndex + ";" + mMessageIndex;
        }
    }
}
