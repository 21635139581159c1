package com.calmetra.wmc.calls.controllers;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;

/**
 * 
 * Common class for call controller.
 * 
 */
public class CallsControllerLite extends CallsController implements CallAPI.CallStateEventCallback {

    /**
     * The class log tag.
     */
    protected static String TAG = "CallsControllerLite";

    /**
     * The caller sub tag.
     */
    private String mSubTag = "[UNKNOWN]";

    /**
     * The view callback.
     */
    private ICallsControllerLiteCallback mView;

    /**
     * The current call uri being dealt with.
     */
    private URI mCurrentCallUri;

    /**
     * Creates a new controller instance.
     *
     * @param view
     *            The view.
     * @param currentCallUri
     *            The current call uri
     * @param tag
     *            The tag of the caller.
     */
    public CallsControllerLite(ICallsControllerLiteCallback view, URI currentCallUri, String tag) {
        // The base controller gets a null callback and CallsSubscriptionMode.NONE; this class
        // subscribes to call state events itself in resume and pause.
        super(null, false, CallsSubscriptionMode.NONE, tag);
        this.mView = view;
        this.mCurrentCallUri = currentCallUri;
        // Both constructors overwrite the default sub tag. A tag of "Dialer" becomes "[Dialer]",
        // and a null tag becomes "[null]".
        this.mSubTag = "[" + tag + "]";
    }

    /**
     * Creates a new controller instance.
     *
     * @param view
     *            The view.
     * @param tag
     *            The tag of the caller.
     */
    public CallsControllerLite(ICallsControllerLiteCallback view, String tag) {
        this(view, null, tag);
    }

    /**
     * Subscribes the call state events, filtered by the current call uri if one is set.
     */
    public void resume() {
    	// mCurrentCallUri is only set in the constructor, so pause always takes the same filtered
    	// or unfiltered branch that resume took.
    	if(mCurrentCallUri != null) {
    		CallAPI.subscribeCallStateFilterEvent(this, mCurrentCallUri);
    	} else {
    		CallAPI.subscribeCallStateEvent(this);
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause() {
        if(mCurrentCallUri != null) {
            CallAPI.unsubscribeCallStateFilterEvent(this);
        } else {
            CallAPI.unsubscribeCallStateEvent(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCallStateEvent(Call.State state, Call.StateReason stateReason, Call call) {
        // A null call, or one whose peer differs from the current call uri, is logged and dropped.
        // With no uri set, every non-null call is forwarded.
        if (call == null || (mCurrentCallUri != null && !URIUtils.compare(mCurrentCallUri, call.getPeer()))) {
            printToLog(ReportManagerAPI.LogLevel.LL_ERROR, "Received invalid call change (null)");
        } else if (mView != null) {
            mView.onCallStateEvent(state, stateReason, call);
        }
    }

    /**
     * @param logLevel The log level.
     * @param message The message to print.
     */
    @Override
    protected void printToLog(ReportManagerAPI.LogLevel logLevel, String message) {
        // The message follows the sub tag with no separator.
        ReportManagerAPI.log(logLevel, TAG, mSubTag + message);
    }

}
