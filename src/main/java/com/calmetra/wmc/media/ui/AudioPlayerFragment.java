/*
 * Plays one audio file whose path arrives in the fragment arguments, showing a seek bar with
 * elapsed and total time labels. Once the activity exists, onActivityCreated reads the arguments,
 * finds the views and picks one of two control layouts from a module setting. It then creates a
 * MediaPlayer that prepares asynchronously and starts itself when ready. A handler task refreshes
 * the seek bar and the time label every half second while audio plays; pause, completion, error
 * and onDestroy cancel it. Play/pause, new recording and use/done are reachable from a button row
 * or from the action bars, and use/done return the path to the activity as its result and finish
 * it.
 */
package com.calmetra.wmc.media.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.modules.ModuleManager;

import java.io.File;
import java.io.IOException;

import pt.vodafone.ephoneonenet.R;

public class AudioPlayerFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Shared scratch value for theme attribute lookups; each resolveAttribute overwrites
     * resourceId, so the id must be read right after the lookup that filled it.
     */
    private TypedValue tv = new TypedValue();
    /**
     * Created with the fragment, so the posted refresh task runs on that thread's looper, where it
     * can update the views.
     */
    private Handler mHandler = new Handler();
    private SeekBar mSeekBar;

    private String mFilePath = "";
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch; while set, the refresh task leaves
     * the main progress alone so the thumb stays where the user drags it.
     */
    private boolean mUserInteractingSeekBar;

    private MediaPlayer mMediaPlayer;

    private FontTextView mSeekBarCurrentTime;
    private FontTextView mSeekBarMaxTime;

    private View mPlayActionView;

    private TextView mFileNameView;
    private ImageView mLeftButton;
    private ImageView mMiddleButton;
    private ImageView mRightButton;
    private FontTextView mLeftText;
    private FontTextView mMiddleText;
    private FontTextView mRightText;

    private FragmentActivity mActivity;
    private AudioRecorderFragment mAudioRecorderFragment;
    /**
     * Set from the arguments; when true, the title, the Done action and the new/use buttons
     * appear, and a playback error returns to the recorder instead of finishing the activity.
     */
    private boolean mAfterRecording;

    /**
     * Reposts itself every 500 ms only while a player exists and is playing, so the chain ends on
     * its own once playback stops, until continuePlayback posts it again.
     */
    private Runnable mUpdateSeekBarTask = new Runnable() {

        @Override
        public void run() {
            mSeekBar.getProgress();

            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                int position = mMediaPlayer.getCurrentPosition();

                if (!mUserInteractingSeekBar) {
                    mSeekBar.setProgress(position);

                } else {
                    // During a drag the live position goes to the secondary progress, so the
                    // user's thumb position is not overwritten.
                    mSeekBar.setSecondaryProgress(position);
                }

                mSeekBarCurrentTime.setText(getPlayBackTime(position));

                mHandler.postDelayed(this, 500);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "AudioRecorderFragment";
        return inflater.inflate(R.layout.audio_player_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must carry the file path; the recorder flag reads as false when absent,
        // which gives plain playback mode.
        mFilePath = getArguments().getString("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH");
        mAfterRecording = getArguments().getBoolean("pt.vodafone.ephoneonenet.intent.extra.AUDIO_FROM_RECORDER");
        mActivity = getActivity();

        // Setup uses getView() throughout, so it runs here, after onCreateView has inflated the
        // layout, and only while attached to an activity.
        if (mActivity != null) {
            setUIComponents();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending refresh, and the player is released and nulled so that the refresh
        // task's null check stops any run that was already queued.
        mHandler.removeCallbacks(mUpdateSeekBarTask);

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void setUIComponents() {
        addActionBarTop();

        mFileNameView = (TextView) getView().findViewById(R.id.tv_timer_minutes);
        mLeftButton = (ImageView) getView().findViewById(R.id.iv_left_button);
        mLeftText = (FontTextView) getView().findViewById(R.id.tv_left_button);
        mMiddleButton = (ImageView) getView().findViewById(R.id.iv_middle_button);
        mMiddleText = (FontTextView) getView().findViewById(R.id.tv_middle_button);
        mRightButton = (ImageView) getView().findViewById(R.id.iv_right_button);
        mRightText = (FontTextView) getView().findViewById(R.id.tv_right_button);

        // Views and the seek bar must exist before setMediaPlayer, because the prepared and
        // completion callbacks write to the seek bar, the time labels and the file name view.
        setPlayBackUIComponents();
        setMediaPlayer();
    }

    private void setPlayBackUIComponents() {
        // True selects the three-button row; false hides that row and moves play/pause and delete
        // into a bottom action bar.
        if (isMessagePlus()) {
            if (mAfterRecording) {
                mLeftButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startRecorder();
                    }
                });

                mLeftButton.setVisibility(View.VISIBLE);
                TypedValue tv = new TypedValue();
                getActivity().getTheme().resolveAttribute(R.attr.imageAudioRecorderRecordButton, tv, true);
                mLeftButton.setImageResource(tv.resourceId);
                mLeftText.setText(R.string.audio_recorder_new);
                mLeftButton.setVisibility(View.VISIBLE);
                mLeftText.setVisibility(View.VISIBLE);

                // Use button: hands the file path back as RESULT_OK and finishes; nothing happens
                // while the path is empty.
                mRightButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(mFilePath)) {
                            Intent data = new Intent();
                            data.putExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", mFilePath);
                            mActivity.setResult(Activity.RESULT_OK, data);
                            mActivity.finish();
                        }
                    }
                });

                getActivity().getTheme().resolveAttribute(R.attr.imageAudioRecorderUseButton, tv, true);
                mRightButton.setImageResource(tv.resourceId);
                mRightText.setText(R.string.audio_recorder_use);
                mRightButton.setVisibility(View.VISIBLE);
                mRightText.setVisibility(View.VISIBLE);
            }

            mMiddleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mMediaPlayer.isPlaying()) {
                        pausePlayback();

                    } else {
                        continuePlayback();
                    }
                }
            });

            // Starts by showing Pause because onPrepared begins playback immediately.
            getActivity().getTheme().resolveAttribute(R.attr.imageAudioRecorderPauseButton, tv, true);
            mMiddleButton.setImageResource(tv.resourceId);
            mMiddleText.setText(R.string.audio_recorder_pause);

        } else {
            getView().findViewById(R.id.ll_buttons).setVisibility(View.GONE);
            getView().findViewById(R.id.ll_button_labels).setVisibility(View.GONE);
            addActionBarBottom();
        }

        // The seek bar and time labels are present in both layouts, so they are wired after either
        // branch.
        mSeekBar = (SeekBar) getView().findViewById(R.id.sb_playback);
        mSeekBar.setOnSeekBarChangeListener(this);

        mSeekBarCurrentTime = (FontTextView) getView().findViewById(R.id.tv_playback_current_time);
        mSeekBarMaxTime = (FontTextView) getView().findViewById(R.id.tv_playback_max_time);
    }

    /**
     * Queried again by continuePlayback, pausePlayback and the completion listener, so their icon
     * updates go to whichever layout this choice built.
     */
    private boolean isMessagePlus() {
        return !ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
                "display_bottom_actionbar_audiorecorder");
    }

    /**
     * Pauses first so audio does not keep playing under the recorder, then adds a new recorder
     * fragment on top of the content area; this fragment is added over, not replaced, and stays
     * underneath.
     */
    private void startRecorder() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            pausePlayback();
        }

        mAudioRecorderFragment = new AudioRecorderFragment();
        mAudioRecorderFragment.setArguments(getActivity().getIntent().getExtras());

        getActivity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, mAudioRecorderFragment)
                .commit();
    }

    private void addActionBarTop() {
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar_top);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setTitle(mAfterRecording ? getString(R.string.audio_recorder_title)
                : getString(R.string.audio_player_title));
        if (mAfterRecording) {
            actionBar.addAction(createDoneAction());
        }
        actionBar.setDisplayShowBackEnabled(true);
        // Resolved just before createBackAction, whose getDrawable returns tv.resourceId as it
        // stands when it is read.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, tv, true);
        actionBar.setBackIcon(tv.resourceId);
        actionBar.setBackAction(createBackAction());
    }

    private void addActionBarBottom() {
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar_bottom);
        getActivity().getTheme().resolveAttribute(R.attr.customDialogSendMessage, tv, true);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setDisplayShowTitleIconEnabled(true);
        actionBar.setTitle("");
        actionBar.addActionMiddle(createPlayAction());
        actionBar.addAction(createDeleteAction());

        actionBar.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.onenetActionBarBottomBg));

        // The view that carries the play/pause icon in the bottom layout; continuePlayback,
        // pausePlayback and completion swap its background.
        mPlayActionView = actionBar.getActionViewMiddle(1);
        mActivity.getTheme().resolveAttribute(R.attr.actionBarAudioPlayButton, tv, true);
        mPlayActionView.setBackgroundResource(tv.resourceId);
    }

    private IAction createBackAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                startRecorder();
            }

            @Override
            public int getDrawable() {
                return tv.resourceId;
            }
        };
    }

    /**
     * Delete: removes the file at mFilePath, then opens the recorder over this screen for a new
     * take.
     */
    private IAction createDeleteAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                File f = new File(mFilePath);
                f.delete();
                startRecorder();
            }

            @Override
            public int getDrawable() {
                mActivity.getTheme().resolveAttribute(R.attr.actionBarAudioDeleteButton, tv, true);
                return tv.resourceId;
            }
        };
    }

    private IAction createPlayAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                if (mMediaPlayer.isPlaying()) {
                    pausePlayback();

                } else {
                    continuePlayback();
                }
            }

            @Override
            public int getDrawable() {
                // No drawable of its own; its icon is set as the background of mPlayActionView
                // instead.
                return 0;
            }
        };
    }

    /**
     * Same outcome as the Use button: returns the path as RESULT_OK and finishes, skipped while
     * the path is empty.
     */
    private IAction createDoneAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                if (!TextUtils.isEmpty(mFilePath)) {
                    Intent data = new Intent();
                    data.putExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", mFilePath);
                    mActivity.setResult(Activity.RESULT_OK, data);
                    mActivity.finish();
                }
            }

            @Override
            public int getDrawable() {
                mActivity.getTheme().resolveAttribute(R.attr.actionBarAudioDoneButton, tv, true);
                return tv.resourceId;
            }
        };
    }

    /**
     * Registers the error listener, then resets the player, sets the data source and prepares it
     * asynchronously; the prepared callback starts playback and sizes the seek bar.
     */
    private void setMediaPlayer() {
        final File file = new File(mFilePath);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(final MediaPlayer mp, int what, int extra) {
                // On error: stops playback, cancels the refresh and releases the player, then goes
                // back to the recorder after a recording or finishes the activity otherwise.
                mp.stop();
                mHandler.removeCallbacks(mUpdateSeekBarTask);

                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }

                if (mAfterRecording) {
                    startRecorder();

                } else {
                    mActivity.finish();
                }

                return false;
            }
        });

        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(file.getAbsolutePath());
            mMediaPlayer.prepareAsync();

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starts playback, then sets the seek bar maximum to the duration in
                    // milliseconds, the same unit as getCurrentPosition and seekTo.
                    continuePlayback();

                    mSeekBar.setProgress(0);
                    mSeekBar.setMax(mMediaPlayer.getDuration());

                    // A duration of 125000 ms shows as "02:05".
                    mSeekBarMaxTime.setText(getPlayBackTime(mMediaPlayer.getDuration()));

                    mSeekBarCurrentTime.setText("00:00");
                    mFileNameView.setText(file.getName());
                }
            });

            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the bar and label rewind to zero and the icon returns to Play;
                    // calling start on a completed player plays again from the beginning.
                    mHandler.removeCallbacks(mUpdateSeekBarTask);

                    mSeekBar.setProgress(0);
                    mSeekBarCurrentTime.setText("00:00");

                    TypedValue tv = new TypedValue();

                    if (isMessagePlus()) {
                        getActivity().getTheme().resolveAttribute(R.attr.imageAudioRecorderPlayButton, tv, true);
                        mMiddleButton.setImageResource(tv.resourceId);
                        mMiddleText.setText(R.string.audio_recorder_play);

                    } else {
                        mActivity.getTheme().resolveAttribute(R.attr.actionBarAudioPlayButton, tv, true);
                        mPlayActionView.setBackgroundResource(tv.resourceId);
                    }
                }
            });

        } catch (IllegalStateException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or resumes the player and schedules the first refresh 500 ms later; the icon switches
     * to Pause in either layout.
     */
    private void continuePlayback() {
        mMediaPlayer.start();
        mHandler.postDelayed(mUpdateSeekBarTask, 500); // 0.5 seconds

        if (isMessagePlus()) {
            TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.imageAudioRecorderPauseButton, tv, true);
            mMiddleButton.setImageResource(tv.resourceId);
            mMiddleText.setText(R.string.audio_recorder_pause);

        } else {
            mActivity.getTheme().resolveAttribute(R.attr.iconOnHold, tv, true);
            mPlayActionView.setBackgroundResource(tv.resourceId);
        }
    }

    /**
     * Pauses and cancels the refresh chain so the seek bar holds still; the icon switches back to
     * Play.
     */
    private void pausePlayback() {
        mMediaPlayer.pause();
        mHandler.removeCallbacks(mUpdateSeekBarTask);

        if (isMessagePlus()) {
            TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.imageAudioRecorderPlayButton, tv, true);
            mMiddleButton.setImageResource(tv.resourceId);
            mMiddleText.setText(R.string.audio_recorder_play);

        } else {
            mActivity.getTheme().resolveAttribute(R.attr.actionBarAudioPlayButtonBottom, tv, true);
            mPlayActionView.setBackgroundResource(tv.resourceId);
        }
    }

    /**
     * Converts milliseconds to "MM:SS", dropping any partial second and padding values below 10
     * with a zero; minutes are not capped. For example, 65432 ms becomes 65 s, that is 1 minute
     * and 5 seconds, giving "01:05", and 6000000 ms gives "100:00".
     */
    private String getPlayBackTime(long time) {
        String formattedTime = "";

        time /= 1000;

        int minutes = (int) (time / 60);
        time -= minutes * 60;

        if (minutes > 9) {
            formattedTime = formattedTime + minutes;

        } else {
            formattedTime = formattedTime + "0" + minutes;
        }

        formattedTime += ":";

        if (time > 9) {
            formattedTime = formattedTime + time;

        } else {
            formattedTime = formattedTime + "0" + time;
        }

        return formattedTime;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label here, and only while paused; during playback the
        // refresh task writes the label.
        if (fromUser) {
            seekBar.setProgress(progress);

            if (!mMediaPlayer.isPlaying()) {
                mSeekBarCurrentTime.setText(getPlayBackTime(progress));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Marks the start of a drag and keeps the start position in the secondary progress.
        mUserInteractingSeekBar = true;
        mSeekBar.setSecondaryProgress(seekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to the release point, which is in milliseconds because the maximum is the
        // duration; then clears the secondary progress and lets the refresh task drive the bar
        // again.
        mMediaPlayer.seekTo(seekBar.getProgress());
        mSeekBarCurrentTime.setText(getPlayBackTime(seekBar.getProgress()));
        mSeekBar.setSecondaryProgress(0);
        mUserInteractingSeekBar = false;
    }
}
