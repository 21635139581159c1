package com.calmetra.wmc.location;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calmetra.wmc.AbstractFragActivity;

import pt.vodafone.ephoneonenet.R;

/**
 * Location Activity
 */
public class LocationActivity extends AbstractFragActivity {

    /**
     * Fragment that handles the work related to this tab
     */
    private LocationFragment mLocationFragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only runs on first creation. On recreation the fragment manager restores the
        // fragment itself, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            // Check availability of Google Play Services                                                                                 
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
            // Without Play Services no map can be shown, so the activity shows a toast and closes.
            if (resultCode != ConnectionResult.SUCCESS) {
                Toast.makeText(this, getString(R.string.location_no_map), Toast.LENGTH_LONG).show();
                finish();
            } else {
                //create fragment to handle the tab work
                mLocationFragment = new LocationFragment();
                //pass the same bundle from this activity to the fragment
                mLocationFragment.setArguments(getIntent().getExtras());
                // If the intent has no extras, the fragment gets null arguments and keeps its
                // defaults.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, mLocationFragment).commit();    
            }            
        }
    }
}
