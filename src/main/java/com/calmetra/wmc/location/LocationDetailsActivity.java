package com.calmetra.wmc.location;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

/**
 * Location details Activity
 */
public class LocationDetailsActivity extends AbstractFragActivity {

	/**
	 * Fragment that handles the work related to this tab
	 */
	private LocationDetailsFragment mLocationDetailsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This only runs on first creation, because a recreated activity already has its fragment
		// restored; adding another would show two.
		if (savedInstanceState == null) {
			//create fragment to handle the tab work			
			mLocationDetailsFragment = new LocationDetailsFragment();
			//pass the same bundle from this activity to the fragment
			mLocationDetailsFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mLocationDetailsFragment).commit();    
		}
	}
}
