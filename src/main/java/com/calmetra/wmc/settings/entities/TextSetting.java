/*
 * Describes a settings row that takes free text, with a flag telling whether the input is numeric.
 * Builders return the instance, and because the copy constructor is private, clone is the way to
 * copy one. The nested action hands new text to a subclass hook and then notifies the setting's
 * listeners.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

public class TextSetting extends BaseSetting {

	private boolean mIsNumeric;

	public TextSetting() {
		super(SettingType.TEXT);
	}

	/**
	 * Private, so copies are made only through clone.
	 */
	private TextSetting(TextSetting textSetting) {
		super(textSetting);
		mIsNumeric = textSetting.mIsNumeric;
	}

	@Override
	public void update(BaseSetting srcSetting) {
		super.update(srcSetting);
		TextSetting textSetting = (TextSetting) srcSetting;
		// The numeric flag is always taken from the source, even when the source has no action and
		// the action stays unchanged.
		mIsNumeric = textSetting.mIsNumeric;
		if (textSetting.getAction() != null) {
			mAction = textSetting.mAction;
		}
	}

	public boolean isNumeric() {
		return mIsNumeric;
	}

	@Override
	public TextSettingAction getAction() {
		return (TextSettingAction)mAction;
	}

	@Override
	public TextSetting setId(String id) {
		mId = id;
		return this;
	}

	@Override
	public TextSetting setTitle(int title) {
		mTitle = title;
		return this;
	}

	@Override
	public TextSetting setSubTitle(int subTitle) {
		mSubTitle = subTitle;
		return this;
	}

	@Override
	public TextSetting setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}

	@Override
	public TextSetting setActive(boolean active) {
		mActive = active;
		return this;
	}

	@Override
	public TextSetting setAvailableCriteria(boolean availableCriteria) {
		mAvailableCriteria = availableCriteria;
		return this;
	}

	@Override
	public TextSetting setIcon(int icon) {
		mIcon = icon;
		return this;
	}

	public TextSetting setIsNumeric(boolean isNumeric) {
		mIsNumeric = isNumeric;
		return this;
	}

	public TextSetting setAction(TextSettingAction action) {
		mAction = action;
		return this;
	}

	@Override
	public TextSetting clone() {
		return new TextSetting(this);
	}

	public abstract static class TextSettingAction extends BaseSettingAction {

		protected abstract void onTextChanged(Fragment fragment, BaseAdapter adapter, String newText);

		/**
		 * Listeners are notified after onTextChanged, so they observe whatever the hook has
		 * stored.
		 */
		public void executeOnTextChanged(Fragment fragment, BaseAdapter adapter, TextSetting setting, String newText) {
			onTextChanged(fragment, adapter, newText);
			setting.notifyListeners(fragment, adapter);
		}

		public abstract String getState();

		public boolean isActive() {
			return true;
		}
	}

	/**
	 * Stores the colour in the inherited field and returns this so the call can be chained.
	 */
	@Override
	public TextSetting setCustomTextColor(int color) {
		customTextColor = color;
		return this;
	}
}
