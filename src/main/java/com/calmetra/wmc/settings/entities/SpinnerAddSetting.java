/*
 * Describes a settings row that pairs a spinner of FAC entries with an add action, and keeps the
 * chosen codes in Preferences as one string in which each code ends with '|'. Setters return the
 * instance so a row can be built in one chain, and the copy constructor behind clone shares the
 * same FAC list with the source. A caller fills the list with setAdapter, records the spinner
 * position with setSelectedFAC, then calls addFACSetting to store that code; removeFACSetting
 * takes a code back out of the stored string. The nested action class forwards UI events to
 * subclass hooks.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.entities.FAC;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.Iterator;

public class SpinnerAddSetting extends BaseSetting {

	private static final String TAG = "SpinnerAddSetting";
	/**
	 * Cap on stored codes: addFACSetting appends only while the split string has fewer than this
	 * many entries, so at most five codes are kept.
	 */
	private static final int MAX_SELECTED_FAC = 5;

	protected int mBackground;
	protected int mTextColor;
	protected boolean mShowDropIcon;
	protected int mExternalTitle;
	protected ArrayList<FAC> mAdapter;
	/**
	 * Index into mAdapter read by getSelectedFAC and addFACSetting; it is not range-checked here,
	 * so it must be a valid position in the current list.
	 */
	private int mSelectedFac = 0;

	public SpinnerAddSetting() {
		super(SettingType.SPINNERADDSETTING);
	}

	/**
	 * The FAC list is copied by reference, so copy and source share one list; mSelectedFac is not
	 * copied and starts at 0.
	 */
	public SpinnerAddSetting(SpinnerAddSetting sp) {
		super(sp);
		mBackground = sp.getBackground();
		mTextColor = sp.getTextColor();
		mShowDropIcon = sp.isShowDropIcon();
		mExternalTitle = sp.getExternalTitle();
		mAdapter = sp.getFACAdapter();
	}

	@Override
	public void update(BaseSetting srcSetting) {
		super.update(srcSetting);

		// Throws ClassCastException if the source is a different setting type.
		SpinnerAddSetting btnSetting = (SpinnerAddSetting) srcSetting;

		// Action and FAC list are taken from the source only when it has an action, so a source
		// without one leaves both unchanged.
		if (btnSetting.getAction() != null) {
			mAction = btnSetting.mAction;
			mAdapter = btnSetting.getFACAdapter();
		}
	}

	@Override
	public SpinnerAddSettingAction getAction() {
		return (SpinnerAddSettingAction)mAction;
	}

	@Override
	public SpinnerAddSetting setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}

	@Override
	public SpinnerAddSetting setActive(boolean active) {
		mActive = active;
		return this;
	}

	@Override
	public SpinnerAddSetting setAvailableCriteria(boolean availableCriteria) {
		mAvailableCriteria = availableCriteria;
		return this;
	}

	@Override
	public SpinnerAddSetting setId(String id) {
		mId = id;
		return this;
	}

	@Override
	public SpinnerAddSetting setTitle(int title) {
		mTitle = title;
		return this;
	}

	@Override
	public SpinnerAddSetting setSubTitle(int subTitle) {
		mSubTitle = subTitle;
		return this;
	}

	@Override
	public SpinnerAddSetting setIcon(int icon) {
		mIcon = icon;
		return this;
	}


	@Override
	public SpinnerAddSetting clone() {
		return new SpinnerAddSetting(this);
	}





	public int getBackground() {
		return mBackground;
	}

	public SpinnerAddSetting setBackground(int mBackground) {
		this.mBackground = mBackground;
		return this;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public SpinnerAddSetting setTextColor(int mTextColor) {
		this.mTextColor = mTextColor;
		return this;
	}

	public boolean isShowDropIcon() {
		return mShowDropIcon;
	}

	public SpinnerAddSetting setShowDropIcon(boolean mShowDropIcon) {
		this.mShowDropIcon = mShowDropIcon;
		return this;
	}

	public SpinnerAddSetting setAction(SpinnerSetting.SpinnerSettingAction action) {
		mAction = action;
		return this;
	}

	public SpinnerAddSetting setExternalTitle(int externalTitle) {
		this.mExternalTitle = externalTitle;
		return this;
	}

	public int getExternalTitle() {
		return mExternalTitle;
	}

	public SpinnerAddSetting setAction(SpinnerAddSettingAction spinnerAddSettingAction) {
		mAction = spinnerAddSettingAction;
		return this;
	}

	public SpinnerAddSetting setAdapter(ArrayList<FAC> adapter) {
		mAdapter = adapter;
		return this;
	}

	public ArrayList<FAC> getFACAdapter() {
		return mAdapter;
	}

	/**
	 * Builds the spinner labels in list order, so a label's index is also its position for
	 * setSelectedFAC. A code ID above 0 appends the FAC.CodeID constant at that ordinal in
	 * parentheses, e.g. ID 2 gives the description followed by " (" + values()[2] + ")"; an ID of
	 * 0 or less leaves the bare description.
	 */
	public ArrayList<String> getAdapter() {
		ArrayList<String> strList = new ArrayList<>();

		Iterator<FAC> it = mAdapter.iterator();
		while (it.hasNext()) {
			FAC fac = it.next();
			String facStr = fac.getFeatureDescription();

			if (fac.getCodeID() > 0) {
				facStr += " " + "(" + FAC.CodeID.values()[fac.getCodeID()] + ")";
			}
			strList.add(facStr);
		}
		return strList;
	}

	public SpinnerAddSetting setSelectedFAC(int position) {
		mSelectedFac = position;
		return this;
	}

	public FAC getSelectedFAC() {
		return mAdapter.get(mSelectedFac);
	}

	/**
	 * Stores the selected FAC's code followed by '|' unless it is already present or the cap is
	 * reached; in either of those cases nothing is written.
	 */
	public void addFACSetting() {

		FAC mAddFac = mAdapter.get(mSelectedFac);
		String selectedFac = Preferences.getSelectedFac();

		if (selectedFac != null) {
			// split drops trailing empty strings, so "A|B|" yields two entries. With four codes
			// stored, 4 < 5 and a fifth is added; with five, the call does nothing.
			String[] mFacs = selectedFac.split("\\|");

			if (mFacs != null && mFacs.length < MAX_SELECTED_FAC) {
				boolean isExists = false;

				for (String facCode : mFacs) {
					if (mAddFac.getFacCode().equals(facCode)) {
						isExists = true;
						break;
					}
				}
				if (!isExists) {
					selectedFac += mAddFac.getFacCode() + "|";
					Preferences.putSelectedFac(selectedFac);
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "selectedFac: " + selectedFac);
				}
			}
		} else {
			// Nothing stored yet, so the string starts with this single code.
			selectedFac = mAddFac.getFacCode() + "|";
			Preferences.putSelectedFac(selectedFac);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "no facs selectedFac: " + selectedFac);
		}
	}

	/**
	 * Rewrites the stored string with every code not equal to removeFac, each keeping its '|'
	 * terminator; e.g. "A|B|C|" minus "B" becomes "A|C|". Removing the only code stores an empty
	 * string, and a code that is absent still causes the same content to be written back.
	 */
	public void removeFACSetting(String removeFac) {
		String selectedFac = Preferences.getSelectedFac();

		if (selectedFac != null && !TextUtils.isEmpty(selectedFac)

				) {
			String[] mFacs = selectedFac.split("\\|");

			if (mFacs != null && mFacs.length > 0) {
				String newSelectedFacs = "";

				for (String facCode : mFacs) {
					if (!removeFac.equals(facCode)) {
						newSelectedFacs += facCode + "|";
					}
				}
				Preferences.putSelectedFac(newSelectedFacs);
			}
		}
	}

	public static abstract class SpinnerAddSettingAction extends BaseSettingAction {

		protected abstract void onClick(Fragment fragment, BaseAdapter adapter, int position);

		protected abstract void onAddClick(Fragment fragment, BaseAdapter adapter);

		protected abstract void onFACClick(Fragment fragment, BaseAdapter adapter, String facCode);

		/**
		 * The setting argument is not passed on; the hook receives only fragment, adapter and
		 * position.
		 */
		public void executeOnClick(Fragment fragment, BaseAdapter adapter, SpinnerAddSetting setting, int position) {
			onClick(fragment, adapter, position);
		}

		public void executeAddOnClick(Fragment fragment, BaseAdapter adapter, SpinnerAddSetting setting) {
			onAddClick(fragment, adapter);
		}

		public void executeOnFACClick(Fragment fragment, BaseAdapter adapter, SpinnerAddSetting setting, String facCode) {
			onFACClick(fragment, adapter, facCode);
		}

		public boolean isActive() {
			return true;
		}

		/**
		 * Resolves the external title resource through the application context; an ID of 0 or less
		 * yields an empty string.
		 */
		public String getExternalTitle(SpinnerAddSetting setting) {
			return setting.getExternalTitle() > 0 ? WmcApplication.getContext().getString(setting.getExternalTitle())
												  : "";
		}
	}

	@Override
	public BaseSetting setCustomTextColor(int color) {
		return null;
	}

}
