/*
 * Base class for callbacks run when a watched setting changes, identified by the id of the setting
 * it listens to.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

/**
 * Listener for {@link BaseSetting} changes.
 *
 */
public abstract class SettingListener {

    // Listener setting identifier
    private String mListenerId;

    public SettingListener(String listenerSettingId) {
        mListenerId = listenerSettingId;
    }

    /**
     * Equality and hash depend only on the class and mListenerId, so two listeners of the same
     * class for the same id are equal and a set keeps one of them; two null ids also match.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mListenerId == null) ? 0 : mListenerId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SettingListener other = (SettingListener) obj;
        if (mListenerId == null) {
            if (other.mListenerId != null)
                return false;
        } else if (!mListenerId.equals(other.mListenerId))
            return false;
        return true;
    }

    /**
     * To be called every time that a listener setting is triggered.
     */
    public abstract void onStateChanged(Fragment fragment, BaseAdapter baseAdapter);
}
