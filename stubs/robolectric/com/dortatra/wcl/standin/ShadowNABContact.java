package com.dortatra.wcl.standin;

import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABContactAddr;

import java.util.Date;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native part of NABContact (libcomlib can't be had): a network address book contact keeps its fields in memory.
 * The values live in this shadow; the stand-in sets read-only ones (id, network id) through set().
 * Generated from the class's native accessors.
 */
@Implements(value = NABContact.class, isInAndroidSdk = false)
public class ShadowNABContact {
    final Map<String, Object> props = new HashMap<String, Object>();

    public void set(String key, Object value) { props.put(key, value); }

    @Implementation
    public void setId(int id) { props.put("Id", id); }

    @Implementation
    public int getId() { Object v = props.get("Id"); return v == null ? 0 : (Integer) v; }

    @Implementation
    public void setIsMyProfile(boolean isProfile) { props.put("MyProfile", isProfile); }

    @Implementation
    public boolean getIsMyProfile() { Object v = props.get("MyProfile"); return v == null ? false : (Boolean) v; }

    @Implementation
    public void setFirstName(String firstname) { props.put("FirstName", firstname); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getFirstName() { return (String) props.get("FirstName"); }

    @Implementation
    public void setSurname(String surname) { props.put("Surname", surname); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getSurname() { return (String) props.get("Surname"); }

    @Implementation
    public void setDisplayName(String displayname) { props.put("DisplayName", displayname); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getDisplayName() { return (String) props.get("DisplayName"); }

    @Implementation
    public void setOrganizations(List<String> organizations) { props.put("Organizations", organizations); }

    @SuppressWarnings("unchecked")
    @Implementation
    public List<String> getOrganizations() { return (List<String>) props.get("Organizations"); }

    @Implementation
    public void setEmails(List<NABContactAddr> emails) { props.put("Emails", emails); }

    @SuppressWarnings("unchecked")
    @Implementation
    public List<NABContactAddr> getEmails() { return (List<NABContactAddr>) props.get("Emails"); }

    @Implementation
    public void setNumbers(List<NABContactAddr> numbers) { props.put("Numbers", numbers); }

    @SuppressWarnings("unchecked")
    @Implementation
    public List<NABContactAddr> getNumbers() { return (List<NABContactAddr>) props.get("Numbers"); }

    @Implementation
    public void setStarred(boolean starred) { props.put("Starred", starred); }

    @Implementation
    public boolean getStarred() { Object v = props.get("Starred"); return v == null ? false : (Boolean) v; }

    @Implementation
    public void setTimestamp(Date timestamp) { props.put("Timestamp", timestamp); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Date getTimestamp() { return (Date) props.get("Timestamp"); }

    @Implementation
    public void setPicturePath(String path) { props.put("PicturePath", path); }

    @SuppressWarnings("unchecked")
    @Implementation
    public String getPicturePath() { return (String) props.get("PicturePath"); }
}
