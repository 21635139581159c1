/*
 * Models a SEEKBAR entry with a min and max range and a SeekBarSettingAction that supplies the
 * current value and reacts to changes. Setters assign fields and return this; setLimits stores
 * both bounds as given, with no order check. On a value change the action runs the subclass
 * handler, refreshes the adapter and then notifies the entry's listeners, in that order.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

/**
 * Seekbar setting model to provide custom setting.
 *
 */
public class SeekBarSetting extends BaseSetting {
    /**
     * Both bounds default to 0, a zero-width range until setLimits or update supplies others.
     */
    private int mMin = 0;
    private int mMax = 0;

    public SeekBarSetting() {
        super(SettingType.SEEKBAR);
    }

    private SeekBarSetting(SeekBarSetting seekBarSetting) {
        super(seekBarSetting);
        mMin = seekBarSetting.mMin;
        mMax = seekBarSetting.mMax;
    }

    @Override
    public void update(BaseSetting srcSetting) {
        super.update(srcSetting);
        // Throws ClassCastException for a source that is not a SeekBarSetting.
        SeekBarSetting seekBarSetting = (SeekBarSetting) srcSetting;

        if (seekBarSetting.getAction() != null) {
            this.mAction = seekBarSetting.mAction;
        }

        // Unlike the action, the bounds are always taken from the source, even when it still has
        // the default 0..0.
        mMin = seekBarSetting.mMin;
        mMax = seekBarSetting.mMax;
    }

    @Override
    public SeekBarSettingAction getAction() {
        return (SeekBarSettingAction) this.mAction;
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    @Override
    public SeekBarSetting setId(String id) {
        this.mId = id;
        return this;
    }

    @Override
    public SeekBarSetting setTitle(int title) {
        this.mTitle = title;
        return this;
    }

    @Override
    public SeekBarSetting setSubTitle(int subTitle) {
        this.mSubTitle = subTitle;
        return this;
    }

    @Override
    public SeekBarSetting setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        return this;
    }

    @Override
    public SeekBarSetting setActive(boolean active) {
        this.mActive = active;
        return this;
    }

    @Override
    public SeekBarSetting setAvailableCriteria(boolean availableCriteria) {
        mAvailableCriteria = availableCriteria;
        return this;
    }


    @Override
    public SeekBarSetting setIcon(int icon) {
        this.mIcon = icon;
        return this;
    }

    @Override
    public SeekBarSetting setCustomTextColor(int color) {
        this.customTextColor = color;
        return this;
    }

    public SeekBarSetting setAction(SeekBarSettingAction action) {
        this.mAction = action;
        return this;
    }

    public SeekBarSetting setLimits(int min, int max) {
        this.mMin = min;
        this.mMax = max;
        return this;
    }

    @Override
    public SeekBarSetting clone() {
        SeekBarSetting seekBarSetting = new SeekBarSetting(this);
        return seekBarSetting;
    }

    public static abstract class SeekBarSettingAction extends BaseSettingAction {
        public void executeOnValueChanged(Fragment fragment, BaseAdapter baseAdapter, SeekBarSetting setting,
                int value) {
            onValueChanged(fragment, baseAdapter, value);
            // The adapter is told its data changed before the entry's listeners are notified, so
            // callers need not refresh it themselves.
            baseAdapter.notifyDataSetChanged();

            setting.notifyListeners(fragment, baseAdapter);
        }

        /**
         * Default text is the plain decimal number, so 42 becomes "42"; subclasses can override it
         * to format units.
         */
        public String getValueText(Fragment fragment, int value) {
            return String.valueOf(value);
        }

        protected abstract void onValueChanged(Fragment fragment, BaseAdapter baseAdapter, int value);

        /**
         * Nothing here clamps the returned value to getMin..getMax.
         */
        public abstract int getValue();

        public boolean isActive() {
            return true;
        }
    }
}
