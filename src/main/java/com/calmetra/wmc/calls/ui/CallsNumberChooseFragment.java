/*
 * Lets the user pick which number is active for calls, using a list of numbers with check boxes
 * and an action bar with Cancel, Done and a middle label showing the currently active number. The
 * adapter reports a tapped row through onNumberSelected, which only records the choice and redraws
 * the list. Done writes the recorded number to CallsManager and closes the activity with a
 * slide-out animation, while Cancel closes it without changing anything. All setup happens in
 * onActivityCreated, using the list from the fragment's arguments.
 */
package com.calmetra.wmc.calls.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.IOnCallsDisplayNumberChoose;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * Number choose fragment
 */
public class CallsNumberChooseFragment
        extends BaseFragment
        implements IOnCallsDisplayNumberChoose {
    /**
     * Log tag, the full class name.
     */
    private static final String TAG = CallsNumberChooseFragment.class.getName();

    /**
     * Activity
     */
    private FragmentActivity mActivity;

    /**
     * View
     */
    private View mView;

    /**
     * Number list
     */
    private ArrayList<OneNetPhoneNumber> mNumbersList;

    /**
     * List view
     */
    private ListView mListView;

    /**
     * List view adapter
     */
    private CallsNumberChoosePhoneAdapter mAdapter;

    /**
     * Current number
     */
    private IAction mMiddleAction;

    /**
     * Selected number
     */
    private OneNetPhoneNumber mSelectedNumber;

    /**
     * Kept so the middle label can be updated after setup.
     */
    private ActionBar mActionBar;

    /**
     * Constructor with base arguments
     *
     * @param args
     *            the arguments to start fragment
     * @return new instance
     */
    public static CallsNumberChooseFragment newInstance(final ArrayList<OneNetPhoneNumber> args) {
        final CallsNumberChooseFragment callsNumberChoose = new CallsNumberChooseFragment();

        final Bundle bundle = new Bundle();
        // The same key is read back in onActivityCreated and also names the intent extra in
        // CallsNumberChooseActivity.
        bundle.putParcelableArrayList("calls_number_choose_list", args);

        callsNumberChoose.setArguments(bundle);
        return callsNumberChoose;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Check for arguments
        final Bundle bundle = getArguments();
        // Without arguments mNumbersList stays null and the adapter shows no rows.
        if (bundle != null) {
            mNumbersList = bundle.getParcelableArrayList("calls_number_choose_list");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mNumbersList: " + mNumbersList);
        }

        // UI setup is skipped unless both the view and the activity exist, because every setup
        // step reads mView or mActivity.
        if (getView() != null && getActivity() != null) {
            mView = getView();
            mActivity = getActivity();

            // UI Components
            setupUIComponents();
        }
    }

    /**
     * Get actual number
     */
    private String getActualNumber() {
        // Falls back to an empty string when there is no active number or its description is
        // empty, which leaves the middle label blank.
        String returnNumber = "";

        // Get OneNet number
        OneNetPhoneNumber oneNetNumber = CallsManager.getInstance().getActiveOneNetObjectNumber();
        if (oneNetNumber != null) {
            // The description is built from the active number using the activity as context.
            final String number = oneNetNumber.getValueDescription(mActivity);

            if (!TextUtils.isEmpty(number)) {
                returnNumber = number;
            }
        }
        return returnNumber;
    }

    /**
     * Setup UI components
     */
    private void setupUIComponents() {
        // Setup action bar
        setupActionBar();

        // Setup list view
        setupListView();
    }

    /**
     * Setup action bar
     */
    private void setupActionBar() {
        this.mActionBar = (ActionBar) mView.findViewById(R.id.ab_top_actionbar);
        // If the layout has no action bar, none of the buttons, including Done, are created.
        if (this.mActionBar != null) {
            // Hide the default action bar elements
            this.mActionBar.setDisplayShowHomeEnabled(false);
            this.mActionBar.setDisplayShowBackEnabled(false);
            this.mActionBar.setDisplayShowTitleEnabled(false);
            this.mActionBar.setDisplayShowSubtitleEnabled(false);
            this.mActionBar.setDisplayShowTitleIconEnabled(false);

            // Cancel action
            this.mActionBar.addActionButtonLeft(new ITextAction() {
                @Override
                public void performAction(final View view) {
                    // Finish activity with transition
                    mActivity.finish();
                    // Enter animation 0 and a slide-out exit animation; it is set right after
                    // finish so it applies to this activity's exit.
                    mActivity.overridePendingTransition(0, R.anim.calls_number_choose_out_from_top);
                }

                @Override
                public int getDrawable() {
                    return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
                }

                @Override
                public String getActionText() {
                    return getString(R.string.dialog_cancel);
                }
            });

            // Done action
            this.mActionBar.addActionButton(new ITextAction() {
                @Override
                public void performAction(final View view) {

                    // Set the new number
                    if (mSelectedNumber != null) {
                        CallsManager.getInstance().setActiveOneNetNumber(mSelectedNumber);
                    }

                    // Finish activity with transition
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, R.anim.calls_number_choose_out_from_top);
                }

                @Override
                public int getDrawable() {
                    return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
                }

                @Override
                public String getActionText() {
                    return getString(R.string.done);
                }
            });

            // Current number display
            this.mActionBar.addActionButtonMiddle(mMiddleAction = new ITextAction() {
                @Override
                public void performAction(final View view) {}

                @Override
                public int getDrawable() {
                    return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
                }

                @Override
                public String getActionText() {
                    // Reads the active number each time the text is requested, not once at setup.
                    return getActualNumber();
                }
            });

            // Update button state for middle action
            this.mActionBar.updateActionButtonMiddleState(mMiddleAction, false);
        }
    }

    /**
     * Setup list view
     */
    private void setupListView() {
        // Get list view
        mListView = (ListView) mView.findViewById(R.id.lv_displaying_number);
        if (mListView != null) {
            // Set adapter
            mAdapter = new CallsNumberChoosePhoneAdapter(mActivity, this, mNumbersList);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calls_number_choose_fragment, container, false);
    }

    @Override
    public void onNumberSelected(final OneNetPhoneNumber selectedNum) {
        // The adapter has already moved the selected flag before calling this, so the redraw
        // refreshes every check box from those flags.
        mSelectedNumber = selectedNum;
        mAdapter.notifyDataSetChanged();
    }
}
