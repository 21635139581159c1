/*
 * Drives the screen for one ongoing VoIP call, named by a URI taken from saved state or the
 * launching intent, and finishes at once if no call matches that URI. The call's type (video or
 * voice, in mCurrentCallState) picks the video fragment or the content-share fragment and sets the
 * dialer margins, camera and settings buttons, and tab animations. The visible part of the screen
 * is tracked separately in mCurrentState. State events for this call update the hold icons and
 * texts or close the screen when it disconnects. A waiting call opens the incoming screen; once
 * answered, it becomes mCallUri and the old call moves to the on-hold bar, which can swap the two
 * back.
 */
package com.calmetra.wmc.calls.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManagerImpl;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Ongoing call screen implementation.
 */
public class CallsOngoingCallActivity extends CallsGeneralCallActivity {

    /**
     * Set by onNewWaitingCall and read by startIncomingCallActivity, which dereferences it, so it
     * must be set before that call.
     */
    private WmcCall mNewWaitingCall;

    // Layout buttons -------------------------------
    private ImageView mToggleOnHoldVertical, mToggleOnHoldHorizontal;
    /**
     * Read only by setVideoDrawable, which skips each button while it is null.
     */
    private ImageView mToggleVideoVertical, mToggleVideoHorizontal;
    /**
     * The settings button and the switch-camera button share a place on screen:
     * setAllUIComponentsSubClass and the show/hideSwitchCameraIcon methods show one of them and
     * hide the other.
     */
    private ImageView mCallSettingsVertical, mCallSettingsHorizontal;

    // On hold bar ----------------------------------
    private LinearLayout mOnHoldBarVertical, mOnHoldBarHorizontal;
    /**
     * The on-hold bar views are filled by showOnHoldUI with the contact of mOnHoldCallUri; they
     * hold nothing until a call is answered or switched.
     */
    private ImageView mOnHoldContactPictureVertical, mOnHoldContactPictureHorizontal;
    private ImageView mOnHoldSwitchCallVertical, mOnHoldSwitchCallHorizontal;
    private TextView mOnHoldContactNameHorizontal, mOnHoldContactNameVertical;
    private TextView mOnHoldPhoneNumberHorizontal, mOnHoldPhoneNumberVertical;

    // Video call frame layout --------------------------
    private FrameLayout mCallVideoFrameLayout;
    /**
     * Created lazily by initializeVideoCallFragment and released in onDestroy; each user checks it
     * for null first, since voice calls never create it.
     */
    private CallsOngoingCallVideoFragment mVideoFragment;
    /**
     * Keeps initializeVideoCallFragment from committing a second replace transaction for the same
     * container; nothing in this class sets it back to false.
     */
    private boolean mVideoFragmentAttached = false;

    // Resource IDs ---------------------
    private int mHoldResourceId = -1;
    /**
     * All four stay at -1 until setResourceIdsSubClass resolves them from the theme;
     * setVideoDrawable and processOnHoldUI apply whichever value they hold.
     */
    private int mResumeResourceId = -1;
    private int mStartVideoResourceId = -1;
    private int mStopVideoResourceId = -1;

    /**
     * Taken from the call in onCreate and refreshed by processVideoStatus; setVideoDrawable uses
     * it to choose the start or stop video icon.
     */
    private Call.MediaStatus mLastVideoStatus;
    /**
     * True when the launch extra or saved state says the screen was off; each path that finishes
     * because the call is gone then re-enables the keyguard.
     */
    private boolean mScreenWasOff = false;

    /**
     * Identifies this screen's call: state events are matched against it, it is saved in
     * onSaveInstanceState, and onCallAnswered and processSwitchOnHoldCall replace it.
     */
    private URI mCallUri;

    /**
     * The call shown in the on-hold bar, set when another call takes this screen.
     */
    private URI mOnHoldCallUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_ongoing_call);
        // TAG is assigned before the CallsController is built, because the controller receives TAG
        // as an argument.
        TAG = CallsOngoingCallActivity.class.getSimpleName();

        // The tech is fixed to VoIP, the same tech onCallStateEvent filters on.
        mCallTech = Call.Tech.TECH_VOIP;

        // Saved state takes priority over the intent, so a recreated screen gets back the call it
        // last showed, even after onCallAnswered replaced the URI the intent carried.
        if (savedInstanceState != null) {
            mScreenWasOff = savedInstanceState.getBoolean("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_SCREEN_OFF", false);
            mCallUri = (URI) savedInstanceState.getSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");
        } else {
            mScreenWasOff = getIntent().getBooleanExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_SCREEN_OFF", false);
            mCallUri = (URI) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");
        }

        // GET_ANY looks the call up whatever its kind; a null result means the call no longer
        // exists, and the else branch below then closes the screen.
        mCallLastState = CallUtils.StateUtils.getWmcCallByUri(mCallUri, CallsManagerImpl.CallOperationType.GET_ANY);

        if (mCallLastState != null) {

            // The controller is only built when the call exists; onResume treats a null controller
            // as a reason to finish.
            mCallsController = new CallsController(this, false, CallsController.CallsSubscriptionMode.CALLS_MANAGER, TAG);

            // Runs before the switch below, which reads mCurrentCallState to choose the visible
            // state.
            onCreateProcessing(mCallUri);

            mLastVideoStatus = mCallLastState.getVideoStatus();

            // Any other call type only logs the warning and mCurrentState keeps whatever value it
            // already had.
            switch (mCurrentCallState) {
                case CALL_VIDEO:
                case CALL_REMOTE_VIDEO_ONLY:
                case CALL_LOCAL_VIDEO_ONLY: {
                    // Video calls open on the video fragment with both top button rows hidden.
                    mCurrentState = CurrentVisibleState.VIDEO_CALL;
                    initializeVideoCallFragment();

                    mTopButtonsVerticalAll.setVisibility(View.GONE);
                    mTopButtonsHorizontal.setVisibility(View.GONE);

                    mHeadsetConnectTaskPending = true;

                    break;
                }
                case CALL_VOICE: {
                    mCurrentState = CurrentVisibleState.VOICE_CALL;
                    // Only voice calls use the proximity sensor; onResume and onPause enable and
                    // disable the listener started here, under the same CALL_VOICE test.
                    mCallsController.startSensorListener(this);
                    initializeContentShareFragment(mCallUri);
                    break;
                }
                default: {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Unexpected call state: " + mCurrentCallState);
                    break;
                }
            }

            // Switch fragment according to current state
            switchFragments();

        } else {

            // Logs the URI read from the intent, then tells the user the call ended and removes
            // its notification before closing.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Call info not found... Finishing activity=" + (URI) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI"));

            // Show message saying the call has finished
            CallUtils.GeneralUtils.showMessage(this, getString(R.string.call_ended), Toast.LENGTH_SHORT);

            // Remove the pushed notification
            CallUtils.StateUtils.cancelVoipNotifications();

            // Activate keyguard
            if (mScreenWasOff) {
                // Gives the keyguard back only when the screen was off at launch, matching the
                // screen-off flag read above.
                CallUtils.GeneralUtils.getKeyguardLocker().reenableKeyguard();
            }

            finish();
        }
    }

    /**
     * Both values are read back in onCreate; saving mCallUri keeps a call switched in by
     * onCallAnswered across recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_SCREEN_OFF", mScreenWasOff);
        outState.putSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", mCallUri);
    }

    /**
     * Re-reads the call because it may have changed while the screen was paused, for example
     * during a switch between call screens.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mCallsController != null) {
            mCallLastState = CallUtils.StateUtils.getWmcCallByUri(mCallUri, CallsManagerImpl.CallOperationType.GET_ANY);
            // Since && binds first, this finishes when the cached call is disconnected, or
            // whenever CallUtils reports the URI as disconnected; in the second case the call
            // passed on may be null, which onCallTerminated also treats as ended.
            if (mCallLastState != null && mCallLastState.getState() == Call.State.STATE_DISCONNECTED || CallUtils.StateUtils.wasCallDisconnected(mCallUri, CallsManagerImpl.CallOperationType.GET_ANY)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "Call finished while switching screens...");
                onCallTerminated(mCallLastState);
            } else {
                // enable the listener of the proximity sensor for audio calls
                switch (mCurrentCallState) {
                    case CALL_VOICE: {
                        mCallsController.enableSensorListener(this);
                        break;
                    }
                    default: {

                        break;
                    }
                }

                // An empty list yields a zero-length array, so the contacts controller is resumed
                // with no numbers.
                List<String> listOfNumbers = new ArrayList<String>();
                mContactsController.resume(listOfNumbers.toArray(new String[listOfNumbers.size()]));

                // Initial layouts process
                processInitialLayouts();
            }
        } else {
            // The controller is set only when onCreate found the call, so a null one means there
            // is no call to show.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Something is wrong with CallsController... Finishing activity");
            if(mScreenWasOff) {
                CallUtils.GeneralUtils.getKeyguardLocker().reenableKeyguard();
            }
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the sensor listener is turned off only for voice calls, before the
        // superclass pauses.
        if (mCallsController != null) {
            // disable the listener of the proximity sensor for audio calls
            switch (mCurrentCallState) {
                case CALL_VOICE: {
                    mCallsController.disableSensorListener();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops the fragment reference before the superclass tears down, so no later callback
        // reaches a stale fragment through this field.
        mVideoFragment = null;
        super.onDestroy();
    }

    @Override
    public void onCallStateEvent(final Call.State state, final Call.StateReason stateReason, final WmcCall call) {
        // Only VoIP events of this screen's call are handled; events for other techs or calls
        // leave the cached call and call type untouched.
        if (call.getTech() == Call.Tech.TECH_VOIP && URIUtils.compare(mCallUri, call.getPeer())) {
            // Both the cached call and its type are refreshed first, so the state handling below
            // and later layout switches see the new media state.
            mCallLastState = call;
            mCurrentCallState = CallUtils.GeneralUtils.getCallType(mCallLastState);

            switch (call.getState()) {
                // A connected event can still carry a local or remote hold, so it goes through
                // processAudioStatus instead of being ignored.
                case STATE_CONNECTED: {
                    // Take into account local/remote hold
                    processAudioStatus(call);
                    break;
                }
                case STATE_DISCONNECTED: {
                    onStateDisconnected(call);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The speakerphone is switched off straight away; finishing is handed to the UI thread, where
     * runOnUiThread runs it at once if already there and otherwise posts it.
     */
    private void onStateDisconnected(final WmcCall call) {
        CallUtils.AudioUtils.setSpeakerphoneOn(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCallTerminated(call);
            }
        });
    }

    /**
     * Synchronized because onResume, the disconnect path and terminateCurrentCall all reach it; a
     * second finish() on a closing activity is harmless.
     */
    private synchronized void onCallTerminated(WmcCall call) {
        // Finishes when there is no call, no controller, or the call has ended; for a live call
        // with a controller it returns without doing anything.
        if (call == null || mCallsController == null || call.getState() == Call.State.STATE_DISCONNECTED) {
            finish();
        }
    }

    /**
     * This method will set all the resources ids related with this subclass
     */
    @Override
    protected void setResourceIdsSubClass() {

        // One TypedValue is reused, so each resourceId is copied into its field right after the
        // resolveAttribute call that filled it.
        TypedValue tv = new TypedValue();

        getTheme().resolveAttribute(R.attr.iconOnHold, tv, true);
        mHoldResourceId = tv.resourceId;

        getTheme().resolveAttribute(R.attr.iconResumeCall, tv, true);
        mResumeResourceId = tv.resourceId;

        getTheme().resolveAttribute(R.attr.iconStartVideo, tv, true);
        mStartVideoResourceId = tv.resourceId;

        getTheme().resolveAttribute(R.attr.iconStopVideo, tv, true);
        mStopVideoResourceId = tv.resourceId;
    }

    /**
     * This method will set all UI components related with this subclass
     */
    @Override
    protected void setAllUIComponentsSubClass() {
        // Get the video call frame layout
        mCallVideoFrameLayout = (FrameLayout) findViewById(R.id.fl_video_fragment);

        // set different height and margins in order to set the visible area save for the video
        if (mCallDialerFrameLayout != null) {
            // For video calls, the dialer frame gets the plain margin at the bottom and the video
            // margin at the top; other call types keep their current margins.
            FrameLayout.LayoutParams dialerFrameLayoutParams = (FrameLayout.LayoutParams) mCallDialerFrameLayout.getLayoutParams();
            switch (mCurrentCallState) {
                case CALL_VIDEO:
                case CALL_REMOTE_VIDEO_ONLY:
                case CALL_LOCAL_VIDEO_ONLY: {

                    dialerFrameLayoutParams.bottomMargin = mDialerMargins;
                    dialerFrameLayoutParams.topMargin = mDialerMarginsVideo;

                    break;
                }
                default: {
                    break;
                }
            }

            // The changed params are set back on the view so the new margins take effect.
            mCallDialerFrameLayout.setLayoutParams(dialerFrameLayoutParams);
        }

        switch (mCurrentCallState) {
            case CALL_VIDEO:
            case CALL_REMOTE_VIDEO_ONLY:
            case CALL_LOCAL_VIDEO_ONLY: {
                // With both a front and a back camera, switching cameras is offered instead of
                // settings; otherwise the switch-camera button is hidden and settings stay.
                if (ContentShareUtils.VideoShareUtils.hasFrontCamera() && ContentShareUtils.VideoShareUtils.hasBackCamera()) {
                    mCallSettingsVertical.setVisibility(View.GONE);
                    mCallSettingsHorizontal.setVisibility(View.GONE);
                } else {
                    mSwitchCameraVertical.setVisibility(View.GONE);
                    mSwitchCameraHorizontal.setVisibility(View.GONE);
                }

                break;
            }
            case CALL_VOICE: {
                // Voice calls never show the switch-camera button.
                mSwitchCameraVertical.setVisibility(View.GONE);
                mSwitchCameraHorizontal.setVisibility(View.GONE);

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * This method will set all vertical UI components related with this subclass
     */
    @Override
    protected void setVerticalUIComponentsSubClass() {

        // Only the views this class owns are looked up here; the mute, dialer and switch-camera
        // views are fields of the superclass.
        mToggleOnHoldVertical = (ImageView) findViewById(R.id.iv_call_hold_vertical);
        mCallSettingsVertical = (ImageView) findViewById(R.id.iv_call_settings_vertical);
        mOnHoldBarVertical = (LinearLayout) findViewById(R.id.ll_ongoing_call_on_hold_vertical);
        mOnHoldContactPictureVertical = (ImageView) findViewById(R.id.iv_onhold_picture_vertical);
        mOnHoldContactNameVertical = (TextView) findViewById(R.id.iv_onhold_name_vertical);
        mOnHoldPhoneNumberVertical = (TextView) findViewById(R.id.iv_onhold_phone_vertical);
        mOnHoldSwitchCallVertical = (ImageView) findViewById(R.id.iv_onhold_switch_vertical);

        // ******************************************************************************
        // Bottom Buttons listeners
        // ******************************************************************************
        // Start/stop total holding the call
        if (mToggleOnHoldVertical != null) {
            // With false, this only sets the hold icon from the current audio status and leaves
            // the chat action alone.
            processOnHoldUI(false);

            // Clicks during a tab show/hide animation are ignored, so hold is not toggled halfway
            // through one.
            mToggleOnHoldVertical.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bottom tabs are currently being hiding/showing
                    if (!mHidingTabs) {
                        toggleOnHold();
                    }
                }
            });
        }

        // Mute/unmute the call's microphone
        if (mToggleMuteVertical != null) {
            // The mute icon starts from the call's real mute state, not a default.
            setMute(CallUtils.AudioUtils.isMuted(mCallUri));

            mToggleMuteVertical.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bottom tabs are currently being hiding/showing
                    if (!mHidingTabs) {
                        toggleMute();
                    }
                }
            });
        }

        // Start/stop audio settings
        if (mCallSettingsVertical != null) {
            mCallSettingsVertical.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        // Switch between call on hold and call on going
        if (mOnHoldSwitchCallVertical != null) {
            // Lets the user resume the call in the on-hold bar, which then takes over the main
            // screen.
            mOnHoldSwitchCallVertical.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processSwitchOnHoldCall();
                }
            });
        }

        // Disable or not dialer call button depending on the call type
        switch (mCurrentCallState) {
            // Video calls keep the dialer button but give it the disabled background and no click
            // listener, so tapping it does nothing.
            case CALL_VIDEO:
            case CALL_REMOTE_VIDEO_ONLY:
            case CALL_LOCAL_VIDEO_ONLY: {
                if (mDialerVertical != null) {
                    TypedValue tv = new TypedValue();
                    getTheme().resolveAttribute(R.attr.buttonDialerDisabled, tv, true);
                    mDialerVertical.setBackgroundResource(tv.resourceId);

                }
                break;
            }
            // Only voice calls can open the dialer.
            case CALL_VOICE: {
                if (mDialerVertical != null) {
                    mDialerVertical.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Bottom tabs are currently being hiding/showing
                            if (!mHidingTabs) {
                                // Toggle dialer
                                toggleDialer();
                            }
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * This method will set all horizontal UI components related with this subclass
     */
    @Override
    protected void setHorizontalUIComponentsSubClass() {

        // Horizontal twins of the vertical views; both sets are kept up to date so an orientation
        // change only swaps which container is visible.
        mToggleOnHoldHorizontal = (ImageView) findViewById(R.id.iv_call_hold_horizontal);
        mCallSettingsHorizontal = (ImageView) findViewById(R.id.iv_call_settings_horizontal);
        mOnHoldBarHorizontal = (LinearLayout) findViewById(R.id.ll_ongoing_call_on_hold_horizontal);
        mOnHoldContactPictureHorizontal = (ImageView) findViewById(R.id.iv_onhold_picture_horizontal);
        mOnHoldContactNameHorizontal = (TextView) findViewById(R.id.iv_onhold_name_horizontal);
        mOnHoldPhoneNumberHorizontal = (TextView) findViewById(R.id.iv_onhold_phone_horizontal);
        mOnHoldSwitchCallHorizontal = (ImageView) findViewById(R.id.iv_onhold_switch_horizontal);

        // ******************************************************************************
        // Bottom Buttons listeners
        // ******************************************************************************
        // Start/stop total holding the call
        if (mToggleOnHoldHorizontal != null) {

            // Same icon-only hold refresh as the vertical layout.
            processOnHoldUI(false);

            mToggleOnHoldHorizontal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bottom tabs are currently being hiding/showing
                    if (!mHidingTabs) {
                        toggleOnHold();
                    }
                }
            });
        }

        // Mute/unmute the call's microphone
        if (mToggleMuteHorizontal != null) {
            // Same mute-state refresh as in the vertical setup.
            setMute(CallUtils.AudioUtils.isMuted(mCallUri));

            mToggleMuteHorizontal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bottom tabs are currently being hiding/showing
                    if (!mHidingTabs) {
                        toggleMute();
                    }
                }
            });
        }

        // Start/stop audio settings
        if (mCallSettingsHorizontal != null) {
            mCallSettingsHorizontal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        // Switch between call on hold and call on going
        if (mOnHoldSwitchCallHorizontal != null) {
            // Same switch action as the vertical bar.
            mOnHoldSwitchCallHorizontal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processSwitchOnHoldCall();
                }
            });
        }

        // Disable or not dialer call button depending on the call type
        switch (mCurrentCallState) {
            case CALL_VIDEO:
            case CALL_REMOTE_VIDEO_ONLY:
            case CALL_LOCAL_VIDEO_ONLY: {
                // In landscape video calls the second top shadow is hidden as well; findViewById
                // is used without a null check, so the layout must contain this view.
                ImageView headTopShadow = (ImageView) findViewById(R.id.iv_call_topshadow_horizontal_two);
                headTopShadow.setVisibility(View.GONE);

                if (mDialerHorizontal != null) {
                    TypedValue tv = new TypedValue();
                    getTheme().resolveAttribute(R.attr.buttonDialerDisabled, tv, true);
                    mDialerHorizontal.setBackgroundResource(tv.resourceId);
                }

                break;
            }
            case CALL_VOICE: {
                // Dialer enabled in case of audio call
                if (mDialerHorizontal != null) {
                    // As in portrait, only voice calls get a working dialer button.
                    mDialerHorizontal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Bottom tabs are currently being hiding/showing
                            if (!mHidingTabs) {
                                // Toggle dialer
                                toggleDialer();
                            }
                        }
                    });
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The same margin rules as processInitialLayouts: a video call in landscape ends with top 0,
     * bottom 0 and right mDialerMarginsVideo, while a voice call in portrait gets the bar height
     * on top and bottom and right 0.
     */
    @Override
    public void onConfigurationChangedSubClass(Configuration newConfig) {
        // set different height and margins in order to set the visible area save for the video
        if (mCurrentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {

            // Call types other than video and voice keep the top and bottom margins they had; only
            // the right margin is reset.
            FrameLayout.LayoutParams dialerFrameLayoutParams = (FrameLayout.LayoutParams) mCallDialerFrameLayout.getLayoutParams();
            switch (mCurrentCallState) {
                case CALL_VIDEO:
                case CALL_REMOTE_VIDEO_ONLY:
                case CALL_LOCAL_VIDEO_ONLY: {

                    dialerFrameLayoutParams.bottomMargin = mFullBottomBarVoiceHeight;
                    dialerFrameLayoutParams.topMargin = mDialerMarginsVideo;

                    break;
                }
                case CALL_VOICE: {
                    dialerFrameLayoutParams.bottomMargin = mFullBottomBarVoiceHeight;
                    dialerFrameLayoutParams.topMargin = mFullBottomBarVoiceHeight;

                    break;
                }
                default: {
                    break;
                }
            }


            dialerFrameLayoutParams.rightMargin = 0;

            mCallDialerFrameLayout.setLayoutParams(dialerFrameLayoutParams);

            ((FrameLayout) findViewById(R.id.fl_all_vertical_layout)).setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.fl_all_horizontal_layout)).setVisibility(View.GONE);

        } else {
            // Landscape always clears the top and bottom margins before the call type decides the
            // right margin.
            FrameLayout.LayoutParams dialerFrameLayoutParams = (FrameLayout.LayoutParams) mCallDialerFrameLayout.getLayoutParams();

            dialerFrameLayoutParams.bottomMargin = 0;
            dialerFrameLayoutParams.topMargin = 0;

            switch (mCurrentCallState) {
                case CALL_VIDEO:
                case CALL_REMOTE_VIDEO_ONLY:
                case CALL_LOCAL_VIDEO_ONLY: {

                    dialerFrameLayoutParams.rightMargin = mDialerMarginsVideo;

                    break;
                }
                case CALL_VOICE: {
                    dialerFrameLayoutParams.rightMargin = 0;

                    break;
                }
                default: {
                    break;
                }
            }

            mCallDialerFrameLayout.setLayoutParams(dialerFrameLayoutParams);

            ((FrameLayout) findViewById(R.id.fl_all_vertical_layout)).setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_all_horizontal_layout)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method will set the contacts UI components
     */
    @Override
    protected void setContactsUIComponents() {
        // Both names come from mCallUri, so they follow whichever call currently owns the screen.
        mDisplayNameVertical = (TextView) findViewById(R.id.tv_call_name_vertical);
        mDisplayNameHorizontal = (TextView) findViewById(R.id.tv_call_name_horizontal);

        // The name of this screen's call, in both orientations
        if (mDisplayNameVertical != null) {
            mDisplayNameVertical.setText(CallUtils.ContactsUtils.getFormattedContactName(mCallUri));
        }
        if (mDisplayNameHorizontal != null) {
            mDisplayNameHorizontal.setText(CallUtils.ContactsUtils.getFormattedContactName(mCallUri));
        }
    }

    @Override
    protected void hideTabsVerticalSubClass() {
        // The two padding animations are only queued by the fragment calls; animStart then runs
        // them together. Video uses mDialerMarginsVideo for the top, while voice uses the bar
        // height for both edges.
        switch (mCurrentCallState) {
            case CALL_VIDEO:
            case CALL_REMOTE_VIDEO_ONLY:
            case CALL_LOCAL_VIDEO_ONLY: {

                if (mVideoFragment != null) {
                    mVideoFragment.hidingVerticalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_TOP, mDialerMarginsVideo, 0, 1000);
                    mVideoFragment.hidingVerticalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_BOTTOM, mFullBottomBarVoiceHeight, 0, 1000);

                    // start the animation all together
                    VideoRendererAPI.animStart();
                }

                break;
            }
            case CALL_VOICE: {
                // Nothing is animated when the content-share fragment does not exist.
                if (mContentShareFragment != null) {
                    mContentShareFragment.hidingVerticalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_TOP, mFullBottomBarVoiceHeight, 0, 1000);
                    mContentShareFragment.hidingVerticalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_BOTTOM, mFullBottomBarVoiceHeight, 0, 1000);

                    // start the animation all together
                    VideoRendererAPI.animStart();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void hideTabsHorizontalSubClass() {
        // Landscape counterpart of hideTabsVerticalSubClass, animating the left and right paddings
        // with the same sizes per call type.
        switch (mCurrentCallState) {
            case CALL_VIDEO:
            case CALL_REMOTE_VIDEO_ONLY:
            case CALL_LOCAL_VIDEO_ONLY: {

                if (mVideoFragment != null) {
                    mVideoFragment.hidingHorizontalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_LEFT, mDialerMarginsVideo, 0, 1000);
                    mVideoFragment.hidingHorizontalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_RIGHT, mFullBottomBarVoiceHeight, 0, 1000);

                    // start the animation all together
                    VideoRendererAPI.animStart();
                }

                break;
            }
            case CALL_VOICE: {
                if (mContentShareFragment != null) {
                    mContentShareFragment.hidingHorizontalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_LEFT, mFullBottomBarVoiceHeight, 0, 1000);
                    mContentShareFragment.hidingHorizontalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_RIGHT, mFullBottomBarVoiceHeight, 0, 1000);

                    // start the animation all together
                    VideoRendererAPI.animStart();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void showTabsVerticalSubClass(boolean forceLayoutUpdate) {
        // Uses the same sizes the hide step animates, mDialerMarginsVideo and
        // mFullBottomBarVoiceHeight for video and the bar height twice for voice, passed to the
        // fragment for the current call type.
        switch (mCurrentCallState) {
            case CALL_VIDEO:
            case CALL_REMOTE_VIDEO_ONLY:
            case CALL_LOCAL_VIDEO_ONLY: {

                if (mVideoFragment != null) {
                    mVideoFragment.showingVerticalTabs(0, mDialerMarginsVideo, 0, mFullBottomBarVoiceHeight);
                }

                break;
            }
            case CALL_VOICE: {
                if (mContentShareFragment != null) {
                    mContentShareFragment.showingVerticalTabs(0, mFullBottomBarVoiceHeight, 0, mFullBottomBarVoiceHeight);
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void showTabsHorizontalSubClass(boolean forceLayoutUpdate) {
        // Landscape counterpart of showTabsVerticalSubClass, with the sizes in the horizontal
        // order.
        switch (mCurrentCallState) {
            case CALL_VIDEO:
            case CALL_REMOTE_VIDEO_ONLY:
            case CALL_LOCAL_VIDEO_ONLY: {

                if (mVideoFragment != null) {
                    mVideoFragment.showingHorizontalTabs(mDialerMarginsVideo, 0, mFullBottomBarVoiceHeight, 0);
                }

                break;
            }
            case CALL_VOICE: {
                if (mContentShareFragment != null) {
                    mContentShareFragment.showingHorizontalTabs(mFullBottomBarVoiceHeight, 0, mFullBottomBarVoiceHeight, 0);
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void switchFragmentsSubClass() {
        // The video container shows only in VIDEO_CALL; the voice, dialer and content-share states
        // make it INVISIBLE, which keeps its space in the layout unlike GONE.
        switch (mCurrentState) {
            case VIDEO_CALL: {
                mCallVideoFrameLayout.setVisibility(View.VISIBLE);

                break;
            }
            case VOICE_CALL:
            case DIALER:
            case CONTENT_SHARE: {
                mCallVideoFrameLayout.setVisibility(View.INVISIBLE);

                break;
            }
            default: {
                // Any other visible state falls back to the call type: visible for the three video
                // types, invisible for voice.
                switch (mCurrentCallState) {
                    case CALL_VIDEO:
                    case CALL_REMOTE_VIDEO_ONLY:
                    case CALL_LOCAL_VIDEO_ONLY: {
                        mCallVideoFrameLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case CALL_VOICE: {
                        mCallVideoFrameLayout.setVisibility(View.INVISIBLE);

                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Instantiates and shows video call fragment
     */
    @Override
    protected void initializeVideoCallFragment() {
        // The fragment gets the launching intent's extras as its arguments, so it sees the
        // intent's values, not a call URI later set by onCallAnswered.
        if (mVideoFragment == null) {
            mVideoFragment = new CallsOngoingCallVideoFragment();
            mVideoFragment.setArguments(getIntent().getExtras());
        }

        // The replace is committed once; commit is asynchronous, so the fragment may not be
        // attached yet when this method returns.
        if (!mVideoFragmentAttached && mVideoFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fl_video_fragment, mVideoFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
            mVideoFragmentAttached = true;
        }
    }

    @Override
    public void onNewWaitingCall(WmcCall newWaitingCall) {
        // The waiting call must be stored before the incoming screen starts, since
        // startIncomingCallActivity reads it.
        mNewWaitingCall = newWaitingCall;
        startIncomingCallActivity();
    }

    @Override
    public void onCallAnswered(URI newCallUri, URI currentCallURI) {
        // The answered call becomes this screen's call, and the call the screen had goes to the
        // on-hold bar (the controller does not name it).
        mOnHoldCallUri = mCallUri;
        mCallUri = newCallUri;

        // Cancel the content share and move it to the new call
        if (mContentShareFragment != null) {
            // The share on the old call is cancelled before the fragment is pointed at the new
            // call, so nothing carries over from the held call.
            mContentShareFragment.cancelContentShare(true);
            mContentShareFragment.updateCallUri(newCallUri);
        }

        // The UI is rebuilt after mCallUri changes, so the mute state and other views are read for
        // the new call.
        setAllUIComponents();

        // Shows the previous call, now in mOnHoldCallUri, in the on-hold bar.
        showOnHoldUI(mOnHoldCallUri);
    }

    @Override
    public void showSwitchCameraIcon() {
        // Acts only on a switch-camera button that is GONE: settings are hidden first, then the
        // switch button is shown if both cameras exist. With a single camera, settings are shown
        // again and the switch button stays hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSwitchCameraVertical != null && mSwitchCameraVertical.getVisibility() == View.GONE) {

                    if (mCallSettingsVertical != null && mCallSettingsVertical.getVisibility() == View.VISIBLE) {
                        mCallSettingsVertical.setVisibility(View.GONE);
                    }

                    if (ContentShareUtils.VideoShareUtils.hasFrontCamera() && ContentShareUtils.VideoShareUtils.hasBackCamera()) {
                        mSwitchCameraVertical.setVisibility(View.VISIBLE);
                    } else {
                        mCallSettingsVertical.setVisibility(View.VISIBLE);
                    }
                }

                // Same rule for the landscape buttons, checked on its own because the two layouts
                // can differ.
                if (mSwitchCameraHorizontal != null && mSwitchCameraHorizontal.getVisibility() == View.GONE) {

                    if (mCallSettingsHorizontal != null && mCallSettingsHorizontal.getVisibility() == View.VISIBLE) {
                        mCallSettingsHorizontal.setVisibility(View.GONE);
                    }

                    if (ContentShareUtils.VideoShareUtils.hasFrontCamera() && ContentShareUtils.VideoShareUtils.hasBackCamera()) {
                        mSwitchCameraHorizontal.setVisibility(View.VISIBLE);
                    } else {
                        mCallSettingsHorizontal.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void hideSwitchCameraIcon() {
        // hide the switch camera button, this function has to run on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inverse of showSwitchCameraIcon: only a visible switch-camera button is hidden,
                // and the settings button comes back in its place.
                if (mSwitchCameraVertical != null && mSwitchCameraVertical.getVisibility() == View.VISIBLE) {

                    if (mCallSettingsVertical != null && mCallSettingsVertical.getVisibility() == View.GONE) {
                        mCallSettingsVertical.setVisibility(View.VISIBLE);
                    }

                    mSwitchCameraVertical.setVisibility(View.GONE);
                }

                if (mSwitchCameraHorizontal != null && mSwitchCameraHorizontal.getVisibility() == View.VISIBLE) {

                    if (mCallSettingsHorizontal != null && mCallSettingsHorizontal.getVisibility() == View.GONE) {
                        mCallSettingsHorizontal.setVisibility(View.VISIBLE);
                    }

                    mSwitchCameraHorizontal.setVisibility(View.GONE);
                }
            }
        });
    }

    //*****************************************************************************************
    // Private methods or listeners
    //*****************************************************************************************

    /**
     * Processes all the initial layouts set
     */
    private void processInitialLayouts() {
        // Initial layouts process
        mCurrentScreenOrientation = getResources().getConfiguration().orientation;
        // The orientation stored here is the one onConfigurationChangedSubClass later reads; the
        // margins follow the same rules it applies.
        if (mCurrentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {

            FrameLayout.LayoutParams dialerFrameLayoutParams = (FrameLayout.LayoutParams) mCallDialerFrameLayout.getLayoutParams();
            switch (mCurrentCallState) {
                case CALL_VIDEO:
                case CALL_REMOTE_VIDEO_ONLY:
                case CALL_LOCAL_VIDEO_ONLY: {

                    dialerFrameLayoutParams.bottomMargin = mFullBottomBarVoiceHeight;
                    dialerFrameLayoutParams.topMargin = mDialerMarginsVideo;

                    break;
                }
                case CALL_VOICE: {
                    dialerFrameLayoutParams.bottomMargin = mFullBottomBarVoiceHeight;
                    dialerFrameLayoutParams.topMargin = mFullBottomBarVoiceHeight;

                    break;
                }
                default: {
                    break;
                }
            }


            dialerFrameLayoutParams.rightMargin = 0;

            mCallDialerFrameLayout.setLayoutParams(dialerFrameLayoutParams);

            ((FrameLayout) findViewById(R.id.fl_all_vertical_layout)).setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.fl_all_horizontal_layout)).setVisibility(View.GONE);

        } else {
            FrameLayout.LayoutParams dialerFrameLayoutParams = (FrameLayout.LayoutParams) mCallDialerFrameLayout.getLayoutParams();

            dialerFrameLayoutParams.bottomMargin = 0;
            dialerFrameLayoutParams.topMargin = 0;

            switch (mCurrentCallState) {
                case CALL_VIDEO:
                case CALL_REMOTE_VIDEO_ONLY:
                case CALL_LOCAL_VIDEO_ONLY: {

                    dialerFrameLayoutParams.rightMargin = mDialerMarginsVideo;

                    break;
                }
                case CALL_VOICE: {
                    dialerFrameLayoutParams.rightMargin = 0;

                    break;
                }
                default: {
                    break;
                }
            }

            mCallDialerFrameLayout.setLayoutParams(dialerFrameLayoutParams);

            ((FrameLayout) findViewById(R.id.fl_all_vertical_layout)).setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_all_horizontal_layout)).setVisibility(View.VISIBLE);
        }

        // Only the video and content-share states hide the tabs at start, in the current
        // orientation; the other states leave the tabs as they are.
        switch (mCurrentState) {

            case VIDEO_CALL:
            case CONTENT_SHARE: {
                // Get the visibility consistent with the tabs status and layout mode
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
     * Each button is updated in its own posted runnable and skipped while it is null.
     */
    private void setVideoDrawable() {
        if (mToggleVideoVertical != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Video enabled locally or remotely
                    if (mLastVideoStatus != Call.MediaStatus.MEDIASTATUS_NONE &&
                            mLastVideoStatus != Call.MediaStatus.MEDIASTATUS_REMOTE_HOLD) {
                        // Any video status other than NONE and REMOTE_HOLD means video is running,
                        // so the stop icon is shown; for example MEDIASTATUS_REMOTE_HOLD shows the
                        // start icon.
                        mToggleVideoVertical.setImageResource(mStopVideoResourceId);
                    } else {
                        mToggleVideoVertical.setImageResource(mStartVideoResourceId);

                    }
                }
            });
        }
        if (mToggleVideoHorizontal != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Video enabled locally or remotely
                    if (mLastVideoStatus != Call.MediaStatus.MEDIASTATUS_NONE &&
                            mLastVideoStatus != Call.MediaStatus.MEDIASTATUS_REMOTE_HOLD) {
                        mToggleVideoHorizontal.setImageResource(mStopVideoResourceId);
                    } else {
                        mToggleVideoHorizontal.setImageResource(mStartVideoResourceId);
                    }
                }
            });
        }
    }

    /**
     * Set the UI necessary in the on hold functionality
     */
    private void processOnHoldUI(boolean checkShareOfferStatus) {

        // Call on hold --------------------
        if (mToggleOnHoldVertical != null) {
            // The icon shows the action a tap will take, the same rule toggleOnHold uses: NONE or
            // LOCAL_HOLD shows resume; any other status, remote hold included, shows hold.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLastAudioStatus != Call.MediaStatus.MEDIASTATUS_NONE &&
                            mLastAudioStatus != Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD) {
                        mToggleOnHoldVertical.setImageResource(mHoldResourceId);
                    } else {
                        mToggleOnHoldVertical.setImageResource(mResumeResourceId);
                    }
                }
            });
        }
        if (mToggleOnHoldHorizontal != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLastAudioStatus != Call.MediaStatus.MEDIASTATUS_NONE &&
                            mLastAudioStatus != Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD) {
                        mToggleOnHoldHorizontal.setImageResource(mHoldResourceId);
                    } else {
                        mToggleOnHoldHorizontal.setImageResource(mResumeResourceId);
                    }
                }
            });
        }

        // The chat action is enabled only when chat is available and the call is not on hold;
        // processAudioStatus sets mCallOnHold before calling this with true.
        if (checkShareOfferStatus) {
            updateRCSActionState(ContentShareUtils.ContentShareType.CHAT, mOpenChatAvailable && !mCallOnHold);
        }
    }

    /**
     * Turns the call's audio status into the on-hold flag, the duration-field text, the share
     * cancellation and the button icons.
     */
    private void processAudioStatus(WmcCall call) {
        boolean processCancelShareOnHold = false;
        String onHoldString;

        mLastAudioStatus = call.getAudioStatus();

        switch (mLastAudioStatus) {
            case MEDIASTATUS_LOCAL_HOLD: {
                onHoldString = getString(R.string.call_on_hold);
                processCancelShareOnHold = true;
                mCallOnHold = true;
                break;
            }
            case MEDIASTATUS_REMOTE_HOLD: {
                onHoldString = getString(R.string.call_remote_hold);
                processCancelShareOnHold = true;
                mCallOnHold = true;
                break;
            }
            // No audio at all is treated like a local hold, with the same text, and content share
            // is cancelled.
            case MEDIASTATUS_NONE: {
                onHoldString = getString(R.string.call_on_hold);
                processCancelShareOnHold = true;
                mCallOnHold = true;
                break;
            }
            // Any other audio status clears the hold flag and sets no text, so the duration field
            // is not overwritten.
            default: {
                onHoldString = null;
                mCallOnHold = false;
                break;
            }
        }

        // Runs after mCallOnHold is set, so the share actions it updates are disabled.
        if (processCancelShareOnHold) {
            processCancelShareOnHold();
        }

        // The default case leaves the text null, which isEmpty catches, so the duration views only
        // change for the hold cases.
        if (!TextUtils.isEmpty(onHoldString)) {
            // The inner Runnable needs a final copy of the text.
            final String s = onHoldString;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set the on hold text in the call duration text view
                    if (mCallDurationVertical != null) {
                        mCallDurationVertical.setText(s);
                    }

                    if (mCallDurationHorizontal != null) {
                        mCallDurationHorizontal.setText(s);
                    }
                }
            });
        }

        // Always refreshes the icons and the chat action, including when the call leaves hold.
        processOnHoldUI(true);
    }

    private void processVideoStatus(WmcCall call) {
        // Stores the status first, so both the fragment update and setVideoDrawable use the new
        // value.
        mLastVideoStatus = call.getVideoStatus();

        if (mVideoFragment != null) {
            mVideoFragment.updateVideoStatus(mLastVideoStatus);
        }

        setVideoDrawable();
    }

    /**
     * Acts only when content share is the visible state: the share is cancelled, all four share
     * flags are cleared, and the video and image actions are updated. With mCallOnHold true, for
     * example, mShareVideoAvailable true still yields a disabled video action.
     */
    private void processCancelShareOnHold() {
        // Cancel any ongoing content share while the call is on hold
        if (mCurrentState == CurrentVisibleState.CONTENT_SHARE) {
            cancelContentShare();

            mHasOutgoingVideoShare = false;
            mHasIncomingVideoShare = false;
            mHasOutgoingImageShare = false;
            mHasLocationShare = false;

            updateRCSActionState(ContentShareUtils.ContentShareType.VIDEO, mShareVideoAvailable && !mCallOnHold);
            updateRCSActionState(ContentShareUtils.ContentShareType.IMAGE, mShareImageAvailable && !mCallOnHold);
        }
    }

    /**
     * Also passes this screen's call URI, which the incoming screen receives alongside the waiting
     * call's peer and type.
     */
    private void startIncomingCallActivity() {
        // The waiting call is offered on the incoming screen, which holds this call if it is answered
        startActivity(IntentCreator.Calls.startIncomingCall(this, mNewWaitingCall.getPeer(),
                mNewWaitingCall.getCallType(), false, mCallUri));
    }

    private void toggleOnHold() {
        // Same rule as the hold/resume icon in processOnHoldUI: a call held here, or with no audio,
        // is resumed; any other is held. The state event that follows updates the screen.
        CallAPI.CallActionCallback callback = new CallAPI.CallActionCallback() {
            @Override
            public void onCallAction(boolean success) {
                // The callback only logs the result; the UI changes when the next state event
                // arrives.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "toggle on hold: " + mCallUri + " success: " + success);
            }
        };
        if (mLastAudioStatus == Call.MediaStatus.MEDIASTATUS_NONE ||
                mLastAudioStatus == Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD) {
            mCallsController.unholdCall(callback, mCallUri);
        } else {
            mCallsController.holdCall(callback, mCallUri);
        }
    }

    /**
     * The contact is cached by the URI's username; photos are loaded on the calling thread, while
     * the texts and bar visibility are set on the UI thread.
     */
    private void showOnHoldUI(final URI currentCallURI) {
        // Load the contact information (image and names)
        Contact contact = ContactUtils.getCachedContact(currentCallURI.getUsername());
        CallUtils.ContactsUtils.loadContactPhoto(this, contact, mOnHoldContactPictureVertical);
        CallUtils.ContactsUtils.loadContactPhoto(this, contact, mOnHoldContactPictureHorizontal);


        // Set the on hold contact info
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The formatted name goes in the name field and the raw username in the number
                // field, for both orientations.
                mOnHoldContactNameVertical.setText(CallUtils.ContactsUtils.getFormattedContactName(currentCallURI));
                mOnHoldContactNameHorizontal.setText(CallUtils.ContactsUtils.getFormattedContactName(currentCallURI));

                mOnHoldPhoneNumberVertical.setText(currentCallURI.getUsername());
                mOnHoldPhoneNumberHorizontal.setText(currentCallURI.getUsername());

                mOnHoldBarVertical.setVisibility(View.VISIBLE);
                mOnHoldBarHorizontal.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only hides the bars; the name, number and photo stay as they were last set.
     */
    private void hideOnHoldUI() {
        // Hide the on hold contact info
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnHoldBarVertical.setVisibility(View.GONE);
                mOnHoldBarHorizontal.setVisibility(View.GONE);
            }
        });
    }

    private void processSwitchOnHoldCall() {
        // The held call is resumed (its resume holds the other calls) and takes this screen, as
        // an answered call does.
        URI heldCallUri = mOnHoldCallUri;
        mCallsController.unholdCall(new CallAPI.CallActionCallback() {
            @Override
            public void onCallAction(boolean success) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "switch to on hold call success: " + success);
            }
        }, heldCallUri);
        // The screen switches at once without waiting for the resume callback, so it changes even
        // if the resume fails.
        onCallAnswered(heldCallUri, mCallUri);
    }

    @Override
    protected void terminateCurrentCall() {
        // As in My Calls, the screen closes as soon as the end is requested, without waiting for
        // the disconnected event.
        mCallsController.terminateCall(mCallUri);
        // Passing null makes onCallTerminated finish unconditionally.
        onCallTerminated(null);
    }
}
