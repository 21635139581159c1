/*
 * Models a LIST entry made of string items, an int default value and a ListSettingAction that
 * reacts to a new selection. The entry counts as available only when the base rules allow it and
 * at least two items exist. Copying duplicates the item strings into a fresh list, whereas update
 * shares the source's collection. A selection change runs the action and then notifies the entry's
 * listeners.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List model used by other models (based on {@link BaseSetting}) to build a list setting.
 *
 */
public class ListSetting extends BaseSetting {
    
    private static final short DEFAULT_VALUE = 0;
    /**
     * Minimum item count for isAvailable; with a single item the entry is unavailable.
     */
    private static final short MIN_LIST_ITEMS_TO_AVAILABLE = 2;
    
    private int mDefaultValue = DEFAULT_VALUE;
    private Collection<String> mListItems = new ArrayList<String>();
    
    public ListSetting() {
        super(SettingType.LIST);
    }

    private ListSetting(ListSetting ls) {
        super(ls);
        this.mDefaultValue = ls.mDefaultValue;
        // Items are added one by one into this copy's own ArrayList, so the clone does not share
        // the source collection.
        for (String listItem : ls.getListItems()) {
            mListItems.add(listItem);
        }
    }

    @Override
    public void update(BaseSetting srcSetting) {
        super.update(srcSetting);
        // Casting throws ClassCastException for a source that is not a ListSetting. Only the
        // action and the items are merged here, not the default value.
        ListSetting listSetting = (ListSetting) srcSetting;
        
        if (listSetting.getAction() != null) {
            this.mAction = listSetting.mAction;
        }
        
        // An empty source keeps the current items; otherwise the source collection object is
        // shared, not copied.
        if (!listSetting.getListItems().isEmpty()) {
            this.mListItems = listSetting.mListItems;
        }
    }
    
    public int getDefaultValue() {
        return mDefaultValue;
    }
    
    public Collection<String> getListItems() {
        return mListItems;
    }
    
    public int getListItemsCount() {
        // Guards against null because setListItems stores whatever collection it is given.
        return mListItems != null ? mListItems.size() : 0;
    }
    
    @Override
    public ListSettingAction getAction() {
        return (ListSettingAction) this.mAction;
    }
    
    @Override
    public ListSetting setId(String id) {
        this.mId = id;
        return this;
    }
    
    @Override
    public ListSetting setTitle(int title) {
        this.mTitle = title;
        return this;
    }
    
    @Override
    public ListSetting setSubTitle(int subTitle) {
        this.mSubTitle = subTitle;
        return this;
    }
    
    @Override
    public ListSetting setIcon(int icon) {
        this.mIcon = icon;
        return this;
    }
    
    @Override
    public ListSetting setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        return this;
    }

    @Override
    public ListSetting setActive(boolean active) {
        this.mActive = active;
        return this;
    }

    @Override
    public ListSetting setAvailableCriteria(boolean availableCriteria) {
        mAvailableCriteria = availableCriteria;
        return this;
    }

    public ListSetting setDefaultValue(int defaultValue) {
        this.mDefaultValue = defaultValue;
        return this;
    }
    
    public ListSetting setListItems(Collection<String> listItems) {
        this.mListItems = listItems;
        return this;
    }
    
    public ListSetting setAction(ListSettingAction action) {
        this.mAction = action;
        return this;
    }

    @Override
    public boolean isAvailable() {
        // Example: with three items and the base check true this returns true; with one item it
        // returns false whatever the base check says.
        return super.isAvailable() && getListItemsCount() >= MIN_LIST_ITEMS_TO_AVAILABLE;
    }

    @Override
    public ListSetting setCustomTextColor(int color) {
        this.customTextColor = color;
        return this;
    }

    @Override
    public ListSetting clone() {
        return new ListSetting(this);
    }

    public static abstract class ListSettingAction extends BaseSettingAction {
        
        /**
         * Runs the subclass's handling first, then notifies the entry's listeners; unlike the seek
         * bar action, it does not refresh the adapter.
         */
        public void executeOnStateChanged(Fragment fragment, BaseAdapter baseAdapter, ListSetting listSetting, int selection) {
            onStateChanged(fragment, baseAdapter, selection);
            
            listSetting.notifyListeners(fragment, baseAdapter);
        }
        
        protected abstract void onStateChanged(Fragment fragment, BaseAdapter baseAdapter, int selection);
        
        public abstract int getState();
        
        public boolean isActive() {
            return true;
        }
    }
}
