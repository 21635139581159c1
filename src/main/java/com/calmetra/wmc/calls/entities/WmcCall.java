package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Class that simulates the Call class from WCL but without being
 * so tightly coupled to changes in such class.
 */
public class WmcCall{

    /**
     * The class name
     */
    private static final String TAG = "WmcCall";

    /**
     * The wcl call being wrapped by this item
     */
    protected Call mCall;

    /**
     * The direction of the call (incoming or outgoing)
     */
    protected Direction mDirection;

    /**
     * List of call participants in the call
     */
    protected List<CallParticipant> mCallParticipants;

    /**
     * Boolean that indicates whether this call is conference or not
     */
    protected boolean mIsConference;

    /**
     * Boolean that indicates whether this call is on hold or not
     */
    protected boolean mIsOnHold;

    /**
     * The seconds that the call was on hold
     */
    protected int mCallOnHoldTime;

    /**
     * Boolean that indicates whether this call is being dragged or not
     */
    protected boolean mIsDragging;

    /**
     * Boolean that indicates whether this call is being transfered or not
     */
    protected boolean mIsTransfering;

    /**
     * Boolean that indicates whether this call is being transfer started or not
     */
    protected boolean mIsTransferingPending;

    /**
     * Boolean that indicates if the hold state will be changed
     */
    protected boolean mIsHoldPending;

    /**
     * Boolean that indicates if the hold state will be changed
     */
    protected boolean isHoldCallbackPending;


    /**
     * The date which a call was answered. (WMC call duration)
     */
    protected Date mCallAnswered;
    /**
     * Boolean that indicates if is pending call
     */
    protected boolean mIsPendingCall;
    /**
     * The OneNet URI of the call
     */
    protected URI mOneNetCallUri;
    /**
     * Boolean that indicates whether a call was terminated by the user or not
     */
    protected boolean mTerminatedByUser;
    /**
     * Boolean that indicates whether a call was in call at the CALL state
     */
    protected boolean mCallWasEstablished;

    /**
     * Instantiates a new call entity, intended to be used when creating a
     * pending call entity until the WCL call can be obtained.
     */
    public WmcCall() {
        // No WCL call exists yet, so every getter that reads mCall returns its fallback value
        // until updateCall supplies one. The direction is assumed OUTGOING.
        mCall = null;
        mDirection = Direction.OUTGOING;
        // A CopyOnWriteArrayList lets hasParticipant and removeCallParticipant iterate over a
        // snapshot, so removing an element inside the loop cannot throw
        // ConcurrentModificationException.
        mCallParticipants = new CopyOnWriteArrayList<>();
        mIsPendingCall = true;
        mTerminatedByUser = false;
        mCallWasEstablished = false;
    }

    /**
     * Instantiates a new call entity.
     *
     * @param call the WCL call to wrap around.
     */
    public WmcCall(Call call) {
        mCall = call;
        // The call must be non-null here. Direction is fixed at construction and updateCall never
        // recomputes it.
        mDirection = call.getIncoming() ? Direction.INCOMING : Direction.OUTGOING;
        mCallParticipants = new CopyOnWriteArrayList<>();
        mIsPendingCall = false;
        mTerminatedByUser = false;
        mCallWasEstablished = false;
    }

    /**
     * Gets the WCL call.
     *
     * @return the call
     */
    public Call getCall() {
        return mCall;
    }

    /**
     * Update the WCL call, to be called when advancing from pending call state
     *
     * @param call the WCL call
     */
    public void updateCall(Call call) {
        // The call must be non-null, because getState is read right after. The answer date is only
        // set the first time a CONNECTED state is seen, so later updates keep the original start
        // for getCallTime.
        this.mCall = call;
        this.mIsPendingCall = false;
        if (this.mCall.getState() == Call.State.STATE_CONNECTED && mCallAnswered == null) {
            mCallAnswered = Utils.getCurrentDate();
        }
    }

    /**
     * Gets if is incoming or outgoing WCL call.
     *
     * @return the incoming flag of the WCL call
     */
    public boolean getIncoming() {
        return mCall != null ? mCall.getIncoming() : false;
    }

    /**
     * Gets the wasDeclined flag of the WCL call
     * It is only valid when State is STATE_DISCONNECTED.
     *
     * @return the wasDeclined flag of the WCL call
     */
    public boolean wasCallDeclined() {
        return mCall != null ? mCall.getStateReason() == Call.StateReason.REASON_DISCONNECTED_DECLINED : false;
    }

    /**
     * Gets the peer URI identifier of the WCL call.
     *
     * @return the peer of the WCL call
     */
    public URI getPeer() {
        return mCall != null ? mCall.getPeer() : null;
    }

    /**
     * Gets the duration of the call.
     *
     * @return the duration of the call in seconds.
     */
    public int getDuration() {
        return mCall != null ? mCall.getDuration() : 0;
    }

    /**
     * Retrieves the WMC call state
     *
     * @return State
     */
    public Call.State getState() {
        // Without a WCL call, state reads STATE_UNKNOWN and the other wrappers return their own
        // fallbacks (false, null, 0, TECH_UNKNOWN, MEDIASTATUS_ERROR).
        return mCall != null ? mCall.getState() : Call.State.STATE_UNKNOWN;
    }


    public Call.Tech getTech() {
        return mCall != null ? mCall.getTech() : Call.Tech.TECH_UNKNOWN;
    }

    /**
     * Determines if the WMC call has video.
     *
     * @return True if the call has video, False otherwise
     */
    public boolean isVideoCall() {
        return mCall != null ? mCall.getHasVideo() : false;
    }

    public Call.MediaStatus getVideoStatus() {
        return mCall != null ? mCall.getVideoStatus() : Call.MediaStatus.MEDIASTATUS_ERROR;
    }

    public Call.MediaStatus getAudioStatus() {
        return mCall != null ? mCall.getAudioStatus() : Call.MediaStatus.MEDIASTATUS_ERROR;
    }

    /**
     * Gets the type of the WMC call.
     * CallType (Video, Voice)
     *
     * @return the type of the WCL call
     */
    public CallDefinitions.CallType getCallType() {
        return mCall != null && mCall.getHasVideo() ? CallDefinitions.CallType.CALLTYPE_VIDEO : CallDefinitions.CallType.CALLTYPE_VOICE;
    }

    /**
     * Gets the state disconnected reason.
     * Only valid when state is STATE_DISCONNECTED.
     *
     * @return the state disconnected reason
     */
    public Call.StateReason getStateDisconnectedReason() {
        // With no WCL call this reports TERMINATED rather than DECLINED, so wasCallDeclined stays
        // false for a pending call.
        return mCall != null ? mCall.getStateReason() : Call.StateReason.REASON_DISCONNECTED_TERMINATED;
    }

    /**
     * Gets the WMC call status call time duration.
     *
     * @return the call time duration
     */
    public int getCallTime() {
        // Returns whole seconds, truncated: answered at 1,000 ms and now at 66,900 ms gives 65,900
        // ms, which is 65 s. It returns 0 until an answer date is set.
        return mCallAnswered == null ? 0 : (int) TimeUnit.MILLISECONDS.toSeconds(Utils.getCurrentDate().getTime() - mCallAnswered.getTime());
    }

    /**
     * Gets the call orientation
     *
     * @return the call orientation
     */
    public Direction getDirection() {
        return mDirection;
    }

    /**
     * Check whether it should suggest starting a cs call to that participant
     *
     * @param call call to be checked
     * @return true if there are conditions to suggest a csCall to that participant
     */
    public static boolean suggestCsCall(WmcCall call) {
        // Checks short-circuit in order. A declined call never gets a suggestion, and getPeer()
        // must be non-null once the first two checks pass.
        return ControlManager.getInstance().simCardIsReady()
                && !call.wasCallDeclined()
                && Utils.hasActivityForIntent(IntentCreator.Calls.startCsCall(call.getPeer().getUsername()))
                && ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_suggest_cs_call");
    }

    /**
     * Check whether it should suggest starting a cs call to that participant
     *
     * @param peerNumber peer number to be checked if is necessary to do a cs call
     * @return true if there are conditions to suggest a csCall to that participant
     */
    public static boolean suggestCsCall(String peerNumber) {
        // This is the same rule as above but without the declined check, for callers that only
        // have a number.
        return ControlManager.getInstance().simCardIsReady()
                && Utils.hasActivityForIntent(IntentCreator.Calls.startCsCall(peerNumber))
                && ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_suggest_cs_call");
    }

    /**
     * Get number of participants in a call
     *
     * @return number of participants in a call
     */
    public int getCallParticipantsCount() {
        return mCallParticipants.size();
    }

    /**
     * Gets all call participants in a call
     *
     * @return the call participants in a call.
     */
    public List<CallParticipant> getCallParticipants() {
        // Returns the live list itself, so changes made by the caller affect this call's
        // participants.
        return mCallParticipants;
    }

    /**
     * Adds a new call participant to a call
     *
     * @param callParticipantUri the call participant's identifier
     * @return true if the call participant was added, false otherwise
     */
    public boolean addCallParticipant(URI callParticipantUri) {
        // Duplicates are detected by hasParticipant, so a URI whose username matches an existing
        // one, ignoring case, is not added again.
        boolean add = false;
        if (!this.hasParticipant(callParticipantUri)) {
            mCallParticipants.add(new CallParticipant(callParticipantUri));
            add = true;
        }

        return add;
    }

    /**
     * Remove a call participant from a call
     *
     * @param callParticipantUri the call participant's identifier
     * @return true if successfully removed, else otherwise
     */
    public boolean removeCallParticipant(URI callParticipantUri) {
        boolean removed = false;
        // Matching is on username only, ignoring case. Only the first match is removed.
        for (CallParticipant callParticipant : mCallParticipants) {
            if (callParticipant.getParticipantUri().getUsername()
                    .equalsIgnoreCase(callParticipantUri.getUsername())) {
                mCallParticipants.remove(callParticipant);
                removed = true;
                break;
            }
        }
        return removed;
    }

    /**
     * URIs that differ only in the parts other than the username, or in letter case, count as the
     * same participant. Both this URI and each stored URI must have a non-null username.
     */
    public boolean hasParticipant(URI callParticipantUri) {
        boolean has = false;
        for (CallParticipant callParticipant : mCallParticipants) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "participant URI: " + callParticipant.getParticipantUri().getUsername() +
                    " new participant: " + callParticipantUri);
            if (callParticipant.getParticipantUri().getUsername()
                    .equalsIgnoreCase(callParticipantUri.getUsername())) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "has particiapnt: " + callParticipantUri);
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Set the one net call uri
     *
     * @param oneNetCallURI the one net call uri
     */
    public void setOneNetCallUri(URI oneNetCallURI) {
        this.mOneNetCallUri = oneNetCallURI;
    }

    /**
     * Gets the one net call uri
     *
     * @return the one net call uri
     */
    public URI getOneNetCallUri() {
        return mOneNetCallUri;
    }

    /**
     * Check if it is a Pending call
     *
     * @return boolean that indicates if is Pending call
     */
    public boolean isPendingCall() {
        return mIsPendingCall;
    }

    /**
     * Check if the current state is the outgoing Pending, or a pending call
     *
     * @return boolean that indicates whether the current state is outgoing Pending or a normal call state
     */

    public boolean isOutgoingPending() {
        // The base call is never an outgoing pending call. WmcCallOutgoingPending returns true
        // instead.
        return false;
    }

    /**
     * Call call when the call first state start to connected
     *
     * @return date when the call has been answered
     */
    private Date callAnswerDate() {
        // Lets equals read the other instance's answer date.
        return mCallAnswered;
    }

    /**
     * Checks if a call was terminated by the user.
     *
     * @return true if the call was terminated by the user, false otherwise
     */
    public boolean isTerminatedByUser() {
        return mTerminatedByUser;
    }

    /**
     * Sets a call was terminated by the user or not.
     */
    public void setTerminatedByUser(boolean isOnThisDeviceAndOther) {
        this.mTerminatedByUser = isOnThisDeviceAndOther;
    }

    /**
     * Checks if a call was in CALL state where start the call timer
     *
     * @return true if the call was in CALL state, false otherwise
     */
    public boolean callWasEstablished() {
        return mCallWasEstablished;
    }

    /**
     * Sets call entity to know it was in CALL state where start the timer
     */
    public void setCallEstablished(boolean callEstablished) {
        this.mCallWasEstablished = callEstablished;
    }

    /**
     * Sets a call on hold or not
     *
     * @param isOnHold true to putting on hold, false to remove hold
     */
    public void setOnHold(boolean isOnHold) {
        // Taking the call off hold also clears the transferring flag. Putting it on hold leaves
        // that flag unchanged.
        this.mIsOnHold = isOnHold;
        if (!isOnHold) {
            mIsTransfering = false;
        }
    }

    /**
     * Gets if the call is on hold or not
     *
     * @return true if the call is on hold, false otherwise
     */
    public boolean isOnHold() {
        return mIsOnHold;
    }

    /**
     * Gets if the call is conference or not
     *
     * @return true if the call is conference, false otherwise
     */
    public boolean isConference() {
        return mIsConference;
    }

    /**
     * Set the call is Conference or not
     */
    public void setConference(boolean isConference) {
        this.mIsConference = isConference;
    }

    /**
     * Sets the call on hold time
     */
    public void setCallOnHoldTime(int onHoldTime) {
        this.mCallOnHoldTime = onHoldTime;
    }

    /**
     * Gets the call on hold time
     */
    public int getCallOnHoldTime() {
        return this.mCallOnHoldTime;
    }

    /**
     * Get the call order id
     *
     * @return the call order id
     */
    public int getCallOrderId() {
        // The millisecond timestamp is narrowed to int, keeping only the low 32 bits:
        // 4,294,967,301 ms becomes 5.
        return (int) (mCall != null ? mCall.getHistoryTimestampMilliseconds() : 0);
    }

    /**
     * Sets if the call is being still dragged or not
     *
     * @param isDragging true if the call is being still dragged, otherwise false
     */
    public void setIsDragging(boolean isDragging) {
        this.mIsDragging = isDragging;
    }

    /**
     * Obtain if the call is being dragged or not
     *
     * @return if the call is being dragged or not
     */
    public boolean isDragging() {
        return mIsDragging;
    }

    /**
     * Sets if is transfering a call of this call. Also the call
     * will be automatically put on hold.
     *
     * @param isTransfering whether it is transferring a call to this call
     */
    public void setIsTransfering(boolean isTransfering) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set call is tranfering: " + isTransfering);
        // Hold follows the transfer flag both ways, so passing false also takes the call off hold.
        this.mIsTransfering = isTransfering;
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set call automatically on hold: " + isTransfering);
        // will automatic put the call on hold
        this.mIsOnHold = isTransfering;
    }

    /**
     * If the call is being transfering a call to this session or not
     *
     * @return if the call is being transfering a call to this session or not
     */
    public boolean isTransfering() {
        return mIsTransfering;
    }

    /**
     * Sets if a transfer will start a transfer call
     *
     * @param isTransferingPending has a transfer pending to start
     */
    public void setIsTransferPending(boolean isTransferingPending) {
        this.mIsTransferingPending = isTransferingPending;
    }

    /**
     * If the call is being transfered a call to this session or not
     *
     * @return if the call is being transfered a call to this session or not
     */
    public boolean isTransferPending() {
        return mIsTransferingPending;
    }

    /**
     * Sets if the call state will change
     *
     * @param isPendingHold  if a call will change to hold state
     */
    public void setIsHoldPending(boolean isPendingHold) {
        this.mIsHoldPending = isPendingHold;
    }

    /**
     * The call ate will change
     *
     * @return true if the call state will be change
     */
    public boolean isHoldPending() {
        return mIsHoldPending;
    }

    /**
     * The hold state callback it pending
     *
     * @return true if the hold state callback it is pending
     */
    public boolean isHoldCallbackPending() {
        return isHoldCallbackPending;
    }

    /**
     * Sets if the hold callback it is pending
     *
     * @param holdCallbackPending  if a call will change to hold state
     */
    public void setIsHoldCallbackPending(boolean holdCallbackPending) {
        this.isHoldCallbackPending = holdCallbackPending;
    }

    /**
     * Compare all the attributes of the WMC call in order to check if two objects are equal.
     *
     * @param object
     * @return true if is equal, false otherwise
     */
    @Override
    public boolean equals(Object object) {
        // Equality covers peer, participants, direction, answer date, OneNet URI and the pending,
        // hold, transferring and transfer-pending flags. Conference, dragging, hold-pending and
        // hold time are ignored.
        if (!(object instanceof WmcCall))
            return false;

        WmcCall callTemp = (WmcCall) object;

        boolean sameCall;
        // Only the peers are compared, not the WCL call objects. A call without a WCL call only
        // matches another call that also has no WCL call.
        if (mCall != null) {
            sameCall = URIUtils.compare(mCall.getPeer(), callTemp.getPeer());
        } else
            sameCall = callTemp.getCall() == null;


        boolean sameParticipants;
        if (mCallParticipants != null && callTemp != null && callTemp.getCallParticipants() != null) {
            // List equality is order-sensitive, so the same participants added in a different
            // order make two calls unequal.
            sameParticipants = mCallParticipants.equals(callTemp.getCallParticipants());
        } else
            sameParticipants = (mCallParticipants == null && callTemp == null) || (mCallParticipants == null && callTemp != null && callTemp.getCallParticipants() == null) ? true : false;

        boolean sameDirection;
        if (mDirection != null && callTemp != null && callTemp.getDirection() != null) {
            sameDirection = mDirection == callTemp.getDirection();
        } else
            sameDirection = (mDirection == null && callTemp == null) ? true : false;

        boolean sameCallAnswerDate;
        if (mCallAnswered != null && callTemp != null && callTemp.callAnswerDate() != null) {
            sameCallAnswerDate = mCallAnswered.equals(callTemp.callAnswerDate());
        } else
            sameCallAnswerDate = (mCallAnswered == null && callTemp == null) || (mCallAnswered == null && callTemp != null && callTemp.callAnswerDate() == null) ? true : false;

        boolean sameOneNetUri;
        if (mOneNetCallUri != null && callTemp != null && callTemp.getOneNetCallUri() != null) {
            sameOneNetUri = URIUtils.compare(mOneNetCallUri, callTemp.getOneNetCallUri());
        } else
            sameOneNetUri = (mOneNetCallUri == null && callTemp == null) || (mOneNetCallUri == null && callTemp != null && callTemp.getOneNetCallUri() == null) ? true : false;

        boolean sameIsPendingCall;
        if (callTemp != null)
            sameIsPendingCall = mIsPendingCall == callTemp.isPendingCall();
        else
            sameIsPendingCall = callTemp == null ? true : false;

        boolean sameIsOnHold;
        if (callTemp != null)
            sameIsOnHold = mIsOnHold == callTemp.isOnHold();
        else
            sameIsOnHold = callTemp == null ? true : false;

        boolean sameIsTransfering;
        if (callTemp != null)
            sameIsTransfering = mIsTransfering == callTemp.isTransfering();
        else
            sameIsTransfering = callTemp == null ? true : false;

        boolean sameIsTransferingPending;
        if (callTemp != null)
            sameIsTransferingPending = mIsTransferingPending == callTemp.isTransferPending();
        else
            sameIsTransferingPending = callTemp == null ? true : false;


        // Each partial result is logged so a mismatch can be traced to the attribute that caused
        // it.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sameCall: " + sameCall);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sameParticipants: " + sameParticipants);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sameDirection: " + sameDirection);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sameCallAnswerDate: " + sameCallAnswerDate);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sameOneNetUri: " + sameOneNetUri);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sameIsPendingCall: " + sameIsPendingCall);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sameIsOnHold: " + sameIsOnHold);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sameIsTransfering: " + sameIsTransfering);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sameIsTransferingPending: " + sameIsTransferingPending);


        return sameCall && sameParticipants && sameDirection && sameCallAnswerDate && sameOneNetUri && sameIsPendingCall && sameIsOnHold && sameIsTransfering && sameIsTransferingPending;
    }

    /**
     * Enum that represents the direction of the call.
     */
    public enum Direction {
        /**
         * Outgoing call.
         */
        OUTGOING,

        /**
         * Incoming call.
         */
        INCOMING,

        /**
         * Unknown direction.
         */
        UNKNOWN
    }
    public enum WMCSignalStrength{
        /**
         *  Low signal
         */
        SIGNAL_STRENGTH_BAD,

        /**
         Average signal
         */
        SIGNAL_STRENGTH_AVERAGE,

        /**
         Great signal
         */
        SIGNAL_STRENGTH_GOOD,
        /**
         *   No signal
         */
        SIGNAL_STRENGTH_NONE
    }
}
