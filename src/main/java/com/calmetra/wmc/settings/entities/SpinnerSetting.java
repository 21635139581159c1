/*
 * Describes a settings row shown as a spinner, holding a background, a text colour, a drop-icon
 * flag and an optional external title resource on top of the common BaseSetting fields. Setters
 * return the instance for chaining, clone goes through the copy constructor, and update takes a
 * newer action from a source row. The nested action class forwards clicks to a subclass hook and
 * turns the title resource into text.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

import com.calmetra.wmc.WmcApplication;

public class SpinnerSetting extends BaseSetting {

    protected int       mBackground;
    protected int       mTextColor;
    protected boolean   mShowDropIcon;
    protected int mExternalTitle;
    
	public SpinnerSetting() {
		super(SettingType.SPINNERSETTING);
	}

	/**
	 * Accepts any BaseSetting, but copies the spinner-specific fields only from a SpinnerSetting;
	 * for other types they keep their defaults of 0 and false.
	 */
	public SpinnerSetting(BaseSetting baseSetting) {

		super(baseSetting);

		if (baseSetting instanceof SpinnerSetting) {

			SpinnerSetting sp = (SpinnerSetting) baseSetting;

            mBackground = sp.getBackground();
            mTextColor = sp.getTextColor();
			mShowDropIcon = sp.isShowDropIcon();
            mExternalTitle = sp.getExternalTitle();
    	}
	}

	@Override
	public void update(BaseSetting srcSetting) {

		super.update(srcSetting);
		
		// Throws ClassCastException for a non-spinner source; a source whose action is null leaves
		// the current action in place.
		SpinnerSetting btnSetting = (SpinnerSetting) srcSetting;

		if (btnSetting.getAction() != null) {
			mAction = btnSetting.mAction;
		}
	}
	
	@Override
	public SpinnerSettingAction getAction() {
		return (SpinnerSettingAction)mAction;
	}

	@Override
	public SpinnerSetting setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}

	@Override
	public SpinnerSetting setActive(boolean active) {
		mActive = active;
		return this;
	}

	@Override
	public SpinnerSetting setAvailableCriteria(boolean availableCriteria) {
		mAvailableCriteria = availableCriteria;
		return this;
	}

	@Override
	public SpinnerSetting setId(String id) {
		mId = id;
		return this;
	}

	@Override
	public SpinnerSetting setTitle(int title) {
		mTitle = title;
		return this;
	}

	@Override
	public SpinnerSetting setSubTitle(int subTitle) {
		mSubTitle = subTitle;
		return this;
	}

	@Override
	public SpinnerSetting setIcon(int icon) {
		mIcon = icon;
		return this;
	}

    @Override
    public SpinnerSetting clone() {
        return new SpinnerSetting(this);
    }

    public int getBackground() {
        return mBackground;
    }

    public SpinnerSetting setBackground(int mBackground) {
        this.mBackground = mBackground;
        return this;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public SpinnerSetting setTextColor(int mTextColor) {
        this.mTextColor = mTextColor;
        return this;
    }


	public boolean isShowDropIcon() {
		return mShowDropIcon;
	}

	public SpinnerSetting setShowDropIcon(boolean mShowDropIcon) {
		this.mShowDropIcon = mShowDropIcon;
		return this;
	}

	public SpinnerSetting setAction(SpinnerSettingAction action) {
		this.mAction = action;
		return this;
    }

    public SpinnerSetting setExternalTitle(int externalTitle) {
        this.mExternalTitle = externalTitle;
        return this;
    }

    public int getExternalTitle() {
        return mExternalTitle;
    }

	public static abstract class SpinnerSettingAction extends BaseSettingAction {

		protected abstract void onClick(Fragment fragment, BaseAdapter adapter);

		/**
		 * Only fragment and adapter reach onClick; the setting argument is not used here.
		 */
		public void executeOnClick(Fragment fragment, BaseAdapter adapter, SpinnerSetting setting) {
			onClick(fragment, adapter);
		}

		public boolean isActive() {
			return true;
		}

        /**
         * Returns the string for the external title resource when its ID is positive, otherwise an
         * empty string, so 0 means no title.
         */
        public String getExternalTitle(SpinnerSetting setting) {
            return setting.getExternalTitle() > 0 ? WmcApplication.getContext().getString(setting.getExternalTitle()): "";
        }
	}

	@Override
	public BaseSetting setCustomTextColor(int color) {
		return null;
	}
}
