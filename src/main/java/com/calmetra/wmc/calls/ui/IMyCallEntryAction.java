package com.calmetra.wmc.calls.ui;

import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConferenceCall;

/**
 * Actions a call entry forwards to its host. Each one receives the call of the tapped entry, and
 * conference actions receive the conference call itself.
 */
public interface IMyCallEntryAction
{	
	/**
	 * To add a call to a conference call
	 * @param call the conference starter
	 */
	void showAddToConference(WmcConferenceCall call);
	
	/**
	 * To remove a call from a conference call
	 * @param call conference call
	 */
	void showRemoveFromConference(WmcConferenceCall call);
	
	/**
	 * To go to private with a party of a conference call
	 * @param call the party's conference
	 */
	void showGoToPrivate(WmcConferenceCall call);
	
	/**
	 * To reply to a missed call with a message
	 * @param call the wmc call
	 */
	void replyWithMessage(WmcCall call);
	
	/**
	 * To ignore a missed call corresponding notification
	 * @param call the wmc call
	 */
	void ignoreNotReplyMessage(WmcCall call);
	
	/**
	 * To recall a missed call
	 * @param call the wmc call
	 */
	void recall(WmcCall call);
	
	/**
	 * To send a text message to a missed call
	 * @param call the wmc call
	 */
	void sendTextMessage(WmcCall call);
	
	/**
	 * To send a voice message to a missed call
	 * @param call the wmc call
	 */
	void sendVoiceMessage(WmcCall call);
	
	/**
	 * To answer a call
	 * @param call the call to be answered
	 */
	void answerCall(WmcCall call);
	
	/**
	 * To reject a call
	 * @param call the call to be rejected
	 */
	void rejectCall(WmcCall call);
	
	/**
	 * To terminate a call
	 * @param call call to be terminated
	 */
	void terminateCall(WmcCall call);
	
	/**
	 * To hold a call
	 * @param call the call to be held
	 */
	void holdCall(WmcCall call);
	
	/**
	 * To answer an incoming call with an ongoing call
	 * @param call callto be held and then answered
	 */
	void answerWithHoldCall(WmcCall call);
	
	/**
	 * To hold a conference call
	 * @param call the conference call
	 */
	void holdConferenceCall(WmcConferenceCall call);
	
	/**
	 * To resume a conference call
	 * @param call the conference call
	 */
	void resumeConferenceCall(WmcConferenceCall call);
	
	/**
	 * To terminate a conference call
	 * @param call the conference call
	 */
	void terminateConferenceCall(WmcConferenceCall call);
	
	/**
	 * To resume a call
	 * @param call the call to be resumed
	 */
	void resumeCall(WmcCall call);
	
	/**
	 * To open the dialer
	 * @param call the call to be resumed after the dialer action
	 */
	void openDialer(WmcCall call);
	
	/**
	 * To start a chat
	 * @param call the call whose peer to chat with
	 */
    void startChat(WmcCall call);

    /**
     * To transfer a call
     */
    void transferCall(WmcCall call);

    /**
     * To transfer a call from the incoming call view
     */
    void transferCallFromIncomingCall(WmcCall call);
    
}
