package com.dortatra.wcl.standin;

import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.MediaDefinitions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stands in for libcomlib's audio recorder (can't be had): recording starts at once and, on
 * stop, leaves a small file at the path given.
 */
@Implements(value = MediaAPI.class, isInAndroidSdk = false)
public class ShadowMediaAPI {

    static MediaAPI.AudioRecordingEventCallback recording;
    static String recordingPath;

    @Implementation
    public static void startAudioRecording(final MediaAPI.AudioRecordingEventCallback callback, String fileName,
            MediaDefinitions.AudioFormat format, int maxDuration, int maxFileSize) {
        final boolean busy = recording != null;
        if (!busy) {
            recording = callback;
            recordingPath = fileName;
        }
        Network.post(0, new Runnable() {
            public void run() {
                callback.onAudioRecordingEvent(busy ? MediaDefinitions.RecordingEvent.RECORDINGEVENT_ERROR_ALREADY_IN_PROGRESS
                        : MediaDefinitions.RecordingEvent.RECORDINGEVENT_STARTED);
            }
        });
    }

    @Implementation
    public static void stopAudioRecording() {
        final MediaAPI.AudioRecordingEventCallback callback = recording;
        if (callback == null) return;
        recording = null;
        boolean written;
        try {
            FileOutputStream out = new FileOutputStream(recordingPath);
            out.write(new byte[]{'O', 'g', 'g', 'S'});
            out.close();
            written = true;
        } catch (IOException e) {
            written = false;
        }
        final boolean ok = written;
        Network.post(0, new Runnable() {
            public void run() {
                callback.onAudioRecordingEvent(ok ? MediaDefinitions.RecordingEvent.RECORDINGEVENT_STOPPED_USER
                        : MediaDefinitions.RecordingEvent.RECORDINGEVENT_ERROR_OPERATION_FAILED);
            }
        });
    }
}
