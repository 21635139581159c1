/*
 * Backs a list of queue phone numbers and shows each one as a row with a checkbox and the number's
 * value. Ticking a row's checkbox passes the number to the subscribed
 * ICallsMonitorQueueEntryAction as monitorNumber, and unticking it passes the number as
 * unmonitorNumber. setCallsQueue swaps the list reference and getQueueList returns that same
 * reference, so changes callers make to item flags appear after notifyDataSetChanged. While no
 * listener is subscribed, a click only toggles the box.
 */
package com.calmetra.wmc.calls.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.contacts.entities.QueuePhoneNumber;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

public class CallsQueueActiveListAdapter extends BaseAdapter
{
	
	private static final String TAG = "CallsQueueActiveListAdapter";
	
	/**
	 * May be null; getCount then reports 0, getItem returns null and getItemId returns 0.
	 */
	private ArrayList<QueuePhoneNumber> mPhoneNumberList;
	private LayoutInflater mInflater;
	
	/**
	 * Read when a click happens, not when a row is bound, so a listener subscribed after rows are
	 * drawn still receives clicks.
	 */
	private ICallsMonitorQueueEntryAction mView;
	
	public CallsQueueActiveListAdapter(final ArrayList<QueuePhoneNumber> phoneNumberList,
	        final LayoutInflater inflater)
	{
		this.mPhoneNumberList = phoneNumberList;
		this.mInflater = inflater;
	}
	
	@Override
	public int getCount()
	{
		return this.mPhoneNumberList != null ? this.mPhoneNumberList.size() : 0;
	}
	
	@Override
	public QueuePhoneNumber getItem(int position)
	{
		return this.mPhoneNumberList != null ? this.mPhoneNumberList.get(position) : null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return this.mPhoneNumberList != null ? this.mPhoneNumberList.get(position).hashCode() : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		// Save current number
		final QueuePhoneNumber number = getItem(position);
		
		// A null item, from a null list or a null element, is logged and convertView is returned
		// unchanged, even if it is null.
		if(number == null)
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error NULL number...");
			return convertView;
		}
		
		ViewHolder holder = null;
		// A new row stores its ViewHolder in the view tag, so findViewById runs only once per
		// inflated row and recycled rows reuse the lookups.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.call_queue_active_list_item, parent, false);
			
			holder = new ViewHolder();
			
			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.cb_selected_queue);
			holder.mQueueName = (TextView) convertView.findViewById(R.id.tv_queue_name);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final ViewHolder holderRef = holder;
		
    	// The checkbox state is reset from the item's selected flag on every bind, since a
    	// recycled row may still show the previous item's tick.
    	holder.mCheckBox.setChecked(number.isSelected());
		holder.mQueueName.setText(number.getValue());
		
		// A new listener replaces the old one on each bind, so a recycled checkbox reports the
		// item bound now, not the one it was first inflated for.
		holder.mCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// By the time onClick runs the checkbox has already toggled, so a checked box
            	// means the user has just ticked it.
            	if(holderRef.mCheckBox.isChecked() && mView != null)
            	{
            		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request monitor number: "+number.getValue());
            		mView.monitorNumber(number);
            	}
            	else if(mView != null)
            	{
            		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request unmonitor number: "+number.getValue());
            		mView.unmonitorNumber(number);
            	}
            }
        });
		
		return convertView;
	}

	public ArrayList<QueuePhoneNumber> getQueueList()
	{
		return mPhoneNumberList;
	}
	
	public void setCallsQueue(ArrayList<QueuePhoneNumber> result)
    {
		mPhoneNumberList = result;
    }
	
	public void subscriveCallsQueueEntryAction(ICallsMonitorQueueEntryAction view)
    {
		mView = view;
    }
	
	public void unsubscriveCallsQueueEntryAction()
    {
		mView = null;
    }
	
	static class ViewHolder
	{
		CheckBox mCheckBox;
		TextView mQueueName;
	}

	
}
