/*
 * A mutable holder for a queued call's peer URI, queue URI, state and timestamp. It has plain
 * getters and setters with no checks. The nested State and StateReason enums each have a fromInt
 * that maps integer codes to constants in declaration order. No field in this class holds a
 * StateReason.
 */
package com.dortatra.wcl;

import java.util.Date;

public class QueueCall {

    public enum State {
        STATE_NULL,
        STATE_HANDLING_TRANSFER,
        STATE_HANDLING_REJECT,
        STATE_HANDLING_ACCEPT,
        STATE_ENDED;

        /**
         * Codes 0 to 4 match the constants' ordinals; any other value gives null.
         */
        private static State fromInt(int value) {
            switch (value) {
                case 0:
                    return STATE_NULL;
                case 1:
                    return STATE_HANDLING_TRANSFER;
                case 2:
                    return STATE_HANDLING_REJECT;
                case 3:
                    return STATE_HANDLING_ACCEPT;
                case 4:
                    return STATE_ENDED;
                default:
                    return null;
            }
        }
    }

    public enum StateReason {
        REASON_UNKNOWN,
        REASON_SUCCESS_ACCEPT,
        REASON_SUCCESS_REJECT,
        REASON_SUCCESS_TRANSFER,
        REASON_FAILURE_ACCEPT,
        REASON_FAILURE_REJECT,
        REASON_FAILURE_TRANSFER;

        /**
         * Codes 0 to 6 match the constants' ordinals; any other value gives null.
         */
        private static StateReason fromInt(int value) {
            switch (value) {
                case 0:
                    return REASON_UNKNOWN;
                case 1:
                    return REASON_SUCCESS_ACCEPT;
                case 2:
                    return REASON_SUCCESS_REJECT;
                case 3:
                    return REASON_SUCCESS_TRANSFER;
                case 4:
                    return REASON_FAILURE_ACCEPT;
                case 5:
                    return REASON_FAILURE_REJECT;
                case 6:
                    return REASON_FAILURE_TRANSFER;
                default:
                    return null;
            }
        }
    }

    protected URI m_peer;
    protected URI m_queue;
    /**
     * Null until setState is called.
     */
    protected State m_state;
    protected Date m_timestamp;

    public URI getPeer() {
        return m_peer;
    }

    public void setPeer(URI peer) {
        m_peer = peer;
    }

    public URI getQueue() {
        return m_queue;
    }

    public void setQueue(URI queue) {
        m_queue = queue;
    }

    public State getState() {
        return m_state;
    }

    public void setState(State state) {
        m_state = state;
    }

    public Date getTimestamp() {
        return m_timestamp;
    }

    public long getTimestampMilliseconds() {
        // Throws NullPointerException if setTimestamp has not been given a non-null date.
        return m_timestamp.getTime();
    }

    public void setTimestamp(Date timestamp) {
        m_timestamp = timestamp;
    }
}
