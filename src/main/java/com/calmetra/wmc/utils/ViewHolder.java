package com.calmetra.wmc.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds the views of a list row once: the views found are kept in the row's tag.
 */
public class ViewHolder {

    private ViewHolder() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View row, int id) {
        Object tag = row.getTag();
        if (tag != null && !(tag instanceof SparseArray)) {
            // The row's tag holds something else: look the view up each time
            return (T) row.findViewById(id);
        }
        SparseArray<View> holder = (SparseArray<View>) tag;
        if (holder == null) {
            holder = new SparseArray<View>();
            row.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = row.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }
}
