/*
 * Keeps the user's own profile as a MyContact cached in memory and mirrored as a JSON file named
 * myprofile in the app's private files directory. getProfile serves the cached copy first.
 * Otherwise it reads the file once the Preferences flag says one was written, or it seeds the
 * profile from ContactManager and writes it out. setProfile replaces the cache and rewrites the
 * file. MyProfileParser converts between contact and JSON both ways, and the flag is set only
 * after a successful write, so a failed first save makes later calls seed again.
 */
package com.calmetra.wmc.myprofile;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_DEBUG;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_ERROR;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_WARN;

import android.content.Context;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.utils.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager responsible for handling who myProfile operations.
 * <p>
 * Provides an access to myProfile information.
 */
public class MyProfileManagerImpl implements IMyProfileManager {

    // Constants
    private static final String TAG = "MyProfileManager";
    /**
     * Relative file name; loadProfileFromFile and saveProfileToFile each build the same full path
     * from it under getFilesDir.
     */
    private static final String MY_PROFILE_SAVE_JSONPATH = "myprofile";

    // Members
    private Context mContext;
    /**
     * While this is null, each getProfile call goes back to the file or to ContactManager; once
     * set, getProfile returns it untouched.
     */
    private MyContact mContact;     // Current myProfile contact

    /**
     * Constructor
     */
    public MyProfileManagerImpl() {
        mContext = WmcApplication.getContext();
    }

    /**
     * Get this user profile
     *
     * @return User profile
     */
    @Override
    public MyContact getProfile() {
        if (mContact != null) {
            return mContact;
        } else if (Preferences.isMyProfileCreated()) {
            // Returns null when the file is missing, unreadable or not valid JSON, and parse turns
            // a null object into a null contact, so every failure ends in the same check below.
            JSONObject jsonObject = loadProfileFromFile();
            mContact = MyProfileParser.parse(jsonObject);
            // A missing, unreadable or corrupt file falls back to the contacts' profile; the
            // stored file is left as it is.
            if (mContact == null) {
                mContact = ContactManager.getInstance().getMyProfile();
            }
            return mContact;
        } else {//when profile is not loaded
            // First use seeds the profile from the contacts' own profile entry; if that is null,
            // toJson gives null, nothing is saved and the flag stays unset, so the next call tries
            // again.
            mContact = ContactManager.getInstance().getMyProfile();
            JSONObject jsonObject = MyProfileParser.toJson(mContact);
            // A successful save also sets the Preferences flag, so a later instance with an empty
            // cache takes the file branch.
            saveProfileToFile(jsonObject);
            return mContact;
        }
    }

    /**
     * Set user profile
     *
     * @param contact User who myProfile to be set
     */
    @Override
    public void setProfile(final MyContact contact) {
        // The cache is replaced even when the save is skipped or fails; a null contact clears the
        // cache and writes nothing, so the next getProfile reads the older file if the flag is
        // set.
        this.mContact = contact;
        JSONObject jsonObject = MyProfileParser.toJson(mContact);
        saveProfileToFile(jsonObject);
    }

    /**
     * Load my profile from json file.
     *
     * @return Json object read from file.
     */
    private JSONObject loadProfileFromFile() {
        FileInputStream file = null;
        BufferedReader streamReader = null;
        JSONObject json = null;

        try {
            StringBuffer inputStr = new StringBuffer();

            String jsonPrefix = mContext.getFilesDir().getAbsolutePath() + File.separator;
            String jsonPathName = jsonPrefix + MY_PROFILE_SAVE_JSONPATH;

            // Throws FileNotFoundException when the file is absent; nothing is open yet, so the
            // finally block has nothing to close.
            file = new FileInputStream(jsonPathName);
            streamReader = new BufferedReader(new InputStreamReader(file));

            String line;

            // readLine drops line terminators; JSON escapes line breaks inside strings and treats
            // them as whitespace elsewhere, so joining lines does not change the parsed result.
            while ((line = streamReader.readLine()) != null) {
                inputStr.append(line);
            }

            String inputStrSanitized = inputStr.toString();
            // Empty or malformed text throws JSONException, leaving json null.
            json = new JSONObject(inputStrSanitized);

        } catch (FileNotFoundException e) {
            ReportManagerAPI.log(LL_ERROR, TAG, "Failed reading user profile from file: " + e.getMessage(), e);
        } catch (IOException e) {
            ReportManagerAPI.log(LL_ERROR, TAG, "Failed reading user profile from file: " + e.getMessage(), e);
        } catch (JSONException e) {
            ReportManagerAPI.log(LL_ERROR, TAG, "Failed parsing user profile: " + e.getMessage(), e);
        } finally {
            if (streamReader != null) {
                try {
                    // Closing the reader also closes the InputStreamReader and FileInputStream it
                    // wraps.
                    streamReader.close();
                } catch (IOException e) {
                    ReportManagerAPI.log(LL_ERROR, TAG, "Error reading myprofile from file: " + e.getMessage(), e);
                }
            }
        }
        return json;
    }

    /**
     * Save profile to json file
     *
     * @param jsonBuild JSON object with user's profile
     * @return {@code true} If file was saved, {@code false} otherwise
     */
    private boolean saveProfileToFile(JSONObject jsonBuild) {
        boolean fileSaved = false;
        // A null object skips the write entirely, returns false and leaves the flag as it was.
        if (jsonBuild != null) {
            ReportManagerAPI.log(LL_DEBUG, TAG, "Saving use profile to file");
            FileWriter jsonFile = null;
            try {
                String jsonPrefix = mContext.getFilesDir().getAbsolutePath() + File.separator;
                String jsonPathName = jsonPrefix + MY_PROFILE_SAVE_JSONPATH;
                // FileWriter truncates an existing file, so each save replaces the whole profile.
                jsonFile = new FileWriter(jsonPathName);
                jsonFile.write(jsonBuild.toString());
                jsonFile.flush();
                jsonFile.close();
                // Reached only after write, flush and close succeeded, so a failed save leaves the
                // flag unchanged.
                Preferences.setMyProfileCreated(true);
                fileSaved = true;
            } catch (IOException e) {
                ReportManagerAPI.log(LL_WARN, TAG, "Failed saving user profile file", e);
            } finally {
                if (jsonFile != null) {
                    try {
                        // After a successful run this second close has no effect; it matters when
                        // write or flush threw first.
                        jsonFile.close();
                    } catch (IOException e) {
                        ReportManagerAPI.log(LL_WARN, TAG, "Failed closing user profile file", e);
                    }
                }
            }
        }
        return fileSaved;
    }

}
