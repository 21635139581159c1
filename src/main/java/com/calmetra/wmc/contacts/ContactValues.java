/*
 * Holds the contacts module's enums. Several constants carry a fixed value read through an
 * accessor: ContactsListMode a multi-selection flag, ContactSearchStatus a match flag,
 * TabletViewMode a module argument name, and ContactsListFilter a source from a private enum.
 */
package com.calmetra.wmc.contacts;

import com.calmetra.wmc.modules.ModuleManager;

import java.util.LinkedHashSet;

/**
 * Contacts module values
 *
 */
public class ContactValues {

    public enum ContactsListMode {
        /**
         * Only the three PICK_MULTI_PHONE_NUMBER* modes select multiple entries; every other mode
         * selects one.
         */
        ADDRESS_BOOK(false), PICK_PHONE_NUMBER(false), PICK_MULTI_PHONE_NUMBER(true), PICK_CONTACT(false), PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER(true), PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE(true), INVITE_FRIENDS(false), MANAGE_BLOCKED_CONTACTS(false);

        private boolean mSelectsMultiple;

        private ContactsListMode(boolean selectsMultiple) {
            this.mSelectsMultiple = selectsMultiple;
        }

        public boolean selectsMultiple() {
            return mSelectsMultiple;
        }
    }

    public enum InviteFriendsMode {
        SMS, EMAIL, FACEBOOK
    }

    public enum ContactsViewMode {
        FIRST_NAME_FIRST, SURNAME_FIRST
    }

    public enum ContactsSortMode {
        FIRST_NAME, SURNAME
    }

    public enum TabletViewMode {
        GRID("grid_mode_enabled"),
        HORIZONTAL_TILES("horizontal_tiles_mode_enabled");

        private String mArgName;

        private TabletViewMode(String argName) {
            this.mArgName = argName;
        }

        /**
         * Each call asks ModuleManager again for the "Contacts" module's boolean argument, so
         * nothing is cached here.
         */
        public boolean isEnabled() {
            return ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", mArgName);
        }
    }

    public enum ContactsDataSource {
        ANDROID, NAB
    }

    public enum ContactsListMessageState {
        NO_MESSAGE, LOADING_CONTACTS, NO_CONTACTS, NO_JOYN_CONTACTS, NO_FAVOURITE_CONTACTS, NO_SEARCH_RESULTS, NOT_REGISTERED
    }

    public enum RawContactsMode {
        DISABLED, ALL, JOYN
    }

    public enum ContactSearchStatus {
        /**
         * Every status except NO_MATCH reports a match, so a search with no criteria keeps every
         * contact.
         */
        NO_CRITERIA(true),
        MATCH_NAME(true),
        MATCH_NUMBER(true),
        MATCH_EMAIL(true),
        NO_MATCH(false);

        private boolean mMatch;

        private ContactSearchStatus(boolean match) {
            this.mMatch = match;
        }

        public boolean match() {
            return mMatch;
        }
    }

    public enum ContactsListFilter {
        ANDROID_ALL(ContactsSource.ANDROID),
        ANDROID_FAVORITES(ContactsSource.ANDROID),
        ANDROID_JOYN(ContactsSource.ANDROID),
        ANDROID_EMAIL(ContactsSource.ANDROID),
        ANDROID_BLOCKED(ContactsSource.ANDROID),
        FACEBOOK_ALL(ContactsSource.FACEBOOK);

        private ContactsSource mSource;

        ContactsListFilter(ContactsSource source) {
            this.mSource = source;
        }

        /**
         * Five filters have the ANDROID source and only FACEBOOK_ALL has the FACEBOOK source, so
         * exactly one of these two checks is true.
         */
        public boolean fromAndroid() {
            return mSource == ContactsSource.ANDROID;
        }

        public boolean fromFacebook() {
            return mSource == ContactsSource.FACEBOOK;
        }

        /**
         * Null entries are skipped and duplicates collapse, keeping first-insertion order:
         * toSet(FACEBOOK_ALL, null, ANDROID_ALL, FACEBOOK_ALL) gives [FACEBOOK_ALL, ANDROID_ALL].
         * The varargs array itself must not be null, as its length is read first.
         */
        public static LinkedHashSet<ContactsListFilter> toSet(ContactsListFilter... filters) {
            LinkedHashSet<ContactsListFilter> pages = new LinkedHashSet<>(filters.length);
            for (ContactsListFilter filter : filters) {
                if (filter != null)
                    pages.add(filter);
            }
            return pages;
        }
    }

    /**
     * Kept private, so callers test the source only through fromAndroid() and fromFacebook().
     */
    private enum ContactsSource {
        ANDROID, FACEBOOK
    }
}
