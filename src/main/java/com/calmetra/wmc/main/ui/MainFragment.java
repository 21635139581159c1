/*
 * Runs the calls screen: a sliding pane layout with a dialer pane and a child calls-list fragment.
 * setUIComponents finds the views, registers this fragment as the pane listener and sizes the
 * dialer pane. On tablets it also builds the dialer buttons, the number label and spinner, and the
 * FAC shortcut buttons, then creates the calls-list child once. Activity results and external
 * actions for the calls list are forwarded to that child. Actions that arrive before the child
 * exists are held in two pending fields and passed in when it is created, while pane and
 * configuration changes keep the child's slide arrow in step with the pane.
 */
package com.calmetra.wmc.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.CallTypeWrapper;
import com.calmetra.wmc.calls.entities.FAC;
import com.calmetra.wmc.calls.ui.CallsBaseDialerFragment;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * Listens to the number spinner's selections and to the pane's open and close events, so a pane
 * state change refreshes the arrow shown by the calls list.
 */
public class MainFragment extends CallsBaseDialerFragment implements AdapterView.OnItemSelectedListener, WmcSlidingPaneLayout.PanelSlideListener {
    /**
     * Root view, assigned in onActivityCreated. setUIComponents and setupLoginDisplayingNumber
     * read child views through it, so both need that callback to have run first.
     */
    private View mView;
    private FrameLayout mCallsListFrameLayout;
    private ScrollView mCallDialerScrollView;
    /**
     * Created at most once in setUIComponents, which checks it for null before creating. While it
     * is null, handleExternalActions parks accepted actions in the pending fields below.
     */
    private CallsListFragment mCallsListFragment;
    private WmcSlidingPaneLayout mSlidingPaneLayout;

    /**
     * Assigned by setUIButtons and returned by the getters at the end of the class; they stay null
     * until setUIButtons has run.
     */
    private View mBtAddContact, mBtNewMessage, mBtCall;
    /**
     * Arrow icon beside the number spinner, looked up at the end of setUIComponents and returned
     * by getAClisDropDownView.
     */
    private View mAClisArrow;

    private ViewGroup llFACButton;

    /**
     * Set only by handleExternalActions while the child list does not exist. setUIComponents uses
     * the pair only when the action is non-empty and the extras are non-null, and clears both
     * afterwards so the action is not replayed.
     */
    private String pendingCallsListAction;
    private Bundle pendingCallsListExtra;

    /**
     * Fills the identification fields the base class declares. The fragment has no context of its
     * own during construction, so the tab label is read through the application context, and
     * REF_ID takes the tablet or phone attribute.
     */
    public MainFragment() {
        MODULE_NAME = "Main";
        TAG = "MainFragment";

        if (!ControlManager.getInstance().isTablet()) {
            REF_ID = AbstractFragActivity.getAttributeId(R.attr.tabCallDialer);
        } else {
            REF_ID = AbstractFragActivity.getAttributeId(R.attr.tabCallDialerTablet);
        }
        NAME = WmcApplication.getContext().getString(R.string.tab_calls);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Allows the incoming-call notification to show again once this screen leaves the
        // foreground.
        CustomNotificationManager.getInstante().setAllowShowNewIncommingCallNotification(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Assigned before the super call so mView is already set for any code that the super call
        // reaches.
        mView = getView();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onDestroyView() {
        // Drops the view references and detaches the slide listener so the destroyed pane cannot
        // call back into this fragment. updateSlideArrow and the setup helpers check these fields
        // for null. mCallsListFragment is left as is.
        super.onDestroyView();
        mCallsListFrameLayout = null;
        if (mSlidingPaneLayout != null) {
            mSlidingPaneLayout.setPanelSlideListener(null);
            mSlidingPaneLayout = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Main fragment, onActivityResult request code: " + requestCode);
        // Audio recorder results are passed to the child only when the result is RESULT_OK. The
        // child is found by the class-name tag it was added under in setUIComponents.
        if (requestCode == Values.REQUEST_CODE_AUDIO_RECORDER && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request code for audio recorder... redirect result...");
            // bubble down to CallsListFragment to be handled
            FragmentManager fm = getChildFragmentManager();
            if (fm != null) {
                Fragment f = fm.findFragmentByTag(CallsListFragment.class.getName());
                if (f != null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "redirect result to calls list fragment...");
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        // transfer handler
        if (requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_ADD_TO_CONFERENCE ||
                requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_GO_TO_PRIVATE_CONFERENCE ||
                requestCode == Values.REQUEST_CODE_PICK_CONTACT_REMOVE_CONFERENCE ||
                requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER ||
                requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER ||
                requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER_SELECTED_NUMBERS ||
                requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER_FROM_INCOMING) {
            // Contact picks for the conference and transfer flows reach the child only on
            // RESULT_OK, so cancelled picks are dropped here.
            if (resultCode == Activity.RESULT_OK) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request code for call transfer contact... redirect result...");
                // bubble down to CallsListFragment to be handled
                FragmentManager fm = getChildFragmentManager();
                if (fm != null) {
                    Fragment f = fm.findFragmentByTag(CallsListFragment.class.getName());
                    if (f != null) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "redirect result to calls list fragment...");
                        f.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width depends on orientation, and a new width can change whether the pane slides, so
        // the arrow is refreshed after resizing.
        setupDialerPaneWidth(newConfig);
        updateSlideArrow();
    }

    /**
     * Landscape gives the dialer pane a fixed pixel width taken from a dimension resource, and
     * portrait makes it fill the parent. For any other orientation value the current width is kept
     * and the params are re-applied unchanged. Returns early without a scroll view, configuration
     * or layout params.
     */
    private void setupDialerPaneWidth(Configuration newConfig) {
        if (mCallDialerScrollView == null || newConfig == null)
            return;

        WmcSlidingPaneLayout.LayoutParams lp = (WmcSlidingPaneLayout.LayoutParams) mCallDialerScrollView.getLayoutParams();
        if (lp == null)
            return;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = (int) getResources().getDimension(R.dimen.onenet_my_calls_dialer_portrait_height);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mCallDialerScrollView.setLayoutParams(lp);
    }

    /**
     * Setup UI Components that are present at UI (SlidingPane, Dialer, History
     * list, etc..)
     *
     * @param openSlidePane
     */
    @Override
    protected void setUIComponents(boolean openSlidePane) {
        // Returns before the view exists or after the fragment is detached, since every lookup and
        // resource read below needs both.
        if (getActivity() == null || getView() == null)
            return;

        // Either view may be null if the layout lacks the id; the helpers called below check
        // mCallDialerScrollView before using it.
        mCallsListFrameLayout = (FrameLayout) mView.findViewById(R.id.fl_calls_list);
        mCallDialerScrollView = (ScrollView) mView.findViewById(R.id.fl_call_dialer);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setupUIComponents");
        // sliding pane layout
        mSlidingPaneLayout = (WmcSlidingPaneLayout) getView().findViewById(R.id.sliding);
        if (mSlidingPaneLayout != null) {
            // A color value of 0 is fully transparent, so neither pane is tinted while it slides.
            mSlidingPaneLayout.setCoveredFadeColor(0);
            mSlidingPaneLayout.setSliderFadeColor(0);
            mSlidingPaneLayout.setPanelSlideListener(this);
            ViewTreeObserver vtObs = mSlidingPaneLayout.getViewTreeObserver();
            // isSlideable and isOpen only hold real values after measurement, so the arrow is
            // updated on the first global layout. The listener then removes itself so it runs
            // once. Below API 16 only the older removal method exists.
            vtObs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < 16) {
                        mSlidingPaneLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mSlidingPaneLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongloballayoutlistener update arrow");
                    updateSlideArrow();
                }
            });
            // Opens the pane at once when the caller asks for it, before the first layout pass.
            if (openSlidePane) {
                mSlidingPaneLayout.openPane();
            }
        }

        // These three steps need mCallDialerScrollView, which was looked up above, and each
        // returns early if it is null.
        setupDialerPaneMargin();

        setupMyProfilePhoto();

        setupDialerPaneWidth(getResources().getConfiguration());

        // Tablet-only dialer setup: the key grid is adapted in landscape, then the action buttons,
        // the logged-in number, the number spinner and the FAC buttons are set up.
        if (ControlManager.getInstance().isTablet()) {
            boolean shouldAdaptUI = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            setUIDialer(mView.findViewById(R.id.fl_dialer_layout), shouldAdaptUI);
            setUIButtons(mView.findViewById(R.id.fl_dialer_layout));
            setupLoginDisplayingNumber();
            setupCalldisplayingNumber();
            setupFAC();
        }

        // Runs only while the container exists and no child has been created. For example, a
        // go-to-my-calls action that arrived before the view existed is used here to build the
        // child, and the pending fields are then cleared. Without a pending action the child gets
        // an empty Intent.
        if (mCallsListFrameLayout != null && mCallsListFragment == null) {
            if (ControlManager.getInstance().isTablet()) {
                boolean shouldAdaptUI = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                setUIDialer(mView.findViewById(R.id.fl_dialer_layout), shouldAdaptUI);
                setUIButtons(mView.findViewById(R.id.fl_dialer_layout));
                setupCalldisplayingNumber();
            }

            if (mCallsListFrameLayout != null && mCallsListFragment == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "creating callslist fragment, pendingAction: " + pendingCallsListAction + " pendingExtras: " + pendingCallsListExtra);
                if (!TextUtils.isEmpty(pendingCallsListAction) && pendingCallsListExtra != null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "instantiating callslistfragment with pending extras...");
                    mCallsListFragment = CallsListFragment.newInstance(pendingCallsListAction, pendingCallsListExtra);
                    pendingCallsListAction = null;
                    pendingCallsListExtra = null;
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "instantiating callslistfragment...");
                    mCallsListFragment = CallsListFragment.newInstance(new Intent());
                }
                // The class-name tag lets onActivityResult and updateSlideArrow find the child
                // later. executePendingTransactions applies the commit at once, so the child is
                // attached before this method returns.
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.fl_calls_list, mCallsListFragment, CallsListFragment.class.getName()).commit();
                getChildFragmentManager().executePendingTransactions();
            }
        }

        // initialize arrow
        View view = getView();
        if (view != null) {
            // Kept only for getAClisDropDownView; the spinner setup looks up the same icon itself.
            mAClisArrow = view.findViewById(R.id.iv_arrow_icon);
        }
        
    }

    /**
     * Builds one button per FAC entry of type FAC and skips other types, whose inflated views are
     * discarded. A click starts a voice call to the entry's code only when the code is a valid
     * number; otherwise it only logs. On tablets the click first switches the list to the MY_CALLS
     * page and closes the pane.
     */
    private void setupFAC() {
        LayoutInflater mInflater = getActivity().getLayoutInflater();

        View v;
        // get the FAC buttons wrapper and clear
        llFACButton = (ViewGroup) getView().findViewById(R.id.ll_fac_buttons);
        if (llFACButton != null) {
            // The wrapper is cleared first so running this setup again does not add duplicate
            // buttons.
            llFACButton.removeAllViews();
            // get the list of FAC buttons to be added
            final ArrayList<FAC> mFacs = CallsManager.getInstance().getFAC();
            // add all FAC buttons if available
            if (mFacs != null) {
                for (final FAC fac : mFacs) {
                    // get view from layout
                    v = mInflater.inflate(R.layout.fac_grid_item, llFACButton, false);
                    if (v == null)
                        continue;
                    if (fac.getType() == FAC.FACType.FAC) {
                        // setup icon and description
                        ImageView iv = (ImageView) v.findViewById(R.id.iv_fac_icon);
                        TextView tv = (TextView) v.findViewById(R.id.tv_fac_desciption);

                        if (iv != null) {
                            iv.setImageResource(fac.getFACIcon());
                        }

                        if (tv != null) {
                            tv.setText(fac.getFeatureDescription());
                        }
                        // start a voice call to the FAC code
                        v.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "code: " + fac.getFacCode() + " desc: " + fac.getFeatureDescription() + fac.getFacCode());

                                // mCallsListFragment is read when the button is clicked, not when
                                // the listener is created, so by then it normally refers to the
                                // child made in setUIComponents.
                                if (PhoneNumberUtils.isValidNumber(fac.getFacCode())) {
                                    if (ControlManager.getInstance().isTablet()) {
                                        mCallsListFragment.setDisplayPage(CallsListFragment.CallListPageType.MY_CALLS);
                                        closePane();
                                    }
                                    CallUtils.ChatUtils.startCallFromChat(CallTypeWrapper.CALLTYPE_VOICE, new URI(fac.getFacCode()), getActivity(), 0);
                                } else {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "invalid number: " + fac.getFacCode() + " impossible to call...");
                                }
                            }
                        });

                        llFACButton.addView(v);
                    }

                }
            }
        }
    }

    /**
     * Passes the pane's current slideable and open state to the child list, which draws the arrow.
     * Does nothing when the pane reference is cleared, the fragment is detached or the child is
     * not found under its tag.
     */
    private void updateSlideArrow() {
        if (mSlidingPaneLayout != null && getActivity() != null) {
            Fragment f = getChildFragmentManager().findFragmentByTag(CallsListFragment.class.getName());
            if (f != null && f instanceof CallsListFragment) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updating slide arrow");
                CallsListFragment callsList = (CallsListFragment) f;
                callsList.updateSlideArrow(mSlidingPaneLayout.isSlideable(), mSlidingPaneLayout.isOpen());
            }
        }
    }

    /**
     * Setup click behaviours for UI Buttons
     */
    protected void setUIButtons(View container) {

        mBtNewMessage = container.findViewById(R.id.iv_dialer_button_new_message);
        if (mBtNewMessage != null) {
            mBtNewMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each dialer action validates the typed number held in the inherited
                    // mCurrentPhoneNumber at click time, and shows a short toast instead when the
                    // number is not valid.
                    if (PhoneNumberUtils.isValidNumber(mCurrentPhoneNumber)) {
                        startActivity(IntentCreator.Chat.openChat(getActivity(), new URI(mCurrentPhoneNumber)));
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.contacts_invalid_phone_number_action_cannot_be_started), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // The message button is shown only when the module flag is on and a SIM card is present.
        // In the other case the else branch below makes it INVISIBLE, which overrides this GONE.
        if (!ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_dialer_start_chat") || !ControlManager.getInstance().hasSimCard()) {
            mBtNewMessage.setVisibility(View.GONE);
        }

        mBtAddContact = container.findViewById(R.id.iv_dialer_button_add_contact);
        if (mBtAddContact != null) {
            mBtAddContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneNumberUtils.isValidNumber(mCurrentPhoneNumber)) {
                        ContactUtils.showEditContact(getActivity(), IntentCreator.Contacts.addOrEditContact(getActivity(), mCurrentPhoneNumber));
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.contacts_invalid_phone_number_action_cannot_be_started), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // The spacer takes the message button's place: it is hidden when the button is shown and
        // made visible when the button is not.
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_dialer_start_chat") && ControlManager.getInstance().hasSimCard()) {
            View mBtNewMessageSpace = container.findViewById(R.id.iv_dialer_button_new_message_space);
            if (mBtNewMessageSpace != null) {
                mBtNewMessageSpace.setVisibility(View.GONE);
            }
        } else {
            mBtNewMessage.setVisibility(View.INVISIBLE);
            View mBtNewMessageSpace = container.findViewById(R.id.iv_dialer_button_new_message_space);
            if (mBtNewMessageSpace != null) {
                mBtNewMessageSpace.setVisibility(View.VISIBLE);
            }
        }

        mBtCall = container.findViewById(R.id.tv_dialer_button_call);
        if (mBtCall != null) {
            mBtCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneNumberUtils.isValidNumber(mCurrentPhoneNumber)) {
                        CallUtils.CapabilitiesAndActions.startNewCall(mCurrentPhoneNumber, getActivity(), CallDefinitions.CallType.CALLTYPE_VOICE);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.contacts_invalid_phone_number_action_cannot_be_started), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // A tap removes the last digit and a long press clears the whole number. The long-press
        // handler returns true, which consumes the event so no click follows it.
        View btEraser = (ImageView) container.findViewById(R.id.iv_erase_last);
        btEraser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                eraseLastNumber();
            }
        });

        btEraser.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                clearNumber();

                return true;
            }
        });

    }

    /**
     * Setup the logged in oneNetNumbers
     */
    private void setupLoginDisplayingNumber() {
        // Shows the active number's text in the label, and leaves the label unchanged when that
        // text is empty. onItemSelected calls this again after the active number changes.
        if (mView == null)
            return;

        FontTextView myNumber = (FontTextView) mView.findViewById(R.id.fl_dialer_my_number);
        String contact = CallsManager.getInstance().getActiveOneNetObjectNumber().getOneNetNumber().toString();
        if (!TextUtils.isEmpty(contact)) {
            myNumber.setText(contact);
        }
    }

    /**
     * Setup the oneNetNumbers displayed at spinner
     */
    private void setupCalldisplayingNumber() {
        // Fills the spinner with one string per number and selects the flagged entry. The loop
        // keeps the last flagged index, so [A, B flagged, C] selects 1, and with no flagged entry
        // the index stays 0. An empty or null list hides the container and leaves the spinner with
        // an empty adapter. The arrow icon opens the spinner through performClick.
        RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.call_display_number);
        final Spinner spinner = (Spinner) getView().findViewById(R.id.rl_call_display_number);
        final ImageView arrow = (ImageView) getView().findViewById(R.id.iv_arrow_icon);
        if (spinner != null) {
            int selectedIndex = 0;
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.onenet_white_call_dialer_spinner);
            ArrayList<OneNetPhoneNumber> numbers = CallsManager.getInstance().getOneNetNumbers();

            if (numbers == null || numbers.isEmpty()) {
                rl.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < numbers.size(); i++) {
                    OneNetPhoneNumber number = numbers.get(i);
                    adapter.add(number.getOneNetNumber().toString());

                    if (number.isSelected()) {
                        selectedIndex = i;
                    }
                }
            }
            spinner.setAdapter(adapter);
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    spinner.performClick();
                }
            });
            spinner.setSelection(selectedIndex);
            spinner.setOnItemSelectedListener(this);
        }
    }

    /**
     * Setup my profile photo
     */
    private void setupMyProfilePhoto() {
        if (mCallDialerScrollView == null)
            return;

        // Uses the profile's own photo when it exists. With no profile or no photo,
        // ContactUtils.loadVolatilePhoto fills the image instead.
        ImageView iv = (ImageView) mCallDialerScrollView.findViewById(R.id.fl_dialer_my_photo);
        if (iv != null) {
            if (MyProfileManager.getInstance().getProfile() != null) {
                Bitmap photo = MyProfileManager.getInstance().getProfile().getPhoto();
                if (photo == null) {
                    ContactUtils.loadVolatilePhoto(iv);
                } else {
                    iv.setImageBitmap(photo);
                }

            } else {
                ContactUtils.loadVolatilePhoto(iv);
            }
        }
    }

    private void setupDialerPaneMargin() {
        if (mCallDialerScrollView == null)
            return;

        WmcSlidingPaneLayout.LayoutParams lp = (WmcSlidingPaneLayout.LayoutParams) mCallDialerScrollView.getLayoutParams();
        // The right margin is the tabs width plus the dialer margin, both truncated to whole
        // pixels one at a time. For example, 120.5 px and 24.75 px give 120 + 24 = 144.
        lp.rightMargin = (int) getResources().getDimension(R.dimen.onenet_my_calls_scroll_view_tabs_width) + (int) getResources().getDimension(R.dimen.onenet_my_calls_dialer_margin_right);
        mCallDialerScrollView.setLayoutParams(lp);
    }

    /**
     * Remove digit to current phone number
     */
    private void eraseLastNumber() {
        // Shortens the displayed text by one character, so "12345" becomes "1234", then scrolls to
        // keep the end of the number visible. Nothing happens on an empty number.
        if (mCurrentPhoneNumber.length() > 0) {
            mPhoneNumber.setText(mCurrentPhoneNumber.substring(0, mCurrentPhoneNumber.length() - 1));
            scrollToEnd();
        }
    }

    /**
     * Clean the current number
     */
    private void clearNumber() {
        mPhoneNumber.setText("");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The list is fetched again and the position is checked against its current size before
        // the entry becomes the active number. The logged-in label is then refreshed to match.
        ArrayList<OneNetPhoneNumber> numbers = CallsManager.getInstance().getOneNetNumbers();

        if (numbers != null && position > -1 && position < numbers.size()) {
            OneNetPhoneNumber number = numbers.get(position);
            CallsManager.getInstance().setActiveOneNetNumber(number);

            setupLoginDisplayingNumber();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

    @Override
    public void handleExternalActions(String action, Bundle data) {
        // Forwards the action to the child when it exists. Otherwise only the
        // start-call-from-dialer and go-to-my-calls actions are stored for the next creation. A
        // later action overwrites an earlier stored one, and any other action is dropped.
        super.handleExternalActions(action, data);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "handleExternalActions action: " + action);

        if (mCallsListFragment != null) {
            mCallsListFragment.handleExternalActions(action, data);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "CallsListFragment is NULL passing extras on next creation");
            // set the pending extras that would be forwarded on next creation
            if (TextUtils.equals("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER", action)) {
                pendingCallsListExtra = data;
                pendingCallsListAction = action;
            } else if (TextUtils.equals("pt.vodafone.ephoneonenet.intent.extra.ACTION_GO_TO_MY_CALLS", action)) {
                pendingCallsListExtra = data;
                pendingCallsListAction = action;
            }
        }
    }

    /**
     * Close slide pane
     */
    public void closePane() {
        // Closes the pane only if it is open; all other cases, including a missing pane, are only
        // logged.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "close pane");
        if (mSlidingPaneLayout != null) {
            boolean isOpen = mSlidingPaneLayout.isOpen();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "isOpen: " + isOpen);
            if (isOpen) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "closing panel...");
                mSlidingPaneLayout.closePane();
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "panel already close...");
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sliding pane is null");
        }
    }

    public boolean isSlideable() {
        // Reports true when no pane exists, so callers treat a missing pane as slideable.
        return (mSlidingPaneLayout != null) ? mSlidingPaneLayout.isSlideable() : true;
    }

    @Override
    public void onPanelClosed(View panel) {
        // Open and close both change the arrow direction, so both events refresh it.
        updateSlideArrow();
    }

    @Override
    public void onPanelOpened(View panel) {
        updateSlideArrow();
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // do nothing
    }

    /**
     * Flips the pane between open and closed based on its current state, and does nothing when the
     * pane reference is cleared.
     */
    public void togglePane() {
        if (mSlidingPaneLayout != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "togglePane...");
            if (mSlidingPaneLayout.isOpen()) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "pane isOpen closing...");
                mSlidingPaneLayout.closePane();
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "pane isClosed opening...");
                mSlidingPaneLayout.openPane();
            }

        }
    }

    /**
     * Returns null until setUIComponents has looked up the arrow.
     */
    public View getAClisDropDownView() {
        return mAClisArrow;
    }

    public View getAddContactView() {
        return mBtAddContact;
    }

    public View getSendMessageView() {
        return mBtNewMessage;
    }

    /**
     * Looks up the fourth dialer key on every call, so it needs the fragment's view to exist.
     */
    public View getDialerView() {
        return getView().findViewById(R.id.iv_key_four);
    }
}
