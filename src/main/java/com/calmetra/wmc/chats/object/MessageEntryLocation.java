/*
 * Renders a shared location as a chat balloon whose map thumbnail, progress bar and status follow
 * the file transfer state of the location. getView takes the first wrapped entry and
 * getLocationView picks or reuses a left or right balloon. setLocationViewComponents then fills
 * the balloon by transfer state and wires its click handlers. Map thumbnails are requested through
 * the chat fragment's image fetcher, keyed by coordinates, and a tap on one calls openLocation,
 * which launches LocationActivity. The activity and chat fragment passed to every constructor are
 * kept for strings, dialogs and starting activities.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.object.InstantMessageWrapper.InstantMessageWrapperState;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.location.BaseLocationFragment;
import com.calmetra.wmc.location.LocationActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

/**
 * The type Message entry location.
 */
public class MessageEntryLocation extends MessageEntry {

    /**
     * The Activity.
     */
    protected Activity mActivity;
    /**
     * The Chat fragment.
     */
    protected BaseChatFragment mChatFragment;

    /**
     * Instantiates a new Message entry location.
     *
     * @param activity     the activity
     * @param chatFragment the chat fragment
     */
    public MessageEntryLocation(Activity activity, BaseChatFragment chatFragment) {
        super();
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    /**
     * Instantiates a new Message entry location.
     *
     * @param activity     the activity
     * @param chatFragment the chat fragment
     * @param message      the message
     */
    public MessageEntryLocation(Activity activity, BaseChatFragment chatFragment,
                                Entry message) {
        super(message);
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    /**
     * Instantiates a new Message entry location.
     *
     * @param activity     the activity
     * @param chatFragment the chat fragment
     * @param messages     the messages
     */
    public MessageEntryLocation(Activity activity, BaseChatFragment chatFragment,
                                List<Entry> messages) {
        super(messages);
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        ChatAdapter adapter) {
        // Only the first wrapped entry is drawn. It must be a LocationEntry, or the cast throws
        // ClassCastException.
        Entry chatMessage = mMessages.get(0);
        Location location = ((LocationEntry) chatMessage).getData();
        return getLocationView(position, convertView, parent, inflater, adapter, location);
    }

    private View getLocationView(int position, View convertView, ViewGroup parent,
                                 LayoutInflater inflater, ChatAdapter adapter, Location location) {

        LocationViewHolder holder;

        // A recycled view is reused only when its tag is a LocationViewHolder built for the same
        // direction, because incoming and outgoing rows inflate different balloon layouts. In
        // every other case a fresh balloon is inflated.
        if (convertView != null && convertView.getTag() != null
                && convertView.getTag() instanceof LocationViewHolder
                && location.isIncoming() == ((LocationViewHolder) convertView.getTag()).incoming) {
            holder = (LocationViewHolder) convertView.getTag();
        } else {
            if (location.isIncoming()) {
                convertView = inflater.inflate(R.layout.chat_balloon_left_location, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_location, parent, false);
            }

            holder = new LocationViewHolder();

            // Only these five views are looked up, so the holder's other view fields stay null for
            // location rows.
            holder.messageContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_wrapper);
            holder.messageTime = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.mapView = (ImageView) convertView.findViewById(R.id.iv_map);
            holder.locationProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_location_progress);
            holder.checkMessage = (CheckBox) convertView.findViewById(R.id.cb_check_message);
            // Direction is stored on the holder so the reuse check above can compare it on later
            // binds.
            holder.incoming = location.isIncoming();
            convertView.setTag(holder);
        }

        setLocationViewComponents(holder, location, position, convertView);
        // The checkbox listener is set again on every bind because a recycled row still holds the
        // one for the position it showed before.
        holder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));
        setSelected(mChatFragment, convertView, position, adapter);
        convertView.setSoundEffectsEnabled(false);
        return convertView;
    }

    /**
     * Sets location view components.
     *
     * @param holder   the holder
     * @param location the location
     * @param position the position
     */
    protected void setLocationViewComponents(LocationViewHolder holder, Location location,
                                             int position, View v) {

        // The time text is computed first and written to messageTime after the switch, whatever
        // status the switch set.
        String locationMessageStatus = Utils.getSimpleFormatedTime(WmcApplication.getContext(), location.getTimestamp());
        // The progress bar starts visible; each finished, failed or unknown state below hides it
        // again.
        holder.locationProgressBar.setVisibility(View.VISIBLE);

        // Outgoing maps are drawn in every state. Incoming maps are drawn only once the state is
        // transferred or displayed.
        if (!location.isIncoming()) {
            showStaticMap(holder, location, position, v);
        }

        // The status is reset to undefined so a recycled row drops the previous message's status;
        // the cases below may replace it. Every status call passes whether the location went over
        // XMS.
        setMessageStatus(holder.messageTime, InstantMessageWrapperState.STATE_UNDEFINED,
                location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);

        switch (location.getState()) {
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
            case FT_STATE_TRANSFER_QUEUE: {
                // message being sent / still not delivered
                holder.locationProgressBar.setVisibility(View.VISIBLE);
                // The progress value comes from FileTransferManager and is cast to int for the
                // ProgressBar.
                long progress = FileTransferManager.getInstance().calculateFileTransferProgress(location);
                holder.locationProgressBar.setProgress((int) progress);
                // An incoming location still in transfer has no map yet, so any old bitmap is
                // cleared and a themed placeholder background is shown.
                if (location.isIncoming()) {
                    holder.mapView.setImageBitmap(null);
                    holder.mapView.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.imageLocationSample));
                }
                break;
            }
            case FT_STATE_TRANSFERRED: {
                // message delivered to server and both received
                if (location.isIncoming()) {
                    showStaticMap(holder, location, position, v);
                }
                holder.locationProgressBar.setVisibility(View.GONE);
                // Delivery status is shown only for outgoing locations, and only when this module
                // setting is enabled.
                if (!location.isIncoming() && ModuleManager.getInstance().isBoolArgumentEnabled(
                        "Recent", "msrp_show_delivery_status_notification")) {
                    // Shows displayed when every participant state has reached displayed, and
                    // delivered otherwise.
                    setMessageStatus(holder.messageTime, seenByEveryBody(location) ?
                                    InstantMessageWrapperState.STATE_DISPLAYED : InstantMessageWrapperState.STATE_DELIVERED,
                            location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                }
                break;
            }
            case FT_STATE_DISPLAYED: {
                if (location.isIncoming()) {
                    showStaticMap(holder, location, position, v);
                }
                holder.locationProgressBar.setVisibility(View.GONE);
                if (!location.isIncoming() && ModuleManager.getInstance().isBoolArgumentEnabled(
                        "Recent", "msrp_show_delivery_status_notification")) {
                    setMessageStatus(holder.messageTime, InstantMessageWrapperState.STATE_DISPLAYED,
                            location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                }
                break;
            }
            // Failure, cancellation from either side and expiry all end with a failed status in
            // both directions.
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED: {
                holder.locationProgressBar.setVisibility(View.GONE);
                if (!location.isIncoming()) {
                    setMessageStatus(holder.messageTime, InstantMessageWrapperState.STATE_FAILED,
                            location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                } else {
                    // For an incoming failure the map is cleared and replaced by the themed failed
                    // image. Background resource 0 removes the placeholder, and a long click on
                    // the image still reaches the message long-click handler.
                    holder.mapView.setImageBitmap(null);
                    setMessageStatus(holder.messageTime, InstantMessageWrapperState.STATE_FAILED,
                            location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                    holder.mapView.setImageResource(AbstractFragActivity.getAttributeId(R.attr.imageLocationSampleFailed));
                    holder.mapView.setBackgroundResource(0);
                    holder.mapView.setOnLongClickListener(longClickListener(mChatFragment, position, v));
                }
                break;
            }
            // Any other state only hides the progress bar and keeps the undefined status.
            default: {
                holder.locationProgressBar.setVisibility(View.GONE);
                break;
            }
        }

        holder.messageTime.setText(locationMessageStatus);
        // A long press on the row itself opens the background selection dialog, and a tap there
        // only hides the keyboards.
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });
        // The balloon container has its click listener cleared, and its long click goes to the
        // message handler instead of the row's background dialog.
        holder.messageContainer.setOnClickListener(null);
        holder.messageContainer.setOnLongClickListener(longClickListener(mChatFragment, position, v));
    }

    /**
     * Returns true only if at least one Pair state was counted and every Pair state is
     * FT_STATE_DISPLAYED; values that are not Pairs are skipped. Example: two participants both
     * displayed give seen = 2 and true. One delivered participant returns false at once. An empty
     * map leaves seen at 0 and returns false.
     */
    private boolean seenByEveryBody(Location location) {
        int seen = 0;
        for (Map.Entry<URI, Pair<FileTransferInfo.State, Date>> state : location.getParticipantStates().entrySet()) {
            Object value = state.getValue();
            if (!(value instanceof Pair)) {
                continue;
            }
            Pair pair = (Pair) value;
            if (pair.first != FileTransferInfo.State.FT_STATE_DISPLAYED) {
                return false;
            }
            seen++;
        }
        return seen != 0;
    }


    /**
     * A tap on empty row space only hides the chat fragment's keyboards.
     */
    private void emptySpaceClicked() {
        mChatFragment.hideKeyboards();
    }

    private void showStaticMap(LocationViewHolder holder, Location location,
                               int position, View v) {
        // Incoming maps are labelled with the chat contact's name and outgoing ones with the
        // localized "me" string. The label reaches openLocation through the click listener.
        String contactName = location.isIncoming() ? ContactUtils.getContactName(mChatFragment.mContactUri) : mActivity.getString(R.string.location_me);

        // The image key joins the coordinates. For example, latitude 38.7 and longitude -9.1 give
        // "38.7_-9.1".
        String key = location.getLatitude() + "_" + location.getLongitude();
        mChatFragment.imageFetcher.loadLocationImage(key, openLocationClickListener(location, contactName), longClickListener(mChatFragment, position, v),
                holder.mapView);
    }

    /**
     * The location and name are captured as finals, so a tap uses the values from the bind that
     * created this listener.
     */
    private View.OnClickListener openLocationClickListener(final Location location, final String contactName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocation(location, contactName);
            }
        };
    }

    /**
     * Open location.
     *
     * @param location    the location
     * @param contactName the contact name
     */
    public void openLocation(Location location, String contactName) {
        // A label that is empty or only whitespace falls back to the contact name passed in.
        String locationName = location.getLocationLabel();

        if (locationName.trim().length() == 0) {
            locationName = contactName;
        }

        // LocationActivity receives show-on-map mode plus the name and both coordinates as extras.
        Intent intent = new Intent(mActivity, LocationActivity.class);
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE", BaseLocationFragment.LocationShareMode.LOCATION_SHOW_ON_MAP);
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME", locationName);
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", location.getLatitude());
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", location.getLongitude());

        // With a chat fragment, forced scrolling to the bottom is switched off before the fragment
        // launches the activity for a result. Without a fragment, the activity starts it with no
        // result.
        if (mChatFragment != null) {
            mChatFragment.setForceScrollToBottom(false);
            mChatFragment.startActivityForResult(intent, 27);
        } else {
            mActivity.startActivity(intent);
        }
    }

    @Override
    public int getViewType() {
        // Incoming and outgoing entries report different view types, matching the two balloon
        // layouts chosen in getLocationView.
        return (getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOCATION_INCOMING : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOCATION_OUTGOING).ordinal();
    }

    /**
     * The type Location view holder.
     */
    protected class LocationViewHolder {
        /**
         * The Location progress bar.
         */
        ProgressBar locationProgressBar;
        /**
         * The Status message.
         */
        TextView statusMessage;
        /**
         * The Message time.
         */
        TextView messageTime;
        /**
         * The Map view.
         */
        ImageView mapView;
        /**
         * The File transfer preview view.
         */
        ImageView fileTransferPreviewView;
        /**
         * The Mms wrapper.
         */
        LinearLayout mmsWrapper;
        /**
         * The Mms body.
         */
        LinearLayout mmsBody;
        /**
         * The Message wrapper.
         */
        LinearLayout messageWrapper;
        /**
         * The Message container.
         */
        LinearLayout messageContainer;
        /**
         * The Fts container.
         */
        RelativeLayout ftContainer;
        /**
         * The File transfer progress.
         */
        ProgressBar fileTransferProgress;
        /**
         * The Mms subject.
         */
        TextView mmsSubject;
        /**
         * The Contact name.
         */
        TextView contactName;
        /**
         * The Incoming.
         */
        boolean incoming;
        /**
         * The Check message.
         */
        CheckBox checkMessage;
    }
}
