package com.calmetra.wmc.calls.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.calls.entities.FAC;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * Grid adapter for FAC entries. A FAC item shows its description and icon and forwards clicks to
 * the subscribed IFACEntryAction. A DUMMY item keeps its cell but is invisible.
 */
public class FACAdapter extends BaseAdapter
{
	private static final String TAG = "FACAdapter";
	/**
	 * The list of FACs
	 */
	private ArrayList<FAC> mFacList;
	/**
	 * The layout inflater used to create the item views
	 */
	private LayoutInflater mLayoutInflater;

	/**
	 * {@link IFACEntryAction} listener instance
	 */
	private IFACEntryAction mView;

	/**
	 * Instantiates a new FAC adapter.
	 * 
	 * @param FACList
	 *            ArrayList of FACs.
	 * @param layoutInflater
	 *            the {@link LayoutInflater} used to create the item views.
	 */
	public FACAdapter(ArrayList<FAC> FACList, LayoutInflater layoutInflater)
	{
		// The list is held by reference. Neither this nor setFACList calls notifyDataSetChanged,
		// so the caller must do it to redraw.
		this.mFacList = FACList;
		this.mLayoutInflater = layoutInflater;
	}
	
	public void subscriveFACEntryEvents(IFACEntryAction view)
	{
		mView = view;
	}
	
	public void unsubscriveFACEntryEvents()
	{
		mView = null;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty.
		return mFacList != null ? mFacList.size() : 0;
	}

	@Override
	public FAC getItem(int position)
	{
		return mFacList != null ? mFacList.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the item's hashCode, or 0 when there is no list.
		return mFacList != null ? mFacList.get(position).hashCode() : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final FAC mFAC = getItem(position);
		View view = convertView;

		// For a null item, convertView is returned unchanged and may itself be null.
		if (mFAC == null)
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL fac, returning convertview...");
		}
		else // the position is valid so we can do whatever we want
		{
			FACViewHold holder;

			// check if it's the first time loading the view
			if (convertView == null)
			{
				view = mLayoutInflater.inflate(R.layout.fac_grid_item, parent, false);

				// using the viewholder pattern
				holder = new FACViewHold();

				holder.topView = view.findViewById(R.id.rl_fac_wrapper);
				holder.facDescription = (TextView) view.findViewById(R.id.tv_fac_desciption);
				holder.facIcon = (ImageView) view.findViewById(R.id.iv_fac_icon);

				view.setTag(holder);
			}
			else
			{
				// A recycled view always carries the holder set when it was inflated.
				holder = (FACViewHold) view.getTag();
			}

			// check the type of view to show
			switch (mFAC.getType())
			{
				case FAC: // shows a feature access code entry
				{
					holder.topView.setVisibility(View.VISIBLE);

					if (holder.facDescription != null)
						holder.facDescription.setText(mFAC.getFeatureDescription());

					// -1 means the FAC has no icon. Resource 0 clears any image left on a recycled
					// view.
					if (holder.facIcon != null && mFAC.getFACIcon() != -1)
					{
						holder.facIcon.setImageResource(mFAC.getFACIcon());
					}
					else
					{
						holder.facIcon.setImageResource(0);
					}
					
					if (holder.topView != null)
					{
						// A new listener is set on every bind and captures this position's FAC, so
						// a recycled view never fires for its previous item.
						holder.topView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call to fac: " + mFAC.getFacCode() + " desc: " + mFAC.getFeatureDescription());
								// Clicks after unsubscriveFACEntryEvents are only logged.
								if (mView != null)
								{
									ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "request fac call...");
									mView.onFACClick(mFAC);
								}
							}
						});
					}
					break;
				}
				case DUMMY:
				{
					// INVISIBLE rather than GONE, so the cell keeps its space in the grid.
					holder.topView.setVisibility(View.INVISIBLE);
					break;
				}
			}
		}

		return view;
	}

	/**
	 * Holder class to avoid expensive {@link View#findViewById(int)} calls.
	 */
	private static class FACViewHold
	{
		public View topView;
		public TextView facDescription;
		public ImageView facIcon;
	}

	/**
	 * Sets the the FACs list with a new one
	 * @param result, the new list
	 */
	public void setFACList(ArrayList<FAC> result)
	{
		mFacList = result;
	}
}
