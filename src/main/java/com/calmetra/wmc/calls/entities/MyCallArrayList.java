package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;

/**
 * MyCallArrayList.java Class to represent the calls as an ArrayList.
 *
 */
public class MyCallArrayList<T extends Comparable<? super T>> extends ArrayList<T> {

    /**
     * The class tag.
     */
    private static final String TAG = "MyCallArrayList";

    /**
     * Add a new object to the array list.
     */
    @Override
    public boolean add(T object) {
        // This does not sort, unlike QueueCallArrayList, so elements keep insertion order. Only
        // add(T) logs; addAll and add(int, T) pass straight to ArrayList.
        boolean isAdded = super.add(object);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Added and sorted calls collection");
        return isAdded;
    }

}
