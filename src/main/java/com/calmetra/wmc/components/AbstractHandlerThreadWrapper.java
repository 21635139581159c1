package com.calmetra.wmc.components;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dortatra.wcl.ReportManagerAPI;

public abstract class AbstractHandlerThreadWrapper {

    /**
     * Subclasses must set TAG, THREAD_NAME, mThread and mHandler. Every helper here dereferences
     * mHandler or mThread without a null check.
     */
    protected String TAG;
    protected String THREAD_NAME;

    protected HandlerThread mThread;
    protected Handler mHandler;

    /**
     * Add a message to the send queue.
     *
     * @param whatMessage index defining message
     * @param data data to send (extras)
     * @param inFront true to include in front of the queue
     */
    protected void sendMessage(int whatMessage, Object data, boolean inFront) {
        Message msg = obtainMessage(whatMessage, data);
        if (inFront) {
            // The message is delivered ahead of everything already queued, including delayed
            // messages.
            mHandler.sendMessageAtFrontOfQueue(msg);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    /*
     * Members and methods to allow an easy configuration of the thread priority
     */
    protected void setPriority(int priority) {
        // Out-of-range values are clamped to the Thread limits with a warning. For example, 15
        // becomes Thread.MAX_PRIORITY (10), and 0 becomes Thread.MIN_PRIORITY (1).
        if (priority > Thread.MAX_PRIORITY) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,
                                 TAG,
                                 "Priority cannot be higher than " +
                                 Thread.MAX_PRIORITY +
                                 ". Max value was considered");
            priority = Thread.MAX_PRIORITY;
        } else if (priority < Thread.MIN_PRIORITY) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,
                                 TAG,
                                 "Priority cannot be lower than " +
                                 Thread.MIN_PRIORITY +
                                 ". Min value was considered");
            priority = Thread.MIN_PRIORITY;
        }

        mThread.setPriority(priority);
    }

    /**
     * Add a plain message (with whatMessage only) to the send queue
     *
     * @param whatMessage index defining message
     */
    protected void sendEmptyMessage(int whatMessage) {
        mHandler.sendEmptyMessage(whatMessage);
    }

    /**
     * Add a plain message (with whatMessage only) to the send queue scheduled to be handled after a
     * specified delay.
     *
     * @param whatMessage the identifier of the message to send
     * @param delayMillis the delay, in milliseconds, from now that the message should be delivered
     *            at.
     */
    protected void sendEmptyMessageDelayed(int whatMessage, long delayMillis) {
        mHandler.sendEmptyMessageDelayed(whatMessage, delayMillis);
    }

    /**
     * Checks if the Handler has messages in the queue.
     *
     * @param message messageType
     * @return true if handler has it, false if not.
     */
    protected boolean hasMessages(int message) {
        return mHandler.hasMessages(message);
    }

    /**
     * Removes a specified messageType from the handler queue.
     *
     * @param messageType that will be removed from message queue.
     */
    protected void removeMessages(int messageType) {
        mHandler.removeMessages(messageType);
    }

    /**
     * Create new Message with given data.
     *
     * @param whatMessage index defining message
     * @param data data to send (extras)
     * @return the Message object
     */
    private Message obtainMessage(int whatMessage, Object data) {
        // Takes a Message from the handler's pool with its target already set to mHandler.
        return mHandler.obtainMessage(whatMessage, data);
    }

}
