package com.dortatra.wcl;

/**
 * The MediaAPI provides access to features that support media such as audio.
 */
public class MediaAPI
{
    /**
     * Interface definition for a callback to be invoked when an
     * Audio Recording Event message is sent.
     * The Audio Recording Event signals the various events associated with
     * recording an audio file.
     */
    public interface AudioRecordingEventCallback
    {
        /**
         * Invoked when an audio recording event is dispatched.
         * @param event an audio recording event type
         */
        public void onAudioRecordingEvent( final MediaDefinitions.RecordingEvent event );
    }

    /**
     * Interface definition for a callback to be invoked when an
     * Audio Playing Event message is dispatched.
     * Audio Playing Event signals the results of various actions
     * associated with the playing of an audio file.
     */
    public interface AudioPlayingEventCallback
    {
        /**
         * Invoked when an audio playing event is dispatched.
         * @param event an audio playing event type
         */
        public void onAudioPlayingEvent( final MediaDefinitions.PlayingEvent event );
    }
    
    /**
     * Start recording an audio stream to the specified audio file.
     * @param callback an {@link AudioRecordingEventCallback}
     * @param fileName the audio file to store the recorded audio
     * @param format the format for the recorded audio
     * @param maxDuration the maximum duration allowed for this recording
     * @param maxFileSize the maximum file size allowed for this recording
     */
    public static native void startAudioRecording( final AudioRecordingEventCallback callback,
            final String fileName,
            final MediaDefinitions.AudioFormat format,
            final int maxDuration,
            final int maxFileSize );
    
    /**
     * Stop recording an audio stream.
     */
    public static native void stopAudioRecording();
    
    /**
     * Prepare an audio file for playing. Starting of playing will be done with
     * {@link MediaAPI#startAudioPlaying(double)}.
     * @param callback an {@link AudioPlayingEventCallback}
     * @param filename name of the file to prepare for playback
     * @param format the format for the audio
     */
    public static native void prepareAudioPlaying( final AudioPlayingEventCallback callback,
            final String filename,
            final MediaDefinitions.AudioFormat format );

    /**
     * Start playing a prepared audio stream.
     * @param offset offset with the stream to start playing
     */
    public static native void startAudioPlaying( final double offset );

    /**
     * Stop playing a prepared audio stream.
     */
    public static native void stopAudioPlaying();

    /**
     * Pause a playing audio stream.
     */
    public static native void pauseAudioPlaying();
    
    /**
     * Resume a paused audio stream.
     */
    public static native void resumeAudioPlaying();
    
    /**
     * Get the length of a prepared audio stream.
     */
    public static native double getAudioLength();
}
