package com.calmetra.wmc.components;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Class that enables the detection of changes in an EditText field and will execute
 * the provided callback with a delay,avoiding spamming the UI with successive changes
 * 
 *
 */
public class DelayedTextWatcher {

    /** TextWatcher handler */
    private SearchDelayTimerHandler mHandler;
    /** Edit text to which to apply the listener */
    private EditText mEditText;
    /** Listener notified with the changed text */
    private ITextWatcherListener mListener;
    /** TextWatcher object to detect edit text change */
    private TextWatcher mTextWatcher;
    /** The delay time of the handler */
    private long mDelay;

    /**
     * Class constructor
     * 
     * @param delay
     *            The delay time between the last text change and the execution
     *            of the listener callback
     * @param listener
     *            The listener to trigger when the delay has elapsed
     */
    public DelayedTextWatcher(final long delay, final ITextWatcherListener listener) {
        // The no-argument Handler binds to the Looper of the constructing thread. Construct on a
        // thread with a Looper, such as the UI thread; the callback then runs there.
        mDelay = delay;
        mListener = listener;
        mHandler = new SearchDelayTimerHandler();
        mTextWatcher = getTextWatcher();
    }

    /**
     * Method used to initialize the TextWatcher object to detect edit text change
     * 
     * @return a textWatcher object with the OnTextChangedListener implemented
     */
    private TextWatcher getTextWatcher() {
        return new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                    final int before, final int count) {
                // Each change restarts the countdown, so the callback fires only after typing
                // pauses for mDelay.
                scheduleUpdate();
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // not used
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                    final int count, final int after) {
                // not used
            }
        };
    }

    /**
     * Set the edit text whose changes are watched
     */
    public void setListener(final EditText editText) {
        // Must be called before any text change is processed, since handleMessage reads mEditText.
        // A second call does not detach the watcher from the previous field.
        mEditText = editText;
        mEditText.addTextChangedListener(mTextWatcher);
    }

    /**
     * Remove the edit text listener
     */
    public void removeListener() {
        // A callback that is already scheduled is cancelled here and does not fire.
        mHandler.removeMessages(0);
        if (mEditText != null) {
            mEditText.removeTextChangedListener(mTextWatcher);
        }
    }

    /**
     * Removes any pending message and sends a new delayed message to trigger
     * the listener callback
     */
    private void scheduleUpdate() {
        // Every change uses the single message code 0. Removing it first keeps at most one
        // callback pending.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, mDelay);
    }

    /*
     * UI Handlers for message queues
     */

    /**
     * Class that handles the delay between consecutive text changes.
     * <p>
     * Every time the text is changed this handler is triggered, creating
     * a delayed message. If there was an already pending message it will be
     * replaced, which means that the listener will not be triggered while the
     * user continues to update the text.
     */
    private class SearchDelayTimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The text is read when the delay expires, so the listener gets the latest text. It is
            // trimmed: "  abc " becomes "abc", and all-whitespace becomes "".
            String query = mEditText.getText().toString();
            mListener.applyChanges(query.trim());
        }

    }

}
