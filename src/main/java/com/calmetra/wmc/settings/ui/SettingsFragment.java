/*
 * Acts as the "More" tab fragment: it loads the first-level settings list and provides
 * setSettingsFragment, a static helper that swaps in a new list or content fragment. On phones
 * every screen goes into fl_settings_list; on tablets content goes into fl_settings_list_right,
 * beside the list. It also follows session registration. setSubscribers pushes the current state
 * to an ISubscriber and subscribes for events, onEventRegistration forwards state and errors along
 * with a retry action, and getName and getIconStatus derive the tab title and icon status from the
 * session state.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.ISubscriber;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.ICustomDialogAction;

import pt.vodafone.ephoneonenet.R;

/**
 * Settings Main Fragment
 */
public class SettingsFragment extends BaseFragment implements SessionAPI.EventRegistrationCallback {

    /**
     * Set in setSubscribers and used by onEventRegistration without a null check, so
     * setSubscribers has to run before any registration event arrives.
     */
    private ISubscriber mAction;

    /**
     * Constructor
     */
    public SettingsFragment() {
        TAG = "SettingsFragment";
        MODULE_NAME = "More";
        // The tab icon attribute differs between the tablet and phone layouts.
        if (ControlManager.getInstance().isTablet()) {
            REF_ID = AbstractFragActivity.getAttributeId(R.attr.tabMore);
        } else {
            REF_ID = AbstractFragActivity.getAttributeId(R.attr.statusIcon);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setUiComponents();
    }

    /**
     * Initialize UI components
     */
    private void setUiComponents() {
        // An empty parent id requests the top-level settings list.
        SettingsListFragment fragment = SettingsListFragment.newInstance("");
        setSettingsFragment(this, fragment);
    }

    /**
     * Decides where and how to show a fragment. If no list is visible yet, it replaces
     * fl_settings_list without a back stack entry. Otherwise it picks the content container for
     * the device and does nothing if an equal fragment is already visible there. If not, it
     * replaces the content with a fade and adds a "More" back stack entry, except when a tablet's
     * main list asks for new content.
     */
    public static void setSettingsFragment(Fragment callerFragment, Fragment fragment) {
        // Compute container view id and caller view id, i.e. the fragment that requested the change
        int containerId;

        final Fragment mainFragment;
        boolean mainFragmentActive = false;
        // Returns without doing anything when there is no caller or the caller is detached, since
        // the fragment manager is taken from its activity.
        if (callerFragment == null || callerFragment.getActivity() == null)
            return;

        FragmentManager fragmentManager = callerFragment.getActivity().getSupportFragmentManager();
        mainFragment = fragmentManager.findFragmentById(R.id.fl_settings_list);
        if (mainFragment != null && mainFragment.isVisible()) {
            mainFragmentActive = true;
        }
        containerId = R.id.fl_settings_list;

        // Set the new fragment
        if (mainFragmentActive) {
            Fragment contentFragment = null;
            boolean contentFragmentActive = false;
            // On a tablet, content goes into the right pane. On a phone, the new fragment is
            // compared against, and replaces, the list in the same container.
            if (ControlManager.getInstance().isTablet()) {
                containerId = R.id.fl_settings_list_right;
                contentFragment = fragmentManager.findFragmentById(R.id.fl_settings_list_right);
            } else {
                contentFragment = fragmentManager.findFragmentById(R.id.fl_settings_list);
            }

            if (contentFragment != null && contentFragment.isVisible()) {
                contentFragmentActive = true;
            }

            // If there's already an active content fragment, don't override it
            if ((!contentFragmentActive || !sameFragment(fragment, contentFragment))) {
                // Phone example: showing a sub-list with parent id "a" while "a" is visible does
                // nothing. A different id or class replaces it and adds a back entry.
                boolean addToBackStack = true;
                // When a tablet's main list requests content, a new pane is started: earlier
                // entries are popped and the new one is not stacked. popBackStack is asynchronous,
                // so the entry count does not drop during the loop, and one pop is queued per
                // existing entry.
                if (ControlManager.getInstance().isTablet() && callerFragment == mainFragment) {
                    addToBackStack = false;
                    // Remove the first level of settings from the back stack to avoid breaking the settings window
                    // in the tablet mode by pressing the back button
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i)
                        fragmentManager.popBackStack();
                }
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(containerId, fragment);
                if (addToBackStack)
                    ft.addToBackStack("More");
                ft.commit();
            }
        } else {
            // First load, for example from setUiComponents. The list is placed without a back
            // stack entry, so pressing back cannot pop it off.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fl_settings_list, fragment);
            ft.commit();
        }
    }

    /**
     * Aux method used to compare two fragments
     *
     * @param left Left fragment
     * @param right Right fragment
     * @return True if both are the same; False otherwise
     */
    private static boolean sameFragment(Fragment left, Fragment right) {
        // Checks identity first, then a null on exactly one side, then the exact runtime class.
        // Two SettingsListFragment instances also need matching parent ids, which TextUtils.equals
        // compares null-safely. Any other two fragments of the same class count as the same.
        if (left == right)
            return true;
        if (left == null ? right != null : right == null)
            return false;
        if (!left.getClass().equals(right.getClass()))
            return false;
        if (left instanceof SettingsListFragment) {
            final String leftParentId = ((SettingsListFragment) left).getParentSettingId();
            final String rightParentId = ((SettingsListFragment) right).getParentSettingId();
            return TextUtils.equals(leftParentId, rightParentId);
        }
        return true;
    }

    @Override
    protected void setSubscribers(FragmentActivity activity, ISubscriber action) {
        mAction = action;
        // Pushes the current state at once so the subscriber has it before the first event; later
        // changes come through onEventRegistration after the subscription below.
        mAction.onStateChanged(ControlManager.getInstance().getCurrentSessionState());
        ControlManager.getInstance().subscribeSessionEvents(this);
    }

    @Override
    protected boolean getIconStatus() {
        // True only in the registered state; idle, pending and every other state give false.
        if (SessionAPI.getSessionState() == Session.SessionState.REG_STATE_REGISTERED) {
            return true;
        }
        return false;
    }

    @Override
    public void onEventRegistration(Session.SessionState state,
                                    Session.SessionRegistrationError errorCode, int reasonCause) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Subscribe Registration | State=" + state
                + " | ErrorCode=" + errorCode + " | ReasonCause=" + reasonCause);
        mAction.onStateChanged(state);

        // The action passed along with the error registers the session again when the user selects
        // it in the dialog.
        mAction.onErrorMessage(errorCode, new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {
                ControlManager.getInstance().registerSession();
            }
        });
    }

    @Override
    public String getName() {
        String title;
        // On a tablet the fixed settings title is used. On a phone, the upper-cased tab_more text
        // is used when isNameStatic is set; otherwise the title depends on the session state.
        if (ControlManager.getInstance().isTablet()) {
            title = WmcApplication.getContext().getString(R.string.tab_more_settings);
        } else if (isNameStatic()) {
            title = !ControlManager.getInstance().isTablet() ? WmcApplication.getContext().getString(R.string.tab_more).toUpperCase() : WmcApplication.getContext().getString(R.string.dialog_settings);
        } else {
            // Idle, registered and pending map to the offline, online and connecting strings. Any
            // other state falls back to the upper-cased tab_more text on a phone.
            switch (ControlManager.getInstance().getCurrentSessionState()) {
                case REG_STATE_IDLE: {
                    title = WmcApplication.getContext().getString(R.string.tab_offline);
                    break;
                }
                case REG_STATE_REGISTERED: {
                    title = WmcApplication.getContext().getString(R.string.tab_online);
                    break;
                }
                case REG_STATE_PENDING: {
                    title = WmcApplication.getContext().getString(R.string.tab_connecting);
                    break;
                }
                default:
                    title = !ControlManager.getInstance().isTablet() ? WmcApplication.getContext().getString(R.string.tab_more).toUpperCase() : WmcApplication.getContext().getString(R.string.dialog_settings);
                    break;
            }
        }

        return title;
    }
}
