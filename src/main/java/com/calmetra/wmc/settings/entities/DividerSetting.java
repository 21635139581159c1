/*
 * Models a DIVIDER entry in the settings list, which carries a background value on top of the
 * inherited fields and never has an action. Setters assign fields and return this for chaining.
 * clone copies through the DividerSetting constructor, so the background is kept.
 */
package com.calmetra.wmc.settings.entities;

/**
 * DIVIDER model used by other models (based on {@link BaseSetting}) to build a divider setting.
 *
 */
public class DividerSetting extends BaseSetting {

    /**
     * Background value read by getBackground; it is 0 until setBackground is called.
     */
    protected int mBackground;

    public DividerSetting() {
        super(SettingType.DIVIDER);
    }

    public DividerSetting(DividerSetting buttonSetting) {
        super(buttonSetting);
        this.mBackground = buttonSetting.getBackground();
    }

    /**
     * Copies only the inherited fields, so mBackground stays 0 here; use the DividerSetting
     * overload to keep it.
     */
    public DividerSetting(BaseSetting baseSetting) {
        super(baseSetting);
    }


    public DividerSetting setBackground(int bg) {
        this.mBackground = bg;
        return this;
    }

    public int getBackground() {
        return mBackground;
    }

    @Override
    public BaseSettingAction getAction() {
        // Dividers have no action, so this returns null whatever was stored in mAction.
        return null;
    }

    @Override
    public DividerSetting setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        return this;
    }

    @Override
    public DividerSetting setActive(boolean active) {
        this.mActive = active;
        return this;
    }

    @Override
    public DividerSetting setAvailableCriteria(boolean availableCriteria) {
        this.mAvailableCriteria = availableCriteria;
        return this;
    }

    @Override
    public DividerSetting setId(String id) {
        this.mId = id;
        return this;
    }

    @Override
    public DividerSetting setTitle(int title) {
        this.mTitle = title;
        return this;
    }

    @Override
    public DividerSetting setSubTitle(int subTitle) {
        this.mSubTitle = subTitle;
        return this;
    }

    @Override
    public DividerSetting setIcon(int icon) {
        this.mIcon = icon;
        return this;
    }

    @Override
    public DividerSetting clone() {
        DividerSetting editTextSetting = new DividerSetting(this);
        return editTextSetting;
    }

    @Override
    public DividerSetting setCustomTextColor(int color) {
        this.customTextColor = color;
        return this;
    }
}
