/*
 * Hosts a swipeable set of call pages (dialer or contacts, my calls, call queues) in a ViewPager
 * with a row or column of tab buttons. The page list depends on whether ControlManager reports a
 * tablet. onActivityCreated builds the page list first, then the pager, adapter and tab views, and
 * finally replays a start-call action carried in the arguments. Tabs and pager stay in step by
 * index because both are indexed by mPages. External actions and activity results are routed to
 * the child page fragment found by its page type name, and a start-call action that arrives before
 * the my calls page exists is parked until the adapter creates that page. Page changes also update
 * CustomNotificationManager so call notifications are suppressed while my calls is on screen.
 */
package com.calmetra.wmc.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.ui.CallsPagerFragment;
import com.calmetra.wmc.calls.ui.CallsQueueFragment;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.calls.ui.MyCallsFragment;
import com.calmetra.wmc.components.TaggedFragmentPagerAdapter;
import com.calmetra.wmc.components.VerticalFontTextView;
import com.calmetra.wmc.contacts.list.ui.ContactsListPagerFragment;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * Acts as its own page change listener; only onPageSelected does any work.
 */
public class CallsListFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = "CallsListFragment";

    /**
     * Uses the intent as the fragment's arguments through BaseFragment.setArguments; no action key
     * is added here.
     */
    public static CallsListFragment newInstance(Intent intent) {
        CallsListFragment fragment = new CallsListFragment();
        fragment.setArguments(intent);
        return fragment;
    }

    /**
     * Create a new instance of the callslist fragment, with a specific action to be performed after creation.
     *
     * @param action action to be executed
     * @param extras extras given
     * @return new Callslist fragment
     */
    public static CallsListFragment newInstance(String action, Bundle extras) {
        Intent i = new Intent();
        // The action is written into the caller's own bundle under the callslistaction key, which
        // onActivityCreated reads back, so extras must be non-null and is modified.
        extras.putString("callslistaction", action);
        i.putExtras(extras);
        CallsListFragment fragment = new CallsListFragment();
        fragment.setArguments(i);
        return fragment;
    }

    /**
     * Identifies each pager page; its name string also serves as the fragment tag that
     * getFragmentName reports and getFragment lookups use.
     */
    public enum CallListPageType {
        CONTACT_LIST,
        DIALER,
        MY_CALLS,
        CALL_QUEUES,
        HINT_GROUPS,
        MANAGER_ASSISTANTE
    }

    /**
     * Mode for setDialerContactList, choosing which kind of page occupies the first pager slot.
     */
    public enum CallDialerContactList {
        DIALER,
        CONTACT_LIST;
    }

    private FragmentActivity mActivity;

    private View mView;

    private ViewPager mViewPager;

    private CallsListPagerAdapter mCallsListPagerAdapter;

    private LinearLayout mLinearLayoutTabs;
    private HorizontalScrollView mHorizontalScrollViewTabs;
    private ScrollView mScrollViewTabs;

    /**
     * Ordered page list shared by the adapter, the tab views and every index lookup: pager
     * position i and tab i both map to mPages.get(i).
     */
    private ArrayList<CallPageType> mPages;
    private ImageButton ibArrow;

    /**
     * Pairs a page type with its display title; the type drives fragment creation and index
     * lookups, the title only the tab text.
     */
    public class CallPageType {

        private CallListPageType mType;
        private String mTitle;

        public CallPageType(CallListPageType type, String title) {
            mType = type;
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public CallListPageType getCallListPageType() {
            return mType;
        }
    }

    /**
     * Start-call action and extras saved by handleExternalActions when the my calls fragment does
     * not exist yet; getItem hands them to the new MyCallsFragment and then clears both, so they
     * are used at most once.
     */
    private String pendingMyCallAction;
    private Bundle pendingMyCallExtra;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_calls_list, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment may be detached or have no view by now, and nothing below can run without
        // the activity and root view.
        if (getActivity() == null || getView() == null) {
            return;
        }

        mActivity = getActivity();
        mView = getView();

        // Order matters: setupUIComponents sizes the offscreen limit and the adapter from mPages,
        // and initTabs needs both mPages and the tab container found in setupUIComponents.
        initPages();
        setupUIComponents();
        initTabs();

        // Without arguments there is no action to replay.
        if (getArguments() == null || getArguments().isEmpty()) {
            return;
        }

        Bundle extras = getArguments();
        if (extras != null) {
            String action = extras.getString("callslistaction");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "CallsListFragment onCreated, action:" + action);
            if (!TextUtils.isEmpty(action)) {
                // Only the start-call action is replayed from the arguments; its key is then
                // removed from the same bundle so a later onActivityCreated with these arguments
                // does not dispatch it again.
                if (action.equals("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER")) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start handleexternalactions with action: " + action);
                    handleExternalActions(action, extras);
                    extras.remove("callslistaction");
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On return to the foreground, re-evaluate whether incoming-call notifications may show
        // and clear call notifications if my calls is the page showing.
        updateAllowShowNewIncommingCallNotification();
        cancelIncommingCallNotification();
        cancelOngoingCallNotification();
    }

    @Override
    public void onDestroyView() {
        // Drops view-bound references; mPages is emptied rather than nulled, so an adapter reached
        // afterwards reports a count of zero.
        if (mCallsListPagerAdapter != null) {
            mCallsListPagerAdapter = null;
        }

        if (mViewPager != null) {
            mViewPager = null;
        }

        if (mPages != null) {
            mPages.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void handleExternalActions(String action, Bundle extras) {
        super.handleExternalActions(action, extras);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "handleExternalActions: " + action);
        // Contact profile requests go to the CONTACT_LIST page, which only the tablet page list
        // contains; on a phone no such page is created.
        if ("pt.vodafone.ephoneonenet.intent.action.SHOW_CONTACT_PROFILE".equals(action)) {
            Fragment f = mCallsListPagerAdapter.getFragment(mViewPager, CallListPageType.CONTACT_LIST.toString());
            if (f != null && f instanceof ContactsListPagerFragment) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start handle show contact profile action");
                ((ContactsListPagerFragment) f).handleExternalActions(action, extras);
            }
        }
        if ("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER".equals(action)) {
            // The lookup key is the enum name, the same string getFragmentName returns for that
            // position.
            Fragment f = mCallsListPagerAdapter.getFragment(mViewPager, CallListPageType.MY_CALLS.toString());

            if (f != null && f instanceof MyCallsFragment) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start handle start call");
                int pageIndex = getPageIndex(CallListPageType.MY_CALLS);
                // Switches without animation before forwarding, so the call starts with my calls
                // displayed. Example: phone pages are DIALER, MY_CALLS, CALL_QUEUES, so pageIndex
                // is 1.
                if (mViewPager.getCurrentItem() != pageIndex) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setting pager page to index: " + pageIndex);
                    mViewPager.setCurrentItem(pageIndex, false);
                }
                ((MyCallsFragment) f).handleExternalActions(action, extras);
            } else {
                // A non-null fragment of another class is ignored; only a missing page stores the
                // action for getItem to pass on.
                if (f == null) {
                    // My calls page not created yet, keep the action until it is instantiated
                    pendingMyCallExtra = extras;
                    pendingMyCallAction = action;
                }
            }
            // The pane is closed in every start-call case, whether the action was forwarded,
            // stored or dropped.
            closePane();
        }
        if ("pt.vodafone.ephoneonenet.intent.extra.ACTION_GO_TO_MY_CALLS".equals(action)) {
            if (mViewPager != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set mycalls page to main page...");
                int pageIndex = getPageIndex(CallListPageType.MY_CALLS);
                // The incoming-call notification is stopped here only when the page actually
                // changes.
                if (mViewPager.getCurrentItem() != pageIndex) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setting pager page to index: " + pageIndex);
                    mViewPager.setCurrentItem(pageIndex, false);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mycalls page set, stoping notification...");
                    CustomNotificationManager.getInstante().stopIncommingCallNotification();
                }
                // Closes the pane even when no page change was needed.
                closePane();
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "error null pager...");
            }
        }
    }

    private void closePane() {
        // The pane belongs to the activity-level fragment tagged Main; if that tag resolves to
        // anything other than a MainFragment, the request is only logged.
        Fragment mf = mActivity.getSupportFragmentManager().findFragmentByTag("Main");
        if (mf != null && mf instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) mf;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "close pane...");
            mainFragment.closePane();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mf: " + mf);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment f = null;
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Calls list fragment, onActivityResult request code: " + requestCode);
        // Each branch forwards a RESULT_OK result for its request codes to the page fragment that
        // handles it; any other request code or result code is not forwarded.
        if (requestCode == Values.REQUEST_CODE_AUDIO_RECORDER && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request code for audio recorder... redirect result...");
            if (mCallsListPagerAdapter != null) {
                f = mCallsListPagerAdapter.getFragment(mViewPager, CallListPageType.MY_CALLS.toString());
                if (f != null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "redirect result to my calls fragment...");
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        // OneNet - request code for calltransfer contact list
        if ((requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER || requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER_FROM_INCOMING) && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "request code for call transfer contact... redirect result...");
            if (mCallsListPagerAdapter != null) {
                f = mCallsListPagerAdapter.getFragment(mViewPager, CallListPageType.MY_CALLS.toString());
                if (f != null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "redirect result to my calls fragment...");
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        // OneNet - request code for add to conference
        if (requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_ADD_TO_CONFERENCE && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "request code for add to conference... redirect result...");
            if (mCallsListPagerAdapter != null) {
                f = mCallsListPagerAdapter.getFragment(mViewPager, CallListPageType.MY_CALLS.toString());
                if (f != null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "redirect result to my calls fragment...");
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        // OneNet - request code for switch to private conference
        if (requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_GO_TO_PRIVATE_CONFERENCE && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "request code to go to private... redirect result...");
            if (mCallsListPagerAdapter != null) {
                f = mCallsListPagerAdapter.getFragment(mViewPager, CallListPageType.MY_CALLS.toString());
                if (f != null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "redirect result to my calls fragment...");
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        // OneNet - request code for remove from conference
        if (requestCode == Values.REQUEST_CODE_PICK_CONTACT_REMOVE_CONFERENCE && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "request code to remove from conference... redirect result...");
            if (mCallsListPagerAdapter != null) {
                f = mCallsListPagerAdapter.getFragment(mViewPager, CallListPageType.MY_CALLS.toString());
                if (f != null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "redirect result to my calls fragment...");
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        // OneNet - request code for call queue transfer contact list
        if ((requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER || requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER_SELECTED_NUMBERS) && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "request code for call queue transfer contact... redirect result...");
            if (mCallsListPagerAdapter != null) {
                f = mCallsListPagerAdapter.getFragment(mViewPager, CallListPageType.CALL_QUEUES.toString());
                if (f != null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                            "redirect result to my calls queue fragment...");
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Chooses a page by type for outside callers; does nothing when the pager is gone or type is
     * null, and jumps without animation.
     */
    public void setDisplayPage(CallListPageType type) {

        if (mViewPager != null && type != null) {
            int pageIndex = getPageIndex(type);
            if (mViewPager.getCurrentItem() != pageIndex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setting display page to index: " + pageIndex);
                mViewPager.setCurrentItem(pageIndex, false);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "page already on requested index: " + pageIndex);
            }
        }
    }

    /**
     * Linear search over mPages. If type is not present the loop ends at mPages.size(), one past
     * the last page; with three pages a missing type yields 3.
     */
    private int getPageIndex(CallListPageType type) {
        int pos = 0;
        for (pos = 0; pos < mPages.size(); pos++) {
            CallPageType page = mPages.get(pos);
            if (page.getCallListPageType() == type) {
                break;
            }
        }
        return pos;
    }

    /**
     * The page list, and so the pager and tabs, differ by device: tablets get a contacts page
     * first, phones a dialer page first.
     */
    private void initPages() {
        if (ControlManager.getInstance().isTablet()) {
            initPagesForTablet();
        } else {
            initPagesForPhone();
        }
    }

    private void initPagesForPhone() {
        mPages = new ArrayList<CallPageType>();
        // Phone order: DIALER at 0, MY_CALLS at 1, CALL_QUEUES at 2; titles are upper-cased for
        // the tab buttons.
        mPages.add(new CallPageType(CallListPageType.DIALER, getString(R.string.call_tablet_call_button_state_dialer)
                .toUpperCase()));
        mPages.add(new CallPageType(CallListPageType.MY_CALLS, getString(R.string.call_list_my_calls).toUpperCase()));
        // OneNet - add call queue page
        mPages.add(new CallPageType(CallListPageType.CALL_QUEUES, getString(R.string.setting_notification_cq)
                .toUpperCase()));
    }

    private void initPagesForTablet() {
        mPages = new ArrayList<CallPageType>();
        // Tablet order: CONTACT_LIST at 0, MY_CALLS at 1, CALL_QUEUES at 2, so MY_CALLS sits at
        // the same index as on a phone.
        mPages.add(new CallPageType(CallListPageType.CONTACT_LIST, getString(R.string.call_list_contacts_dialer)
                .toUpperCase()));
        mPages.add(new CallPageType(CallListPageType.MY_CALLS, getString(R.string.call_list_my_calls).toUpperCase()));
        // OneNet - add call queue page
        mPages.add(new CallPageType(CallListPageType.CALL_QUEUES, getString(R.string.setting_notification_cq)
                .toUpperCase()));
    }

    /**
     * Must run after initPages and setupUIComponents, since it iterates mPages and fills
     * mLinearLayoutTabs.
     */
    private void initTabs() {
        if (ControlManager.getInstance().isTablet()) {
            initTabsTablet();
        } else {
            initTabsPhone();
        }
    }

    private void initTabsTablet() {
        LayoutInflater mLayoutInflater = mActivity.getLayoutInflater();
        if (mLayoutInflater != null && mLinearLayoutTabs != null) {
            for (int i = 0; i < mPages.size(); i++) {
                final CallPageType page = mPages.get(i);
                VerticalFontTextView b = (VerticalFontTextView) mLayoutInflater.inflate(
                        R.layout.onenet_calls_list_vertical_font_tab_button, mLinearLayoutTabs, false);
                if (b != null) {
                    b.setText(page.getTitle());
                    // The first tab starts selected to match the pager's initial item 0; later
                    // selection changes come from scrollTabsToPosition.
                    if (i == 0) {
                        b.setSelected(true);
                    }
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The index is recovered from the tab's position in its container
                            // rather than captured, so it depends on the container holding only
                            // these tab buttons in mPages order.
                            int index = mLinearLayoutTabs.indexOfChild(v);
                            if (index >= 0 && index < mPages.size()) {
                                mViewPager.setCurrentItem(index, true);
                                // Unlike the phone tabs, picking a tablet tab also closes the
                                // pane.
                                closePane();
                            }
                        }

                    });
                }
                mLinearLayoutTabs.addView(b);
            }
        }
    }

    private void initTabsPhone() {
        LayoutInflater mLayoutInflater = mActivity.getLayoutInflater();
        if (mLayoutInflater != null && mLinearLayoutTabs != null) {
            for (int i = 0; i < mPages.size(); i++) {
                final CallPageType page = mPages.get(i);
                Button b = (Button) mLayoutInflater.inflate(R.layout.calls_list_tab_button, mLinearLayoutTabs, false);
                if (b != null) {
                    b.setText(page.getTitle());
                    if (i == 0) {
                        b.setSelected(true);
                    }
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same index lookup as the tablet tabs, with animated paging and no
                            // pane change.
                            int index = mLinearLayoutTabs.indexOfChild(v);
                            if (index >= 0 && index < mPages.size()) {
                                mViewPager.setCurrentItem(index, true);
                            }
                        }
                    });
                }
                mLinearLayoutTabs.addView(b);
            }
        }
    }

    private void setupUIComponents() {
        mViewPager = (ViewPager) mView.findViewById(R.id.vp_calls_list_pager);
        mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View v, float pos) {
                float scale;
                // invt is 1 at the centre (pos 0) and 0 one page away (pos plus or minus 1).
                float invt = Math.abs(Math.abs(pos) - 1);

                final float originalStart = 0.0f;
                final float originalEnd = 1.0f;
                // Linear map of invt from 0..1 onto alpha 0.7..1.0: pos 0 gives 1.0, pos 0.5 gives
                // 0.7 + 0.3 × 0.5 = 0.85, and pos 1 or -1 gives 0.7.
                final float newStart = 0.7f;
                final float newEnd = 1.0f;

                // Map the distance from the centre onto an alpha between newStart and newEnd
                scale = (float) (newStart + (((double) (newEnd - newStart) / (originalEnd - originalStart)) * (invt - originalStart)));
                v.setAlpha(scale);
            }
        });
        mLinearLayoutTabs = (LinearLayout) mView.findViewById(R.id.ll_horizontal_tabs);
        // Either scroll container may be null depending on the inflated layout;
        // scrollTabsToPosition checks the horizontal one first and otherwise scrolls vertically.
        mHorizontalScrollViewTabs = (HorizontalScrollView) mView.findViewById(R.id.horizontalScrollViewTabs);
        mScrollViewTabs = (ScrollView) mView.findViewById(R.id.scrollViewTabs);
        // The arrow toggles the Main fragment's pane; updateSlideArrow controls its visibility and
        // direction.
        ibArrow = (ImageButton) mView.findViewById(R.id.ib_arrow);
        if (ibArrow != null) {
            ibArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment mf = mActivity.getSupportFragmentManager().findFragmentByTag("Main");
                    if (mf != null && mf instanceof MainFragment) {
                        MainFragment mainFragment = (MainFragment) mf;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "toggle pane...");
                        mainFragment.togglePane();
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mf: " + mf);
                    }
                }
            });
        }
        if (mViewPager != null) {
            // Uses the child fragment manager so the page fragments are owned by this fragment.
            mCallsListPagerAdapter = new CallsListPagerAdapter(getChildFragmentManager());
            // Keep all pages alive in the pager
            mViewPager.setOffscreenPageLimit(mPages.size());
            mViewPager.setAdapter(mCallsListPagerAdapter);
            // Page changes come back here to keep tab selection and notification state in step.
            mViewPager.setOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab highlight and notification state matched to the newly selected page.
        scrollTabsToPosition(position);
        cancelIncommingCallNotification();
        cancelOngoingCallNotification();
        updateAllowShowNewIncommingCallNotification();
    }

    /**
     * Stops the incoming-call notification only while MY_CALLS is current; on any other page it is
     * left alone.
     */
    private void cancelIncommingCallNotification() {
        if (mViewPager != null && mPages != null) {
            int currentItem = mViewPager.getCurrentItem();
            // An index outside mPages is logged as an error and nothing is stopped.
            if (currentItem > -1 && currentItem < mPages.size()) {
                CallPageType page = mPages.get(currentItem);
                if (page.getCallListPageType() == CallListPageType.MY_CALLS) {
                    // Currently on my calls page, no need to show the notification
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "cancel new incomming call notification...");
                    CustomNotificationManager.getInstante().stopIncommingCallNotification();
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error, current item not in pages range...");
            }
        }
    }

    /**
     * Same check as the incoming-call case, stopping the ongoing-call notification instead.
     */
    private void cancelOngoingCallNotification() {
        if (mViewPager != null && mPages != null) {
            int currentItem = mViewPager.getCurrentItem();
            if (currentItem > -1 && currentItem < mPages.size()) {
                CallPageType page = mPages.get(currentItem);
                if (page.getCallListPageType() == CallListPageType.MY_CALLS) {
                    // Currently on my calls page, no need to show the notification
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "cancel ongoing call notification...");
                    CustomNotificationManager.getInstante().stopOngoingCallNotification();
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error, current item not in pages range...");
            }
        }
    }

    /**
     * Notifications are allowed only when the pager exists, its current item is in range and that
     * page is not MY_CALLS; every other state disallows them.
     */
    private void updateAllowShowNewIncommingCallNotification() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update allow show new incomming call notification...");

        if (mViewPager != null && mPages != null) {
            int currentItem = mViewPager.getCurrentItem();
            if (currentItem > -1 && currentItem < mPages.size()) {
                CallPageType page = mPages.get(currentItem);
                if (page.getCallListPageType() == CallListPageType.MY_CALLS) {
                    // Currently on my calls page, no need to show the notification
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on mycalls page, not allowing to show notifications...");
                    CustomNotificationManager.getInstante().setAllowShowNewIncommingCallNotification(false);
                } else {
                    // not on my calls page, allowed to show the notification
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "NOT on mycalls page, allowing to show notifications...");
                    CustomNotificationManager.getInstante().setAllowShowNewIncommingCallNotification(true);
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error, current item not in pages range...");
                CustomNotificationManager.getInstante().setAllowShowNewIncommingCallNotification(false);
            }
        } else {
            CustomNotificationManager.getInstante().setAllowShowNewIncommingCallNotification(false);
        }

    }

    /**
     * position must be a valid tab index, since getChildAt returns null beyond the child count.
     */
    private void scrollTabsToPosition(int position) {
        if (mHorizontalScrollViewTabs != null) {
            for (int i = 0; i < mLinearLayoutTabs.getChildCount(); i++) {
                View v = mLinearLayoutTabs.getChildAt(i);
                v.setSelected(false);
            }
            View mView = mLinearLayoutTabs.getChildAt(position);
            mView.setSelected(true);
            // Scrolls the strip so the selected tab's left edge comes to its start.
            mHorizontalScrollViewTabs.smoothScrollTo(mView.getLeft(), 0);
        } else if (mScrollViewTabs != null) {
            for (int i = 0; i < mLinearLayoutTabs.getChildCount(); i++) {
                View v = mLinearLayoutTabs.getChildAt(i);
                v.setSelected(false);
            }
            View mView = mLinearLayoutTabs.getChildAt(position);
            mView.setSelected(true);
            // Vertical variant for layouts with a ScrollView, aligning the selected tab's top
            // edge.
            mScrollViewTabs.smoothScrollTo(0, mView.getTop());
        }
    }

    /**
     * Builds page fragments on demand from mPages; tags come from getFragmentName so lookups by
     * page type find them.
     */
    private class CallsListPagerAdapter extends TaggedFragmentPagerAdapter {

        public CallsListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches when its fragment's root view is the pager child being checked.
            return ((Fragment) object).getView() == view;
        }

        @Override
        public Fragment getItem(int position) {
            // Called by the pager for each position it instantiates; with the offscreen limit
            // equal to the page count, all pages are kept alive once created.
            CallListPageType type = mPages.get(position).getCallListPageType();
            Fragment fragment = null;

            // Allow incomming call notifications unless my calls is the displayed page
            updateAllowShowNewIncommingCallNotification();

            switch (type) {
                case DIALER:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Instantiate DIALER");
                    fragment = CallsPagerFragment.newInstance(new Intent());
                    break;
                case CONTACT_LIST:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Instantiate CONTACT");
                    fragment = ContactsListPagerFragment.newInstance(new Intent());
                    break;
                case MY_CALLS:
                    // Currently on my calls, not allowed to show incomming call notifications
                    CustomNotificationManager.getInstante().setAllowShowNewIncommingCallNotification(false);
                    // A start-call action stored while the page was missing is passed to the new
                    // fragment and cleared, so a later recreation of MY_CALLS starts plain.
                    if (!TextUtils.isEmpty(pendingMyCallAction) && pendingMyCallExtra != null) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                "Instantiate MYCALLS with pending action: " + pendingMyCallAction);
                        fragment = MyCallsFragment.newInstance(pendingMyCallAction, pendingMyCallExtra);
                        pendingMyCallAction = null;
                        pendingMyCallExtra = null;
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Instantiate MYCALLS");
                        fragment = MyCallsFragment.newInstance(new Intent());
                    }
                    break;
                case CALL_QUEUES:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Instantiate CALL_QUEUES");
                    fragment = CallsQueueFragment.newInstance(new Intent());
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public String getFragmentName(int index) {
            // The tag is the page type's name, such as MY_CALLS, independent of the displayed
            // title.
            return mPages.get(index).mType.toString();
        }

        @Override
        public int getItemPosition(Object object) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "object: " + object.getClass().getName());
            // Reporting POSITION_NONE for every object makes notifyDataSetChanged drop and
            // recreate all page fragments, which lets setDialerContactList rebuild page 0 with its
            // new type.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Swaps the first page between DIALER and CONTACT_LIST when the first page is one of those
     * two, then rebuilds the pager. Both modes use the same title resource, not upper-cased.
     */
    public void setDialerContactList(CallDialerContactList mode) {
        if (mViewPager != null && mCallsListPagerAdapter != null) {
            boolean switchToDialer = false;
            switchToDialerOrContacts = true;
            switch (mode) {
                case DIALER:
                    switchToDialer = true;
                    break;
                case CONTACT_LIST:
                    switchToDialer = false;
                    break;
            }
            if (mPages != null && !mPages.isEmpty()) {
                CallPageType p = mPages.get(0);
                if (p != null
                        && (p.getCallListPageType() == CallListPageType.DIALER || p.getCallListPageType() == CallListPageType.CONTACT_LIST)) {
                    if (switchToDialer) {
                        mPages.set(0, new CallPageType(CallListPageType.DIALER, getString(R.string.call_list_contacts_dialer)));
                    } else {
                        mPages.set(0,
                                new CallPageType(CallListPageType.CONTACT_LIST, getString(R.string.call_list_contacts_dialer)));
                    }
                }
            }
            // Runs even when page 0 was not replaced, so every page fragment is recreated through
            // getItem.
            mCallsListPagerAdapter.notifyDataSetChanged();
        }
    }

    private boolean switchToDialerOrContacts;

    /**
     * slideable decides visibility; open picks the left-arrow attribute and closed the right-arrow
     * one. INVISIBLE keeps the arrow's layout space.
     */
    public void updateSlideArrow(boolean slideable, boolean open) {
        if (ibArrow != null) {
            if (slideable) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "is slideable...");
                ibArrow.setVisibility(View.VISIBLE);
                if (open) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "is open set arrow left");
                    ibArrow.setImageResource(AbstractFragActivity.getAttributeId(R.attr.myCallSlideArrowLeft));
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "is close set arrow right");
                    ibArrow.setImageResource(AbstractFragActivity.getAttributeId(R.attr.myCallSlideArrowRight));
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "not slideable hide arrow...");
                ibArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the live page list, not a copy; changes through it affect the adapter and index
     * lookups.
     */
    public ArrayList<CallPageType> getPages() {
        return mPages;
    }

    /**
     * The container holding the tab buttons, in page order.
     */
    public ViewGroup getTabs() {
        return mLinearLayoutTabs;
    }
}
