/*
 * Reads and updates the list of stored users, which Preferences keeps as one JSON array string.
 * Each method loads that string and rebuilds every element as a OneNetUser. It then either answers
 * a question about the list or changes the matching users and writes the whole list back. Writing
 * back is always the last step, so a JSONException, which is only printed, leaves the stored
 * string as it was. An empty or absent stored string makes the checks return false and the
 * changing methods do nothing.
 */
package com.calmetra.wmc.login;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {
    private static final String TAG = "LoginUtils";

    /**
     * Check if a selected user has the username remembered
     *
     * @return true if a stored user is selected and has the username remembered, otherwise false
     */
    public static boolean isLoginRemembered() {

        ReportManagerAPI.debug(TAG, "check if login is remembered");
        // The scan stops at the first user who is both selected and has the username remembered. A
        // selected user without the remembered username does not end the search, so a later entry
        // can still match.
        try {
            //load stored users
            String jsonString = Preferences.getStoredOneNetUsers();
            ReportManagerAPI.debug(TAG, "Load stored users");
            if (!TextUtils.isEmpty(jsonString)) {
                // parse stored data
                JSONArray jsonArray = new JSONArray(jsonString);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // create user
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each element is rebuilt as a OneNetUser so its flags are read through
                        // that class rather than through raw JSON keys.
                        OneNetUser currentUser = new OneNetUser(jsonObject);
                        ReportManagerAPI.debug(TAG, "user: " + currentUser.getUsername() + " isSelected: " + currentUser.isSelected() + " is username remembered: " + currentUser.isUsernameRemembered());
                        if (currentUser.isSelected() && currentUser.isUsernameRemembered()) {
                            ReportManagerAPI.debug(TAG, "selected user: " + currentUser.getUsername());
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed stored string lands here, and the method then reports false.
            e.printStackTrace();
        }

        ReportManagerAPI.debug(TAG, "no login remembered");

        return false;
    }

    /**
     * Clean "login auto" for selected user
     */
    public static void cleanLoginAutomatically() {

        ReportManagerAPI.debug(TAG, "check if login is automatically");
        try {
            //load stored users
            String jsonString = Preferences.getStoredOneNetUsers();
            ReportManagerAPI.debug(TAG, "Load stored users");
            // Nothing is written when the stored string is empty, so an empty store stays empty.
            if (!TextUtils.isEmpty(jsonString)) {

                //list of users
                ArrayList<OneNetUser> mUsers = new ArrayList<>();

                // parse stored data
                JSONArray jsonArray = new JSONArray(jsonString);
                if (jsonArray != null && jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // create user
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        OneNetUser currentUser = new OneNetUser(jsonObject);
                        ReportManagerAPI.debug(TAG, "user: " + currentUser.getUsername() + " isSelected: " + currentUser.isSelected() + " is username remembered: " + currentUser.isUsernameRemembered());
                        // Only a selected user with automatic login has it switched off; every
                        // other user is carried over unchanged so the list can be written back
                        // whole.
                        if (currentUser.isSelected() && currentUser.isLoginAutomatically()) {
                            // clean login automatic
                            currentUser.setLoginAutomatically(false);
                        }

                        //updating users list
                        mUsers.add(currentUser);
                    }
                }

                //creating array to store
                JSONArray jsonArray1 = new JSONArray();
                // Users whose toJSONObject returns null are left out, so they drop from the stored
                // list when it is rewritten.
                for (OneNetUser user : mUsers) {
                    JSONObject jsonObject = user.toJSONObject();
                    if (jsonObject != null) {
                        jsonArray1.put(jsonObject);
                    }
                }

                //storing list
                String mUsersString = jsonArray1.toString();
                ReportManagerAPI.debug(TAG, "stored user");
                // The list is saved again in the order it was read, even when no user was changed.
                Preferences.putStoredOneNetUsers(mUsersString);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ReportManagerAPI.debug(TAG, "no automatically login");
    }

    /**
     * Remove user from mobile
     *
     * @param mSelectedOneNetUser username of the user to remove
     */
    public static void removeUser(String mSelectedOneNetUser) {

        ReportManagerAPI.debug(TAG, "remove user: " + mSelectedOneNetUser);
        try {
            //load stored users
            String jsonString = Preferences.getStoredOneNetUsers();
            ReportManagerAPI.debug(TAG, "Load stored users");
            if (!TextUtils.isEmpty(jsonString)) {

                //list of users
                ArrayList<OneNetUser> mUsers = new ArrayList<>();

                // parse stored data
                JSONArray jsonArray = new JSONArray(jsonString);
                // index ends as the position of the last matching user, because later matches
                // overwrite it. For stored users a, b, a, removing a takes out the third entry and
                // stores a, b. It stays -1 when nothing matches, as with a null argument, which
                // equals never matches.
                int index = -1;
                if (jsonArray != null && jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // create user
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        OneNetUser currentUser = new OneNetUser(jsonObject);
                        ReportManagerAPI.debug(TAG, "user: " + currentUser.getUsername() + " isSelected: " + currentUser.isSelected() + " is username remembered: " + currentUser.isUsernameRemembered());
                        if (currentUser.getUsername() != null && currentUser.getUsername().equals(mSelectedOneNetUser)) {
                            //found the user, we need to remove the user
                            index = i;
                        }

                        //updating users list
                        mUsers.add(currentUser);
                    }
                }

                //check if we found the user
                OneNetUser oneNetUser = index >= 0 ? mUsers.remove(index) : null;
                // remove(int) returns the removed user, so a non-null result confirms that a match
                // was taken out.
                if (oneNetUser != null) {
                    ReportManagerAPI.debug(TAG, "user removed with success...");
                } else {
                    ReportManagerAPI.debug(TAG, "user not found...");
                }

                //creating array to store
                JSONArray jsonArray1 = new JSONArray();
                for (OneNetUser user : mUsers) {
                    JSONObject jsonObject = user.toJSONObject();
                    if (jsonObject != null) {
                        jsonArray1.put(jsonObject);
                    }
                }

                //storing list
                String mUsersString = jsonArray1.toString();
                ReportManagerAPI.debug(TAG, "stored user");
                // The list is rewritten even when no user was removed, which also drops any user
                // whose toJSONObject returned null.
                Preferences.putStoredOneNetUsers(mUsersString);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove password from user
     *
     * @param mSelectedOneNetUser username of the user whose password is removed
     */
    public static void removePassword(String mSelectedOneNetUser) {

        ReportManagerAPI.debug(TAG, "remove password from user: " + mSelectedOneNetUser);
        try {
            //load stored users
            String jsonString = Preferences.getStoredOneNetUsers();
            ReportManagerAPI.debug(TAG, "Load stored users");
            if (!TextUtils.isEmpty(jsonString)) {

                //list of users
                ArrayList<OneNetUser> mUsers = new ArrayList<>();

                // parse stored data
                JSONArray jsonArray = new JSONArray(jsonString);
                if (jsonArray != null && jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // create user
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        OneNetUser currentUser = new OneNetUser(jsonObject);
                        ReportManagerAPI.debug(TAG, "user: " + currentUser.getUsername() + " isSelected: " + currentUser.isSelected() + " is username remembered: " + currentUser.isUsernameRemembered());
                        // Every user with that username is changed, not only the first; a stored
                        // user with a null username is skipped rather than matched.
                        if (currentUser.getUsername() != null && currentUser.getUsername().equals(mSelectedOneNetUser)) {
                            //found the user, we need to remove the user password
                            ReportManagerAPI.debug(TAG, "user found, cleaning password...");
                            // Both the remembered flag and the stored password are cleared, so the
                            // user is saved without a password.
                            currentUser.setPasswordRemembered(false);
                            currentUser.setPassword("");
                        }

                        //updating users list
                        mUsers.add(currentUser);
                    }
                }

                //creating array to store
                JSONArray jsonArray1 = new JSONArray();
                for (OneNetUser user : mUsers) {
                    JSONObject jsonObject = user.toJSONObject();
                    if (jsonObject != null) {
                        jsonArray1.put(jsonObject);
                    }
                }

                //storing list
                String mUsersString = jsonArray1.toString();
                ReportManagerAPI.debug(TAG, "stored user");
                Preferences.putStoredOneNetUsers(mUsersString);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * check if the user it's stored
     *
     * @return true if user is saved on mobile, otherwise false
     */
    public static boolean isUserStored(String mSelectedOneNetUser) {

        ReportManagerAPI.debug(TAG, "is user stored: " + mSelectedOneNetUser);
        try {
            //load stored users
            String jsonString = Preferences.getStoredOneNetUsers();
            ReportManagerAPI.debug(TAG, "Load stored users");
            if (!TextUtils.isEmpty(jsonString)) {
                // parse stored data
                JSONArray jsonArray = new JSONArray(jsonString);
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // create user
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        OneNetUser currentUser = new OneNetUser(jsonObject);
                        ReportManagerAPI.debug(TAG, "user: " + currentUser.getUsername() + " isSelected: " + currentUser.isSelected() + " is username remembered: " + currentUser.isUsernameRemembered());
                        // Matches on username alone, whichever user is selected, and returns at
                        // the first match; a null argument never matches.
                        if (currentUser.getUsername() != null && currentUser.getUsername().equals(mSelectedOneNetUser)) {
                            //found, and is stored
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
