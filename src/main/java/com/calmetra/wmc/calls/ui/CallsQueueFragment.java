/*
 * Shows a call-queue screen with two tabs, Active List and All Calls, by swapping a matching child
 * fragment into one container. The selected tab is stored as a TabType ordinal in Preferences and
 * read back wherever the current tab matters. Once the activity exists, the action bar is built.
 * Tablets get a fixed bar holding a TabView. Phones get tab-dependent bar actions, two top-bar
 * text tabs and a select-all checkbox. Transfers, select-all and picker results go to the child
 * fragment found by its class-name tag. The help action gathers tips anchored to views in the bar,
 * this layout, the current child and the grandparent MainFragment.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsQueueManager;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.ActionBarCustomView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.TopActionsBar;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.help.HelpCircularTip;
import com.calmetra.wmc.help.HelpDialog;
import com.calmetra.wmc.help.HelpTip;
import com.calmetra.wmc.main.ui.MainFragment;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Contains the tabs with calls queue
 */
public class CallsQueueFragment extends BaseFragment {
    /**
     * Action bar for this fragment
     */
    private ActionBar mActionBar;

    /**
     * Help dialog to be shown when actionbar help is selected
     */
    private HelpDialog mHelpDialog;

    // Action to be executed when transfer contact view is clicked
    private IAction mTransferView;

    // Action to be executed when transfer voicemail is clicked
    private IAction mTransferViewMail;

    /**
     * Created only on the tablet path in setupTabletActionBar; it stays null on phones, which is
     * why onActivityCreated checks it before use.
     */
    private TabView mTabView;

    /**
     * Set only on the phone path; it stays null on tablets, so selectAllQueue does nothing there.
     */
    private TopActionsBar mTopActionsBar;

    /**
     * Assigned only in setupPhoneTopActions, so it is null on tablets and before setup;
     * createHelpSelectAll uses a different view on tablets.
     */
    private ImageView ivSelectCheckbox;

    /**
     * Creates a CallsQueueFragment instance
     *
     * @param intent The intent
     * @return CallsQueueFragment instance
     */
    public static CallsQueueFragment newInstance(Intent intent) {
        CallsQueueFragment callQueue = new CallsQueueFragment();
        // This call passes an Intent, so it is not the platform setArguments(Bundle) but an
        // overload that takes an Intent.
        callQueue.setArguments(intent);
        return callQueue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "CallQueue entered onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.my_calls_queue_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without an activity or a view, none of the view lookups in setup could succeed, so setup
        // is skipped entirely.
        if (getActivity() == null || getView() == null) {
            return;
        }
        // Must run before the tab selection below, because on tablets this is where mTabView is
        // created.
        setupUIComponents();
        if (mTabView != null) {
            // The stored preference is used as an index into TabType.values(), so a stored 1
            // selects ALL_CALLS; any value outside 0..1 would throw
            // ArrayIndexOutOfBoundsException. setSelectedTab also writes the same ordinal back.
            mTabView.setSelectedTab(TabType.values()[Preferences.getSelectedQueueTab()]);
        }
        // Each activity creation puts a fresh child fragment for the saved tab into the container
        // and pushes a back-stack entry.
        updateCallQueueFragment(TabType.values()[Preferences.getSelectedQueueTab()]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Calls list fragment, onActivityResult request code: " + requestCode);
        // Both transfer request codes are forwarded, but only on RESULT_OK; cancelled or other
        // results are ignored here.
        if ((requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER ||
                requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER_SELECTED_NUMBERS) && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request code for call queue transfer contact... redirect result...");

            // The tag is the class name used when the child was added in updateCallQueueFragment,
            // so it is found only while the All Calls tab is the one shown.
            Fragment fragment = getChildFragmentManager().findFragmentByTag(CallsQueueAllCallsFragment.class.getName());
            if (fragment != null && fragment instanceof CallsQueueAllCallsFragment) {
                CallsQueueAllCallsFragment fragmentQueue = (CallsQueueAllCallsFragment) fragment;
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "redirect result to my calls queue fragment...");
                // Passes the picked contact on to the All Calls child, which opened the picker
                // through transferQueueCallAction.
                fragmentQueue.onActivityResult(requestCode, resultCode, data);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mf: " + fragment);
            }
        }
    }

    private void setupUIComponents() {
        setupActionBar();
    }

    private void setupActionBar() {
        // The early return also covers a detached fragment, since everything below calls getString
        // and builds actions.
        mActionBar = (ActionBar) getView().findViewById(R.id.ab_top_actionbar_my_calls_queue);
        if (mActionBar == null || !isAdded()) {
            return;
        }

        // Clearing first stops actions from piling up when setup runs again for the same view.
        if (mActionBar.getActionsNumber() > 0) {
            mActionBar.removeAllActions();
        }
        /*
         * ActionBar Tablet
         */
        if (ControlManager.getInstance().isTablet()) {
            // Tablets get a fixed bar with a tab custom view; phones get per-tab actions plus the
            // top text tabs and checkbox.
            setupTabletActionBar();
        } else {
            /*
             * ActionBar for Phone
             */
            setupPhoneActionBar();
            setupPhoneTopActions();
        }
    }

    private void setupPhoneActionBar() {
        // The phone bar's first content follows the saved tab, the same value the top tabs use for
        // their initial selection.
        updateActionBar(TabType.values()[Preferences.getSelectedQueueTab()]);
    }

    /**
     * Update Action Bar content
     */
    public void updateActionBar(TabType tab) {
        // Both cases reset the same display flags and title. Active List gets only the help
        // action. All Calls adds the voicemail transfer on the left and the contact transfer
        // before help on the right. removeAllActions runs first so switching tabs replaces the
        // actions instead of adding to them.
        switch (tab) {
            case ACTIVE_LIST:
                mActionBar.removeAllActions();
                mActionBar.setDisplayShowHomeEnabled(false);
                mActionBar.setDisplayShowSubtitleEnabled(false);
                mActionBar.setDisplayShowBackEnabled(true);
                mActionBar.setDisplayShowTitleIconEnabled(false);
                mActionBar.setDisplayShowActionsLeftEnabled(true);
                mActionBar.setTitleCenter(getString(R.string.setting_notification_cq));
                mActionBar.addAction(getHelpAction());
                mActionBar.setDisplayShowActionsEnabled(true);
                break;
            case ALL_CALLS:
                mActionBar.removeAllActions();
                mActionBar.setDisplayShowHomeEnabled(false);
                mActionBar.setDisplayShowSubtitleEnabled(false);
                mActionBar.setDisplayShowBackEnabled(true);
                mActionBar.setDisplayShowTitleIconEnabled(false);
                mActionBar.setDisplayShowActionsLeftEnabled(true);
                mActionBar.setTitleCenter(getString(R.string.setting_notification_cq));
                // Building the action also stores it in mTransferViewMail, which
                // createHelpTransfer uses as the tag to find this action's view in the bar.
                mActionBar.addActionLeft(getActionTransferViewMail());
                mActionBar.addAction(getActionTransfer());
                mActionBar.addAction(getHelpAction());
                mActionBar.setDisplayShowActionsEnabled(true);
                break;
        }
    }

    /**
     * Build the transfer action
     *
     * @return The transfer action
     */
    private IAction getActionTransfer() {
        // A new action object replaces the field each time the All Calls bar is built, so the help
        // tip search always uses the one currently in the bar.
        mTransferView = new IAction() {

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.callQueueTransferCallIcon);
            }

            @Override
            public void performAction(View source) {
                // With nothing selected, only a log line is written and no picker opens.
                if (CallsQueueManager.getInstance().hasSelectedQueueCalls()) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request transfer selected calls...");
                    // The selected-numbers request code is the one onActivityResult later
                    // recognises and forwards back to the All Calls child.
                    transferQueueCallAction(Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER_SELECTED_NUMBERS);
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "no selected queue calls...");
                }
            }
        };

        return mTransferView;
    }

    /**
     * Build the transfer voice mail action
     *
     * @return The transfer action
     */
    private IAction getActionTransferViewMail() {
        mTransferViewMail = new IAction() {

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.callQueueTransferCallVoicemailIcon);
            }

            @Override
            public void performAction(View source) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request transfer selected calls to voice mail...");

                // The selected calls are handed to the All Calls child when it is shown, otherwise
                // to CallsQueueManager below, so each call is transferred once.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(CallsQueueAllCallsFragment.class.getName());
                if (fragment != null && fragment instanceof CallsQueueAllCallsFragment) {
                    CallsQueueAllCallsFragment fragmentQueue = (CallsQueueAllCallsFragment) fragment;
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request transfer selected queue calls to voice mail...");
                    fragmentQueue.transferSelectedQueueCallToVoicemail();
                    return;
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mf: " + fragment);
                }

                // destinationURI stays null when the voicemail number fails validation, and that
                // null is passed to transferSelectedCallsToURI as is.
                URI destinationURI = null;
                if (PhoneNumberUtils.isValidNumber(CallsQueueManager.getInstance().getVoicemailNumber())) {
                    destinationURI = new URI(CallsQueueManager.getInstance().getVoicemailNumber());
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Invalid voice mail number: " + CallsQueueManager.getInstance().getVoicemailNumber());
                }
                CallsQueueManager.getInstance().transferSelectedCallsToURI(destinationURI);
            }
        };
        return mTransferViewMail;
    }

    /**
     * Build the help action
     *
     * @return The help action
     */
    private IAction getHelpAction() {
        IAction action;
        // The help contents differ by device type, so the matching builder is picked when the
        // action is created.
        if (!ControlManager.getInstance().isTablet()) {
            action = getPhoneHelp();
        } else {
            action = getTabletHelp();
        }
        return action;
    }

    /**
     * Build the help action for phone version
     *
     * @return The help action
     */
    private IAction getPhoneHelp() {
        return new IAction() {

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp);
            }

            @Override
            public void performAction(View source) {
                // The dialog is built once and reused while it exists. The dismiss listener clears
                // the field, so the next tap rebuilds the tips against the views present at that
                // time, for example after a tab change.
                if (mHelpDialog == null) {
                    List<HelpTip> balloons = getHelpBallons();
                    mHelpDialog = new HelpDialog(getActivity(), balloons);
                    mHelpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mHelpDialog = null;
                        }
                    });
                }
                mHelpDialog.show();
            }
        };
    }

    /**
     * Build the help action for tablet version
     *
     * @return The help action
     */
    private IAction getTabletHelp() {
        return new IAction() {

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp);
            }

            @Override
            public void performAction(View source) {
                if (mHelpDialog == null) {
                    List<HelpTip> balloons = getTabletHelpBallons();
                    mHelpDialog = new HelpDialog(getActivity(), balloons);
                    mHelpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mHelpDialog = null;
                        }
                    });
                }
                mHelpDialog.show();
            }
        };
    }

    /**
     * Gets help balloons
     *
     * @return The list of help balloons
     */
    protected List<HelpTip> getHelpBallons() {
        // The order is fixed: voicemail transfer, contact transfer, select-all, then the child's
        // center tip and the options-bar tip. Any tip whose anchor view cannot be found comes back
        // null and is left out.
        List<HelpTip> balloons = new ArrayList<HelpTip>();

        HelpTip transferHelp = createHelpTransfer();
        if (transferHelp != null) {
            balloons.add(transferHelp);
        }

        HelpTip transferViewHelp = createHelpTransferView();
        if (transferViewHelp != null) {
            balloons.add(transferViewHelp);
        }

        HelpTip selectAllHelp = createHelpSelectAll();
        if (selectAllHelp != null) {
            balloons.add(selectAllHelp);
        }

        HelpTip mCenterTip = getCenterHelpTip();
        if (mCenterTip != null) {
            balloons.add(mCenterTip);
        }

        // This last tip has no anchor view and is always added, so the list is never empty.
        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar),
                HelpTip.FONT_TYPE.REGULAR, HelpTip.HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);
        return balloons;
    }

    /**
     * Gets help balloons for tablet version
     *
     * @return The list of help balloons
     */
    private List<HelpTip> getTabletHelpBallons() {
        List<HelpTip> balloons = new ArrayList<HelpTip>();

        // The four MainFragment tips are added only when the main window is not slideable.
        // isSlideable returns true when the parent chain is missing, so these tips are then
        // skipped.
        if (!isSlideable()) {
            HelpTip mChangeNumberHelp = getChangeNumberHelpTip();
            if (mChangeNumberHelp != null) {
                balloons.add(mChangeNumberHelp);
            }

            HelpTip mAddContactHelp = getAddContactHelpTip();
            if (mAddContactHelp != null) {
                balloons.add(mAddContactHelp);
            }

            HelpTip mStartChatHelp = getStartChatHelpTip();
            if (mStartChatHelp != null) {
                balloons.add(mStartChatHelp);
            }

            HelpTip mDialNumberHelp = getDialNumberHelpTip();
            if (mDialNumberHelp != null) {
                balloons.add(mDialNumberHelp);
            }
        }

        HelpTip transferHelp = createHelpTransfer();
        if (transferHelp != null) {
            balloons.add(transferHelp);
        }

        HelpTip transferViewHelp = createHelpTransferView();
        if (transferViewHelp != null) {
            balloons.add(transferViewHelp);
        }

        HelpTip selectAllHelp = createHelpSelectAll();
        if (selectAllHelp != null) {
            balloons.add(selectAllHelp);
        }

        HelpTip mCenterTip = getCenterHelpTip();
        if (mCenterTip != null) {
            balloons.add(mCenterTip);
        }

        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar),
                HelpTip.FONT_TYPE.REGULAR, HelpTip.HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);
        return balloons;
    }

    /**
     * Creates the help for transferring calls to voice mail
     */
    private HelpTip createHelpTransfer() {
        View view;
        // The action object itself is the tag, so this finds a view only when the current bar
        // holds the action stored in mTransferViewMail. The Active List bar has no such view,
        // which gives null.
        view = mActionBar.findViewWithTag(mTransferViewMail);
        // The text is prefixed with two spaces before being placed in the tip.
        String text = "  " + getString(R.string.help_call_queue_transfer_voice_mail);
        return view == null ? null : new HelpTip(getActivity(), HelpTip.HELP_SIZE.MEDIUM, text, 85, view,
                HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_left);
    }

    /**
     * Creates the help for transferring calls to a contact
     */
    private HelpTip createHelpTransferView() {
        View view;
        // Same tag lookup as the voicemail tip, but for the contact transfer action. The tip
        // exists only while that action is shown in the bar.
        view = mActionBar.findViewWithTag(mTransferView);
        String text = getString(R.string.help_call_queue_transfer_contact);

        return view == null ? null : new HelpTip(getActivity(), HelpTip.HELP_SIZE.MEDIUM, text, 83, view,
                HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_right);
    }

    /**
     * Creates the help for select all calls
     */
    private HelpTip createHelpSelectAll() {
        View view;
        // On phones the anchor is the top-bar checkbox from setupPhoneTopActions; on tablets it is
        // looked up in this fragment's own layout.
        if (!ControlManager.getInstance().isTablet()) {
            view = ivSelectCheckbox;
        } else {
            view = getView().findViewById(R.id.cb_selected_queue);
        }
        String text = getString(R.string.help_call_queue_select_all);

        return view == null ? null : new HelpTip(getActivity(), HelpTip.HELP_SIZE.MEDIUM, text, 83, view,
                HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_rect);
    }

    private HelpTip getCenterHelpTip() {
        HelpCircularTip tip = null;

        // The center tip comes from whichever child matches the saved tab. It stays null when that
        // child is not found under its class-name tag.
        TabType selected = TabType.values()[Preferences.getSelectedQueueTab()];
        switch (selected) {
            case ACTIVE_LIST:
                Fragment activeListFragment = getChildFragmentManager()
                        .findFragmentByTag(CallsQueueActiveListFragment.class.getName());
                if (activeListFragment != null &&
                        activeListFragment instanceof CallsQueueActiveListFragment) {
                    CallsQueueActiveListFragment frag = (CallsQueueActiveListFragment) activeListFragment;
                    tip = frag.getCenterHelpTip();
                }
                break;
            case ALL_CALLS:
                Fragment allCallsFragment = getChildFragmentManager()
                        .findFragmentByTag(CallsQueueAllCallsFragment.class.getName());
                if (allCallsFragment != null &&
                        allCallsFragment instanceof CallsQueueAllCallsFragment) {
                    CallsQueueAllCallsFragment frag = (CallsQueueAllCallsFragment)
                            allCallsFragment;
                    tip = frag.getCenterHelpTip();
                }
                break;
        }
        return tip;
    }

    /**
     * Gets help for dial number
     *
     * @return The help tip
     */
    private HelpTip getDialNumberHelpTip() {
        HelpTip tip = null;
        // Walks up two levels, parent and then grandparent. The grandparent must be a
        // MainFragment, or the cast below throws ClassCastException.
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = (MainFragment) main;
                View view = mainFragment.getDialerView();
                // No tip is made when MainFragment has no dialer view, so the tablet list simply
                // omits it.
                if (view != null) {
                    String text = getString(R.string.help_dial_number);
                    tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, 5, view,
                            HelpTip.HELP_RELATIVE_POSITION.LEFT,
                            HelpTip.HELP_ALIGNMENT.BOTTOM,
                            R.drawable.onenet_white_arrow_help_top_right);
                }
            }
        }
        return tip;
    }

    /**
     * Gets help for start chat
     *
     * @return The help tip
     */
    private HelpTip getStartChatHelpTip() {
        HelpTip tip = null;
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = (MainFragment) main;
                // Same two-level walk as the dial-number tip, anchored to the send-message view
                // and placed above it.
                View view = mainFragment.getSendMessageView();
                if (view != null) {
                    String text = getString(R.string.help_send_message);
                    tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, 5, view,
                            HelpTip.HELP_RELATIVE_POSITION.ABOVE,
                            HelpTip.HELP_ALIGNMENT.RIGHT,
                            R.drawable.onenet_white_arrow_help_bottom_left);
                }
            }
        }
        return tip;
    }

    /**
     * Gets help for add contact
     *
     * @return The help tip
     */
    private HelpTip getAddContactHelpTip() {
        HelpTip tip = null;
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = (MainFragment) main;
                // Same walk, anchored to MainFragment's add-contact view; a null view means no
                // tip.
                View view = mainFragment.getAddContactView();
                if (view != null) {
                    String text = getString(R.string.help_add_to_contacts);
                    tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, 3, view,
                            HelpTip.HELP_RELATIVE_POSITION.ABOVE,
                            HelpTip.HELP_ALIGNMENT.LEFT,
                            R.drawable.onenet_white_arrow_help_bottom_right);
                }
            }
        }
        return tip;
    }

    /**
     * Gets help for change number
     *
     * @return The help tip
     */
    private HelpTip getChangeNumberHelpTip() {
        HelpTip tip = null;
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = (MainFragment) main;
                // Same walk, anchored to the drop-down view from getAClisDropDownView and placed
                // below it.
                View view = mainFragment.getAClisDropDownView();
                if (view != null) {
                    String text = getString(R.string.help_aclis);
                    tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, 17, view,
                            HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                            HelpTip.HELP_ALIGNMENT.RIGHT,
                            R.drawable.onenet_white_arrow_help_top_right);
                }
            }
        }
        return tip;
    }

    /**
     * Returns if the main window is slideable
     *
     * @return true if slideable
     */
    private boolean isSlideable() {
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                // Same two-level walk as the tip builders, with the same requirement that the
                // grandparent is a MainFragment.
                MainFragment mainFragment = (MainFragment) main;
                return mainFragment.isSlideable();
            }
        }

        // Defaults to true when the chain is incomplete, which leads getTabletHelpBallons to leave
        // out the MainFragment tips.
        return true;
    }

    /**
     * Action when a request for transferring selected queue calls started
     *
     * @param requestCode The request code
     */
    private void transferQueueCallAction(int requestCode) {
        // Only the All Calls child can open the transfer picker; if it is not the current child,
        // the request is only logged.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(CallsQueueAllCallsFragment.class.getName());
        if (fragment != null && fragment instanceof CallsQueueAllCallsFragment) {
            CallsQueueAllCallsFragment fragmentQueue = (CallsQueueAllCallsFragment) fragment;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request transfer selected queue calls, request code: " + requestCode);
            // The first argument is null and the request code is passed through; the result comes
            // back through onActivityResult above.
            fragmentQueue.openTransferPicker(null, requestCode);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mf: " + fragment);
        }
    }

    private void setupPhoneTopActions() {
        // Read once here to decide which of the two top tabs starts selected.
        TabType selected = TabType.values()[Preferences.getSelectedQueueTab()];
        ivSelectCheckbox = (ImageView) getView().findViewById(R.id.iv_call_queue_checkbox);
        ivSelectCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the checkbox's selected state, then passes the new state to
                // selectAllQueue.
                if (view.isSelected()) {
                    view.setSelected(false);
                } else {
                    view.setSelected(true);
                }
                selectAllQueue(view.isSelected());
            }
        });

        mTopActionsBar = (TopActionsBar) getView().findViewById(R.id.ll_top_actions);
        mTopActionsBar.setBackgroundColor(Color.TRANSPARENT);
        if (mTopActionsBar != null) {
            // Left tab, selected at start when the saved tab is ACTIVE_LIST.
            mTopActionsBar.addCenterTextAction(
                    getString(R.string.call_queue_header_title),
                    AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_round_corner_left),
                    selected.ordinal() == TabType.ACTIVE_LIST.ordinal(), new IAction() {
                        @Override
                        public void performAction(View source) {
                            // Clicking the tab that is already selected does nothing. Otherwise
                            // the bar actions are rebuilt and the child is swapped. Both tabs are
                            // then cleared, the choice is saved, and the clicked tab is marked
                            // last so it stays selected after the clear.
                            if (!source.isSelected()) {
                                updateActionBar(TabType.ACTIVE_LIST);
                                updateCallQueueFragment(TabType.ACTIVE_LIST);
                                unselectTabs();
                                Preferences.setSelectedQueueTab(TabType.ACTIVE_LIST.ordinal());
                                source.setSelected(true);
                            }
                        }

                        @Override
                        public int getDrawable() {
                            // Returning 0 gives the action no icon, so this tab shows only text.
                            return 0;
                        }
                    });
        }
        if (mTopActionsBar != null) {
            // Right tab, selected at start when the saved tab is ALL_CALLS; it follows the same
            // order of steps as the left tab.
            mTopActionsBar.addCenterTextAction(
                    getString(R.string.my_calls_no_queues_all_calls),
                    AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_round_corner_right),
                    selected.ordinal() == TabType.ALL_CALLS.ordinal(), new IAction() {
                        @Override
                        public void performAction(View source) {
                            if (!source.isSelected()) {
                                updateActionBar(TabType.ALL_CALLS);
                                updateCallQueueFragment(TabType.ALL_CALLS);
                                unselectTabs();
                                Preferences.setSelectedQueueTab(TabType.ALL_CALLS.ordinal());
                                source.setSelected(true);
                            }
                        }

                        @Override
                        public int getDrawable() {
                            return 0;
                        }
                    });
        }
    }

    private void selectAllQueue(boolean checked) {
        // Runs only when the top bar exists, that is on phones after setupPhoneTopActions.
        if (mTopActionsBar != null) {
            TabType tabType = TabType.values()[Preferences.getSelectedQueueTab()];
            switch (tabType) {
                case ACTIVE_LIST:
                    // The Active List child handles the request through selectAllQueue, while the
                    // All Calls child below uses selectQueueCalls. A missing child is only logged.
                    Fragment mf = getChildFragmentManager().findFragmentByTag(CallsQueueActiveListFragment.class.getName());
                    if (mf != null && mf instanceof CallsQueueActiveListFragment) {
                        CallsQueueActiveListFragment fragment = (CallsQueueActiveListFragment) mf;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "select all queue: " + checked);
                        fragment.selectAllQueue(checked);
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mf: " + mf);
                    }
                    break;
                case ALL_CALLS:
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(CallsQueueAllCallsFragment.class.getName());
                    if (fragment != null && fragment instanceof CallsQueueAllCallsFragment) {
                        CallsQueueAllCallsFragment fragmentQueue = (CallsQueueAllCallsFragment) fragment;
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "select all queue: " + checked);
                        fragmentQueue.selectQueueCalls(checked);
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mf: " + fragment);
                    }
                    break;
            }
        }
    }

    private void unselectTabs() {
        if (mTopActionsBar != null) {
            // Clears both center tabs so the caller can then mark exactly one as selected.
            mTopActionsBar.unselectCenterActions();
        }
    }

    private void setupTabletActionBar() {
        // The tablet bar is the same for both tabs: no per-tab transfer actions, only help, with
        // tab switching done in the custom view.
        mActionBar.setDisplayShowHomeEnabled(false);

        mActionBar.setDisplayShowSubtitleEnabled(false);
        mActionBar.setDisplayShowBackEnabled(true);
        mActionBar.setDisplayShowTitleIconEnabled(false);
        mActionBar.setDisplayShowActionsLeftEnabled(true);
        mActionBar.addAction(getHelpAction());
        mActionBar.setDisplayShowActionsEnabled(true);

        // TabView saves the tab choice itself in setSelectedTab, so these listeners need not write
        // Preferences.
        mTabView = new TabView(getActivity());
        mTabView.setActiveListClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Prevents the current child from being replaced again when its own tab is
                // clicked.
                if (!mTabView.isActiveListSelected()) {
                    mTabView.setSelectedTab(TabType.ACTIVE_LIST);
                    updateCallQueueFragment(TabType.ACTIVE_LIST);
                }
            }
        });

        mTabView.setAllCallsClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mTabView.isAllCallsSelected()) {
                    mTabView.setSelectedTab(TabType.ALL_CALLS);
                    updateCallQueueFragment(TabType.ALL_CALLS);
                }
            }
        });

        // The TabView hides itself when built, so the bar is asked to show the custom view after
        // setting it.
        mActionBar.setCustomView(mTabView);
        mActionBar.showCustomView();
        mActionBar.setDisplayShowActionsEnabled(true);
    }

    /**
     * Every call builds a new child for the given tab and replaces the container's content, adding
     * a back-stack entry. The class-name tag is what every lookup in this fragment searches for.
     */
    private void updateCallQueueFragment(TabType activeList) {
        switch (activeList) {
            case ACTIVE_LIST:
                CallsQueueActiveListFragment callsFragment = CallsQueueActiveListFragment.newInstance(new Intent());
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.fl_call_queue_wrapper, callsFragment, CallsQueueActiveListFragment.class.getName());
                ft.addToBackStack(null);
                ft.commit();
                // Running pending transactions at once registers the new child before this call
                // returns. Tag lookups straight after a tab switch, such as select-all or help,
                // can then find it.
                getChildFragmentManager().executePendingTransactions();
                break;
            case ALL_CALLS:
                CallsQueueAllCallsFragment allCallsFragment = CallsQueueAllCallsFragment.newInstance(new Intent());
                FragmentTransaction ftr = getChildFragmentManager().beginTransaction();
                ftr.replace(R.id.fl_call_queue_wrapper, allCallsFragment, CallsQueueAllCallsFragment.class.getName());
                ftr.addToBackStack(null);
                ftr.commit();
                getChildFragmentManager().executePendingTransactions();
                break;
        }
    }

    /**
     * Returns null on tablets, and on phones before setupPhoneTopActions has run.
     */
    public View getSelectAllCallsCheckbox() {
        return ivSelectCheckbox;
    }

    /**
     * Two buttons that act as exclusive tabs inside the tablet action bar; the view starts hidden
     * until the bar shows it.
     */
    private class TabView extends ActionBarCustomView {

        private RelativeLayout rlTab;

        private Button mActiveList;

        private Button mAllCalls;

        public TabView(Context context) {
            super(context);
            setUIComponents(context);
        }

        public boolean isAllCallsSelected() {
            // Reports false when the button was not found in the inflated layout.
            return mAllCalls == null ? false : mAllCalls.isSelected();
        }

        public boolean isActiveListSelected() {
            return mActiveList == null ? false : mActiveList.isSelected();
        }

        /**
         * Marks one button selected and the other not; a missing button is skipped.
         */
        public void setSelectedTab(TabType activeList) {

            switch (activeList) {
                case ACTIVE_LIST:
                    if (mActiveList != null) {
                        mActiveList.setSelected(true);
                    }
                    if (mAllCalls != null) {
                        mAllCalls.setSelected(false);
                    }
                    break;
                case ALL_CALLS:
                    if (mActiveList != null) {
                        mActiveList.setSelected(false);
                    }
                    if (mAllCalls != null) {
                        mAllCalls.setSelected(true);
                    }
                    break;
            }
            // The ordinal is saved even when either button is missing, so Preferences still
            // follows the requested tab.
            Preferences.setSelectedQueueTab(activeList.ordinal());
        }

        public TabView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setUIComponents(context);
        }

        public TabView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setUIComponents(context);
        }

        private void setUIComponents(Context context){
            // Inflate the tab layout
            rlTab = (RelativeLayout) LayoutInflater.from(context).inflate(
                    R.layout.call_queue_action_bar_tab, this, false);
            // Inflating with this as parent but attachToRoot false gives the root its layout
            // params; it is then added explicitly.
            addView(rlTab);
            // Hide the view
            this.setVisibility(GONE);

            // Either button may be null if the layout lacks its id, which is why every user of
            // these fields checks for null.
            mActiveList = (Button) rlTab.findViewById(R.id.btn_active_lists);
            mAllCalls = (Button) rlTab.findViewById(R.id.btn_all_calls);
        }

        /**
         * Set the Filter by Active List listener
         *
         * @param click The click listener
         */
        private void setActiveListClickListener(OnClickListener click) {
            // Does nothing when the button is missing, so the listener is dropped silently.
            if (mActiveList != null) {
                mActiveList.setOnClickListener(click);
            }

        }

        /**
         * Set the Filter by All Calls listener
         *
         * @param click The click listener
         */
        private void setAllCallsClickListener(OnClickListener click) {
            if (mAllCalls != null) {
                mAllCalls.setOnClickListener(click);
            }
        }

        @Override
        public void show() {
            // Called through the action bar to reveal the tabs, reversing the hiding done in
            // setUIComponents.
            setVisibility(View.VISIBLE);
        }

        @Override
        public void hide() {
            setVisibility(View.GONE);
        }

    }

    /**
     * Ordinals are what Preferences stores and what values() indexes, so reordering or inserting
     * constants changes the meaning of saved values.
     */
    public enum TabType {
        ACTIVE_LIST, ALL_CALLS
    }
}
