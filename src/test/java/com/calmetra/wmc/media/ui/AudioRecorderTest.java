package com.calmetra.wmc.media.ui;

import android.os.Looper;
import android.net.Uri;
import android.content.Intent;
import android.app.Activity;
import android.os.Environment;
import android.os.Handler;

import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.closeAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording a voice note to send: record, stop, and the recorded file goes back to the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

    @After
    public void tearDown() {
        closeAll(mOpened);
    }

    /** A recorder opened with these limits; it is closed after the test, as the user leaves it. */
    private ActivityController<AudioRecorderActivity> opened(int sizeLimit, int timeLimit) {
        ActivityController<AudioRecorderActivity> recorder = Robolectric.buildActivity(AudioRecorderActivity.class,
                IntentCreator.Multimedia.startAudioRecorder(RuntimeEnvironment.getApplication(), sizeLimit, timeLimit)).setup();
        mOpened.add(recorder);
        return recorder;
    }

    /** The card is mounted: the app's storage receiver hears it as on a phone. */
    private static void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A recorder opens, records, is stopped, and its done action is pressed. */
    private AudioRecorderActivity recordStopAndPressDone() {
        AudioRecorderActivity recorder = opened(100 * 1024, 60).get();
        Network.settle();
        recorder.findViewById(R.id.ll_rec_button).performClick();
        Network.settle();
        recorder.findViewById(R.id.ll_rec_button).performClick();
        Network.settle();
        // the last action of the top bar is "done"
        ActionBar top = (ActionBar) recorder.findViewById(R.id.ab_actionbar_top);
        top.getActionView(top.getActionsNumber() - 1).findViewById(R.id.btn_actionbar_item).performClick();
        return recorder;
    }

    @Test
    public void recordStopAndUseTheRecording() {
        mountCard();
        AudioRecorderActivity recorder = recordStopAndPressDone();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        String path = shadowOf(recorder).getResultIntent().getStringExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI");
        assertTrue(new File(path).length() > 0);
    }

    /** A recorder opened with no limits (an intent with no extras) shows the recorder. */
    @Test
    public void recorderOpensWithoutLimits() {
        AudioRecorderActivity recorder = opened(0, 0).get();
        Network.settle();
        assertTrue(recorder.findViewById(R.id.ll_rec_button).isShown());
    }

    /** The recorder stops itself at its time limit: it tells the app after the recording has started. */
    @Implements(value = MediaAPI.class, isInAndroidSdk = false)
    public static class RecorderReachesItsLimit {
        static MediaAPI.AudioRecordingEventCallback sRecording;

        @Implementation
        public static void startAudioRecording(final MediaAPI.AudioRecordingEventCallback callback, String fileName,
                MediaDefinitions.AudioFormat format, int maxDuration, int maxFileSize) {
            sRecording = callback;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onAudioRecordingEvent(MediaDefinitions.RecordingEvent.RECORDINGEVENT_STARTED);
                }
            });
        }

        @Implementation
        public static void stopAudioRecording() {
        }
    }

    /** A recording that reaches the time limit ends as a stopped one does: its done action gives it back. */
    @Test
    @Config(shadows = RecorderReachesItsLimit.class)
    public void recordingStoppedAtItsLimitCanBeUsed() {
        AudioRecorderActivity recorder = opened(100 * 1024, 60).get();
        recorder.findViewById(R.id.ll_rec_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecorderReachesItsLimit.sRecording.onAudioRecordingEvent(MediaDefinitions.RecordingEvent.RECORDINGEVENT_STOPPED_MAX_DURATION);
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar top = (ActionBar) recorder.findViewById(R.id.ab_actionbar_top);
        top.getActionView(top.getActionsNumber() - 1).findViewById(R.id.btn_actionbar_item).performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
    }

    /** A recorder screen closed while it records stops the recording: the next recorder can record. */
    @Test
    public void closingTheRecorderStopsItsRecording() {
        mountCard();
        ActivityController<AudioRecorderActivity> first = opened(100 * 1024, 60);
        Network.settle();
        first.get().findViewById(R.id.ll_rec_button).performClick();
        Network.settle();
        first.get().finish();
        first.pause().stop().destroy();
        Network.settle();

        AudioRecorderActivity recorder = recordStopAndPressDone();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
    }
}
