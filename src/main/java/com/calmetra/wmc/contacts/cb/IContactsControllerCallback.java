package com.calmetra.wmc.contacts.cb;

import android.support.v4.app.FragmentActivity;

import com.calmetra.wmc.contacts.entities.Contact;

import java.util.List;

/**
 * This interface defines a set of methods that allows the application to interact with the
 * contacts (details) controller.
 */
public interface IContactsControllerCallback {

    /**
     * Check if a phone number is selected to be edited.
     *
     * @param number Phone number to check
     */
    boolean isNumberSelected(String number);

    /**
     * Toggle a phone number selected state for edition.
     *
     * @param number Phone number to toggle
     */
    void toggleNumberSelected(String number);

    /**
     * Check if an email is selected to be edited.
     *
     * @param contactId Contact identifier to check
     * @param emails    Emails to check
     */
    boolean isEmailSelected(long contactId, List<String> emails);

    /**
     * Toggle an email selected state for edition.
     *
     * @param contactId Contact identifier to update
     * @param email     Email to check
     */
    void toggleEmailSelected(long contactId, String email);

    /**
     * Remove an email from selection.
     *
     * @param contactId Contact identifier to update
     * @param emails    Emails to check
     */
    void removeEmailSelected(long contactId, List<String> emails);

    /**
     * Check if a contact is selected.
     *
     * @param contactId Contact identifier to check
     */
    boolean isContactSelected(long contactId);

    /**
     * Toggle a contact selected state.
     *
     * @param contactId Contact identifier to update
     */
    void toggleSelectedContact(long contactId);

    /**
     * Remove a contact from selection.
     *
     * @param contactId Contact identifier to check
     */
    void removeSelectedContact(long contactId);

    /**
     * Check if a phone number is fetching capabilities.
     *
     * @param number Phone number identifier to check
     */
    boolean isNumberFetchingCaps(String number);

    /**
     * Toggle a number fetching capabilities state
     *
     * @param number Phone number state to update
     */
    void toggleFetchingNumberSelected(String number);

    /**
     * Remove a phone number from fetching capabilities state
     *
     * @param number Phone number state to update
     */
    void removeFetchingNumberSelected(String number);

    /**
     * It returns activity.
     *
     * @return Activity
     */
    FragmentActivity getActivity();

    /**
     * It refreshes a specific contact.
     *
     * @param contactId   Contact identifier to refresh
     * @param updatedContact Updated contact info
     */
    void refreshContact(long contactId, Contact updatedContact);

    /**
     * It called when a contact is deleted.
     */
    void onContactDeleted();

    /**
     * Sets the contact photos.
     *
     * @param contactId Contact identifier
     */
    void setContactPhotos(long contactId);

}
