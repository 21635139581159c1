/*
 * Abstract base for setting entries that hold an ordered list of child settings. Children are
 * added with addSetting or replaced wholesale with setSettings. Copying deep-clones each child,
 * while update adopts the source's list itself. The other setters assign inherited fields and
 * return this for chaining.
 */
package com.calmetra.wmc.settings.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Setting model used by other models (based on {@link BaseSetting}) to build a group of setting entries.
 *
 */
public abstract class GroupSetting extends BaseSetting {
    
    private List<BaseSetting> mSettings = new ArrayList<BaseSetting>();
    
    protected GroupSetting(SettingType type) {
        super(type);
    }
    
    /**
     * Each child is cloned into this group's own list, so edits to the copy's children do not
     * reach the source's entries.
     */
    protected GroupSetting(GroupSetting groupSetting) {
        super(groupSetting);

        for (BaseSetting baseSetting : groupSetting.getSettings()) {
            getSettings().add(baseSetting.clone());
        }
    }
    
    public List<BaseSetting> getSettings() {
        return mSettings;
    }
    
    @Override
    public GroupSetting setId(String id) {
        this.mId = id;
        return this;
    }
    
    @Override
    public GroupSetting setTitle(int title) {
        this.mTitle = title;
        return this;
    }
    
    @Override
    public GroupSetting setSubTitle(int subTitle) {
        this.mSubTitle = subTitle;
        return this;
    }
    
    @Override
    public GroupSetting setIcon(int icon) {
        this.mIcon = icon;
        return this;
    }
    
    @Override
    public GroupSetting setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        return this;
    }

    @Override
    public GroupSetting setActive(boolean active) {
        this.mActive = active;
        return this;
    }

    @Override
    public GroupSetting setAvailableCriteria(boolean availableCriteria) {
        this.mAvailableCriteria = availableCriteria;
        return this;
    }

    /**
     * Stores the given list itself, not a copy, so the caller and this group share later changes.
     */
    public GroupSetting setSettings(List<BaseSetting> settings) {
        this.mSettings = settings;
        return this;
    }
    
    public GroupSetting addSetting(BaseSetting setting) {
        this.mSettings.add(setting);
        return this;
    }
    
    /**
     * This overloads rather than overrides update(BaseSetting): a call whose argument is typed
     * BaseSetting runs the base version and skips the child list. An empty source list keeps the
     * current children; otherwise the source's list object is shared, not copied.
     */
    protected void update(GroupSetting srcSetting) {
        super.update(srcSetting);
        
        if (!srcSetting.getSettings().isEmpty()) {
            this.mSettings = srcSetting.mSettings;
        }
    }

    @Override
    public GroupSetting setCustomTextColor(int color) {
        this.customTextColor = color;
        return this;
    }

    @Override
    public BaseSettingAction getAction() {
        return mAction;
    }
}
