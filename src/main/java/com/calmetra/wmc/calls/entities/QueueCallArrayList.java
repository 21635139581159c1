package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;
import java.util.Collections;

/**
 * QueueCallArrayList.java Class to store information related about Queue Call
 * in My Call screen.
 *
 */
public class QueueCallArrayList<T extends Comparable<? super T>> extends ArrayList<T>{

    /**
     * The class tag.
     */
    private static final String TAG = "QueueCallArrayList";

    /**
     * Add a new object to the array list and reorder the collections.
     */
    @Override
    public boolean add(T object) {
       // Every add re-sorts the whole list with compareTo, so a null element makes the sort throw.
       // Only add(T) sorts; addAll, set and add(int, T) leave the order as given.
       boolean isAdded = super.add(object);
       Collections.sort(this);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Added and sorted queue calls collection");
       return isAdded;
    }

}
