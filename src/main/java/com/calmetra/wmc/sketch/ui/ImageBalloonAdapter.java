/*
 * Supplies a fixed list of six balloon drawables to a grid, each shown as the background of a
 * square ImageView. getCount, getItem and getView all read the same array, so grid positions 0 to
 * 5 follow its order.
 */
package com.calmetra.wmc.sketch.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

/**
 * Adapter to populate the balloons grid view on sketch fragment.
 */
public class ImageBalloonAdapter extends BaseAdapter
{

	private Context mContext = null;
	private int[] balloonsId = null;
	
	private AbsListView.LayoutParams lp;
	
	public ImageBalloonAdapter(Context c) {

		mContext = c;
		
		balloonsId = new int[] {R.drawable.balloon_just_rect,
				R.drawable.balloon_rect,
				R.drawable.balloon_round_shake,
				R.drawable.balloon_round_whisper,
				R.drawable.balloon_thought,
				R.drawable.balloon_round};
		
		 // The params are built once and shared by every new ImageView. Width and height use the
		 // same value, truncated to int, so each cell is square.
		 lp = new AbsListView.LayoutParams((int)Utils.convertDpToPixel(c, 90), (int)Utils.convertDpToPixel(c, 90));

		
		
	}
	
	public int getCount(){
		return balloonsId.length;
	}

	
	public Object getItem(int pos){
		return balloonsId[pos];
	}

	
	public long getItemId(int pos){
		return 0;
	}

	//create a new ImageView for each item referenced by the Adapter
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		
		// Recycled views keep the params they got when created, so only new views need them set.
		if (convertView == null) {
		
			//if it's not recycled, initialize some attributes
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(lp);
					
		} else {
			imageView = (ImageView) convertView;
		}

		// The background is set on every call, so a reused view shows the drawable for its new
		// position rather than its previous one.
		imageView.setBackgroundResource(balloonsId[pos]);
		return imageView;
		
	}

}
