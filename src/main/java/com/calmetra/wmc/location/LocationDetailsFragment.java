/*
 * Shows one location's details and reports the user's choice back to the calling activity.
 * onActivityCreated fills default strings first, lets the arguments override status, title,
 * address and coordinates, then calls setUIComponents, which needs mLocationAddress and
 * mScreenDimensions, and finally fetchLocation, which needs the preview view found by
 * setUIComponents. The save button returns RESULT_OK with LOCATION_SAVED and a name, the share
 * action returns RESULT_OK with LOCATION_SHARED, and back returns RESULT_CANCELED. A
 * FetchLocationPreview task loads a static map bitmap into the preview or shows an error text.
 */
package com.calmetra.wmc.location;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

/**
 * Location Details fragment
 */
public class LocationDetailsFragment extends BaseFragment {
	
	private String mLocationTitle;
	private String mLocationAddress;
	private Location mLocation;
	private int[] mScreenDimensions;
	private FragmentActivity mActivity;
	private BaseLocationFragment.LocationStatus mLocationStatus;
	private ActionBar mActionBar;
	private LocationController mLocationController;
	private FontTextView mTitle, mAddress;
	private ImageView mLocationPreview, mLocationPreviewShadow;
	private FontTextView mLocationPreviewLoading;
	private FontEditText mEditText;
	private FontTextView mSave;
	
	/**
	 * Value put under the share-type extra of the result; this fragment sends LOCATION_SHARED or
	 * LOCATION_SAVED, never LOCATION_STATE_UNKNOWN.
	 */
	public static enum LocationDetailsResult {
		LOCATION_STATE_UNKNOWN,
		LOCATION_SHARED,
		LOCATION_SAVED
	}

	/**
	 * Sets the log tag and creates one controller per fragment, used later for reverse geocoding.
	 */
	public LocationDetailsFragment() {
		TAG = "LocationDetailsFragment";
		mLocationController = new LocationController();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.location_details, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		if(mActivity != null) {
			//init strings
			processDefaultStrings();
			//screen dimensions
			mScreenDimensions = Utils.getDisplayDimensions(mActivity);
			
			if (getArguments() != null) {
				//default status
				mLocationStatus  = BaseLocationFragment.LocationStatus.CURRENT_LOCATION;
				//get location status to understand if we have a valid location
				if (getArguments().containsKey("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_STATUS")) {
					// The status extra must hold a LocationStatus, since the Serializable is cast
					// to it.
					mLocationStatus = (BaseLocationFragment.LocationStatus)getArguments().getSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_STATUS");
				}
				//get location title
				if(mLocationStatus == BaseLocationFragment.LocationStatus.MARKER_POSITION_VALID && getArguments().containsKey("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_TITLE")) {
					mLocationTitle = getArguments().getString("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_TITLE");
				} else if(mLocationStatus == BaseLocationFragment.LocationStatus.CURRENT_LOCATION) {
					mLocationTitle = mActivity.getString(R.string.location_current_location);
				}
				//get location address
				if(mLocationStatus == BaseLocationFragment.LocationStatus.MARKER_POSITION_VALID && getArguments().containsKey("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SNIPPET")) {
					mLocationAddress = getArguments().getString("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SNIPPET");
				}
				//retrieving location params
				double lat = 0d, lng = 0d;
				// A missing latitude or longitude key leaves that coordinate at 0.
				if (getArguments().containsKey("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE")) {
					lat = getArguments().getDouble("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE");                                                                                              
				}
				if (getArguments().containsKey("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE")) {
					lng = getArguments().getDouble("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE");
				}      
				// The Location only carries coordinates, so the provider name is left empty.
				mLocation = new Location("");
				mLocation.setLatitude(lat);
				mLocation.setLongitude(lng);
			}
			
			//set ui components
			setUIComponents();
			//fetch location preview
			fetchLocation();
		}
	}
	
	/**
	 * Finds the views, sizes the preview shadow, wires the save button and action bar, and starts
	 * reverse geocoding for the current location.
	 */
	private void setUIComponents() {
		//get action bar
		mActionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);
		//get title
		mTitle = (FontTextView) getView().findViewById(R.id.tv_location_title);
		//get address
		mAddress = (FontTextView) getView().findViewById(R.id.tv_location_address);
		//get location preview
		mLocationPreview = (ImageView) getView().findViewById(R.id.iv_location_preview);
		//get location preview shadow
		mLocationPreviewShadow = (ImageView) getView().findViewById(R.id.iv_location_preview_shadow);
		//get location preview loading
		mLocationPreviewLoading = (FontTextView) getView().findViewById(R.id.tv_location_preview_loading);
		//get edit text
		mEditText = (FontEditText) getView().findViewById(R.id.et_location_save_text);
		//get save button
		mSave = (FontTextView) getView().findViewById(R.id.tv_save_location);
		//set shadow size based on screen dimensions
		if(mLocationPreviewShadow != null) {
			int screenWidth;
			// In landscape, uses the second entry of the display dimensions as the width;
			// otherwise the first.
			if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				screenWidth = mScreenDimensions[1];
			} else {
				screenWidth = mScreenDimensions[0];
			}
			//set shadow width
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mLocationPreviewShadow.getLayoutParams();
			// Shadow width is three quarters of that width, for example 720 px gives 540 px.
			params.width = (screenWidth*3)/4;
			mLocationPreviewShadow.setLayoutParams(params);
		}
		//save button listener
		if(mSave != null) {
			mSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mActivity != null) {
						String toSave;
						// Empty text falls back to the hint, so a user who leaves the default
						// address untouched still saves it; empty text and an empty hint show a
						// message and keep the screen open.
						if (TextUtils.isEmpty(mEditText.getText().toString())) {
							toSave = TextUtils.isEmpty(mEditText.getHint()) ? "" : mEditText.getHint().toString();
						} else {
							toSave = mEditText.getText().toString();
						}
						if (TextUtils.isEmpty(toSave)) {
							ChatUtils.showMessage(mActivity, mActivity.getString(R.string.location_empty_save_location), Toast.LENGTH_SHORT);
						} else {
							Intent mIntent = new Intent();
							// The saved name travels with the LOCATION_SAVED type so the caller
							// can tell save from share.
							mIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_TYPE", LocationDetailsResult.LOCATION_SAVED);
							mIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_NAME", toSave);
							mActivity.setResult(Activity.RESULT_OK, mIntent);
							mActivity.finish();
						}
					}
				}
			});
		}
		
		if(mTitle != null) {
			mTitle.setText(mLocationTitle);	
		}
		
		if(mAddress != null) {
			mAddress.setText(mLocationAddress);
		}
		
		if(mEditText != null) {
			// The default address goes in as a hint so typing replaces it; a real address is
			// placed as editable text.
			if(mLocationAddress.equals(mActivity.getString(R.string.location_default_address))) {
				mEditText.setHint(mLocationAddress);
			} else {
				mEditText.setText(mLocationAddress);
			}
		}
		
		//setup action bar
		if(mActionBar != null) {
			//home icon
			mActionBar.setDisplayShowHomeEnabled(false);
			//no subtitle
			mActionBar.setDisplayShowSubtitleEnabled(false);
			//back icon
			mActionBar.setBackAction(createBackAction());
			mActionBar.setBackText(getString(R.string.location_map));
			mActionBar.setDisplayShowBackEnabled(true);
			mActionBar.setDisplayShowTitleIconEnabled(false);
			TypedValue typedValue = new TypedValue();
			// Resolves the theme's back-icon attribute to a resource id for the action bar.
			mActivity.getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
			mActionBar.setBackIcon(typedValue.resourceId);
			//menu
			mActionBar.addAction(createShareAction(mActivity.getString(R.string.tab_share)));
		}
		
		// For the current location the address view is filled by the controller from mLocation
		// rather than from the arguments.
		if(mLocationStatus == BaseLocationFragment.LocationStatus.CURRENT_LOCATION && mLocationController != null) {
			mLocationController.reverseGeocodingLocation(mActivity, mLocation, mAddress);
		}
	}

	/**
	 * Loads default strings
	 */
	private void processDefaultStrings() {
		mLocationTitle = mActivity.getString(R.string.location_default_title);
		mLocationAddress = mActivity.getString(R.string.location_default_address);
	}

	/**
	 * Creates the back action (top-left)
	 */
	private IAction createBackAction() {
		IAction backAction = new IAction() {
			@Override
			public void performAction(View view) {
				// Back ends the activity with no result data.
				mActivity.setResult(Activity.RESULT_CANCELED);
				mActivity.finish();
			}
			@Override
			public int getDrawable() {
				TypedValue typedValue = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
				return typedValue.resourceId;
			}
		};

		return backAction;
	}

	private ITextAction createShareAction(final String shareActionText) {
		ITextAction shareAction = new ITextAction() {
			@Override
			public void performAction(View view) {
				//send share text
				Intent mIntent = new Intent();
				// Sharing sends only the type; no name is attached.
				mIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_TYPE", LocationDetailsResult.LOCATION_SHARED);
				mActivity.setResult(Activity.RESULT_OK, mIntent);
				mActivity.finish();
			}

			@Override
			public int getDrawable() {
				TypedValue typedValue = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.actionBarListSelector, typedValue, true);
				return typedValue.resourceId;
			}

			@Override
			public String getActionText() {
				return shareActionText;
			}
		};
		return shareAction;
	}
	
	/**
	 * Public entry that starts the preview fetch; mActivity and mScreenDimensions must already be
	 * set by onActivityCreated.
	 */
	public void fetchLocation() {
		int screenWidth;
		// The height is passed unchanged as -1 to StaticMap.
		int screenHeight = -1;
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth = mScreenDimensions[1];
		} else {
			screenWidth = mScreenDimensions[0];
		}
		// Without a location or preview view, nothing is fetched and only a warning is logged.
		if(mLocation != null && mLocationPreview != null) {
			//initiate fetching from google
			FetchLocationPreview fetchLocationPreview = new FetchLocationPreview(mLocation, screenWidth, screenHeight, mLocationPreview, mLocationPreviewLoading, mActivity.getString(R.string.location_details_loading_preview_error));
			fetchLocationPreview.execute();
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid Location or Holder...");
		}
	}
	
	/**
	 * Fetches the static map preview of the location in the background
	 */
	private class FetchLocationPreview extends AsyncTask<Void, Void, Void> {

		private Location mLocation;
		private int mWidth;
		private int mHeight;
		/**
		 * Starts empty and is replaced only by a non-empty message from the constructor.
		 */
		private String mLoadingErrorMessage = "";
		private ImageView mImagePreviewHolder;
		private FontTextView mLocationPreviewLoading;
		private Bitmap mBitmap;
		
		public FetchLocationPreview(Location location, int width, int height, ImageView imagePreviewHolder, FontTextView locationPreviewLoading, String loadingErrorMessage) {
			mLocation = location;
			mImagePreviewHolder = imagePreviewHolder;
			mWidth = width;
			mHeight = height;
			mLocationPreviewLoading = locationPreviewLoading;
			if(!TextUtils.isEmpty(loadingErrorMessage)) {
				mLoadingErrorMessage = loadingErrorMessage;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, LocationDetailsFragment.this.TAG, "Fetched location...");
			// With no bitmap, the loading view stays visible and its text switches to the error
			// message.
			if(mImagePreviewHolder != null && mBitmap != null) {
				mImagePreviewHolder.setImageBitmap(mBitmap);
				//hide error
				if(mLocationPreviewLoading != null) {
					mLocationPreviewLoading.setVisibility(View.GONE);
				}
			} else {
				if(mLocationPreviewLoading != null) {
					mLocationPreviewLoading.setText(mLoadingErrorMessage);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, LocationDetailsFragment.this.TAG, "Fetching location("+mLocation.getLatitude()+","+mLocation.getLongitude()+")");
			// Add static map
			mBitmap = StaticMap.getGoogleStaticMapLocationDetails(mActivity, mLocation, mWidth, mHeight, -1);
			return null;
		}
	}

}
