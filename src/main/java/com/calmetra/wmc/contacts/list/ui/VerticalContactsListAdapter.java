/*
 * Backs a vertical contact list with rows for the user's profile, letter separators, the
 * blocked-list header, phone contacts, single-number contacts, blocked contacts and Facebook
 * friends, and supplies the letter sections used for fast scrolling. getView switches on each
 * item's type and gets a row from a get...ViewHolder method. That method either reuses a recycled
 * view whose type tag matches or inflates a layout and stores a fresh holder on it. The row is
 * then filled by the matching set...View method. Contact data is read from caches at bind time; a
 * missing entry logs a warning and calls notifyDataSetChanged, which also rebuilds the sections
 * read by the SectionIndexer methods.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.ContactsViewMode;
import com.calmetra.wmc.contacts.ContactValues.InviteFriendsMode;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListBlacklistContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactMyProfile;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparator;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparatorBlacklist;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.social.FacebookManager;
import com.calmetra.wmc.social.entities.FacebookFriend;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.ArrayList;
import java.util.HashMap;

import pt.vodafone.ephoneonenet.R;

public class VerticalContactsListAdapter extends AbstractSimpleContactsListAdapter implements SectionIndexer
{

	/**
	 * Holds the view references shared by every contact-style row, so setBaseAndroidContactView
	 * can fill photo and names for phone, single-number and blocked rows alike.
	 */
	abstract static class BaseContactViewHolder
	{
		public View vContainer;
		public ImageView ivContactImage;
		public TextView tvContactFirstName;
		public TextView tvContactSurname;
	}

	static class SeparatorViewHolder
	{
		public TextView tvSeparator;

		/**
		 * Copies the reference from the holder stored on a recycled row into this fresh holder, so
		 * the caller's later setText acts on the recycled row's own TextView.
		 */
		public void update(SeparatorViewHolder another)
		{
			tvSeparator = another.tvSeparator;
		}
	}

	/**
	 * Used for phone-contact and profile rows built from the contacts_row_phone layout;
	 * ivFetchCapsStatus is the ProgressBar that setContactNumberView shows while a number's
	 * capabilities are being fetched.
	 */
	static class ContactViewHolder extends BaseContactViewHolder
	{
		public ImageView ivRcseStatus;
		public ProgressBar ivFetchCapsStatus;
		public ImageView ivSelected;

		/**
		 * Every field has to be copied here; a field left out stays null in the fresh holder and
		 * the set...View methods would call into it.
		 */
		public void update(ContactViewHolder another)
		{
			vContainer = another.vContainer;
			ivContactImage = another.ivContactImage;
			tvContactFirstName = another.tvContactFirstName;
			tvContactSurname = another.tvContactSurname;
			ivRcseStatus = another.ivRcseStatus;
			ivFetchCapsStatus = another.ivFetchCapsStatus;
			ivSelected = another.ivSelected;
		}
	}

	/**
	 * Adds the number line; the same phone layout is used, with tvNumber made visible when
	 * inflated.
	 */
	static class ContactNumberViewHolder extends ContactViewHolder
	{
		public TextView tvNumber;

		/**
		 * Repeats the parent's copying field by field rather than calling it, so any field added
		 * to ContactViewHolder must be added here as well.
		 */
		public void update(ContactNumberViewHolder another)
		{
			vContainer = another.vContainer;
			ivContactImage = another.ivContactImage;
			tvContactFirstName = another.tvContactFirstName;
			tvContactSurname = another.tvContactSurname;
			ivRcseStatus = another.ivRcseStatus;
			ivFetchCapsStatus = another.ivFetchCapsStatus;
			ivSelected = another.ivSelected;
			tvNumber = another.tvNumber;
		}
	}

	/**
	 * Holder for the contacts_row_blocked layout, which has no RCS or selection views, only the
	 * blocked icon.
	 */
	static class BlockedContactViewHolder extends BaseContactViewHolder
	{
		public ImageView ivBlockedStatus;

		public void update(BlockedContactViewHolder another)
		{
			vContainer = another.vContainer;
			ivContactImage = another.ivContactImage;
			tvContactFirstName = another.tvContactFirstName;
			tvContactSurname = another.tvContactSurname;
			ivBlockedStatus = another.ivBlockedStatus;
		}
	}

	/**
	 * Facebook rows use the phone layout but keep only the container, picture and name views; the
	 * RCS and selection views stay as inflated.
	 */
	static class FacebookFriendViewHolder extends BaseContactViewHolder
	{
		public void update(FacebookFriendViewHolder another)
		{
			vContainer = another.vContainer;
			ivContactImage = another.ivContactImage;
			tvContactFirstName = another.tvContactFirstName;
			tvContactSurname = another.tvContactSurname;
		}
	}

	/**
	 * Item count at the last section rebuild; -1 means nothing has been built yet, so it differs
	 * from any real size.
	 */
	private int lastContactListSize = -1;
	/**
	 * Maps each section letter to the list position of its separator; when two separators share a
	 * first letter, the later position overwrites the earlier one.
	 */
	private HashMap<String, Integer> sectionIndexer;
	/**
	 * Section letters in list order, returned as-is by getSections; one entry per non-empty
	 * separator, so it can hold a letter twice where the map has it once.
	 */
	private String[] sections;

	@Override
	public void notifyDataSetChanged()
	{
		// Called first so the list redraws even when the existing sections are kept.
		super.notifyDataSetChanged();
		// Generate List of Sections
		if (sections == null || lastContactListSize != mContactItems.size())
		{
			// Sections are rebuilt only when none exist or the item count changed; a change that
			// keeps the same count keeps the old letters and positions.
			ArrayList<String> sect = new ArrayList<String>();
			sectionIndexer = new HashMap<String, Integer>();

			for (int i = 0; i < mContactItems.size(); i++)
			{
				BaseContactListItem listItem = mContactItems.get(i);
				if (listItem != null && listItem instanceof ContactListSeparator)
				{
					String text = ((ContactListSeparator) listItem).getText();
					if (!TextUtils.isEmpty(text))
					{
						// Only the first character of a non-empty label is kept, e.g. a separator
						// "B" at position 7 adds "B" to the list and maps "B" to 7.
						String chr = text.substring(0, 1);
						sect.add(chr);
						sectionIndexer.put(chr, i);
					}
				}
			}

			// toArray fills this array if it is large enough and otherwise returns a new one, so
			// the result always has one entry per collected letter even when the map holds fewer
			// keys.
			sections = new String[sectionIndexer.size()];
			sections = sect.toArray(sections);
			lastContactListSize = mContactItems.size();
		}
	}

	public VerticalContactsListAdapter(ContactsListFragment contactListPage)
	{
		super(contactListPage);
		// mTag labels every log line this adapter writes.
		mTag = "VerticalContactsListAdapter";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		BaseContactListItem item = getItem(position);

		// A null item is logged, triggers a section rebuild and yields the recycled view or an
		// empty null_item row, so the list still gets a view for this position.
		if (item == null)
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag, "getView: Invalid contact item found. Contact row won't be shown");
			notifyDataSetChanged();
			return (convertView != null) ? convertView : mInflater.inflate(R.layout.null_item, null);
		}

		// Each case creates an empty holder; the get...ViewHolder call fills it from the recycled
		// row's stored holder or from a fresh inflate, and the set...View call then writes data
		// through it.
		switch (item.getType())
		{
			case MY_PROFILE:
			{
				ContactViewHolder holder = new ContactViewHolder();
				// The profile row goes through the phone-contact reuse path, so it can take over a
				// recycled CONTACT row and vice versa.
				convertView = getMyProfileViewHolder(convertView, parent, holder, item);
				setMyProfileView(holder, item);
				break;
			}
			case SEPARATOR:
			{
				SeparatorViewHolder holder = new SeparatorViewHolder();
				convertView = getSeparatorViewHolder(convertView, parent, holder, item);
				setSeparatorView(holder, item);
				break;
			}
			case SEPARATOR_BLACKLIST:
			{
				SeparatorViewHolder holder = new SeparatorViewHolder();
				convertView = getBlockedHeaderViewHolder(convertView, parent, holder, item);
				setBlockedHeaderView(holder, item);
				break;
			}
			case CONTACT_SINGLE_NUMBER:
			{
				ContactNumberViewHolder holder = new ContactNumberViewHolder();
				convertView = getContactNumberViewHolder(convertView, parent, holder, item);
				// setContactNumberView looks the contact up again and may itself log and request a
				// refresh.
				setContactNumberView(holder, (ContactListContactSingleNumber) item);
				break;
			}
			case CONTACT:
			{
				ContactListContact contactItem = (ContactListContact) item;
				// The page's list filter picks the data source: Android contacts come from
				// ContactUtils' cache, Facebook friends from FacebookManager's cache keyed by the
				// item's contact id.
				if(mContactListPage.getListFilter().fromAndroid())
				{
					Contact contact = ContactUtils.getCachedContact(contactItem);
					// A contact no longer in the cache is skipped like a null item: logged,
					// sections refreshed, recycled or empty row returned.
					if (contact == null)
					{
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag, "getView: Invalid contact found. Contact row won't be shown");
						notifyDataSetChanged();
						return (convertView != null) ? convertView : mInflater.inflate(R.layout.null_item, null);
					}

					ContactViewHolder holder = new ContactViewHolder();
					convertView = getAndroidContactViewHolder(convertView, parent, holder, contactItem);
					setAndroidContactView(holder, contact);
				}
				else if(mContactListPage.getListFilter().fromFacebook())
				{
					FacebookFriend friend = FacebookManager.getInstance().getCachedFriendById(contactItem.getContactId());
					if (friend == null)
					{
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag, "getView: Invalid contact found. Contact row won't be shown");
						notifyDataSetChanged();
						return (convertView != null) ? convertView : mInflater.inflate(R.layout.null_item, null);
					}

					FacebookFriendViewHolder holder = new FacebookFriendViewHolder();
					convertView = getFacebookContactViewHolder(convertView, parent, holder, contactItem);
					setFacebookContactView(holder, friend);
				}

				break;
			}
			case BLACKLIST_CONTACT:
			{
				ContactListBlacklistContact blockedContactItem = (ContactListBlacklistContact) item;
				// Blocked rows always read from the Android contact cache, whatever the list
				// filter says.
				Contact contact = ContactUtils.getCachedContact(blockedContactItem);
				if (contact == null)
				{
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag, "getView: Invalid contact found. Contact row won't be shown");
					notifyDataSetChanged();
					return (convertView != null) ? convertView : mInflater.inflate(R.layout.null_item, null);
				}

				BlockedContactViewHolder holder = new BlockedContactViewHolder();
				convertView = getBlockedAndroidContactViewHolder(convertView, parent, holder, blockedContactItem);
				// The position is passed on because the blocked icon depends on where the row sits
				// relative to the unblocked header.
				setBlockedAndroidContactView(holder, contact, position);
				break;
			}
			default:
			{
				// Unhandled types are logged and the recycled view is returned untouched.
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag, "getView: Invalid item type: " + item.getType().name());
				break;
			}
		}

		return convertView;
	}

	private View getMyProfileViewHolder(View convertView, ViewGroup parent, ContactViewHolder viewHolder, BaseContactListItem item)
	{
		// Delegates to the phone-contact builder, which accepts recycled rows tagged CONTACT or
		// MY_PROFILE.
		return getAndroidContactViewHolder(convertView, parent, viewHolder, item);
	}

	private View getSeparatorViewHolder(View convertView, ViewGroup parent, SeparatorViewHolder viewHolder, BaseContactListItem item)
	{
		// Reuses only rows built as separators; both separator kinds share one layout, so either
		// tag qualifies. The tags are enum constants, so the == comparison matches them.
		if (convertView != null && (convertView.getTag(R.id.tag_key_list_row_type) == BaseContactListItem.ContactItemType.SEPARATOR
				|| convertView.getTag(R.id.tag_key_list_row_type) == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST))
		{
			viewHolder.update((SeparatorViewHolder) convertView.getTag(R.id.tag_key_list_row_holder));
		}
		else
		{
			convertView = mInflater.inflate(R.layout.contacts_row_separator, parent, false);
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			viewHolder.tvSeparator = (TextView) convertView.findViewById(R.id.tv_contact_list_letter);
			// Both tags are required: later getView calls check the type tag before casting the
			// holder tag to this holder class.
			convertView.setTag(R.id.tag_key_list_row_type, item.getType());
			convertView.setTag(R.id.tag_key_list_row_holder, viewHolder);
		}

		return convertView;
	}

	private View getBlockedHeaderViewHolder(View convertView, ViewGroup parent, SeparatorViewHolder viewHolder, BaseContactListItem item)
	{
		return getSeparatorViewHolder(convertView, parent, viewHolder, item);
	}

	private View getContactNumberViewHolder(View convertView, ViewGroup parent, ContactNumberViewHolder viewHolder, BaseContactListItem item)
	{
		// Reuses only rows built for CONTACT_SINGLE_NUMBER, since only their stored holder is a
		// ContactNumberViewHolder with tvNumber.
		if (convertView != null && convertView.getTag(R.id.tag_key_list_row_type) == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER)
		{
			viewHolder.update((ContactNumberViewHolder) convertView.getTag(R.id.tag_key_list_row_holder));
		}
		else
		{
			convertView = mInflater.inflate(R.layout.contacts_row_phone, parent, false);
			viewHolder.vContainer = convertView.findViewById(R.id.rl_contact_row_container);
			viewHolder.ivContactImage = (ImageView) convertView.findViewById(R.id.iv_contact_picture);
			viewHolder.ivRcseStatus = (ImageView) convertView.findViewById(R.id.iv_contact_rcse_status);
			viewHolder.ivFetchCapsStatus = (ProgressBar) convertView.findViewById(R.id.iv_contact_fetching_caps);
			viewHolder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_contact_selected);

			// In SURNAME_FIRST mode the holder's name fields are bound crosswise: first-name text
			// goes into tv_contact_surname and surname text into tv_contact_first_name. The
			// set...View methods depend on this binding.
			if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST)
			{
				viewHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
				viewHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_surname);
			}
			else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST)
			{
				viewHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_surname);
				viewHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
			}

			viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_contact_number);
			// The number line is made visible only on inflate; recycled single-number rows keep it
			// visible from that first pass.
			viewHolder.tvNumber.setVisibility(View.VISIBLE);
			convertView.setTag(R.id.tag_key_list_row_type, item.getType());
			convertView.setTag(R.id.tag_key_list_row_holder, viewHolder);
		}

		return convertView;
	}

	private View getAndroidContactViewHolder(View convertView, ViewGroup parent, ContactViewHolder viewHolder, BaseContactListItem item)
	{
		// A row built for either a contact or the profile holds a ContactViewHolder, so either can
		// be reused here.
		if (convertView != null && (convertView.getTag(R.id.tag_key_list_row_type) == BaseContactListItem.ContactItemType.CONTACT
				|| convertView.getTag(R.id.tag_key_list_row_type) == BaseContactListItem.ContactItemType.MY_PROFILE))
		{
			viewHolder.update((ContactViewHolder) convertView.getTag(R.id.tag_key_list_row_holder));
		}
		else
		{
			convertView = mInflater.inflate(R.layout.contacts_row_phone, parent, false);
			viewHolder.vContainer = convertView.findViewById(R.id.rl_contact_row_container);
			viewHolder.ivContactImage = (ImageView) convertView.findViewById(R.id.iv_contact_picture);
			viewHolder.ivRcseStatus = (ImageView) convertView.findViewById(R.id.iv_contact_rcse_status);
			viewHolder.ivFetchCapsStatus = (ProgressBar) convertView.findViewById(R.id.iv_contact_fetching_caps);
			viewHolder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_contact_selected);

			if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST)
			{
				viewHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
				viewHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_surname);
			}
			else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST)
			{
				viewHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_surname);
				viewHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
			}

			convertView.setTag(R.id.tag_key_list_row_type, item.getType());
			convertView.setTag(R.id.tag_key_list_row_holder, viewHolder);
		}

		return convertView;
	}

	private View getBlockedAndroidContactViewHolder(View convertView, ViewGroup parent, BlockedContactViewHolder viewHolder, BaseContactListItem item)
	{
		// Only rows inflated from the blocked layout are reused, since other layouts lack the
		// blocked icon.
		if (convertView != null && convertView.getTag(R.id.tag_key_list_row_type) == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT)
		{
			viewHolder.update((BlockedContactViewHolder) convertView.getTag(R.id.tag_key_list_row_holder));
		}
		else
		{
			convertView = mInflater.inflate(R.layout.contacts_row_blocked, parent, false);
			viewHolder.vContainer = convertView.findViewById(R.id.rl_contact_row_container);
			viewHolder.ivContactImage = (ImageView) convertView.findViewById(R.id.iv_contact_picture);
			viewHolder.ivBlockedStatus = (ImageView) convertView.findViewById(R.id.iv_contact_blocked_status);

			if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST)
			{
				viewHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
				viewHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_surname);
			}
			else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST)
			{
				viewHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_surname);
				viewHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
			}

			convertView.setTag(R.id.tag_key_list_row_type, item.getType());
			convertView.setTag(R.id.tag_key_list_row_holder, viewHolder);

		}

		return convertView;
	}

	private View getFacebookContactViewHolder(View convertView, ViewGroup parent, FacebookFriendViewHolder viewHolder, BaseContactListItem item)
	{
		// Matches on the item's own type, which getView only passes here for CONTACT items.
		if (convertView != null && convertView.getTag(R.id.tag_key_list_row_type) == item.getType())
		{
			viewHolder.update((FacebookFriendViewHolder) convertView.getTag(R.id.tag_key_list_row_holder));
		}
		else
		{
			convertView = mInflater.inflate(R.layout.contacts_row_phone, parent, false);
			viewHolder.vContainer = convertView.findViewById(R.id.rl_contact_row_container);
			viewHolder.ivContactImage = (ImageView) convertView.findViewById(R.id.iv_contact_picture);

			if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST)
			{
				viewHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
				viewHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_surname);
			}
			else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST)
			{
				viewHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_surname);
				viewHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
			}

			convertView.setTag(R.id.tag_key_list_row_type, item.getType());
			convertView.setTag(R.id.tag_key_list_row_holder, viewHolder);
		}

		return convertView;
	}

	private void setMyProfileView(ContactViewHolder viewHolder, BaseContactListItem item)
	{
		// The cast holds because getView only calls this for MY_PROFILE items.
		ContactListContactMyProfile contactItemMyProfile = (ContactListContactMyProfile) item;

		viewHolder.tvContactFirstName.setText(contactItemMyProfile.getFirstName());

		if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST)
		{
			viewHolder.tvContactSurname.setText(contactItemMyProfile.getSurname());
		}
		else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST)
		{
			// In surname-first mode an empty surname hides its view. A non-empty one turns it
			// visible again, because a recycled row may have hidden it, and gets a trailing comma,
			// e.g. "Silva," beside "Ana".
			if (TextUtils.isEmpty(contactItemMyProfile.getSurname()))
			{
				viewHolder.tvContactSurname.setVisibility(View.GONE);
			}
			else
			{
				if (viewHolder.tvContactSurname.getVisibility() != View.VISIBLE)
					viewHolder.tvContactSurname.setVisibility(View.VISIBLE);

				viewHolder.tvContactSurname.setText(contactItemMyProfile.getSurname() + ",");
			}
		}


		// The profile photo comes from MyProfileManager; when it is null,
		// ContactUtils.loadVolatilePhoto fills the image view instead.
		if (mPhotosAvailable)
		{
			Bitmap photo = MyProfileManager.getInstance().getProfile().getPhoto();
			if (photo == null)
				ContactUtils.loadVolatilePhoto(viewHolder.ivContactImage);
			else
				viewHolder.ivContactImage.setImageBitmap(photo);
		}
	}

	private void setBlockedHeaderView(SeparatorViewHolder viewHolder, BaseContactListItem item)
	{
		ContactListSeparatorBlacklist headerItem = (ContactListSeparatorBlacklist) item;
		// The blocked header shows its full label text, unlike the section list, which keeps only
		// the first letter.
		viewHolder.tvSeparator.setText(headerItem.getText());
	}

	private void setSeparatorView(SeparatorViewHolder viewHolder, BaseContactListItem item)
	{
		ContactListSeparator separatorItem = (ContactListSeparator) item;
		viewHolder.tvSeparator.setText(separatorItem.getText());
	}

	private void setAndroidContactView(ContactViewHolder viewHolder, Contact contact)
	{
		// Photo and names are set first; the steps below only adjust the RCS icon and the
		// selection state.
		setBaseAndroidContactView(viewHolder, contact);

		if (mDisplayRcsStatus)
		{
			// Set the RCS status
			int rcsStatusVisibility = contact.isRcs() ? View.VISIBLE : View.GONE;
			// Here the RCS flag comes from the Contact itself, whereas single-number rows query
			// CapabilitiesManager per number.
			viewHolder.ivRcseStatus.setVisibility(rcsStatusVisibility);
		}

		// In email invite mode selection is checked against the contact's email values; otherwise,
		// in multi-select mode, against the contact id. A selected row gets the container's
		// selected state and a visible tick.
		if (mContactListPage.getListMode() == ContactsListMode.INVITE_FRIENDS
				&& mContactListPage.getInviteMode() == InviteFriendsMode.EMAIL)
		{
			boolean isSelected = mContactListPage.isEmailSelected(contact.getId(), contact.getEmailValues());
			viewHolder.vContainer.setSelected(isSelected);
			viewHolder.ivSelected.setVisibility(!isSelected ? View.GONE : View.VISIBLE);
		}
		else if (mIsMultipleSelector)
		{
			boolean isSelected = mContactListPage.isContactSelected(contact.getId());
			viewHolder.vContainer.setSelected(isSelected);
			viewHolder.ivSelected.setVisibility(!isSelected ? View.GONE : View.VISIBLE);
		}
	}

	private void setContactNumberView(ContactNumberViewHolder viewHolder, ContactListContactSingleNumber item)
	{
		// Resolved again by contact id; if it is missing, the row keeps whatever the recycled view
		// showed and only a refresh is requested.
		Contact contact = ContactManager.getInstanceInternal().getCachedContactById(item.getContactId());
		if (contact == null)
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, mTag, "getView: Invalid contact found. Contact row won't be shown");
			notifyDataSetChanged();
			return;
		}

		setBaseAndroidContactView(viewHolder, contact);
		// The progress bar is hidden up front so a recycled row never keeps it; it is shown again
		// only in the fetching branch below.
		viewHolder.ivFetchCapsStatus.setVisibility(View.GONE);

		if (mDisplayRcsStatus)
		{
			// Set the RCS status
			Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(item.getInternationalNumber(), false, null);
			int rcsStatusVisibility = caps != null && caps.isRCSe() ? View.VISIBLE : View.GONE;
			viewHolder.ivRcseStatus.setVisibility(rcsStatusVisibility);
		}

		if (mIsMultipleSelector)
		{
			// Selected numbers show the tick with the container selected and not pressed.
			// Otherwise the fetching state drives everything: a fetching number shows selected,
			// pressed, the progress bar and the tick with the RCS icon hidden, and an idle one
			// shows none of these.
			boolean isSelected = mContactListPage.isNumberSelected(item.getNumber());
			viewHolder.vContainer.setSelected(isSelected);
			viewHolder.vContainer.setPressed(!isSelected);
			viewHolder.ivSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);

			if (!isSelected)
			{
				boolean isFetchingCaps = mContactListPage.isNumberFetchingCaps(item.getNumber());
				viewHolder.vContainer.setSelected(isFetchingCaps);
				viewHolder.vContainer.setPressed(isFetchingCaps);
				int vis = (isFetchingCaps) ? View.VISIBLE : View.GONE;
				viewHolder.ivFetchCapsStatus.setVisibility(vis);

				if (vis == View.VISIBLE)
				{
					viewHolder.ivRcseStatus.setVisibility(View.GONE);
				}

				viewHolder.ivSelected.setVisibility(!isFetchingCaps ? View.GONE : View.VISIBLE);
			}
		}

		// The number text is always written last, after every visibility change.
		viewHolder.tvNumber.setText(item.getNumber());
	}

	private void setBlockedAndroidContactView(BlockedContactViewHolder viewHolder, Contact contact, int position)
	{
		setBaseAndroidContactView(viewHolder, contact);

		// Set the blacklisted status
		int blockedStatusVisibility = position < mUnblockedHeaderIndex ? View.VISIBLE : View.GONE;
		viewHolder.ivBlockedStatus.setVisibility(blockedStatusVisibility);
	}

	/**
	 * Shared by phone, single-number and blocked rows; relies on the crosswise name binding made
	 * when the row was inflated.
	 */
	private void setBaseAndroidContactView(BaseContactViewHolder viewHolder, Contact contact)
	{
		if (mPhotosAvailable)
			loadContactPhoto(viewHolder.ivContactImage, contact);

		viewHolder.tvContactFirstName.setText(contact.getFirstName());

		if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST)
		{
			viewHolder.tvContactSurname.setText(contact.getSurname());
		}
		else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST)
		{
			if (TextUtils.isEmpty(contact.getSurname()))
			{
				viewHolder.tvContactSurname.setVisibility(View.GONE);
			}
			else
			{
				if (viewHolder.tvContactSurname.getVisibility() != View.VISIBLE)
					viewHolder.tvContactSurname.setVisibility(View.VISIBLE);

				viewHolder.tvContactSurname.setText(contact.getSurname() + ",");
			}
		}

	}

	private void setFacebookContactView(FacebookFriendViewHolder viewHolder, FacebookFriend friend)
	{
		if (mPhotosAvailable)
			loadFacebookPhoto(viewHolder.ivContactImage, friend);

		viewHolder.tvContactFirstName.setText(friend.getFirstName());

		if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST)
		{
			viewHolder.tvContactSurname.setText(friend.getSurname());
		}
		else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST)
		{
			if (TextUtils.isEmpty(friend.getSurname()))
			{
				viewHolder.tvContactSurname.setVisibility(View.GONE);
			}
			else
			{
				if (viewHolder.tvContactSurname.getVisibility() != View.VISIBLE)
					viewHolder.tvContactSurname.setVisibility(View.VISIBLE);

				viewHolder.tvContactSurname.setText(friend.getSurname() + ",");
			}
		}


		// Facebook rows only toggle the container's selected state; their tick view is never
		// touched.
		if (mIsMultipleSelector)
		{
			boolean isSelected = mContactListPage.isContactSelected(friend.getId());
			viewHolder.vContainer.setSelected(isSelected);
		}
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		// Before the first section build there is nothing to look up and position 0 is returned.
		if (sections != null && sectionIndexer != null)
		{
			// Safety value
			if (sectionIndex > sections.length - 1)
			{
				sectionIndex = sections.length - 1;
			}

			// Safety value
			if (sectionIndex < 0)
			{
				sectionIndex = 0;
			}

			// After clamping, e.g. 3 sections and index 7 becoming 2, the stored separator
			// position for that letter is returned.
			String letter = sections[sectionIndex];
			final Integer ret = sectionIndexer.get(letter);

			return ret;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// Any position that is out of range or is not a separator maps to section 0.
		int ret = 0;
		if (mContactItems != null && sections != null)
		{
			if (position > -1 && position < mContactItems.size())
			{
				BaseContactListItem listItem = mContactItems.get(position);
				if (listItem != null && listItem instanceof ContactListSeparator)
				{
					// The first matching letter wins, e.g. a separator "C" at position 12 with
					// sections [A, B, C] gives 2.
					String s = ((ContactListSeparator) listItem).getText().substring(0, 1);
					for (int i = 0; i < sections.length; i++)
					{
						if (sections[i].equals(s))
						{
							ret = i;
							break;
						}
					}
				}
			}
		}

		return ret;
	}

	@Override
	public Object[] getSections()
	{
		// Returns the adapter's own array, which stays null until the first notifyDataSetChanged.
		return sections;
	}

}
