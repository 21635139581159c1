package com.calmetra.wmc.contacts.sync.entities;

import android.support.v4.util.LongSparseArray;

/**
 * Holds all aggregation exceptions in pairs.
 */
public class AggregationExceptionList {

    /**
     * Each pair is stored in both directions, so either ID can find its partner in one lookup.
     */
    private LongSparseArray<Long> mAggregationsLeft = new LongSparseArray<>();
    private LongSparseArray<Long> mAggregationsRight = new LongSparseArray<>();

    /**
     * Creates a new aggregation exception pair
     * @param rawContactId1 Raw Contact ID 1
     * @param rawContactId2 Raw Contact ID 2
     */
    public void add(long rawContactId1, long rawContactId2) {
        mAggregationsLeft.put(rawContactId1, rawContactId2);
        mAggregationsRight.put(rawContactId2, rawContactId1);
    }

    /**
     * Find the RCId it is paired with
     * @param rawContactId Raw Contact ID to search the pair of
     * @return Raw Contact id it is paired with
     * <code>-1</code> if there is no entry
     */
    public long getAggregatedRawContactId(long rawContactId) {
        // The left map is checked first. If an ID was added on both sides, its left partner is
        // returned. Example: after add(5, 9), querying 9 returns 5 and querying 5 returns 9.
        if (mAggregationsLeft.get(rawContactId) != null) {
            return mAggregationsLeft.get(rawContactId);
        } else if (mAggregationsRight.get(rawContactId) != null){
            return mAggregationsRight.get(rawContactId);
        } else {
            return -1;
        }
    }

    /**
     * Clear entries
     */
    public void clear() {
        mAggregationsLeft.clear();
        mAggregationsRight.clear();
    }
}
