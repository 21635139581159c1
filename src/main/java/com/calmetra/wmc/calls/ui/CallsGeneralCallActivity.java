/*
 * Runs the in-call screen that concrete call activities build on, keeping a portrait ("Vertical")
 * and a landscape ("Horizontal") copy of every control in step and leaving empty SubClass hooks
 * for subclasses to extend. onCreate reads screen sizes and the "Calls" module settings; a
 * subclass then calls onCreateProcessing, which resolves theme resources, builds the slide
 * animations from those sizes, looks up views and starts the controller timer. The timer's
 * timerChanged ticks update the duration label and slide the controls away after HIDE_DELAY ticks
 * without a click. mCurrentState and mLastState decide which container (call, dialer or content
 * share) is visible, and peer capabilities decide which share buttons are enabled.
 */
package com.calmetra.wmc.calls.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.controllers.ICallsControllerCallback;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.contentshare.cb.ICallContentShareCallback;
import com.calmetra.wmc.contentshare.ui.CallsContentShareFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * General call screen
 */
@SuppressLint("Registered")
public class CallsGeneralCallActivity extends AbstractFragActivity
        implements IContactsControllerCallback, ICallContentShareCallback, ICallsControllerCallback {

    /**
     * Length of every slide-out animation in milliseconds, as TranslateAnimation.setDuration
     * expects.
     */
    protected static final int ANIMATION_DURATION = 1000;
    /**
     * Auto-hide delay, in the units of the value passed to timerChanged. Controls hide once more
     * than this many units have passed since the last click: with a click at 10, nothing happens
     * at 12, and the hide starts at 13.
     */
    protected static final int HIDE_DELAY = 2;
    /**
     * Internal variables
     */
    protected boolean mDialerFragmentAttached = false;
    /**
     * Set once the content share fragment has been added, so later calls to
     * initializeContentShareFragment do not add a second copy to the container.
     */
    protected boolean mContentShareFragmentAttached = false;
    /**
     * The state shown before the current one. toggleDialer and cancelContentShare use it to return
     * to the view that was open before the dialer or the content share.
     */
    protected CurrentVisibleState mLastState = CurrentVisibleState.NONE;
    /**
     * The visible state that switchFragments renders. It starts as NONE, and the first
     * switchFragments call replaces it with VIDEO_CALL or VOICE_CALL according to
     * mCurrentCallState.
     */
    protected CurrentVisibleState mCurrentState = CurrentVisibleState.NONE;
    /**
     * Drawable ids stay -1 until setResourceIds resolves them from the theme, so setSpeaker or
     * setMute must not run before that.
     */
    protected int mMuteResourceId = -1;
    protected int mUnmuteResourceId = -1;
    protected int mSpeakerOnResourceId = -1;
    protected int mSpeakerOffResourceId = -1;
    protected int mPressedColorResourceId = -1;
    protected int mUnpressedColorResourceId = -1;
    /**
     * Backgrounds used by updateRCSActionState: the "pressed" one marks a share or chat button as
     * unavailable, not as held down.
     */
    protected int mPressedBackgroundColorResourceId;
    protected int mUnpressedBackgroundColorResourceId;
    /**
     * Icon pairs for the chat and share buttons, chosen by updateRCSActionState from the
     * availability it is given.
     */
    protected int mChatAvailable = -1;
    protected int mChatUnavailable = -1;
    protected int mLocationShareAvailable = -1;
    protected int mLocationShareUnavailable = -1;
    protected int mVideoShareAvailable = -1;
    protected int mVideoShareUnavailable = -1;
    protected int mImageShareAvailable = -1;
    protected int mImageShareUnavailable = -1;
    /**
     * Signal icons: the plain ids go to the portrait image and the Rotated ids go to the landscape
     * image.
     */
    protected int mSignalQualityBadResourceId = -1;
    protected int mSignalQualityAverageResourceId = -1;
    protected int mSignalQualityGoodResourceId = -1;
    protected int mSignalQualityBadResourceRotatedId = -1;
    protected int mSignalQualityAverageResourceRotatedId = -1;
    protected int mSignalQualityGoodResourceRotatedId = -1;
    /**
     * Despite the ResourceId suffix, these three hold the colour values returned by getColor,
     * which setSignalUI passes directly to setTextColor.
     */
    protected int mSignalQualityGoodTextColorResourceId = -1;
    protected int mSignalQualityAverageTextColorResourceId = -1;
    protected int mSignalQualityBadTextColorResourceId = -1;
    /**
     * Availability reported by the peer's capabilities. onCapabilitiesUpdate sets these, and the
     * click handlers check them again before acting.
     */
    protected boolean mOpenChatAvailable = false;
    protected boolean mShareVideoAvailable = false;
    protected boolean mShareLocationAvailable = false;
    protected boolean mShareImageAvailable = false;
    /**
     * Used as the slide distance, so the bottom bar moves a whole screen height down and the
     * landscape actions move a whole screen width right.
     */
    protected int mScreenHeight;  //px
    protected int mScreenWidth;  //px
    /**
     * True while a top or left hide animation is running. Most click handlers ignore taps during
     * that time.
     */
    protected boolean mHidingTabs = false;
    /**
     * True once the hide animations have finished. showTabs methods reset it, and
     * processLastClickTime will not start another hide while it is set.
     */
    protected boolean mHiddenTabs = false;
    /**
     * Timer value of the last tap or state switch; processLastClickTime measures the auto-hide
     * delay from it.
     */
    protected int mLastClickTime;
    /**
     * Stored as a negative pixel count (see onCreate) so it can be used directly as a translation
     * toward the top or left.
     */
    protected int mFullTopBarHeight; //px
    protected int mActionsTopBarHeight; //px
    protected int mFullBottomBarVoiceHeight; //px
    /**
     * Ensures the automatic switch to loudspeaker on entering content share is tried only once per
     * activity, since nothing in this class sets it back to false.
     */
    protected boolean atMostOneLoudspeaker = false;
    /**
     * Share-in-progress flags pushed by the content share fragment's callbacks. processRCSAction
     * uses them to choose between starting a share and showing a conflict dialog.
     */
    protected boolean mHasOutgoingVideoShare = false;
    protected boolean mHasIncomingVideoShare = false;
    protected boolean mHasOutgoingImageShare = false;
    protected boolean mHasLocationShare = false;
    /**
     * Each hide animation object is shared by several views. Its listener changes the tab flags,
     * and hasEnded on it gates the show hooks.
     */
    protected TranslateAnimation mTranslateAnimationHideToTopVertical;
    protected TranslateAnimation mTranslateAnimationHideToLeft;
    protected TranslateAnimation mTranslateAnimationHideToRight;
    protected TranslateAnimation mTranslateAnimationHideToBottom;
    /**
     * Dialer margins in pixels for video and voice layouts. They are read in onCreate for
     * subclasses to apply.
     */
    protected int mDialerMarginsVideo; //px
    protected int mDialerMargins; //px
    /**
     * One of the Configuration.ORIENTATION_ values. It decides whether the Vertical or Horizontal
     * controls are shown and hidden.
     */
    protected int mCurrentScreenOrientation;
    /**
     * Derived from mCallLastState in onCreateProcessing. The switch statements use it to decide
     * whether voice-only top buttons are shown.
     */
    protected CurrentCallState mCurrentCallState;
    /**
     * Last timer value accepted by timerChanged. It feeds both the duration label and the
     * auto-hide countdown.
     */
    protected int mCurrentTime;
    /**
     * Kept current by HeadsetConnectionReceiver. Automatic speaker switches are skipped while it
     * is true.
     */
    protected boolean mHeadsetConnected = false;
    /**
     * When set, the next headset broadcast makes one automatic speaker toggle attempt and then
     * clears the flag.
     */
    protected boolean mHeadsetConnectTaskPending = false;
    protected HeadsetConnectionReceiver mHeadsetReceiver = null;
    /**
     * timerChanged only advances the clock while this equals MEDIASTATUS_ACTIVE, so any other
     * value freezes the displayed duration and the auto-hide.
     */
    protected Call.MediaStatus mLastAudioStatus = Call.MediaStatus.MEDIASTATUS_ACTIVE;
    /**
     * While true, the share buttons are shown unavailable whenever their state is recomputed.
     */
    protected boolean mCallOnHold = false;
    /**
     * Passed to the content share fragment. With CALL_VOICE, TECH_VOIP is the only case in which
     * switchFragments adjusts the dialer button and the top buttons.
     */
    protected Call.Tech mCallTech = Call.Tech.TECH_UNKNOWN;
    /**
     * Set by establishedCall. Until then the duration labels read "connecting" and timer ticks are
     * ignored.
     */
    protected boolean mCallEstablished;
    /**
     * Dialog created in onCreateProcessing; dimScreen shows it and showScreen cancels it.
     */
    protected Dialog mCustomDialogDimScreen;
    /**
     * Content Share Variables
     */
    protected boolean mImageShareEnabled;
    /**
     * Feature switches read once in onCreate from the "Calls" module. A disabled feature has its
     * button and divider removed from both layouts.
     */
    protected boolean mVideoShareEnabled;
    protected boolean mLocationShareEnabled;
    /**
     * When true, chat counts as available whatever the peer's capabilities say.
     */
    protected boolean mOncallChatAllwaysEnable;
    protected boolean mOncallChatEnabled;
    /**
     * UI Components
     */
    protected ImageView mSwitchCameraVertical;
    /**
     * Each control is looked up for both orientations, and a lookup may return null when the
     * current layout lacks it, which is why most updates check each view separately.
     */
    protected ImageView mSwitchCameraHorizontal;
    protected ImageView mSwitchCameraVerticalDivider;
    protected ImageView mSwitchCameraHorizontalDivider;
    protected ImageView mToggleSpeakerVertical;
    protected ImageView mToggleSpeakerHorizontal;
    protected ImageView mDialerVertical;
    protected ImageView mDialerHorizontal;
    protected ImageView mOpenChatVertical;
    protected ImageView mOpenChatHorizontal;
    protected ImageView mShareImageVertical;
    protected ImageView mShareImageHorizontal;
    protected ImageView mShareLocationVertical;
    protected ImageView mShareLocationHorizontal;
    protected ImageView mShareVideoVertical;
    protected ImageView mShareVideoHorizontal;
    protected ImageView mToggleMuteVertical;
    protected ImageView mToggleMuteHorizontal;
    protected ImageView mContactPictureVertical;
    protected ImageView mContactPictureHorizontal;
    protected ImageView mSignalStrengthImageVertical;
    protected ImageView mSignalStrengthImageHorizontal;
    protected TextView mDisplayNameVertical;
    protected TextView mDisplayNameHorizontal;
    protected TextView mCallDurationVertical;
    protected TextView mCallDurationHorizontal;
    protected TextView mSignalStrengthTextVertical;
    protected TextView mSignalStrengthTextHorizontal;
    protected RelativeLayout mCallInfoVertical;
    protected RelativeLayout mCallInfoHorizontal;
    protected RelativeLayout mLeftShadowHorizontal;
    protected LinearLayout mCallActionsVertical;
    protected LinearLayout mTopButtonsVerticalAll;
    protected LinearLayout mCallActionsHorizontal;
    protected LinearLayout mTopButtonsHorizontal;
    /**
     * Controllers
     */
    protected ContactsController mContactsController;
    /**
     * Not created here. A subclass must assign it before onCreateProcessing, which calls
     * startTimer on it; onResume and onDestroy do nothing with it while it is null.
     */
    protected CallsController mCallsController;
    /**
     * Containers
     */
    protected FrameLayout mCallDialerFrameLayout;
    /**
     * Containers for the dialer and content share fragments. Tapping either one counts as a screen
     * tap.
     */
    protected FrameLayout mCallContentShareLayout;

    /**
     * Both fragments are created lazily by their initialize methods and set to null in onDestroy.
     */
    protected CallsOngoingCallDialerFragment mDialerFragment;
    protected CallsContentShareFragment mContentShareFragment;
    /**
     * Whether signal strength is displayed at all. When false, setSignalUI does nothing and both
     * signal views are removed.
     */
    private boolean mStrengthVisible;
    /**
     * The call this screen shows. It must be set before onCreateProcessing and onResume, which
     * read its type and peer.
     */
    protected WmcCall mCallLastState;

    /**
     * Sets up the call state, dim dialog, headset receiver, resources, animations and UI
     *
     * @param callUri Call URI
     */
    protected void onCreateProcessing(URI callUri) {
        // Reads mCallLastState, so the subclass must have set it before calling this method.
        mCurrentCallState = CallUtils.GeneralUtils.getCallType(mCallLastState);

        // Created once here and reused by dimScreen and showScreen for the rest of the activity's
        // life.
        mCustomDialogDimScreen = CallUtils.GeneralUtils.createDimScreen(this);

        // Register broadcast receiver to know when the headset has
        // something connected to it and then update the UI accordingly.
        mHeadsetReceiver = new HeadsetConnectionReceiver();
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current headset
        // state right after registering and mHeadsetConnected is correct from the start. onDestroy
        // unregisters it.
        registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // Order matters. Resource ids come first because setAllUIComponents calls setSpeaker and
        // updateRCSActionState, which read them. The animations need the sizes from onCreate.
        // Views are looked up before the timer starts, so the first tick finds the duration
        // labels.
        setResourceIds();
        createSlideAnimationsVertical();
        createSlideAnimationsHorizontal();
        setAllUIComponents();
        // From here the controller calls timerChanged; before establishedCall those calls are
        // ignored.
        mCallsController.startTimer();
    }

    /**
     * Reads screen dimensions, bar sizes and the calls module settings
     *
     * @param savedInstanceState Bundle with information needed to activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent screen off during a call
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get screen height and width
        int[] dimensions;
        // The array holds width at index 0 and height at index 1, as the two assignments below
        // read it.
        dimensions = Utils.getDisplayDimensions(this);
        mScreenHeight = dimensions[1];
        mScreenWidth = dimensions[0];

        // Get top and bottom bars' heights
        mFullTopBarHeight = getResources().getDimensionPixelSize(R.dimen.calls_top_tabs_sum_size) * -1;
        // Both top bar heights are negated: a 120 px bar becomes -120, which as a translation
        // delta moves a view up in portrait or left in landscape by its own bar height.
        mActionsTopBarHeight = getResources().getDimensionPixelSize(R.dimen.calls_top_tab_contact_info) * -1;
        mFullBottomBarVoiceHeight = getResources().getDimensionPixelSize(R.dimen.calls_bottom_tabs_sum_size);

        // Margins to the Dialer according to the current layout
        mDialerMargins = getResources().getDimensionPixelSize(R.dimen.calls_dialer_margins_voice);
        // Pixel margins for the dialer in voice and video layouts; this class stores them without
        // applying them.
        mDialerMarginsVideo = getResources().getDimensionPixelSize(R.dimen.calls_dialer_margins_video);

        // Current layout orientation
        mCurrentScreenOrientation = getResources().getConfiguration().orientation;

        // Initializing controllers
        mContactsController = new ContactsController(this);

        // Parameterization values
        mOncallChatAllwaysEnable = ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_oncall_chat_allways_available");
        // Each switch is read only here, so a change in the module settings takes effect only when
        // the activity is created again.
        mOncallChatEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_oncall_chat");
        mImageShareEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_image_share");
        mVideoShareEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_video_share");
        mLocationShareEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_location_share");
        mStrengthVisible = ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_show_signal_strength");
    }

    /**
     * Resume call
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A subclass that has not yet created the controller skips resuming. resume also receives
        // whether signal strength is shown.
        if (mCallsController != null) {
            mCallsController.resume(true, mStrengthVisible);
            if (!mCallEstablished) {
                // A call that connected before this screen opened is established at once
                mCallsController.verifyInitialCallState(mCallLastState.getPeer());
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onPause() {
        // Pauses the contacts controller created in onCreate before the platform pause.
        mContactsController.pause();
        super.onPause();
    }

    /**
     * Stops the call timer and releases the controller, dim dialog and headset receiver
     */
    @Override
    protected void onDestroy() {
        // Fragment references are dropped first, so no later call reuses a fragment from a
        // destroyed activity.
        mDialerFragment = null;
        mContentShareFragment = null;
        if (mCallsController != null) {
            // The timer is stopped before the controller is destroyed, so timerChanged is not
            // called while teardown runs.
            mCallsController.stopTimer();
            mCallsController.destroy();
        }
        // The dialog is dismissed only if it is showing, which prevents a leaked window when the
        // activity goes away with the screen dimmed.
        if (mCustomDialogDimScreen != null && mCustomDialogDimScreen.isShowing()) {
            mCustomDialogDimScreen.dismiss();
            mCustomDialogDimScreen = null;
        }
        if (mHeadsetReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The exception is logged so the rest of onDestroy still runs.
            try {
                unregisterReceiver(mHeadsetReceiver);
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not unregister receiver: " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    // CALL VOICE OPTIONS

    /**
     * Dials a DTMF tone
     */
    public void dialDTMFTone(String number) {
    }

    // RCSE

    /**
     * Process RCS contentShareType
     *
     * @param contentShareType RCS content contentShareType
     */
    protected void processRCSAction(ContentShareUtils.ContentShareType contentShareType) {
        // Each share type is checked against shares already running. An image share waits for
        // confirmation if an outgoing video share is active, a location share if any video share
        // is active, and a video share if a location share is active. In those cases the
        // fragment's conflict dialog is shown instead. The fragment must already exist, because
        // mContentShareFragment is not checked for null.
        switch (contentShareType) {
            case IMAGE:
                if (mHasOutgoingVideoShare) {
                    mContentShareFragment.showCameraConcurrentDialog(ContentShareUtils.ContentShareType.IMAGE);
                } else {
                    mContentShareFragment.showImageShareDialog();
                }
                break;
            case LOCATION:
                if (mHasOutgoingVideoShare || mHasIncomingVideoShare) {
                    mContentShareFragment.showCameraConcurrentDialog(ContentShareUtils.ContentShareType.LOCATION);
                } else {
                    mContentShareFragment.createLocationShare();
                }
                break;
            case VIDEO:
                if (mHasLocationShare) {
                    mContentShareFragment.showLocationConcurrentDialog();
                } else {
                    mContentShareFragment.startVideoShare();
                }
                break;
            // CHAT and any other type do nothing here; chat buttons call openCallChat instead.
            default:
                break;
        }
    }

    // EVERYTHING TO DO WITH THE UI

    /**
     * Toggles between the dialer and the previously visible state
     */
    protected void toggleDialer() {
        // Works as a two-state swap. From VOICE_CALL, VIDEO_CALL or CONTENT_SHARE the old state is
        // saved in mLastState and the dialer opens. From DIALER the saved state is restored and
        // mLastState becomes DIALER. For example, VOICE_CALL goes to DIALER with last VOICE_CALL,
        // then back to VOICE_CALL with last DIALER. From NONE neither field changes.
        switch (mCurrentState) {
            case VIDEO_CALL:
                mLastState = CurrentVisibleState.VIDEO_CALL;
                mCurrentState = CurrentVisibleState.DIALER;
                initializeDialerFragment();
                break;
            case VOICE_CALL:
                mLastState = CurrentVisibleState.VOICE_CALL;
                mCurrentState = CurrentVisibleState.DIALER;
                initializeDialerFragment();
                break;
            case CONTENT_SHARE:
                mLastState = CurrentVisibleState.CONTENT_SHARE;
                mCurrentState = CurrentVisibleState.DIALER;
                initializeDialerFragment();
                break;
            case DIALER:
                // Leaving the dialer: the state to return to is the one saved when the dialer was
                // opened.
                switch (mLastState) {
                    case VIDEO_CALL:
                        // The video fragment is prepared through the hook before the state
                        // changes, so it exists when switchFragments shows the video layout.
                        initializeVideoCallFragment();
                        mLastState = CurrentVisibleState.DIALER;
                        mCurrentState = CurrentVisibleState.VIDEO_CALL;
                        switchFragments();
                        // Each branch returns after switchFragments, so the call after the outer
                        // switch is not made twice.
                        return;
                    case VOICE_CALL:
                        mLastState = CurrentVisibleState.DIALER;
                        mCurrentState = CurrentVisibleState.VOICE_CALL;
                        switchFragments();
                        return;
                    case CONTENT_SHARE:
                        mLastState = CurrentVisibleState.DIALER;
                        mCurrentState = CurrentVisibleState.CONTENT_SHARE;
                        switchFragments();
                        return;
                    // When mLastState is DIALER or NONE there is nothing to return to, so the
                    // dialer stays visible and is only redrawn.
                    default:
                        switchFragments();
                        return;
                }
        }
        // Reached after entering the dialer or from NONE. switchFragments then resolves NONE from
        // the call type.
        switchFragments();
    }

    /**
     * Dialer fragment initialization
     */
    protected void initializeDialerFragment() {
        // The fragment is created once and given the activity's intent extras as its arguments.
        if (mDialerFragment == null) {
            mDialerFragment = new CallsOngoingCallDialerFragment();
            mDialerFragment.setArguments(getIntent().getExtras());
        }

        // The attached flag makes the transaction run once. replace removes any other fragment
        // already in the dialer container. The commit is asynchronous, so the fragment is not yet
        // attached when this method returns.
        if (!mDialerFragmentAttached && mDialerFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fl_dialer_fragment, mDialerFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
            mDialerFragmentAttached = true;
        }
    }

    /**
     * Content share fragment initialization
     */
    protected void initializeContentShareFragment(URI callUri) {
        // Created with the call URI and technology, and registered with this activity as its
        // callback so it can call switchViewsFromChild, cancelContentShare and the update...Icons
        // methods.
        if (mContentShareFragment == null) {
            mContentShareFragment = CallsContentShareFragment.newInstance(callUri, mCallTech);
            mContentShareFragment.setArguments(getIntent().getExtras());
            mContentShareFragment.setCallContentShareCallback(this);
        }
        if (!mContentShareFragmentAttached && mContentShareFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Unlike the dialer, this fragment is added instead of replacing whatever is in the
            // container, and only once because of the attached flag.
            ft.add(R.id.fl_content_share_fragment, mContentShareFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
            mContentShareFragmentAttached = true;
        }
    }

    /**
     * Open call chat
     */
    public void openCallChat() {
        boolean doIntent = false;
        Intent intentSingleChat = null;
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "single_chat_enabled")) {
        }
        if (doIntent) {
            startActivity(intentSingleChat);
        }
    }

    /**
     * Disables the back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks Back as handled, so the call screen cannot be left with Back; every
        // other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;  // Disables Back button
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the current call duration
     */
    public void setCurrentTime() {
        // The label update is posted with runOnUiThread because timerChanged may call this from
        // the timer. Both orientation labels get the same text, and a missing label is skipped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCallDurationVertical != null) {
                    mCallDurationVertical.setText(Utils.durationToString(mCurrentTime) + " ");
                }
                if (mCallDurationHorizontal != null) {
                    mCallDurationHorizontal.setText(Utils.durationToString(mCurrentTime) + " ");
                }
            }
        });
    }

    /**
     * Process the last click in the screen to check if the tabs are to be hide
     */
    protected void processLastClickTime() {
        // Auto-hide runs only in VIDEO_CALL and CONTENT_SHARE, and only when the delay has passed
        // and no hide is running or finished. With mLastClickTime 10 and mCurrentTime 13, 13 - 10
        // = 3 > 2, so the bars for the current orientation start sliding away.
        if (((mCurrentTime - mLastClickTime) > HIDE_DELAY) && !mHidingTabs && !mHiddenTabs) {
            switch (mCurrentState) {
                case VIDEO_CALL:
                case CONTENT_SHARE:
                    if (mCurrentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        hideTabsVertical();
                    } else {
                        hideTabsHorizontal();
                    }
                    break;
            }
        }
    }

    /**
     * Show tabs on the screen according to screen click
     */
    public synchronized void processScreenClick(boolean forceLayoutUpdate) {
        // A tap restarts the auto-hide countdown from the current timer value. forceLayoutUpdate
        // makes the show methods redraw even when the tabs are not hidden.
        mLastClickTime = mCurrentTime;
        if (mCurrentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            showTabsVertical(forceLayoutUpdate);
        } else {
            showTabsHorizontal(forceLayoutUpdate);
        }
    }

    /**
     * Toggle speakerphone ON/OFF and update UI accordingly
     *
     * @param userAction boolean value according to user click
     */
    protected void toggleSpeaker(boolean userAction) {
        // Automatic toggles (userAction false) are skipped while a headset is plugged in, so
        // content share or a headset broadcast does not switch audio to the loudspeaker over a
        // headset. A user tap always toggles.
        if (!userAction && mHeadsetConnected) {
            return;
        }
        // toggleSpeakerphone returns the new state, and that value drives the button images.
        final boolean speakerIsOn = CallUtils.AudioUtils.toggleSpeakerphone();
        setSpeaker(speakerIsOn);
    }

    /**
     * Update UI with speakerphone state
     *
     * @param speakerIsOn is speakerphone ON?
     */
    protected void setSpeaker(final boolean speakerIsOn) {
        // setResourceIds stores the iconSpeaker drawable in mSpeakerOffResourceId, so a speaker
        // that is on shows iconSpeaker on the pressed background and a speaker that is off shows
        // iconSpeakerOff on the unpressed one. Each orientation is updated in its own UI-thread
        // task.
        if (mToggleSpeakerVertical != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (speakerIsOn) {
                        mToggleSpeakerVertical.setImageResource(mSpeakerOffResourceId);
                        mToggleSpeakerVertical.setBackgroundResource(mPressedColorResourceId);
                    } else {
                        mToggleSpeakerVertical.setImageResource(mSpeakerOnResourceId);
                        mToggleSpeakerVertical.setBackgroundResource(mUnpressedColorResourceId);
                    }
                }
            });
        }
        if (mToggleSpeakerHorizontal != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (speakerIsOn) {
                        mToggleSpeakerHorizontal.setImageResource(mSpeakerOffResourceId);
                        mToggleSpeakerHorizontal.setBackgroundResource(mPressedColorResourceId);
                    } else {
                        mToggleSpeakerHorizontal.setImageResource(mSpeakerOnResourceId);
                        mToggleSpeakerHorizontal.setBackgroundResource(mUnpressedColorResourceId);
                    }
                }
            });
        }
    }

    /**
     * Toggle mute
     */
    protected void toggleMute() {
        // As the My Calls row does: the mic volume of the call is toggled, and the button is set
        // again from the call once the network answers.
        setMute(CallUtils.AudioUtils.toggleMute(mCallLastState.getPeer(), new Runnable() {
            @Override
            public void run() {
                // This second setMute call replaces the value returned at once by toggleMute with
                // the state read back from the call.
                setMute(CallUtils.AudioUtils.isMuted(mCallLastState.getPeer()));
            }
        }));
    }

    /**
     * Update UI with microphone's state
     *
     * @param microphoneIsMuted true if microphone is muted, false otherwise
     */
    protected void setMute(final boolean microphoneIsMuted) {
        // setResourceIds stores the iconMute drawable in mUnmuteResourceId, so a muted microphone
        // shows iconMute on the pressed background and an open microphone shows iconUnmute on the
        // unpressed one.
        if (mToggleMuteVertical != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (microphoneIsMuted) {
                        mToggleMuteVertical.setImageResource(mUnmuteResourceId);
                        mToggleMuteVertical.setBackgroundResource(mPressedColorResourceId);
                    } else {
                        mToggleMuteVertical.setImageResource(mMuteResourceId);
                        mToggleMuteVertical.setBackgroundResource(mUnpressedColorResourceId);
                    }
                }
            });
        }
        if (mToggleMuteHorizontal != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (microphoneIsMuted) {
                        mToggleMuteHorizontal.setImageResource(mUnmuteResourceId);
                        mToggleMuteHorizontal.setBackgroundResource(mPressedColorResourceId);
                    } else {
                        mToggleMuteHorizontal.setImageResource(mMuteResourceId);
                        mToggleMuteHorizontal.setBackgroundResource(mUnpressedColorResourceId);
                    }
                }
            });
        }
    }

    // EVERYTHING TO DO WITH THE UI

    protected void setSignalUI(WmcCall.WMCSignalStrength level, final String levelAsString) {
        // Nothing happens when the calls_show_signal_strength setting is off, since the signal
        // views were already removed in that case.
        if (mStrengthVisible) {
            final int verticalImageResource;
            final int horizontalImageResource;
            final int textColorResource;
            // Each level chooses a portrait icon, a rotated landscape icon and a text colour. For
            // example, SIGNAL_STRENGTH_AVERAGE gives the average icon, the rotated average icon
            // and the quality_average colour.
            switch (level) {
                case SIGNAL_STRENGTH_GOOD: {
                    verticalImageResource = mSignalQualityGoodResourceId;
                    horizontalImageResource = mSignalQualityGoodResourceRotatedId;
                    textColorResource = mSignalQualityGoodTextColorResourceId;
                }
                break;
                case SIGNAL_STRENGTH_AVERAGE: {
                    verticalImageResource = mSignalQualityAverageResourceId;
                    horizontalImageResource = mSignalQualityAverageResourceRotatedId;
                    textColorResource = mSignalQualityAverageTextColorResourceId;
                }
                break;
                case SIGNAL_STRENGTH_BAD: {
                    verticalImageResource = mSignalQualityBadResourceId;
                    horizontalImageResource = mSignalQualityBadResourceRotatedId;
                    textColorResource = mSignalQualityBadTextColorResourceId;
                }
                break;
                // Any other level is shown the same way as BAD.
                default: {
                    verticalImageResource = mSignalQualityBadResourceId;
                    horizontalImageResource = mSignalQualityBadResourceRotatedId;
                    textColorResource = mSignalQualityBadTextColorResourceId;
                }
                break;
            }

            // Wi-Fi and GSM strength callbacks both arrive here, so the view changes are posted to
            // the UI thread. Each orientation is skipped when its image view is missing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSignalStrengthImageVertical != null) {
                        mSignalStrengthImageVertical.setImageResource(verticalImageResource);
                        mSignalStrengthTextVertical.setText(levelAsString);
                        // textColorResource holds a colour value, not a resource id, so it goes
                        // straight to setTextColor.
                        mSignalStrengthTextVertical.setTextColor(textColorResource);
                    }

                    if (mSignalStrengthImageHorizontal != null) {
                        mSignalStrengthImageHorizontal.setImageResource(horizontalImageResource);
                        mSignalStrengthTextHorizontal.setText(levelAsString);
                        mSignalStrengthTextHorizontal.setTextColor(textColorResource);
                    }
                }
            });
        }
    }

    /**
     * Hide fragment and show large remote preview again when the call has established
     */
    @Override
    public void cancelContentShare() {
        // Returns to the state saved when content share was entered, for example VIDEO_CALL, and
        // redraws the containers.
        mCurrentState = mLastState;
        switchFragments();
        // Marking the tabs hidden and not hiding, then forcing a screen tap, brings the controls
        // back and makes them clickable even if a hide animation was interrupted.
        mHiddenTabs = true;
        mHidingTabs = false;
        processScreenClick(true);
    }

    @Override
    public void updateVideoShareIcons(boolean hasOutgoingVideoShare, boolean hasIncomingVideoShare) {
        // The video button stays available only when the peer supports video share, no outgoing
        // video share is running and the call is not on hold. An incoming video share alone leaves
        // the button enabled, although processRCSAction uses it to block location share.
        mHasOutgoingVideoShare = hasOutgoingVideoShare;
        mHasIncomingVideoShare = hasIncomingVideoShare;
        updateRCSActionState(ContentShareUtils.ContentShareType.VIDEO, (mShareVideoAvailable && !mHasOutgoingVideoShare && !mCallOnHold));
    }

    @Override
    public void updateLocationShareIcons(boolean hasLocationShare) {
        // Only recorded. processRCSAction reads it to send a video share request to the location
        // conflict dialog.
        mHasLocationShare = hasLocationShare;
    }

    @Override
    public void updateImageShareIcons(boolean hasOutgoingImageShare) {
        mHasOutgoingImageShare = hasOutgoingImageShare;
        // The image button becomes unavailable while an outgoing image share runs, so a second
        // image cannot be started in parallel.
        updateRCSActionState(ContentShareUtils.ContentShareType.IMAGE, (mShareImageAvailable && !mHasOutgoingImageShare && !mCallOnHold));
    }

    // GENERIC METHODS

    /**
     * Toggle camera
     */
    protected void toggleCamera() {
        // The camera switch is handled entirely by the video share helper, which receives this
        // activity.
        ContentShareUtils.VideoShareUtils.toggleCamera(this);
    }

    /**
     * Shows the containers and buttons matching the current visible state
     */
    protected void switchFragments() {
        // Changing views restarts the auto-hide countdown, so controls are not hidden right after
        // a switch.
        mLastClickTime = mCurrentTime;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All UI changes run on the UI thread, so this method may be called from
                // controller callbacks. Each case sets which of the dialer and content share
                // containers is visible; both are INVISIBLE for the call states.
                switch (mCurrentState) {
                    case VIDEO_CALL:
                        mCallDialerFrameLayout.setVisibility(View.INVISIBLE);
                        mCallContentShareLayout.setVisibility(View.INVISIBLE);
                        // The dialer button highlight and the top buttons are changed only for a
                        // voice call over VoIP; other calls keep their layout here.
                        if (mCurrentCallState == CurrentCallState.CALL_VOICE && mCallTech == Call.Tech.TECH_VOIP) {
                            mDialerVertical.setBackgroundResource(mUnpressedColorResourceId);
                            mDialerHorizontal.setBackgroundResource(mUnpressedColorResourceId);
                            mTopButtonsVerticalAll.setVisibility(View.VISIBLE);
                            mTopButtonsHorizontal.setVisibility(View.GONE);
                            mLeftShadowHorizontal.setVisibility(View.GONE);
                        }
                        break;
                    case VOICE_CALL:
                        mCallDialerFrameLayout.setVisibility(View.INVISIBLE);
                        mCallContentShareLayout.setVisibility(View.INVISIBLE);
                        if (mCurrentCallState == CurrentCallState.CALL_VOICE && mCallTech == Call.Tech.TECH_VOIP) {
                            mDialerVertical.setBackgroundResource(mUnpressedColorResourceId);
                            mDialerHorizontal.setBackgroundResource(mUnpressedColorResourceId);
                            mTopButtonsVerticalAll.setVisibility(View.VISIBLE);
                            mTopButtonsHorizontal.setVisibility(View.GONE);
                            mLeftShadowHorizontal.setVisibility(View.GONE);
                        }
                        break;
                    case DIALER:
                        // Attaches the dialer fragment the first time the dialer is shown,
                        // whatever path set DIALER.
                        initializeDialerFragment();
                        mCallDialerFrameLayout.setVisibility(View.VISIBLE);
                        mCallContentShareLayout.setVisibility(View.INVISIBLE);
                        if (mCurrentCallState == CurrentCallState.CALL_VOICE && mCallTech == Call.Tech.TECH_VOIP) {
                            mDialerVertical.setBackgroundResource(mPressedColorResourceId);
                            mDialerHorizontal.setBackgroundResource(mPressedColorResourceId);
                            mTopButtonsVerticalAll.setVisibility(View.GONE);
                            mTopButtonsHorizontal.setVisibility(View.GONE);
                            mLeftShadowHorizontal.setVisibility(View.GONE);
                        }
                        break;
                    case CONTENT_SHARE:
                        mCallDialerFrameLayout.setVisibility(View.INVISIBLE);
                        mCallContentShareLayout.setVisibility(View.VISIBLE);
                        // The first time content share is shown, the speaker is turned on unless
                        // it already is or content share debug mode is active.
                        // toggleSpeaker(false) still refuses while a headset is plugged in. The
                        // flag is set even when nothing was toggled, so the attempt is never
                        // repeated.
                        if (!atMostOneLoudspeaker) {
                            if (!(ContentShareUtils.GeneralUtils.isContentShareOnDebugMode()) &&
                                    !CallUtils.AudioUtils.isSpeakerphoneOn()) {
                                toggleSpeaker(false);
                            }
                            atMostOneLoudspeaker = true;
                        }
                        if (mCurrentCallState == CurrentCallState.CALL_VOICE && mCallTech == Call.Tech.TECH_VOIP) {
                            mDialerVertical.setBackgroundResource(mUnpressedColorResourceId);
                            mDialerHorizontal.setBackgroundResource(mUnpressedColorResourceId);
                            // The dialer hid the top buttons and the left shadow, so they are
                            // restored only when content share is entered straight from the
                            // dialer.
                            if (mLastState == CurrentVisibleState.DIALER) {
                                mTopButtonsVerticalAll.setVisibility(View.VISIBLE);
                                mTopButtonsHorizontal.setVisibility(View.VISIBLE);
                                mLeftShadowHorizontal.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // NONE (first render) takes the visible state from the call type: any video
                    // variant becomes VIDEO_CALL and a voice call becomes VOICE_CALL, with both
                    // containers hidden.
                    default:
                        switch (mCurrentCallState) {
                            case CALL_VIDEO:
                            case CALL_LOCAL_VIDEO_ONLY:
                            case CALL_REMOTE_VIDEO_ONLY:
                                mCurrentState = CurrentVisibleState.VIDEO_CALL;
                                mCallDialerFrameLayout.setVisibility(View.INVISIBLE);
                                mCallContentShareLayout.setVisibility(View.INVISIBLE);
                                break;
                            case CALL_VOICE:
                                mCurrentState = CurrentVisibleState.VOICE_CALL;
                                mCallDialerFrameLayout.setVisibility(View.INVISIBLE);
                                mCallContentShareLayout.setVisibility(View.INVISIBLE);
                                break;
                        }
                        if (mCurrentCallState == CurrentCallState.CALL_VOICE && mCallTech == Call.Tech.TECH_VOIP) {
                            mDialerVertical.setBackgroundResource(mUnpressedColorResourceId);
                            mDialerHorizontal.setBackgroundResource(mUnpressedColorResourceId);
                        }
                        break;
                }
                // The subclass hook runs last, on the UI thread, after the base visibility
                // changes.
                switchFragmentsSubClass();
            }
        });
    }

    protected void switchFragmentsSubClass() {
    }

    /**
     * Shows tabs in the screen in horizontal layout
     *
     * @param forceLayoutUpdate boolean value according to update page
     */
    protected void showTabsHorizontal(final boolean forceLayoutUpdate) {
        // Without forcing, a show is only needed when the tabs are hidden, so taps on visible
        // controls do nothing here.
        if (!mHiddenTabs && !forceLayoutUpdate) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallInfoHorizontal.setVisibility(View.VISIBLE);
                mLeftShadowHorizontal.setVisibility(View.VISIBLE);
                // Top buttons return only for voice calls; video calls keep them GONE in
                // landscape.
                switch (mCurrentCallState) {
                    case CALL_VIDEO:
                    case CALL_LOCAL_VIDEO_ONLY:
                    case CALL_REMOTE_VIDEO_ONLY:
                        mTopButtonsHorizontal.setVisibility(View.GONE);
                        break;
                    case CALL_VOICE:
                        mTopButtonsHorizontal.setVisibility(View.VISIBLE);
                        break;
                }
                mCallActionsHorizontal.setVisibility(View.VISIBLE);
                // hasEnded reflects the shared left-hide animation's last run, so the subclass
                // hook runs only once that slide has finished.
                if (mTranslateAnimationHideToLeft.hasEnded()) {
                    showTabsHorizontalSubClass(forceLayoutUpdate);
                }
                // Cleared so that the next timer tick after HIDE_DELAY can hide the tabs again.
                mHiddenTabs = false;
            }
        });
    }

    protected void showTabsHorizontalSubClass(boolean forceLayoutUpdate) {
    }

    /**
     * Shows tabs in the screen in vertical layout
     *
     * @param forceLayoutUpdate boolean value according to update page
     */
    protected void showTabsVertical(final boolean forceLayoutUpdate) {
        // Same rule as in landscape: without forcing, only hidden tabs are shown again.
        if (!mHiddenTabs && !forceLayoutUpdate) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallInfoVertical.setVisibility(View.VISIBLE);
                // In portrait the top button group is shown for voice calls and stays GONE for
                // video variants.
                switch (mCurrentCallState) {
                    case CALL_VIDEO:
                    case CALL_LOCAL_VIDEO_ONLY:
                    case CALL_REMOTE_VIDEO_ONLY:
                        mTopButtonsVerticalAll.setVisibility(View.GONE);
                        break;
                    case CALL_VOICE:
                        mTopButtonsVerticalAll.setVisibility(View.VISIBLE);
                        break;
                }
                mCallActionsVertical.setVisibility(View.VISIBLE);
                if (mTranslateAnimationHideToTopVertical.hasEnded()) {
                    showTabsVerticalSubClass(forceLayoutUpdate);
                }
                // Cleared on the UI thread after the views become visible, which restarts the
                // auto-hide cycle.
                mHiddenTabs = false;
            }
        });
    }

    protected void showTabsVerticalSubClass(boolean forceLayoutUpdate) {
    }

    /**
     * Hides tabs in the screen in horizontal layout
     */
    protected void hideTabsHorizontal() {
        // The one left-slide animation is started on the info panel, the shadow and, for voice
        // calls, the top buttons. Its listener then marks the tabs hidden and sets those views to
        // GONE once.
        runOnUiThread(new Runnable() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void run() {
                mCallInfoHorizontal.startAnimation(mTranslateAnimationHideToLeft);
                mLeftShadowHorizontal.startAnimation(mTranslateAnimationHideToLeft);
                switch (mCurrentCallState) {
                    case CALL_VOICE:
                        mTopButtonsHorizontal.startAnimation(mTranslateAnimationHideToLeft);
                        break;
                }
                // The action bar slides the other way, by the full screen width, and its own
                // listener hides it.
                mCallActionsHorizontal.startAnimation(mTranslateAnimationHideToRight);
                hideTabsHorizontalSubClass();
            }
        });
    }

    protected void hideTabsHorizontalSubClass() {
    }

    /**
     * Hides tabs in the screen in vertical layout
     */
    protected void hideTabsVertical() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The info panel and top buttons share the upward slide, whose listener sets the
                // hide flags; the action bar slides down on its own animation.
                mCallInfoVertical.startAnimation(mTranslateAnimationHideToTopVertical);
                mTopButtonsVerticalAll.startAnimation(mTranslateAnimationHideToTopVertical);
                mCallActionsVertical.startAnimation(mTranslateAnimationHideToBottom);
                hideTabsVerticalSubClass();
            }
        });
    }

    protected void hideTabsVerticalSubClass() {
    }

    protected void createSlideAnimationsVertical() {
        // Moves the view on the Y axis from 0 to mFullTopBarHeight. With that value at -120 the
        // bar rises 120 px off screen over ANIMATION_DURATION with an accelerating curve. This
        // must run after onCreate has set the heights.
        mTranslateAnimationHideToTopVertical = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, mFullTopBarHeight);
        mTranslateAnimationHideToTopVertical.setDuration(ANIMATION_DURATION);
        mTranslateAnimationHideToTopVertical.setInterpolator(new AccelerateInterpolator());
        mTranslateAnimationHideToTopVertical.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // From the start of the slide, click handlers see mHidingTabs and ignore taps
                // until it ends.
                mHidingTabs = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter a TranslateAnimation returns the view to its place when it
                // ends, so the views are set to GONE here to stay out of sight.
                mHidingTabs = false;
                mHiddenTabs = true;
                mCallInfoVertical.setVisibility(View.GONE);
                mTopButtonsVerticalAll.setVisibility(View.GONE);
            }
        });
        // Slides the bottom action bar down by the full screen height, far enough to clear the
        // screen from any starting position.
        mTranslateAnimationHideToBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, mScreenHeight);
        mTranslateAnimationHideToBottom.setDuration(ANIMATION_DURATION);
        mTranslateAnimationHideToBottom.setInterpolator(new AccelerateInterpolator());
        mTranslateAnimationHideToBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This listener only hides the view; the tab flags are handled by the top
                // animation's listener.
                mCallActionsVertical.setVisibility(View.GONE);
            }
        });
    }

    protected void createSlideAnimationsHorizontal() {
        // Moves on the X axis by mFullTopBarHeight. Since that value is negative, the landscape
        // info panel slides left by the top bar's height.
        mTranslateAnimationHideToLeft = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, mFullTopBarHeight,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        mTranslateAnimationHideToLeft.setDuration(ANIMATION_DURATION);
        mTranslateAnimationHideToLeft.setInterpolator(new AccelerateInterpolator());
        mTranslateAnimationHideToLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Sets the same hiding flag as the portrait slide, so taps are ignored in either
                // orientation while the controls move.
                mHidingTabs = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ends the landscape hide by setting the flags and making the top buttons, info
                // panel and shadow GONE, so they do not jump back.
                mHidingTabs = false;
                mHiddenTabs = true;
                mTopButtonsHorizontal.setVisibility(View.GONE);
                mCallInfoHorizontal.setVisibility(View.GONE);
                mLeftShadowHorizontal.setVisibility(View.GONE);
            }
        });
        // Slides the landscape action bar right by the full screen width.
        mTranslateAnimationHideToRight = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, mScreenWidth,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        mTranslateAnimationHideToRight.setDuration(ANIMATION_DURATION);
        mTranslateAnimationHideToRight.setInterpolator(new AccelerateInterpolator());
        mTranslateAnimationHideToRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the action bar is hidden here; the left animation's listener owns the
                // flags.
                mCallActionsHorizontal.setVisibility(View.GONE);
            }
        });
    }

    // SENSOR AND FUNCTIONS RELATED CLASSES

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation is read again from the current resources, and every later show or hide
        // chooses Vertical or Horizontal views from this value.
        mCurrentScreenOrientation = getResources().getConfiguration().orientation;
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Configuration has changed... New orientation -> " + mCurrentScreenOrientation);

        // The subclass hook runs before the base class hides any controls.
        onConfigurationChangedSubClass(newConfig);

        // After rotating during a video call or content share, the controls of the new orientation
        // are slid away at once; voice and dialer states keep them.
        switch (mCurrentState) {
            case VIDEO_CALL:
            case CONTENT_SHARE:
                if (mCurrentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    hideTabsVertical();
                } else {
                    hideTabsHorizontal();
                }
                break;
        }
        // The platform handler is called last, after this class and its subclass have reacted.
        super.onConfigurationChanged(newConfig);
    }

    protected void onConfigurationChangedSubClass(Configuration newConfig) {
    }

    // UI COMPONENTS

    /**
     * Create UI horizontal elements
     */
    protected void setHorizontalUIComponents() {
        // Views missing from the current layout come back null, so each control below is set up
        // only when found.
        mToggleMuteHorizontal = (ImageView) findViewById(R.id.iv_call_mute_horizontal);
        mToggleSpeakerHorizontal = (ImageView) findViewById(R.id.iv_call_speaker_horizontal);
        mDialerHorizontal = (ImageView) findViewById(R.id.iv_call_open_dialer_horizontal);
        ImageView terminateCallHorizontal = (ImageView) findViewById(R.id.iv_call_terminate_call_horizontal);
        mSwitchCameraHorizontal = (ImageView) findViewById(R.id.iv_call_switch_camera_horizontal);
        mSwitchCameraHorizontalDivider = (ImageView) findViewById(R.id.iv_call_switch_camera_horizontal_divider);
        mOpenChatHorizontal = (ImageView) findViewById(R.id.iv_call_open_chat_horizontal);
        mShareLocationHorizontal = (ImageView) findViewById(R.id.iv_call_share_location_horizontal);
        mShareVideoHorizontal = (ImageView) findViewById(R.id.iv_call_share_video_horizontal);
        mShareImageHorizontal = (ImageView) findViewById(R.id.iv_call_share_image_horizontal);
        mSignalStrengthImageHorizontal = (ImageView) findViewById(R.id.iv_call_signal_strength_horizontal);
        mSignalStrengthTextHorizontal = (TextView) findViewById(R.id.tv_call_signal_strength_horizontal);
        mCallDurationHorizontal = (TextView) findViewById(R.id.tv_call_duration_horizontal);
        mCallInfoHorizontal = (RelativeLayout) findViewById(R.id.rl_call_info_horizontal);
        mLeftShadowHorizontal = (RelativeLayout) findViewById(R.id.rl_left_shadow_layout);
        mTopButtonsHorizontal = (LinearLayout) findViewById(R.id.ll_ongoing_call_topbuttons_horizontal);
        mCallActionsHorizontal = (LinearLayout) findViewById(R.id.ll_call_actions_horizontal);

        if (mToggleSpeakerHorizontal != null) {
            // The button starts from the real speakerphone state, not an assumed default.
            setSpeaker(CallUtils.AudioUtils.isSpeakerphoneOn());
            mToggleSpeakerHorizontal.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Taps during a hide animation are ignored, so buttons cannot act while
                    // sliding off screen.
                    if (!mHidingTabs) {
                        toggleSpeaker(true);
                    }
                }
            });
        }
        if (terminateCallHorizontal != null) {
            terminateCallHorizontal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mHidingTabs) {
                        terminateCurrentCall();
                    }
                }
            });
        }
        if (mSwitchCameraHorizontal != null) {
            mSwitchCameraHorizontal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mHidingTabs) {
                        toggleCamera();
                    }
                }
            });
        }
        if (mOpenChatHorizontal != null) {
            // With the chat feature off the button is removed. Otherwise it starts enabled only if
            // chat is always available, since mOpenChatAvailable stays false until capabilities
            // arrive.
            if (mOncallChatEnabled) {
                updateRCSActionState(ContentShareUtils.ContentShareType.CHAT, (mOpenChatAvailable || mOncallChatAllwaysEnable));
                mOpenChatHorizontal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Availability is checked again at tap time, because capability updates
                        // can arrive after the listener is attached.
                        if ((mOpenChatAvailable || mOncallChatAllwaysEnable) && !mHidingTabs) {
                            openCallChat();
                        }
                    }
                });
            } else {
                mOpenChatHorizontal.setVisibility(View.GONE);
            }
        }
        if (mShareLocationHorizontal != null) {
            if (mLocationShareEnabled) {
                // Location starts unavailable until onCapabilitiesUpdate reports geolocation
                // support, and it also stays off while the call is on hold.
                updateRCSActionState(ContentShareUtils.ContentShareType.LOCATION, (mShareLocationAvailable && !mCallOnHold));
                mShareLocationHorizontal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mShareLocationAvailable && !mHidingTabs) {
                            processRCSAction(ContentShareUtils.ContentShareType.LOCATION);
                        }
                    }
                });
            } else {
                mShareLocationHorizontal.setVisibility(View.GONE);
                // The divider is removed together with the button, so no empty gap is left in the
                // bar.
                ImageView shareLocationDivider = (ImageView) findViewById(R.id.iv_call_share_location_divider_horizontal);
                shareLocationDivider.setVisibility(View.GONE);
            }
        }
        if (mShareVideoHorizontal != null) {
            if (mVideoShareEnabled) {
                updateRCSActionState(ContentShareUtils.ContentShareType.VIDEO, (mShareVideoAvailable && !mCallOnHold));
                mShareVideoHorizontal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In landscape a tap is allowed even while an outgoing video share runs;
                        // processRCSAction then checks only for a location share.
                        if (mShareVideoAvailable && !mHidingTabs) {
                            processRCSAction(ContentShareUtils.ContentShareType.VIDEO);
                        }
                    }
                });
            } else {
                mShareVideoHorizontal.setVisibility(View.GONE);
                ImageView shareVideoDivider = (ImageView) findViewById(R.id.iv_call_share_video_divider_horizontal);
                shareVideoDivider.setVisibility(View.GONE);
            }
        }
        if (mShareImageHorizontal != null) {
            if (mImageShareEnabled) {
                // Image share starts unavailable until capabilities arrive and stays off while the
                // call is on hold.
                updateRCSActionState(ContentShareUtils.ContentShareType.IMAGE, (mShareImageAvailable && !mCallOnHold));
                mShareImageHorizontal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mShareImageAvailable && !mHidingTabs) {
                            processRCSAction(ContentShareUtils.ContentShareType.IMAGE);
                        }
                    }
                });
            } else {
                mShareImageHorizontal.setVisibility(View.GONE);
                ImageView shareImageDivider = (ImageView) findViewById(R.id.iv_call_share_image_divider_horizontal);
                shareImageDivider.setVisibility(View.GONE);
            }
        }
        // When all four extra features are off, the second top shadow is removed because its row
        // has no buttons.
        if (!mOncallChatEnabled && !mImageShareEnabled && !mVideoShareEnabled && !mLocationShareEnabled) {
            ImageView callTopShadowHorizontalTwo = (ImageView) findViewById(R.id.iv_call_topshadow_horizontal_two);
            callTopShadowHorizontalTwo.setVisibility(View.GONE);
        }

        // Both signal views are removed when the setting is off, and setSignalUI will not touch
        // them.
        if (!mStrengthVisible) {
            mSignalStrengthImageHorizontal.setVisibility(View.GONE);
            mSignalStrengthTextHorizontal.setVisibility(View.GONE);
        }

        // The subclass hook runs before the duration label is set, so a subclass cannot overwrite
        // that label from here.
        setHorizontalUIComponentsSubClass();

        // Before the call is established the label reads "connecting"; otherwise it shows the
        // current duration at once.
        if (!mCallEstablished) {
            mCallDurationHorizontal.setText(getString(R.string.call_connecting));
        } else {
            setCurrentTime();
        }
    }

    protected void setHorizontalUIComponentsSubClass() {
    }

    /**
     * Create UI vertical elements
     */
    protected void setVerticalUIComponents() {
        // Portrait counterpart of setHorizontalUIComponents, with the same null checks, settings
        // and initial availability.
        mToggleMuteVertical = (ImageView) findViewById(R.id.iv_call_mute_vertical);
        mToggleSpeakerVertical = (ImageView) findViewById(R.id.iv_call_speaker_vertical);
        mDialerVertical = (ImageView) findViewById(R.id.iv_call_open_dialer_vertical);
        ImageView terminateCallVertical = (ImageView) findViewById(R.id.iv_call_terminate_call_vertical);
        mSwitchCameraVertical = (ImageView) findViewById(R.id.iv_call_switch_camera_vertical);
        mSwitchCameraVerticalDivider = (ImageView) findViewById(R.id.iv_call_switch_camera_vertical_divider);
        mOpenChatVertical = (ImageView) findViewById(R.id.iv_call_open_chat_vertical);
        mShareLocationVertical = (ImageView) findViewById(R.id.iv_call_share_location_vertical);
        mShareVideoVertical = (ImageView) findViewById(R.id.iv_call_share_video_vertical);
        mShareImageVertical = (ImageView) findViewById(R.id.iv_call_share_image_vertical);
        mSignalStrengthImageVertical = (ImageView) findViewById(R.id.iv_call_signal_strength_vertical);
        mSignalStrengthTextVertical = (TextView) findViewById(R.id.tv_call_signal_strength_vertical);
        mCallDurationVertical = (TextView) findViewById(R.id.tv_call_duration_vertical);
        mCallInfoVertical = (RelativeLayout) findViewById(R.id.rl_call_info_vertical);
        mTopButtonsVerticalAll = (LinearLayout) findViewById(R.id.ll_ongoing_call_topbuttons_vertical_all);
        mCallActionsVertical = (LinearLayout) findViewById(R.id.ll_call_actions_vertical);

        if (mToggleSpeakerVertical != null) {
            // Seeds the button from the live speakerphone state, the same way as in landscape.
            setSpeaker(CallUtils.AudioUtils.isSpeakerphoneOn());
            mToggleSpeakerVertical.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!mHidingTabs) {
                        toggleSpeaker(true);
                    }
                }
            });
        }
        if (terminateCallVertical != null) {
            terminateCallVertical.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mHidingTabs) {
                        terminateCurrentCall();
                    }
                }
            });
        }
        if (mSwitchCameraVertical != null) {
            mSwitchCameraVertical.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mHidingTabs) {
                        toggleCamera();
                    }
                }
            });
        }
        if (mOpenChatVertical != null) {
            if (mOncallChatEnabled) {
                // The initial chat state depends only on the always-available setting until
                // capabilities say more.
                updateRCSActionState(ContentShareUtils.ContentShareType.CHAT, (mOpenChatAvailable || mOncallChatAllwaysEnable));
                mOpenChatVertical.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((mOpenChatAvailable || mOncallChatAllwaysEnable) && !mHidingTabs) {
                            openCallChat();
                        }
                    }
                });
            } else {
                mOpenChatVertical.setVisibility(View.GONE);
            }
        }
        if (mShareLocationVertical != null) {
            if (mLocationShareEnabled) {
                // Location starts unavailable until capabilities report it and stays off while the
                // call is on hold.
                updateRCSActionState(ContentShareUtils.ContentShareType.LOCATION, (mShareLocationAvailable && !mCallOnHold));
                mShareLocationVertical.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mShareLocationAvailable && !mHidingTabs) {
                            processRCSAction(ContentShareUtils.ContentShareType.LOCATION);
                        }
                    }
                });
            } else {
                mShareLocationVertical.setVisibility(View.GONE);
                ImageView shareLocationDivider = (ImageView) findViewById(R.id.iv_call_share_location_divider_vertical);
                shareLocationDivider.setVisibility(View.GONE);
            }
        }
        if (mShareVideoVertical != null) {
            if (mVideoShareEnabled) {
                updateRCSActionState(ContentShareUtils.ContentShareType.VIDEO, (mShareVideoAvailable && !mCallOnHold));
                mShareVideoVertical.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The portrait video button also refuses a tap while an outgoing video
                        // share is running.
                        if (mShareVideoAvailable && !mHidingTabs && !mHasOutgoingVideoShare) {
                            processRCSAction(ContentShareUtils.ContentShareType.VIDEO);
                        }
                    }
                });
            } else {
                mShareVideoVertical.setVisibility(View.GONE);
                ImageView shareVideoDivider = (ImageView) findViewById(R.id.iv_call_share_video_divider_vertical);
                shareVideoDivider.setVisibility(View.GONE);
            }
        }
        if (mShareImageVertical != null) {
            if (mImageShareEnabled) {
                // Image share starts in the state given by the capability flag and the hold state.
                updateRCSActionState(ContentShareUtils.ContentShareType.IMAGE, (mShareImageAvailable && !mCallOnHold));
                mShareImageVertical.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mShareImageAvailable && !mHidingTabs) {
                            processRCSAction(ContentShareUtils.ContentShareType.IMAGE);
                        }
                    }
                });
            } else {
                mShareImageVertical.setVisibility(View.GONE);
                ImageView shareImageDivider = (ImageView) findViewById(R.id.iv_call_share_image_divider_vertical);
                shareImageDivider.setVisibility(View.GONE);
            }
        }
        // With no extra feature enabled, the second portrait top shadow is removed.
        if (!mOncallChatEnabled && !mImageShareEnabled && !mVideoShareEnabled && !mLocationShareEnabled) {
            ImageView callTopShadowVerticalTwo = (ImageView) findViewById(R.id.iv_call_topshadow_vertical_two);
            callTopShadowVerticalTwo.setVisibility(View.GONE);
        }

        if (!mStrengthVisible) {
            mSignalStrengthImageVertical.setVisibility(View.GONE);
            mSignalStrengthTextVertical.setVisibility(View.GONE);
        }

        setVerticalUIComponentsSubClass();

        // Shows "connecting" until establishedCall has been received.
        if (!mCallEstablished) {
            mCallDurationVertical.setText(getString(R.string.call_connecting));
        } else {
            setCurrentTime();
        }
    }

    protected void setVerticalUIComponentsSubClass() {
    }

    /**
     * Create UI elements
     */
    protected void setAllUIComponents() {
        // Taps on the dialer container count as screen taps, but unforced, so they only bring back
        // hidden tabs and are ignored during a hide.
        mCallDialerFrameLayout = (FrameLayout) findViewById(R.id.fl_dialer_fragment);
        if (mCallDialerFrameLayout != null) {
            mCallDialerFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mHidingTabs) {
                        processScreenClick(false);
                    }
                }
            });
        }

        // Same for the content share container: a tap restarts the auto-hide countdown and shows
        // hidden tabs.
        mCallContentShareLayout = (FrameLayout) findViewById(R.id.fl_content_share_fragment);
        if (mCallContentShareLayout != null) {
            mCallContentShareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mHidingTabs) {
                        processScreenClick(false);
                    }
                }
            });
        }

        /*
        Default layout background
         */
        FrameLayout defaultLayoutBackground = (FrameLayout) findViewById(R.id.fl_ongoing_call);
        if (defaultLayoutBackground != null) {
            defaultLayoutBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the background always forces a redraw of the tabs, even while a
                    // hide animation is running.
                    processScreenClick(true);
                }
            });
        }

        // Portrait views are set up before landscape ones, then the contact hook and the subclass
        // hook. The contact hook is called again by refreshContact and setContactPhotos.
        setVerticalUIComponents();
        setHorizontalUIComponents();
        setContactsUIComponents();
        setAllUIComponentsSubClass();
    }

    protected void setContactsUIComponents() {
    }

    protected void setAllUIComponentsSubClass() {
    }

    /**
     * Get all resource ids to be used in the different outcomes
     */
    protected void setResourceIds() {
        // One TypedValue is reused for every lookup, and each resolveAttribute overwrites it, so
        // every id is copied into its field right after its lookup.
        TypedValue tv = new TypedValue();

        // Attributes are stored crosswise: iconUnmute goes into mMuteResourceId and iconMute into
        // mUnmuteResourceId; iconSpeaker and iconSpeakerOff are paired the same way. setMute and
        // setSpeaker read them with that pairing.
        getTheme().resolveAttribute(R.attr.iconUnmute, tv, true);
        mMuteResourceId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconMute, tv, true);
        mUnmuteResourceId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconSpeaker, tv, true);
        mSpeakerOffResourceId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconSpeakerOff, tv, true);
        mSpeakerOnResourceId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconCallChatAvailable, tv, true);
        mChatAvailable = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconCallChatUnavailable, tv, true);
        mChatUnavailable = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconCallLocationAvailable, tv, true);
        mLocationShareAvailable = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconCallLocationUnavailable, tv, true);
        mLocationShareUnavailable = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconCallVideoShareAvailable, tv, true);
        mVideoShareAvailable = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconCallVideoShareUnavailable, tv, true);
        mVideoShareUnavailable = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconCallImageShareAvailable, tv, true);
        mImageShareAvailable = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconCallImageShareUnavailable, tv, true);
        mImageShareUnavailable = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconQualityBad, tv, true);
        mSignalQualityBadResourceId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconQualityAverage, tv, true);
        mSignalQualityAverageResourceId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconQualityGood, tv, true);
        mSignalQualityGoodResourceId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconQualityBadRotated, tv, true);
        mSignalQualityBadResourceRotatedId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconQualityAverageRotated, tv, true);
        mSignalQualityAverageResourceRotatedId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.iconQualityGoodRotated, tv, true);
        mSignalQualityGoodResourceRotatedId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.imageViewBackgroundCallPressed, tv, true);
        // Pressed and unpressed backgrounds for the share and chat buttons; updateRCSActionState
        // uses the pressed one to mark a button unavailable.
        mPressedBackgroundColorResourceId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.imageViewBackgroundCallUnpressed, tv, true);
        mUnpressedBackgroundColorResourceId = tv.resourceId;
        // Get colors
        mSignalQualityBadTextColorResourceId = getResources().getColor(R.color.quality_bad);
        // getColor returns colour values, not ids, and setSignalUI uses them as text colours.
        mSignalQualityAverageTextColorResourceId = getResources().getColor(R.color.quality_average);
        mSignalQualityGoodTextColorResourceId = getResources().getColor(R.color.quality_good);
        getTheme().resolveAttribute(R.attr.callButtonControllersPressed, tv, true);
        // Pressed and unpressed backgrounds for the speaker, mute and dialer buttons.
        mPressedColorResourceId = tv.resourceId;
        getTheme().resolveAttribute(R.attr.callButtonControllersUnpressed, tv, true);
        mUnpressedColorResourceId = tv.resourceId;

        // The subclass hook runs last, so it can override any id resolved above.
        setResourceIdsSubClass();
    }

    protected void setResourceIdsSubClass() {
    }

    /**
     * @inheritDoc
     */
    @Override
    public FragmentActivity getActivity() {
        // Gives the controllers this activity as their host FragmentActivity.
        return this;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void refreshContact(long oldContactId, Contact contact) {
        // Any contact change redraws the contact views through the hook; the ids passed in are not
        // used.
        setContactsUIComponents();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setContactPhotos(long contactId) {
        // A photo change also redraws everything through the same hook.
        setContactsUIComponents();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onContactDeleted() {
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isNumberSelected(String number) {
        // Nothing can be selected on this screen, so the selection queries return false.
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void toggleNumberSelected(String number) {
    }

    /**
     * @inheritDoc
     */
    @Override
    public void shareFromGallery() {
    }

    /**
     * @inheritDoc
     */
    @Override
    public void updateRCSActionState(final ContentShareUtils.ContentShareType contentShareType, final boolean isAvailable) {
        // Each call is logged with its type and availability before the UI is changed.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "contentShareType: " + contentShareType.toString() + " isAvailable: " + isAvailable);
        // Posted to the UI thread because capability and share callbacks may come from other
        // threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For each type, both orientations get the same treatment. Available means the
                // available icon, the unpressed background and an enabled view; unavailable means
                // the other icon, the pressed background and a disabled view, which takes no
                // clicks. Types not listed are ignored.
                switch (contentShareType) {
                    case LOCATION:
                        if (mShareLocationVertical != null) {
                            mShareLocationVertical.setImageResource(isAvailable ?
                                    mLocationShareAvailable : mLocationShareUnavailable);
                            mShareLocationVertical.setBackgroundResource(isAvailable ?
                                    mUnpressedBackgroundColorResourceId : mPressedBackgroundColorResourceId);
                            mShareLocationVertical.setEnabled(isAvailable);
                        }
                        if (mShareLocationHorizontal != null) {
                            mShareLocationHorizontal.setImageResource(isAvailable ?
                                    mLocationShareAvailable : mLocationShareUnavailable);
                            mShareLocationHorizontal.setBackgroundResource(isAvailable ?
                                    mUnpressedBackgroundColorResourceId : mPressedBackgroundColorResourceId);
                            mShareLocationHorizontal.setEnabled(isAvailable);
                        }
                        break;
                    case VIDEO:
                        if (mShareVideoVertical != null) {
                            mShareVideoVertical.setImageResource(isAvailable ?
                                    mVideoShareAvailable : mVideoShareUnavailable);
                            mShareVideoVertical.setBackgroundResource(isAvailable ?
                                    mUnpressedBackgroundColorResourceId : mPressedBackgroundColorResourceId);
                            mShareVideoVertical.setEnabled(isAvailable);
                        }
                        if (mShareVideoHorizontal != null) {
                            mShareVideoHorizontal.setImageResource(isAvailable ?
                                    mVideoShareAvailable : mVideoShareUnavailable);
                            mShareVideoHorizontal.setBackgroundResource(isAvailable ?
                                    mUnpressedBackgroundColorResourceId : mPressedBackgroundColorResourceId);
                            mShareVideoHorizontal.setEnabled(isAvailable);
                        }
                        break;
                    case CHAT:
                        if (mOpenChatVertical != null) {
                            mOpenChatVertical.setImageResource(isAvailable ?
                                    mChatAvailable : mChatUnavailable);
                            mOpenChatVertical.setBackgroundResource(isAvailable ?
                                    mUnpressedBackgroundColorResourceId : mPressedBackgroundColorResourceId);
                            mOpenChatVertical.setEnabled(isAvailable);
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "open chat button enable: " + isAvailable);
                        }
                        if (mOpenChatHorizontal != null) {
                            mOpenChatHorizontal.setImageResource(isAvailable ?
                                    mChatAvailable : mChatUnavailable);
                            mOpenChatHorizontal.setBackgroundResource(isAvailable ?
                                    mUnpressedBackgroundColorResourceId : mPressedBackgroundColorResourceId);
                            mOpenChatHorizontal.setEnabled(isAvailable);
                        }
                        break;
                    case IMAGE:
                        if (mShareImageVertical != null) {
                            mShareImageVertical.setImageResource(isAvailable ?
                                    mImageShareAvailable : mImageShareUnavailable);
                            mShareImageVertical.setBackgroundResource(isAvailable ?
                                    mUnpressedBackgroundColorResourceId : mPressedBackgroundColorResourceId);
                            mShareImageVertical.setEnabled(isAvailable);
                        }
                        if (mShareImageHorizontal != null) {
                            mShareImageHorizontal.setImageResource(isAvailable ?
                                    mImageShareAvailable : mImageShareUnavailable);
                            mShareImageHorizontal.setBackgroundResource(isAvailable ?
                                    mUnpressedBackgroundColorResourceId : mPressedBackgroundColorResourceId);
                            mShareImageHorizontal.setEnabled(isAvailable);
                        }
                        break;
                }
            }
        });
    }

    /**
     * @inheritDoc
     */
    @Override
    public void switchViewsFromChild() {
        // Called by the content share fragment to bring itself forward. The state it covers is
        // saved so that cancelContentShare can return to it: from VIDEO_CALL, mLastState becomes
        // VIDEO_CALL and the screen switches to CONTENT_SHARE. When content share is already
        // showing, only a redraw happens.
        if (mCurrentState != CurrentVisibleState.CONTENT_SHARE) {
            if (mLastState != mCurrentState) {
                mLastState = mCurrentState;
            }
            mCurrentState = CurrentVisibleState.CONTENT_SHARE;
        }
        switchFragments();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void showSwitchCameraIcon() {
    }

    /**
     * @inheritDoc
     */
    @Override
    public void hideSwitchCameraIcon() {
    }

    /**
     * @inheritDoc
     */
    @Override
    public void establishedCall() {
        // From now on timerChanged updates the duration and runs the auto-hide.
        mCallEstablished = true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void timerChanged(int currentTime) {
        // Ticks before the call is established, or while the audio status is not active, are
        // dropped completely, so the label freezes at its last value.
        if (mCallEstablished && (mLastAudioStatus == Call.MediaStatus.MEDIASTATUS_ACTIVE)) {
            mCurrentTime = currentTime;
            setCurrentTime();
            // Every accepted tick also checks whether the controls should slide away.
            processLastClickTime();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void showScreen() {
        // Removes the dim overlay only if it is showing; cancel also closes the dialog.
        if (mCustomDialogDimScreen != null && mCustomDialogDimScreen.isShowing()) {
            mCustomDialogDimScreen.cancel();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void dimScreen() {
        // Shows the overlay only if it is not already up, so repeated calls do not stack it.
        if (mCustomDialogDimScreen != null && !mCustomDialogDimScreen.isShowing()) {
            mCustomDialogDimScreen.show();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public synchronized void onCapabilitiesUpdate(final Capabilities capabilities) {
        // Synchronized, and the work runs on the UI thread. Each feature's flag is recomputed from
        // the peer capabilities, then its buttons are refreshed with the on-hold and running-share
        // limits.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "" + capabilities);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The always-available setting overrides the peer's instant messaging capability.
                if (mOncallChatAllwaysEnable) {
                    mOpenChatAvailable = true;
                } else {
                    if (capabilities.hasIm()) {
                        mOpenChatAvailable = true;
                    } else {
                        mOpenChatAvailable = false;
                    }
                }
                updateRCSActionState(ContentShareUtils.ContentShareType.CHAT, (mOpenChatAvailable || mOncallChatAllwaysEnable));

                // Location share needs both the peer's geolocation push capability and Google Play
                // Services on this device.
                if (capabilities.hasGeoLocationPush() && ContentShareUtils.LocationShareUtils.isGooglePlayServicesAvailable()) {
                    mShareLocationAvailable = true;
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "LOCATION AVAILABLE");
                } else {
                    mShareLocationAvailable = false;
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "LOCATION NOT AVAILABLE");
                }
                updateRCSActionState(ContentShareUtils.ContentShareType.LOCATION, (mShareLocationAvailable && !mCallOnHold));

                if (capabilities.hasVideoShare()) {
                    mShareVideoAvailable = true;
                } else {
                    mShareVideoAvailable = false;
                }
                // Video is offered only when the peer supports it, no outgoing video share runs
                // and the call is not on hold. For example, a supporting peer during an outgoing
                // share still gets a disabled button.
                updateRCSActionState(ContentShareUtils.ContentShareType.VIDEO, (mShareVideoAvailable && !mHasOutgoingVideoShare && !mCallOnHold));

                if (capabilities.hasImageShare()) {
                    mShareImageAvailable = true;
                } else {
                    mShareImageAvailable = false;
                }
                // Image follows the same rule, limited by an outgoing image share instead.
                updateRCSActionState(ContentShareUtils.ContentShareType.IMAGE, (mShareImageAvailable && !mHasOutgoingImageShare && !mCallOnHold));
            }
        });
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onWifiStrengthChange(WmcCall.WMCSignalStrength level, String levelAsString) {
        // Wi-Fi and GSM signal changes go through the same display path.
        setSignalUI(level, levelAsString);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onGsmStrengthChange(WmcCall.WMCSignalStrength level, String levelAsString) {
        setSignalUI(level, levelAsString);
    }

    /**
     * Empty at this level, and both end-call buttons call it, so those buttons act only when a
     * subclass overrides it.
     */
    protected void terminateCurrentCall() {
    }

    /**
     * Hook that toggleDialer calls before going back to the video view, so a subclass can recreate
     * its video fragment.
     */
    protected void initializeVideoCallFragment() {
    }

    /**
     * Screen content states. NONE is the starting value, and the first switchFragments replaces it
     * with a call state.
     */
    public enum CurrentVisibleState {
        VIDEO_CALL, VOICE_CALL, DIALER, CONTENT_SHARE, NONE
    }

    /**
     * Media shape of the call, taken from CallUtils in onCreateProcessing. Every value other than
     * CALL_VOICE is treated as a video layout.
     */
    public enum CurrentCallState {
        CALL_VOICE, CALL_REMOTE_VIDEO_ONLY, CALL_LOCAL_VIDEO_ONLY, CALL_VIDEO
    }

    /**
     * Broadcast receiver to get the headset connection state
     */
    public class HeadsetConnectionReceiver extends BroadcastReceiver {
        /**
         * The "state" extra is 0 for unplugged and 1 for plugged. Any other value, or a missing
         * extra, leaves mHeadsetConnected as it was.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    // The headset was unplugged
                    mHeadsetConnected = false;
                } else if (intent.getIntExtra("state", 0) == 1) {
                    // The headset was plugged
                    mHeadsetConnected = true;
                }
            }
            // Check if there is a pending connect headset
            if (mHeadsetConnectTaskPending) {
                // Switch to speaker
                toggleSpeaker(false);
                // The flag is cleared whether or not the toggle happened. Because
                // toggleSpeaker(false) returns early while a headset is connected, the pending
                // switch to speaker takes effect only when this broadcast reports no headset.
                mHeadsetConnectTaskPending = false;
            }
            // Logs the resulting headset state after every broadcast, including ones that changed
            // nothing.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Headset Connection State changed:" + mHeadsetConnected);
        }
    }

    @Override
    public void forceUpdateRcseState() {
        // Greys out image, video and location share in both orientations. The availability flags
        // and the chat button are left as they were.
        updateRCSActionState(ContentShareUtils.ContentShareType.IMAGE, false);
        updateRCSActionState(ContentShareUtils.ContentShareType.VIDEO, false);
        updateRCSActionState(ContentShareUtils.ContentShareType.LOCATION, false);
    }

    /**
     * Call event callbacks do nothing at this level; a subclass that needs them overrides them.
     */
    @Override
    public void onCallStateEvent(Call.State state, Call.StateReason stateReason, WmcCall call) {
    }

    @Override
    public void onNewWaitingCall(WmcCall newWaitingCall) {
    }

    @Override
    public void onCallAnswered(URI newCallUri, URI currentCallURI) {
    }

    /**
     * Call placement and incoming call callbacks are also ignored by this screen as written here.
     */
    @Override
    public void makeCall(URI contact, CallDefinitions.CallType callType) {

    }

    @Override
    public void removeFetchingNumberSelected(String contact) {
    }

    @Override
    public void onMakeCallResult(URI contact, boolean result, CallDefinitions.CallType callType) {
    }

    /**
     * No number is ever reported as fetching capabilities on this screen.
     */
    @Override
    public boolean isNumberFetchingCaps(String number) {
        return false;
    }

    @Override
    public void startCameraPhoto() {
    }

    @Override
    public void toggleEmailSelected(long id, String email) {
    }

    @Override
    public void removeEmailSelected(long id, List<String> email) {
    }

    /**
     * Email and contact selection do not exist on the call screen, so queries answer false and
     * changes are ignored.
     */
    @Override
    public boolean isEmailSelected(long id, List<String> emails) {
        return false;
    }

    @Override
    public void toggleFetchingNumberSelected(String contact) {
    }

    @Override
    public void onIncomingCall(URI number, CallDefinitions.CallType callType) {
    }

    @Override
    public void onCallTransfered(URI callURI, URI mURINumber) {
    }

    @Override
    public void toggleSelectedContact(long id) {
    }

    @Override
    public void removeSelectedContact(long id) {
    }

    @Override
    public boolean isContactSelected(long id) {
        return false;
    }

    /**
     * Conference updates are received but not shown by this base screen.
     */
    @Override
    public void onEventConferenceCallParticipantUpdated(URI uri, ConferenceCallParticipant groupChatParticipant) {
    }

    @Override
    public void onConferenceCallInfo(ConferenceCallInfo groupChatInfo) {
    }

    @Override
    public void onConferenceCallUpdated(ConferenceCallInfo groupChatInfo) {
    }
}
