package com.calmetra.wmc.login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a One.NET user.
 */
public class OneNetUser {

    /**
     * These keys are shared by toJSONObject and the JSONObject constructor, so a stored user is
     * read back under the same names; renaming one breaks reading it back.
     */
    public static final String USERNAME = "username";

    public static final String PASSWORD = "PASSWORD";

    public static final String REMEMBER_USER = "remember_user";

    public static final String REMEMBER_PASS = "remember_pass";

    public static final String LOGIN_AUTOMATICALLY = "login_automatically";

    public static final String SELECTED = "selected";

    private String mUsername;

    private String mPassword;

    private boolean mIsUsernameRemembered;

    private boolean mIsPasswordRemembered;

    private boolean mIsLoginAutomatically;

    private boolean mIsSelected;

    /**
     * Creates a OneNetUser with the given values.
     */
    public OneNetUser(String username, String password, boolean isUsernameRemembered,
            boolean isPasswordRemembered, boolean isLoginAutomatically, boolean isSelected) {
        mUsername = username;
        mPassword = password;
        mIsUsernameRemembered = isUsernameRemembered;
        mIsPasswordRemembered = isPasswordRemembered;
        mIsLoginAutomatically = isLoginAutomatically;
        mIsSelected = isSelected;
    }

    /**
     * Constructor used to recreate the preferences to a OneNetUser object.
     * 
     * @param user
     */
    public OneNetUser(JSONObject user) {
        // A null object leaves the strings null and the flags false, unlike the no-argument
        // constructor, which sets the strings to "".
        if (user != null) {
            try {
                // The keys are read in this order and the first missing or mistyped one throws, so
                // fields read before it keep their values and the rest stay null or false.
                mUsername = user.getString(USERNAME);
                mPassword = user.getString(PASSWORD);
                mIsUsernameRemembered = user.getBoolean(REMEMBER_USER);
                mIsPasswordRemembered = user.getBoolean(REMEMBER_PASS);
                mIsLoginAutomatically = user.getBoolean(LOGIN_AUTOMATICALLY);
                mIsSelected = user.getBoolean(SELECTED);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates OneNetUser with default values.
     */
    public OneNetUser() {
        mUsername = "";
        mPassword = "";
        mIsUsernameRemembered = false;
        mIsPasswordRemembered = false;
        mIsLoginAutomatically = false;
        mIsSelected = false;
    }

    /**
     * Creates a JSONObject holding the information of this user.
     * 
     * @return JSONObject
     */
    public JSONObject toJSONObject() {
        // org.json drops a key whose value is null, so a null username is not written at all;
        // reading that object back then fails at the first key and leaves every field unset.
        JSONObject obj = new JSONObject();
        try {
            obj.put(USERNAME, mUsername);
            obj.put(PASSWORD, mPassword);
            obj.put(REMEMBER_USER, mIsUsernameRemembered);
            obj.put(REMEMBER_PASS, mIsPasswordRemembered);
            obj.put(LOGIN_AUTOMATICALLY, mIsLoginAutomatically);
            obj.put(SELECTED, mIsSelected);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns the username of the user.
     * 
     * @return the username
     */

    public String getUsername() {
        return mUsername;
    }

    /**
     * Sets the user's username.
     * 
     * @param username The user's username
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Returns the password of the user.
     * 
     * @return String with user password
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Sets the user's password.
     * 
     * @param password The user's password
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Indicates if the username is remembered.
     * 
     * @return True if the username is remembered
     */
    public boolean isUsernameRemembered() {
        return mIsUsernameRemembered;
    }

    /**
     * Sets if the username should be remembered next time One.NET application
     * is opened.
     * 
     * @param rememberUser True if the username should be remembered
     */
    public void setUsernameRemembered(boolean rememberUser) {
        mIsUsernameRemembered = rememberUser;
    }

    /**
     * Indicates if the password is remembered.
     * 
     * @return True if the password is remembered
     */
    public boolean isPasswordRemembered() {
        return mIsPasswordRemembered;
    }

    /**
     * Sets if the password should be remembered next time One.NET application
     * is opened.
     * 
     * @param rememberPass True if the password should be remembered
     */
    public void setPasswordRemembered(boolean rememberPass) {
        mIsPasswordRemembered = rememberPass;
    }

    /**
     * Indicates if it should login automatically in the One.NET application.
     * 
     * @return True if it should login automatically
     */
    public boolean isLoginAutomatically() {
        return mIsLoginAutomatically;
    }

    /**
     * Sets if the One.NET application should try to login automatically.
     * 
     * @param loginAutomatically True if it should login automatically
     */
    public void setLoginAutomatically(boolean loginAutomatically) {
        mIsLoginAutomatically = loginAutomatically;
    }

    /**
     * Sets the selected value.
     * 
     * @param isSelected True if the user is selected
     */
    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    /**
     * Gets the selected value.
     *  
     * @return True if the user is selected
     */
    
    public boolean isSelected(){
        return mIsSelected;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Only the username takes part in equality; two users with the same username are equal
        // whatever their password or flags.
        if (obj != null && obj instanceof OneNetUser) {
            OneNetUser u = (OneNetUser) obj;
            if (this.mUsername != null) {
                return this.mUsername.equals(u.getUsername());
            } else if (this.mUsername == null && u.getUsername() == null) {
                return true;
            }
        }

        return false;
    }

}
