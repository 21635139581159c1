/*
 * Draws the row at the start of a chat that fetches older entries, either as soon as it is drawn
 * or after a tap. The mode is read from the module configuration on every getView call. Both paths
 * end in the current page fragment's loadMoreRecents.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.modules.ModuleManager;

import pt.vodafone.ephoneonenet.R;

/**
 * Custom Block message entry that provides Load More messages at the beginning of chat.
 */
public class MessageLoadMore extends MessageEntry {

    /**
     * Constant names must match the configured load_more_mode string exactly, since
     * getLoadMoreMode maps it with valueOf.
     */
    private enum LoadMoreMode {
        BUTTON, AUTO
    }

    private class LoadMoreHolder {
        TextView loadMoreText;
        ProgressBar spinner;
    }

    private Activity mActivity;
    private BaseChatFragment mChatFragment;

    public MessageLoadMore(Activity activity, BaseChatFragment chatFragment) {
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent, LayoutInflater inflater,
            final ChatAdapter chatAdapter) {
        final LoadMoreHolder holder;
        // Any non-null rowView is taken to carry a LoadMoreHolder tag, which holds as long as only
        // rows of this view type are passed back.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.recent_load_more_item, parent, false);
            holder = new LoadMoreHolder();
            holder.loadMoreText = (TextView) rowView.findViewById(R.id.tv_load_more);
            holder.spinner = (ProgressBar) rowView.findViewById(R.id.pb_spinner);
            rowView.setTag(holder);
        } else {
            holder = (LoadMoreHolder) rowView.getTag();
        }

        // In AUTO mode every getView call requests more entries, so each redraw of this row starts
        // another load while the spinner shows.
        if (getLoadMoreMode() == LoadMoreMode.AUTO) {
            loadMoreRecents(chatAdapter);
            holder.loadMoreText.setText(mActivity.getString(R.string.recent_loading_more));
            holder.spinner.setVisibility(View.VISIBLE);
        } else {
            holder.loadMoreText.setText(mActivity.getString(R.string.recent_load_more));
            holder.spinner.setVisibility(View.GONE);
            // A tap switches the label to the loading text and shows the spinner before starting
            // the load.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.loadMoreText
                            .setText(mActivity.getString(R.string.recent_loading_more));
                    holder.spinner.setVisibility(View.VISIBLE);
                    loadMoreRecents(chatAdapter);
                }
            });
        }
        return rowView;
    }

    @Override
    public int getViewType() {
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOAD_MORE.ordinal();
    }

    @Override
    public boolean isMessage() {
        return false;
    }

    /**
     * valueOf throws IllegalArgumentException for any value other than BUTTON or AUTO, and
     * NullPointerException for null.
     */
    private LoadMoreMode getLoadMoreMode() {
        String defaultModeName = ModuleManager.getInstance()
                .getStringArgument("Recent", "load_more_mode");
        return LoadMoreMode.valueOf(defaultModeName);
    }

    /**
     * Does nothing when the row was built without a chat fragment.
     */
    private void loadMoreRecents(ChatAdapter adapter) {
        if (mChatFragment != null) {
            mChatFragment.getCurrentPageFragment().loadMoreRecents();
        }
    }
}
