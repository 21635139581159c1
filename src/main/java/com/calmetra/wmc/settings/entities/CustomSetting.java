/*
 * Defines a setting entry of the CUSTOM type whose only behavior comes from an attached
 * CustomSettingAction. Fluent setters write the inherited fields and return this so entries can be
 * chained. clone goes through a private copy constructor, and update merges in another
 * CustomSetting's action. When the user presses the entry, executeOnPress hands the fragment,
 * adapter and entry to the subclass's onPress.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

/**
 * Custom model used by other models (based on {@link BaseSetting}) to build a custom behavior.
 *
 */
public class CustomSetting extends BaseSetting {
    
    public CustomSetting() {
        super(SettingType.CUSTOM);
    }

    private CustomSetting(CustomSetting customSetting) {
        super(customSetting);
    }

    @Override
    public void update(BaseSetting srcSetting) {
        super.update(srcSetting);

        // The cast throws ClassCastException if srcSetting is not a CustomSetting, so callers must
        // pair entries of the same class.
        CustomSetting edittextSetting = (CustomSetting) srcSetting;
        // A source without an action leaves this entry's current action in place instead of
        // clearing it.
        if (edittextSetting.getAction() != null) {
            this.mAction = edittextSetting.mAction;
            
        }
    }

    @Override
    public CustomSettingAction getAction() {
        // Casts the shared mAction field, which holds a CustomSettingAction when it was set
        // through setAction or update in this class.
        return (CustomSettingAction) mAction;
    }
    
    @Override
    public CustomSetting setId(String id) {
        this.mId = id;
        return this;
    }
    
    @Override
    public CustomSetting setTitle(int title) {
        this.mTitle = title;
        return this;
    }
    
    @Override
    public CustomSetting setSubTitle(int subTitle) {
        this.mSubTitle = subTitle;
        return this;
    }
    
    @Override
    public CustomSetting setIcon(int icon) {
        this.mIcon = icon;
        return this;
    }
    
    @Override
    public CustomSetting setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        return this;
    }

    @Override
    public CustomSetting setActive(boolean active) {
        this.mActive = active;
        return this;
    }

    @Override
    public CustomSetting setAvailableCriteria(boolean availableCriteria) {
        mAvailableCriteria = availableCriteria;
        return this;
    }

    @Override
    public CustomSetting setCustomTextColor(int color) {
        this.customTextColor = color;
        return this;
    }

    public CustomSetting setAction(CustomSettingAction action) {
        this.mAction = action;
        return this;
    }
    
    @Override
    public CustomSetting clone() {
        CustomSetting customSetting = new CustomSetting(this);
        return customSetting;
    }

    public static abstract class CustomSettingAction extends BaseSettingAction {
        
        /**
         * Calls onPress directly and, unlike the list and seek bar actions, notifies no setting
         * listeners.
         */
        public void executeOnPress(Fragment fragment, BaseAdapter baseAdapter, CustomSetting customSetting) {
            onPress(fragment, baseAdapter, customSetting);
        }
        
        protected abstract void onPress(Fragment fragment, BaseAdapter baseAdapter, CustomSetting customSetting);
        
        public boolean isActive() {
            return true;
        }
    }
}
