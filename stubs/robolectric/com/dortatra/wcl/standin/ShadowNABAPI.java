package com.dortatra.wcl.standin;

import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABDefinitions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for libcomlib's network address book (can't be had): contacts are kept in memory with
 * the ids given on adding, and every change is evented.
 */
@Implements(value = NABAPI.class, isInAndroidSdk = false)
public class ShadowNABAPI {

    @Implementation
    public static boolean getNABAvailable() {
        return true;
    }

    @Implementation
    public static void addContact(NABContact contact, NABAPI.AddContactsCallback cb) {
        addContacts(Collections.singletonList(contact), cb);
    }

    @Implementation
    public static void addContacts(List<NABContact> list, final NABAPI.AddContactsCallback cb) {
        final List<Integer> ids = new ArrayList<Integer>();
        for (final NABContact c : list) {
            c.setId(++Network.nextId);
            Network.contacts.put(c.getId(), c);
            ids.add(c.getId());
            Network.post(0, new Runnable() {
                public void run() {
                    for (Object cb : Network.nabAdded.all()) ((NABAPI.EventContactAddedCallback) cb).onEventContactAdded(c.getId(), c);
                }
            });
        }
        if (cb != null) {
            Network.post(0, new Runnable() {
                public void run() { cb.onAddContacts(NABDefinitions.NABError.NAB_ERROR_NONE, ids); }
            });
        }
    }

    @Implementation
    public static void importContacts(List<NABContact> addrbook, NABAPI.AddContactsCallback cb) {
        addContacts(addrbook, cb);
    }

    @Implementation
    public static void replaceContactList(List<NABContact> list, NABAPI.AddContactsCallback cb) {
        Network.contacts.clear();
        addContacts(list, cb);
    }

    @Implementation
    public static void updateContact(final NABContact contact) {
        if (!Network.contacts.containsKey(contact.getId())) return;
        Network.contacts.put(contact.getId(), contact);
        Network.post(0, new Runnable() {
            public void run() {
                for (Object cb : Network.nabUpdated.all()) ((NABAPI.EventContactUpdatedCallback) cb).onEventContactUpdated(contact.getId(), contact);
            }
        });
    }

    @Implementation
    public static void removeContact(final int contactId) {
        if (Network.contacts.remove(contactId) == null) return;
        Network.post(0, new Runnable() {
            public void run() {
                for (Object cb : Network.nabRemoved.all()) ((NABAPI.EventContactRemovedCallback) cb).onEventContactRemoved(contactId);
            }
        });
    }

    @Implementation
    public static void retrieveContact(int contactId, final NABAPI.GetContactCallback cb) {
        final NABContact c = Network.contacts.get(contactId);
        Network.post(0, new Runnable() {
            public void run() {
                cb.onGetContact(c != null ? NABDefinitions.NABError.NAB_ERROR_NONE : NABDefinitions.NABError.NAB_ERROR_NOT_FOUND, c);
            }
        });
    }

    @Implementation
    public static void retrieveContactList(final NABAPI.GetContactsCallback cb) {
        final List<NABContact> list = new ArrayList<NABContact>(Network.contacts.values());
        Network.post(0, new Runnable() {
            public void run() { cb.onGetContacts(NABDefinitions.NABError.NAB_ERROR_NONE, list); }
        });
    }

    @Implementation
    public static void syncContactListWithCallback(NABAPI.GetContactsCallback cb, boolean enable) {
        retrieveContactList(cb);
    }

    @Implementation
    public static void fetchContactPicture(final int contactId, final NABAPI.FetchContactPictureCallback cb) {
        final NABContact c = Network.contacts.get(contactId);
        Network.post(0, new Runnable() {
            public void run() {
                cb.onFetchContactPicture(c != null ? NABDefinitions.NABError.NAB_ERROR_NONE : NABDefinitions.NABError.NAB_ERROR_NOT_FOUND,
                        contactId, c != null ? c.getPicturePath() : null);
            }
        });
    }

    @Implementation protected static long jniSubscribeEventContactAdded(NABAPI.EventContactAddedCallback c) { return Network.nabAdded.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventContactAdded(long id) { Network.nabAdded.remove(id); }
    @Implementation protected static long jniSubscribeEventContactUpdated(NABAPI.EventContactUpdatedCallback c) { return Network.nabUpdated.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventContactUpdated(long id) { Network.nabUpdated.remove(id); }
    @Implementation protected static long jniSubscribeEventContactRemoved(NABAPI.EventContactRemovedCallback c) { return Network.nabRemoved.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventContactRemoved(long id) { Network.nabRemoved.remove(id); }
    @Implementation protected static long jniSubscribeEventContactListChanged(NABAPI.EventContactListChangedCallback c) { return Network.other.add(c, null); }
    @Implementation protected static long jniSubscribeEventContactPictureChanged(NABAPI.EventContactPictureChangedCallback c) { return Network.other.add(c, null); }
}
