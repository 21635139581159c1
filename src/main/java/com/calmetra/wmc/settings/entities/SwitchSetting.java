/*
 * Describes a settings row with an on/off switch that carries a background resource and a default
 * value starting at false. Builders return the instance, clone copies both the default and the
 * background, and update adopts the source's action when it has one. The nested action applies a
 * state change through a subclass hook, then notifies the setting's listeners, while getState
 * reports the current value.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

public class SwitchSetting extends BaseSetting {

    private static final boolean DEFAULT_VALUE = false;

    protected boolean mDefaultValue  = DEFAULT_VALUE;
    protected int mBackground;

    public SwitchSetting() {
        super(SettingType.SWITCHSETTING);
    }

    /**
     * Adds the default value and background to what the base copy constructor already copies.
     */
    public SwitchSetting(SwitchSetting baseSetting) {
        super(baseSetting);
        mDefaultValue = baseSetting.mDefaultValue;
        mBackground = baseSetting.getBackground();
    }

    @Override
    public void update(BaseSetting srcSetting) {

        super.update(srcSetting);

        // Throws ClassCastException if the source is not a SwitchSetting; the action is replaced
        // only when the source's is non-null.
        SwitchSetting switchSetting = (SwitchSetting) srcSetting;

        if (switchSetting.getAction() != null) {
            mAction = switchSetting.mAction;
        }
    }

    public SwitchSetting setBackground(int bg) {
        mBackground = bg;
        return this;
    }

    public int getBackground() {
        return mBackground;
    }

    public boolean getDefaultValue() {
        return mDefaultValue;
    }

    public SwitchSetting setDefaultValue(boolean defaultValue) {
        mDefaultValue = defaultValue;
        return this;
    }

    @Override
    public SwitchSettingAction getAction() {
        return (SwitchSettingAction)mAction;
    }

    public SwitchSetting setAction(SwitchSettingAction action) {
        mAction = action;
        return this;
    }

    @Override
    public SwitchSetting setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    @Override
    public SwitchSetting setActive(boolean active) {
        mActive = active;
        return this;
    }

    @Override
    public SwitchSetting setAvailableCriteria(boolean availableCriteria) {
        mAvailableCriteria = availableCriteria;
        return this;
    }

    @Override
    public SwitchSetting setId(String id) {
        mId = id;
        return this;
    }

    @Override
    public SwitchSetting setTitle(int title) {
        mTitle = title;
        return this;
    }

    @Override
    public SwitchSetting setSubTitle(int subTitle) {
        mSubTitle = subTitle;
        return this;
    }

    @Override
    public SwitchSetting setIcon(int icon) {
        mIcon = icon;
        return this;
    }

    @Override
    public SwitchSetting clone() {
        return new SwitchSetting(this);
    }

    public static abstract class SwitchSettingAction extends BaseSettingAction {

        protected abstract void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean isChecked);

        /**
         * The hook runs before notifyListeners, so listeners see the state the subclass has just
         * applied.
         */
        public void executeOnStateChanged(Fragment fragment, BaseAdapter adapter,
                SwitchSetting setting, boolean isChecked) {
            onStateChanged(fragment, adapter, isChecked);
            setting.notifyListeners(fragment, adapter);
        }

        /**
         * Each subclass supplies the current state here; this class never reads mDefaultValue for
         * it.
         */
        public abstract boolean getState();

        public boolean isActive() { return true; }
    }
    
    @Override
	public BaseSetting setCustomTextColor(int color) {
		return null;
	}
}
