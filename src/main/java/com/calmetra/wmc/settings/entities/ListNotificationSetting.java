/*
 * Models a LISTNOTIFICATION entry whose state handling is delegated to a
 * ListNotificationSettingAction. When the state changes, executeOnStateChanged first lets the
 * action react and then calls notifyListeners on the entry so dependent listeners run. Setters
 * assign inherited fields and return this. clone goes through the copy constructor, and update
 * merges in another entry's action.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

/**
 * ListNotification based on a {@link SettingType#LISTNOTIFICATION} model.
 *
 */
public class ListNotificationSetting extends BaseSetting {
    
    public ListNotificationSetting() {
        super(SettingType.LISTNOTIFICATION);
    }

    public ListNotificationSetting(ListNotificationSetting listSetting) {
        super(listSetting);
    }
    
    @Override
    public void update(BaseSetting srcSetting) {
        super.update(srcSetting);
        
        // Throws ClassCastException if srcSetting is another setting class; a source without an
        // action leaves the current action untouched.
        ListNotificationSetting btnSetting = (ListNotificationSetting) srcSetting;
        if (btnSetting.getAction() != null) {
            this.mAction = btnSetting.mAction;
        }
    }
    
    @Override
    public ListNotificationSettingAction getAction() {
        // Casts the stored action; setAction here only accepts a ListNotificationSettingAction, so
        // that is what it holds when set through this class.
        return (ListNotificationSettingAction) this.mAction;
    }
    
    public ListNotificationSetting setAction(ListNotificationSettingAction action) {
        this.mAction = action;
        return this;
    }

    @Override
    public ListNotificationSetting setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        return this;
    }

    @Override
    public ListNotificationSetting setActive(boolean active) {
        this.mActive = active;
        return this;
    }

    @Override
    public ListNotificationSetting setAvailableCriteria(boolean availableCriteria) {
        this.mAvailableCriteria = availableCriteria;
        return this;
    }

    @Override
    public ListNotificationSetting setId(String id) {
        this.mId = id;
        return this;
    }
    
    @Override
    public ListNotificationSetting setTitle(int title) {
        this.mTitle = title;
        return this;
    }
    
    @Override
    public ListNotificationSetting setSubTitle(int subTitle) {
        this.mSubTitle = subTitle;
        return this;
    }
    
    @Override
    public ListNotificationSetting setIcon(int icon) {
        this.mIcon = icon;
        return this;
    }
    
    @Override
    public ListNotificationSetting clone() {
        ListNotificationSetting listSetting = new ListNotificationSetting(this);
        return listSetting;
    }

    @Override
    public BaseSetting setCustomTextColor(int color) {
        return null;
    }

    public static abstract class ListNotificationSettingAction extends BaseSettingAction {
        
        /**
         * The entry itself is not passed to onStateChanged, only the new state, and listeners are
         * notified only after the action's own handling has run.
         */
        public void executeOnStateChanged(Fragment fragment, BaseAdapter baseAdapter, ListNotificationSetting listSetting, int state) {
            onStateChanged(fragment, baseAdapter, state);
            listSetting.notifyListeners(fragment, baseAdapter);
        }

        /**
         * Receives the new state under the name selection, while executeOnStateChanged calls it
         * state; both carry the same int.
         */
        protected abstract void onStateChanged(Fragment fragment, BaseAdapter baseAdapter, int selection);
        
        public abstract int getState();
        
        public boolean isActive() {
            return true;
        }
    }
}
