/*
 * Shows the calls screen as a pager of child fragments (dialer, call log, missed calls, FAC
 * codes), with a top action bar and clickable tab views. Module flags decide which pages exist,
 * and that ordered page list drives the adapter, the tab handlers and the help tips.
 * onActivityCreated builds the pages and the pager, then onStart rebuilds the action bar and wires
 * the tabs. Between onResume and onPause the fragment listens to CallsManager, and each number
 * event rebuilds the number-chooser action. The help dialog asks the current child fragment for
 * anchor views and collects tips in a fixed order.
 */
package com.calmetra.wmc.calls.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallsOneNetNumbersCallback;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.components.TaggedFragmentPagerAdapter;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.help.HelpCircularTip;
import com.calmetra.wmc.help.HelpDialog;
import com.calmetra.wmc.help.HelpTip;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Receives OneNet number events from CallsManager only while resumed, so action bar updates never
 * arrive while paused.
 */
public class CallsPagerFragment extends BaseFragment implements ICallsOneNetNumbersCallback
{
    /**
     * Top dialer tab view, looked up in setupTopActions; it is null until onStart has run and is
     * the anchor for the dialer help tip.
     */
    private View mDialerView;

    /**
     * Top FAC tab view, set like mDialerView and used as the anchor for the FAC help tip.
     */
    private View mFacView;

    /**
     * The pages are child fragments, so they are managed by this fragment's own child manager and
     * follow its lifecycle.
     */
    private FragmentManager mChildFragManager;

    private ViewPager mViewPager;

    private CallsPagerAdapter mAdapter;

    private ActionBar mActionBar;

    /**
     * Middle action that shows the active number; it is replaced whenever the numbers change and
     * is also the tag used to find its view for the help tip.
     */
    private ITextAction mChooseNumberAction;

    /**
     * Set each time getLogoutAction runs, so createHelpLogout can look up the view of the logout
     * action currently in the bar.
     */
    private IAction mLogout;

    /**
     * Non-null only while a help dialog exists; it is cleared on dismiss so the next opening
     * rebuilds the tips for the page showing then.
     */
    private HelpDialog mHelpDialog;

    /**
     * Ordered list of enabled pages; an index into this list is always the same as the pager
     * position.
     */
    private List<CallsPage> mPages;

    private enum CallsPageType
    {
        DIALER, LOG, FAC
    }

    public static CallsPagerFragment newInstance(Intent intent)
    {
        CallsPagerFragment f = new CallsPagerFragment();
        f.setArguments(intent);
        return f;
    }

    /**
     * The base-class identity fields are set here; the tab name comes from the application context
     * because the fragment is not yet attached when it is constructed.
     */
    public CallsPagerFragment()
    {
        MODULE_NAME = "Calls";
        TAG = "CallsPagerFragment";
        REF_ID = AbstractFragActivity.getAttributeId(R.attr.tabCallDialer);
        NAME = WmcApplication.getContext().getString(R.string.tab_calls);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView...");
        // Inflated without attaching; views are looked up later in onActivityCreated, when getView
        // is available.
        return inflater.inflate(R.layout.calls_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs once per activity creation; everything below it expects the views and mPages it
        // sets up.
        setUIComponents();
    }

    /**
     * One-time UI components creations and initialization
     */
    private void setUIComponents()
    {
        // Must come first, because the tab-strip check and the adapter's getCount both read
        // mPages.
        initPages();

        // With zero or one enabled page there is nothing to switch between, so the tab strip is
        // hidden; for example, only the dialer enabled gives size 1.
        if (mPages.size() < 2)
            getView().findViewById(R.id.pts_calls_pager).setVisibility(View.GONE);

        mChildFragManager = getChildFragmentManager();
        mAdapter = new CallsPagerAdapter(mChildFragManager);
        mViewPager = (ViewPager) getView().findViewById(R.id.vp_calls_pager);
        // Keeps one page on each side of the current one alive, so nearby child fragments stay
        // available to getFragment.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mAdapter);
        // Setup the actionbar
        mActionBar = ((ActionBar) getView().findViewById(R.id.ab_top_actionbar));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Paired with the unsubscribe in onPause; the callbacks touch mActionBar, which exists by
        // this point.
        CallsManager.getInstance().subscriveCallsOneNetNumbersEvent(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        CallsManager.getInstance().unsubscriveCallsOneNetNumbersEvent(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // onStart runs after onActivityCreated, so mActionBar, mViewPager and mPages are already
        // set when the bar and tabs are built.
        setupActionBar();
        setupTopActions();
    }

    /**
     * Setup the options menu and button associated with this fragment
     */
    private void setupActionBar()
    {
        // Does nothing before the bar is found or while detached, because the actions call
        // getActivity and getString.
        if (mActionBar != null && isAdded())
        {
            // take action only if there's already something
            if (mActionBar.getActionsNumber() > 0)
            {
                // onStart runs again each time the fragment restarts, so old actions are cleared
                // first to avoid duplicates.
                mActionBar.removeAllActions();
            }

            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowSubtitleEnabled(false);
            mActionBar.setDisplayShowBackEnabled(true);

            mActionBar.setDisplayShowTitleIconEnabled(false);
            mActionBar.setDisplayShowActionsLeftEnabled(true);

            // The existing chooser action is reused across restarts, so the tag used to find its
            // view stays the same object.
            if (mChooseNumberAction == null)
                mChooseNumberAction = getSelectNumberAction();
            mActionBar.addActionMiddle(mChooseNumberAction, AbstractFragActivity.getAttributeId(R.attr.onenetWhiteActionBarArrowNumber));
            // Enables or disables the chooser depending on whether an active number exists.
            updateSelectNumberActionState();

            mActionBar.addAction(getHelpAction());
            // getLogoutAction builds a new action on every call and stores it in mLogout, keeping
            // the help lookup in step with the bar.
            mActionBar.addActionLeft(getLogoutAction());
        }
    }

    /**
     * Builds the middle action; its text is computed from CallsManager each time it is asked, and
     * a tap opens the number chooser.
     */
    private ITextAction getSelectNumberAction()
    {
        return new ITextAction()
        {
            @Override
            public void performAction(View view)
            {
                // Opens the chooser only when an active number is set; otherwise the tap is
                // ignored.
                if(!TextUtils.isEmpty(CallsManager.getInstance().getActiveOneNetNumber()))
                {
                    startActivity(IntentCreator.Calls.openNumberChooseActivity(getActivity(), CallsManager.getInstance().getOneNetNumbers()));
                    getActivity().overridePendingTransition(R.anim.calls_number_choose_in_from_top, android.R.anim.fade_out);
                }
            }

            @Override
            public int getDrawable()
            {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
            }

            @Override
            public String getActionText()
            {
                // Falls back to the dialer-state label both when no number object exists and when
                // its description is empty.
                OneNetPhoneNumber aux = CallsManager.getInstance().getActiveOneNetObjectNumber();
                if (aux != null)
                {
                    if (!TextUtils.isEmpty(aux.getValueDescription(getActivity())))
                    {
                        return aux.getValueDescription(getActivity());
                    }
                    else
                    {
                        return getString(R.string.call_tablet_call_button_state_dialer);
                    }
                } else
                    return getString(R.string.call_tablet_call_button_state_dialer);
            }
        };
    }

    /**
     * Help action which shows the help dialog
     */
    private IAction getHelpAction()
    {
        // Creates the help dialog lazily on first tap, from the tips for the page showing then.
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                // A dialog that is still alive is shown again as it is, without rebuilding its
                // tips.
                if (mHelpDialog == null)
                {
                    List<HelpTip> balloons = getHelpBallons();

                    mHelpDialog = new HelpDialog(getActivity(), balloons);
                    mHelpDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            mHelpDialog = null;
                        }
                    });
                }

                mHelpDialog.show();
            }

            @Override
            public int getDrawable()
            {
                return AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp);
            }
        };
    }

    /**
     * Override this method to create a list of different balloons
     */
    protected List<HelpTip> getHelpBallons()
    {
        // Order for dialer or log pages: logout, dialer tab, FAC tab, send message, add contact,
        // number chooser, each added only when its anchor exists; a log page then adds the
        // circular filter tip, a FAC page adds the FAC fragment's tips, and the options-bar tip
        // always comes last. For example, on the log page the send-message and add-contact tips
        // are null because the current child is not a dialer fragment.
        HelpTip mHelpLogout, mHelpDialer, mHelpFAC, mSendMessage, mAddContact, mAclisHelp;

        List<HelpTip> balloons = new ArrayList<HelpTip>();

        if (mPages != null && !mPages.isEmpty()
                && (mPages.get(mViewPager.getCurrentItem()).type == CallsPageType.DIALER || mPages.get(mViewPager.getCurrentItem()).type == CallsPageType.LOG))
        {
            mHelpLogout = createHelpLogout();
            if (mHelpLogout != null)
                balloons.add(mHelpLogout);

            mHelpDialer = createHelpDialer();
            if (mHelpDialer != null)
                balloons.add(mHelpDialer);

            mHelpFAC = createHelpFAC();
            if (mHelpFAC != null)
                balloons.add(mHelpFAC);

            mSendMessage = createHelpSendMessage();
            if (mSendMessage != null)
                balloons.add(mSendMessage);

            mAddContact = createAddContact();
            if (mAddContact != null)
                balloons.add(mAddContact);

            mAclisHelp = createHelpAclis();
            if (mAclisHelp != null)
                balloons.add(mAclisHelp);
        }

        if (mPages != null && !mPages.isEmpty() && mPages.get(mViewPager.getCurrentItem()).type == CallsPageType.LOG)
        {
            HelpCircularTip circular = getCenterTip();
            if (circular != null)
                balloons.add(circular);
        }

        if (mPages != null && !mPages.isEmpty() && mPages.get(mViewPager.getCurrentItem()).type == CallsPageType.FAC)
            getFACHelp(balloons);

        // Appended in every case, even when mPages is null or empty, so the list is never empty.
        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), HelpTip.FONT_TYPE.REGULAR, HelpTip.HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);

        return balloons;
    }

    /**
     * Lets the FAC child fragment append its own tips to the shared list when it is the current
     * page.
     */
    private void getFACHelp(List<HelpTip> balloons)
    {
        CallsFacFragment frag;
        Fragment f = getFragment(mViewPager.getCurrentItem());

        if (f != null && f instanceof CallsFacFragment)
        {
            frag = (CallsFacFragment) f;

            if (frag != null)
                frag.getFACHelp(balloons);
        }
    }

    /**
     * Return the central tip for the call log filter
     */
    private HelpCircularTip getCenterTip()
    {
        // Anchored on the log fragment's empty view; the ALL filter gives the recent-list text,
        // MISSED gives the missed-list text, and NONE or a missing view returns null.
        HelpCircularTip tip = null;

        CallsLogFragment frag;
        Fragment f = getFragment(mViewPager.getCurrentItem());
        if (f != null && f instanceof CallsLogFragment)
        {
            frag = (CallsLogFragment) f;

            if (frag != null)
            {
                CallUtils.CallsLogFilter filter = frag.getFilter();
                if (filter != null)
                {
                    View emptyView = frag.getEmptyView();
                    if (emptyView != null)
                    {
                        String textRecent, textMissed;
                        switch (filter)
                        {
                            case ALL:
                                textRecent = getString(R.string.help_call_recent_list);
                                tip = new HelpCircularTip(getActivity(), textRecent, Gravity.CENTER, emptyView);
                                break;
                            case MISSED:
                                textMissed = getString(R.string.help_call_missed_list);
                                tip = new HelpCircularTip(getActivity(), textMissed, Gravity.CENTER, emptyView);
                                break;
                            case NONE:
                            default:
                                break;
                        }
                    }
                }
            }
        }

        return tip;
    }

    /**
     * Create the help tip for the aclis
     */
    private HelpTip createHelpAclis()
    {
        // Finds the action bar view tagged with the current chooser action; when none is found, no
        // tip is made.
        View view = mActionBar.findViewWithTag(mChooseNumberAction);
        String text = getString(R.string.help_aclis);

        return view == null ? null :
                new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.LEFT, view,
                        HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_right);
    }

    /**
     * This will create the help tip for the logout button
     */
    private HelpTip createHelpLogout()
    {
        // Looks up the logout button by the mLogout tag; a null view means no tip.
        View view = mActionBar.findViewWithTag(mLogout);
        String text = getString(R.string.help_logout);

        return view == null ? null :
                new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.RIGHT | Gravity.BOTTOM, view,
                        HelpTip.HELP_RELATIVE_POSITION.RIGHT, HelpTip.HELP_ALIGNMENT.BOTTOM, R.drawable.onenet_white_arrow_help_top_left);
    }

    /**
     * This will create the help tip for the dialer top button
     */
    private HelpTip createHelpDialer()
    {
        // Stays null when setupTopActions has not run or the layout has no dialer tab view.
        HelpTip tip = null;

        if (mDialerView != null)
        {
            View view = mDialerView;
            String text = getString(R.string.help_show_dialer);

            if (view != null)
            {
                tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.MEDIUM, text, Gravity.CENTER, view, HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                        HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_rect);
            }
        }

        return tip;
    }

    /**
     * This will create the help tip for the fac top button
     */
    private HelpTip createHelpFAC()
    {
        // Stays null when setupTopActions has not run or the layout has no FAC tab view.
        HelpTip tip = null;

        if (mFacView != null)
        {
            View view = mFacView;
            String text = getString(R.string.help_show_fac);

            if (view != null)
            {
                tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.MEDIUM, text, Gravity.RIGHT | Gravity.BOTTOM, view,
                        HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_top_rect);
            }
        }

        return tip;
    }

    /**
     * Create the tip for the add contact feature
     */
    private HelpTip createAddContact()
    {
        CallsDialerFragment frag;
        View mContactView = null;

        // Only a dialer child provides an add-contact view, so other pages yield no tip.
        Fragment f = getFragment(mViewPager.getCurrentItem());
        if (f != null && f instanceof CallsDialerFragment)
        {
            frag = (CallsDialerFragment) f;
            if (frag != null)
            {
                mContactView = frag.getAddContactView();
            }
        }

        String text = getString(R.string.help_add_to_contacts);

        return mContactView == null ? null :
                new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.LEFT | Gravity.BOTTOM, mContactView,
                        HelpTip.HELP_RELATIVE_POSITION.ABOVE, HelpTip.HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_bottom_right);
    }

    /**
     * Same lookup as createAddContact, using the dialer fragment's send-message view as the
     * anchor.
     */
    private HelpTip createHelpSendMessage()
    {
        CallsDialerFragment frag;
        View mSendMessageView = null;

        Fragment f = getFragment(mViewPager.getCurrentItem());

        if (f != null && f instanceof CallsDialerFragment)
        {
            frag = (CallsDialerFragment) f;
            if (frag != null)
            {
                mSendMessageView = frag.getSendMessageView();
            }
        }

        String text = getString(R.string.help_send_message);

        return mSendMessageView == null ? null :
                new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.RIGHT | Gravity.BOTTOM, mSendMessageView,
                        HelpTip.HELP_RELATIVE_POSITION.ABOVE, HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_bottom_left);
    }

    /**
     * Logout action that shows a dialog to confirm user choice
     */
    private IAction getLogoutAction()
    {
        // Confirmation dialog: yes dismisses, opens the login screen and finishes this activity;
        // no only dismisses.
        mLogout = new IAction()
        {
            @Override
            public void performAction(View view)
            {
                DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                        DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Suggest CS call")
                        .title(getActivity().getString(R.string.setting_logout_title)).message(getActivity().getString(R.string.setting_logout_message))
                        .persistent(true).addButton(getActivity().getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        // The login screen is started before finish, so the calls activity is
                        // replaced rather than just closed.
                        getActivity().startActivity(IntentCreator.Login.openLoginScreenFromLogout(getActivity()));
                        getActivity().finish();

                    }
                })
                        .addButton(WmcApplication.getContext().getString(R.string.dialog_no), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                            }
                        }).build();
                // Create dialog
                DialogManager.createDialog(params);
            }

            @Override
            public int getDrawable()
            {
                return AbstractFragActivity.getAttributeId(R.attr.iconLogout);
            }
        };
        return mLogout;
    }

    /**
     * Marks the tab that matches the current page and wires each tab to switch pages; a tab whose
     * view is missing from the layout is skipped.
     */
    private void setupTopActions()
    {
        int currentItem = mViewPager.getCurrentItem();
        CallsPage page = mPages.get(currentItem);
        // Key from the enum name and filter name, for example DIALER with NONE gives "DIALERNONE",
        // compared below against each tab's combination.
        String tab = page.type + page.filter.toString();

        mDialerView = getView().findViewById(R.id.iv_dialer);
        if (mDialerView != null)
        {
            mDialerView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tab is marked selected even when changeToPage finds no matching page
                    // because that page is disabled.
                    changeToPage(CallsPageType.DIALER, CallUtils.CallsLogFilter.NONE);
                    unselectTabs();
                    mDialerView.setSelected(true);
                }
            });

            if (tab.equalsIgnoreCase(CallsPageType.DIALER.toString() + CallUtils.CallsLogFilter.NONE.toString()))
                mDialerView.setSelected(true);
        }

        mFacView = getView().findViewById(R.id.iv_fac);
        if (mFacView != null)
        {
            mFacView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changeToPage(CallsPageType.FAC, CallUtils.CallsLogFilter.NONE);
                    unselectTabs();
                    mFacView.setSelected(true);
                }
            });

            if (tab.equalsIgnoreCase(CallsPageType.FAC.toString() + CallUtils.CallsLogFilter.NONE.toString()))
                mFacView.setSelected(true);
        }

        // Declared final so the click listener can select this same view.
        final View recent = getView().findViewById(R.id.tv_recent);
        if (recent != null)
        {
            recent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changeToPage(CallsPageType.LOG, CallUtils.CallsLogFilter.ALL);
                    unselectTabs();
                    recent.setSelected(true);
                }
            });

            if (tab.equalsIgnoreCase(CallsPageType.LOG.toString() + CallUtils.CallsLogFilter.ALL.toString()))
                recent.setSelected(true);
        }

        final View missed = getView().findViewById(R.id.tv_missed);
        if (missed != null)
        {
            missed.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changeToPage(CallsPageType.LOG, CallUtils.CallsLogFilter.MISSED);
                    unselectTabs();
                    missed.setSelected(true);
                }
            });

            if (tab.equalsIgnoreCase(CallsPageType.LOG.toString() + CallUtils.CallsLogFilter.MISSED.toString()))
                missed.setSelected(true);
        }
    }

    /**
     * Used for onClickListeners of icons. Sets the ViewPager to the proper page
     */
    private void changeToPage(CallsPageType type, CallUtils.CallsLogFilter filter)
    {
        // The four page kinds in initPages have distinct type and filter pairs, so at most one
        // index matches; with no match the pager stays where it is.
        for (int i = 0; i < mPages.size(); i++)
        {
            CallsPage callPage = mPages.get(i);
            if (callPage.type == type && callPage.filter == filter)
                mViewPager.setCurrentItem(i, false);
        }
    }

    /**
     * Aux method - unselects all the tabs
     */
    private void unselectTabs()
    {

        // Looked up again instead of using the fields, so the recent and missed views, which have
        // no fields, are cleared too.
        View dialer = getView().findViewById(R.id.iv_dialer);
        View fac = getView().findViewById(R.id.iv_fac);
        View recent = getView().findViewById(R.id.tv_recent);
        View missed = getView().findViewById(R.id.tv_missed);

        if (dialer != null)
            dialer.setSelected(false);

        if (fac != null)
            fac.setSelected(false);

        if (recent != null)
            recent.setSelected(false);

        if (missed != null)
            missed.setSelected(false);
    }

    private void initPages()
    {
        // Order is fixed as dialer, log, missed, FAC, and pager positions follow it.
        mPages = new ArrayList<CallsPage>();

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_dialer_enabled"))
            mPages.add(new CallsPage(CallsPageType.DIALER, CallUtils.CallsLogFilter.NONE, getPageTitle(R.string.calls_page_title_dialer), 0));

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_log_enabled"))
            mPages.add(new CallsPage(CallsPageType.LOG, CallUtils.CallsLogFilter.ALL, getPageTitle(R.string.calls_page_title_log), 1));

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_missed_enabled"))
            mPages.add(new CallsPage(CallsPageType.LOG, CallUtils.CallsLogFilter.MISSED, getPageTitle(R.string.calls_page_title_missed), 2));

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_fac_enabled"))
            mPages.add(new CallsPage(CallsPageType.FAC, CallUtils.CallsLogFilter.NONE, getPageTitle(R.string.calls_page_title_fac), 3));
    }

    private String getPageTitle(int title)
    {
        // Html.fromHtml turns the bold tags into spans, and toString keeps only the plain text.
        Spanned sp = Html.fromHtml("<b>" + getString(title) + "</b>");
        return sp.toString();
    }

    /**
     * Get the children fragment corresponding to the position received as argument
     *
     * @return The Fragment corresponding to the position
     */
    public Fragment getFragment(int position)
    {
        // Asks the adapter for the child stored under the position as a string, such as "2" for
        // the third page; callers here treat a null or other-typed result as no match.
        return mAdapter.getFragment(mViewPager, String.valueOf(position));
    }

    /**
     * Holds one page's kind, log filter and title; buildFragment makes its child fragment.
     */
    private class CallsPage
    {
        public CallsPageType type;
        public CallUtils.CallsLogFilter filter;
        public String title;
        public int fragmentId;

        public CallsPage(CallsPageType type, CallUtils.CallsLogFilter filter, String title, int fragmentId)
        {
            this.type = type;
            this.filter = filter;
            this.title = title;
            this.fragmentId = fragmentId;
        }

        /**
         * Maps the page type to a new child; only log pages pass the filter, so ALL and MISSED
         * share one fragment class.
         */
        public Fragment buildFragment()
        {
            Fragment fragment = null;

            if (type == CallsPageType.DIALER)
            {
                fragment = CallsDialerFragment.newInstance();
            }
            else if (type == CallsPageType.LOG)
            {
                fragment = CallsLogFragment.newInstance(filter);
            }
            else if (type == CallsPageType.FAC)
            {
                fragment = CallsFacFragment.newInstance();
            }

            return fragment;
        }
    }

    /**
     * Adapter class for this fragment to hold the children fragments pagerView
     */
    protected class CallsPagerAdapter extends TaggedFragmentPagerAdapter
    {
        public CallsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return mPages.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            CallsPage page = mPages.get(position);
            return page.buildFragment();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return mPages.get(position).title;
        }
    }

    /**
     * Pushes the number into the dialer child if it already exists, then moves to the dialer page;
     * when no dialer page is enabled, nothing happens.
     */
    public void switchToDialer(String contactNumber)
    {
        for (CallsPage callPage : mPages)
        {
            if (callPage.type == CallsPageType.DIALER)
            {
                // Pager positions are indexes into mPages.
                int position = mPages.indexOf(callPage);
                // A dialer page not yet created gives no CallsDialerFragment, so only the page
                // switch takes place.
                if (getFragment(position) instanceof CallsDialerFragment)
                {
                    ((CallsDialerFragment) getFragment(position)).updateDialerNumber(contactNumber);
                }

                mViewPager.setCurrentItem(position);
            }
        }
    }

    private void updateSelectNumberActionState()
    {
        // The chooser is enabled only when the active number is non-null and non-empty.
        mActionBar.updateActionMiddleResState(mChooseNumberAction, CallsManager.getInstance().getActiveOneNetNumber() != null
                && !CallsManager.getInstance().getActiveOneNetNumber().isEmpty());
    }

    /*
    ICallsOneNetNumbersCallback override
     */
    @Override
    public void onOneNetNumbersSet(final int newSize)
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (newSize > 0 && mActionBar != null)
                    {
                        // The old middle action is removed first so only one chooser remains, and
                        // the new one shows the updated number text.
                        mActionBar.removeAllMiddleActions();
                        mChooseNumberAction = getSelectNumberAction();
                        mActionBar.addActionMiddle(mChooseNumberAction, AbstractFragActivity.getAttributeId(R.attr.onenetWhiteActionBarArrowNumber));
                        updateSelectNumberActionState();
                    }
                }
            });
        }
    }

    @Override
    public void onOneNetNumbersSelectedNumberChanged(OneNetPhoneNumber newSelectedNumber)
    {
        // A null selection is ignored; otherwise the chooser is rebuilt in the same way so its
        // text shows the new number.
        if(newSelectedNumber != null && mActionBar != null)
        {
            mActionBar.removeAllMiddleActions();
            mChooseNumberAction = getSelectNumberAction();
            mActionBar.addActionMiddle(mChooseNumberAction, AbstractFragActivity.getAttributeId(R.attr.onenetWhiteActionBarArrowNumber));
            updateSelectNumberActionState();
        }
    }
}
