package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.settings.entities.CharacteristicEntry;
import com.calmetra.wmc.settings.entities.ParamEntry;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.XmlParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import pt.vodafone.ephoneonenet.R;

public class SettingsManualLoginFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private static final String XML_PATH = "comlib";
	private String[] mServersNames;
	private String mXmlName;
	private boolean firstSelection;
	private ArrayList<CharacteristicEntry> mDefaultXml;
	View mView;
	private String[] mServers;
	/**
	 * Must match the literal "None" stored at index 0 of mServers and mServersNames, since
	 * selections are compared against it.
	 */
	public static final String NO_SERVER = "None";

	private class ParamHolder {
		EditText editView;
		CheckBox overWriteCheckbox;
		ParamEntry paramEntry;
		ToggleButton toggleButton;

		/**
		 * ParamHolder class constructor (method receives EditText view)
		 */
		ParamHolder(EditText editView, CheckBox overwrite, ParamEntry paramEntry) {
			this.editView = editView;
			overWriteCheckbox = overwrite;
			this.paramEntry = paramEntry;
		}

		/**
		 * ParamHolder class constructor (method receives ToggleButton view)
		 * 
		 * @param togButton
		 * @param overwrite
		 * @param paramEntry
		 */
		ParamHolder(ToggleButton togButton, CheckBox overwrite, ParamEntry paramEntry) {
			toggleButton = togButton;
			overWriteCheckbox = overwrite;
			this.paramEntry = paramEntry;
		}

	}

	/**
	 * Searched with Arrays.binarySearch, so the entries must stay in ascending order; "password"
	 * sorts before "pwd".
	 */
	private final String[] passwordDescriptions = { "password", "pwd" };
	private int mCounter = 1;
	private ArrayList<CharacteristicEntry> mParsedXML;
	private HashMap<String, ArrayList<ParamEntry>> mUnorderedRegexs;
	private ArrayList<ParamEntry> mOrderedRegexs;
	private ArrayList<ParamHolder> mViews;

	/**
	 * SettingsManualLoginFragment class constructor
	 */
	public SettingsManualLoginFragment() {
		mParsedXML = new ArrayList<CharacteristicEntry>();
		mUnorderedRegexs = new HashMap<String, ArrayList<ParamEntry>>();
		mOrderedRegexs = new ArrayList<ParamEntry>();
		mViews = new ArrayList<ParamHolder>();
		TAG = "SettingsManualLoginFragment";
	}

	/**
	 * Method called when fragment is created
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.settings_layout, container, false);
		// The first onItemSelected after the view is created is ignored, so the initial selection
		// is not treated as a user change that rebuilds the inputs.
		firstSelection = true;
		return mView;
	}

	/**
	 * Method called when activity created
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: the stored server name is needed by the spinner and the inputs, the
		// default config must be parsed before getDefaultText reads it, and names are derived from
		// the located files.
		mXmlName = Preferences.getLastServer(getActivity());
		parseDefaultXML();
		locateXMLFiles();
		cleanUpNames();
		setUIComponents();
	}

	/**
	 * Method used to parse the default xml config file
	 */
	private void parseDefaultXML() {
		Activity a = getActivity();
		if (a != null) {
			InputStream in = null;
			try {
				in = new BufferedInputStream(ConfigUtils.getConfigStream(a));
				XmlParser xmlParser = new XmlParser();
				mDefaultXml = xmlParser.readXmlLogin(in);
				in.close();
			} catch (IOException e) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Could not process default file: " + e.getMessage());
				// An empty list makes every default lookup return null, so the inputs fall back to
				// the template defaults.
				mDefaultXml = new ArrayList<CharacteristicEntry>();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	/**
	 * Method used to locate the xml files inside a set folder
	 */
	private void locateXMLFiles() {
		Activity a = getActivity();
		if (a != null) {
			AssetManager mAssetManager = a.getAssets();
			ArrayList<String> mXmlFilenames = new ArrayList<String>();
			try {
				String[] list = mAssetManager.list(XML_PATH);
				if (list != null) {
					for (int x = 0; x < list.length; x++) {
						if (list[x].startsWith("config_")) {
							mXmlFilenames.add(list[x]);
						}
					}
				}
			} catch (Exception e) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "List error:", "can't list: " + XML_PATH);
			}
			// Index 0 is reserved for the "no server" entry, so spinner positions map one-to-one
			// onto mServers and mServersNames.
			mServers = new String[mXmlFilenames.size() + 1];
			mServers[0] = "None";
			for (int i = 1; i < mServers.length; i++) {
				mServers[i] = mXmlFilenames.get(i - 1);
			}
		}
	}

	/**
	 * Method used to build the human readable server names
	 */
	private void cleanUpNames() {
		mServersNames = new String[mServers.length];
		mServersNames[0] = "None";
		for (int i = 1; i < mServers.length; i++) {
			String tempServerName = mServers[i];
			// Every entry past index 0 starts with "config_", so the first 7 characters are that
			// prefix and the last 4 are dropped too: "config_lab.xml" becomes "lab". The file name
			// must be at least 11 characters long for this substring.
			String newName = tempServerName.substring(7, tempServerName.length() - 4);
			mServersNames[i] = newName;
		}
	}

	/**
	 * Method called when setting UI components
	 */
	private void setUIComponents() {
		if (mView == null) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Setting UI Components... View is null");
			return;
		}
		boolean visible = false;
		addSeletionViews(mView);
		if (mXmlName != null && !mXmlName.equalsIgnoreCase(NO_SERVER)) {
			parseXMLFile(mXmlName);
			extractRegexs();
			addInputViews(mView);
			// Always true here, because the enclosing condition already excludes NO_SERVER.
			visible = !mXmlName.equalsIgnoreCase(NO_SERVER);
		}
		mView.findViewById(R.id.ll_manual_login_buttons).setVisibility(!visible ? View.GONE : View.VISIBLE);
		if (visible) {
			View btApply = mView.findViewById(R.id.bt_apply);
			btApply.setOnClickListener(this);
			FontUtils.setCustomFont(btApply, getActivity(), "Roboto_Regular.ttf");
			View btCancel = mView.findViewById(R.id.bt_cancel);
			btCancel.setOnClickListener(this);
			FontUtils.setCustomFont(btCancel, getActivity(), "Roboto_Regular.ttf");
		}
	}

	/**
	 * Method used add initial spinner selection views
	 */
	private void addSeletionViews(View mView) {
		Spinner mSpinner = (Spinner) mView.findViewById(R.id.sp_manual_login_spinner);
		// check if activity is valid
		if (getActivity() != null) {
			if (mServersNames != null && mServersNames.length >= 1) {
				ArrayAdapter<String> mSpinnerArrayAdapter;
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					mSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mServersNames);

					mSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				} else {
					mSpinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mServersNames);
				}

				mSpinner.setAdapter(mSpinnerArrayAdapter);
				// Falls back to position 0 ("None") when the stored name matches no file,
				// including when it is null.
				mSpinner.setSelection(findSpinnerPosition());
				mSpinner.setOnItemSelectedListener(this);

			}
		}

		// mCounter supplies the ids of the generated rows; it is bumped here and per row, so ids
		// keep increasing across rebuilds.
		mCounter++;
	}

	/**
	 * Method used to determine the position of the spinner
	 * 
	 * @return position of the spinner (Integer)
	 */
	private int findSpinnerPosition() {
		int mPosition = 0;
		for (int i = 0; i < mServers.length; i++) {
			if (mServers[i].equalsIgnoreCase(mXmlName)) {
				mPosition = i;
				break;
			}
		}
		return mPosition;
	}

	/**
	 * Method used to parse the config file
	 * 
	 * @param mServerXml
	 */
	private void parseXMLFile(String mServerXml) {
		InputStream mCurrentXml = null;
		try {
			// On failure mParsedXML keeps its previous contents.
			mCurrentXml = ConfigUtils.getConfigStreamFromAssets(getActivity(), XML_PATH + "/" + mServerXml);
			XmlParser myParser = new XmlParser();
			mParsedXML = myParser.readXmlLogin(mCurrentXml);
			mCurrentXml.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mCurrentXml != null) {
				try {
					mCurrentXml.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Method used to extract the regular expressions from the xml file
	 */
	private void extractRegexs() {
		// variable used to store other regex parameters
		ArrayList<ParamEntry> mOtherParameters = new ArrayList<ParamEntry>();
		// cycle all characteristics
		for (CharacteristicEntry mCurrentParam : mParsedXML) {
			// extract all regex parameters
			mOtherParameters = mCurrentParam.extractRegexParameters();
			// cycle all extracted parameters
			for (ParamEntry param : mOtherParameters) {
				// check if regex exists already
				if (mUnorderedRegexs.containsKey(param.getRegex())) {
					// get existing parameters from map
					ArrayList<ParamEntry> mFromList = mUnorderedRegexs.get(param.getRegex());
					// add new parameter to list
					mFromList.add(param);
					// update map
					mUnorderedRegexs.put(param.getRegex(), mFromList);
				} else {
					// create array list to store parameters
					ArrayList<ParamEntry> mToAdd = new ArrayList<ParamEntry>();
					// add parameter to list
					mToAdd.add(param);
					// add to hash map
					mUnorderedRegexs.put(param.getRegex(), mToAdd);
				}
			}
		}
		// check if hash map has entries
		if (mUnorderedRegexs.size() != 0) {
			// sort regex parameters
			sortRegexs();
		}
	}

	/**
	 * Method used to sort the templates
	 */
	private void sortRegexs() {
		// variable used to store parsed before being sorted
		ArrayList<ParamEntry> unSortedParams = new ArrayList<ParamEntry>();
		// cycle hash map
		for (Map.Entry<String, ArrayList<ParamEntry>> swapParam : mUnorderedRegexs.entrySet()) {
			// extract params
			ArrayList<ParamEntry> paramExtended = swapParam.getValue();
			// add param to array list
			unSortedParams.add(paramExtended.get(0));
		}
		// list to store sorted values
		ArrayList<ParamEntry> sortedParams = new ArrayList<ParamEntry>();
		// Selection sort by getPosition over the first parameter of each regex group. The strict
		// '>' keeps the earliest candidate on ties, so equal positions follow the HashMap's
		// iteration order.
		int entryId = 0;
		ParamEntry nextEntry = null;
		// while array list is not empty
		while (unSortedParams.size() != 0) {
			// if next entry is empty
			if (nextEntry == null) {
				// set next entry to bottom value
				nextEntry = unSortedParams.get(0);
				// Starting each pass at index 0 means the inner loop only needs to compare from
				// index 1 onward.
				entryId = 0;
			}
			// iterate through unsorted params
			for (int i = 1; i < unSortedParams.size(); i++) {
				// get current params
				ParamEntry tempEntry = unSortedParams.get(i);
				// if next entry is bigger than current
				if (nextEntry.getPosition() > tempEntry.getPosition()) {
					// set next entry to the current entry
					nextEntry = tempEntry;
					entryId = i;
				}
			}
			// add smaller entry
			sortedParams.add(nextEntry);
			// remove new selected entry
			unSortedParams.remove(entryId);
			nextEntry = null;
			entryId = 0;
		}
		// updated orderer list
		mOrderedRegexs = sortedParams;
	}

	/**
	 * Method used to add the edit texts for each parameter
	 * 
	 * @param mView
	 */
	private void addInputViews(View mView) {
		// reference to the inputs layout
		ViewGroup rl1 = (ViewGroup) mView.findViewById(R.id.rl_manual_login_inputs);
		// add each parameter
		for (ParamEntry param : mOrderedRegexs) {
			// linear layout
			LinearLayout linearLayout = new LinearLayout(getActivity());
			// The row id and tag both come from mCounter, which is advanced after each parameter,
			// INVALID ones included.
			linearLayout.setId(mCounter);
			linearLayout.setTag(Integer.valueOf(mCounter));
			// linear layout parameters
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(linearLayoutParams);
			// edit text parameters
			LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 15dp converted to pixels and truncated, e.g. 30 px at density 2.0.
			editTextParams
					.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0,
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0);
			// LinearLayout is horizontal by default, so the weight lets the field take the width
			// left beside the title and any checkbox.
			editTextParams.weight = 1.0F;
			// linear layout parameters
			LinearLayout.LayoutParams linearLayoutGeneralParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayoutGeneralParams.gravity = Gravity.CENTER_HORIZONTAL;
			linearLayoutGeneralParams.setMargins(0, 0, 0,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

			// Title TextView
			final TextView editTextDescription = new TextView(getActivity());
			styleTextView(editTextDescription);
			editTextDescription.setText(param.getDisplayName());

			final String helpText = param.getParamHelpText();

			if (null != helpText) {
				editTextDescription.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Toast.makeText(getActivity(), helpText, Toast.LENGTH_LONG).show();
						// Returning false leaves the long click unconsumed.
						return false;
					}
				});
			}

			linearLayout.addView(editTextDescription);
			String defaultText = getDefaultText(param);
			String overwriteDefaultValue = null;
			if (param.getOverwriteValue() != null) {
				// The overwrite flag from the default config is only looked up when the template
				// defines an overwrite value itself.
				overwriteDefaultValue = getOverWriteDefaultValue(param);
			}
			/**
			 * If we want to show an overwrite checkbox
			 */
			CheckBox overWriteCheckbox = null;
			if (param.isShowOverrideCheckbox()) {
				overWriteCheckbox = new CheckBox(getActivity());
			}
			/** Switch by param type so that fields can be correctly created */
			switch (param.getType()) {
			case STRING:
			case INTEGER:
				EditText editText = new EditText(getActivity());
				styleTextView(editText);
				editText.setSingleLine();
				// Only an exact match of the lower-cased display name masks the field, e.g.
				// "Password" or "PWD", not "User password".
				if (Arrays.binarySearch(passwordDescriptions, param.getDisplayName().toLowerCase()) >= 0) {
					editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
				editText.setLayoutParams(editTextParams);
				// A non-empty value from the default config takes precedence over the template
				// default.
				if (defaultText != null && !defaultText.isEmpty()) {
					editText.setText(defaultText);
				} else if (param.getDefaultValue() != null) {
					editText.setText(param.getDefaultValue());
				}
				if (param.getType() == ParamEntry.Type.STRING) {
					editText.setHint(getString(R.string.setting_external_hint_string));
				} else
					editText.setHint(getString(R.string.setting_external_hint_integer));
				editText.setGravity(Gravity.CENTER);
				linearLayout.addView(editText);
				rl1.addView(linearLayout, linearLayoutGeneralParams);
				mViews.add(new ParamHolder(editText, overWriteCheckbox, param));
				break;
			case BOOLEAN:
				ToggleButton toggleButton = new ToggleButton(getActivity());
				toggleButton.setTextOn("True");
				toggleButton.setTextOff("False");
				toggleButton.setLayoutParams(editTextParams);
				if (param.getDefaultValue() != null) {
					if (param.getDefaultValue().equalsIgnoreCase("true"))
						toggleButton.setChecked(true);
					else
						toggleButton.setChecked(false);
				}
				// A non-null default text, even an empty one, decides the state; anything other
				// than "true", compared case-insensitively, leaves the toggle off.
				if (defaultText != null) {
					if (defaultText.equalsIgnoreCase("true"))
						toggleButton.setChecked(true);
					else
						toggleButton.setChecked(false);
				} else if (param.getDefaultValue() != null) {
					if (param.getDefaultValue().equalsIgnoreCase("true"))
						toggleButton.setChecked(true);
					else
						toggleButton.setChecked(false);
				}
				linearLayout.addView(toggleButton);
				rl1.addView(linearLayout, linearLayoutGeneralParams);
				mViews.add(new ParamHolder(toggleButton, overWriteCheckbox, param));
				break;
			// INVALID parameters get no row and no holder, so processSave never sees them.
			case INVALID:
				break;
			}
			mCounter++;
			if (overWriteCheckbox != null) {
				/** If there is no up to date value for the checkbox */
				if (null == overwriteDefaultValue) {
					/** read value from the xml and apply to the checkbox */
					overWriteCheckbox.setChecked(Boolean.parseBoolean(param.getOverwriteValue()));
				} else {
					/** read value from the last config and apply to the check box */
					String value = Boolean.FALSE.toString();
					// The default config stores the flag as "1"; any other value leaves the
					// checkbox unchecked.
					if (overwriteDefaultValue.equals("1")) {
						value = Boolean.TRUE.toString();
					}

					overWriteCheckbox.setChecked(Boolean.parseBoolean(value));
				}

				final String checkHelpText = param.getOverwriteHelpText();

				if (null != checkHelpText) {
					overWriteCheckbox.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							Toast.makeText(getActivity(), checkHelpText, Toast.LENGTH_LONG).show();
							return false;
						}
					});
				}

				linearLayout.addView(overWriteCheckbox);
			}
		}
	}

	/**
	 * Method used to apply default style to the text views
	 * 
	 * @param textView
	 */
	private void styleTextView(TextView textView) {
		FontUtils.setCustomFont(textView, getActivity(), "Roboto_Regular.ttf");
		FontUtils.setFontSizeRatio(getActivity(), textView);
	}

	/**
	 * Method used to handle default text processing
	 * 
	 * @param param
	 * @return default text (String)
	 */
	private String getDefaultText(ParamEntry param) {
		// Stays null when the default config has no matching parameter, including when it could
		// not be read.
		String value = null;
		// check if xml has anything
		if (mDefaultXml.size() != 0) {
			// cycle through xml looking for match
			for (CharacteristicEntry mToEdit : mDefaultXml) {
				// find param in xml
				ParamEntry mParam = mToEdit.findParam(param.getParam());
				// The first characteristic containing the parameter wins; later matches are
				// ignored.
				if (mParam != null) {
					value = extractModifiedValue(param, mParam);
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Method used to parse the value inside the brackets of the current entry value, and add the same value on the default param
	 * 
	 * @param toChange
	 *            -> param to be inserted region
	 * @param defaultParam
	 *            -> param location to search
	 * @return extracted value (String)
	 */
	private String extractModifiedValue(ParamEntry toChange, ParamEntry defaultParam) {
		// starting point (where to start the value being extracted)
		int mStartingPoint = 0;
		// finish point (where to finish add value being extracted)
		int mFinishPoint = 0;
		// get value to be changed
		String mValueToChange = toChange.getValue();
		// cycle current entry
		for (int i = 0; i < mValueToChange.length(); i++) {
			// get current position char
			char mTempChar = mValueToChange.charAt(i);
			// if it is an open bracket
			if (mTempChar == '[') {
				// set current position as being the starting point
				mStartingPoint = i;
				// if it is a close bracket
			} else if (mTempChar == ']') {
				// set current position as the finishing point
				mFinishPoint = i;
				// Only the first ']' counts, and the start is the last '[' seen before it; with no
				// brackets both points stay 0.
				break;
			}
		}
		// get the default value to step into
		String mValueDefault = defaultParam.getValue();
		// how many characters are left on the string (current parameter)
		int howManyLeft;
		// calculate how many characters are left
		if (mValueToChange.length() > mFinishPoint) {
			// Example: template "a[x]bc" (length 6, '[' at 1, ']' at 3) leaves 3 characters from
			// ']' to the end; with default "ahellobc" (length 8) the ending point is 8 - 3 + 1 =
			// 6, and substring(1, 6) gives "hello". Only positions and lengths are used; the
			// characters of the default value are never compared with the template.
			howManyLeft = mValueToChange.length() - mFinishPoint;
		} else {
			// Reached only when the template value is empty, since the finish point is otherwise
			// always an index inside it.
			howManyLeft = 0;
		}
		// calculate ending point (position of where to end)
		int endingPoint = (mValueDefault.length() - howManyLeft) + 1;
		// perform sanity check for array boundaries
		if (mStartingPoint < endingPoint && endingPoint <= mValueDefault.length()) {
			// The bounds check keeps substring from throwing; any template and default pair whose
			// lengths do not fit yields "".
			return mValueDefault.substring(mStartingPoint, endingPoint);
		}
		return "";
	}

	/**
	 * Method used to return the value of the overwrite checkbox
	 * 
	 * @param mOverWriteCheckbox
	 *            overwrite view
	 * @return overwrite value (Boolean)
	 */
	private boolean getOverwriteValue(CheckBox mOverWriteCheckbox) {
		// A null checkbox means the parameter shows none, which counts as not overwriting.
		if (mOverWriteCheckbox != null) {
			return mOverWriteCheckbox.isChecked();
		} else {
			return false;
		}
	}

	/**
	 * Method used to return the default xml checkbox value
	 * 
	 * @param param
	 * @return value (String)
	 */
	private String getOverWriteDefaultValue(ParamEntry param) {
		String value = null;
		// check if xml has anything
		if (mDefaultXml.size() != 0) {
			// cycle through xml looking for match
			for (CharacteristicEntry mToEdit : mDefaultXml) {
				// find param in xml
				ParamEntry mParam = mToEdit.findParam(param.getParam());
				// The first characteristic containing the parameter wins; null when none has it or
				// its overwrite value is null.
				if (mParam != null) {
					value = mParam.getOverwriteValue();
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Method used to rebuild the server names if they are missing
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Names are rebuilt from mServers, which must already be set.
		if (mServersNames == null) {
			cleanUpNames();
		}
	}

	/**
	 * Method called when the fragment is paused
	 */
	public void onPause() {
		super.onPause();
	}

	/**
	 * Method called when buttons clicked
	 */
	public void onClick(View v) {
		// check if activity is valid
		if (getActivity() != null) {
			switch (v.getId()) {
			case R.id.bt_cancel:
				// Cancel leaves without saving anything.
				getActivity().finish();
				break;
			case R.id.bt_apply:
				// Saving runs off the UI thread, so toasts from processSave and storeXML are
				// posted back with runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						processSave();
					}
				}).start();
				break;
			}
		}
	}

	/**
	 * Method used to cycle values on the view being inserted, to be placed on the parse xml
	 */
	private void processSave() {
		// Set before validation, so the activity reports a change even when the save is rejected.
		if (getActivity() != null) {
			((SettingsManualLoginActivity) getActivity()).setConfigChanged(true);
		}
		int errors = 0;
		// map holding the new regex values
		HashMap<String, Bundle> mValues = new HashMap<String, Bundle>();
		// Only the first parameter of each regex got a view, so there is one holder per regex and
		// one bundle per regex key.
		for (ParamHolder param : mViews) {
			// new values bundle
			Bundle mNewValues = new Bundle();
			// new value holder
			EditText editView = param.editView;
			ToggleButton toggleButton = param.toggleButton;
			CheckBox mOverwrite = param.overWriteCheckbox;
			ParamEntry tempParam = param.paramEntry;
			// array list holding all parameters with same regex
			ArrayList<ParamEntry> params = findParams(tempParam.getRegex());
			// if value was found
			if (params != null) {
				// get first parameter
				ParamEntry entry = params.get(0);
				// get overwrite value
				boolean overwrite = getOverwriteValue(mOverwrite);
				// add to bundle the overwrite value
				mNewValues.putBoolean("overwrite", overwrite);
				// check parameter type and react accordenly
				switch (entry.getType()) {
				case STRING:
					String value = editView.getText().toString();
					if (value == null) {
						errors++;
					} else {
						mNewValues.putString("params", value);
					}
					break;
				// parseInt only validates; an empty field or a value outside int range, e.g.
				// "2147483648", counts as an error.
				case INTEGER:
					value = editView.getText().toString();
					try {
						Integer.parseInt(value);
						mNewValues.putString("params", value);
					} catch (Exception e) {
						errors++;
					}
					break;
				case BOOLEAN:
					try {
						if (toggleButton.isChecked()) {
							mNewValues.putString("params", "true");
						} else {
							mNewValues.putString("params", "false");
						}
					} catch (Exception e) {
						errors++;
					}
					break;
				case INVALID:
					errors++;
					break;
				}
				// add new entry to hash map
				mValues.put(entry.getRegex(), mNewValues);
			}
		}
		// Any single error aborts the whole save and nothing is written.
		if (getActivity() != null) {
			// if no errors
			if (errors == 0) {
				// perform changes
				swapXMLEntries(mValues);
				// if storage was not successful
				if (!storeXML()) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error storing config.xml");
				}
			} else {
				// notify user of bad entries (numbers)
				final int e = errors;
				final Activity a = getActivity();
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(a, "There are " + e + " error(s)!", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Method used to replace entries on the parsed xml
	 * 
	 * @param values
	 */
	private void swapXMLEntries(HashMap<String, Bundle> values) {
		for (CharacteristicEntry mEntry : mParsedXML) {
			mEntry.swapEntry(values);
		}
	}

	/**
	 * Method used to find parameters using a regex reference
	 * 
	 * @param string
	 * @return list of parameters with the same regex (ArrayList<ParamEntry>)
	 */
	private ArrayList<ParamEntry> findParams(String string) {
		for (Map.Entry<String, ArrayList<ParamEntry>> entry : mUnorderedRegexs.entrySet()) {
			// Matching is case-insensitive, unlike the exact-key grouping in extractRegexs; null
			// means no group for this regex.
			if (entry.getKey().equalsIgnoreCase(string)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Method used to store the modified XML file
	 * 
	 * @return flag indicating whether store was successful
	 */
	private boolean storeXML() {
		boolean success = true;
		XmlSerializer parser = Xml.newSerializer();
		StringWriter mWriter = new StringWriter();
		try {
			parser.setOutput(mWriter);
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			parser.startDocument(null, null);
			// The root element and its version attribute are fixed; each characteristic writes its
			// own subtree inside it.
			parser.startTag("", "wap-provisioningdoc");
			parser.attribute("", "version", "1.1");
			for (CharacteristicEntry root : mParsedXML) {
				root.printXML(parser);
			}
			parser.endTag("", "wap-provisioningdoc");
			parser.endDocument();
			// The config is saved before the server is remembered and the activity finished; an
			// exception from any of these steps is reported as a failed store.
			ConfigUtils.saveConfig(getActivity(), mWriter.toString());
			Preferences.setLastServer(getActivity(), mXmlName);
			showToast(R.string.setting_external_config_success, false);
			getActivity().finish();

		} catch (Exception e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error storing XML");
			e.printStackTrace();
			showToast(R.string.setting_external_config_failed, true);
			success = false;
		}
		return success;
	}

	private void showToast(final int string, final boolean isLong) {
		final Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getActivity(), string, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Method called whenever the user chooses a new server
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// check if is the first selection
		if (firstSelection) {
			// set firstSelection to false
			firstSelection = false;
		} else {
			// if the user has selected another server
			if (!mServers[position].equalsIgnoreCase(mXmlName)) {
				// remove any existing views
				ViewGroup myManualLoginView = (ViewGroup) mView.findViewById(R.id.rl_manual_login_inputs);
				// Inputs and regex groups are cleared before the rebuild, since setUIComponents
				// only adds to them.
				myManualLoginView.removeAllViews();
				mViews.clear();
				// clear hash map containing unordered entries
				mUnorderedRegexs.clear();
				// clear ordered entries
				mOrderedRegexs.clear();
				// update config name
				mXmlName = mServers[position];
				// update UI Components
				setUIComponents();
			}
		}
	}

	/**
	 * Method called when nothing is selected
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
