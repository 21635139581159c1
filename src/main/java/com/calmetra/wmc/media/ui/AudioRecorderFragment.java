/*
 * Records audio into a temporary OGG file through MediaAPI, shows a running clock, and lets the
 * user play, delete or hand the recording back to the host activity. onActivityCreated reads the
 * duration and size limits, then setUIComponents builds one of two layouts chosen by
 * isMessagePlus. In the normal layout, a tap on the record light toggles startRecorder and
 * stopRecorder, and a bottom bar offers delete. In message plus mode, a finished recording opens
 * AudioPlayerFragment directly. Recorder events arrive through a callback and are moved onto the
 * UI thread, where they update the shared mIsRecording flag, the timer and the top bar's play and
 * done actions.
 */
package com.calmetra.wmc.media.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.StorageManager;

import java.io.File;

import pt.vodafone.ephoneonenet.R;

/**
 * The audio recorder fragment.
 */
public class AudioRecorderFragment extends BaseFragment
{
    /**
     * UI elements
     */
    private FragmentActivity mActivity;
    private TextView mMinutesView;
    private TextView mSecondsView;
    private TextView mSeparator;
    private TextView mMaxTimeView;
    private TextView mMaxTimeViewHint;
    private FontTextView mRecorderHint;
    private android.widget.ImageView mRightButton;
    private android.widget.ImageView mLeftButton;
    private FontTextView mRightText;
    private FontTextView mLeftText;
    private Animation mRecAnimation;
    /**
     * Scratch holder for resolved theme attributes, shared by the action bar setup and every
     * action's getDrawable, so each resolve overwrites the previous resourceId.
     */
    private TypedValue tv = new TypedValue();
    private android.widget.ImageView microphone = null;
    /**
     * True only between the recorder's STARTED event and the matching stop; the play and done
     * actions and the record light's click handler all branch on it.
     */
    private boolean mIsRecording = false;
    /**
     * Makes the pre-draw listener position the record light only once, on the first frame after
     * measurement.
     */
    private boolean mRecButtonPositionSetted = false;
    private LinearLayout mRecLight;
    /**
     * Uptime at which the current recording began; stopTimer sets it to mMaxTime, and the timer
     * task reads that value as its stop signal.
     */
    private long mStartTime = 0;
    /**
     * Created on the thread that builds the fragment, so timer ticks run there and may touch
     * views.
     */
    private Handler mHandler = new Handler();
    /**
     * The number of seconds that can be recorded
     */
    private int mMaxTime;
    /**
     * The maximum audio file size
     */
    private int mMaxSize;
    /**
     * The file path to save the audio
     */
    private String mFilePath = "";
    /**
     * The URI of current call
     */
    private URI mCallUri = null;
    /**
     * The actions
     */
    private IAction actionPlay = null, actionDone = null;
    /**
     * actionBarBottom is assigned only in the normal layout; message plus mode never calls
     * addActionBarBottom.
     */
    private ActionBar actionBarTop = null, actionBarBottom = null;
    /**
     * Holds the player fragment most recently added by startPlayback.
     */
    private AudioPlayerFragment mAudioPlayerFragment;
    private URI mDestinationURI = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Sets the tag inherited from BaseFragment before the layout is inflated.
        TAG = "AudioRecorderFragment";

        // Create the fragment layout
        return inflater.inflate(R.layout.audio_recorder_screen, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Get the arguments
        mMaxTime = this.getArguments().getInt(MediaStore.EXTRA_DURATION_LIMIT);
        mMaxSize = this.getArguments().getInt(MediaStore.EXTRA_SIZE_LIMIT);

        mActivity = getActivity();
        // Views are looked up only when the fragment is attached to an activity, because
        // setUIComponents uses both getView and the activity theme.
        if (mActivity != null)
        {
            setUIComponents();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Removes any pending timer tick so the task no longer runs against this fragment's views
        // after destruction.
        stopTimer();

        // Stops an active recording so it does not outlive the fragment.
        if (mIsRecording)
        {
            MediaAPI.stopAudioRecording();
            mIsRecording = false;
        }
    }

    /**
     * Stops an active recording and updates the UI; with no active recording it does nothing.
     */
    public void onBackPressed()
    {
        stopRecorder();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // UI
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set the UI components
     */
    private void setUIComponents()
    {
        // The top bar must exist before anything else, because stopRecorder and startRecorder add
        // and remove its actions.
        addActionBarTop();

        mRecorderHint = (FontTextView) getView().findViewById(R.id.ftv_recorder_hint);
        mMinutesView = (TextView) getView().findViewById(R.id.tv_timer_minutes);
        mSecondsView = (TextView) getView().findViewById(R.id.tv_timer_seconds);
        mSeparator = (TextView) getView().findViewById(R.id.tv_timer_separator);
        mMaxTimeView = (TextView) getView().findViewById(R.id.tv_max_timer);
        mMaxTimeViewHint = (FontTextView) getView().findViewById(R.id.tv_max_timer_hint);
        microphone = (android.widget.ImageView) getView().findViewById(R.id.iv_microphone);
        mRecLight = (LinearLayout) getView().findViewById(R.id.ll_rec_button);
        mRecAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);

        mLeftButton = (android.widget.ImageView) getView().findViewById(R.id.iv_left_button);
        mLeftText = (FontTextView) getView().findViewById(R.id.tv_left_button);
        mRightButton = (android.widget.ImageView) getView().findViewById(R.id.iv_right_button);
        mRightText = (FontTextView) getView().findViewById(R.id.tv_right_button);

        // Shows the limit as mm:ss, for example a limit of 90 seconds displays as 01:30 after the
        // max time label.
        setMaxTimer(mMaxTime);

        if (!isMessagePlus())
        {
            addActionBarBottom();

            // The record light is positioned relative to the microphone image, whose size is known
            // only after layout, so the work waits for the first pre-draw pass.
            final ViewTreeObserver vto = microphone.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    if (!mRecButtonPositionSetted)
                    {
                        mRecButtonPositionSetted = true;
                        int microHeight = microphone.getMeasuredHeight();
                        // Places the record light at 322/546 of the microphone image's measured
                        // height; a 546 px image gives a 322 px top margin and a 273 px image
                        // gives 161 px. Multiplying before dividing keeps integer division from
                        // truncating the ratio to 0.
                        int recButtonPosition = microHeight * 322 / 546;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRecLight.getLayoutParams();

                        RelativeLayout.LayoutParams paramsHint = (RelativeLayout.LayoutParams) mRecorderHint.getLayoutParams();
                        params.setMargins(0, recButtonPosition, 0, 0);
                        // The hint sits 55 pixels below the record light.
                        paramsHint.setMargins(0, recButtonPosition + 55, 0, 0);
                        mRecLight.setLayoutParams(params);
                        mRecorderHint.setLayoutParams(paramsHint);
                    }
                    // Returning true lets the current frame draw with the new margins applied.
                    return true;
                }
            });

            mRecLight.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The same control both starts and stops, switching on mIsRecording.
                    if (mIsRecording)
                    {
                        stopRecorder();
                    }
                    else
                    {
                        startRecorder();
                    }
                }
            });
        }
        else
        {
            // Message plus mode skips the bottom bar and the tap toggle, and shows the countdown
            // layout instead.
            setRecordUIComponents();
        }
    }

    /**
     * Set the UI components for the message plus mode
     */
    private void setRecordUIComponents()
    {
        mRecLight.setVisibility(android.view.View.GONE);

        // The argument is treated as milliseconds by setTimer, so mMaxTime is divided by 1000
        // before being subtracted from mMaxTime to form the initial display.
        setTimer(mMaxTime);

        RelativeLayout playbackLayout = (RelativeLayout) getView().findViewById(R.id.rl_playback_wrapper);
        playbackLayout.setVisibility(android.view.View.GONE);

        RelativeLayout recordingLayout = (RelativeLayout) getView().findViewById(R.id.rl_microphone_wrapper);
        recordingLayout.setVisibility(android.view.View.VISIBLE);

        mSecondsView.setVisibility(android.view.View.VISIBLE);
        mSeparator.setVisibility(android.view.View.VISIBLE);

        // The left button is wired to stop recording, but it is left invisible here.
        mLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                stopRecorder();
            }
        });
        mLeftButton.setVisibility(View.INVISIBLE);

        TypedValue tv = new TypedValue();
        // Uses a local TypedValue, so the shared tv field keeps whatever it last held.
        getActivity().getTheme().resolveAttribute(R.attr.imageAudioRecorderStopButton, tv, true);
        mLeftButton.setImageResource(tv.resourceId);
        mLeftText.setText(R.string.audio_recorder_stop);
        mLeftText.setVisibility(View.INVISIBLE);

        mRightButton.setVisibility(View.INVISIBLE);
        mRightText.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks to see if the message plus mode is active or not
     *
     * @return true if it is message plus mode, false otherwise
     */
    private boolean isMessagePlus()
    {
        // Message plus mode is the inverse of the "display_bottom_actionbar_audiorecorder" flag in
        // the "Recent" module, so enabling the bottom bar turns this mode off.
        return !ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "display_bottom_actionbar_audiorecorder");
    }

    private void startPlayback()
    {
        mMaxTimeViewHint.setVisibility(android.view.View.GONE);

        mAudioPlayerFragment = new AudioPlayerFragment();
        // Starts from the host activity's own intent extras, adds a from-recorder flag and the
        // recording path, and passes the bundle to the player.
        Bundle bundle = getActivity().getIntent().getExtras();
        bundle.putBoolean("pt.vodafone.ephoneonenet.intent.extra.AUDIO_FROM_RECORDER", true);
        bundle.putString("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH", mFilePath);
        mAudioPlayerFragment.setArguments(bundle);

        // The player is added on top of the activity's content view, so the recorder fragment
        // stays underneath it.
        getActivity().getSupportFragmentManager().beginTransaction()
                  .add(android.R.id.content, mAudioPlayerFragment)
                  .commit();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // RECORDING
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Stop the recorder
     */
    private void stopRecorder()
    {
        // Calls with no active recording do nothing, which makes stopRecorder safe to reach from
        // several paths: back press, the back action, the timer reaching zero, and recorder stop
        // events.
        if (mIsRecording)
        {
            MediaAPI.stopAudioRecording();
            TypedValue tv = new TypedValue();
            // The recorder is stopped before the timer, so the clock freezes on the last shown
            // value.
            stopTimer();
            if (isMessagePlus())
            {
                mRecLight.setVisibility(android.view.View.GONE);
                mRecLight.clearAnimation();
                getActivity().getTheme().resolveAttribute(R.attr.imageAudioRecorderRecordButton, tv, true);
            }
            else
            {
                getActivity().getTheme().resolveAttribute(R.attr.imageAudioRecord, tv, true);
                microphone.setImageResource(tv.resourceId);
            }
            mRecorderHint.setVisibility(View.VISIBLE);
            mMaxTimeViewHint.setVisibility(View.VISIBLE);

            // Play and done are memoized instances, so re-adding them after each stop and removing
            // them in startRecorder always refers to the same two objects.
            actionBarTop.addAction(createPlayAction());
            actionBarTop.addAction(createDoneAction());
            actionBarBottom.setVisibility(View.VISIBLE);
            // The flag is cleared last; until then the play and done actions still refuse to run.
            mIsRecording = false;
        }
    }

    /**
     * Start the recorder
     */
    private void startRecorder()
    {
        // The temporary path is requested only once, and every later recording and the delete
        // action reuse it.
        if (TextUtils.isEmpty(mFilePath))
        {
            mFilePath = StorageManager.getInstance().getTemporaryFilePath("audio", ".ogg");
        }

        // If storage cannot supply a path, the tap does nothing.
        if (!TextUtils.isEmpty(mFilePath))
        {
            mRecorderHint.setVisibility(View.GONE);
            mMaxTimeViewHint.setVisibility(View.GONE);

            // removeAction receives the cached instances returned by the create methods, so the
            // entries added by stopRecorder are found and removed.
            actionBarTop.removeAction(createDoneAction());
            actionBarTop.removeAction(createPlayAction());
            actionBarBottom.setVisibility(View.GONE);

            // Disabled until the recorder reports STARTED, so a second tap cannot start another
            // recording while the first is still being set up.
            mRecLight.setEnabled(false);

            MediaAPI.startAudioRecording(new MediaAPI.AudioRecordingEventCallback()
            {
                @Override
                public void onAudioRecordingEvent(MediaDefinitions.RecordingEvent result)
                {
                    // Callback events are handled through runOnUiThread because they update views,
                    // the timer handler and mIsRecording.
                    if (result == MediaDefinitions.RecordingEvent.RECORDINGEVENT_STARTED)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                TypedValue tv = new TypedValue();
                                mRecLight.setEnabled(true);
                                // The timer starts only once recording has really begun, so the
                                // displayed time matches the audio captured.
                                startTimer();
                                mIsRecording = true;
                                if (isMessagePlus())
                                {
                                    mRecLight.setVisibility(android.view.View.VISIBLE);
                                    mRecLight.startAnimation(mRecAnimation);
                                }
                                else
                                {
                                    getActivity().getTheme().resolveAttribute(R.attr.imageAudioRecordPressed, tv, true);
                                    microphone.setImageResource(tv.resourceId);
                                }
                            }
                        });
                    }
                    else
                    {
                        // Each of the three stop reasons (duration limit, size limit, user) is
                        // handled the same way; other events are ignored.
                        if (result == MediaDefinitions.RecordingEvent.RECORDINGEVENT_STOPPED_MAX_DURATION ||
                                result == MediaDefinitions.RecordingEvent.RECORDINGEVENT_STOPPED_MAX_FILE_SIZE ||
                                result == MediaDefinitions.RecordingEvent.RECORDINGEVENT_STOPPED_USER)
                        {
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // In the normal layout this runs the full stop UI update,
                                    // because mIsRecording is still true here when the recorder
                                    // stopped on its own.
                                    if (!isMessagePlus())
                                    {
                                        stopRecorder();
                                    }
                                    mIsRecording = false;
                                    // In message plus mode a finished recording goes straight to
                                    // playback, unless the activity is already closing.
                                    if ((!mActivity.isFinishing()) && (isMessagePlus()))
                                    {
                                        startPlayback();
                                    }
                                }
                            });
                        }
                    }
                }
            }, mFilePath, MediaDefinitions.AudioFormat.AUDIOFORMAT_OGG, mMaxTime, mMaxSize);
        }
    }

    /**
     * Start timer
     */
    private void startTimer()
    {
        // Resets the display before the first tick, which comes after 100 ms; later ticks follow
        // every 200 ms.
        setTimer(mMaxTime);
        mStartTime = SystemClock.uptimeMillis();
        // Drops any tick already queued so two chains never run at once.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Stop timer
     */
    private void stopTimer()
    {
        mHandler.removeCallbacks(mUpdateTimeTask);
        // mMaxTime is used as a sentinel start time, and the timer task checks for it before doing
        // any work.
        mStartTime = mMaxTime;
    }

    private Runnable mUpdateTimeTask = new Runnable()
    {

        @Override
        public void run()
        {
            if (mStartTime != mMaxTime)
            {
                long start = mStartTime;
                // Elapsed time is measured from uptime rather than by counting ticks, so late
                // ticks do not make the clock drift.
                long millis = SystemClock.uptimeMillis() - start;
                setTimer(millis);
                mHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Set the timer
     */
    private void setTimer(final long millis)
    {
        // In the normal layout the elapsed time is shown: 75,500 ms becomes 75 s, shown as 01:15.
        // In message plus mode the remaining time is shown instead: with mMaxTime 120 and 45,000
        // ms elapsed, 120 - 45 = 75 gives 01:15.
        long seconds = millis / 1000;
        if (isMessagePlus())
        {
            seconds = mMaxTime - seconds;
            // When the countdown reaches exactly zero, recording stops and the display is left
            // unchanged.
            if (seconds == 0)
            {
                stopRecorder();
                return;
            }
        }

        int minutes = (int) (seconds / 60);
        seconds %= 60;
        // Pads single digits with a leading zero, so 7 becomes "07".
        String minutesStr = minutes > 9 ? "" + minutes : "0" + minutes;
        String secondsStr = seconds > 9 ? "" + seconds : "0" + seconds;
        mMinutesView.setText(minutesStr);
        mSecondsView.setText(secondsStr);
    }

    /**
     * Set maximum timer
     */
    private void setMaxTimer(long seconds)
    {
        if (isMessagePlus())
        {
            // Here the argument is mMaxTime itself, so in message plus mode the difference is 0
            // and the method returns before any max time text is set; stopRecorder is a no-op at
            // that point because nothing is recording yet.
            seconds = mMaxTime - seconds;
            if (seconds == 0)
            {
                stopRecorder();
                return;
            }
        }

        int minutes = (int) (seconds / 60);
        seconds %= 60;
        String minutesStr = minutes > 9 ? "" + minutes : "0" + minutes;
        String secondsStr = seconds > 9 ? "" + seconds : "0" + seconds;
        String timeStr = minutesStr + ":" + secondsStr;
        mMaxTimeView.setText(getString(R.string.audio_recorder_max_time) + " " + timeStr);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ACTIONBAR
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add action bar to the top
     */
    private void addActionBarTop()
    {
        actionBarTop = (ActionBar) getView().findViewById(R.id.ab_actionbar_top);
        actionBarTop.setDisplayShowHomeEnabled(false);
        actionBarTop.setDisplayShowSubtitleEnabled(false);
        actionBarTop.setDisplayShowTitleIconEnabled(false);
        actionBarTop.setTitle(getString(R.string.audio_recorder_title));
        actionBarTop.setDisplayShowBackEnabled(true);
        // Resolves the back icon into the shared tv; the back action's getDrawable later returns
        // whatever tv holds at that moment.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, tv, true);
        actionBarTop.setBackIcon(tv.resourceId);

        actionBarTop.setBackAction(createBackAction());
    }

    /**
     * Add action bar to the bottom
     */
    private void addActionBarBottom()
    {
        actionBarBottom = (ActionBar) getView().findViewById(R.id.ab_actionbar_bottom);
        getActivity().getTheme().resolveAttribute(R.attr.customDialogSendMessage, tv, true);
        // Hidden until a recording stops; stopRecorder shows it and startRecorder and
        // backToRecorder hide it again.
        actionBarBottom.setVisibility(android.view.View.GONE);
        actionBarBottom.setDisplayShowHomeEnabled(false);
        actionBarBottom.setDisplayShowBackEnabled(false);
        actionBarBottom.setDisplayShowSubtitleEnabled(false);
        actionBarBottom.setDisplayShowTitleIconEnabled(false);
        actionBarBottom.addAction(createDeleteAction());
        mActivity.getTheme().resolveAttribute(R.attr.actionBarAudioCancelButton, tv, true);
        actionBarBottom.setTitleIcon(tv.resourceId);
        // The background comes from a theme attribute resolved by the host activity class.
        actionBarBottom.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.onenetActionBarBottomBg));
    }

    /**
     * Create the back action
     */
    private IAction createBackAction()
    {
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                // Stops any active recording before finishing the activity, so no recorder keeps
                // running behind the closed screen.
                stopRecorder();
                mActivity.finish();
            }

            @Override
            public int getDrawable()
            {
                return tv.resourceId;
            }
        };
    }

    /**
     * Create the delete action
     */
    private IAction createDeleteAction()
    {
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                // Deletes the recorded file but keeps mFilePath, so the next recording is written
                // to the same path.
                File f = new File(mFilePath);
                f.delete();
                backToRecorder();
            }

            @Override
            public int getDrawable()
            {
                mActivity.getTheme().resolveAttribute(R.attr.actionBarAudioDeleteButton, tv, true);
                return tv.resourceId;
            }
        };
    }

    /**
     * Create the play action
     */
    private IAction createPlayAction()
    {
        // Created once and cached, so stopRecorder and startRecorder add and remove the same
        // instance.
        return actionPlay != null ? actionPlay : (actionPlay = new IAction()
        {
            @Override
            public void performAction(View view)
            {
                // Playback is refused while recording or before any path exists.
                if (!TextUtils.isEmpty(mFilePath) && !mIsRecording)
                {
                    startPlayback();
                }
            }

            @Override
            public int getDrawable()
            {
                mActivity.getTheme().resolveAttribute(R.attr.actionBarAudioPlayButton, tv, true);
                return tv.resourceId;
            }
        });
    }

    /**
     * Create the done action
     */
    private IAction createDoneAction()
    {
        // Cached like the play action, and for the same reason.
        return actionDone != null ? actionDone : (actionDone = new IAction()
        {
            @Override
            public void performAction(View view)
            {
                if (!TextUtils.isEmpty(mFilePath) && !mIsRecording)
                {
                    Intent data = new Intent();
                    // The result carries the recording path and, when setCallURI was called, the
                    // call URI, and is returned to the caller with RESULT_OK.
                    data.putExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", mFilePath);
                    if (mCallUri != null)
                    {
                        data.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI", mCallUri);
                    }
                    mActivity.setResult(Activity.RESULT_OK, data);
                    mActivity.finish();
                }
            }

            @Override
            public int getDrawable()
            {
                mActivity.getTheme().resolveAttribute(R.attr.actionBarAudioDoneButton, tv, true);
                return tv.resourceId;
            }
        });
    }

    /**
     * Back to recorder
     */
    private void backToRecorder()
    {
        stopRecorder();
        // Removes the cached play and done actions and clears the clock to 00:00, returning the
        // screen to its pre-recording state.
        actionBarTop.removeAction(actionDone);
        actionBarTop.removeAction(actionPlay);
        actionBarBottom.setVisibility(View.GONE);
        mMinutesView.setText("00");
        mSecondsView.setText("00");
    }

    /**
     * The stored URI is used only by the done action's result intent.
     */
    public void setCallURI(URI callUri)
    {
        this.mCallUri = callUri;
    }
}
