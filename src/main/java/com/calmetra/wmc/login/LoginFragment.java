/*
 * Base class for login screens that ties session registration events to the login outcome.
 * onActivityCreated resets the login flags and, when the Login module enables phone number
 * internationalization, loads a map from ISO country code to calling code out of an asset and
 * works out the device's country prefix from the SIM or the network. Subclasses subscribe through
 * subscribeRegistrationEvent; onEventRegistration finishes the login on REG_STATE_REGISTERED,
 * ignores idle, and sends every other state to error handling, which shows a toast, calls the
 * subclass's finishLoginFailed and removes the config file. On success, the list given to
 * setOneNetNumbersList is split into OneNet (ACLI) numbers and queue numbers for the call
 * managers, the credentials are stored and the home activity starts. Because onPause drops the
 * callback but keeps mSessionEventSubscrived set, onResume can subscribe again.
 */
package com.calmetra.wmc.login;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.CallsQueueManager;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.QueuePhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ActivityUtils;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import pt.vodafone.ephoneonenet.R;

/**
 * Implements the session registration listener that drives the login result, and the service
 * manager init callback, which only logs.
 */
public abstract class LoginFragment extends BaseFragment implements SessionAPI.EventRegistrationCallback, ServiceManagerAPI.InitCallback
{
    // LOG TAG
    private static final String TAG = "LoginFragment";
    // MAX CHARACTERS ALLOWED IN USERNAME OR PASSWORD FIELD
    protected final int MAX_FIELD_CHARACTERS = ModuleManager.getInstance().getIntArgument("Login", "max_field_characters");
    // ACTUAL VIEW
    protected View mView;
    // IS THE POST TO LOGIN EXECUTED
    protected boolean postDigestExecuted;
    // IS SIGN IN PRESSED MUTEX
    protected boolean signInPressed;
    // USERNAME AND PASSWORD FIELD CHANGED BY THE USER
    protected String mUsername;
    /**
     * Stored in preferences on success together with mUsername; mUsername is also compared with
     * the last stored ACLI username to decide whether the ACLI selection is kept.
     */
    protected String mPassword;
    // AND ACTIVITY
    protected FragmentActivity mActivity;
    // COUNTRY CODE TO USE
    protected String mCountryCode;
    // SIMCOUNTRYISO/COUNTRYCODES MAP
    protected HashMap<String, String> mISOCountyCodes;
    // SESSION REGISTRATION CALLBACK SUBSCRIVED BOOL
    protected boolean mSessionEventSubscrived;
    // ONENET NUMBERS LIST
    protected ArrayList<OneNetPhoneNumber> mOneNetNumbersList;

    /**
     * Login username kinds parsed from a configuration string.
     */
    protected enum LoginUsernameType
    {
        UNKNOWN,
        PHONE,
        TEXT;

        /**
         * Matching ignores case and anything unrecognised gives UNKNOWN, so "phone" gives PHONE,
         * while "email" or null give UNKNOWN.
         */
        public static LoginUsernameType createFromString(String loginUsername)
        {
            if (loginUsername != null)
            {
                if (loginUsername.equalsIgnoreCase("PHONE"))
                {
                    return PHONE;
                } else if (loginUsername.equalsIgnoreCase("TEXT"))
                {
                    return TEXT;
                } else
                {
                    return UNKNOWN;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Returning early leaves the flags and mCountryCode as they are, so no country prefix is
        // set up.
        mActivity = getActivity();
        if (mActivity == null)
        {
            return;
        }

        mView = getView();
        if (mView == null)
        {
            return;
        }

        // On API 18 and lower, SMS interception is turned off for the duration of the login, and
        // finishLoginSuccess turns it back on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "not kitkat, disable sms interception...");
            Preferences.setSmsInterceptActive(false);
        }

        signInPressed = false;
        postDigestExecuted = false;
        // An empty code makes processCountryCodeUsername return usernames unchanged, which is the
        // behaviour when internationalization is disabled.
        mCountryCode = "";
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Login", "internationalize_phone_number"))
        {
            mISOCountyCodes = loadISOCountryCodes("countrycodes/callingCodes.json");
            // Can be empty or null when no telephony ISO is found or the ISO is not in the map;
            // processCountryCodeUsername treats both as "no prefix" through TextUtils.isEmpty.
            mCountryCode = getCountryCode();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // onPause unsubscribes without clearing the flag, so a subscription made before the pause
        // is restored here.
        if (mSessionEventSubscrived)
        {
            subscribeRegistrationEvent();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause()
    {
        super.onPause();
        SessionAPI.unsubscribeRegistrationEvent(this);
    }

    /**
     * Called on credential, network, server and unrecognised registration errors, after the toast
     * and before the config file is removed.
     */
    protected abstract void finishLoginFailed();

    /**
     * Subscribes session registration event
     */
    protected void subscribeRegistrationEvent()
    {
        SessionAPI.subscribeRegistrationEvent(this);
        // The flag records that the fragment should be listening, which onResume relies on after a
        // pause.
        mSessionEventSubscrived = true;
    }

    /**
     * Unsubscribe session registration event
     */
    protected void unsubscribeRegistrationEvent()
    {
        SessionAPI.unsubscribeRegistrationEvent(this);
        // Clearing the flag stops onResume from subscribing again.
        mSessionEventSubscrived = false;
    }

    /**
     * Handles the registration session event returned by the API
     *
     * @param sessionState             The session registration state
     * @param sessionRegistrationError The session registration error received
     * @param reasonCause              The session registration reason cause received (optional)
     */
    @Override
    public void onEventRegistration(Session.SessionState sessionState,
                                    Session.SessionRegistrationError sessionRegistrationError,
                                    int reasonCause)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "COMLib SessionState: " + sessionState.toString());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "COMLib SessionRegistrationError: " + sessionRegistrationError.toString());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "COMLib ReasonCause: " + reasonCause);

        // Events can arrive after the fragment is detached; handling them needs resources and the
        // activity, so they are dropped here.
        if (getActivity() == null || !isAdded())
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "impossible to handle error, the fragment is not added or has a null activity...");
            return;
        }

        switch (sessionState)
        {
            case REG_STATE_REGISTERED:
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "COMLib initialized: " + sessionState.toString());
                finishLoginSuccess();
                break;
            // Idle causes no toast and no finish call, so the login stays pending.
            case REG_STATE_IDLE:
                break;

            default:
                // Every state other than registered or idle is treated as a possible error; the
                // error value decides whether anything happens.
                handleSessionRegistrationError(sessionRegistrationError, reasonCause);
                break;
        }
    }

    /**
     * Order matters: the number lists are built before the ACLI username is stored, so
     * buildOneNetPhoneNumbers compares mUsername with the previous login's username, not the
     * current one.
     */
    protected void finishLoginSuccess()
    {
        // WE ARE LOGGED. NOTIFY USER AND START ACTIVITY HOME!
        showMessageInToast(mActivity.getString(R.string.login_server_authentication_succeed));
        // Closes the dialog that was shown while registering before the home screen opens.
        dismissRegisterDialog();

        // ADD ONE NET NUMBERS TO THE CALLS MANAGER
        CallsManager.getInstance().setOneNetNumbers(buildOneNetPhoneNumbers());

        // ADD QUEUE NUMBERS TO THE CALLS QUEUE MANAGER
        CallsQueueManager.getInstance().setCallQueueMonitorNumbers(buildQueuePhoneNumbers());

        // STORE LAST LOGIN USERNAME FOR PC CLIENT ACLIS FEATURE
        Preferences.setLastPCClientAclisLoginUsername(mUsername);
        // STORE LAST LOGIN USERNAME FOR PC CLIENT FEATURE
        Preferences.setLastPCClientLoginUsername(mUsername);
        // STORE LAST LOGIN PASSWORD FOR PC CLIENT FEATURE
        Preferences.setLastPCClientLoginPwd(mPassword);

        // Turns SMS interception back on after onActivityCreated turned it off on API 18 and
        // lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "not kitkat, enable sms interception...");
            Preferences.setSmsInterceptActive(true);
        }

        Intent nextActivityIntent = IntentCreator.Base.createHomeIntent(mActivity);
        ActivityUtils.startNextActivity(mActivity, nextActivityIntent, true, true);
        // Closes any registration error dialog that is still open once the home activity is on its
        // way.
        DialogManager.dismissDialog("COMLib initialization error");
    }

    /**
     * Returns null when no list was set. It keeps only ONENETPHONENUMBER entries and sets selected
     * on the originals before copying them. The stored selection is kept only if the last ACLI
     * username equals mUsername. With no kept selection, every entry starting with "PC" is
     * selected and written to preferences in turn, so for "PC1", "PC2", "123" both PC entries are
     * selected and "PC2" ends up stored. Selection is only ever set to true here, never cleared.
     */
    private ArrayList<OneNetPhoneNumber> buildOneNetPhoneNumbers()
    {
        ArrayList<OneNetPhoneNumber> oneNetList = null;

        if (mOneNetNumbersList != null)
        {
            // RETRIEVE THE SELECTED ACLIS FROM THE PREFERENCES
            String selectedAclis = Preferences.getSelectedAclis();
            // RETRIEVE THE LAST PC CLIENT LOGIN USERNAME TO COMPARE WITH CURRENT
            // IF DIFFERENT CLEAR STORED ACLIS
            String lastLoginUsername = Preferences.getLastPCClientAclisLoginUsername();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "last pcclient login username: " + lastLoginUsername + " actual username: " + mUsername);
            if (!TextUtils.isEmpty(lastLoginUsername))
            {
                // IF USERNAMES ARE DIFFERENT CLEARS ACLI SELECTION!
                if (!lastLoginUsername.equals(mUsername))
                {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "diferent usernames reseting aclis...");
                    // Dropping the selection leads to the "PC" default in the loop below.
                    selectedAclis = null;
                } else
                {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "same usernames...");
                }
            } else
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "null last pcclient login reseting aclis...");
                selectedAclis = null;
            }

            // BUILD LISTS
            oneNetList = new ArrayList<>(mOneNetNumbersList.size());
            // BUILD ONENET/ACLI LIST AND UPDATE ALL INFORMATION FROM PREFERENCES
            for (OneNetPhoneNumber oneNetNumber : mOneNetNumbersList)
            {
                if (oneNetNumber.getPhoneNumberType() == PhoneNumber.PhoneNumberType.ONENETPHONENUMBER)
                {
                    // With a kept selection, only the entry whose value matches it exactly is
                    // marked; the others keep whatever selected state they already have.
                    if (!TextUtils.isEmpty(selectedAclis))
                    {
                        if (oneNetNumber.getValue().equals(selectedAclis))
                        {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "same aclis found set selected: " + oneNetNumber.getValue());
                            oneNetNumber.setSelected(true);
                        }
                    } else if (oneNetNumber.getValue().startsWith("PC"))
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "NULL or empty stored aclis, setting default value: " + oneNetNumber.getValue());
                        oneNetNumber.setSelected(true);
                        Preferences.setSelectedAclis(oneNetNumber.getValue());
                    }
                    oneNetList.add(new OneNetPhoneNumber(oneNetNumber.getValue(),
                                                         oneNetNumber.getFac(),
                                                         oneNetNumber.getGroupName(),
                                                         oneNetNumber.isSelected(),
                                                         oneNetNumber.getOneNetType()));
                }
            }
        }

        return oneNetList;
    }

    /**
     * Returns null when no list was set; otherwise copies only the QUEUENUMBER entries of the same
     * list, with their existing selected state.
     */
    private ArrayList<QueuePhoneNumber> buildQueuePhoneNumbers()
    {
        ArrayList<QueuePhoneNumber> queueList = null;

        if (mOneNetNumbersList != null)
        {
            queueList = new ArrayList<>(mOneNetNumbersList.size());
            for (OneNetPhoneNumber oneNetNumber : mOneNetNumbersList)
            {
                if (oneNetNumber.getPhoneNumberType() == PhoneNumber.PhoneNumberType.QUEUENUMBER)
                {
                    queueList.add(new QueuePhoneNumber(oneNetNumber.getValue(),
                                                       oneNetNumber.getFac(),
                                                       oneNetNumber.getGroupName(),
                                                       oneNetNumber.isSelected()));
                }
            }
        }

        return queueList;
    }

    /**
     * Handles the commlib initialized error
     *
     * @param sessionError     The error to process
     * @param sessionReasonCode The reason to process
     */
    private void handleSessionRegistrationError(Session.SessionRegistrationError sessionError,
                                                int sessionReasonCode)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sessionError: " + sessionError);
        // The error messages are picked by fixed index, so this array must have at least 12
        // entries for the default branch.
        String[] errorCodes = getResources().getStringArray(R.array.error_code_reg);

        switch (sessionError)
        {

            // These errors show no toast and do not fail the login, so the fragment keeps waiting
            // for a later registration event.
            case REG_ERROR_NONE:
            case REG_ERROR_PENDING_UNREGISTER:
            case REG_ERROR_ALREADY_REGISTERING:
            case REG_ERROR_FEATURE_CHANGED:
            case REG_ERROR_OTHER:
            case REG_ERROR_CONFIGURATION:
            case REG_ERROR_DNS:
                break;
            // Each failing branch does the same three steps and differs only in the message index:
            // 2 for credentials, 3 for network, 4 for server, 11 for anything else.
            case REG_ERROR_CREDENTIALS:
                showMessageInToast(errorCodes[2]);
                finishLoginFailed();
                ConfigUtils.removeConfigFile(mActivity);
                break;
            case REG_ERROR_NETWORK:
                showMessageInToast(errorCodes[3]);
                finishLoginFailed();
                ConfigUtils.removeConfigFile(mActivity);
                break;
            case REG_ERROR_SERVER:
                showMessageInToast(errorCodes[4]);
                finishLoginFailed();
                ConfigUtils.removeConfigFile(mActivity);
                break;

            default:
                showMessageInToast(errorCodes[11]);
                finishLoginFailed();
                ConfigUtils.removeConfigFile(mActivity);
                break;
        }
    }

    /**
     * Returns the reasonCode message
     *
     * @param sessionReason The default reason, returned for unknown codes
     * @param sessionReasonCode The sessionReasonCode received
     * @return The reason message
     */
    private String getErrorCredentialsString(String sessionReason, int sessionReasonCode)
    {
        // Reason codes -3 to 7 map to indices 0 to 10, that is code plus 3, so a code of 2 gives
        // errorCodes[5]. Any other code returns the sessionReason that was passed in.
        String[] errorCodes = getResources().getStringArray(R.array.error_code_credentials);

        switch (sessionReasonCode)
        {
            case -3:
                sessionReason = errorCodes[0];
                break;

            case -2:
                sessionReason = errorCodes[1];
                break;

            case -1:
                sessionReason = errorCodes[2];
                break;

            case 0:
                sessionReason = errorCodes[3];
                break;

            case 1:
                sessionReason = errorCodes[4];
                break;

            case 2:
                sessionReason = errorCodes[5];
                break;

            case 3:
                sessionReason = errorCodes[6];
                break;

            case 4:
                sessionReason = errorCodes[7];
                break;

            case 5:
                sessionReason = errorCodes[8];
                break;

            case 6:
                sessionReason = errorCodes[9];
                break;

            case 7:
                sessionReason = errorCodes[10];
                break;

            default:
                break;
        }

        return sessionReason;
    }

    /* ********************************************************************** */
    // DIALOGS
    /* ********************************************************************** */

    /**
     * Dismiss provisioning register dialog
     */
    protected void dismissRegisterDialog()
    {
        // The dialog is found by its tag string, which must match the tag used when it was shown.
        DialogManager.dismissDialog("Register provisioning");
    }

    /* ********************************************************************** */
    // TOASTS
    /* ********************************************************************** */

    /**
     * Shows a text in a toast.
     *
     * @param text The text to show
     */
    protected void showMessageInToast(final String text)
    {
        // Does nothing before onActivityCreated has set the activity.
        if (mActivity != null)
        {
            // Posting through runOnUiThread lets registration callbacks on any thread show the
            // toast.
            mActivity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Reloads Local config
     *
     * @param configFilePath the config file path;
     */
    protected void reloadLocalConfig(String configFilePath)
    {
        // Usually given the path returned by updateConfigXML.
        ControlManager.getInstance().reloadLocalConfig(configFilePath);
    }

    /**
     * Updates the oem config xml file
     *
     * @param configXml The new config xml
     * @return The config file path
     */
    protected String updateConfigXML(String configXml) throws IOException
    {
        // SINCE WE HAVE A NEW XML WE NEED TO UPDATE
        String configFilePath = ConfigUtils.getConfigPath(mActivity);
        // Overwrites the file at the config path from the start; an IOException is passed to the
        // caller.
        FileWriter file = new FileWriter(configFilePath);
        file.write(configXml);
        file.flush();
        file.close();

        // Returned so the caller can hand the same path to reloadLocalConfig.
        return configFilePath;
    }

    /**
     * Receives a phone number an returns international format
     *
     * @param phoneNumber The username used in login
     * @return Internationalized number
     */
    protected String internationalizeNumber(String phoneNumber)
    {
        // Works independently of mCountryCode; the shared utility decides the format.
        return PhoneNumberUtils.toInternationalFormat(phoneNumber);
    }

    /**
     * Process the user phone number before login
     *
     * @param username The username used in login
     * @return The username prefixed with the country code when needed
     */
    protected String processCountryCodeUsername(String username)
    {
        // TRY TO IDENTIFY USER COUNTRY CODE TO ADD IN FRONT OF INTERNATIONAL NUMBER FORMAT
        if (TextUtils.isEmpty(mCountryCode) || username.startsWith("+"))
        {
            // username must not be null, because startsWith is called on it.
            return username;
        }

        // With mCountryCode "+351": "00441234" becomes "+441234" (the 00 is replaced and the
        // country code is not used), "0912" becomes "+351912", and "912" becomes "+351912".
        if (username.startsWith("00"))
        {
            // set new username formated
            username = "+" + username.substring(2);
        } else if (username.startsWith("0"))
        {
            // set new username formated
            username = mCountryCode + username.substring(1);
        } else
        {
            // set new username formated
            username = mCountryCode + username;
        }

        return username;
    }

    /******************************************************************************
     * country code methods
     *****************************************************************************/
    private HashMap<String, String> loadISOCountryCodes(String filepath)
    {
        // NUMBERS OF COUNTRY CODES
        HashMap<String, String> map = null;

        // A null map makes getCountryCode(String) return null for every ISO.
        if (filepath == null || filepath.isEmpty())
        {
            return map;
        }
        String filedata = readISOCountyCodesFromFile(filepath);
        if (filedata == null || filedata.isEmpty())
        {
            return map;
        }

        // If JSON parsing fails partway, the entries read so far are kept and returned.
        map = new HashMap<>();
        try
        {
            // Expects one flat object of ISO keys to code strings; lookups upper-case the ISO, so
            // the keys must be upper case to match.
            JSONObject jsonCountries = new JSONObject(filedata);
            Iterator<String> it = jsonCountries.keys();
            while (it.hasNext())
            {
                String key = it.next();
                String value = jsonCountries.getString(key);
                map.put(key, value);
            }
        } catch (JSONException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error parsing countrycodes file: " + e.getMessage());
        }
        return map;
    }

    private String getCountryCode()
    {
        // The network ISO is only tried when the SIM ISO is null or empty, not when the SIM ISO
        // has no entry in the map.
        TelephonyManager tmng = (TelephonyManager) mActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = "";

        if (tmng != null)
        {
            // TRYING TO GET SIM COUNTRY ISO
            String iso = tmng.getSimCountryIso();
            if (iso != null && !iso.isEmpty())
            {
                countryCode = getCountryCode(iso);
            }
            // DIDNT FIND SIM OPERATOR SO TRY TO GET THE NETWORK OPERATOR
            else
            {
                iso = tmng.getNetworkCountryIso();
                if (iso != null && !iso.isEmpty())
                {
                    countryCode = getCountryCode(iso);
                }
            }
        }
        return countryCode;
    }

    /**
     * Returns "+" plus the mapped code, or null when the map is missing or empty or the ISO is not
     * in it.
     */
    private String getCountryCode(String countryIso)
    {
        String countryCodeisoResult = null;
        if (mISOCountyCodes != null && !mISOCountyCodes.isEmpty())
        {
            // The telephony ISO is upper-cased before lookup, so a lower-case SIM value such as
            // "pt" matches the key "PT".
            String code = mISOCountyCodes.get(countryIso.toUpperCase());
            if (code != null)
            {
                countryCodeisoResult = "+" + code;
            }
        }

        return countryCodeisoResult;
    }

    /**
     * Reads an asset, not a file on storage, and joins the lines with no separator, which is
     * harmless for JSON. Read errors are logged and end the read early, so the text returned may
     * be partial or empty.
     */
    private String readISOCountyCodesFromFile(String filepath)
    {
        StringBuffer mStringBuffer = null;

        BufferedReader bReader = null;
        try
        {
            String line;

            mStringBuffer = new StringBuffer();
            String mString = new String();

            bReader = new BufferedReader(new InputStreamReader(mActivity.getAssets()
                                                                       .open(filepath)));
            while ((line = bReader.readLine()) != null)
            {
                mStringBuffer.append(line);
            }
        } catch (FileNotFoundException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error loading iso countrycodes from file: " + e.getMessage());
        } catch (IOException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error loading iso countrycodes from file: " + e.getMessage());
        } finally
        {
            if (bReader != null)
            {
                try
                {
                    bReader.close();
                } catch (IOException e)
                {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error loading iso countrycodes from file: " + e.getMessage());
                }
            }
        }

        // The buffer is created as soon as the try block starts, so this normally returns the text
        // read so far, or "" when the asset could not be opened.
        return mStringBuffer == null ? "" : mStringBuffer.toString();
    }

    //GETTERS/SETTERS
    public ArrayList<OneNetPhoneNumber> getOneNetNumbersList()
    {
        return mOneNetNumbersList;
    }

    /**
     * Must be called before registration succeeds; otherwise both the ACLI and queue lists given
     * to the call managers are null.
     */
    public void setOneNetNumbersList(ArrayList<OneNetPhoneNumber> onenetNumbersList)
    {
        this.mOneNetNumbersList = onenetNumbersList;
    }

    /**
     * The init result is only logged and has no effect on the login flow.
     */
    @Override
    public void onInit(ServiceManagerData.InitResult initResult)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "LoginFragment | onInitCallback | initResult=" + initResult);
    }
}
