/*
 * Dialog that lists contact search results and passes the chosen phone number to an action
 * supplied by the caller. The constructor that takes the activity, results and action builds the
 * adapter and loads the data at once. The view is inflated in onCreateView and wired to the list
 * and the cancel button in onActivityCreated. Picking a row looks up that contact's number, passes
 * its raw value to the action and closes the dialog; cancel only closes it.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.dialogs.ICustomStringDialogAction;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.ContactUtils.ContactSearchResult;

import java.util.Map;

import pt.vodafone.ephoneonenet.R;

public class ContactSearchResultsDialog extends DialogFragment implements AdapterView.OnItemClickListener
{
	private Activity mActivity = null;
	private ContactSearchResultsAdapter mAdapter = new ContactSearchResultsAdapter(mActivity);
	private ICustomStringDialogAction mAction = null;

	/**
	 * Factory used by callers; the no-argument constructor leaves the activity and action null.
	 */
	public static ContactSearchResultsDialog newInstance(Activity activity, Map<ContactListContact, ContactSearchResult> contactListItems,
			ICustomStringDialogAction action)
	{
		return new ContactSearchResultsDialog(activity, contactListItems, action);
	}
	
	public ContactSearchResultsDialog()
	{
		// Required empty public constructor
	}
	
	public ContactSearchResultsDialog(Activity activity, Map<ContactListContact, ContactSearchResult> contactListItems,
			ICustomStringDialogAction action)
	{
		mActivity = activity;
		mAdapter = new ContactSearchResultsAdapter(mActivity);
		mAction = action;
		setData(contactListItems);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A recreated instance has neither the results nor the caller's action, so it closes.
		if (savedInstanceState != null && mActivity == null)
		{
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.contacts_search_results, container);
		// The window title is removed and the background made transparent, so only the inflated
		// layout shows, including its own title text.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		TextView tv = (TextView) rootView.findViewById(R.id.tv_title);
		tv.setText(R.string.dialog_search_results);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setUIComponents();
	}
	
	private void setUIComponents()
	{
		// Runs after onCreateView, since getView returns the root view inflated there.
		ListView lvResults = (ListView) getView().findViewById(R.id.lv_results);
		lvResults.setAdapter(mAdapter);
		lvResults.setOnItemClickListener(this);
		FontTextView ftv = (FontTextView) getView().findViewById(R.id.tv_cancel_button);
		ftv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
	
	public void setData(Map<ContactListContact, ContactSearchResult> mItems){
		mAdapter.setData(mItems);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final ContactSearchResultsAdapter.ContactRef contactRef = mAdapter.getItem(position);
		// The raw number value is passed on, not the normalized one used for matching. If the
		// contact has left the cache, nothing happens and the dialog stays open.
		final Contact contact = ContactUtils.getCachedContact(contactRef.contactItem);
		if (contact != null) {
			startAction(contact.getNumbers().get(contactRef.numberIndex).getValue());
		}
	}
	
	private void startAction(String number)
	{
		if (mAction != null && number != null)
		{
			// Start the provided action with the received number
			mAction.onSelection(number);
		}
		
		// Dismisses even when there is no action or no number, so every call closes the dialog.
		dismiss();
	}
}
