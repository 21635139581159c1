/*
 * Shows a full-screen incoming call screen for one voice or video call over the lock screen, where
 * the user can answer, reject, or reject with a prepared reply. onCreate reads the caller URI,
 * call type and new-call flag from the launching intent. It then builds the chat, call and
 * capabilities controllers, picks the layout, attaches the caller fragment and wires the buttons
 * through setUIComponents. Each user action goes to CallsControllerLite and then to
 * endIncomingCall, which finishes the activity and re-enables the keyguard if it was locked at
 * start. A reject with a message asks for the caller's capabilities, and the text is sent later in
 * onCapabilitiesUpdate. A VoIP disconnect reported to onCallStateEvent also closes the screen.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.controllers.CallsControllerLite;
import com.calmetra.wmc.calls.controllers.ICallsControllerLiteCallback;
import com.calmetra.wmc.calls.entities.CallRejectMessage;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.modules.ModuleManager;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * This Activity is responsible to handle incoming VoIP and VT calls, it
 * will only handle one call at time
 *
 */
public class CallsIncomingCallActivity extends AbstractFragActivity
        implements ISpecificCapabilitiesListener, ICallsControllerLiteCallback, ChatControllerCallback {

    /**
     * Caller panel fragment: a new one on first creation, or the one the fragment manager restored
     * after a recreation.
     */
    private CallsIncomingCallFragment mIncomingCallFragment;

    /**
     * Caller URI from the intent. onCreate finishes without it, and the answer, reject and reply
     * paths all use it.
     */
    private URI mCallUri;
    /**
     * Call already in progress, taken from the intent. It is passed to holdAndAnswer when mNewCall
     * is false, and may be null otherwise.
     */
    private URI mCurrentCallUri;
    /**
     * Voice or video, defaulting to voice when the intent has none. It selects the layout, the
     * button icons and which answer path the main button takes.
     */
    private CallDefinitions.CallType mCallType;

    private RelativeLayout mRejectCall;
    private RelativeLayout mAnswerCall;
    private ImageView mRejectCallImage;
    private ImageView mAnswerCallImage;

    /**
     * Container that hosts the caller fragment. Tapping it closes the reply panel when the panel
     * is open.
     */
    private FrameLayout mCallFrameLayout;

    private RelativeLayout mRejectSms;
    private FontTextView mRejectSmsText;
    private ImageView mRejectSmsImage;
    /**
     * Panel holding the prepared replies. Opening raises its bottom margin by 245dp, and closing
     * lowers it again.
     */
    private LinearLayout mRejectMessagesLayout;
    private FontTextView mRejectMessageOne;
    private FontTextView mRejectMessageTwo;
    private FontTextView mRejectMessageThree;
    private FontTextView mRejectMessageFour;

    private RelativeLayout mVoiceOnly;

    /**
     * Minimum downward fling distance, in pixels, that closes the reply panel.
     */
    private final int          SWIPE_MIN_DISTANCE         = 100;
    /**
     * Minimum vertical fling speed, in pixels per second, for the same close gesture.
     */
    private final int          SWIPE_THRESHOLD_VELOCITY   = 100;
    /**
     * True while the panel is raised. show and hide change the margin relative to its current
     * value, so this flag keeps them strictly alternating.
     */
    private boolean            mRejectSmsOpen             = false;
    private ChatController     mChatController;
    private CallsControllerLite mCallsController;
    /**
     * Text of the reply the user picked, kept until the asynchronous capabilities answer arrives
     * in onCapabilitiesUpdate.
     */
    private String             mChoosedRejectMessage;

    /**
     * True if the keyguard was in restricted input mode at creation. In that case onCreate
     * disables the keyguard and endIncomingCall re-enables it.
     */
    private boolean mScreenWasOff;
    /**
     * Partial wake lock taken in onCreate. It is released either on the early finish or in onStop.
     */
    private PowerManager.WakeLock wl;
    private CapabilitiesController mCapabilitiesController;
    private List<CallRejectMessage> mRejectMessages;
    /**
     * False when another call is active, so answering holds mCurrentCallUri first. When the extra
     * is absent it defaults to true.
     */
    private boolean mNewCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAG is inherited; it labels log lines and is handed to CallsControllerLite.
        TAG = "CallsIncomingCallActivity";

        // Flags to show fullscreen over the lockscreen (or keyguard) and turn the screen on if it's off
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // First store the status of the phone lock/keyguard
        mScreenWasOff = CallUtils.GeneralUtils.getKeyguardManager().inKeyguardRestrictedInputMode();

        // Acquire the wake lock to keep the CPU running
        wl = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Incoming Call");
        wl.acquire();

        // The screen is built on every start, a recreation too; the controllers stay null only
        // after the early finish below, which is why onResume and onPause null-check them.
        {
            // The activity cannot work without the caller URI, so it finishes at once. The wake
            // lock is already held here, so it is released before finishing.
            mCallUri = (URI) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");
            if (mCallUri == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Trying to start an incoming call with a null URI... Finishing activity...");
                wl.release();
                finish();
                return;
            }

            // Setup chat controller for prepared messages on the reject answer panel
            mChatController = new ChatController(this, mCallUri);

            // The reject answer panel offers the user's call responses
            mRejectMessages = new ArrayList<CallRejectMessage>();
            // Each configured response becomes a CallRejectMessage. prepareMessages shows them by
            // index from 0 to 3, in this order.
            for (String response : CallUtils.GeneralUtils.getCallResponses()) {
                mRejectMessages.add(new CallRejectMessage(response));
            }

            // Setup calls controller
            mCallsController = new CallsControllerLite(this, mCallUri, TAG);

            // Create and resume capabilities controller to gather information about this number
            mCapabilitiesController = new CapabilitiesController();

            mCallType = (CallDefinitions.CallType) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TYPE");
            // Without this extra the call is treated as the only call, so answering does not try
            // to hold another.
            mNewCall = getIntent().getBooleanExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_NEW_CALL", true);
            mCurrentCallUri = (URI) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_CURRENT_CALL_URI");
            if (mCallType != null) {
                switch (mCallType) {
                    case CALLTYPE_VIDEO: {
                        setContentView(R.layout.call_incoming_call_activity_video);
                        break;
                    }
                    case CALLTYPE_VOICE: {
                        setContentView(R.layout.call_incoming_call_activity);
                        break;
                    }
                }
            } else {
                // A missing type becomes voice, so every later comparison against CALLTYPE_VIDEO
                // takes the voice path.
                mCallType = CallDefinitions.CallType.CALLTYPE_VOICE;
                setContentView(R.layout.call_incoming_call_activity);
            }

            // The controller keeps this number. The capabilities that pick IM or XMS for a reject
            // message are fetched in rejectCallWithMessage.
            mCapabilitiesController.resume(mCallUri);

            // A null bundle means first creation. A recreation already has the fragment restored
            // in the container, so it must not be added twice.
            if (savedInstanceState == null) {
                mIncomingCallFragment = new CallsIncomingCallFragment();
                // The fragment receives the launch extras as its arguments. It still reads the
                // caller URI from the activity intent.
                mIncomingCallFragment.setArguments(getIntent().getExtras());
                // The type has to be set before the fragment's onActivityCreated runs, because
                // setCallTypeAsString switches on it to label the call.
                mIncomingCallFragment.setCallType(mCallType);
                FragmentManager mFragmentManager = getSupportFragmentManager();
                FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                // replace puts the fragment into fl_fragment_layout. setUIComponents also uses
                // that view as the tap area that closes the reply panel.
                mFragmentTransaction.replace(R.id.fl_fragment_layout, mIncomingCallFragment);
                mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                mFragmentTransaction.commit();
            } else {
                // On a recreation the fragment manager restores the fragment, which keeps no type.
                mIncomingCallFragment = (CallsIncomingCallFragment) getSupportFragmentManager().findFragmentById(R.id.fl_fragment_layout);
                // A restored fragment lost its call type, so it is set again here before the
                // fragment fills its views.
                mIncomingCallFragment.setCallType(mCallType);
            }

            // The views are wired only after setContentView, because findViewById needs the
            // inflated layout.
            setUIComponents(mCallUri);
        }
        if (mCallUri != null && mScreenWasOff) {
            // Disable the keyguard if the screen was off and we have a valid call
            CallUtils.GeneralUtils.getKeyguardLocker().disableKeyguard();
        }
    }

    @Override
    protected void onResume() {
        // Each controller's resume here is paired with its pause in onPause, and both run before
        // the corresponding super call.
        if (mChatController != null) {
            mChatController.resumeCalls();
        }
        if (mCallsController != null) {
            mCallsController.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mChatController != null) {
            mChatController.pauseCalls();
        }
        if (mCallsController != null) {
            mCallsController.pause();
        }
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // After the early finish in onCreate the lock is no longer held. The isHeld check avoids a
        // second release, which Android rejects with an exception for a reference-counted wake
        // lock.
        if (wl.isHeld()) {
            wl.release();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed, so the screen can only be left by answering, rejecting or a
            // disconnect. Other keys keep their default handling.
            case KeyEvent.KEYCODE_BACK: {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Assigns all the UI components and listeners
     *
     * @param callUri the URI of the incoming call
     */
    private void setUIComponents(URI callUri) {

        // Final copy so the anonymous click listeners below can capture the URI.
        final URI uri = callUri;

        // One TypedValue is reused for both icon lookups; each resolveAttribute call overwrites it
        // before its resourceId is read.
        TypedValue tv = new TypedValue();

        mRejectCall = (RelativeLayout) findViewById(R.id.rl_reject_call);
        // Each view lookup is null-checked, so a layout that lacks a given view simply skips its
        // wiring.
        if (mRejectCall != null) {
            mRejectCall.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Rejects through the controller, then closes the screen and restores the
                    // keyguard.
                    mCallsController.rejectCall(uri);
                    endIncomingCall();
                }
            });
        }
        mAnswerCall = (RelativeLayout) findViewById(R.id.rl_answer_call);
        if (mAnswerCall != null) {
            mAnswerCall.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The main answer button follows mCallType. For video, the voice-only button
                    // wired below gives the second choice.
                    if (mCallType == CallDefinitions.CallType.CALLTYPE_VIDEO) {
                        answerVideoCall();
                    } else {
                        answerVoiceCall();
                    }

                }
            });
        }

        mRejectCallImage = (ImageView) findViewById(R.id.iv_reject_call_icon);
        if (mRejectCallImage != null) {
            if (mCallType == CallDefinitions.CallType.CALLTYPE_VIDEO) {
                // Icons come from theme attributes, so the current theme decides the drawable.
                // Video calls get their own variants.
                getTheme().resolveAttribute(R.attr.iconCallRejectVideo, tv, true);
            } else {
                getTheme().resolveAttribute(R.attr.iconCallReject, tv, true);
            }
            mRejectCallImage.setImageResource(tv.resourceId);
        }

        mAnswerCallImage = (ImageView) findViewById(R.id.iv_answer_call_icon);
        if (mAnswerCallImage != null) {
            if (mCallType == CallDefinitions.CallType.CALLTYPE_VIDEO) {
                getTheme().resolveAttribute(R.attr.iconCallAnswerVideo, tv, true);
            } else {
                getTheme().resolveAttribute(R.attr.iconCallAnswer, tv, true);
            }
            mAnswerCallImage.setImageResource(tv.resourceId);
        }

        mRejectSms = (RelativeLayout) findViewById(R.id.rl_reject_sms);
        if (mRejectSms != null) {
            mRejectSms.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This button only opens the panel. Closing happens by a tap on the fragment
                    // area or a downward fling.
                    if (!mRejectSmsOpen) {
                        showRejectAnswers();
                    }
                }
            });
        }
        mVoiceOnly = (RelativeLayout) findViewById(R.id.rl_voice_only);
        if (mVoiceOnly != null) {
            mVoiceOnly.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Answers as voice even when the incoming call is video.
                    answerVoiceCall();
                }
            });
        }
        mRejectMessagesLayout = (LinearLayout) findViewById(R.id.rl_reject_sms_layout);
        if (mRejectMessagesLayout != null) {
            mRejectMessagesLayout.setLongClickable(true);
            // Each view gets its own detector, because a GestureDetector keeps per-gesture state.
            mRejectMessagesLayout.setOnTouchListener(createTouchListener(createGestDetector()));
        }

        mRejectSmsText = (FontTextView) findViewById(R.id.tv_reject_sms_text);
        mRejectSmsImage = (ImageView) findViewById(R.id.iv_reject_sms);

        mRejectMessageOne = (FontTextView) findViewById(R.id.tv_reject_message_one);
        mRejectMessageTwo = (FontTextView) findViewById(R.id.tv_reject_message_two);
        mRejectMessageThree = (FontTextView) findViewById(R.id.tv_reject_message_three);
        mRejectMessageFour = (FontTextView) findViewById(R.id.tv_reject_message_four);

        //Show and attach listeners to the reject messages
        prepareMessages();

        mCallFrameLayout = (FrameLayout) findViewById(R.id.fl_fragment_layout);

        mCallFrameLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides only when open. This keeps the relative margin changes paired, so the
                // panel never drops below its closed position.
                if (mRejectSmsOpen) {
                    hideRejectAnswers();
                }

            }
        });

    }

    /**
     * Prepare the reject messages visible to the user
     */
    private void prepareMessages() {
        // Slot N shows and sends reply N. The touch listener only watches for the closing fling
        // and returns false, so the click listener still fires on a tap.
        if (mRejectMessageOne != null) {
            mRejectMessageOne.setText(mRejectMessages.get(0).getRejectMessageDescription());
            mRejectMessageOne.setOnTouchListener(createTouchListener(createGestDetector()));
            mRejectMessageOne.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectCallWithMessage(mRejectMessages.get(0));
                }
            });
        }
        if (mRejectMessageTwo != null) {
            mRejectMessageTwo.setText(mRejectMessages.get(1).getRejectMessageDescription());
            mRejectMessageTwo.setOnTouchListener(createTouchListener(createGestDetector()));
            mRejectMessageTwo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectCallWithMessage(mRejectMessages.get(1));
                }
            });
        }
        if (mRejectMessageThree != null) {
            mRejectMessageThree.setText(mRejectMessages.get(2).getRejectMessageDescription());
            mRejectMessageThree.setOnTouchListener(createTouchListener(createGestDetector()));
            mRejectMessageThree.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectCallWithMessage(mRejectMessages.get(2));
                }
            });
        }
        if (mRejectMessageFour != null) {
            mRejectMessageFour.setText(mRejectMessages.get(3).getRejectMessageDescription());
            mRejectMessageFour.setOnTouchListener(createTouchListener(createGestDetector()));
            mRejectMessageFour.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectCallWithMessage(mRejectMessages.get(3));
                }
            });
        }
    }

    /**
     * Handles answer voice call
     */
    private void answerVoiceCall() {
        // A new call is answered as voice. Otherwise the current call is held and this one is
        // answered as voice. Both apply even when the incoming call is video.
        if (mNewCall) {
            mCallsController.answerCall(mCallUri, CallDefinitions.CallType.CALLTYPE_VOICE, WmcCall.Direction.INCOMING);
            endIncomingCall();
        } else {
            // The action callback ignores its result. The screen closes right after the request,
            // without waiting for the outcome.
            mCallsController.holdAndAnswer(new CallAPI.CallActionCallback() {
                @Override
                public void onCallAction(boolean success) {}
            }, mCurrentCallUri, mCallUri, CallDefinitions.CallType.CALLTYPE_VOICE, WmcCall.Direction.INCOMING);
            endIncomingCall();
        }
    }

    /**
     * Handles answer video call
     */
    private void answerVideoCall() {
        // Same as the voice path, but the call is answered as video. These answer paths end
        // through endIncomingCall, which also re-enables the keyguard.
        if (mNewCall) {
            mCallsController.answerCall(mCallUri, CallDefinitions.CallType.CALLTYPE_VIDEO, WmcCall.Direction.INCOMING);
        } else {
            mCallsController.holdAndAnswer(new CallAPI.CallActionCallback() {
                @Override
                public void onCallAction(boolean success) {}
            }, mCurrentCallUri, mCallUri, CallDefinitions.CallType.CALLTYPE_VIDEO, WmcCall.Direction.INCOMING);
        }
        // Runs on both branches, so the screen closes whether or not another call was held.
        endIncomingCall();
    }

    /**
     * OnTouchListener for views in Reject Message layout
     * @param gestureListener the detector that receives the touch events
     * @return the touch listener
     */
    private OnTouchListener createTouchListener(final GestureDetector gestureListener){
        return new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureListener.onTouchEvent(event);
                // Returning false leaves the touch event unconsumed, so the view's own click and
                // long-click handling still runs after the detector sees it.
                return false;
            }
        };
    }

    /**
     * Create gesture listener
     *
     * @return a detector that hides the reject messages on a downward fling
     */
    private GestureDetector createGestDetector() {
        return new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // ignored
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                    float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // ignored

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {

                // Raw event coordinates are in pixels. A downward move of more than 100px passes,
                // for example from y=300 to y=450 (150 > 100). The speed check uses velocityY in
                // px/s.
                if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    // Only a fling that is both downward and fast enough closes the panel. An
                    // upward fling makes e2.getY() - e1.getY() negative, so it fails the first
                    // test.
                    hideRejectAnswers();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // ignored

                return false;
            }
        });
    }

    /**
     * Show reject messages visualization
     */
    private void showRejectAnswers() {

        // Callers are click and gesture handlers already on the UI thread, so runOnUiThread runs
        // the block at once, before the flag below is set.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                FrameLayout.LayoutParams params;
                params = (FrameLayout.LayoutParams) mRejectMessagesLayout.getLayoutParams();
                // 245dp is converted to pixels for the screen density; for example, at density 2.0
                // the margin grows by 490px. The float result is truncated by the cast.
                params.bottomMargin += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        245, getResources().getDisplayMetrics());

                mRejectMessagesLayout.setLayoutParams(params);

                // Hide the text
                mRejectSmsText.setVisibility(View.GONE);

                TypedValue tv = new TypedValue();

                getTheme().resolveAttribute(R.attr.iconCallSmsPanelOpen, tv, true);

                mRejectSmsImage.setImageResource(tv.resourceId);
            }
        });

        mRejectSmsOpen = true;
    }

    /**
     * Hide reject messages visualization
     */
    private void hideRejectAnswers() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                FrameLayout.LayoutParams params;
                params = (FrameLayout.LayoutParams) mRejectMessagesLayout.getLayoutParams();
                // Subtracts the same converted amount that showRejectAnswers added, so one open
                // and one close return the margin to its starting value.
                params.bottomMargin -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        245, getResources().getDisplayMetrics());

                mRejectMessagesLayout.setLayoutParams(params);

                // Show the text
                mRejectSmsText.setVisibility(View.VISIBLE);

                TypedValue tv = new TypedValue();

                getTheme().resolveAttribute(R.attr.iconCallSmsPanelClosed, tv, true);

                mRejectSmsImage.setImageResource(tv.resourceId);
            }
        });

        mRejectSmsOpen = false;
    }

    /**
     * Reply call with a message
     * @param callRejectMessage the chosen reject message
     */
    private void rejectCallWithMessage(CallRejectMessage callRejectMessage) {

        // Kept in a field because the text is needed later, when onCapabilitiesUpdate is called
        // back.
        mChoosedRejectMessage = callRejectMessage.getRejectMessageText();
        // When this module flag is off, no text is sent at all, but the call below is still
        // rejected.
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "single_chat_enabled")) {
            // Only replies whose action is SEND_MESSAGE send text. Other actions just reject the
            // call.
            if(callRejectMessage.getRejectMessageAction() == CallRejectMessage.CallRejectMessageActionType.SEND_MESSAGE) {
                // This activity is the listener of the fetch, so its answer sends the text
                CapabilitiesManager.getInstance().fetchCapabilities(mCallUri, this);
            }
        }
        // The call is rejected and the screen ends whatever action the message carries.
        mCallsController.rejectCall(mCallUri);
        endIncomingCall();

    }

    /**
     * Sends the stored reply through the chat controller set up for the caller. Null capabilities
     * fall back to XMS, just like capabilities without IM.
     */
    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        // After receiving capabilities send the message by IM if supported or using XMS otherwise
        mChatController.sendTextMessage(
                mChoosedRejectMessage,
                (capabilities != null && capabilities.hasIm()) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS);
    }

    /**
     * Use this method to end incoming call, that would be in a
     * "one call at time" approach
     */
    public void endIncomingCall() {
        // finish does not return early, so the keyguard step below still runs after the finish is
        // requested.
        finish();

        // Only undoes the disableKeyguard call from onCreate, which ran under this same condition.
        if (mScreenWasOff) {
            CallUtils.GeneralUtils.getKeyguardLocker().reenableKeyguard();
        }
    }

    /**
     * The chat callbacks are left empty, since this screen uses the chat controller only to send
     * the reply text.
     */
    @Override
    public void addChatMessage(ChatMessage chatMessage) {

    }

    @Override
    public void updateChatMessage(ChatMessage chatMessage) {

    }

    @Override
    public void updateGroupChatMessage(GroupChatMessage groupChatMessage) {

    }

    @Override
    public void updateGroupChatInfo(GroupChatInfo groupChatInfo) {

    }

    @Override
    public void setupChat(URI participant) {

    }

    @Override
    public void setupGroupChat(GroupChatInfo groupChatInfo, boolean isNewConversation) {

    }

    @Override
    public void updateParticipant(GroupChatParticipant participant) {

    }

    @Override
    public void showTyping(URI participant) {

    }

    @Override
    public void hideTyping(URI participant) {

    }

    @Override
    public FragmentActivity getActivity() {
        // Hands this activity to controllers that need a FragmentActivity as their context.
        return this;
    }

    @Override
    public void onTextMessageSent(String message, ChatController.SendMessageResults result) {

    }

    @Override
    public void forceUpdateRcseState() {

    }

    @Override
    public void onCallStateEvent(Call.State state, Call.StateReason reason, Call call) {
        // Only VoIP calls are watched, and only a disconnect acts. It shows a short "call ended"
        // toast, then closes the screen as the buttons do.
        if (call.getTech() == Call.Tech.TECH_VOIP) {
            switch (state){
                case STATE_DISCONNECTED:
                    CallUtils.GeneralUtils.showMessage(this, this.getString(R.string.call_ended), Toast.LENGTH_SHORT);
                    endIncomingCall();
                    break;
            }
        }
    }
}
