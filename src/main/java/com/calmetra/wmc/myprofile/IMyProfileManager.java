package com.calmetra.wmc.myprofile;

import com.calmetra.wmc.contacts.entities.MyContact;

/**
 * Access to the user's own profile, as MyProfileManager hands it out.
 */
public interface IMyProfileManager {

    MyContact getProfile();

    void setProfile(MyContact contact);
}
