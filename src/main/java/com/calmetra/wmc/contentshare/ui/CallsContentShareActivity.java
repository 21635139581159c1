/*
 * Shows an ongoing circuit-switched call together with the content share (image, location or
 * video) it was opened for. onCreate looks up the call from the intent's URI, builds the calls
 * controller and content share fragment, and stores the share direction, type and id from the
 * intent. onResume then replays that share once through processNewContentShare, which opens an
 * accept dialog for incoming shares or starts the outgoing one. Call state events for CS calls
 * update the stored call, and a disconnect, like terminateCurrentCall, cancels every share, turns
 * the speaker off and closes the activity. onDestroy clears the share notification only after that
 * teardown has run.
 */
package com.calmetra.wmc.contentshare.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManagerImpl;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallsGeneralCallActivity;
import com.calmetra.wmc.contentshare.ContentShareUtils;

import pt.vodafone.ephoneonenet.R;

/**
 * Activity used to show an ongoing CS call.
 * <p/>
 * Processes CS call states and drives the changes on the UI, and handles the initial
 * content share (image/location/video) it was started with.
 */
public class CallsContentShareActivity extends CallsGeneralCallActivity {

    /**
     * Marks the initial share as already handled. It is distinct from the -1 default used when the
     * intent has no share id, so a missing id alone does not stop the replay.
     */
    private static final int INVALID_VALUE = -2;

    /**
     * Set only in onCreate when there is no saved state. After a recreation from saved state the
     * direction stays null, so processNewContentShare does nothing.
     */
    private ContentShareUtils.ContentShareDirection mInitialContentShareDirection;
    private ContentShareUtils.ContentShareType mInitialContentShareType;
    private int mInitialContentShareId;
    /**
     * Set by onStateDisconnected, so onDestroy cancels the share notification only after the call
     * ended, not on other destroys such as a configuration recreation.
     */
    private boolean mUserFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_ongoing_call_cs);
        TAG = "CallsContentShareActivity";
        mCallTech = Call.Tech.TECH_CS;

        // Everything below runs only on a fresh start. When the call for the URI cannot be found,
        // the activity logs and finishes without creating the controller.
        if (savedInstanceState == null) {
            URI callUri = (URI) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");
            mCallLastState = CallUtils.StateUtils.getWmcCallByUri(callUri, CallsManagerImpl.CallOperationType.GET_ANY);

            if (mCallLastState != null) {
                // The fragment setup and the share extras below depend on this controller and on
                // mCallLastState, so they are read only after the call was found.
                mCallsController = new CallsController(this, true, CallsController.CallsSubscriptionMode.COMLIB, TAG);
                mCurrentState = CurrentVisibleState.VOICE_CALL;

                onCreateProcessing(callUri);
                initializeContentShareFragment(callUri);
                switchFragments();

                mInitialContentShareDirection = (ContentShareUtils.ContentShareDirection) getIntent().getSerializableExtra(
                        "pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_DIRECTION");
                mInitialContentShareType = (ContentShareUtils.ContentShareType) getIntent().getSerializableExtra(
                        "pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_TYPE");
                mInitialContentShareId = getIntent().getIntExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARE_ID", -1);

                //Start sensor listener
                mCallsController.startSensorListener(this);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Call info not found... Finishing activity");
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mCallsController != null) {
        }

        // Runs on every resume, but the id guard inside lets the initial share fire only once.
        processNewContentShare(mInitialContentShareDirection, mInitialContentShareType, mInitialContentShareId);
    }

    @Override
    protected void onPause() {
        if (mCallsController != null) {
            // Pairs with startSensorListener in onCreate.
            mCallsController.disableSensorListener();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mUserFinished) {
            // Done before the superclass teardown.
            ContentShareUtils.GeneralUtils.cancelContentShareNotification();
        }
        super.onDestroy();
    }

    @Override
    protected void setAllUIComponentsSubClass() {
        if (mCallDialerFrameLayout != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCallDialerFrameLayout.getLayoutParams();
            // Re-applies the unchanged params object, which makes the view lay out again.
            mCallDialerFrameLayout.setLayoutParams(params);
        }
    }

    @Override
    protected void setContactsUIComponents() {
        //Nothing to be done here
    }

    @Override
    protected void setVerticalUIComponentsSubClass() {
        //Hide switch camera icon
        hideSwitchCameraIcon();

        //Use the disabled dialer button background
        if (mDialerVertical != null) {
            // resolveAttribute with resolveRefs true follows theme references, so resourceId is
            // the final drawable. This gives the dialer and mute buttons the disabled look in this
            // activity.
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.buttonDialerDisabled, tv, true);
            mDialerVertical.setBackgroundResource(tv.resourceId);
        }

        //Use the disabled dialer button background on toggle mute
        if (mToggleMuteVertical != null) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.buttonDialerDisabled, tv, true);
            mToggleMuteVertical.setBackgroundResource(tv.resourceId);
        }
    }

    @Override
    protected void setHorizontalUIComponentsSubClass() {
        //Hide second shadow element
        ImageView shadowView = (ImageView) findViewById(R.id.iv_call_topshadow_horizontal_two);
        // No null check, so the layout for this orientation must contain this view.
        shadowView.setVisibility(View.GONE);

        //Use the disabled dialer button background
        if (mDialerHorizontal != null) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.buttonDialerDisabled, tv, true);
            mDialerHorizontal.setBackgroundResource(tv.resourceId);
        }

        //Use the disabled dialer button background on toggle mute
        if (mToggleMuteHorizontal != null) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.buttonDialerDisabled, tv, true);
            mToggleMuteHorizontal.setBackgroundResource(tv.resourceId);
        }
    }

    @Override
    public void onConfigurationChangedSubClass(Configuration newConfig) {
        // Branches on the stored orientation field, not on newConfig. Any value other than
        // portrait, including undefined, takes the horizontal branch.
        if (mCurrentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            //Assign right dialer params
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCallDialerFrameLayout.getLayoutParams();
            // In portrait the dialer keeps mDialerMargins above and below. Otherwise both margins
            // are 0 and the horizontal container is shown instead.
            params.bottomMargin = mDialerMargins;
            params.topMargin = mDialerMargins;
            mCallDialerFrameLayout.setLayoutParams(params);
            //Set visibility of layouts in order to the right be shown
            FrameLayout flVertical = ((FrameLayout) findViewById(R.id.fl_all_vertical_layout));
            flVertical.setVisibility(View.VISIBLE);
            FrameLayout flHorizontal = ((FrameLayout) findViewById(R.id.fl_all_horizontal_layout));
            flHorizontal.setVisibility(View.GONE);
        } else {
            //Assign right dialer params
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCallDialerFrameLayout.getLayoutParams();
            params.bottomMargin = 0;
            params.topMargin = 0;
            mCallDialerFrameLayout.setLayoutParams(params);
            //Set visibility of layouts in order to the right be shown
            FrameLayout flVertical = ((FrameLayout) findViewById(R.id.fl_all_vertical_layout));
            flVertical.setVisibility(View.GONE);
            FrameLayout flHorizontal = ((FrameLayout) findViewById(R.id.fl_all_horizontal_layout));
            flHorizontal.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void hideTabsVerticalSubClass() {
        if (mContentShareFragment != null) {
            // Queues two padding animations, from the bar height and from the video dialer margin
            // down to 0, each with length 1000. animStart then runs them together, so both must be
            // queued before it.
            mContentShareFragment.hidingVerticalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_TOP, mFullBottomBarVoiceHeight, 0, 1000);
            mContentShareFragment.hidingVerticalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_BOTTOM, mDialerMarginsVideo, 0, 1000);
            VideoRendererAPI.animStart();
        }
    }

    @Override
    protected void hideTabsHorizontalSubClass() {
        if (mContentShareFragment != null) {
            mContentShareFragment.hidingHorizontalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_LEFT, mFullBottomBarVoiceHeight, 0, 1000);
            mContentShareFragment.hidingHorizontalTabs(VideoRendererAPI.AnimationEntity.ANIMATION_GLOBAL_PADDING_RIGHT, mDialerMarginsVideo, 0, 1000);
            VideoRendererAPI.animStart();
        }
    }

    @Override
    protected void showTabsVerticalSubClass(boolean forceLayoutUpdate) {
        if (mContentShareFragment != null) {
            // The reverse of the hide case: top padding 0 and bottom padding the bar height, then
            // 0 and the video dialer margin. Here the fragment call does not need animStart.
            mContentShareFragment.showingVerticalTabs(0, mFullBottomBarVoiceHeight, 0, mDialerMarginsVideo);
        }
    }

    @Override
    protected void showTabsHorizontalSubClass(boolean forceLayoutUpdate) {
        if (mContentShareFragment != null) {
            mContentShareFragment.showingHorizontalTabs(mFullBottomBarVoiceHeight, 0, mDialerMarginsVideo, 0);
        }
    }

    @Override
    public void onCallStateEvent(Call.State state, Call.StateReason reason, WmcCall call) {
        // Events for calls of any other tech are ignored and leave mCallLastState unchanged.
        if (call.getTech() == Call.Tech.TECH_CS) {
            mCallLastState = call;

            switch (state) {
                case STATE_CONNECTED:
                    mCallEstablished = true;
                    break;
                case STATE_DISCONNECTED:
                    onStateDisconnected();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void showSwitchCameraIcon() {
        // May be invoked as a callback off the main thread, so view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The icon appears only when it is GONE and the device has both a front and a back
                // camera. For example, a device with only a front camera keeps it hidden. Each
                // orientation's button and divider are handled separately.
                if (mSwitchCameraVertical != null && mSwitchCameraVertical.getVisibility() == View.GONE
                        && VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.FrontCamera)
                        && VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.BackCamera)) {
                    mSwitchCameraVertical.setVisibility(View.VISIBLE);

                    if (mSwitchCameraVerticalDivider != null) {
                        mSwitchCameraVerticalDivider.setVisibility(View.VISIBLE);
                    }
                }
                if (mSwitchCameraHorizontal != null && mSwitchCameraHorizontal.getVisibility() == View.GONE
                        && VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.FrontCamera)
                        && VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.BackCamera)) {
                    mSwitchCameraHorizontal.setVisibility(View.VISIBLE);

                    if (mSwitchCameraHorizontalDivider != null) {
                        mSwitchCameraHorizontalDivider.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void hideSwitchCameraIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a VISIBLE button is hidden, and its divider is hidden only in that case. A
                // button in the INVISIBLE state is left as is.
                if (mSwitchCameraVertical != null && mSwitchCameraVertical.getVisibility() == View.VISIBLE) {
                    mSwitchCameraVertical.setVisibility(View.GONE);

                    if (mSwitchCameraVerticalDivider != null) {
                        if (mSwitchCameraVerticalDivider.getVisibility() == View.VISIBLE) {
                            mSwitchCameraVerticalDivider.setVisibility(View.GONE);
                        }
                    }
                }
                if (mSwitchCameraHorizontal != null && mSwitchCameraHorizontal.getVisibility() == View.VISIBLE) {
                    mSwitchCameraHorizontal.setVisibility(View.GONE);
                    if (mSwitchCameraHorizontalDivider != null) {
                        if (mSwitchCameraHorizontalDivider.getVisibility() == View.VISIBLE) {
                            mSwitchCameraHorizontalDivider.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Invoked when a STATE_DISCONNECTED is triggered with any reason
     */
    @SuppressLint("NewApi")
    private void onStateDisconnected() {
        // Set first so that onDestroy, triggered by finish below, clears the share notification.
        mUserFinished = true;

        //Force cancel content shares
        if (mContentShareFragment != null) {
            // Both directions are cancelled because an incoming and an outgoing share can run at
            // once.
            mContentShareFragment.cancelOutgoingContentShares();
            mContentShareFragment.cancelIncomingContentShares();
        }

        CallUtils.AudioUtils.setSpeakerphoneOn(false);
        finish();
        // finishAffinity exists only from API 16 (JELLY_BEAN), which is why NewApi is suppressed.
        // It closes this activity and those below it in the task with the same affinity. Older
        // versions instead send the task to the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setResult(RESULT_CANCELED);
            finishAffinity();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void terminateCurrentCall() {
        // Runs the same teardown as a disconnect event without waiting for one.
        onStateDisconnected();
    }

    private void processNewContentShare(ContentShareUtils.ContentShareDirection initialContentShareDirection, ContentShareUtils.ContentShareType
            initialContentShareType, int initialContentShareId) {
        // Checks the field rather than the parameter. This works because onResume passes the field
        // itself, and after the first run the field holds INVALID_VALUE. The type extra must be
        // present whenever the direction is, since switching on a null enum throws.
        if (mInitialContentShareId != INVALID_VALUE && initialContentShareDirection != null) {
            //  If a content share has been triggered by an incoming/outgoing event we must handle it properly
            switch (initialContentShareDirection) {
                case INCOMING:
                    switch (initialContentShareType) {
                        case IMAGE:
                            // Incoming shares pass their id to an accept dialog. Outgoing ones
                            // ignore the id: image opens the share dialog, location creates the
                            // share and video starts immediately.
                            mContentShareFragment.showImageShareAcceptDialog(mInitialContentShareId);
                            break;
                        case LOCATION:
                            mContentShareFragment.showLocationShareAcceptDialog(mInitialContentShareId);
                            break;
                        case VIDEO:
                            mContentShareFragment.showVideoShareAcceptDialog(mInitialContentShareId);
                            break;
                    }
                    break;
                case OUTGOING:
                    switch (initialContentShareType) {
                        case IMAGE:
                            mContentShareFragment.showImageShareDialog();
                            break;
                        case LOCATION:
                            mContentShareFragment.createLocationShare();
                            break;
                        case VIDEO:
                            mContentShareFragment.startVideoShare();
                            break;
                    }
                    break;
            }

            // Resetting the id makes later resumes skip the replay, so a share is never started or
            // offered twice.
            mInitialContentShareId = INVALID_VALUE;
        }
    }
}
