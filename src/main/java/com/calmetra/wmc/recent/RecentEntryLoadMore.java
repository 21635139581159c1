/*
 * Provides a synthetic last row that asks its owning fragment to load more recent entries. The
 * Recent module argument load_more_mode picks the behaviour: AUTO starts a load whenever the row
 * is rendered, and BUTTON starts one when it is tapped. The row holds no entry data: updates are
 * ignored, shouldUpdateRecentEntry returns false, compareTo returns 0 and its server timestamp is
 * the epoch.
 */
package com.calmetra.wmc.recent;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.calmetra.wmc.calls.ui.CallsLogFragment;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.chats.ui.ChatListInnerFragment;
import com.calmetra.wmc.chats.ui.RecentFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ViewHolder;

import java.util.Date;

import pt.vodafone.ephoneonenet.R;

/**
 * Recent entry representing a button for loading more recent entries.
 */
public class RecentEntryLoadMore extends RecentEntry {

    private Activity mActivity;
    private TextView mLoadMoreText;
    private ProgressBar mSpinner;
    private Fragment mFragment;

    /**
     * No context is passed to the base class, so strings come from the stored activity instead.
     */
    public RecentEntryLoadMore(Activity activity, Fragment fragment) {
        super(null);
        mActivity = activity;
        mFragment = fragment;
        // The epoch is earlier than any real message time.
        mLastMessageServerTimestamp = new Date(0);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
    }

    @Override
    public Date getLastMessageServerTimestamp() {
        return mLastMessageServerTimestamp;
    }

    @Override
    public boolean shouldUpdateRecentEntry(Entry entry) {
        return false;
    }

    @Override
    public View getView(View view, LayoutInflater inflater, ViewGroup parentViewGroup,
                        Activity activity, ChatListFragment fragment, int position) {
        if (view == null) {
            view = inflater.inflate(R.layout.recent_load_more_item, parentViewGroup, false);
        }
        // These views are cached so that onItemAction can later switch them to the loading state.
        mLoadMoreText = ViewHolder.get(view, R.id.tv_load_more);
        mSpinner = ViewHolder.get(view, R.id.pb_spinner);

        // In AUTO mode every bind of this row requests another load, not just the first one.
        if (getLoadMoreMode() == LoadMoreMode.AUTO) {
            loadMoreRecents();
            mLoadMoreText.setText(activity.getString(R.string.recent_loading_more));
            mSpinner.setVisibility(View.VISIBLE);
        } else {
            mLoadMoreText.setText(activity.getString(R.string.recent_load_more));
            mSpinner.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public int compareTo(RecentEntry another) {
        return 0;
    }

    @Override
    public void onItemAction(FragmentActivity activity, RecentFragment fragment,
                             boolean isXMS, boolean isSpamFolder) {
        if (getLoadMoreMode() == LoadMoreMode.BUTTON) {
            // Updates the views cached by the latest getView before the load starts, so the
            // spinner shows at once.
            mLoadMoreText.setText(mActivity.getString(R.string.recent_loading_more));
            mSpinner.setVisibility(View.VISIBLE);
            loadMoreRecents();
        }
    }

    @Override
    public int getViewType() {
        return RECENT_ENTRY_TYPE.RECENT_LOAD_MORE.ordinal();
    }

    private LoadMoreMode getLoadMoreMode() {
        String defaultModeName = ModuleManager.getInstance().getStringArgument("Recent", "load_more_mode");
        // The configured string must exactly match BUTTON or AUTO; otherwise valueOf throws
        // IllegalArgumentException, and a null name throws NullPointerException.
        return LoadMoreMode.valueOf(defaultModeName);
    }

    private void loadMoreRecents() {
        // Only these two fragment kinds are handled; a null or any other fragment makes the call a
        // no-op.
        if (mFragment != null) {
            if (mFragment instanceof ChatListInnerFragment) {
                ((ChatListInnerFragment) mFragment).loadMoreRecents();
            } else if (mFragment instanceof CallsLogFragment) {
                ((CallsLogFragment) mFragment).loadMoreRecents();
            }
        }
    }

    private enum LoadMoreMode {
        /**
         * Show a button to load more items.
         */
        BUTTON,
        /**
         * Loading more items automatically.
         */
        AUTO
    }
}
