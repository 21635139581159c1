/*
 * Tracks one incoming and one outgoing video share, turning VideoShareAPI state events into calls
 * on the IVideoShareCallback listeners held by the content share manager, and builds the dialogs
 * used to accept, cancel or resolve conflicting shares. The constructor subscribes to
 * incoming-share, state-change and renderer box events. Each event is checked by id, its id is
 * stored, and its API state is mapped onto a per-direction ContentShareState machine whose
 * transitions notify listeners and dismiss the matching dialog. An id of -1 means no share in that
 * direction, and while both ids are -1 position updates and layout calls are ignored.
 */
package com.calmetra.wmc.contentshare;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.VideoShareAPI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.contentshare.cb.INewContentShareRequestCallback;
import com.calmetra.wmc.contentshare.cb.IVideoShareCallback;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;

import pt.vodafone.ephoneonenet.R;

/**
 * Video share worker
 */
@SuppressWarnings("unused")
public class VideoShareWorker implements VideoShareAPI.EventIncomingVideoShareCallback, VideoShareAPI.EventVideoShareStateChangedCallback, VideoRendererAPI.VideoBoxesChangedCallback {

    /**
     * Log tags
     */
    private String mSubTag = "[UNKNOWN]";
    /**
     * TAG is assigned in the constructor. printToLog adds mSubTag in front of the message, but the
     * direct ReportManagerAPI.log calls in the position handlers and terminateContentShare log
     * without it.
     */
    private final String TAG;

    /**
     * Content share manager reference
     */
    private ContentShareManagerImpl         mContentShareManager;

    /**
     * Variables
     */
    private int                             mVideoShareIncomingId           = -1;
    /**
     * Together with mVideoShareIncomingId this holds the current share id per direction, with -1
     * meaning none. Each valid state event overwrites the id for its direction, and a finish or
     * failure resets it to -1. The validity checks compare new ids against these values to drop
     * events for older shares.
     */
    private int                             mVideoShareOutgoingId           = -1;
    /**
     * Both machines start at NONE and go back to NONE when a share finishes, fails or
     * cancelContentShare runs. They decide whether an API state event reaches the listeners, so
     * repeated events for the same state notify only once.
     */
    private ContentShareState               mContentShareOutgoingState      = ContentShareState.NONE;
    private ContentShareState               mContentShareIncomingState      = ContentShareState.NONE;

    /**
     * These hold the last remote and preview boxes forwarded to listeners and are used to drop
     * repeated reports. They start at all zeros, so a first report of 0,0,0,0 is dropped. They are
     * not reset when a share ends or when cancelContentShare runs.
     */
    private VideoShareRectangle             mVideoShareRemoteRectangle      = new VideoShareRectangle(0,0,0,0);
    private VideoShareRectangle             mVideoSharePreviewRectangle     = new VideoShareRectangle(0,0,0,0);

    /**
     * The fields are written only by the constructor, and the worker swaps in a new instance
     * instead of changing one in place. The constructor takes its arguments in left, right, top,
     * bottom order, the same l, r, t, b order as the renderer callbacks.
     */
    private class VideoShareRectangle{

        private int mLeft;

        private int mRight;

        private int mTop;

        private int mBottom;

        public VideoShareRectangle(int left, int right, int top, int bottom){
            mLeft   = left;
            mRight  = right;
            mTop    = top;
            mBottom = bottom;
        }

        // Returns true when the given position differs from the stored one
        public boolean sameRectangle(int left, int right, int top, int bottom) {
            // One differing edge is enough: with stored (0,100,0,50), the input (0,100,0,60)
            // returns true and the input (0,100,0,50) returns false.
            return mLeft != left || mRight != right || mTop != top || mBottom != bottom;
        }
    }

    /**
     * Subscribing here registers this instance with both APIs during construction, so events can
     * reach its handlers as soon as the constructor returns. Every handler reads the manager's
     * listener lists, so the manager must not be null.
     */
    public VideoShareWorker(ContentShareManagerImpl contentShareManager, String subtag) {
        mContentShareManager = contentShareManager;
        mSubTag = subtag;
        // This assignment must stay above the printToLog calls below, because printToLog reads
        // TAG.
        TAG = "VideoShareWorker";
        // Subscribe to api callbacks
        printToLog(ReportManagerAPI.LogLevel.LL_TRACE, "Subscribing EventIncomingVideoShare");
        VideoShareAPI.subscribeEventIncomingVideoShare(this);
        printToLog(ReportManagerAPI.LogLevel.LL_TRACE, "Subscribing EventVideoShareStateChanged");
        VideoShareAPI.subscribeEventVideoShareStateChanged(this);
        printToLog(ReportManagerAPI.LogLevel.LL_TRACE, "Subscribing BoxesChanged");
        VideoRendererAPI.subscribeBoxesChanged(this);
    }

    /**
     * Video share listeners
     */

    @Override
    public void onPreviewUpdate(int l, int r, int t, int b)
    {
        // No listener receives preview boxes while both directions have id -1.
        if(mVideoShareIncomingId == -1 && mVideoShareOutgoingId == -1)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onPreviewUpdate: Dropping position update because no video is active");
            return;
        }

        // checkSamePreviewRectangle returns true only when the box changed, and in that case it
        // stores the new box, so the negation drops repeats. Example: reports of (0,200,0,300)
        // followed by the same (0,200,0,300) forward only the first one.
        if(!checkSamePreviewRectangle(l, r, t, b))
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onPreviewUpdate: Dropping position, position already processed");
            return;
        }

        // The box goes to every registered listener in the renderer's l, r, t, b order.
        for(IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
            callback.onPreviewUpdate(l, r, t, b);
    }

    /**
     * This uses the same share gate and repeat filter as onPreviewUpdate, but applied to the
     * separately stored remote box, so preview and remote repeats are tracked independently.
     */
    @Override
    public void onRemoteUpdate(int l, int r, int t, int b) {
        if(mVideoShareIncomingId == -1 && mVideoShareOutgoingId == -1)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onRemoteUpdate: Dropping position update because no video is active");
            return;
        }

        if(!checkSameRemoteRectangle(l, r, t, b))
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onRemoteUpdate: Dropping position, position already processed");
            return;
        }

        for(IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
            callback.onRemoteUpdate(l, r, t, b);
    }

    /**
     * The returned flag is true when the box differs from the stored one. In that case the new box
     * replaces the stored one before the method returns, so an identical next report yields false
     * and is dropped by onRemoteUpdate.
     */
    private boolean checkSameRemoteRectangle(int l, int r, int t, int b) {
        boolean drop = mVideoShareRemoteRectangle.sameRectangle(l,r,t,b);

        if(drop)
            mVideoShareRemoteRectangle = new VideoShareRectangle(l,r,t,b);

        return drop;
    }

    /**
     * This follows the same compare-then-store rule as checkSameRemoteRectangle, applied to the
     * preview box.
     */
    private boolean checkSamePreviewRectangle(int l, int r, int t, int b) {
        boolean drop = mVideoSharePreviewRectangle.sameRectangle(l,r,t,b);

        if(drop)
            mVideoSharePreviewRectangle = new VideoShareRectangle(l,r,t,b);

        return drop;
    }

    /**
     * Valid events are routed by the direction flag they carry. Events with id -1, or with an id
     * below the stored id for their direction, are dropped after the warning logged by the
     * validity check.
     */
    @Override
    public void onVideoShareStateChanged(VideoShare videoShare) {
        // Verify if video share is valid
        if (isVideoShareValid(videoShare))
            if (videoShare.getIncoming())
                processIncomingVideoShare(videoShare);
            else
                processOutgoingVideoShare(videoShare);
    }

    /**
     * getPeer is read for the log before validity is checked, so it is also read for events that
     * are later rejected. While CallUtils.CsCalls reports an active call, the new-request
     * listeners first receive the share id, the VIDEO type and that call's URI. The share is
     * processed in every valid case, so the ringing callback follows.
     */
    @Override
    public void onIncomingVideoShare(VideoShare videoShare) {
        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "VideoShare onIncomingVideoShare | Video share received from " + videoShare.getPeer());
        // Verify if video share is valid
        if (isVideoShareValid(videoShare)) {
            // Check if we already are in a CS call
            if (CallUtils.CsCalls.isOnCsCall()) {
                // Notify listeners
                for (INewContentShareRequestCallback callback : mContentShareManager.getNewContentShareRequestsCallbacks())
                    callback.onNewContentShareRequest(videoShare.getId(),
                        ContentShareUtils.ContentShareType.VIDEO,
                        CallUtils.CsCalls.getCurrentActiveCsCallUri());
            }
            // Process incoming video share
            processIncomingVideoShare(videoShare);
        }
    }

    /**
     * Method that checks whether a video share is valid, according to its direction
     *
     * @param videoShare
     *      Is the response received by the API from one of the events subscribed.
     */
    private boolean isVideoShareValid(VideoShare videoShare) {
        // The direction comes from the event itself, which decides whether its id is compared with
        // the stored incoming id or the stored outgoing id.
        return videoShare.getIncoming() ? isIncomingVideoShareValid(videoShare) : isOutgoingVideoShareValid(videoShare);
    }

    /**
     * Method that checks whether an incoming video share is valid
     *
     * @param videoShare
     *      Is the response received by the API from one of the events subscribed.
     */
    private boolean isIncomingVideoShareValid(VideoShare videoShare) {
        // An id of -1 is rejected outright. Otherwise an id lower than the stored incoming id
        // counts as an event for an earlier share: with stored 7, an event for id 6 is dropped,
        // while id 7 or 8 passes. With stored -1, any id of 0 or more passes.
        if (videoShare.getId() == -1) {
            printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Incoming video share is not valid | Reason: Retrieved invalid id (-1)");
            return false;
        } else if (videoShare.getId() < mVideoShareIncomingId) {
            printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Incoming video share is not valid | Reason: The video share has already finished (" + videoShare.getId() + ")");
            return false;
        }
        return true;
    }

    /**
     * Method that checks whether an outgoing video share is valid
     *
     * @param videoShare
     *      Is the response received by the API from one of the events subscribed.
     */
    private boolean isOutgoingVideoShareValid(VideoShare videoShare) {
        // This applies the same rule as the incoming check, compared against mVideoShareOutgoingId
        // instead.
        if (videoShare.getId() == -1) {
            printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Outgoing video share is not valid | Reason: Retrieved invalid id (-1)");
            return false;
        } else if (videoShare.getId() < mVideoShareOutgoingId) {
            printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Outgoing video share is not valid | Reason: The video share has already finished (" + videoShare.getId() + ")");
            return false;
        }
        return true;
    }

    /**
     * Method that processes incoming video share
     *
     * @param videoShare
     *      Is the response received by the API from one of the events subscribed.
     */
    private void processIncomingVideoShare(final VideoShare videoShare) {
        // The id is stored before the switch so that the state handlers and the accept dialog
        // buttons act on this share's id. A finish or failure then sets it back to -1.
        printToLog(ReportManagerAPI.LogLevel.LL_INFO, "Incoming VideoShare State Changed ->" + videoShare.getState() + " | ID -> " + videoShare.getId());
        // Store incoming video share id
        setVideoShareIncomingId(videoShare.getId());
        // Process video share
        switch (videoShare.getState()) {
            // For an incoming share, the calling and connecting states produce no callback, so
            // ringing is the first state that reaches the listeners.
            case STATE_CALLING:
            case STATE_CONNECTING:
                break;
            case STATE_RINGING:
                onVideoShareIncomingRinging();
                break;
            case STATE_CONNECTED:
                onVideoShareIncomingAccepted();
                break;
            // Unknown and null states are handled as a failure of the incoming share.
            case STATE_UNKNOWN:
            case STATE_NULL:
                onVideoShareIncomingFailed();
                break;
            case STATE_DISCONNECTED:
                onVideoShareIncomingFinished();
                break;
            default:
                printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Incoming Video Share unknown state=" + videoShare.getState());
                break;
        }
    }

    /**
     * Method that processes outgoing video share
     *
     * @param videoShare
     *      Is the response received by the API from one of the events subscribed.
     */
    private void processOutgoingVideoShare(final VideoShare videoShare) {
        // As on the incoming path, the outgoing id is stored before the switch, so the wait
        // dialog's cancel button can use it.
        printToLog(ReportManagerAPI.LogLevel.LL_INFO, "Outgoing VideoShare State Changed ->" + videoShare.getState() + " | ID -> " + videoShare.getId());
        // Store outgoing video share id
        mVideoShareOutgoingId = videoShare.getId();
        // Process video share
        switch (videoShare.getState()) {
            // For an outgoing share both calling and ringing count as ringing, so the ringing
            // callback fires on whichever of them arrives first.
            case STATE_CALLING:
            case STATE_RINGING:
                onVideoShareOutgoingRinging();
                break;
            // For an outgoing share, connecting already counts as accepted, whereas the incoming
            // path waits for STATE_CONNECTED.
            case STATE_CONNECTING:
            case STATE_CONNECTED:
                onVideoShareOutgoingAccepted();
                break;
            case STATE_UNKNOWN:
            case STATE_NULL:
                onVideoShareOutgoingFailed();
                break;
            case STATE_DISCONNECTED:
                onVideoShareOutgoingFinished();
                break;
            default:
                printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Outgoing Video Share unknown state=" + videoShare.getState());
                break;
        }
    }

    /**
     * Method that proccess state for incoming video share -> onVideoShareRinging
     */
    private void onVideoShareIncomingRinging() {
        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "Incoming Video Share | Video Share State=Ringing | Machine State=" + mContentShareIncomingState);

        // Only NONE moves to WAITING_FOR_ACCEPTANCE and notifies the listeners. A repeated ringing
        // event, or one that arrives after connection, changes nothing.
        switch (mContentShareIncomingState) {
            case NONE:
                mContentShareIncomingState = ContentShareState.WAITING_FOR_ACCEPTANCE;
                // This passes mVideoShareIncomingId, which processIncomingVideoShare has already
                // set to this event's id.
                for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                    callback.onVideoShareIncomingRinging(mVideoShareIncomingId);
                break;
            case SUCCESS:
            case WAITING_FOR_ACCEPTANCE:
            case TRANSFERRING:
                break;
            default:
                printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Incoming Video Share | Video Share State=Ringing | Unknown Machine State=" + mContentShareIncomingState);
                break;
        }
    }

    /**
     * Method that proccess state for outgoing video share -> onVideoShareRinging
     */
    private void onVideoShareOutgoingRinging() {
        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "Outgoing Video Share | Video Share State=Ringing | Machine State=" + mContentShareOutgoingState);
        // This is the same transition as the incoming case, but the outgoing ringing callback
        // carries no id.
        switch (mContentShareOutgoingState) {
            case NONE:
                mContentShareOutgoingState = ContentShareState.WAITING_FOR_ACCEPTANCE;
                for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                    callback.onVideoShareOutgoingRinging();
                break;
            case SUCCESS:
            case WAITING_FOR_ACCEPTANCE:
            case TRANSFERRING:
                break;
            default:
                printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Outgoing Video Share | Video Share State=Ringing | Unknown Machine State=" + mContentShareOutgoingState);
                break;
        }
    }

    /**
     * Method that proccess state for incoming video share -> onVideoShareAccepted
     */
    private void onVideoShareIncomingAccepted() {
        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "Incoming Video Share | Video Share State=Accepted | Machine State=" + mContentShareIncomingState);

        // Only WAITING_FOR_ACCEPTANCE leads to SUCCESS. A connected event that arrives with the
        // state still at NONE, with no ringing before it, is ignored here unless
        // setContentShareIncomingState has moved the machine on.
        switch (mContentShareIncomingState) {
            case NONE:
            case SUCCESS:
            case TRANSFERRING:
                break;
            case WAITING_FOR_ACCEPTANCE:
                // The accept dialog is closed by its dialog id before the state changes and the
                // listeners are told the share connected.
                dismissVideoShareAcceptDialog();
                mContentShareIncomingState = ContentShareState.SUCCESS;
                for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                    callback.onVideoShareIncomingConnected();
                break;
            default:
                printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Incoming Video Share | Video Share State=Accepted | Unknown Machine State=" + mContentShareIncomingState);
                break;
        }

    }

    /**
     * Method that proccess state for outgoing video share -> onVideoShareAccepted
     */
    private void onVideoShareOutgoingAccepted() {
        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "Outgoing Video Share | Video Share State=Accepted | Machine State=" + mContentShareOutgoingState);

        // The outgoing side also accepts from NONE, so a share that connects with no ringing event
        // still reaches SUCCESS and closes the wait dialog. Later connected or connecting events
        // in SUCCESS are ignored, so the connected callback fires once per share.
        switch (mContentShareOutgoingState) {
            case NONE:
            case WAITING_FOR_ACCEPTANCE:
                dismissVideoShareWaitDialog();
                mContentShareOutgoingState = ContentShareState.SUCCESS;
                for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                    callback.onVideoShareOutgoingConnected();
                break;
            case SUCCESS:
            case TRANSFERRING:
                break;
            default:
                printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Outgoing Video Share | Video Share State=Accepted | Unknown Machine State=" + mContentShareOutgoingState);
                break;
        }
    }

    /**
     * Method that proccess state for incoming video share -> onVideoShareFinished
     */
    private void onVideoShareIncomingFinished() {
        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "Incoming Video Share | Video Share State=Finished | Machine State=" + mContentShareIncomingState);

        // Before acceptance the end is reported as onVideoShareCanceled(true), and after
        // acceptance as onVideoShareTerminated(true). The boolean is true on every incoming path
        // and false on every outgoing one.
        switch (mContentShareIncomingState) {
            case NONE:
            case WAITING_FOR_ACCEPTANCE:
                // State and id are reset before the listeners run, so a listener that calls
                // getVideoShareIncomingId during the callback sees -1.
                mContentShareIncomingState = ContentShareState.NONE;
                dismissVideoShareAcceptDialog();
                setVideoShareIncomingId(-1);
                for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                    callback.onVideoShareCanceled(true);
                break;
            case SUCCESS:
            case TRANSFERRING:
                mContentShareIncomingState = ContentShareState.NONE;
                setVideoShareIncomingId(-1);
                for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                    callback.onVideoShareTerminated(true);
                break;
            default:
                printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Incoming Video Share | Video Share State=Finished | Unknown Machine State=" + mContentShareIncomingState);
                break;
        }
    }

    /**
     * Method that proccess state for outgoing video share -> onVideoShareFinished
     */
    private void onVideoShareOutgoingFinished() {
        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "Outgoing Video Share | Video Share State=Finished | Machine State=" + mContentShareOutgoingState);

        // Both branches close the wait dialog and reset id and state before notifying. The only
        // difference is the callback: canceled before acceptance, terminated after it.
        switch (mContentShareOutgoingState) {
            case NONE:
            case WAITING_FOR_ACCEPTANCE:
                dismissVideoShareWaitDialog();
                mContentShareOutgoingState = ContentShareState.NONE;
                mVideoShareOutgoingId = -1;
                for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                    callback.onVideoShareCanceled(false);
                break;
            case SUCCESS:
            case TRANSFERRING:
                dismissVideoShareWaitDialog();
                mVideoShareOutgoingId = -1;
                mContentShareOutgoingState = ContentShareState.NONE;
                for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                    callback.onVideoShareTerminated(false);
                break;
            default:
                printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Outgoing Video Share | Video Share State=Finished | Unknown Machine State=" + mContentShareOutgoingState);
                break;
        }
    }

    /**
     * Method that proccess state for incoming video share -> onVideoShareFailed
     */
    private void onVideoShareIncomingFailed() {
        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "Incoming Video Share | Video Share State=Failed | Machine State=" + mContentShareIncomingState);
        // NONE and WAITING_FOR_ACCEPTANCE have no break, so they close the accept dialog and clear
        // the id, then fall into the SUCCESS branch. As a result all four states end at NONE with
        // id -1 and report onVideoShareFailed(true).
        switch (mContentShareIncomingState) {
            case NONE:
            case WAITING_FOR_ACCEPTANCE:
                dismissVideoShareAcceptDialog();
                mVideoShareIncomingId = -1;
            case SUCCESS:
            case TRANSFERRING:
                mContentShareIncomingState = ContentShareState.NONE;
                setVideoShareIncomingId(-1);
                for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                    callback.onVideoShareFailed(true);
                break;
            default:
                printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Incoming Video Share | Video Share State=Failed | Unknown Machine State=" + mContentShareIncomingState);
                break;
        }
    }

    /**
     * Method that proccess state for outgoing video share -> onVideoShareFailed
     */
    private void onVideoShareOutgoingFailed() {
        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "Outgoing Video Share | Video Share State=Failed | Machine State=" + mContentShareOutgoingState);
        // The same fall-through applies here: before acceptance the wait dialog is closed, and
        // every state then resets to NONE with id -1 and reports onVideoShareFailed(false).
        switch (mContentShareOutgoingState) {
            case NONE:
            case WAITING_FOR_ACCEPTANCE:
                dismissVideoShareWaitDialog();
                mVideoShareOutgoingId = -1;
            case SUCCESS:
            case TRANSFERRING:
                mContentShareOutgoingState = ContentShareState.NONE;
                mVideoShareOutgoingId = -1;
                for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                    callback.onVideoShareFailed(false);
                break;
            default:
                printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Outgoing Video Share | Video Share State=Failed | Unknown Machine State=" + mContentShareOutgoingState);
                break;
        }
    }


    /**
     * Video share dialogs workers
     */
    public DialogParams createVideoShareAcceptDialog(final Activity activity) {
        DialogParams params;

        // This only builds the parameters; showing the dialog is left to the caller. The dialogId
        // string is the key dismissVideoShareAcceptDialog uses to close it, so the two strings
        // must stay equal.
        params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
            .dialogId("Accept incoming video share")
            .title(activity.getString(R.string.call_video_share))
            .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
            .message(activity.getString(R.string.call_video_share_incoming))
            .persistent(true)
            .addButton(activity.getString(R.string.dialog_accept), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // The id is read when the button is pressed. If the share has already ended
                    // and the id is -1, nothing is sent to the API and the dialog only closes.
                    if (mVideoShareIncomingId != -1) {
                        VideoShareAPI.acceptVideoShare(mVideoShareIncomingId);
                        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "VideoShare " + mVideoShareIncomingId + " accepted.");
                    }
                    DialogManager.dismissDialog(dialog);
                }
            })
            .addButton(activity.getString(R.string.dialog_reject), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // The reject button uses the same guard as accept, so rejecting after the
                    // share ended only closes the dialog.
                    if (mVideoShareIncomingId != -1) {
                        VideoShareAPI.rejectVideoShare(mVideoShareIncomingId);
                        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "VideoShare " + mVideoShareIncomingId + " rejected.");
                    }
                    DialogManager.dismissDialog(dialog);
                }
            })
            .build();

        return params;
    }

    /**
     * No id is stored here, because mVideoShareOutgoingId is set only when an outgoing state event
     * arrives. Until then, the wait dialog's cancel button sends nothing.
     */
    public void startVideoShare(Activity activity, URI mCallUri){
        VideoShareAPI.startVideoShare(getMakeVideoShareCallback(activity), mCallUri);
    }

    public DialogParams createVideoShareWaitDialog(final Activity activity){
        DialogParams params;

        // The dialogId must match the string in dismissVideoShareWaitDialog, which the outgoing
        // state handlers use to close this dialog.
        params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
            .dialogId("Cancel current video share")
            .title(activity.getString(R.string.call_video_share))
            .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
            .message(activity.getString(R.string.call_video_share_outgoing))
            .persistent(true)
            .addButton(activity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // The outgoing share is terminated only once its id is known. Either way,
                    // pressing the button closes the dialog.
                    if (mVideoShareOutgoingId != -1) {
                        VideoShareAPI.terminateVideoShare(mVideoShareOutgoingId);
                        printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "VideoShare " + mVideoShareOutgoingId + " accepted.");
                    }
                    DialogManager.dismissDialog(dialog);
                }
            })
            .build();

        return params;
    }

    /**
     * Only a failed start is acted on: the wait dialog closes and listeners get
     * onVideoShareFailed(false). The outgoing state and id are left unchanged by this callback.
     */
    private VideoShareAPI.MakeVideoShareCallback getMakeVideoShareCallback(final Activity activity) {
        return new VideoShareAPI.MakeVideoShareCallback() {
            @Override
            public void onMakeVideoShare(boolean success) {
                if (!success) {
                    dismissVideoShareWaitDialog();
                    for(IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                        callback.onVideoShareFailed(false);
                }
            }
        };
    }

    /**
     * This closes the dialog by the same id string that createVideoShareAcceptDialog gives it.
     */
    private void dismissVideoShareAcceptDialog() {
        DialogManager.dismissDialog("Accept incoming video share");
    }

    private void dismissVideoShareWaitDialog() {
        DialogManager.dismissDialog("Cancel current video share");
    }

    /**
     * Returns true when termination was requested for the given direction, and false when that
     * direction has id -1. The local id and state are not changed here, so they keep their values
     * until a later state event resets them.
     */
    public boolean terminateVideoShare(ContentShareUtils.ContentShareDirection direction){
        switch (direction){
            case INCOMING:
                if (mVideoShareIncomingId != -1) {
                    VideoShareAPI.terminateVideoShare(mVideoShareIncomingId);
                    printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "VideoShare " + mVideoShareIncomingId + " terminated");
                    return true;
                }
                break;
            case OUTGOING:
                if (mVideoShareOutgoingId != -1) {
                    VideoShareAPI.terminateVideoShare(mVideoShareOutgoingId);
                    printToLog(ReportManagerAPI.LogLevel.LL_DEBUG, "VideoShare " + mVideoShareOutgoingId + " terminated");
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * The surface holder, remote image setting and preview padding are passed to
     * ContentShareUtils.VideoShareUtils before the renderer is initialised with the GL view, so
     * initialisation comes last.
     */
    public void initializeComlibVideo(SurfaceHolder surfaceViewHolder, GLSurfaceView glSurfaceView, int previewPadding){

        ContentShareUtils.VideoShareUtils.setVideoSurfaceHolder(surfaceViewHolder);

        ContentShareUtils.VideoShareUtils.setRemoteImageSharp();

        ContentShareUtils.VideoShareUtils.setPreviewPadding(previewPadding);

        ContentShareUtils.VideoShareUtils.initVideoRendererAPI(glSurfaceView);
    }

    public DialogParams createCameraConcurrentDialog(final ContentShareUtils.ContentShareType contentType,
                                                     final FragmentActivity activity) {
        DialogParams params;

        // Unlike the share dialogs, this one is not marked persistent. Each button closes the
        // dialog and removes its fragment with commitAllowingStateLoss, which does not throw if
        // the activity has already saved its state. It then reports the choice, true for OK and
        // false for cancel, together with the content type captured at build time.
        params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
            .dialogId("Camera already open")
            .title(activity.getString(R.string.tab_share))
            .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
            .message(activity.getString(R.string.call_concurrent_content_share))
            .addButton(activity.getString(R.string.call_button_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();

                    for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                        callback.concurrentCameraActions(true, contentType);
                }
            })
            .addButton(activity.getString(R.string.call_button_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();

                    for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                        callback.concurrentCameraActions(false, contentType);
                }
            })
            .build();

        return params;
    }

    public DialogParams createLocationConcurrentDialog(final FragmentActivity activity, final URI callUri) {
        DialogParams params;
        params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
            .dialogId("Location share in progress")
            .title(activity.getString(R.string.tab_share))
            .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
            .message(activity.getString(R.string.call_concurrent_content_share))
            .addButton(activity.getString(R.string.call_button_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // OK asks the listeners to end location sharing in both directions, closes the
                    // dialog, reports true and then starts the video share to callUri. The start
                    // request goes out right away and does not wait for the location share to end.
                    terminateContentShare(ContentShareUtils.ContentShareType.LOCATION, ContentShareUtils.ContentShareDirection.INCOMING);
                    terminateContentShare(ContentShareUtils.ContentShareType.LOCATION, ContentShareUtils.ContentShareDirection.OUTGOING);

                    DialogManager.dismissDialog(dialog);
                    activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();

                    for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                        callback.concurrentLocationActions(true);

                    startVideoShare(activity, callUri);
                }
            })
            .addButton(activity.getString(R.string.call_button_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // Cancel closes and removes the dialog and reports false without ending any
                    // location share or starting video.
                    DialogManager.dismissDialog(dialog);
                    activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();

                    for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
                        callback.concurrentLocationActions(false);
                }
            })
            .build();
        return params;
    }

    /**
     * This is ignored unless some share id is set. The margins reach the renderer in left, right,
     * bottom, top order.
     */
    public void updateVideoLayout( int leftMargin, int topMargin, int rightMargin, int bottomMargin ){
        if (mVideoShareIncomingId != -1 || mVideoShareOutgoingId != -1)
            VideoRendererAPI.setGlobalPadding(leftMargin,rightMargin,bottomMargin,topMargin);
    }

    /**
     * The same share gate as updateVideoLayout applies, and the animation values are passed to the
     * renderer unchanged.
     */
    public void animateVideoLayout(VideoRendererAPI.AnimationEntity entity, int begin, int end, int time){
        if ( mVideoShareIncomingId != -1 || mVideoShareOutgoingId != -1 )
            VideoRendererAPI.animAddGlobal(entity,begin,end,time);
    }

    /**
     * Unlike the layout and padding calls, this is not gated on an active share.
     */
    public void updateSurfaceHolder( SurfaceHolder holder ){
        ContentShareUtils.VideoShareUtils.setVideoSurfaceHolder( holder );
    }

    /**
     * The padding is passed to the renderer only while some share id is set.
     */
    public void updatePreviewPadding( int PREVIEW_PADDING ){
        if (mVideoShareIncomingId != -1 || mVideoShareOutgoingId != -1)
            VideoRendererAPI.setPreviewPadding(PREVIEW_PADDING);
    }

    public int getVideoShareIncomingId() {
        return mVideoShareIncomingId;
    }

    /**
     * This sets the id without touching mContentShareIncomingState. Raising it also makes events
     * for lower ids fail isIncomingVideoShareValid.
     */
    public void setVideoShareIncomingId(int videoShareIncomingId) {
        this.mVideoShareIncomingId = videoShareIncomingId;
    }

    public int getVideoShareOutgoingId() {
        return mVideoShareOutgoingId;
    }

    /**
     * This lets outside code move the incoming machine. For example, setting
     * WAITING_FOR_ACCEPTANCE lets a following connected event produce
     * onVideoShareIncomingConnected.
     */
    public void setContentShareIncomingState(ContentShareState newState) {
        this.mContentShareIncomingState = newState;
    }

    /**
     * This resets both ids and both machines to their starting values without calling the API,
     * closing dialogs or notifying listeners, and it keeps the stored boxes. Afterwards any event
     * with id 0 or more passes validation again.
     */
    public void cancelContentShare() {
        mVideoShareIncomingId            = -1;
        mVideoShareOutgoingId            = -1;
        mContentShareOutgoingState       = ContentShareState.NONE;
        mContentShareIncomingState       = ContentShareState.NONE;
    }

    /**
     * This does not call the video share API. It only asks each listener to end the given type and
     * direction, as the location dialog's OK button does for location sharing.
     */
    protected void terminateContentShare(ContentShareUtils.ContentShareType terminateStatus, ContentShareUtils.ContentShareDirection terminateDirection) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Sending terminate request to " + terminateDirection + " " + terminateStatus);
        for (IVideoShareCallback callback : mContentShareManager.getVideoShareCallbacks())
            callback.terminateContentShare(terminateStatus, terminateDirection);
    }

    /**
     * The Calls module's calls_content_share_preview_move flag is read from ModuleManager on every
     * call.
     */
    public boolean isPreviewMoveAllowed(){
        return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_preview_move");
    }

    /**
     * Prints a message to the log, prefixed with the worker's sub tag
     *
     * @param logLevel
     *      The log level
     * @param message
     *      The log message
     */
    private void printToLog(ReportManagerAPI.LogLevel logLevel, String message) {
        // The subtag is put directly in front of the message with no separator, so its own text,
        // such as the brackets in the default, is all that separates the two.
        ReportManagerAPI.log(logLevel, TAG, mSubTag + message);
    }

    /**
     * Enumerates all possible current states for the worker.
     */
    public enum ContentShareState {
        /**
         * The handlers in this class assign only NONE, WAITING_FOR_ACCEPTANCE and SUCCESS.
         * TRANSFERRING is handled alongside SUCCESS wherever it is checked.
         */
        NONE,
        WAITING_FOR_ACCEPTANCE,
        TRANSFERRING,
        SUCCESS,
    }

    /**
     * Enumerates the kinds of video content that can be shared
     */
    public enum ContentShareVideoType {
        NONE,
        CAMERA,
        GALLERY,
    }

}
