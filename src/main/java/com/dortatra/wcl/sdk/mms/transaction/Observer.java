package com.dortatra.wcl.sdk.mms.transaction;

/**
 * Told when an Observable it is attached to changes.
 */
public interface Observer {
    void update(Observable observable);
}
