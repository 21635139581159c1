/*
 * Describes a settings row toggled by its background, with a background resource and a default
 * value that starts false. Builders return the instance, clone uses the copy constructor, and
 * update adopts the source's action when it is non-null. The nested action routes state changes to
 * a subclass hook and then notifies the setting's listeners; getState gives the current value.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

public class ToggleBackgroundSetting extends BaseSetting {

    private static final boolean DEFAULT_VALUE = false;

    protected boolean mDefaultValue  = DEFAULT_VALUE;
	protected int mBackground;

    public ToggleBackgroundSetting() {
        super(SettingType.TOGGLEBACKGROUND);
    }

    /**
     * Copies the background only, so mDefaultValue in a clone stays at its initial false.
     */
    public ToggleBackgroundSetting(ToggleBackgroundSetting buttonSetting) {
        super(buttonSetting);
		mBackground = buttonSetting.getBackground();
	}

    @Override
    public void update(BaseSetting srcSetting) {

        super.update(srcSetting);
        
        // Throws ClassCastException for another setting type; a null action on the source keeps
        // the current one.
        ToggleBackgroundSetting btnSetting = (ToggleBackgroundSetting) srcSetting;

        if (btnSetting.getAction() != null) {
            mAction = btnSetting.mAction;
        }
    }

    @Override
    public ToggleBackgroundSetting clone() {
        return new ToggleBackgroundSetting(this);
    }

	public ToggleBackgroundSetting setBackground(int bg) {
		mBackground = bg;
		return this;
	}

	public int getBackground() {
		return mBackground;
	}

    @Override
    public ToggleBackgroundSetting setEnabled(boolean enabled) {
    	mEnabled = enabled;
		return this;
	}

	@Override
	public ToggleBackgroundSetting setId(String id) {
		mId = id;
		return this;
	}

    @Override
    public ToggleBackgroundSetting setTitle(int title) {
    	mTitle = title;
		return this;
	}

	@Override
	public ToggleBackgroundSetting setSubTitle(int subTitle) {
		mSubTitle = subTitle;
		return this;
	}

	@Override
	public ToggleBackgroundSetting setIcon(int icon) {
		mIcon = icon;
		return this;
	}

	@Override
	public ToggleBackgroundAction getAction() {
		return (ToggleBackgroundAction)mAction;
	}
	
    @Override
	public ToggleBackgroundSetting setActive(boolean active) {
		mActive = active;
		return this;
	}

	@Override
	public ToggleBackgroundSetting setAvailableCriteria(boolean availableCriteria) {
		mAvailableCriteria = availableCriteria;
		return this;
	}

    public ToggleBackgroundSetting setDefaultValue(boolean defaultValue) {
    	mDefaultValue = defaultValue;
		return this;
	}
    
    public ToggleBackgroundSetting setAction(ToggleBackgroundAction action) {
        mAction = action;
        return this;
    }

    public static abstract class ToggleBackgroundAction extends BaseSettingAction {

        protected abstract void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean isChecked);

        /**
         * Runs the subclass hook first, then notifies the setting's listeners, so they see the
         * updated state.
         */
        public void executeOnStateChanged(Fragment fragment, BaseAdapter adapter, ToggleBackgroundSetting setting, boolean isChecked) {
            onStateChanged(fragment, adapter, isChecked);
			setting.notifyListeners(fragment, adapter);
        }

        /**
         * Each subclass supplies the current state; mDefaultValue is not consulted for it.
         */
        public abstract boolean getState();

        public boolean isActive() { return true; }
    }

	@Override
	public BaseSetting setCustomTextColor(int color) {
		return null;
	}
}
