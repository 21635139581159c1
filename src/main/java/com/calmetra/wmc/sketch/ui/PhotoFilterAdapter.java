/*
 * Lists fourteen photo effects, each a display name and a preview drawable, and renders each as an
 * inflated toolbox item with an image and a caption. Selection is kept as a single position index.
 * setAlphaPosition stores it and calls notifyDataSetChanged, so the grid rebinds its views, and
 * getView then calls setAlpha to give the selected cell the border background and every other cell
 * the no-border one. setSelectedPosition stores the index without triggering a redraw, so visible
 * cells only change the next time getView runs for them.
 */
package com.calmetra.wmc.sketch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.sketch.PhotoEffect;

import java.util.LinkedList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Adapter to populate the filter grid view on sketch fragment.
 */
public class PhotoFilterAdapter extends BaseAdapter
{    
	@SuppressWarnings("unused")
	private Context context;  
	private LayoutInflater mInflater;    
	private List<PhotoEffect> mFilterEffects;
	/**
	 * A value of -1 means no selection. While it stays -1, setAlpha leaves item backgrounds
	 * untouched.
	 */
	private int mSelectedPosition = -1;
	
	/**
	 * Static view holder class
	 */
	 static class ViewHolder {
	  TextView photoFilterText;
	  ImageView photoFilterImage;
	 } 
	 
	public PhotoFilterAdapter(Context c) 
	{
		context = c;
		// The inflater comes from the application context, not from the context passed in as c.
		mInflater = LayoutInflater.from(WmcApplication.getContext());
		
		// The order of the adds fixes each effect's position. Index 0 is the normal effect, and
		// getItem, getItemId and the selection index all depend on this order.
		mFilterEffects = new LinkedList<PhotoEffect>();
		PhotoEffect photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_normal), R.drawable.camera_effect_normal);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_sepia), R.drawable.camera_effect_sepia);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_grayscale), R.drawable.camera_effect_bw);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_invert), R.drawable.camera_effect_invert);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_contrast), R.drawable.camera_effect_contrast);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_emboss), R.drawable.camera_effect_emboss);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_gamma), R.drawable.camera_effect_gamma);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_hue), R.drawable.camera_effect_hue);
		mFilterEffects.add(photoEffect);		
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_pixels), R.drawable.camera_effect_pixels);
		mFilterEffects.add(photoEffect);				
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_shadow), R.drawable.camera_effect_shadow);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_sharpness), R.drawable.camera_effect_sharpeness);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_sobel), R.drawable.camera_effect_sobel);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_vignette), R.drawable.camera_effect_vignette);
		mFilterEffects.add(photoEffect);
		photoEffect = new PhotoEffect(c.getResources().getString(R.string.camera_effect_amatorka), R.drawable.camera_effect_amatorka);
		mFilterEffects.add(photoEffect);
	}
	   
	
	public int getCount() { return mFilterEffects.size(); }
	
	/**
	 * Returns the effect's display name, not the PhotoEffect object.
	 */
	public String getItem(int pos) { return mFilterEffects.get(pos).getEffectName(); }
	
	public long getItemId(int pos) { return pos; }
	
	public void setSelectedPosition(int pos) { mSelectedPosition = pos; }
	
	public int getSelectedPosition() { return mSelectedPosition;}
	
	/**
	 * Example: calling this with 3 makes the view at position 3 get the border after redraw, and
	 * the view previously bordered gets the no-border background.
	 */
	public void setAlphaPosition(int pos)
	{
		mSelectedPosition = pos;
		notifyDataSetChanged();
	}

	//inflate a toolbox item view for each effect referenced by the Adapter
	public View getView(int pos, View convertView, ViewGroup parent)
	{		
		View vi = convertView;
		ViewHolder holder; 
		
		// Reusing a view relies on it having been created by this method, so its tag is a
		// ViewHolder.
		if(convertView == null)
		{
			holder = new ViewHolder();
			// With attachToRoot false, the parent only supplies layout params; the grid adds the
			// view itself.
			vi = mInflater.inflate(R.layout.sketch_toolbox_object, parent, false);      
	       
			holder.photoFilterImage = (ImageView)vi.findViewById(R.id.iv_toolbox_image);  
			holder.photoFilterText = (TextView)vi.findViewById(R.id.tv_toolbox_text);
	       
			vi.setTag(holder);
	    }
		else
		{
			// Get holder back...much faster than inflate
			holder = (ViewHolder)vi.getTag();
		}
		
		// The image and text are set on every call so a recycled item shows its new effect.
		holder.photoFilterImage.setImageResource(mFilterEffects.get(pos).getEffectReference());
		holder.photoFilterText.setText(mFilterEffects.get(pos).getEffectName());

		// reset background and padding from recycle views
		setAlpha(pos, vi);
		
		return vi;
	}

	
	/**
	 * Set border background of selected item and remove previous selection
	 */
	private void setAlpha(int pos, View holder) 
	{
		// Example: with selection 3, position 3 gets the border and position 0 gets no border.
		if (mSelectedPosition != -1)
		{
			if (mSelectedPosition == pos)
			{
				holder.setBackgroundResource(R.drawable.sketch_object_border);
				// Padding is zeroed after each background change because setBackgroundResource can
				// apply the drawable's own padding to the view.
				holder.setPadding(0, 0, 0, 0);
			}
			else 
			{
				holder.setBackgroundResource(R.drawable.sketch_object_no_border);
				holder.setPadding(0, 0, 0, 0);
			}
		}
	}
	
}
