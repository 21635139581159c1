/*
 * Describes a settings row with a toggle and a default value that starts false. Builders return
 * the instance, and because the copy constructor is private, clone is the only way to copy a row.
 * The nested action forwards a new checked state to a subclass hook and then notifies the
 * setting's listeners; update adopts a source's action when present.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

public class ToggleSetting extends BaseSetting {
	
    private static final boolean DEFAULT_VALUE = false;
    
    protected boolean mDefaultValue  = DEFAULT_VALUE;

	public ToggleSetting() {
		super(SettingType.TOGGLE);
	}
	
	/**
	 * Private: copies go through clone, which carries the default value over.
	 */
	private ToggleSetting(ToggleSetting toggleSetting) {
		super(toggleSetting);
		mDefaultValue = toggleSetting.mDefaultValue;
	}
	
	public boolean getDefaultValue() {
		return mDefaultValue;
    }
    
    @Override
    public ToggleSettingAction getAction() {
        return (ToggleSettingAction)mAction;
    }

	@Override
	public ToggleSetting setId(String id) {
		mId = id;
		return this;
	}

	@Override
	public ToggleSetting setTitle(int title) {
		mTitle = title;
		return this;
	}

	@Override
	public ToggleSetting setSubTitle(int subTitle) {
		mSubTitle = subTitle;
		return this;
	}

	@Override
	public ToggleSetting setIcon(int icon) {
		mIcon = icon;
		return this;
	}
	
	@Override
	public ToggleSetting setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}
	
    @Override
	public ToggleSetting setActive(boolean active) {
		mActive = active;
		return this;
	}

	@Override
	public ToggleSetting setAvailableCriteria(boolean availableCriteria) {
		mAvailableCriteria = availableCriteria;
		return this;
	}
    
    public ToggleSetting setDefaultValue(boolean defaultValue) {
    	mDefaultValue = defaultValue;
		return this;
	}
    
    public ToggleSetting setAction(ToggleSettingAction action) {
        mAction = action;
        return this;
    }
    
    @Override
    public ToggleSetting clone() {
        return new ToggleSetting(this);
    }

	public static abstract class ToggleSettingAction extends BaseSettingAction {

		protected abstract void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean isChecked);

		/**
		 * The hook runs before notifyListeners, so listeners observe the state after the change.
		 */
		public void executeOnStateChanged(Fragment fragment, BaseAdapter adapter,  ToggleSetting setting, boolean isChecked) {
			onStateChanged(fragment, adapter, isChecked);
			setting.notifyListeners(fragment, adapter);
		}

		public abstract boolean getState();

		public boolean isActive() {
			return true;
		}
	}

    @Override
    public void update(BaseSetting srcSetting) {
        super.update(srcSetting);
        
        // Throws ClassCastException unless the source is a ToggleSetting; a null source action
        // keeps this row's action.
        ToggleSetting toggleSetting = (ToggleSetting) srcSetting;

        if (toggleSetting.getAction() != null) {
            mAction = toggleSetting.mAction;
        }
    }
    
    /**
     * Stores the colour in the inherited customTextColor field and returns this for chaining.
     */
    @Override
    public ToggleSetting setCustomTextColor( int color ){
        customTextColor = color;
        return this;
    }
}
