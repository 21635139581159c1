/*
 * Converts an app Contact into a NABContact by copying the id, the starred and profile flags and
 * the names, and by building fresh lists of phone, email and organization entries. The two public
 * overloads differ only in the picture: a bitmap is first saved to the contact's avatar path, and
 * that path is set only if saving succeeds, while a given path string is set as it is.
 */
package com.calmetra.wmc.contacts.entities;

import android.graphics.Bitmap;

import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABContactAddr;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.ArrayList;
import java.util.List;

public class NABContactFactory {

     public static NABContact makeContact(final Contact contact, final Bitmap picture) {
        NABContact nabContact = makeContact(contact);

        // With no bitmap, or a failed save, the picture path stays unset.
        if(picture != null){
            final String avatarPath = ContactUtils.getAvatarFilePath(contact);
            if (BitmapUtilities.storeBitmapToFolder(picture, avatarPath)) {
                nabContact.setPicturePath(avatarPath);
            }
        }

        return nabContact;
    }

    public static NABContact makeContact(final Contact contact, final String picturePath) {
        NABContact nabContact = makeContact(contact);

        nabContact.setPicturePath(picturePath);

        return nabContact;
    }

    private static NABContact makeContact(final Contact contact){
        NABContact nabContact = new NABContact();

        // The long id is narrowed to int, keeping only its low 32 bits; an id of 4294967297
        // becomes 1.
        nabContact.setId((int)contact.getId());
        nabContact.setStarred(contact.isStarred());
        nabContact.setIsMyProfile(contact.isMyProfile());
        nabContact.setFirstName(contact.getFirstName());
        nabContact.setSurname(contact.getSurname());
        nabContact.setDisplayName(contact.getDisplayName());

        List<NABContactAddr> addrList = new ArrayList<NABContactAddr>();
        for(PhoneNumber number : contact.getNumbers()){
            addrList.add(makePhoneNumber(number));
        }
        nabContact.setNumbers(addrList);

        List<NABContactAddr> emailList = new ArrayList<NABContactAddr>();
        for(Email email : contact.getEmails()){
            emailList.add(makeEmail(email));
        }
        nabContact.setEmails(emailList);

        List<String> orgList = new ArrayList<String>();
        for(String org : contact.getOrganizations()){
            orgList.add(org);
        }
        nabContact.setOrganizations(orgList);

        return nabContact;
    }

    private static NABContactAddr makeEmail(Email email){
        // Passes the resolved label from getLabel, that is the custom label or the type's text,
        // rather than the raw custom label.
        return NABContactAddr.makeEmailContactAddr(email.getType(), email.getValue(), email.getLabel());
    }

    private static NABContactAddr makePhoneNumber(PhoneNumber phoneNumber){
        return NABContactAddr.makeEmailContactAddr(phoneNumber.getType(), phoneNumber.getValue(), phoneNumber.getLabel());
    }
}
