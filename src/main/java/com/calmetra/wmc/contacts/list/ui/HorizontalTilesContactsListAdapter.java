package com.calmetra.wmc.contacts.list.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem.ContactItemType;
import com.calmetra.wmc.contacts.list.entities.ContactListItemRef;
import com.calmetra.wmc.contacts.list.entities.ContactListItemSetRef;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparator;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Adapter for contacts ListView in Horizontal Tiles mode.
 * 
 */
public class HorizontalTilesContactsListAdapter extends AbstractSublistContactsListAdapter {

    /**
     * Holds the views of one horizontal row: the separator label above it and the list view that
     * shows the row's contact tiles.
     */
    static class ContactsRowViewHolder {

        public HorizontalListView lvContactsRow;
        public TextView tvSeparator;

    }

    // Reference of list items that contain contact sets
    private List<Integer> mContactSetReference;

    /**
     * Constructor
     * 
     * @param contactList Current contact list fragment
     */
    public HorizontalTilesContactsListAdapter(ContactsListFragment contactList) {

        super(contactList);
        mTag = "HorizontalContactsListAdapter";
        mViewMode = ContactValues.TabletViewMode.HORIZONTAL_TILES;
        mContactSetReference = new ArrayList<Integer>();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BaseContactListItem item = getItem(position);
        if (isValidViewObj(item)) {

            if (item.getType() == ContactItemType.ITEM_SET_REF) {

                ContactListItemSetRef listRef = (ContactListItemSetRef) item;
                ContactsRowViewHolder contactsRowHolder;

                // A recycled row is reused only if its row-type tag is ITEM_SET_REF and it already
                // carries a holder. Any other view is inflated again.
                if (convertView == null || convertView.getTag(R.id.tag_key_list_row_type) != item.getType() || convertView.getTag() == null) {

                    contactsRowHolder = new ContactsRowViewHolder();
                    convertView = mInflater.inflate(R.layout.contacts_row_horizontal, parent, false);

                    contactsRowHolder.tvSeparator = (TextView) convertView.findViewById(R.id.tv_separator);
                    contactsRowHolder.lvContactsRow = (HorizontalListView) convertView.findViewById(R.id.hlv_horizontal_contacts_row);

                    // Set adapter for row list view
                    contactsRowHolder.lvContactsRow.setAdapter(new HorizontalTilesContactsListRowAdapter(mContactListPage));
                    // The listener is made once per inflated row and outlives rebinding. It reads
                    // the start index from the row's tag at click time, so a recycled row reports
                    // positions for its current contacts.
                    contactsRowHolder.lvContactsRow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            int curStartIndex = 0;

                            // Fetch the row start index from the row list view tag
                            Object curStartIndexObj = parent.getTag(R.id.tag_key_sublist_start_index);
                            // If the tag is missing, empty or not a number, the start index stays
                            // 0 and the in-row position is forwarded as is.
                            if (curStartIndexObj != null && !TextUtils.isEmpty(curStartIndexObj.toString())) {
                                try {
                                    // Get the current row start index
                                    curStartIndex = Integer.valueOf(curStartIndexObj.toString());
                                }
                                catch (NumberFormatException e) {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag, "Failed to obtain row start index");
                                }
                            }

                            // Calculate absolute position on the whole contact list
                            int absPosition = curStartIndex + position;

                            // Forward the item click with the calculated position
                            mContactListPage.onItemClick(parent, view, absPosition, id);
                        }
                    });

                    convertView.setTag(contactsRowHolder);

                }
                else
                    contactsRowHolder = (ContactsRowViewHolder) convertView.getTag();

                // The end index is the exclusive bound of subList. The row adapter receives a view
                // of mContactItems, not a copy.
                int startIndex = listRef.getStartIndex();
                int endIndex = listRef.getEndIndex();

                // Set Separator text
                contactsRowHolder.tvSeparator.setText(getSeparatorText(position));
                // Set list view start index
                contactsRowHolder.lvContactsRow.setTag(R.id.tag_key_sublist_start_index, startIndex);
                // Update the row adapter with current contacts
                ((HorizontalTilesContactsListRowAdapter) contactsRowHolder.lvContactsRow.getAdapter()).setData(mContactItems.subList(startIndex, endIndex));

            }

            // The row type is stored after binding so the reuse check above can compare it on the
            // next recycle.
            convertView.setTag(R.id.tag_key_list_row_type, item.getType());
        }

        return convertView;
    }

    @Override
    protected void generateLookupTable() {

        // The parent rebuilds mSectionLookupTable first, and only then are the set references
        // indexed.
        super.generateLookupTable();

        // The list is cleared so indices from a previous lookup table don't remain.
        mContactSetReference.clear();
        for (int i = 0; i < mSectionLookupTable.size(); i++) {
            BaseContactListItem item = mSectionLookupTable.get(i);
            if (item.getType() == ContactItemType.ITEM_SET_REF)
                mContactSetReference.add(i);
        }
    }

    /**
     * Maps a list-view position to its lookup-table index. Positions past the last set return
     * null.
     */
    @Override
    public BaseContactListItem getItem(int position) {

        // Get real position from reference of contact sets
        return mContactSetReference.size() > position ? super.getItem(mContactSetReference.get(position)) : null;
    }

    /**
     * Separators and single items are left out of the count. Only rows of contact sets are shown.
     */
    @Override
    public int getCount() {

        // Only contact sets are to be displayed in list view
        return mContactSetReference.size();
    }

    /**
     * There is a single view type because getItem only ever returns ITEM_SET_REF entries.
     */
    @Override
    public int getItemViewType(int position) {

        return ContactItemType.ITEM_SET_REF.ordinal();
    }

    @Override
    public int getViewTypeCount() {

        return 1;
    }

    /**
     * Gets the separator text for a row at the specified position.
     * The separator is the lookup table entry right before the row.
     * 
     * @param position Current row position in _list view_
     * 
     * @return Separator text
     */
    private String getSeparatorText(int position) {

        // Empty text for positions beyond the known sets.
        if (position >= mContactSetReference.size())
            return "";

        // Get position of the entry before the row in lookup table
        int lookupTableIndex = mContactSetReference.get(position) - 1;
        // Get contact list item at specified position
        BaseContactListItem item = super.getItem(lookupTableIndex);
        // Check whether contact item is a reference to a separator
        if (item != null && item.getType() == ContactItemType.ITEM_REF) {
            // Get item's index
            int separatorIndex = ((ContactListItemRef) item).getIndex();
            // Get separator
            ContactListSeparator separatorItem = (ContactListSeparator) mContactItems.get(separatorIndex);

            return separatorItem.getText();
        }

        return "";
    }

}
