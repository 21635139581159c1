package com.calmetra.wmc.contacts.list.ui;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListItemRef;
import com.calmetra.wmc.contacts.list.entities.ContactListItemSetRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Abstract implementation of an {@link android.widget.Adapter} that controls the behavior of the
 * {@link android.widget.ListView} where the contacts are listed, in {@link ContactsListFragment}.
 */

public abstract class AbstractSublistContactsListAdapter extends AbstractContactsListAdapter {

    protected List<BaseContactListItem> mSectionLookupTable;

    protected Context mContext;

    protected AdapterView.OnItemClickListener mItemClickListener;

    protected ContactValues.TabletViewMode mViewMode;

    /**
     * Creates a new instance of AbstractSublistContactsListAdapter, initializes
     * the list which controls the contacts sections, and defines the context.
     *
     * @param contactListPage the {@link ContactsListFragment} that uses the created adapter
     */
    public AbstractSublistContactsListAdapter(final ContactsListFragment contactListPage) {
        super(contactListPage);
        mTag = "AbstractSublistContactsListAdapter";

        mContext = contactListPage.getActivity();
        mItemClickListener = contactListPage;

        mSectionLookupTable = new ArrayList<>();
    }

    @Override
    public void setData(final IContactListLoadedCallback cb) {
        // Wraps the caller's callback so the lookup table is rebuilt before that callback runs.
        super.setData(new IContactListLoadedCallback() {
            @Override
            public void onContactListLoaded() {
                generateLookupTable();

                if (cb != null)
                    cb.onContactListLoaded();
            }
        });
    }

    @Override
    public BaseContactListItem getItem(final int position) {
        // If the position exceeds the size of the lookup table, return null
        return mSectionLookupTable.size() > position ? mSectionLookupTable.get(position) : null;
    }

    @Override
    public int getCount() {
        return mSectionLookupTable.size();
    }

    @Override
    public int getItemViewType(final int position) {
        final BaseContactListItem item = getItem(position);

        // A position with no row falls back to CONTACT. Every ordinal stays below
        // getViewTypeCount(), which is the enum size.
        return item != null ? item.getType().ordinal() : BaseContactListItem.ContactItemType.CONTACT.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return BaseContactListItem.ContactItemType.values().length;
    }

    @Override
    public void notifyDataSetChanged() {
        // The table must be rebuilt before super notifies observers, so the list reads getCount()
        // and getItem() from the new table.
        generateLookupTable();
        super.notifyDataSetChanged();
    }

    /**
     * Creates a table which separates the contacts list into sections, so the list
     * can be grouped.
     */
    protected void generateLookupTable() {
        final long init = System.currentTimeMillis();
        final List<BaseContactListItem> tmpList = new ArrayList<>();

        int lastStartSectionIndex = -1;

        for (int i = 0; i < mContactItems.size(); i++) {
            if (mContactItems.get(i).getType() == BaseContactListItem.ContactItemType.SEPARATOR) {
                // Adds a new ContactListItemSetRef for the last section (if there had been a section before this)
                if (lastStartSectionIndex != -1)
                    tmpList.add(new ContactListItemSetRef(lastStartSectionIndex, i));

                // Adds the current group separator item
                tmpList.add(new ContactListItemRef(i));

                // Stores the next index, which will be the start index of a new section
                lastStartSectionIndex = mContactItems.size() > i ? i + 1 : i;
            }
        }

        // Creates a new reference item for the last contact preview section
        if (lastStartSectionIndex != -1)
            tmpList.add(new ContactListItemSetRef(lastStartSectionIndex, mContactItems.size()));

        // The field is replaced only after the table is fully built, so getCount() and getItem()
        // never see a half-built list.
        mSectionLookupTable = new ArrayList<>(tmpList);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag, "generateLookupTable: Lookup tablet generated in " +
                (System.currentTimeMillis() - init) + " ms");
    }

    /**
     * Determines whether at least one of the contacts in a given set is shown
     * inside one of the sublists in the currently visible range of the list.
     *
     * @param contactIds the IDs of the contacts to validate
     * @return whether at least one of the given contact IDs is currently visible
     */
    @Override
    protected boolean isContactVisible(final Set<Long> contactIds) {
        // Checks if the any of the contacts to be updated is present in the visible range of items
        final int min = mListView.getFirstVisiblePosition();
        final int max = mListView.getLastVisiblePosition();

        for (int i = min; i <= max; i++) {
            // Visible positions are rows in the lookup table and can run past its end while the
            // list is out of date.
            if (getCount() > i) {
                final BaseContactListItem item = getItem(i);

                if (item != null && item.getType() == BaseContactListItem.ContactItemType.ITEM_SET_REF) {
                    // If there is a sublist, the available items will be validated
                    final ContactListItemSetRef contactSetRef = (ContactListItemSetRef) item;

                    // Start and end are indices into mContactItems, not list positions. End is
                    // exclusive.
                    final int start = contactSetRef.getStartIndex();
                    final int end   = contactSetRef.getEndIndex();

                    for (int j = start; j < end; j++) {
                        final BaseContactListItem subItem = mContactItems.get(j);

                        if (subItem.getType() == BaseContactListItem.ContactItemType.CONTACT) {
                            final ContactListContact contactItem = (ContactListContact) subItem;

                            // Checks if the current contact exists in the set of
                            // contacts which were updated
                            if (contactIds.contains(contactItem.getContactId()))
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Provides a reference of the elements that could be shown in a contact
     * item from the contacts list.
     */
    static class ContactsRowViewHolder {
        /**
         * A row shows either a separator label or a horizontal list of contacts.
         */
        public HorizontalListView holderHorizontalListView;
        public TextView holderTvSeparator;
        public LinearLayout wrap_row_holder;
    }

}
