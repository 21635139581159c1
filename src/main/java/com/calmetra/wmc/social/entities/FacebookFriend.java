package com.calmetra.wmc.social.entities;

import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.model.GraphUser;
import com.dortatra.wcl.PhoneNumberUtils;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.BaseContact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.social.FacebookManager;

/**
 * Holds Facebook friend data
 */
public class FacebookFriend extends BaseContact implements Comparable<FacebookFriend> {

    /**
     * Class constructor
     *
     * @param id          the friend unique ID
     * @param displayName the friend display name
     * @throws NumberFormatException when id is null or not a number
     */
    public FacebookFriend(String id, String displayName) throws NumberFormatException {
        // Long.parseLong throws NumberFormatException for a null or non-numeric id before any name
        // is set, so no friend is built without a numeric ID.
        super(Long.parseLong(id));
        setNames(displayName);
    }

    /**
     * Class constructor
     *
     * @param facebookFriend the Facebook graph user object with id and name
     * @throws NumberFormatException when Facebook graph user id is null or not a number
     */
    public FacebookFriend(GraphUser facebookFriend) throws NumberFormatException {
        // A null GraphUser fails here with NullPointerException rather than NumberFormatException.
        this(facebookFriend.getId(), facebookFriend.getName());
    }

    /**
     * Sets all names using a display name
     */
    @Override
    protected void setNames(String displayName) {
        // Null or empty names leave all three fields as empty strings, never null, so later
        // concatenation and comparison always get a string.
        if (TextUtils.isEmpty(displayName)) {
            mDisplayName = "";
            mFirstName = "";
            mSurname = "";
        } else {
            mDisplayName = displayName;

            // ignore firstname and surname convention on display names that are phone numbers
            if (PhoneNumberUtils.isValidNumber(displayName)) {
                // Phone numbers are kept whole as the first name, so digits separated by spaces
                // are never split into a surname.
                mFirstName = displayName;
                mSurname = "";
            } else {
                // remove white spaces
                String name = displayName.replaceAll("\\s+", " ").trim();
                // Whitespace is collapsed first, so "  Ana  Maria Silva " becomes "Ana Maria
                // Silva", giving first name "Ana". A name of only spaces ends up with both parts
                // empty.
                String[] names = name.split(" ");
                mFirstName = names.length > 0 ? names[0] : "";
                // The surname is everything after the first space, not just the last word, e.g.
                // "Maria Silva".
                mSurname = names.length > 1 ? name.substring(name.indexOf(' ') + 1) : "";
            }
        }
    }

    /**
     * Sets the contact display name
     */
    @Override
    protected void setDisplayName() {
        mDisplayName = (mFirstName + " " + mSurname);
        // Trimming drops the joining space when a part is empty, e.g. "Ana" + " " + "" gives
        // "Ana".
        mDisplayName = mDisplayName.replaceAll("\\s+", " ").trim();
    }

    /**
     * Loads the friend photo
     *
     * @param contactAvatar      the contact photo image view
     * @param contactPhotoLoaded the contact photo loaded callback
     */
    public void loadPhoto(final ImageView contactAvatar, IContactPhotoLoadedCallback contactPhotoLoaded) {
        if (contactAvatar != null) {
            ContactPhotoBitmap facebookAvatar = FacebookManager.getInstance().getPhoto(getId(), contactPhotoLoaded);
            // A null photo clears the view instead of leaving a previous bitmap shown.
            contactAvatar.setImageBitmap(facebookAvatar == null ? null : facebookAvatar.getAvatar());
        }
    }

    /**
     * Compare two Facebook friends by display name
     */
    public int compareTo(FacebookFriend another) {
        // Ordering uses the shared FacebookManager collator rather than String.compareTo. A null
        // argument throws.
        return FacebookManager.getInstance().getCollator().compare(getDisplayName(), another.getDisplayName());
    }
}
