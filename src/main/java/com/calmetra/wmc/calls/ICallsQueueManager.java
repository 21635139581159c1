/*
 * Declares the queue call contract: which queue numbers are monitored and kept subscribed, and how
 * queue calls are rejected, accepted, selected and transferred. Ongoing queue calls are held in a
 * URI-keyed concurrent map. Listeners register through the subscrive and unsubscrive pair and
 * receive ICallsQueueCallback events.
 */
package com.calmetra.wmc.calls;

import com.dortatra.wcl.CallQueueDefinitions;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.entities.WmcQueueCall;
import com.calmetra.wmc.contacts.entities.QueuePhoneNumber;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public interface ICallsQueueManager {

    void updateCallsQueueSubscription();

    void setCallQueueMonitorNumbers(ArrayList<QueuePhoneNumber> monitorNumbers);

    ArrayList<QueuePhoneNumber> getMonitorQueueNumbers();

    void subscriveCallQueueEvent(ICallsQueueCallback callback);

    void unsubscriveCallQueueEvent(ICallsQueueCallback callback);

    void rejectCall(WmcQueueCall wmcQueueCall);

    /**
     * Accepting takes a video flag, a forwarding URI and a device type from CallQueueDefinitions.
     */
    void acceptCall(WmcQueueCall wmcQueueCall, boolean withVideo, URI forwardToNumber, CallQueueDefinitions.CallQueueDeviceType deviceType);

    void selectQueueCalls(boolean selected);

    boolean hasSelectedQueueCalls();

    void transferCall(URI queueUri, URI peerUri, URI destinationUri);

    void setOngoingCalls(ConcurrentHashMap<URI, WmcQueueCall> ongoingCalls);

    ConcurrentHashMap<URI, WmcQueueCall> getOngoingCalls();

    void setSelected(WmcQueueCall wmcQueueCall, boolean selected);

    /**
     * Transfers the calls marked through setSelected or selectQueueCalls to a single target URI.
     */
    void transferSelectedCallsToURI(URI targetUri);

    void monitorNumber(String queue);

    void unmonitorNumber(String queueId);

    boolean hasQueuesToMonitor();

    String getVoicemailNumber();

    /**
     * The action is chosen by CallsQueueManagerImpl.QueueCallOperation, and the call is looked up
     * by call and peer URI.
     */
    public WmcQueueCall myQueueCallsOperation(final CallsQueueManagerImpl.QueueCallOperation operation, final WmcQueueCall callToLookFor, final URI queuePeer);
}
