/*
 * A list adapter that shows the cached contacts with checkboxes so some of them can be added to a
 * conference call. The constructor copies the contact cache and drops contacts that have no
 * numbers or have any number in the exclusion list. In dialog mode, position 0 is a header row
 * with add and cancel buttons and contacts are shifted down by one; otherwise the list holds
 * contacts only. Checkbox changes update selectedContacts, and getSelectedContacts turns that
 * selection into phone URIs for the callback or for the calling activity.
 */
package com.calmetra.wmc.calls.ui;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.entities.WmcConferenceCall;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

public class MyCallsConferenceAddAdapter extends BaseAdapter {

	/**
	 * Contacts left after filtering, in the iteration order of the cached set.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Kept in step with the checkboxes; the contains and remove calls depend on Contact.equals.
	 */
	private List<Contact> selectedContacts = new ArrayList<Contact>();
	private LayoutInflater mInflater = null;
	private WmcConferenceCall mMyConferenceCall = null;
	private FragmentActivity mActivity;	
	private boolean isDialog;
	/**
	 * May be null; the header's add button skips the call when it is.
	 */
	private AddToConferenceCallback callback = null;
	
	public interface AddToConferenceCallback{
		public void addToConferenceCall(URI ncUri, HashSet<URI> contacts);
	}

	public MyCallsConferenceAddAdapter(FragmentActivity context,  WmcConferenceCall myConferenceCall, List<PhoneNumber> numbersToExclude, AddToConferenceCallback callback, boolean isDialog) {
		
		mActivity = context;
		mMyConferenceCall = myConferenceCall;
		mInflater = LayoutInflater.from(context);
		this.isDialog = isDialog;
		this.callback = callback;
		
		// A null cache leaves the list empty instead of failing.
		Set<Contact> contactsSet = ContactManager.getInstance().getCachedContacts();
		
		if(contactsSet != null) {
			contacts.addAll(contactsSet);
		}
		
		Iterator<Contact> iterContacts = contacts.iterator();
		while(iterContacts.hasNext()) {
			Contact contact = iterContacts.next();
			// numbersToExclude is iterated directly, so it must be non-null whenever a cached
			// contact has numbers.
			if(contact.getNumbers() != null && contact.getNumbers().size() != 0){
				boolean excluded = false;
				for(PhoneNumber num : contact.getNumbers()) {
					for(PhoneNumber exclude : numbersToExclude) {
						if(num.equals(exclude)) {
							excluded = true;
						}
					}
				}
				// Remove the contact only once, even if several of its numbers match
				if(excluded) {
					// Example: a contact with numbers A and B and an exclusion list of [B] is
					// removed; one with only A stays.
					iterContacts.remove();
				}
			} else {
				// Contacts without numbers are dropped because getSelectedContacts could not give
				// them a URI.
				iterContacts.remove();
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The header is inflated fresh each time and never tagged; a null tag sends a recycled
		// header down the inflate path below instead of being cast to a contact holder.
		if(position == 0 && isDialog) {
			
			convertView = mInflater.inflate(R.layout.contacts_list_conference_call_add_header, parent, false);
			
			View addButton = convertView.findViewById(R.id.btn_conference_call_add);
			
			if(addButton != null) {
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isDialog) {
							if(selectedContacts.size() > 0 && callback != null)
								callback.addToConferenceCall(mMyConferenceCall.getOneNetCallUri(), getSelectedContacts());
							DialogManager.dismissDialog("dialog_fragment_my_calls_conference_add");
						} else {
							mActivity.finish();
						}
					}
				});
			}
			
			View cancelButton = convertView.findViewById(R.id.btn_conference_call_add_cancel);
			
			if(cancelButton != null) {
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isDialog) {
							DialogManager.dismissDialog("dialog_fragment_my_calls_conference_add");
						} else {
							mActivity.finish();
						} 
					}
				});
			}
			
			
		} else {

			
			final Contact contact = (Contact) getItem(position);
			ViewHolderDialogContacts viewHolder = null;

			if (convertView == null || convertView.getTag() == null) {

				convertView = mInflater.inflate(R.layout.custom_dialog_conference_add_line, parent, false);
				viewHolder = new ViewHolderDialogContacts();
				viewHolder.selected = (CheckBox) convertView.findViewById(R.id.cb_user_selected);
				viewHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_user_picture);
				viewHolder.contactName = (TextView) convertView.findViewById(R.id.tv_title);
				convertView.setTag(viewHolder);

			} else {

				viewHolder = (ViewHolderDialogContacts) convertView.getTag();

			}

			// The old listener is cleared before setChecked so that restoring the state of a
			// recycled row does not fire the previous contact's listener and change the selection.
			viewHolder.selected.setOnCheckedChangeListener(null);

			// The checkbox state comes from selectedContacts, not from the view, so the selection
			// survives scrolling and row recycling.
			if (selectedContacts.contains(contact)) {

				viewHolder.selected.setChecked(true);

			} else {

				viewHolder.selected.setChecked(false);

			}

			viewHolder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						selectedContacts.add(contact);
					} else {
						selectedContacts.remove(contact);
					}
				}
			});

			// A null item gets the fixed default photo and the unknown-name text.
			if (contact != null) {

				ContactUtils.loadContactPhoto(mActivity, contact.getId(), viewHolder.avatar);	
				viewHolder.contactName.setText(contact.getDisplayName());

			} else {

				viewHolder.avatar.setImageResource(R.drawable.joyn_contact_details_photo);
				viewHolder.contactName.setText(mActivity.getString(R.string.call_name_unknown));

			}
		}
		
		return convertView;
	}
	
	private static class ViewHolderDialogContacts {
		CheckBox selected;
		ImageView avatar;
		TextView contactName;
	}

	@Override
	public Object getItem(int position) {
		// In dialog mode, position 0 is the header and has no item; later positions shift down by
		// one, so position 3 returns contacts.get(2).
		if(position == 0 && isDialog) {
			return null;
		} else {
			if(isDialog) {
				return contacts.get(position-1);
			} else {
				return contacts.get(position);
			}
			
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so in dialog mode a contact's id is one more than its index in
		// contacts.
		return position;
	}

	@Override
	public int getCount() {
		if(isDialog) {
			// One extra row for the header in dialog mode, so 5 contacts give a count of 6.
			return contacts.size()+1;
		} else {
			return contacts.size();
		}
	}
	
	public HashSet<URI> getSelectedContacts(){
		
		HashSet<URI> uriSelected = new HashSet<URI>();
		
		// Each selected contact adds only the URI of its first number; contacts with no numbers
		// are skipped, and the set merges duplicate URIs.
		for(Contact tempContact: selectedContacts){
			if(tempContact.getNumbers().size()>0){
				PhoneNumber phoneNumberUri = tempContact.getNumbers().get(0);
				uriSelected.add(phoneNumberUri.toUri());
			}
			
		}
		
		return uriSelected;
	}
}
