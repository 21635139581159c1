/*
 * Declares the calls manager contract. Callers use it to place, answer, transfer and end calls by
 * URI, and to read the ongoing and pending private calls, which are held in URI-keyed concurrent
 * maps. It also covers the OneNet number list with its active entry, conference membership and the
 * FAC lists. Listeners register through paired subscribe and unsubscribe methods for general call
 * changes, VoIP and CS state events, OneNet number events and conference changes. Several lookups
 * take CallsManagerImpl.CallOperationType, so callers of this interface also depend on that type
 * nested in the implementation class.
 */
package com.calmetra.wmc.calls;

import android.app.KeyguardManager;
import android.content.Context;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.cb.ICallsManagerCallback;
import com.calmetra.wmc.calls.cb.ICallsManagerStateEventCSCallback;
import com.calmetra.wmc.calls.cb.ICallsManagerStateEventVoipCallback;
import com.calmetra.wmc.calls.cb.ICallsOneNetNumbersCallback;
import com.calmetra.wmc.calls.cb.IConferenceCallsManagerCallback;
import com.calmetra.wmc.calls.entities.CallParticipant;
import com.calmetra.wmc.calls.entities.FAC;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public interface ICallsManager {

    public void makeCall(final URI to, final Context context, final CallDefinitions.CallType callType);

    /**
     * Same as the three-argument overload, but the caller states explicitly whether the in-app
     * outgoing call screen is opened.
     */
    public void makeCall(final URI to, final Context context, final CallDefinitions.CallType callType, final boolean showInAppCall);

    /**
     * The direction argument is a WmcCall.Direction, the same type that
     * ICallsManagerCallback.onCallAnswered passes to subscribers as the origin of the answer.
     */
    public void answerCall(final URI callId, final CallDefinitions.CallType callType, final WmcCall.Direction direction);

    /**
     * Same as the three-argument overload, but the caller states explicitly whether the answered
     * call is put on hold.
     */
    public void answerCall(final URI callId, final CallDefinitions.CallType callType, final WmcCall.Direction direction, boolean answerWithHold);

    /**
     * The transfer result arrives through the TransferCallCallback rather than as a return value;
     * sessionUri names the call being moved and destination its target.
     */
    public void transferCall(final CallAPI.TransferCallCallback listener, URI sessionUri, URI destination, boolean assistedTransfer);

    public void terminateCall(final URI uriToTerminate);

    public void subscribeCallsManagerChanges(ICallsManagerCallback listener);

    public void unsubscribeCallsManagerChanges(ICallsManagerCallback listener);

    /**
     * Keyed by call URI; the ConcurrentHashMap type allows reads and updates from several threads
     * without outside locking, and updateOngoingCallsToOnHold takes a map of this same type.
     */
    public ConcurrentHashMap<URI, WmcCall> getOngoingCalls();

    public ConcurrentHashMap<URI, WmcCall> getPendingPrivateCalls();

    public List<String> getCallResponses();

    public void storeCallResponses(final List<String> callResponses);

    public void subscribeCallStateEventVoip(ICallsManagerStateEventVoipCallback listener);

    public void unsubscribeCallStateEventVoip(ICallsManagerStateEventVoipCallback listener);

    public void subscribeCallStateEventCS(ICallsManagerStateEventCSCallback listener);

    public void unsubscribeCallStateEventCS(ICallsManagerStateEventCSCallback listener);

    /**
     * OneNet numbers are exposed as a list plus one active entry, which can be read either as the
     * OneNetPhoneNumber object or as a String; ICallsOneNetNumbersCallback subscribers are told
     * the list size and the newly selected number.
     */
    public ArrayList<OneNetPhoneNumber> getOneNetNumbers();

    public void setOneNetNumbers(ArrayList<OneNetPhoneNumber> numbers);

    public OneNetPhoneNumber getActiveOneNetObjectNumber();

    public String getActiveOneNetNumber();

    public void setActiveOneNetNumber(OneNetPhoneNumber activeNumber);

    public void unsubscriveCallsOneNetNumbersEvent(ICallsOneNetNumbersCallback callback);

    public void subscriveCallsOneNetNumbersEvent(ICallsOneNetNumbersCallback callback);

    /**
     * The URIs not yet in a call and the URIs already in calls are merged into one conference.
     */
    public void startConferenceCallFromMergeCalls(Set<URI> URIsNotInCall, Set<URI> URIsInCall);

    // **********
    // Conference Calls
    // **********

    public void subscribeConferenceCallsManagerChanges(IConferenceCallsManagerCallback listener);

    public void unsubscribeConferenceCallsManagerChanges(IConferenceCallsManagerCallback listener);

    public void updateConferenceCalls(ConferenceCallInfo conferenceCallInfo, boolean removeParticipant);

    public List<CallParticipant> getCallParticipants(URI conferenceCallUri);

    public void updateConferenceCallsParticipant(URI conferenceCallUri, ConferenceCallParticipant participantInfo);

    public void getConferenceCallInfo(URI conferenceCallInfoUri);

    /**
     * Inviting and removing participants both act on a conference URI with a list of participant
     * URIs and report back through ConferenceCallParticipantActionCallback, as does
     * joinActiveConferenceCalls.
     */
    public void inviteParticipantsToConferenceCall(URI conferenceCallUri, List<URI> participants, ConferenceCallAPI.ConferenceCallParticipantActionCallback actionCallback);

    public void removeParticipantOfConferenceCall(URI conferenceCallUri, List<URI> participants, ConferenceCallAPI.ConferenceCallParticipantActionCallback actionCallback);

    public void removeConferenceCall(ConferenceCallInfo conferenceCall);

    /**
     * Both overloads take the map to change as a parameter, so the caller decides which map of
     * ongoing calls is updated for the call at callUri; the three-argument form states the hold
     * value explicitly.
     */
    public void updateOngoingCallsToOnHold(final ConcurrentHashMap<URI, WmcCall> ongoingCalls, final URI callUri);

    public void updateOngoingCallsToOnHold(final ConcurrentHashMap<URI, WmcCall> ongoingCalls, final URI callUri, final boolean onHold);

    public void addOngoingCall(WmcCall wmcCall);

    public void terminateConferenceCall(URI conferenceCallUri);

    public void mergeCallsToConferenceCallsOnOngoingCalls(ConferenceCallInfo info);

    /**
     * Pending private calls form a URI-keyed store: one method puts a WmcCall under a URI,
     * hasPendingCall tests for one, and removePendingPrivateCall returns a WmcCall for the given
     * URI.
     */
    public void addPendingPrivateCall(URI uri, WmcCall call);

    public boolean hasPendingCall(URI from);

    public WmcCall removePendingPrivateCall(URI from);

    /**
     * Pending transfer data for a URI is split into two values, the target number as a String and
     * an assisted flag, and each value has its own put and get.
     */
    public String getTransferPendingNumber(URI uri);

    public boolean getTransferPendingNumberIsAssisted(URI uri);

    public void putTransferPendingNumber(URI uri, String number);

    public void putTransferPendingNumberIsAssisted(URI uri, boolean isAssisted);


    /**
     * Unlike makeCall, it takes no Context and adds a recording flag.
     */
    public void processMakeCall(URI to, CallDefinitions.CallType callType, boolean recording);


    public void cancelVoipNotifications();

    public boolean isOnCsCall();

    public boolean isOnVoipCall();

    public URI getCurrentActiveCsCallUri();

    public boolean isInconference(URI uri);

    /**
     * Exposes the Android KeyguardManager and a KeyguardLock to callers that deal with the device
     * lock screen.
     */
    public KeyguardManager.KeyguardLock getKeyguardLocker();

    public KeyguardManager getKeyguardManager();

    public void joinActiveConferenceCalls(URI conferenceUri, List<URI> participants, ConferenceCallAPI.ConferenceCallParticipantActionCallback actionCallback);

    public void setFAC(ArrayList<FAC> listFAC);

    public ArrayList<FAC> getFAC();

    public ArrayList<FAC> getSelectedFACs();

    public URI processOneNetCallURI(URI uriToTransform);

    public boolean isNumberAFAC(String oneNetNumber);

    public boolean isWaitingForOnMakeCall();

    public void joinActiveCall(URI uriToSearch, CallDefinitions.CallType callType, CallAPI.JoinActiveCallCallback callback);

    /**
     * These URI lookups take a CallsManagerImpl.CallOperationType that tells them which kind of
     * operation they serve; processCallChange also receives a WmcCall and returns one.
     */
    public WmcCall getWmcCallByUri(URI uriToSearch, CallsManagerImpl.CallOperationType operationType);

    public Call.State getCallState(URI uriToSearch, CallsManagerImpl.CallOperationType operationType);

    public boolean wasCallDisconnected(final URI wclURI, final CallsManagerImpl.CallOperationType type);

    public WmcCall processCallChange(CallsManagerImpl.CallOperationType operation, WmcCall wmcCallOnState, URI uriToSearch);
}
