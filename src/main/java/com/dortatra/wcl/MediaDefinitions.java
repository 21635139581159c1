package com.dortatra.wcl;

/**
 * Container for enums used by the MediaAPI.
 */
public class MediaDefinitions
{
    /**
     * Enum values that represent various audio recording events.
     */
    public static enum RecordingEvent
    {
        /** the audio start recording */
        RECORDINGEVENT_STARTED,
        /** the audio recording has stopped by the user */
        RECORDINGEVENT_STOPPED_USER,
        /** the audio recording has stopped after reaching the maximum duration */
        RECORDINGEVENT_STOPPED_MAX_DURATION,
        /** the audio recording has stopped after exceeding the maximum file size */
        RECORDINGEVENT_STOPPED_MAX_FILE_SIZE,
        /** an audio recording is already in progress */
        RECORDINGEVENT_ERROR_ALREADY_IN_PROGRESS,
        /** an error occurred when trying to record audio */
        RECORDINGEVENT_ERROR_OPERATION_FAILED;

        /**
         * Codes 0 to 5 map to the constants in declaration order, starting with
         * RECORDINGEVENT_STARTED; any other code returns null. New constants need a matching case
         * here.
         */
        private static RecordingEvent fromInt( int value ){
            RecordingEvent re = null;
            switch( value ){
                case 0: re = RECORDINGEVENT_STARTED; break;
                case 1: re = RECORDINGEVENT_STOPPED_USER; break;
                case 2: re = RECORDINGEVENT_STOPPED_MAX_DURATION; break;
                case 3: re = RECORDINGEVENT_STOPPED_MAX_FILE_SIZE; break;
                case 4: re = RECORDINGEVENT_ERROR_ALREADY_IN_PROGRESS; break;
                case 5: re = RECORDINGEVENT_ERROR_OPERATION_FAILED; break;
            }
            return re;
        }
    }
    
    /**
     * Enum values that define different events while playing audio.
     */
    public static enum PlayingEvent
    {
        /** the audio stream was initialized */
        PLAYINGEVENT_INITIALIZED,
        /** the audio stream started playing */
        PLAYINGEVENT_STARTED,
        /** the audio stream was paused by the user */
        PLAYINGEVENT_PAUSED_USER,
        /** the audio stream was resumed by the user */
        PLAYINGEVENT_RESUMED_USER,
        /** the audio stream was stopped by the user */
        PLAYINGEVENT_STOPPED_USER,
        /** reaching the end of the audio stream automatically stopped playing */
        PLAYINGEVENT_STOPPED_EOF,
        /** an audio stream is already being played */
        PLAYINGEVENT_ERROR_ALREADY_IN_PROGRESS,
        /** an error occurred when trying to play an audio stream */
        PLAYINGEVENT_ERROR_OPERATION_FAILED;
        
        /**
         * Codes 0 to 7 follow declaration order, from PLAYINGEVENT_INITIALIZED to
         * PLAYINGEVENT_ERROR_OPERATION_FAILED; anything else returns null.
         */
        private static PlayingEvent fromInt( int value ){
            PlayingEvent pe = null;
            switch( value ) {
                case 0: pe = PLAYINGEVENT_INITIALIZED; break;
                case 1: pe = PLAYINGEVENT_STARTED; break;
                case 2: pe = PLAYINGEVENT_PAUSED_USER; break;
                case 3: pe = PLAYINGEVENT_RESUMED_USER; break;
                case 4: pe = PLAYINGEVENT_STOPPED_USER; break;
                case 5: pe = PLAYINGEVENT_STOPPED_EOF; break;
                case 6: pe = PLAYINGEVENT_ERROR_ALREADY_IN_PROGRESS; break;
                case 7: pe = PLAYINGEVENT_ERROR_OPERATION_FAILED; break;
            }
            return pe;
        }
    }
    
    /**
     * Enum values that define audio formats.
     */
    public static enum AudioFormat
    {
        /**
         * Only one format exists, so code 0 is the only value that yields a constant.
         */
        AUDIOFORMAT_OGG;

        /**
         * Any code other than 0 returns null rather than falling back to AUDIOFORMAT_OGG.
         */
        private static AudioFormat fromInt( int value ){
            AudioFormat af = null;
            switch( value ){
                case 0  : af = AUDIOFORMAT_OGG; break;
            }
            return af;
        }

    }
}
