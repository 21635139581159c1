/*
 * Receives conference call events: full info for a conference, an update to one participant
 * identified by the conference URI, and an updated conference.
 */
package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.URI;

public interface IConferenceCallsManagerCallback {

    void onConferenceCallInfo(ConferenceCallInfo conferenceCallInfo);

    void onEventConferenceCallParticipantUpdated(URI conferenceCallURI, ConferenceCallParticipant participant);

    void onConferenceCallUpdated(ConferenceCallInfo conferenceCallInfo);
}
