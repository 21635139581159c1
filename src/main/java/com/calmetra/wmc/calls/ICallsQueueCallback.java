/*
 * Receives call queue events: a reload of all queues, an incoming queue call, and a state change.
 */
package com.calmetra.wmc.calls;

import com.calmetra.wmc.calls.entities.WmcQueueCall;

public interface ICallsQueueCallback {

    void onCallQueuesReloadEvent();

    void onIncomingCallQueueEvent(WmcQueueCall wmcQueueCall);

    void onCallQueueStateEvent(WmcQueueCall wmcQueueCall);
}
