package com.dortatra.wcl.sdk.sync;

/**
 * Simple class to associate a native id with its timestamp.
 */
class IdTimestamp {
    /**
     * Both fields are final, so an instance never changes once built.
     */
    final long id;
    final long timestamp;
    
    IdTimestamp(long id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }
}
