package com.calmetra.wmc.contacts.profile.ui;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class responsible for generating views that will compose a ContactProfile details
 * 
 */
public abstract class AbstractContactProfileDetailAdapter extends BaseAdapter
{
	/**
	 * List of contact profile details
	 */
	protected List<ContactProfileDetail> mContactDetails = new ArrayList<ContactProfileDetail>();

	/**
	 * Application activity
	 */
	protected Activity mActivity;

	/**
	 * Layout inflater object
	 */
	protected LayoutInflater mInflater;

	/**
	 * Reusable value used to resolve theme attributes
	 */
	protected TypedValue mTypedValue;

	/**
	 * Constructor
	 */
	public AbstractContactProfileDetailAdapter(Activity activity,
			List<ContactProfileDetail> contactDetails)
	{
		super();
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mTypedValue = new TypedValue();
		// The list is kept by reference, not copied.
		mContactDetails = contactDetails;
	}

	/**
	 * Updates the list of details displayed in the contact profile
	 *
	 * @param actions the list of details displayed in the contact profile
	 */
	public void updateActions(final List<ContactProfileDetail> actions)
	{
		// The list is swapped and notifyDataSetChanged called together on the UI thread, so the
		// list view never sees the new data before the notification.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mContactDetails = actions;
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount()
	{
		return mContactDetails.size();
	}

	@Override
	public ContactProfileDetail getItem(int position)
	{
		return mContactDetails.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not stable across updateActions.
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		// The ordinal lies in 0..values().length-1, the range getViewTypeCount allows, so header
		// and data rows never share a recycled view.
		return getItem(position).getType().ordinal();
	}

	@Override
	public int getViewTypeCount()
	{
		return ContactProfileDetail.DetailType.values().length;
	}
}
