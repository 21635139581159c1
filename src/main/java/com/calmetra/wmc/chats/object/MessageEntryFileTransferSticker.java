/*
 * Builds the chat list row for a sticker that travels as a file transfer, either received or sent.
 * getView reads the first held entry as a FileTransferEntry, reuses the recycled row only when its
 * holder matches the sticker's direction, and otherwise inflates the left or right balloon. It
 * then hands off to the incoming or outgoing setup, which hides and clears the row, shows the
 * sticker image, and sets the timestamp and status icon from the transfer state. Only after that
 * does getView attach its listeners, because resetView clears the row's own click handlers.
 * mAnimate is a one-shot flag, set through setAnimate and cleared once an outgoing sticker has
 * animated.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.GifView;
import com.calmetra.wmc.components.StickerAnimation;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

/**
 * This class represents a data object that contains a file transfer sticker.
 * This class is used as an object to be displayed on the ChatAdapter as an incoming or outgoing sticker.
 */
public class MessageEntryFileTransferSticker extends MessageEntry {

    /**
     * Used to resolve theme attributes and dimensions and as the context for the sticker
     * animation.
     */
    protected Activity mActivity;
    /**
     * Receives the clicks from the row: hiding keyboards, the background selection dialog and the
     * long-click dialog.
     */
    protected BaseChatFragment mChatFragment;
    /**
     * Read only by the outgoing setup in the idle and pending-accept states, and reset to false
     * right after the animation starts.
     */
    protected boolean mAnimate;

    /**
     * Instantiates a new message entry file transfer sticker.
     *
     * @param activity the activity
     * @param fragment the fragment
     */
    public MessageEntryFileTransferSticker(Activity activity, BaseChatFragment fragment) {
        // No message is passed here, so one must be added to mMessages before getView runs.
        mActivity = activity;
        mChatFragment = fragment;
    }

    /**
     * Instantiates a new message entry file transfer sticker.
     *
     * @param activity the activity
     * @param fragment the fragment
     * @param message  the message
     */
    public MessageEntryFileTransferSticker(Activity activity, BaseChatFragment fragment, Entry message) {
        super(message);
        mActivity = activity;
        mChatFragment = fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater vi, ChatAdapter adapter) {

        // Requires at least one held entry. The first must be a FileTransferEntry, or the cast on
        // the next line throws ClassCastException.
        Entry msgEntry = mMessages.get(0);
        FileTransferEntry fileEntry = (FileTransferEntry) msgEntry;
        FileTransferInfo sticker = fileEntry.getData();

        FileTransferStickerViewHolder holder = null;
        // A recycled row is reused only if it carries this holder type and was built for the same
        // direction. An incoming sticker never lands in an outgoing balloon layout.
        if (convertView == null
                || convertView.getTag() == null
                || !(convertView.getTag() instanceof FileTransferStickerViewHolder)
                || sticker.isIncoming() != ((FileTransferStickerViewHolder) convertView.getTag()).incoming) {

            // Incoming stickers use the left balloon and outgoing stickers use the right one.
            int res = sticker.isIncoming() ? R.layout.chat_balloon_left_file_transfer_sticker
                    : R.layout.chat_balloon_right_file_transfer_sticker;

            // attachToRoot is false because the adapter attaches the returned row itself.
            convertView = vi.inflate(res, parent, false);

            holder = new FileTransferStickerViewHolder();

            holder.messageContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_container);
            holder.imageViewSticker = (GifView) convertView.findViewById(R.id.iv_file_transfer_sticker);
            holder.ftTime = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.checkMessage = (CheckBox) convertView.findViewById(R.id.cb_check_message);
            // Storing the direction lets the check above detect a mismatch when this row is
            // recycled later.
            holder.incoming = sticker.isIncoming();
            convertView.setTag(holder);
        } else {
            holder = (FileTransferStickerViewHolder) convertView.getTag();
        }

        // Display real message
        if (sticker.isIncoming()) {
            // Both setup paths call resetView, which nulls the row's click and long-click
            // listeners. That is why the listeners are set again below and not before.
            setIncomingFileTransferViewComponents(holder, sticker, position, convertView, vi);
        } else {
            setOutgoingFileTransferViewComponents(holder, sticker, position, convertView, vi);
        }

        // Long click
        holder.imageViewSticker.setOnLongClickListener(longClickListener(mChatFragment, position, convertView));

        // Click on the message container
        holder.messageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });

        // Returning true consumes the long press, so the container's click handler does not also
        // fire.
        holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        // Click on the empty space
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        // Click on the check box
        holder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));

        // Runs after all listeners are bound, at the end of the bind.
        setSelected(mChatFragment, convertView, position, adapter);
        // Turns off the click sound for taps anywhere on the row.
        convertView.setSoundEffectsEnabled(false);

        return convertView;
    }

    /**
     * Sets up the view for an incoming sticker.
     *
     * @param holder     the holder
     * @param sticker    the sticker
     * @param position   the position
     * @param convertView the convert view
     * @param inflater   the inflater
     */
    protected void setIncomingFileTransferViewComponents(FileTransferStickerViewHolder holder,
                                                         FileTransferInfo sticker, int position,
                                                         View convertView, LayoutInflater inflater) {
        // The container starts hidden. Only the transferred and displayed states below make it
        // visible again. Failed, cancelled and expired incoming stickers, and any state not
        // listed, show only the time and status.
        resetView(convertView, holder, sticker);
        TypedValue tvAppearance = new TypedValue();
        // Resolves the theme attribute to a style resource id. setTextAppearance then applies that
        // style to the timestamp.
        mActivity.getTheme().resolveAttribute(R.attr.textViewTimestampDefaultTextColor, tvAppearance, true);
        String ftMessageStatus = Utils.getSimpleFormatedTime(WmcApplication.getContext(), sticker.getTimestamp());
        holder.ftTime.setTextAppearance(mActivity, tvAppearance.resourceId);
        holder.ftTime.setText(ftMessageStatus);
        // Starts from the undefined state. The last argument is true only for the XMS transport,
        // and the failure cases below override this state.
        setMessageStatus(holder.ftTime,
                InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED,
                sticker.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
        switch (sticker.getState()) {
            case FT_STATE_DISPLAYED:
            case FT_STATE_TRANSFERRED: {
                // Animates only while the sticker reports it has not yet been displayed. The
                // animation does not replay once that changes.
                if (!sticker.isDisplayed()) {
                    animateSticker(holder.imageViewSticker);
                }
                holder.messageContainer.setVisibility(View.VISIBLE);
                // The same dimension is passed for both sizes, so the sticker is requested as a
                // square of chat_sticker_size pixels.
                holder.imageViewSticker.setImagePath(sticker.getFilePath(),
                        mActivity.getResources().getDimensionPixelSize(R.dimen.chat_sticker_size),
                        mActivity.getResources().getDimensionPixelSize(R.dimen.chat_sticker_size),
                        false);
                break;
            }
            // An error occurred.
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED: {
                setMessageStatus(holder.ftTime,
                        InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED,
                        sticker.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                break;
            }
        }
    }

    /**
     * Sets up the view for an outgoing sticker.
     *
     * @param holder      the holder
     * @param sticker     the sticker
     * @param position    the position
     * @param convertView the convertView
     * @param vi          the inflater
     */
    protected void setOutgoingFileTransferViewComponents(FileTransferStickerViewHolder holder,
                                                         FileTransferInfo sticker, int position,
                                                         View convertView, LayoutInflater vi) {
        // Unlike the incoming path, the container is made visible in every state, so the sticker
        // image always shows.
        resetView(convertView, holder, sticker);
        holder.messageContainer.setVisibility(View.VISIBLE);
        holder.imageViewSticker.setImagePath(sticker.getFilePath(),
                mActivity.getResources().getDimensionPixelSize(R.dimen.chat_sticker_size),
                mActivity.getResources().getDimensionPixelSize(R.dimen.chat_sticker_size),
                false);
        TypedValue tvAppearance = new TypedValue();
        String ftMessageStatus = Utils.getSimpleFormatedTime(WmcApplication.getContext(), sticker.getTimestamp());

        setMessageStatus(holder.ftTime, InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED,
                sticker.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
        switch (sticker.getState()) {
            case FT_STATE_IDLE:
            case FT_STATE_PENDING_ACCEPT: {
                // The flag is cleared after one animation. Rebinding the same row while scrolling
                // does not replay it.
                if (mAnimate) {
                    animateSticker(holder.imageViewSticker);
                    mAnimate = false;
                }
                break;
            }
            case FT_STATE_DISPLAYED: {
                // The displayed icon depends on the "Recent" module's
                // msrp_show_delivery_status_notification switch. With it off, the status stays
                // undefined.
                if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "msrp_show_delivery_status_notification")) {
                    setMessageStatus(holder.ftTime,
                            InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED,
                            sticker.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                }

                break;
            }
            case FT_STATE_TRANSFERRED:
            case FT_STATE_DELIVERED: {
                if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "msrp_show_delivery_status_notification")) {
                    if (!(this instanceof MessageEntryFileTransferSticker)) {
                        setMessageStatus(holder.ftTime,
                                InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED,
                                sticker.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                    }
                }
                break;
            }
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED: {
                // Failed, cancelled and expired transfers all show the same failed status.
                setMessageStatus(holder.ftTime,
                        InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED,
                        sticker.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                break;
            }
        }
        // The timestamp style is applied after the switch. It uses the chat text colour attribute,
        // while incoming stickers use the default timestamp colour.
        mActivity.getTheme().resolveAttribute(R.attr.textViewTimestampChatTextColor, tvAppearance, true);
        holder.ftTime.setTextAppearance(mActivity, tvAppearance.resourceId);
        holder.ftTime.setText(ftMessageStatus);
    }

    /**
     * Taps on the container and on the empty row area both end here, so the keyboards close.
     */
    protected void emptySpaceClicked() {
        mChatFragment.hideKeyboards();
    }

    protected void setAnimate(boolean animate) {
        mAnimate = animate;
    }

    /**
     * Each call builds a fresh StickerAnimation and starts it on the given view.
     */
    protected void animateSticker(View view) {
        view.startAnimation(new StickerAnimation(mActivity));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewType() {
        // The view type follows the direction, the same split as the two balloon layouts. The enum
        // ordinal serves as the adapter's type index.
        if (getIncoming()) {
            return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_INCOMING.ordinal();
        } else {
            return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_OUTGOING.ordinal();
        }
    }

    /**
     * Hides the container and removes the row's click and long-click listeners. getView binds new
     * ones after both setup paths return.
     */
    protected void resetView(View v, FileTransferStickerViewHolder holder, FileTransferInfo sticker) {
        holder.messageContainer.setVisibility(View.GONE);
        v.setOnClickListener(null);
        v.setOnLongClickListener(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View.OnLongClickListener longClickListener(final BaseChatFragment chatFragment, final int position,
                                                      final int subposition, final View view) {
        // The dialog gets the position, subposition and row view, plus the incoming or outgoing
        // file-transfer entry type by direction. Returning true consumes the long press.
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatFragment.showLongClickDialog(position, subposition, view, getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_INCOMING : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_OUTGOING);
                return true;
            }
        };
    }

    /**
     * View holder for the file transfer.
     */
    protected class FileTransferStickerViewHolder {
        /**
         * The message container.
         */
        LinearLayout messageContainer;
        /**
         * The image view sticker.
         */
        GifView imageViewSticker;
        /**
         * The ft time.
         */
        TextView ftTime;
        /**
         * The check message.
         */
        CheckBox checkMessage;
        /**
         * Whether the entry is incoming.
         */
        boolean incoming;
    }
}
