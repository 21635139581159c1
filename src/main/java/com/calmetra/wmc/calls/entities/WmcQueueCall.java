/*
 * Wraps a WCL queue call, adding a selection flag, ordering by the wrapped call's timestamp,
 * equality by peer and queue, and waiting time in minutes. getCallOrderId,
 * calculateCallDurationTime and toString fall back when the wrapped call is null, while the other
 * getters forward to it directly.
 */
package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.QueueCall;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Class that simulates the Call class from WCL but without being
 * so tightly coupled to changes in such class.
 */
public class WmcQueueCall implements Comparable<WmcQueueCall> {

    private QueueCall mCall;
    private boolean mIsSelected;

    /**
     * Instantiates a new queue call.
     *
     * @param call the WCL queue call to wrap around.
     */
    public WmcQueueCall(QueueCall call) {
        mCall = call;
    }

    @Override
    public int compareTo(WmcQueueCall another) {
        // Starts at 1 so a null argument sorts after this call; otherwise -1 when this timestamp
        // is earlier, 0 when equal (the <= only passes once < has failed) and 1 when later, so 500
        // against 800 gives -1.
        int ret = 1;
        if (another != null) {
            if (getCallOrderId() < another.getCallOrderId()) {
                ret = -1;
            } else if (getCallOrderId() <= another.getCallOrderId()) {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Get the call order id
     *
     * @return the call order id
     */
    protected long getCallOrderId() {
        // A missing wrapped call counts as timestamp 0 for ordering.
        return mCall != null ? mCall.getTimestampMilliseconds() : 0;
    }

    /*
    * API methods
    */

    public URI getPeer() {
        return mCall.getPeer();
    }

    public URI getQueue() {
        return mCall.getQueue();
    }

    public QueueCall.State getState() {
        return mCall.getState();
    }

    public Date getTimestamp() {
        return mCall.getTimestamp();
    }

    public long getTimestampMilliseconds() {
        return mCall.getTimestampMilliseconds();
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof WmcQueueCall))
            return false;

        WmcQueueCall queueCallTemp = (WmcQueueCall) object;

        // If any of the four URIs is null, the two calls match only when all four are null;
        // otherwise both peer and queue must compare equal through URIUtils.
        if (getPeer() == null || queueCallTemp.getPeer() == null
                || getQueue() == null || queueCallTemp.getQueue() == null) {
            if (getPeer() == null && queueCallTemp.getPeer() == null
                    && getQueue() == null && queueCallTemp.getQueue() == null)
                return true;
            else
                return false;
        }

        return URIUtils.compare(getPeer(), queueCallTemp.getPeer()) && URIUtils.compare(getQueue(), queueCallTemp.getQueue());
    }

    public int calculateCallDurationTime() {
        // Whole minutes since the queue call's timestamp, truncated, so 150000 ms ago gives 2.
        return mCall != null ? (int) TimeUnit.MILLISECONDS.toMinutes(Utils.getCurrentDate().getTime() - mCall.getTimestampMilliseconds()) : 0;
    }

    @Override
    public String toString() {
        // Without a wrapped call only the selection flag is printed.
        return mCall == null ? ("" + isSelected()) : ("peer" + mCall.getPeer() + " queue: " + mCall.getQueue() + " state: " + mCall.getState().toString() + " timestamp: " + mCall.getTimestamp() + " is selected: " + isSelected());
    }

}
