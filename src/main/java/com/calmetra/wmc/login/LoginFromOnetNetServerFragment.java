/*
 * Runs the login screen that signs a user in with a typed username and password, and remembers
 * several users between runs. The remembered users live in Preferences as a JSON array: they are
 * loaded into mStoredUsers, and one of them becomes mSelectedOneNetUser, whose flags fill the form
 * fields and the three remember checkboxes. Sign-in saves the credentials, switches the
 * ViewFlipper to the SPLASH page and hands the username and password to
 * ContentActivity.postLoginPCClient. loginFromTemplate later builds a provisioning XML: it takes
 * the asset template, fills the params tagged by regex with the SIP identity and user agent, saves
 * the result and reloads it. onActivityCreated fixes the setup order: load the users first, then
 * the spinner, the views, the listeners, and the auto-login check last.
 */
package com.calmetra.wmc.login;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.ContentActivity;
import com.calmetra.wmc.components.AllwaysSelectionSpinner;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.entities.CharacteristicEntry;
import com.calmetra.wmc.settings.entities.ParamEntry;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.KeyboardUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.StringUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import pt.vodafone.ephoneonenet.R;

/**
 * The Class LoginFromOnetNetServerFragment.
 */
public class LoginFromOnetNetServerFragment extends LoginFragment {
    //====================================================================================================
    // ENUM
    //====================================================================================================

    /**
     * The Enum OneNetLoginViewType.
     */
    public enum OneNetLoginViewType {
        /** Login form */
        FORM,

        /** Registering loader view */
        SPLASH;
    }

    //====================================================================================================
    // ATTRIBUTES
    //====================================================================================================

    /** The Constant TAG. */
    private static final String TAG = "LoginFromOnetNetServerFragment";

    /** The Constant TEMPLATE_XML_NAME. */
    private static final String TEMPLATE_XML_NAME = "onenet_config.xml";
    //====================================================================================================
    // HASHMAPS and ARRAYS
    //====================================================================================================
    private HashMap<String, ArrayList<ParamEntry>> mUnorderedRegexs = new HashMap<>();
    /**
     * One ParamEntry per distinct regex, sorted by ascending position in sortRegexs. It is built
     * from the groups kept in mUnorderedRegexs. In loginFromTemplate, the entry at index i
     * receives data[i], so the sort order decides which value each regex gets.
     */
    private ArrayList<ParamEntry> mOrderedRegexs = new ArrayList<>();
    /**
     * Characteristics parsed from the asset template. swapXMLEntries edits them in place, and
     * storeXML then serializes the same list.
     */
    private ArrayList<CharacteristicEntry> mTemplateXmlLogin;
    private EditText mEditTextUsername;
    private EditText mEditTextPassword;
    private TextView mTvRegisteringInfo;
    private LinearLayout mLlRegisteringScreenLogo;
    private Button mButtonSignIn;
    private AllwaysSelectionSpinner mSpinner;
    private ImageButton mSpinnerButton;
    /**
     * Stays true until the spinner's first onItemSelected callback. That callback is swallowed, so
     * the selection made while filling the spinner never replaces the selected user or rebuilds
     * the UI.
     */
    private boolean firstSpinnerSet;
    /**
     * In-memory copy of the JSON user list in Preferences. saveCredentials reloads it right after
     * writing, so it then holds new objects, not the ones that were edited.
     */
    private ArrayList<OneNetUser> mStoredUsers;
    /**
     * The user whose remember flags and credentials drive the fields and checkboxes. The checkbox
     * handlers and setters write into this object, and saveCredentials persists it.
     */
    private OneNetUser mSelectedOneNetUser;

    //====================================================================================================
    // ANDROID OVERRIDE METHODS
    //====================================================================================================

    /** The mview flipper. */
    private ViewFlipper mViewFlipper;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The rest of the setup looks views up through both the activity and the inflated view, so
        // nothing is done until both exist.
        if (getActivity() == null || getView() == null) {
            return;
        }
        // Before the form is shown, the config file is removed, any registration event
        // subscription is dropped and the session is unregistered, so the screen starts with no
        // registration.
        ConfigUtils.removeConfigFile(getActivity());
        unsubscribeRegistrationEvent();
        SessionAPI.unregisterSession();

        // loadStoredUsers returns a list even when nothing is stored, so the branch below runs.
        // When no stored user is flagged as selected, a blank OneNetUser is used so the getters
        // and setters have an object to read.
        mStoredUsers = loadStoredUsers();

        if (mStoredUsers != null) {
            mSelectedOneNetUser = getSelectedOneNetUser();

            if (mSelectedOneNetUser == null) {
                mSelectedOneNetUser = new OneNetUser();
            }
        }

        // Set before setupSpinner attaches its listener, so the first selection callback that
        // follows is ignored.
        firstSpinnerSet = true;

        // The order matters. setupComponents finds the fields and sign-in button and fills them
        // from the selected user, and setupListeners attaches the sign-in listener. checkAutoLogin
        // runs last because it reads the filled fields and may click that button.
        setupSpinner();
        setupComponents();
        setupListeners();
        checkAutoLogin();
    }

    /**
     * Look for the selected OneNet user
     * @return the selected user
     */
    private OneNetUser getSelectedOneNetUser() {
        if (mStoredUsers == null || mStoredUsers.isEmpty()) {
            ReportManagerAPI.debug(TAG, "NULL or empty stored users, returning...");
        }

        // Returns the first stored user flagged as selected. When none is flagged the result is
        // null, and onActivityCreated substitutes a blank user.
        for (OneNetUser user : mStoredUsers) {
            if (user.isSelected()) {
                ReportManagerAPI.debug(TAG, "selected user: " + user.getUsername());
                return user;
            }
        }

        return null;
    }

    /**
     * Load the stored users from the JSON array kept in the preferences
     * @return the stored users
     */
    private ArrayList<OneNetUser> loadStoredUsers() {
        // A fresh list is built on every call. An empty preference value gives an empty list. If a
        // JSONException is thrown partway through, the users parsed before the failure are kept
        // and the rest are dropped after the stack trace is printed.
        ArrayList<OneNetUser> mUsers = new ArrayList<>();
        try {
            String storedUsers = Preferences.getStoredOneNetUsers();
            ReportManagerAPI.debug(TAG, "Load stored users");
            if (!TextUtils.isEmpty(storedUsers)) {
                // Each array element becomes one OneNetUser through its JSONObject constructor.
                // The order in the array is the order later shown in the spinner and the dialog.
                JSONArray jsonArray = new JSONArray(storedUsers);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        OneNetUser user = new OneNetUser(obj);
                        mUsers.add(user);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mUsers;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mViewFlipper != null) {
            // While the SPLASH page is showing, the logo is placed again for the new screen size
            // with zero duration, so it jumps straight to its end position.
            if (mViewFlipper.getDisplayedChild() == OneNetLoginViewType.SPLASH.ordinal()) {
                animateLogoToCenter(false);
            }
        }

        if (mEditTextUsername != null) {
            ViewTreeObserver vto = mEditTextUsername.getViewTreeObserver();

            if (vto != null) {
                // After a configuration change the username field can change width. On the next
                // layout pass, any open dropdown is closed, and the spinner is resized and aligned
                // to lie over the username field. Its entries are then reloaded from Preferences.
                vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        if (mSpinner != null && mEditTextUsername != null) {
                            hideSpinnerDropDown(mSpinner);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                                mSpinner.setDropDownWidth(mEditTextUsername.getWidth());

                                RelativeLayout.LayoutParams lp =
                                        (RelativeLayout.LayoutParams) mSpinner.getLayoutParams();
                                // The spinner's layout params are assumed to be RelativeLayout
                                // params. Its left, top and bottom edges are tied to the username
                                // field's id so it covers the field exactly.
                                lp.width = mEditTextUsername.getWidth();

                                lp.addRule(RelativeLayout.ALIGN_LEFT, mEditTextUsername.getId());
                                lp.addRule(RelativeLayout.ALIGN_TOP, mEditTextUsername.getId());
                                lp.addRule(RelativeLayout.ALIGN_BOTTOM, mEditTextUsername.getId());
                                mSpinner.setLayoutParams(lp);

                                updateSpinner();

                                // The listener removes itself, so the resize runs once per
                                // configuration change and not on every later layout.
                                mEditTextUsername.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                // Below Jelly Bean the listener is only removed, through the older
                                // method name; the spinner keeps its previous width and position.
                                mEditTextUsername.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Calls Spinner's private onDetachedFromWindow by reflection, which in the framework Spinner
     * dismisses a showing popup. Any failure, such as the method not being found, is only printed,
     * and the dropdown is left as it is.
     */
    public void hideSpinnerDropDown(Spinner spinner) {
        try {
            final Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container.
        return inflater.inflate(R.layout.login_onenet_input_form, container, false);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // When the fragment resumes and the session is already registered, login is finished only
        // if both flags are set. setLoginPCCompleted sets the sign-in flag and setDigestCompleted
        // sets the post-digest flag.
        if (SessionAPI.getSessionState() == Session.SessionState.REG_STATE_REGISTERED) {
            if (signInPressed && postDigestExecuted) {
                finishLoginSuccess();
            }
        }
    }

    //====================================================================================================
    // SETUP METHODS
    //====================================================================================================

    /**
     * Setup the spinner for the OneNet service
     */
    private void setupSpinner() {
        // If the layout has no sp_user_list view, mSpinner stays null and every spinner method
        // below does nothing.
        mSpinner = (AllwaysSelectionSpinner) getView().findViewById(R.id.sp_user_list);

        if (mSpinner != null) {
            initSpinner();
        }
    }

    /**
     * Setup the components for the login screen
     */
    private void setupComponents() {
        mViewFlipper = (ViewFlipper) getView().findViewById(R.id.viewFlipper);

        if (mViewFlipper != null) {
            // Fade animations play between the two flipper children. The layout's child order must
            // match the enum ordinals: FORM is child 0 and SPLASH is child 1.
            mViewFlipper.setInAnimation(mActivity, android.R.anim.fade_in);
            mViewFlipper.setOutAnimation(mActivity, android.R.anim.fade_out);
        }

        mTvRegisteringInfo = (TextView) getView().findViewById(R.id.tvOneNetRegisteringInfo);

        mSpinnerButton = (ImageButton) getView().findViewById(R.id.imageButtonDrop);
        if (mSpinnerButton != null) {
            // The drop-down arrow opens different list views: phones get a dialog of stored users,
            // and tablets open the spinner dropdown.
            mSpinnerButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    //If tablet, toggle spinner. If phone, open dialog
                    if (!ControlManager.getInstance().isTablet()) {
                        showOneNetUsersDialog();
                    } else {
                        toggleSpinner();
                    }
                }
            });
        }

        // resetUIData runs setupComponents again after a user switch. Both steps below then read
        // the newly selected user's flags and credentials again.
        setupInputFields();
        setupRememberMe();
    }

    /**
     * Toggle the spinner selection on/off
     */
    private void toggleSpinner() {
        if (mSpinner != null) {
            // performClick on a Spinner opens its dropdown. A second call while it is open leaves
            // the framework to handle it.
            mSpinner.performClick();
        }
    }

    /**
     * Update the spinner with the new OneNet users list
     */
    private void updateSpinner() {
        // Unlike initSpinner, this reads the users again from Preferences, so it shows the last
        // saved list. Only users with a remembered, non-empty username are listed. The index
        // refers to the adapter, not the user list: for [A not remembered, B remembered and
        // selected], the adapter is [B] and index 0 is selected.
        if (mSpinner != null) {
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(getActivity(), R.layout.onenet_white_call_dialer_spinner);
            int index = -1;
            ArrayList<OneNetUser> users = loadStoredUsers();
            if (users != null) {
                OneNetUser user;
                for (int i = 0; i < users.size(); i++) {
                    user = users.get(i);
                    if (user.isUsernameRemembered() && !TextUtils.isEmpty(
                            user.getUsername())) {
                        adapter.add(user.getUsername());
                        if (user.isSelected()) {
                            index = adapter.getCount() - 1;
                        }
                    }
                }
                mSpinner.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // When no listed user is selected, index stays -1 and the spinner keeps whatever
                // selection the new adapter gives it.
                if (index >= 0) {
                    mSpinner.setSelection(index);
                }
            }
        }
    }

    /**
     * Init the spinner with the stored users
     */
    private void initSpinner() {
        if (mSpinner != null) {
            // index starts at 0, so when no listed user is flagged as selected, the first listed
            // name is selected. For [A remembered, B remembered], A at position 0 is chosen.
            int index = 0;
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(getActivity(), R.layout.onenet_white_call_dialer_spinner);
            ArrayList<OneNetUser> users = mStoredUsers;
            if (users != null) {
                OneNetUser user;
                for (int i = 0; i < users.size(); i++) {
                    user = users.get(i);
                    if (user.isUsernameRemembered() && !TextUtils.isEmpty(
                            user.getUsername())) {
                        adapter.add(user.getUsername());
                        if (user.isSelected()) {
                            index = adapter.getCount() - 1;
                        }
                    }
                }
                mSpinner.setAdapter(adapter);
                // The listener compares the chosen name with the text already in the username
                // field, and only a different name switches the selected user.
                mSpinner.setOnItemSelectedEvent(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        //Ignore the first selection, made while initializing the spinner
                        if (firstSpinnerSet) {
                            firstSpinnerSet = false;
                        } else {
                            // The spinner lists only remembered users (updateSpinner too), so the
                            // user is the stored one with the name shown at that position.
                            OneNetUser user = null;
                            // The loop does not stop at a match, so if two stored users share a
                            // name, the last one wins.
                            for (OneNetUser stored : mStoredUsers) {
                                if (stored.getUsername().equals(parent.getItemAtPosition(position))) {
                                    user = stored;
                                }
                            }

                            // Picking the name already typed does nothing. Otherwise the old
                            // user's selected flag is cleared, the chosen user becomes selected,
                            // and the fields and checkboxes are rebuilt from it.
                            if (!mEditTextUsername.getText().toString().equals(user.getUsername())) {
                                ReportManagerAPI.debug(TAG, "replacing selected user: " + mSelectedOneNetUser.getUsername());
                                mSelectedOneNetUser.setSelected(false);

                                ReportManagerAPI.debug(TAG, "new selected user: " + user.getUsername());
                                mSelectedOneNetUser = user;
                                resetUIData();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                if (index >= 0) {
                    // The selection callback this causes is the one firstSpinnerSet swallows.
                    mSpinner.setSelection(index);
                }
            }
        }
    }

    /**
     * Copies the field text into the inherited mUsername and mPassword. The fields were filled
     * only from a remembered username and password. setupRememberMe clears the auto flag unless
     * both are remembered, so an automatic sign-in needs all three settings.
     */
    private void checkAutoLogin() {
        boolean loginAutomatically = isLoginAutomatically();

        mUsername = mEditTextUsername.getText().toString();
        mPassword = mEditTextPassword.getText().toString();

        // If login is remembered and username and password are fill
        if (loginAutomatically && !StringUtils.isNullOrEmpty(mUsername)
                && !StringUtils.isNullOrEmpty(mPassword) && mButtonSignIn != null) {
            // Clicking the button goes through signInClickListener, so an automatic login takes
            // the same path as a manual one. This is why setupListeners must run first.
            mButtonSignIn.performClick();
        }
    }

    /**
     * The selected user indicates if he wants to do the login automatically
     * @return login automatically state
     */
    private boolean isLoginAutomatically() {
        boolean loginAutomatically;
        ReportManagerAPI.debug(TAG, "is login automatically");
        // Without a selected user, automatic login is reported as off.
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "automatically: " + mSelectedOneNetUser.isLoginAutomatically());
            loginAutomatically = mSelectedOneNetUser.isLoginAutomatically();
        } else {
            ReportManagerAPI.debug(TAG, "no selected user, returning false...");
            loginAutomatically = false;
        }

        return loginAutomatically;
    }

    /**
     * The selected user indicates if he wants to do the remember his username
     * @return username remember state
     */
    private boolean isLoginUsernameRemembered() {
        boolean usernameRemembered;
        ReportManagerAPI.debug(TAG, "is username remembered");
        // Without a selected user, the username is reported as not remembered, and
        // setupInputFields clears the field.
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "remembered: " + mSelectedOneNetUser.isUsernameRemembered());
            usernameRemembered = mSelectedOneNetUser.isUsernameRemembered();
        } else {
            ReportManagerAPI.debug(TAG, "no selected user, returning false...");
            usernameRemembered = false;
        }

        return usernameRemembered;
    }

    /**
     * Get selected user username
     * @return selected user username
     */
    private String getUsername() {
        String username;
        ReportManagerAPI.debug(TAG, "get username");
        // Returns null when there is no selected user. setupInputFields then leaves the username
        // field as it is.
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "username: " + mSelectedOneNetUser.getUsername());
            username = mSelectedOneNetUser.getUsername();
        } else {
            ReportManagerAPI.debug(TAG, "no selected user, returning null...");
            username = null;
        }

        return username;
    }

    /**
     * The selected user indicates if he wants to remember his password
     * @return password remember state
     */
    private boolean isLoginPasswordRemembered() {
        boolean passwordRemembered;
        ReportManagerAPI.debug(TAG, "is password remembered");
        // Without a selected user, the password is reported as not remembered, and the password
        // field is cleared.
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "remembered: " + mSelectedOneNetUser.isPasswordRemembered());
            passwordRemembered = mSelectedOneNetUser.isPasswordRemembered();
        } else {
            ReportManagerAPI.debug(TAG, "no selected user, returning false...");
            passwordRemembered = false;
        }

        return passwordRemembered;
    }

    /**
     * Get selected user password
     * @return selected user password
     */
    private String getPassword() {
        String password;
        ReportManagerAPI.debug(TAG, "get password");
        // The password itself is not written to the log, only that one was found.
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "password found for selected user");
            password = mSelectedOneNetUser.getPassword();
        } else {
            ReportManagerAPI.debug(TAG, "no selected user, returning null...");
            password = null;
        }

        return password;
    }

    /**
     * Clean the login automatically state in the user if the user selected hasn't values
     */
    private void cleanLoginAutomatically() {
        ReportManagerAPI.debug(TAG, "clean login automatically");
        // Changes only the in-memory selected user. The stored JSON is rewritten only when
        // saveCredentials runs.
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "selected user found cleaning user login automatically");
            mSelectedOneNetUser.setLoginAutomatically(false);
        } else {
            ReportManagerAPI.debug(TAG, "no selected user...")
            ;
        }
    }

    /**
     * Clean the password in the user if the user selected hasn't values
     */
    private void cleanUserPassword() {
        ReportManagerAPI.debug(TAG, "clean user password");
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "selected user found cleaning user password");
            // The password becomes an empty string, which setupInputFields treats as nothing to
            // fill.
            mSelectedOneNetUser.setPassword("");
        } else {
            ReportManagerAPI.debug(TAG, "no selected user...");
        }
    }

    /**
     * Clean the username in the user if the user selected hasn't values
     */
    private void cleanUserUsername() {
        ReportManagerAPI.debug(TAG, "clean username");
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "selected user found cleaning username");
            // An empty username hides this user from the spinner and the stored users dialog,
            // since both list only non-empty names.
            mSelectedOneNetUser.setUsername("");
        } else {
            ReportManagerAPI.debug(TAG, "no selected user...");
        }
    }

    /**
     * Set login automatically state in the user
     * @param automatically state of login automatically
     */
    private void setLoginAutomatically(boolean automatically) {
        ReportManagerAPI.debug(TAG, "set login automatically: " + automatically);
        // Each setter below writes one flag into the selected user. With no selected user the call
        // is only logged and changes nothing.
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "selected user found");
            mSelectedOneNetUser.setLoginAutomatically(automatically);
        } else {
            ReportManagerAPI.debug(TAG, "no selected user...");
        }
    }

    /**
     * Set password remember state in the selected user
     * @param rememberPassword state of the remember password
     */
    private void setLoginToRememberPassword(boolean rememberPassword) {
        ReportManagerAPI.debug(TAG, "set login remember password: " + rememberPassword);
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "selected user found");
            // Changes the in-memory flag only. It reaches Preferences on the next saveCredentials.
            mSelectedOneNetUser.setPasswordRemembered(rememberPassword);
        } else {
            ReportManagerAPI.debug(TAG, "no selected user...");
        }
    }

    /**
     * Set username remember state in the selected user
     * @param rememberUsername state of the remember username
     */
    private void setLoginToRememberUsername(boolean rememberUsername) {
        ReportManagerAPI.debug(TAG, "set login remember username: " + rememberUsername);
        if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "selected user found");
            // Also in memory only. saveCredentials writes the selected user only when this flag is
            // true.
            mSelectedOneNetUser.setUsernameRemembered(rememberUsername);
        } else {
            ReportManagerAPI.debug(TAG, "no selected user...");
        }
    }

    /**
     * Setup inputs fields
     */
    private void setupInputFields() {
        // These views are looked up through the activity rather than the fragment's view. A
        // missing view here would fail at the first dereference.
        mButtonSignIn = (Button) mActivity.findViewById(R.id.bt_login);
        mEditTextUsername = (EditText) mActivity.findViewById(R.id.et_login_username);
        mEditTextUsername.setSingleLine();
        // A MAX_FIELD_CHARACTERS of zero or less means no length filter is set.
        if (MAX_FIELD_CHARACTERS > 0) {
            mEditTextUsername.setFilters(
                    new InputFilter[]{new InputFilter.LengthFilter(MAX_FIELD_CHARACTERS)});
        }

        // Phone or unknown username types are typed with the phone keypad
        switch (LoginUsernameType.createFromString(
                ModuleManager.getInstance().getStringArgument("Login", "login_username_type"))) {

            case PHONE:
            case UNKNOWN:
                mEditTextUsername.setInputType(InputType.TYPE_CLASS_PHONE);
                break;

            // Other username types keep the input type declared in the layout.
            default:
                break;
        }

        ViewTreeObserver vto = mEditTextUsername.getViewTreeObserver();
        if (vto != null) {
            // On the first layout pass, the spinner dropdown is made as wide as the username
            // field. The listener then removes itself, so it runs once per setup.
            vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    if (mSpinner != null && mEditTextUsername != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mSpinner.setDropDownWidth(mEditTextUsername.getWidth());
                            mEditTextUsername.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            mEditTextUsername.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
        }

        mEditTextPassword = (EditText) mActivity.findViewById(R.id.et_login_password);
        if (MAX_FIELD_CHARACTERS > 0) {
            mEditTextPassword.setFilters(
                    new InputFilter[]{new InputFilter.LengthFilter(MAX_FIELD_CHARACTERS)});
        }
        mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // Pressing Done on the keyboard acts as a click on sign-in and then hides the
                // keyboard. Other editor actions return false, so the default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    consumed = true;
                    mButtonSignIn.performClick();

                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return consumed;
            }
        });

        // The username is filled only when it is remembered and non-empty, and it is cleared when
        // not remembered. A remembered but empty username leaves whatever text the field already
        // held.
        if (isLoginUsernameRemembered()) {
            String username = getUsername();
            if (username != null && !TextUtils.isEmpty(username)) {
                mEditTextUsername.setText(username);
            }
        } else {
            mEditTextUsername.setText("");
        }

        // The same rule applies to the password, so switching users does not keep the previous
        // user's password unless the new user has one remembered.
        if (isLoginPasswordRemembered()) {
            String password = getPassword();
            if (password != null && !TextUtils.isEmpty(password)) {
                mEditTextPassword.setText(password);
            }
        } else {
            mEditTextPassword.setText("");
        }
    }

    /**
     * Setup the remember me check
     **/
    private void setupRememberMe() {
        // The remember-password box is enabled only when the username is remembered. The
        // login-automatically box is enabled only when both are remembered, and otherwise the
        // selected user's auto flag is cleared too.
        CheckBox checkBoxUsername = (CheckBox) mActivity.findViewById(R.id.cb_remember_user);
        boolean rememberUser = isLoginUsernameRemembered();
        // Click listeners are used for both remember boxes, so the setChecked calls here and in
        // other handlers never trigger them.
        checkBoxUsername.setOnClickListener(onRememberUsername);
        checkBoxUsername.setChecked(rememberUser);

        CheckBox checkBoxPassword = (CheckBox) mActivity.findViewById(R.id.cb_remember_password);
        boolean rememberPassword = isLoginPasswordRemembered();
        checkBoxPassword.setOnClickListener(onRememberPassword);

        if (rememberUser) {
            checkBoxPassword.setEnabled(true);
            checkBoxPassword.setChecked(rememberPassword);
        } else {
            checkBoxPassword.setChecked(false);
            checkBoxPassword.setEnabled(false);
        }

        CheckBox checkLoginAutomatically =
                (CheckBox) mActivity.findViewById(R.id.cb_login_automatically);
        boolean loginAutomatically = isLoginAutomatically();

        if (rememberUser && rememberPassword) {
            checkLoginAutomatically.setEnabled(true);
            checkLoginAutomatically.setChecked(loginAutomatically);
        } else {
            checkLoginAutomatically.setEnabled(false);
            checkLoginAutomatically.setChecked(false);
            // Without both remembered values, the selected user's auto flag is cleared even if it
            // was stored as true. checkAutoLogin then sees it as false.
            cleanLoginAutomatically();
        }

        // A checked-change listener also fires on setChecked. On the first setup it is attached
        // after the initial setChecked, so that call does not write into the user. On later setups
        // the earlier listener is still attached and writes the value being set.
        checkLoginAutomatically.setOnCheckedChangeListener(onLoginAutomatically);
    }

    /**
     * Removes only the first stored user with this exact username, and only from the in-memory
     * list. An empty name or a null list is ignored.
     */
    private void removeUserFromStoredUsers(String user) {
        if (mStoredUsers != null && !TextUtils.isEmpty(user)) {
            for (ListIterator<OneNetUser> iterator = mStoredUsers.listIterator();
                    iterator.hasNext(); ) {
                OneNetUser storedUser = iterator.next();
                if (storedUser.getUsername().equals(user)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Setup listeners for this fragment.
     */
    private void setupListeners() {
        // setOnClickListener replaces the previous listener, so running this again through
        // resetUIData does not stack sign-in handlers.
        mButtonSignIn.setOnClickListener(signInClickListener);
    }

    //====================================================================================================
    // PRIVATE METHODS
    //====================================================================================================

    /**
     * Login PC client.
     */
    private void loginPCClient() {
        // Nothing is done until setupInputFields has found both fields.
        if (mEditTextUsername == null || mEditTextPassword == null) {
            return;
        }

        if (mTvRegisteringInfo != null) {
            setOneNetLoginTvInfoText(getString(R.string.onenet_login_connecting_to_server));
        }

        // Get provided username and password
        mUsername = mEditTextUsername.getText().toString();
        mPassword = mEditTextPassword.getText().toString();

        // With both fields filled, the splash page is shown and the credentials are saved.
        // saveCredentials runs before processCountryCodeUsername, so the stored username is the
        // one as typed and only the posted username is changed.
        if (!StringUtils.isNullOrEmpty(mUsername) && !StringUtils.isNullOrEmpty(mPassword)) {
            setOneNetLoginPage(OneNetLoginViewType.SPLASH);
            // Store credentials
            saveCredentials();

            mUsername = processCountryCodeUsername(mUsername);

            // Post Registration PCClient
            ((ContentActivity) mActivity).postLoginPCClient(mUsername, mPassword);

            // Subscribe registration PCClient event
            subscribeRegistrationEvent();
        } else {
            // Notify that credentials are empty
            String[] errorCodes = getResources().getStringArray(R.array.error_code_reg);
            // Empty credentials show the entry at index 2 of the registration error array as a
            // toast, and the form stays visible.
            if (errorCodes != null) {
                showMessageInToast(errorCodes[2]);
            }
        }
    }

    /**
     * Login from template
     *
     * @param sipIdentity the sip identity
     */
    public void loginFromTemplate(String sipIdentity) {
        // Defaults to reloading the config after a successful store.
        loginFromTemplate(sipIdentity, true);
    }

    /**
     * Login from template
     *
     * @param sipIdentity the sip identity
     */
    public void loginFromTemplate(String sipIdentity, boolean reloadConfig) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "loginFromTemplate");
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Parsing local template config xml");
        // The template is parsed again on every call, then its regex-tagged params are grouped and
        // sorted before values are assigned.
        mTemplateXmlLogin = new ArrayList<>();
        parseTemplateXml();
        extractRegexs();

        // Create hash map of new values
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Update local config with new credentials");
        HashMap<String, Bundle> mValues = new HashMap<>();
        String userAgent;
        // The user agent comes from the Login module arguments, chosen by whether the device is a
        // tablet.
        if (ControlManager.getInstance().isTablet()) {
            userAgent = ModuleManager.getInstance()
                    .getStringArgument("Login",
                            "onenet_login_pcclient_user_agent_tablet");
        } else {
            userAgent = ModuleManager.getInstance()
                    .getStringArgument("Login",
                            "onenet_login_pcclient_user_agent_phone");
        }

        // Values are given out by sorted position: the regex with the lowest position gets
        // sipIdentity, the next gets an empty string, and the third gets the user agent. For
        // template positions 5, 1 and 3, position 1 gets sipIdentity, 3 gets "" and 5 gets the
        // user agent.
        String[] data = {sipIdentity, "", userAgent};
        for (int i = 0; i < mOrderedRegexs.size(); i++) {

            // Find matching template entries
            ArrayList<ParamEntry> params = findParams(mOrderedRegexs.get(i).getRegex());

            // Include values only if there are matches
            if (params != null) {
                Bundle mNewValues = new Bundle();

                // Determine value for the matching entries
                mNewValues.putString("params", data[i]);

                // Determine if old value should be used or not
                mNewValues.putBoolean("overwrite", false);

                // Add values for the parameter
                mValues.put(params.get(0).getRegex(), mNewValues);
            }
        }

        // Update template values with the new ones
        swapXMLEntries(mValues);

        // Store new settings in the local config
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Storing new config.xml");
        boolean stored = storeXML();
        // The config is reloaded only when the XML was stored and a reload was asked for, and the
        // last login username and password are recorded first. If storing fails, the register
        // dialog is dismissed whatever reloadConfig says. If it was stored without a reload
        // request, nothing more happens.
        if (stored && reloadConfig) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Reload new localConfig");
            Preferences.setLastPCClientLoginUsername(mUsername);
            Preferences.setLastPCClientLoginPwd(mPassword);
            reloadLocalConfig(ConfigUtils.getConfigPath(mActivity));
        } else if (!stored) {
            dismissRegisterDialog();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error storing new local config");
        }
    }

    /**
     * Parses the template xml.
     */
    private void parseTemplateXml() {
        try {
            // When the asset cannot be read, the list is left empty. No regexs are then found, and
            // storeXML writes a document holding only the root element.
            InputStream in = mActivity.getAssets().open(TEMPLATE_XML_NAME);
            mTemplateXmlLogin = new XmlParser().readXmlLogin(in);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
                    "Could not process default file: " + e.getMessage());
            mTemplateXmlLogin = new ArrayList<>();
        }
    }

    /**
     * Groups every regex-tagged param of every characteristic by its regex string. Each group
     * keeps the params in the order they were met.
     */
    private void extractRegexs() {
        ArrayList<ParamEntry> params = new ArrayList<>();

        // search regex in all provisioning characteristics
        for (CharacteristicEntry characteristic : mTemplateXmlLogin) {
            for (ParamEntry param : characteristic.extractRegexParameters()) {
                // An existing group is extended in place; putting the same list back under its key
                // changes nothing.
                if (mUnorderedRegexs.containsKey(param.getRegex())) {
                    ArrayList<ParamEntry> storedParams = mUnorderedRegexs.get(param.getRegex());
                    storedParams.add(param);
                    mUnorderedRegexs.put(param.getRegex(), storedParams);
                } else {
                    ArrayList<ParamEntry> storedParams = new ArrayList<>();
                    storedParams.add(param);
                    mUnorderedRegexs.put(param.getRegex(), storedParams);
                }
            }
        }
        // Sorting happens only when at least one regex was found. Otherwise mOrderedRegexs keeps
        // its current content.
        if (mUnorderedRegexs.size() != 0) {
            sortRegexs();
        }
    }

    private void sortRegexs() {
        ArrayList<ParamEntry> unSortedParams = new ArrayList<>();
        // Only the first param of each group takes part in the sort. The starting order follows
        // HashMap iteration and is therefore not fixed.
        for (Map.Entry<String, ArrayList<ParamEntry>> entry : mUnorderedRegexs.entrySet()) {
            ArrayList<ParamEntry> value = entry.getValue();
            unSortedParams.add(value.get(0));
        }
        ParamEntry nextEntry = null;
        int entryId = 0;
        ArrayList<ParamEntry> sortedParams = new ArrayList<>();
        // A selection sort done in two passes per element. One pass takes index 0 as the
        // candidate, the next scans the rest for a lower position, then moves that entry to the
        // sorted list. Positions [4, 2, 7] come out as 2, then 4, then 7. Because the comparison
        // is strict, an earlier entry wins a tie.
        while (unSortedParams.size() != 0) {
            if (nextEntry == null) {
                nextEntry = unSortedParams.get(0);
                entryId = 0;
            } else {
                for (int i = 1; i < unSortedParams.size(); i++) {
                    ParamEntry tempEntry = unSortedParams.get(i);
                    if (nextEntry.getPosition() > tempEntry.getPosition()) {
                        nextEntry = tempEntry;
                        entryId = i;
                    }
                }
                sortedParams.add(nextEntry);
                unSortedParams.remove(entryId);
                nextEntry = null;
                entryId = 0;
            }
        }
        mOrderedRegexs = sortedParams;
    }

    /**
     * Swap xml entries.
     *
     * @param mValues
     *            the values
     */
    private void swapXMLEntries(HashMap<String, Bundle> mValues) {
        // Every characteristic receives the whole value map and decides which of its params each
        // key applies to.
        for (CharacteristicEntry characteristic : mTemplateXmlLogin) {
            characteristic.swapEntry(mValues);
        }
    }

    /**
     * Find params.
     *
     * @param text
     *            the regex to look up
     * @return the array list of ParamEntry
     */
    private ArrayList<ParamEntry> findParams(String text) {
        // A linear scan with equalsIgnoreCase rather than a map lookup, so regexs differing only
        // in case still match. The first match in HashMap iteration order is returned, and null
        // when none matches.
        for (Map.Entry<String, ArrayList<ParamEntry>> entry : mUnorderedRegexs.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(text)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Store xml.
     *
     * @return true, if successful
     */
    private boolean storeXML() {
        XmlSerializer serializer;
        serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        boolean result = true;

        try {
            serializer.setOutput(writer);
            // Indented output is switched on through the XmlPull indent-output feature name.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
                    true);
            serializer.startDocument(null, null);

            // The root wap-provisioningdoc element carries version 1.1, and each characteristic
            // writes its own subtree inside it.
            serializer.startTag("", "wap-provisioningdoc");
            serializer.attribute("", "version", "1.1");

            for (CharacteristicEntry characteristic : mTemplateXmlLogin) {
                characteristic.printXML(serializer);
            }

            serializer.endTag("", "wap-provisioningdoc");
            serializer.endDocument();
            // Saving happens inside the try, so a failure either while serializing or while
            // writing the config makes the method return false.
            ConfigUtils.saveConfig(mActivity, writer.toString());
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error storing new local config: " + e.toString());
            result = false;
        }
        return result;
    }

    /**
     * Save the credentials
     */
    private void saveCredentials() {
        ReportManagerAPI.debug(TAG, "creating jsonarry with stored users to save");
        // swapUser runs first. When the typed username differs from the selected user, a new user
        // built from the checkbox states is saved instead, and the old user loses its selected
        // flag.
        mSelectedOneNetUser = swapUser();
        JSONArray jsonArray = new JSONArray();
        if (mStoredUsers != null && !mStoredUsers.isEmpty()) {
            for (OneNetUser user : mStoredUsers) {
                // Other remembered users are written as they are, and the selected user is
                // appended last with the typed credentials. For stored [A selected, B] and a newly
                // typed C with remember-user checked, A is written unselected, then B, then C
                // selected.
                if (user.isUsernameRemembered() && !user.equals(mSelectedOneNetUser)) {
                    JSONObject obj = user.toJSONObject();
                    if (obj != null) {
                        ReportManagerAPI.debug(TAG, "store user: " + user.getUsername());
                        jsonArray.put(obj);
                    }
                }
            }
            if (mSelectedOneNetUser != null) {
                ReportManagerAPI.debug(TAG, "selected user has the username remembered: " + mSelectedOneNetUser.isUsernameRemembered());
                if (mSelectedOneNetUser.isUsernameRemembered()) {
                    // The password is written into the user only when it is remembered. Otherwise
                    // the user keeps whatever password it already had.
                    mSelectedOneNetUser.setUsername(mUsername);
                    if (mSelectedOneNetUser.isPasswordRemembered()) {
                        mSelectedOneNetUser.setPassword(mPassword);
                    }

                    ReportManagerAPI.debug(TAG, "store selected user");
                    mSelectedOneNetUser.setSelected(true);
                    jsonArray.put(mSelectedOneNetUser.toJSONObject());
                }
            }
        } else if (mSelectedOneNetUser != null) {
            ReportManagerAPI.debug(TAG, "no stored users, check if he need to store the first");
            ReportManagerAPI.debug(TAG, "selected user has the username remembered: " + mSelectedOneNetUser.isUsernameRemembered());
            if (mSelectedOneNetUser.isUsernameRemembered()) {
                mSelectedOneNetUser.setUsername(mUsername);
                if (mSelectedOneNetUser.isPasswordRemembered()) {
                    mSelectedOneNetUser.setPassword(mPassword);
                }

                ReportManagerAPI.debug(TAG, "store selected user");
                mSelectedOneNetUser.setSelected(true);
                jsonArray.put(mSelectedOneNetUser.toJSONObject());
            }
        }
        // A selected user that does not remember its username is left out of the array, so saving
        // removes it from storage.
        String jsonString = jsonArray.toString();
        Preferences.putStoredOneNetUsers(jsonString);
        ReportManagerAPI.debug(TAG, "stored users: " + jsonArray.length());
        // Reloading gives mStoredUsers new objects parsed from the JSON. mSelectedOneNetUser keeps
        // pointing at the object that was edited, not at one in the reloaded list.
        mStoredUsers = loadStoredUsers();
        if (mSpinner != null) {
            updateSpinner();
        }
    }

    private OneNetUser swapUser() {
        // Compares the typed username with the selected user's username. On the same username the
        // selected user is returned unchanged.
        if (!mUsername.equals(mSelectedOneNetUser.getUsername())) {
            ReportManagerAPI.debug(TAG, "Diferent username swaping users: "
                    + mUsername + " oldUsername: " + mSelectedOneNetUser.getUsername());
            ReportManagerAPI.debug(TAG, "remove the selected state from the old selected user");
            mSelectedOneNetUser.setSelected(false);

            CheckBox checkLoginAutomatically =
                    (CheckBox) mActivity.findViewById(R.id.cb_login_automatically);
            CheckBox checkUsernameAutomatically =
                    (CheckBox) mActivity.findViewById(R.id.cb_remember_user);
            CheckBox checkPasswordAutomatically =
                    (CheckBox) mActivity.findViewById(R.id.cb_remember_password);

            // The new user starts with empty strings and takes the states of the remember-user,
            // remember-password and login-automatically boxes. saveCredentials then fills in the
            // username and password when they are remembered.
            mSelectedOneNetUser =
                    new OneNetUser("", "", checkUsernameAutomatically.isChecked(),
                            checkPasswordAutomatically.isChecked(),
                            checkLoginAutomatically.isChecked(), true);
        } else {
            ReportManagerAPI.debug(TAG, "same user, returning...");
        }

        return mSelectedOneNetUser;
    }

    /**
     * Gets the mUsername.
     *
     * @return the mUsername
     */
    public String getmUsername() {
        return mUsername;
    }

    /**
     * Sets the mUsername.
     *
     * @param mUsername
     *            the new mUsername
     */
    public void setmUsername(String mUsername) {
        // Writes the inherited username field that loginPCClient fills and loginFromTemplate
        // stores as the last login username.
        this.mUsername = mUsername;
    }

    /**
     * Gets the mPassword.
     *
     * @return the mPassword
     */
    public String getmPassword() {
        return mPassword;
    }

    /**
     * Sets the mPassword.
     *
     * @param mPassword
     *            the new mPassword
     */
    public void setmPassword(String mPassword) {
        // Writes the inherited password field that loginFromTemplate stores as the last login
        // password.
        this.mPassword = mPassword;
    }

    @Override
    protected void finishLoginFailed() {
        // Does nothing once detached. Otherwise it runs on the UI thread through runOnUiThread,
        // because it switches flipper pages.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Returning to the form and dropping the registration subscription lets the
                    // user sign in again.
                    setOneNetLoginPage(OneNetLoginViewType.FORM);
                    unsubscribeRegistrationEvent();
                }
            });
        }
    }

    //====================================================================================================
    // PUBLIC METHODS
    //====================================================================================================

    /**
     * Set if should show the splash screen or the login form.
     *
     * @param type
     *            the type {@link OneNetLoginViewType}
     */
    public void setOneNetLoginPage(OneNetLoginViewType type) {
        // Nothing is done until setupComponents has found the flipper. Both lookups below index
        // the enum values by the displayed child, so the flipper must have only these two
        // children.
        if (mViewFlipper == null) {
            return;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set login page mode to: " + type.toString()
                + " current type is: " + OneNetLoginViewType.values()[mViewFlipper.getDisplayedChild()]);

        switch (type) {
            case FORM:
                // The page is switched only when it differs from the one showing, so asking for
                // the current page does not restart animations.
                if (OneNetLoginViewType.values()[mViewFlipper.getDisplayedChild()].ordinal() != OneNetLoginViewType.FORM.ordinal()) {
                    mViewFlipper.setDisplayedChild(OneNetLoginViewType.FORM.ordinal());
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "view set with success to FORM");
                    // Clearing the animation removes the kept end transform of the logo, so the
                    // next SPLASH starts from its layout position.
                    mLlRegisteringScreenLogo.clearAnimation();
                }
                break;
            case SPLASH:
                if (OneNetLoginViewType.values()[mViewFlipper.getDisplayedChild()].ordinal() != OneNetLoginViewType.SPLASH.ordinal()) {
                    mViewFlipper.setDisplayedChild(OneNetLoginViewType.SPLASH.ordinal());
                    // Switching to SPLASH starts the 300 ms logo animation.
                    animateLogoToCenter(true);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "view set with success to SPLASH");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Animate logo to center.
     *
     * @param animated
     *            animated.
     */
    private void animateLogoToCenter(final boolean animated) {
        // The logo view is looked up again on each call, and the animation waits for the next
        // layout pass so its position and size are known.
        mLlRegisteringScreenLogo =
                (LinearLayout) getView().findViewById(R.id.ll_registering_animation);

        ViewTreeObserver vtObs = mLlRegisteringScreenLogo.getViewTreeObserver();
        vtObs.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so each call animates only once.
                Utils.removeOnGlobalLayoutListener(
                        mLlRegisteringScreenLogo.getViewTreeObserver(), this);
                final int duration;
                if (animated) {
                    // 300 ms when animated. Zero makes the logo jump straight to its end state, as
                    // used after rotation.
                    duration = 300;
                } else {
                    duration = 0;
                }

                int[] screenDim = Utils.getDisplayDimensions(mActivity);

                AnimationSet animeSet = new AnimationSet(true);

                // Scale
                Animation scaleAnimation =
                        new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(duration);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setInterpolator(new DecelerateInterpolator(1.0f));

                // Top to middle of the screen
                Animation translateAnimation =
                        new TranslateAnimation(mLlRegisteringScreenLogo.getLeft(),
                                mLlRegisteringScreenLogo.getLeft(), mLlRegisteringScreenLogo.getTop(),
                                screenDim[1] / 2 - mLlRegisteringScreenLogo.getHeight());
                translateAnimation.setDuration(duration);
                translateAnimation.setFillAfter(true);
                translateAnimation.setInterpolator(new DecelerateInterpolator(1.0f));

                animeSet.addAnimation(scaleAnimation);
                animeSet.addAnimation(translateAnimation);
                // setFillAfter keeps the scaled and moved state after the animation ends, until
                // setOneNetLoginPage clears it when going back to FORM.
                animeSet.setFillAfter(true);
                animeSet.setDuration(duration);

                mLlRegisteringScreenLogo.startAnimation(animeSet);

            }
        });
    }

    /**
     * Sets the splash screen info text.
     *
     * @param text
     *            the new registering info text
     */
    public void setOneNetLoginTvInfoText(String text) {
        // Ignored when the registering info view is missing from the layout.
        if (mTvRegisteringInfo != null) {
            mTvRegisteringInfo.setText(text);
        }
    }

    /**
     * Sets the digest completed.
     *
     * @param completed
     *            the new digest completed
     */
    public void setDigestCompleted(boolean completed) {
        // Read by onResume together with the sign-in flag.
        this.postDigestExecuted = completed;
    }

    /**
     * Sets the login completed.
     *
     * @param completed
     *            the new login completed
     */
    public void setLoginPCCompleted(boolean completed) {
        // Sets signInPressed, which onResume needs along with the post-digest flag before it calls
        // finishLoginSuccess.
        this.signInPressed = completed;
    }

    public void showOneNetUsersDialog() {
        // Lists only users with a remembered, non-empty username. When none qualifies, or nothing
        // is stored, no dialog is shown.
        if (mStoredUsers != null && !mStoredUsers.isEmpty()) {
            boolean usersAdded = false;
            DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_SHARE_RESIZE,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("File size allowed")
                    .title(getString(R.string.login_stored_users))
                    .showNotAskAgain(false)
                    .setDialogOnBotton(true)
                    .setDialogFitWidth(true);
            for (final OneNetUser user : mStoredUsers) {
                if (user.isUsernameRemembered() && !TextUtils.isEmpty(
                        user.getUsername())) {
                    usersAdded = true;
                    // Each item closes the dialog, clears the old selected flag, makes this user
                    // the selected one and rebuilds the fields and checkboxes from it.
                    builder.addItem(user.getUsername(), "", -1,
                            new ICustomDialogAction() {

                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    ReportManagerAPI.debug(TAG, "replacing selected user: " + mSelectedOneNetUser.getUsername());
                                    mSelectedOneNetUser.setSelected(false);

                                    ReportManagerAPI.debug(TAG, "new selected user: " + user.getUsername());
                                    mSelectedOneNetUser = user;
                                    resetUIData();
                                }
                            });
                }
            }

            if (usersAdded) {
                ReportManagerAPI.debug(TAG, "users added, showing dialog...");
                DialogParams params = builder.build();
                DialogManager.createDialog(params);
            } else {
                ReportManagerAPI.debug(TAG, "no users remembered, returning...");
            }
        }
    }

    /**
     * Rebuilds the flipper, fields, checkboxes and sign-in listener from the current selected
     * user. The spinner entries are not reloaded here.
     */
    private void resetUIData() {
        ReportManagerAPI.debug(TAG, "reseting UI data based on selected OneNet user");
        setupComponents();
        setupListeners();
    }

    /**
     * Runs after the click has toggled the box, so isChecked is the new state.
     */
    private View.OnClickListener onRememberUsername = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CheckBox checkLoginAutomatically =
                    (CheckBox) mActivity.findViewById(R.id.cb_login_automatically);
            final CheckBox checkUsernameAutomatically =
                    (CheckBox) mActivity.findViewById(R.id.cb_remember_user);
            final CheckBox checkPasswordAutomatically =
                    (CheckBox) mActivity.findViewById(R.id.cb_remember_password);
            final boolean isChecked = checkUsernameAutomatically.isChecked();

            // Unchecking for a user that LoginUtils reports as stored needs confirmation. Remove
            // erases the user through LoginUtils and from the in-memory list, clears all three
            // flags and both credentials, and disables the dependent boxes. Cancel or back checks
            // the box again.
            if (!isChecked && LoginUtils.isUserStored(mEditTextUsername.getText().toString())) {
                DialogParams params = new DialogParams.Builder(
                        DialogParams.CustomDialogType.DIALOG_BUTTONS,
                        DialogParams.PriorityLevel.PRIORITY_HIGH)
                        .dialogId("dialog_fragment_remove_remember_password")
                        .title(getActivity().getString(
                                R.string.login_forget_username_title))
                        .message(getActivity().getString(
                                R.string.login_forget_username_message))
                        .persistent(false)
                        .addButton(
                                getActivity().getString(R.string.cd_remove),
                                CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        LoginUtils.removeUser(mEditTextUsername.getText().toString());
                                        removeUserFromStoredUsers(mEditTextUsername.getText().toString());
                                        setLoginToRememberUsername(false);
                                        setLoginToRememberPassword(false);
                                        setLoginAutomatically(false);
                                        cleanUserUsername();
                                        cleanUserPassword();
                                        cleanLoginAutomatically();
                                        checkUsernameAutomatically.setChecked(false);
                                        checkPasswordAutomatically.setChecked(false);
                                        checkPasswordAutomatically.setEnabled(false);
                                        checkLoginAutomatically.setChecked(false);
                                        checkLoginAutomatically.setEnabled(false);
                                        // The spinner is reloaded from Preferences, so it shows
                                        // whatever the stored list holds after the removal.
                                        updateSpinner();
                                    }
                                })
                        .addButton(getActivity().getString(R.string.dialog_cancel),
                                CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        setLoginToRememberUsername(true);
                                        checkUsernameAutomatically.setChecked(true);
                                        checkPasswordAutomatically.setEnabled(true);
                                    }
                                }).setCancelAction(
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        setLoginToRememberUsername(true);
                                        checkUsernameAutomatically.setChecked(true);
                                        checkPasswordAutomatically.setEnabled(true);
                                    }
                                })
                        .build();
                DialogManager.createDialog(params);
            } else {
                // Without a stored user, the change is applied directly. Unchecking also drops the
                // remembered password and the credentials held in the selected user.
                setLoginToRememberUsername(isChecked);
                if (isChecked) {
                    checkPasswordAutomatically.setEnabled(true);
                } else {
                    setLoginToRememberPassword(false);
                    cleanUserUsername();
                    cleanUserPassword();
                    checkPasswordAutomatically.setChecked(false);
                    checkPasswordAutomatically.setEnabled(false);
                }

                // The login-automatically box is enabled only while both username and password are
                // remembered. Otherwise the auto flag is cleared and the box is unchecked.
                if (isChecked && isLoginPasswordRemembered()) {
                    checkLoginAutomatically.setEnabled(true);
                } else {
                    cleanLoginAutomatically();
                    checkLoginAutomatically.setChecked(false);
                    checkLoginAutomatically.setEnabled(false);
                }
            }
        }
    };

    private View.OnClickListener onRememberPassword = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CheckBox checkLoginAutomatically =
                    (CheckBox) mActivity.findViewById(R.id.cb_login_automatically);
            final CheckBox checkPasswordAutomatically =
                    (CheckBox) mActivity.findViewById(R.id.cb_remember_password);
            // As with the username box, this is the state after the click has toggled it.
            final boolean isChecked = checkPasswordAutomatically.isChecked();
            // Unchecking for a stored user needs confirmation. Remove erases the stored password
            // through LoginUtils and clears the password and auto-login state. Cancel or back
            // checks the box again and re-enables auto-login.
            if (!isChecked && LoginUtils.isUserStored(mEditTextUsername.getText().toString())) {
                DialogParams params = new DialogParams.Builder(
                        DialogParams.CustomDialogType.DIALOG_BUTTONS,
                        DialogParams.PriorityLevel.PRIORITY_HIGH)
                        .dialogId("dialog_fragment_remove_remember_password")
                        .title(getActivity().getString(
                                R.string.login_forget_password_title))
                        .message(getActivity().getString(
                                R.string.login_forget_password_message))
                        .persistent(false)
                        .addButton(getActivity().getString(R.string.cd_remove),
                                CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        LoginUtils.removePassword(mEditTextUsername.getText().toString());
                                        setLoginToRememberPassword(false);
                                        cleanUserPassword();
                                        cleanLoginAutomatically();
                                        checkLoginAutomatically.setChecked(false);
                                        checkLoginAutomatically.setEnabled(false);
                                        updateSpinner();
                                    }
                                })
                        .addButton(getActivity().getString(R.string.dialog_cancel),
                                CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        setLoginToRememberPassword(true);
                                        checkPasswordAutomatically.setChecked(true);
                                        checkLoginAutomatically.setEnabled(true);
                                    }
                                }).setCancelAction(
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        setLoginToRememberPassword(true);
                                        checkPasswordAutomatically.setChecked(true);
                                        checkLoginAutomatically.setEnabled(true);
                                    }
                                })
                        .build();
                DialogManager.createDialog(params);
            } else {
                // Without a stored user, the flag is applied directly. Unchecking, or checking
                // while the username is not remembered, clears the password and the auto-login
                // state.
                setLoginToRememberPassword(isChecked);
                if (isChecked && isLoginUsernameRemembered()) {
                    checkLoginAutomatically.setEnabled(true);
                } else {
                    cleanUserPassword();
                    cleanLoginAutomatically();
                    checkLoginAutomatically.setChecked(false);
                    checkLoginAutomatically.setEnabled(false);
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener onLoginAutomatically = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Also fires when other handlers call setChecked on the box, so unchecking it there
            // clears the flag in the selected user too.
            setLoginAutomatically(isChecked);
        }
    };

    /* Click listener for the sign in button.  */
    private View.OnClickListener signInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The keyboard is hidden before the login starts. The same click path is used by the
            // Done key and by checkAutoLogin.
            KeyboardUtils.hideSoftKeyboard(mActivity, R.id.loginScrollView);
            loginPCClient();
        }
    };
}
