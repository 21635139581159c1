package com.calmetra.wmc.contacts.list.comparators;

import android.text.TextUtils;

import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsSortMode;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListBlacklistContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparator;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparatorBlacklist;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.text.Collator;
import java.util.Comparator;
import java.util.Set;

/**
 * Orders contact list items: each letter separator before its contacts (letters A-Z, then '#'),
 * contacts by name in the chosen sort mode. On the blocked page: blocked header, blocked contacts,
 * unblocked header, unblocked contacts.
 */
public class ContactListItemComparatorFactory {

    private ContactListItemComparatorFactory() {
    }

    public static Comparator<BaseContactListItem> makeComparator() {
        return makeComparator(Preferences.getContactsSortMode(), ContactsListFilter.ANDROID_ALL);
    }

    public static Comparator<BaseContactListItem> makeComparator(final ContactsSortMode sortMode,
                                                                 ContactsListFilter filter) {
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        final Set<Long> blockedIds = filter == ContactsListFilter.ANDROID_BLOCKED
                ? BlackListManager.getInstance().getBlockedContactIds() : null;

        return new Comparator<BaseContactListItem>() {
            @Override
            public int compare(BaseContactListItem lhs, BaseContactListItem rhs) {
                int result;
                if (blockedIds != null) {
                    result = blockedRank(lhs) - blockedRank(rhs);
                } else {
                    result = sectionOrder(section(lhs), section(rhs));
                    if (result == 0) {
                        result = (lhs instanceof ContactListSeparator ? 0 : 1) - (rhs instanceof ContactListSeparator ? 0 : 1);
                    }
                }
                if (result != 0 || !(lhs instanceof ContactListContact) || !(rhs instanceof ContactListContact)) {
                    return result;
                }
                ContactListContact left = (ContactListContact) lhs;
                ContactListContact right = (ContactListContact) rhs;
                result = collator.compare(sortName(left), sortName(right));
                if (result == 0) {
                    result = Long.compare(left.getContactId(), right.getContactId());
                }
                if (result == 0) {
                    result = collator.compare(number(left), number(right));
                }
                return result;
            }

            /** 0 blocked header, 1 blocked contact, 2 unblocked header, 3 unblocked contact */
            private int blockedRank(BaseContactListItem item) {
                if (item instanceof ContactListSeparatorBlacklist) {
                    return ((ContactListSeparatorBlacklist) item).isBlocked() ? 0 : 2;
                }
                if (item instanceof ContactListBlacklistContact) {
                    ContactListBlacklistContact contact = (ContactListBlacklistContact) item;
                    return contact.isVolatile() || blockedIds.contains(contact.getContactId()) ? 1 : 3;
                }
                return 3;
            }

            /** The letter the item is listed under, as the adapter picks its separators. */
            private char section(BaseContactListItem item) {
                if (item instanceof ContactListSeparator) {
                    String text = ((ContactListSeparator) item).getText();
                    return TextUtils.isEmpty(text) ? '#' : text.charAt(0);
                }
                if (!(item instanceof ContactListContact)) {
                    return '#';
                }
                ContactListContact contact = (ContactListContact) item;
                char firstChar = '#';
                if (sortMode == ContactsSortMode.SURNAME && !TextUtils.isEmpty(contact.getSurname())
                        && !contact.getSurname().trim().isEmpty()) {
                    firstChar = Utils.toAscii(Character.toUpperCase(contact.getSurname().trim().charAt(0)));
                }
                if ((sortMode == ContactsSortMode.FIRST_NAME || firstChar == '#') && !TextUtils.isEmpty(contact.getFirstName())
                        && !contact.getFirstName().trim().isEmpty()) {
                    firstChar = Utils.toAscii(Character.toUpperCase(contact.getFirstName().trim().charAt(0)));
                }
                return Character.isLetter(firstChar) ? firstChar : '#';
            }

            /** Letters first, '#' last. */
            private int sectionOrder(char lhs, char rhs) {
                if (lhs == rhs) {
                    return 0;
                }
                if (lhs == '#' || rhs == '#') {
                    return lhs == '#' ? 1 : -1;
                }
                return Character.compare(lhs, rhs);
            }

            private String sortName(ContactListContact contact) {
                String first = contact.getFirstName() == null ? "" : contact.getFirstName().trim();
                String surname = contact.getSurname() == null ? "" : contact.getSurname().trim();
                if (sortMode == ContactsSortMode.SURNAME && !surname.isEmpty()) {
                    return surname + " " + first;
                }
                return first + " " + surname;
            }

            private String number(ContactListContact contact) {
                return contact instanceof ContactListContactSingleNumber
                        ? String.valueOf(((ContactListContactSingleNumber) contact).getNumber()) : "";
            }
        };
    }
}
