/*
 * Shows the call history as a list, either all calls or only missed ones, and pages entries in
 * from a RecentController. onResume resumes the contacts, recent and calls controllers and reloads
 * from offset 0; that result arrives in setEntries, which replaces the list, while loadMoreRecents
 * fetches the next page into updateEntries, which appends it. Both callbacks count history entries
 * before the missed-call filter drops any, and that count becomes the offset of the next page. A
 * load-more row is added at the bottom whenever a full page came back. Tapping a call redials it,
 * a long press opens a menu dialog, and each disconnected call triggers a reload.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.controllers.CallsControllerLite;
import com.calmetra.wmc.calls.controllers.ICallsControllerLiteCallback;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ui.ChatListAdapter;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.recent.RecentController;
import com.calmetra.wmc.recent.RecentControllerCallback;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.recent.RecentEntryCall;
import com.calmetra.wmc.recent.RecentEntryLoadMore;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Calls log fragment implementation
 */
public class CallsLogFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        CapabilitiesControllerCallback, IContactsControllerCallback, RecentControllerCallback,
        ICallsControllerLiteCallback {

    /**
     * Adapter
     */
    private ChatListAdapter mAdapter;

    /**
     * List view
     */
    private ListView mListView;

    /**
     * Empty view
     */
    private TextView mEmptyView;

    /**
     * Anchor for the empty view help
     */
    private View mEmptyViewHelpAnchor;

    /**
     * Recent controller
     */
    private RecentController mRecentController;

    /**
     * Contacts controller
     */
    private ContactsController mContactsController;

    /**
     * Delivers call state changes to onCallStateEvent while resumed.
     */
    private CallsControllerLite mCallsController;

    /**
     * One filter is reused for every history request, so loadRecents and loadMoreRecents set both
     * count and offset before each load.
     */
    private HistoryFilter mHistoryFilter;

    /**
     * -1 means no reload has run yet, so loadRecents asks for one page; afterwards it holds the
     * count the last full reload requested, which setEntries compares with the number of entries
     * fetched.
     */
    private long mLastIndexRecents = -1;

    /**
     * Decoded from the "filter" argument in onActivityCreated; read by filterEntries and
     * setEmptyText.
     */
    private CallUtils.CallsLogFilter mFilter;

    /**
     * The load-more row most recently appended at the bottom of the list.
     */
    private RecentEntry mLoadMoreRecents;

    /**
     * Number of history entries fetched so far, counted before filtering
     */
    private long mFetchedHistoryCount = 0;

    /**
     * TAG is used in log lines and is also handed to CallsControllerLite.
     */
    public CallsLogFragment() {
        TAG = "CallsLogFragment";
    }

    /**
     * Only the enum ordinal is stored, and onActivityCreated maps it back through values(), so
     * reordering the CallsLogFilter constants changes which filter a saved fragment restores with.
     */
    public static CallsLogFragment newInstance(CallUtils.CallsLogFilter filter) {
        CallsLogFragment callsLogFragment = new CallsLogFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("filter", filter.ordinal());
        callsLogFragment.setArguments(bundle);
        return callsLogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.call_log_screen, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects the arguments written by newInstance; it runs after onCreateView, so getView()
        // is already available for setUIComponents.
        mFilter = CallUtils.CallsLogFilter.values()[getArguments().getInt("filter")];

        // Both steps finish before onResume, which calls into the controllers and loadRecents,
        // which reads mAdapter.
        setupControllers();
        setUIComponents();
    }

    private void setupControllers() {
        mContactsController = new ContactsController(this);
        mRecentController = new RecentController(this);

        mCallsController = new CallsControllerLite(this, TAG);

        // The filter is limited to call entries, which lets filterEntries cast every entry to
        // RecentEntryCall.
        mHistoryFilter = new HistoryFilter();
        // history type mask for call entries
        mHistoryFilter.setTypes(Entry.ENTRY_CALL);
    }

    @Override
    public void onResume() {
        super.onResume();

        mContactsController.resume();
        mRecentController.resume();
        mCallsController.resume();

        // Reloads on every resume so calls made while the fragment was paused show up.
        loadRecents();
    }

    @Override
    public void onPause() {
        // The controllers are paused before super.onPause, mirroring onResume, where they resume
        // after super.onResume.
        mContactsController.pause();
        mRecentController.pause();
        mCallsController.pause();

        super.onPause();
    }

    /**
     * Set all the UI components
     */
    private void setUIComponents() {
        mEmptyView = (TextView) getView().findViewById(R.id.tv_empty);
        mEmptyViewHelpAnchor = getView().findViewById(R.id.tv_empty_help);
        // Shows the loading text until the first setEntries result replaces it.
        setEmptyText(true);

        mAdapter = new ChatListAdapter(getActivity());

        mListView = (ListView) getView().findViewById(R.id.lv_calls);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }

    /**
     * Load the calls list
     */
    private void loadRecents() {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "loadEntries...");

        // The first load asks for one page; later reloads ask for as many rows as the adapter
        // holds now, and never fewer than a page. For example, with a page size of 20 and 45
        // adapter rows, the reload requests 45 entries from offset 0. The adapter count includes
        // the load-more row and counts only rows that survived filtering.
        if (mLastIndexRecents == -1 || mAdapter == null) {
            mLastIndexRecents = RecentController.PAGE_SIZE;
        } else {
            mLastIndexRecents = mAdapter.getCount();

            if (mLastIndexRecents < RecentController.PAGE_SIZE) {
                mLastIndexRecents = RecentController.PAGE_SIZE;
            }
        }
        // Offset 0 with the true flag is the full reload form, as opposed to the append form in
        // loadMoreRecents.
        mHistoryFilter.setCount(mLastIndexRecents);
        mHistoryFilter.setOffset(0L);

        mRecentController.loadHistory(mHistoryFilter, true);
    }

    /**
     * Load more recent entries and append at the bottom
     */
    public void loadMoreRecents() {
        // RecentEntryLoadMore is created with this fragment, which is how the load-more row can
        // reach this method.
        mHistoryFilter.setCount(RecentController.PAGE_SIZE);
        // The offset is the number of history entries fetched so far, before filtering. The false
        // flag makes the result arrive through updateEntries as an append.
        mHistoryFilter.setOffset(mFetchedHistoryCount);
        mRecentController.loadHistory(mHistoryFilter, false);
    }

    private void filterEntries(List<RecentEntry> entries) {
        // Removes entries through the iterator so the list can shrink while it is being walked;
        // with the MISSED filter every non-missed call is dropped, and drafts are cleared on the
        // entries that are kept.
        for (Iterator<RecentEntry> iterator = entries.iterator(); iterator.hasNext(); ) {

            RecentEntryCall recentEntry = (RecentEntryCall) iterator.next();
            if (mFilter == CallUtils.CallsLogFilter.MISSED && !recentEntry.isMissed()) {
                iterator.remove();
            } else {
                if (recentEntry.hasDraft()) {
                    recentEntry.setDraft(null);
                }
            }
        }
    }

    /**
     * With first set, shows the loading text; otherwise shows the filter's empty message when the
     * adapter is missing or empty, and hides the view as soon as any row exists, the load-more row
     * included. The default case keeps whatever text was shown before.
     */
    private void setEmptyText(boolean first) {

        if (first) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setText(R.string.recent_loading);
        } else if (mAdapter == null || mAdapter.isEmpty()) {
            switch (mFilter) {
                case ALL:
                    mEmptyView.setText(R.string.call_call_log_is_empty);
                    break;
                case MISSED:
                    mEmptyView.setText(R.string.call_you_have_no_missed_calls);
                    break;
                case NONE:
                    mEmptyView.setText(R.string.call_call_log_is_empty);
                    break;
                default:
                    break;
            }
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshedCapabilities(Capabilities... capabilities) {

    }

    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining) {
    }

    /**
     * Will create menu dialog for the call log entry.
     */
    private void createCallsLogDialog(RecentEntryCall call, int entriesNumber) {
        // Passes the adapter position along with the entry, in the same form deleteEntry takes as
        // its first argument.
        CallUtils.ChatUtils.showCallDialogFromLog(call, entriesNumber, getActivity(),
                getParentFragment(), this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Get entry for this position; the load-more row loads the next page instead.
        if (!(mAdapter.getItem(position) instanceof RecentEntryCall)) {
            mAdapter.getItem(position).onItemAction(getActivity(), null, false, false);
            return;
        }
        RecentEntryCall call = (RecentEntryCall) mAdapter.getItem(position);
        // Redials the peer's username as a URI, and uses video only if the logged call had video.
        final String phone = call.getPeer().getUsername();
        URI number = new URI(phone);

        // Start a video or voice call
        if (call.hasVideo()) {
            CallUtils.CapabilitiesAndActions.startNewCall(number, getActivity(), CallDefinitions.CallType.CALLTYPE_VIDEO);
        } else {
            CallUtils.CapabilitiesAndActions.startNewCall(number, getActivity(), CallDefinitions.CallType.CALLTYPE_VOICE);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true only when a call row was found and its dialog opened, so other rows fall
        // back to normal click handling.
        boolean handledItemLongClick = false;

        // The load-more row has no long-press action.
        if (!(mAdapter.getItem(position) instanceof RecentEntryCall)) {
            return false;
        }
        RecentEntryCall call = (RecentEntryCall) mAdapter.getItem(position);

        if (call != null) {
            handledItemLongClick = true;
            createCallsLogDialog(call, position);
        }

        return handledItemLongClick;
    }

    @Override
    public void refreshContact(long contactId, Contact newvalue) {
        // Contact changes only redraw the rows; the list itself is not reloaded.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setContactPhotos(long contactId) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public synchronized void setEntries(final List<Entry> entries) {

        final Activity activity = getActivity();
        if (activity != null) {
            // Taken before filtering, so the next offset counts raw history entries, including
            // calls that the MISSED filter hid.
            final int fetchedCount = entries.size();
            final List<RecentEntry> recentEntries = RecentController.createRecentList(entries, activity);
            filterEntries(recentEntries);
            Collections.reverse(recentEntries);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setRecentEntries(recentEntries);
                    mFetchedHistoryCount = fetchedCount;

                    // A result as large as the request means more history may exist. For example,
                    // asking for 20 and getting 20 adds the load-more row, while getting 13 means
                    // the end was reached.
                    if (fetchedCount >= mLastIndexRecents) {
                        mLoadMoreRecents = new RecentEntryLoadMore(activity, CallsLogFragment.this);
                        mAdapter.addEntryBottom(mLoadMoreRecents);
                    }

                    // Update empty view
                    setEmptyText(false);
                }
            });
        }
    }


    @Override
    public void updateEntries(List<Entry> entries) {

        final Activity activity = getActivity();
        if (activity != null) {
            final int fetchedCount = entries.size();
            final List<RecentEntry> list = RecentController.createRecentList(entries, activity);
            filterEntries(list);

            Collections.reverse(list);

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    for (int idx = mAdapter.getCount() - 1; idx >= 0; idx--) {
                        RecentEntry existingEntry = mAdapter.getItem(idx);

                        if (existingEntry.getViewType() == RecentEntry.RECENT_ENTRY_TYPE.RECENT_LOAD_MORE.ordinal()) {
                            mAdapter.deleteEntry(idx);
                        }
                    }

                    mAdapter.addEntriesBottom(list);
                    // For example, 20 entries from setEntries plus a page of 20 here gives 40, the
                    // offset of the next loadMoreRecents request.
                    mFetchedHistoryCount += fetchedCount;

                    // The load-more row returns only if this page, before filtering, filled a whole
                    // page.
                    if (fetchedCount >= RecentController.PAGE_SIZE) {
                        mLoadMoreRecents = new RecentEntryLoadMore(activity, CallsLogFragment.this);
                        mAdapter.addEntryBottom(mLoadMoreRecents);
                    }
                }
            });
        }
    }

    @Override
    public void updateGeneralUnreadCount(HistoryDefinitions.UnreadCountType unreadType, final long unreadCount) {

    }

    @Override
    public void updateUnreadCount(URI uri, long unreadCount) {
    }

    @Override
    public void historyReady(boolean isReady) {

    }

    @Override
    public void onCallStateEvent(Call.State state, Call.StateReason reason, Call call) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCallStateEvent. State: " + state + " call state " + call.getState());

        // Only a disconnect reloads the list, and loadRecents keeps the current length, so pages
        // already loaded stay visible.
        if (state == Call.State.STATE_DISCONNECTED) {
            // refresh call log
            loadRecents();
        }
    }

    @Override
    public void forceUpdateRcseState() {

    }

    /**
     * The contacts callback's selection methods are inert here: every query returns false and
     * every toggle or remove does nothing.
     */
    @Override
    public boolean isNumberFetchingCaps(String number) {
        return false;
    }

    @Override
    public void toggleFetchingNumberSelected(String number) {

    }

    @Override
    public void removeFetchingNumberSelected(String number) {

    }

    @Override
    public boolean isNumberSelected(String number) {
        return false;
    }

    @Override
    public void toggleNumberSelected(String number) {

    }

    @Override
    public void removeSelectedContact(long contactId) {

    }

    @Override
    public void toggleSelectedContact(long contactId) {

    }

    @Override
    public boolean isContactSelected(long contactId) {
        return false;
    }

    @Override
    public void toggleEmailSelected(long contactId, String email) {

    }

    @Override
    public void removeEmailSelected(long contactId, List<String> emails) {

    }

    @Override
    public boolean isEmailSelected(long contactId, List<String> emails) {
        return false;
    }

    @Override
    public void onContactDeleted() {

    }

    /**
     * Removes the row at the given adapter position, lowers the fetched count so the next page
     * offset matches the shrunken history (never going below 0), and then deletes the entry from
     * the history.
     */
    public void deleteEntry(int entriesNumber, Entry entry) {
        mAdapter.deleteEntry(entriesNumber);
        if (mFetchedHistoryCount > 0) {
            mFetchedHistoryCount--;
        }

        mRecentController.deleteHistoryEntry(entry);

    }

    public CallUtils.CallsLogFilter getFilter() {
        return mFilter;
    }

    /**
     * Returns the help anchor view, not the text view that setEmptyText updates.
     */
    public View getEmptyView() {
        return mEmptyViewHelpAnchor;
    }
}
