/*
 * Converts the user's profile between MyContact and the JSON layout that MyProfileManagerImpl
 * stores, and keeps the profile photo as a separate PNG file in the app's private storage. toJson
 * writes scalar fields directly and wraps phone numbers, emails and organizations each in an
 * object holding one array. parse reads the same keys back, and its list helpers return an empty
 * list on JSON errors instead of failing the whole profile. The photo is written by toJson as a
 * side effect and read back by parse through getPhoto from the same fixed file name, not from the
 * JSON.
 */
package com.calmetra.wmc.myprofile;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_ERROR;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_WARN;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile JSON parser
 */
public class MyProfileParser {

    // My profile constants
    private static final String MY_PROFILE_JSON_ID = "my_profile_json_id";
    /**
     * Keys of the stored JSON; files written by toJson are read back by parse with these same
     * strings, so renaming a key makes existing files lose that field or fail to parse.
     */
    private static final String MY_PROFILE_JSON_LOOKUPKEY = "my_profile_json_lookupkey";
    private static final String MY_PROFILE_JSON_STARRED = "my_profile_json_starred";
    private static final String MY_PROFILE_JSON_FIRST_NAME = "my_profile_json_first_name";
    private static final String MY_PROFILE_JSON_SURNAME = "my_profile_json_surname";
    private static final String MY_PROFILE_JSON_DISPLAY_NAME = "my_profile_json_display_name";
    private static final String MY_PROFILE_JSON_RINGTONE = "my_profile_json_ringtone";
    /**
     * Holds either the photo file name or an empty string; parse locates the photo through
     * MY_PROFILE_SAVE_PHOTOPATH rather than through this key.
     */
    private static final String MY_PROFILE_JSON_CONTACT_PHOTO_NAME = "my_profile_json_contact";
    private static final String MY_PROFILE_JSON_ORGANIZATIONS = "my_profile_json_organizations";
    private static final String MY_PROFILE_JSON_ORGANIZATIONS_LIST = "my_profile_json_organizations_list";
    private static final String MY_PROFILE_JSON_PHONE_NUMBERS = "my_profile_json_phone_numbers";
    private static final String MY_PROFILE_JSON_PHONE_NUMBERS_LIST = "my_profile_json_phone_numbers_list";
    private static final String MY_PROFILE_JSON_PHONE_NUMBER_TYPE = "my_profile_json_phone_numbers_type";
    private static final String MY_PROFILE_JSON_PHONE_NUMBER_VALUE = "my_profile_json_phone_numbers_values";
    private static final String MY_PROFILE_JSON_PHONE_NUMBER_LABEL = "my_profile_json_phone_numbers_label";
    private static final String MY_PROFILE_JSON_EMAIL_ADDRESS = "my_profile_json_email_numbers";
    private static final String MY_PROFILE_JSON_EMAIL_LIST = "my_profile_json_email_list";
    private static final String MY_PROFILE_JSON_EMAIL_TYPE = "my_profile_json_email_type";
    private static final String MY_PROFILE_JSON_EMAIL_VALUE = "my_profile_json_email_values";
    private static final String MY_PROFILE_JSON_EMAIL_LABEL = "my_profile_json_email_label";

    // My profile constants
    private static final String TAG = "MyProfileParser";
    /**
     * Name of the PNG photo in the app's private files directory, shared by savePhotoToFile and
     * getPhoto.
     */
    private static final String MY_PROFILE_SAVE_PHOTOPATH = "myProfilePhoto";

    /**
     * Get {@link MyContact} a parsed JSON object.
     *
     * @param json {@link JSONObject} to be parsed, may be {@code null}
     * @return Parsed contact, or {@code null} if the JSON is {@code null} or invalid
     */
    public static MyContact parse(final JSONObject json) {
        MyContact myContact = null;

        try {
            if (json != null) {
                // Id, lookup key, display name, starred flag and ringtone are required: any
                // missing or mistyped one throws JSONException and the result is null. The three
                // list helpers catch their JSON errors and fall back to empty lists, and getPhoto
                // runs last, only after all earlier arguments were read.
                myContact = new MyContact(json.getLong(MY_PROFILE_JSON_ID), json.getString(MY_PROFILE_JSON_LOOKUPKEY), json.getString(MY_PROFILE_JSON_DISPLAY_NAME), json.getBoolean(MY_PROFILE_JSON_STARRED), Uri.parse(json.getString(MY_PROFILE_JSON_RINGTONE)), parsePhoneNumbers(json), parseEmails(json), parseOrganizations(json), getPhoto());
            }
        } catch (JSONException e) {
            // Logged without the stack trace; myContact stays null.
            ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile: " + e.getMessage());
        }

        return myContact;
    }

    /**
     * Parse phone numbers
     *
     * @param json JSON with phone numbers inside {@link #MY_PROFILE_JSON_PHONE_NUMBERS}
     * @return List of {@link PhoneNumber}
     */
    private static List<PhoneNumber> parsePhoneNumbers(final JSONObject json) {
        Object phoneNumbers = null;
        try {
            // get throws JSONException for a missing key, which the catch below handles the same
            // way as a value of the wrong type.
            phoneNumbers = json.get(MY_PROFILE_JSON_PHONE_NUMBERS);
            // instanceof is false for null as well, so an array, a string or a null here all give
            // an empty list.
            if (phoneNumbers == null || !(phoneNumbers instanceof JSONObject)) {
                ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile phone numbers. Numbers object: " + phoneNumbers);
                return new ArrayList<PhoneNumber>();
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile phone numbers: " + e.getMessage());
            return new ArrayList<PhoneNumber>();
        }

        JSONObject jsonPhoneNumbers = (JSONObject) phoneNumbers;
        List<PhoneNumber> phoneNumberList;
        try {
            // Expected layout, as built by phoneNumbersToJson: an object whose list key maps to an
            // array of objects with type, label and value keys.
            JSONArray jsonPhoneNumberList = jsonPhoneNumbers.getJSONArray(MY_PROFILE_JSON_PHONE_NUMBERS_LIST);
            phoneNumberList = new ArrayList<>();
            for (int i = 0; i < jsonPhoneNumberList.length(); i++) {
                JSONObject jsonPhoneNumber = jsonPhoneNumberList.getJSONObject(i);
                // getString and getInt throw when a field is absent, so one incomplete entry sends
                // control to the catch below.
                PhoneNumber number = new PhoneNumber(jsonPhoneNumber.getString(MY_PROFILE_JSON_PHONE_NUMBER_VALUE), jsonPhoneNumber.getInt(MY_PROFILE_JSON_PHONE_NUMBER_TYPE), jsonPhoneNumber.getString(MY_PROFILE_JSON_PHONE_NUMBER_LABEL));
                phoneNumberList.add(number);
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile phone numbers: " + e.getMessage());
            // Entries already parsed are dropped: with three stored numbers where the second lacks
            // its label, the result is empty, not one number.
            phoneNumberList = new ArrayList<>();
        }
        return phoneNumberList;
    }

    /**
     * Parse emails
     *
     * @param json JSON with emails inside {@link #MY_PROFILE_JSON_EMAIL_ADDRESS}
     * @return List of {@link Email}
     */
    private static List<Email> parseEmails(final JSONObject json) {
        Object emailNumbers = null;
        try {
            // Same two-stage lookup as for phone numbers: the outer key must hold an object that
            // wraps the array.
            emailNumbers = json.get(MY_PROFILE_JSON_EMAIL_ADDRESS);
            if (emailNumbers == null || !(emailNumbers instanceof JSONObject)) {
                ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile emails. Emails object: " + emailNumbers);
                return new ArrayList<Email>();
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile emails: " + e.getMessage());
            return new ArrayList<Email>();
        }

        JSONObject jsonEmailNumbers = (JSONObject) emailNumbers;
        List<Email> emailsList;
        try {
            // Layout from emailAddressToJson: the list key maps to an array of objects with type,
            // label and value keys.
            JSONArray jsonEmailList = jsonEmailNumbers.getJSONArray(MY_PROFILE_JSON_EMAIL_LIST);
            emailsList = new ArrayList<>();
            for (int i = 0; i < jsonEmailList.length(); i++) {
                JSONObject jsonEmailObject = (JSONObject) jsonEmailList.get(i);
                Email email = new Email(jsonEmailObject.getString(MY_PROFILE_JSON_EMAIL_VALUE), jsonEmailObject.getInt(MY_PROFILE_JSON_EMAIL_TYPE), jsonEmailObject.getString(MY_PROFILE_JSON_EMAIL_LABEL));
                emailsList.add(email);
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile emails: " + e.getMessage());
            // As with phone numbers, any JSON error discards the emails already read and returns
            // an empty list.
            emailsList = new ArrayList<>();
        }

        return emailsList;
    }

    /**
     * Parse organizations
     *
     * @param json JSON with organizations inside {@link #MY_PROFILE_JSON_ORGANIZATIONS}
     * @return List of organization names
     */
    private static List<String> parseOrganizations(final JSONObject json) {
        Object organizations = null;
        try {
            // Organizations use the same wrapping, but their array holds plain strings rather than
            // objects.
            organizations = json.get(MY_PROFILE_JSON_ORGANIZATIONS);
            if (organizations == null || !(organizations instanceof JSONObject)) {
                ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile organizations. Organizations object: " + organizations);
                return new ArrayList<String>();
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile organizations: " + e.getMessage());
            return new ArrayList<String>();
        }

        JSONObject jsonOrganizations = (JSONObject) organizations;
        List<String> organizationList;
        try {
            JSONArray jsonOrganization = jsonOrganizations.getJSONArray(MY_PROFILE_JSON_ORGANIZATIONS_LIST);
            organizationList = new ArrayList<>();
            for (int i = 0; i < jsonOrganization.length(); i++) {
                // Read by index, so the list keeps the stored order.
                String organization = jsonOrganization.getString(i);
                organizationList.add(organization);
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile organizations: " + e.getMessage());
            // Any JSON error yields an empty list instead of a partial one.
            organizationList = new ArrayList<>();
        }
        return organizationList;
    }

    /**
     * Load profile photo from filesystem
     *
     * @return Loaded {@link Bitmap}, or {@code null} if the file does not exist
     */
    private static Bitmap getPhoto() {
        Bitmap myProfilePhoto = null;
        // openFileInput resolves the name in the app's private files directory, where
        // savePhotoToFile writes; try-with-resources closes the stream on every path.
        try (FileInputStream imageInStream = WmcApplication.getContext().openFileInput(MY_PROFILE_SAVE_PHOTOPATH)) {
            // decodeStream returns null for data it cannot decode, so a corrupt file gives a null
            // photo just like a missing one.
            myProfilePhoto = BitmapFactory.decodeStream(imageInStream);
        } catch (FileNotFoundException e) {
            ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile photo: " + e.getMessage());
        } catch (IOException e) {
            ReportManagerAPI.log(LL_WARN, TAG, "Failed parsing user profile photo: " + e.getMessage());
        }
        return myProfilePhoto;
    }

    /**
     * Parse the given profile into a Json object
     *
     * @param myProfile My profile to be parsed
     * @return Json object with My Profile
     */
    public static JSONObject toJson(MyContact myProfile) {
        // Null in, null out; MyProfileManagerImpl treats a null object as nothing to save.
        if (myProfile == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MY_PROFILE_JSON_ID, myProfile.getId());
            // Null lookup key and display name are stored as empty strings because parse reads
            // both with getString and fails the whole profile when either key is absent.
            jsonObject.put(MY_PROFILE_JSON_LOOKUPKEY, myProfile.getLookupKey() == null ? "" : myProfile.getLookupKey());
            jsonObject.put(MY_PROFILE_JSON_DISPLAY_NAME, myProfile.getDisplayName() == null ? "" : myProfile.getDisplayName());
            jsonObject.put(MY_PROFILE_JSON_STARRED, myProfile.isStarred());
            jsonObject.put(MY_PROFILE_JSON_FIRST_NAME, myProfile.getFirstName());
            jsonObject.put(MY_PROFILE_JSON_SURNAME, myProfile.getSurname());
            // A null ringtone is stored as an empty string, since parse requires the key and
            // passes its value to Uri.parse.
            jsonObject.put(MY_PROFILE_JSON_RINGTONE, myProfile.getCustomRingtone() == null ? "" : myProfile.getCustomRingtone().toString());
            // Each list becomes an object wrapping one array, the shape parsePhoneNumbers,
            // parseEmails and parseOrganizations expect.
            jsonObject.put(MY_PROFILE_JSON_PHONE_NUMBERS, phoneNumbersToJson(myProfile.getNumbers()));
            jsonObject.put(MY_PROFILE_JSON_EMAIL_ADDRESS, emailAddressToJson(myProfile.getEmails()));
            jsonObject.put(MY_PROFILE_JSON_ORGANIZATIONS, organizationsToJson(myProfile.getOrganizations()));
            if (myProfile.getPhoto() != null) {
                // The photo goes to its own PNG file first; a failed photo save is only logged, so
                // the key below still names the file.
                savePhotoToFile(myProfile.getPhoto());
                jsonObject.put(MY_PROFILE_JSON_CONTACT_PHOTO_NAME, MY_PROFILE_SAVE_PHOTOPATH);
            } else {
                jsonObject.put(MY_PROFILE_JSON_CONTACT_PHOTO_NAME, "");
            }

        } catch (JSONException e) {
            // An exception stops filling the remaining keys, but the partly filled object is still
            // returned, and MyProfileManagerImpl saves any non-null object.
            ReportManagerAPI.log(LL_WARN, TAG, "Error storing myprofile photo to json file: " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Save myprofile photo to a PNG file.
     *
     * @param myProfilePhoto Photo to store into file.
     */
    private static void savePhotoToFile(Bitmap myProfilePhoto) {
        // MODE_PRIVATE replaces an existing photo file, so only the latest photo is kept.
        try (FileOutputStream imageOutStream = WmcApplication.getContext().openFileOutput(MY_PROFILE_SAVE_PHOTOPATH, Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            myProfilePhoto.compress(Bitmap.CompressFormat.PNG, 100, imageOutStream);
        } catch (FileNotFoundException e) {
            ReportManagerAPI.log(LL_WARN, TAG, "Failed saving the user profile photo to file: " + e.getMessage());
        } catch (IOException e) {
            ReportManagerAPI.log(LL_WARN, TAG, "Failed saving the user profile photo to file: " + e.getMessage());
        }
    }

    /**
     * Build a JSONObject with all the myProfile phones numbers
     *
     * @param numbers myProfile phone numbers
     * @return JSONObject with all the phone numbers
     */
    private static JSONObject phoneNumbersToJson(List<PhoneNumber> numbers) {
        // For two numbers the result is one object whose list key maps to an array of two objects,
        // each with type, label and value keys.
        JSONObject jsonPhonesNumbersObject = new JSONObject();
        try {
            JSONArray jsonPhoneNumbers = new JSONArray();
            for (PhoneNumber phoneNumber : numbers) {
                JSONObject phoneNumberObject = new JSONObject();
                // Numbers are written in list order, and parsePhoneNumbers reads them back in the
                // same order.
                phoneNumberObject.put(MY_PROFILE_JSON_PHONE_NUMBER_TYPE, phoneNumber.getType()).put(MY_PROFILE_JSON_PHONE_NUMBER_LABEL, phoneNumber.getLabel()).put(MY_PROFILE_JSON_PHONE_NUMBER_VALUE, phoneNumber.getValue());
                jsonPhoneNumbers.put(phoneNumberObject);
            }
            // Add the phone numbers array to the phones numbers object
            jsonPhonesNumbersObject.put(MY_PROFILE_JSON_PHONE_NUMBERS_LIST, jsonPhoneNumbers);
        } catch (JSONException e) {
            // On error the list key may be missing; parsePhoneNumbers then logs and returns an
            // empty list.
            ReportManagerAPI.log(LL_ERROR, TAG, "Failed building a JSON object using the user profile phone numbers: " + e.getMessage());
        }
        return jsonPhonesNumbersObject;
    }

    /**
     * Build a JSONObject with all the myProfile emails
     *
     * @param emails myProfile emails
     * @return JSONObject with all the emails
     */
    private static JSONObject emailAddressToJson(List<Email> emails) {
        JSONObject jsonEmailsObject = new JSONObject();
        try {
            JSONArray jsonEmailAddresses = new JSONArray();
            for (Email email : emails) {
                JSONObject emailObject = new JSONObject();
                emailObject.put(MY_PROFILE_JSON_EMAIL_TYPE, email.getType()).put(MY_PROFILE_JSON_EMAIL_LABEL, email.getLabel()).put(MY_PROFILE_JSON_EMAIL_VALUE, email.getValue());
                jsonEmailAddresses.put(emailObject);
            }
            // The array is attached only after every email was added, so on error the object may
            // lack the list key entirely.
            jsonEmailsObject.put(MY_PROFILE_JSON_EMAIL_LIST, jsonEmailAddresses);
        } catch (JSONException e) {
            // A missing list key makes parseEmails return an empty list.
            ReportManagerAPI.log(LL_ERROR, TAG, "Failed building a JSON object using the user profile emails: " + e.getMessage());
        }
        return jsonEmailsObject;
    }

    /**
     * Build a JSONObject with all the myProfile organizations
     *
     * @param organizations myProfile organizations
     * @return JSONObject with all the organizations
     */
    private static JSONObject organizationsToJson(List<String> organizations) {
        // Example: organizations A and B give an object whose list key maps to the array
        // ["A","B"], which parseOrganizations reads back as the same two names in order.
        JSONObject jsonOrganizationsObject = new JSONObject();
        try {
            JSONArray jsonOrganizationsArray = new JSONArray();
            for (String organization : organizations) {
                jsonOrganizationsArray.put(organization);
            }
            // Same wrapping as the other lists, so parseOrganizations finds the array under this
            // key.
            jsonOrganizationsObject.put(MY_PROFILE_JSON_ORGANIZATIONS_LIST, jsonOrganizationsArray);
        } catch (JSONException e) {
            ReportManagerAPI.log(LL_ERROR, TAG, "Failed building a JSON object using the user profile organizations: " + e.getMessage());
        }
        return jsonOrganizationsObject;
    }

}
