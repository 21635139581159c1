/*
 * Shows contact search results as a list with one row per phone number. setData takes a map from
 * contact to its search result, flattens it into a lookup table of ContactRef rows, and refreshes
 * the list. getView then resolves each row back to the cached contact and its map entry, and fills
 * either a full header row with avatar and names or a compact row with only a number. Matched name
 * and number text is coloured with a span taken from the theme. If a contact has left the cache by
 * the time a row is drawn, the table is rebuilt and a placeholder row is shown.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactValues.ContactSearchStatus;
import com.calmetra.wmc.contacts.ContactValues.ContactsViewMode;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.ContactUtils.ContactSearchResult;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import pt.vodafone.ephoneonenet.R;

public class ContactSearchResultsAdapter extends BaseAdapter
{
	/**
	 * One list row: the contact, an index into its phone number list, and whether it is the
	 * contact's first row, which decides between the full header layout and the number-only
	 * layout.
	 */
	static class ContactRef {
		public ContactListContact contactItem;
		public int numberIndex;
		public boolean isFirst;

		public ContactRef(ContactListContact contactItem, int numberIndex, boolean isFirst) {
			this.contactItem = contactItem;
			this.numberIndex = numberIndex;
			this.isFirst = isFirst;
		}
	}

	/**
	 * Holds a row's child views under a view tag so recycled rows skip findViewById; only header
	 * rows fill ivAvatar and the name fields.
	 */
	static class ContactViewHolder
	{
		public ImageView ivAvatar;
		public TextView tvFirstName;
		public TextView tvSurname;
		public TextView tvNumber;
		public TextView tvNumberType;
	}

	private final String TAG = "SearchResultsAdapter";
	
	private Activity mActivity;
	private LayoutInflater mInflater;
	
	/**
	 * Maps each contact to its search result; as a TreeMap it keeps contacts in their natural
	 * order, and that order sets the order of the rows.
	 */
	private Map<ContactListContact, ContactSearchResult> mItems = new TreeMap<ContactListContact, ContactUtils.ContactSearchResult>();
	/**
	 * Rows in display order; list positions index into this list, so it must be rebuilt whenever
	 * mItems changes.
	 */
	private List<ContactRef> mLookupTable = new ArrayList<>();
	
	private ContactsViewMode mViewMode;

    private final ForegroundColorSpan mHighlightColor;

	public ContactSearchResultsAdapter(Activity activity)
	{
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mViewMode = Preferences.getContactsViewMode();

		TypedValue tv = new TypedValue();
		// The attribute resolves to a colour resource id that is read once here, and the same span
		// object is passed for every highlight.
		mActivity.getTheme().resolveAttribute(R.attr.highlightedTextColor, tv, true);
		mHighlightColor = new ForegroundColorSpan(
				mActivity.getResources().getColor(tv.resourceId));
	}
	
	public void setData(Map<ContactListContact, ContactSearchResult> items)
	{
		mItems = items;
		// The table is built before notifying so that getCount already reflects the new data when
		// the list asks for it.
		generateLookupTable();
		notifyDataSetChanged();
	}
	
	private void generateLookupTable() {
		mLookupTable.clear();
		for (Entry<ContactListContact, ContactSearchResult> entry : mItems.entrySet()) {
			final Contact contact = ContactUtils.getCachedContact(entry.getKey());
			// A contact missing from the cache gets no rows.
			if (contact == null) {
				continue;
			}

			// For a number match, only numbers equal to the searched value get rows: a contact
			// with three numbers where only the second matches yields one row with numberIndex 1
			// and isFirst true. Otherwise every number gets a row, so a name match on a contact
			// with three numbers yields indexes 0, 1 and 2, with only 0 marked first. A contact
			// with no numbers is not listed at all.
			if (entry.getValue().status == ContactSearchStatus.MATCH_NUMBER) {
				final List<PhoneNumber> numbers = contact.getNumbers();
				boolean isFirst = true;
				for (int i = 0; i < numbers.size(); i++) {
					if (entry.getValue().source.equals(numbers.get(i).getNormalizedValue())) {
						mLookupTable.add(new ContactRef(entry.getKey(), i, isFirst));
						isFirst = false;
					}
				}
			} else {
				for (int i = 0; i < contact.getNumbersCount(); i++) {
					mLookupTable.add(new ContactRef(entry.getKey(), i, i == 0));
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mLookupTable.size();
	}

	@Override
	public ContactRef getItem(int position) {
		return mLookupTable.size() > position ? mLookupTable.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ContactRef contactRef = getItem(position);
		final ContactSearchResult result = mItems.get(contactRef.contactItem);
		View view;
		
		final Contact contact = com.calmetra.wmc.utils.ContactUtils.getCachedContact(contactRef.contactItem);
		if (contact == null) {
			view = handleInvalidView(convertView);
		} else {
			final ContactViewHolder contactHolder;

			// A recycled view is reused only if its stored row type matches, because header and
			// number rows use different layouts; a mismatch forces a fresh inflate.
			if (convertView == null || !Boolean.valueOf(contactRef.isFirst).equals(convertView.getTag(R.id.tag_key_list_row_type))) {
				convertView = mInflater.inflate(
						contactRef.isFirst ? R.layout.contacts_search_result_row : R.layout.contacts_search_result_number_row, parent,
						false);
				contactHolder = new ContactViewHolder();

				if (contactRef.isFirst) {
					contactHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);

					// In surname-first mode the holder's two fields point at swapped views, so
					// tvFirstName always receives the first name wherever it sits on screen.
					if (mViewMode == ContactsViewMode.FIRST_NAME_FIRST) {
						contactHolder.tvFirstName = (TextView) convertView.findViewById(R.id.tv_first_name);
						contactHolder.tvSurname = (TextView) convertView.findViewById(R.id.tv_surname);
					} else if (mViewMode == ContactsViewMode.SURNAME_FIRST) {
						contactHolder.tvFirstName = (TextView) convertView.findViewById(R.id.tv_surname);
						contactHolder.tvSurname = (TextView) convertView.findViewById(R.id.tv_first_name);
					}
				}

				contactHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
				contactHolder.tvNumberType = (TextView) convertView.findViewById(R.id.tv_number_type);
				convertView.setTag(R.id.tag_key_list_row_holder, contactHolder);
			} else {
				contactHolder = (ContactViewHolder) convertView.getTag(R.id.tag_key_list_row_holder);
			}

			if (contactRef.isFirst) {
				ChatManager.getInstanceInternal().getContactPhoto(mActivity, contact.getId(), contactHolder.ivAvatar);
				contactHolder.tvFirstName.setText(ContactUtils.highlightText(ContactValues.ContactSearchStatus.MATCH_NAME,
						contact.getFirstName(), result, mHighlightColor));
				if (mViewMode == ContactsViewMode.FIRST_NAME_FIRST) {
					contactHolder.tvSurname.setText(ContactUtils.highlightSurname(contact, result, null, mHighlightColor));
				} else if (mViewMode == ContactsViewMode.SURNAME_FIRST) {
					// Visibility is restored explicitly because a recycled view may have been
					// hidden for a contact without a surname.
					if (TextUtils.isEmpty(contact.getSurname())) {
						contactHolder.tvSurname.setVisibility(View.GONE);
					} else {
						if (contactHolder.tvSurname.getVisibility() != View.VISIBLE) {
							contactHolder.tvSurname.setVisibility(View.VISIBLE);
						}
						contactHolder.tvSurname.setText(ContactUtils.highlightSurname(contact, result, ",", mHighlightColor));
					}
				}
			}

			final IContactPoint number = (IContactPoint) contact.getNumbers().get(contactRef.numberIndex);
			CharSequence cs = number.getNormalizedValue();
			// Only the number equal to the search source, ignoring case, is highlighted; the other
			// numbers of a name-matched contact show plain.
			if (result.source.equalsIgnoreCase(number.getNormalizedValue())) {
				cs = ContactUtils.highlightnumber(number, result, null, mHighlightColor);
			}
			contactHolder.tvNumber.setText(cs);
			contactHolder.tvNumberType.setText(number.getLabel().toUpperCase());

			// Stored after binding so the recycle check above knows which layout this view holds
			// the next time it is reused.
			convertView.setTag(R.id.tag_key_list_row_type, contactRef.isFirst);
			view = convertView;
		}

		return view;
	}
	
	/**
	 * Covers a contact that left the cache after the table was built. It logs, rebuilds the table,
	 * asks the list to refresh, and returns the recycled view or a placeholder.
	 */
	private View handleInvalidView(View convertView)
	{
		ReportManagerAPI.log(LogLevel.LL_WARN, "SearchResultsAdapter", "getView: Invalid contact found. Contact row won't be shown");
		// The rebuild drops the missing contact, because the table builder skips contacts that are
		// not cached.
		generateLookupTable();
		notifyDataSetChanged();
		
		if(convertView == null)
		{
			View nullItemView = mInflater.inflate(R.layout.null_item, null);
			convertView = nullItemView;
		}
		
		return convertView;
	}
}
