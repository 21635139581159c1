/*
 * Runs a map screen that reads a location mode and an optional stored place from the host
 * activity's intent, then manages two markers: a draggable red pick marker and a blue
 * last-location marker. Placing either marker starts a background reverse-geocoding task, which
 * posts the address text to a weakly referenced handler on the main thread; the handler writes it
 * into the matching marker's info window. Location fixes reach the same handler through the
 * follow-me source and become the current location. The call order matters: onActivityCreated
 * builds the handler and the source, onResume restores the last position and asks the
 * setupMapIfNeeded hook to build the map, and onPause saves the position and the map type.
 * Subclasses supply the map, the top bar, saving and sharing through empty hook methods.
 */
package com.calmetra.wmc.location;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import pt.vodafone.ephoneonenet.R;

/**
 * Shows details from location showing a map while they are given.
 */
public class BaseLocationFragment extends BaseFragment {

	/**
	 * Location use options
	 */
	public enum LocationShareMode {
		/**
		 * Unknown location, has not been chosen yet
		 */
		LOCATION_UNKNOWN,
		
		/**
		 * One of existing saved locations chosen by user. It can be edited. 
		 */
		LOCATION_MY_LOCATIONS,
		
		/**
		 * User currently location. It can be stored. 
		 */
		LOCATION_CURRENT_LOCATION,
		
		/**
		 * Show location on map and select it for future usage.
		 */
		LOCATION_PLACE_ON_MAP,
		
		/**
		 * Just shows location on sent from other user. It cannot be edited.
		 */
		LOCATION_SHOW_ON_MAP,
	};

	/**
	 * Location status
	 */
	public enum LocationStatus {
		/**
		 * Location position is unknown.
		 */
		MARKER_POSITION_UNKNOWN,
		
		/**
		 * Marker has been placed in an uncertain position.
		 */
		MARKER_POSITION_INVALID,
		
		/**
		 * Marker has been placed in a certain position. 
		 */
		MARKER_POSITION_VALID,
		
		CURRENT_LOCATION
	};

	/**
	 * Handler for changes in user location information. 
	 */
	static class MapHandler extends Handler {

		/**
		 * Held weakly so that queued messages do not keep a destroyed fragment alive;
		 * handleMessage drops a message once the fragment has been collected.
		 */
		WeakReference<BaseLocationFragment> mLocationFragment;

		/**
		 * The no-argument Handler constructor binds to the looper of the creating thread, which is
		 * the thread running onActivityCreated.
		 */
		public MapHandler(BaseLocationFragment locationFragment) {
			super();
			mLocationFragment = new WeakReference<BaseLocationFragment>(locationFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseLocationFragment locationFragment = mLocationFragment.get();
			if (locationFragment == null)
				return;
			Marker lastLocationMarker = locationFragment.getLastLocationMarker();
			Marker pickLocationMarker = locationFragment.getPickLocationMarker();

			switch (msg.what) {
				case Values.MESSAGE_UPDATE_ADDRESS:
					// arg1 carries the type given to ReverseGeocodingTask: addStaticMarker passes
					// 2 for the last-location marker and addMarker passes 1 for the pick marker.
					// Any other value, or 2 while the last-location marker is null, falls through
					// to the pick marker.
					if (msg.arg1 == 2 && lastLocationMarker != null) {
						lastLocationMarker.setSnippet(msg.obj.toString());
						lastLocationMarker.showInfoWindow();
					} else {
						if (pickLocationMarker != null) {
							// The title is re-read on every update, so a name set by
							// processSaveLocation after the marker was placed still shows with the
							// new address.
							pickLocationMarker.setTitle(locationFragment.getPickLocationMarkerTitle());
							pickLocationMarker.setSnippet(msg.obj.toString());
							pickLocationMarker.showInfoWindow();
						}
					}
					break;
				// Location objects arrive here from the follow-me source, which received this
				// handler in onActivityCreated.
				case Values.MESSAGE_UPDATE_LOCATION:
					Location location = (Location) msg.obj;
					// Only in current-location mode does the camera follow each fix and offer the
					// save button; other modes just record the fix.
					if (locationFragment.getLocationType() == LocationShareMode.LOCATION_CURRENT_LOCATION) {
						locationFragment.getMap().animateCamera(
								CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
						locationFragment.addSaveButton();
					}

					// The stored fix feeds the my-location action, setToCurrentLocation,
					// processSaveLocation and the coordinates saved in onPause.
					locationFragment.setCurrentLocation(location);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Resolves the address of a position and posts it to the handler.
	 */
	public class ReverseGeocodingTask extends AsyncTask<LatLng, Void, Void> {
		/**
		 * 1 selects the pick marker and 2 the last-location marker; the value is echoed back as
		 * arg1 of the address message.
		 */
		int mLocationType;
		Context mContext;

		/**
		 * As an inner class, the task reads the fragment's mHandler and writes
		 * mPickLocationMarkerStatus from the background thread.
		 */
		public ReverseGeocodingTask(Context context, int locationType) {
			super();
			mContext = context;
			mLocationType = locationType;
		}

		@Override
		protected Void doInBackground(LatLng... params) {
			// The default locale makes the address text come back in the device language.
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

			// Only the first coordinate is used; both callers pass exactly one.
			LatLng loc = params[0];
			List<Address> addresses = null;
			try {
				// Call the synchronous getFromLocation() method by passing in
				// the lat/long values.
				addresses = geocoder.getFromLocation(loc.latitude, loc.longitude, 1);
			} catch (IOException e) {
				// On an I/O failure, addresses stays null, so the success branch below is skipped
				// and only the "unable to acquire address" text is posted.
				e.printStackTrace();
				// The field is read once into a local because onDestroy sets it to null; the null
				// check and the send then use the same reference.
				Handler handler = mHandler;
				if (handler != null) {
					Message
							.obtain(handler, Values.MESSAGE_UPDATE_ADDRESS, mLocationType, 0, BaseLocationFragment.this.getString(R.string.location_unable_acquire_address))
							.sendToTarget();
					// Any failed lookup marks the pick marker invalid, even for a type 2 lookup of
					// the last-location marker.
					mPickLocationMarkerStatus = LocationStatus.MARKER_POSITION_INVALID;
				}
			}

			// An empty result, meaning no address matched, posts nothing, and the marker keeps
			// whatever snippet it had.
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				String addressText = "";
				if (address.getMaxAddressLineIndex() >= 0) {
					addressText = address.getAddressLine(0);
				}
				String locality;
				if (address.getLocality() != null)
					locality = address.getLocality();
				else if (address.getMaxAddressLineIndex() > 1)
					locality = address.getAddressLine(1);
				else
					locality = "";

				String country = address.getCountryName();

				if (locality != null && locality.length() > 0) {
					if (addressText.length() > 0)
						addressText += ", ";
					addressText += locality;
				}

				if (country != null && country.length() > 0) {
					if (addressText.length() > 0)
						addressText += ", ";
					addressText += country;
				}

				// The handler is re-read here, so a fragment destroyed during the lookup gets no
				// message.
				Handler handler = mHandler;
				if (handler != null) {
					Message.obtain(handler, Values.MESSAGE_UPDATE_ADDRESS, mLocationType, 0, addressText).sendToTarget();
					// Set only after a resolved address for the pick marker.
					if (mLocationType == 1)
						mPickLocationMarkerStatus = LocationStatus.MARKER_POSITION_VALID;
				}
			}

			// Nothing is returned; the address reaches the UI only through the handler message.
			return null;
		}
	}

	protected static final int LOCATION_DETAILS = 0;

	/**
	 * Stays LOCATION_UNKNOWN when the intent carries no mode extra; onDestroy resets it.
	 */
	protected LocationShareMode mLocationType = LocationShareMode.LOCATION_UNKNOWN;
	/**
	 * Changed by the layers dialog and saved under "location_last_map_type" in onPause.
	 */
	protected int mCurrentMapType = GoogleMap.MAP_TYPE_NORMAL;
	protected FragmentActivity mActivity;
	protected ActionBar mActionBarTop;
	protected ActionBar mActionBarBottom;

	/**
	 * Null until a subclass's setupMapIfNeeded assigns it. addMarker, addStaticMarker and onPause
	 * check for null; the action callbacks and the layers dialog assume it is set.
	 */
	protected GoogleMap mMap;

	/**
	 * Last location established as default.
	 */
	protected Location mCurrentLocation;

	/**
	 * Stored place passed in the intent.
	 */
	protected Place mStoredMyLocation;

	/**
	 * Marker for established last location
	 */
	protected Marker mLastLocationMarker;

	/**
	 * The red, draggable marker that is saved or shared; updateMarkerPosition replaces it with a
	 * new instance.
	 */
	protected Marker mPickLocationMarker;

	/**
	 * Set in setUIComponents to the stored place name in the saved-place modes, otherwise to the
	 * share-location string; processSaveLocation overwrites it with the saved name.
	 */
	protected String mPickLocationMarkerTitle;
	
	/**
	 * Read from the module setting "Recent"/"use_location_button"; when true, overlay buttons are
	 * wired and, in current-location and show-on-map modes, the bottom bar is hidden.
	 */
	protected boolean mUseLocationButton;

	/**
	 * Pick marker status, set to {@link LocationStatus#MARKER_POSITION_VALID} once its address is resolved.
	 */
	protected LocationStatus mPickLocationMarkerStatus;

	/**
	 * Set only when the intent carries the call URI extra; otherwise it stays null.
	 */
	protected URI mCallUri;

	/**
	 * A MapHandler shared by location updates and geocoding tasks; it is null after onDestroy,
	 * which the tasks check before posting.
	 */
	protected Handler mHandler;

	/**
	 * Its hasLocationActive result decides whether the map shows the my-location layer or the user
	 * is prompted to enable location.
	 */
	protected FollowMeLocationSource mFollowMeLocationSource;

	/**
	 * Without an attached activity it returns early and sets nothing up, so the handler, the
	 * marker status and the follow-me source all stay null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Intent intent;

		mActivity = getActivity();
		if (mActivity == null)
			return;

		mHandler = new MapHandler(this);

		// Stays unknown until a marker is placed or removed.
		mPickLocationMarkerStatus = LocationStatus.MARKER_POSITION_UNKNOWN;
		
		mUseLocationButton = 
				ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "use_location_button");

		intent = mActivity.getIntent();
		// The mode arrives as a serialized enum; if the extra is absent, the mode stays
		// LOCATION_UNKNOWN.
		if (intent.hasExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE")) {
			mLocationType = (LocationShareMode) intent.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE");

			// Only these two modes carry a stored place. Missing extras default to id -1,
			// coordinates 0.0 and an empty name.
			if (mLocationType == LocationShareMode.LOCATION_MY_LOCATIONS
					|| mLocationType == LocationShareMode.LOCATION_SHOW_ON_MAP) {

				String locationName = intent.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME");
				if (locationName == null)
					locationName = "";

				mStoredMyLocation = new Place();
				mStoredMyLocation.setId(intent.getIntExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_ID", -1));
				mStoredMyLocation.setName(locationName);
				mStoredMyLocation.setLatitude(intent.getDoubleExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", 0.0));
				mStoredMyLocation.setLongitude(intent.getDoubleExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", 0.0));
			}
		}

		if (intent.hasExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI")) {
			mCallUri = (URI) intent.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");
		}

		// Built last so that it receives the handler created above.
		mFollowMeLocationSource = new FollowMeLocationSource(mActivity, mHandler);
	}

	@Override
	public void onResume() {
		super.onResume();

		double lastLatitude = 0;
		double lastLongitude = 0;
		// The saved-place modes centre on the stored place; the other modes use the last fix saved
		// in onPause, stored as strings whose default "0" gives 0,0.
		if (mLocationType == LocationShareMode.LOCATION_MY_LOCATIONS
				|| mLocationType == LocationShareMode.LOCATION_SHOW_ON_MAP) {
			lastLatitude = mStoredMyLocation.getLatitude();
			lastLongitude = mStoredMyLocation.getLongitude();
		} else {
			lastLatitude = Double.parseDouble(Preferences.getString(mActivity, "location_last_latitude", "0"));
			lastLongitude = Double.parseDouble(Preferences.getString(mActivity, "location_last_longitude", "0"));
		}

		LatLng lastLocation = new LatLng(lastLatitude, lastLongitude);

		// The base setupMapIfNeeded returns false, so nothing below runs unless a subclass builds
		// the map and returns true.
		if (setupMapIfNeeded(lastLocation)) {
			if (mFollowMeLocationSource.hasLocationActive())
				mMap.setMyLocationEnabled(true);
			else if (mLocationType == LocationShareMode.LOCATION_CURRENT_LOCATION) {
				createEnableLocationDialog();
			}
		}
	}

	@Override
	public void onPause() {
		// Saves only when a fix exists, so earlier saved coordinates survive a session without
		// one.
		if (mCurrentLocation != null) {
			// Written with Double.toString and read back with Double.parseDouble in onResume; e.g.
			// 38.7 is stored as "38.7".
			Preferences.putString(mActivity, "location_last_latitude", Double.valueOf(mCurrentLocation.getLatitude()).toString());
			Preferences.putString(mActivity, "location_last_longitude", Double.valueOf(mCurrentLocation.getLongitude()).toString());
		}
		Preferences.putInt(mActivity, "location_last_map_type", mCurrentMapType);

		// Disable location from map. If it was enabled it shall be recreated on
		// onResume().
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
		}

		super.onPause();
	}

	/**
	 * Clearing these references makes the MapHandler getters return null, and a null mHandler
	 * stops running geocoding tasks from posting.
	 */
	@Override
	public void onDestroy() {
		mMap = null;
		mCurrentLocation = null;

		mLocationType = LocationShareMode.LOCATION_UNKNOWN;
		mPickLocationMarker = null;
		mPickLocationMarkerTitle = "";
		mPickLocationMarkerStatus = null;

		mHandler = null;

		super.onDestroy();
	}

	/**
	 * A hook for subclasses, which must build mMap here; onResume turns on location features only
	 * when it returns true.
	 */
	protected boolean setupMapIfNeeded(LatLng lastLocation) {
		return false;
	}

	/**
	 * Picks the pick-marker title by mode before building the bars; overlay buttons are wired only
	 * when the module setting enables them.
	 */
	protected void setUIComponents() {
		if (mLocationType == LocationShareMode.LOCATION_MY_LOCATIONS
				|| mLocationType == LocationShareMode.LOCATION_SHOW_ON_MAP) {
			mPickLocationMarkerTitle = mStoredMyLocation.getName();
		} else {
			mPickLocationMarkerTitle = getString(R.string.chat_share_location);
		}

		addActionBarTop();
		addActionBarBottom();
		
		if (mUseLocationButton) {
			addActionToUseLocationButton();
			addActionsToOverlayButtons();
		}
	}

	protected void addActionToUseLocationButton() {
		// Do nothing by default
	}

	/**
	 * Removes the marker from the map but keeps the field pointing at it until addMarker assigns a
	 * new one; with no marker, the status is unchanged.
	 */
	protected void removePickMarker() {
		if (mPickLocationMarker != null) {
			mPickLocationMarker.remove();
			mPickLocationMarkerStatus = LocationStatus.MARKER_POSITION_INVALID;
		}
	}

	/**
	 * In current-location or show-on-map mode with overlay buttons, the bottom bar is hidden.
	 * Otherwise it gets my-location, marker (except in current-location mode) and layers actions
	 * in that order, then the subclass hook.
	 */
	private void addActionBarBottom() {
		mActionBarBottom = (ActionBar) getView().findViewById(R.id.ab_actionbar_bottom);
		// Add location and layers buttons to the bottom action bar unless the overlay buttons are used
		if ((mLocationType == LocationShareMode.LOCATION_CURRENT_LOCATION
				|| mLocationType == LocationShareMode.LOCATION_SHOW_ON_MAP) && mUseLocationButton) {
			mActionBarBottom.setVisibility(View.GONE);
		} else {
			mActionBarBottom.setDisplayShowHomeEnabled(false);
			mActionBarBottom.setDisplayShowBackEnabled(false);
			mActionBarBottom.setDisplayShowSubtitleEnabled(false);
			mActionBarBottom.setDisplayShowTitleIconEnabled(false);
			mActionBarBottom.setDisplayShowTitleEnabled(false);

			// - Add my location button
			mActionBarBottom.addAction(createMyLocationAction());
			// Select location button
			if (mLocationType != LocationShareMode.LOCATION_CURRENT_LOCATION)
				mActionBarBottom.addAction(createMarkerLocationAction());
			// - Add layers button
			mActionBarBottom.addAction(createLayersAction());

			
			// Set background
			mActionBarBottom.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.onenetActionBarBottomBg));
			
			addActionBarBottomSubclass();
		}
	}

	protected void addActionBarBottomSubclass() {
		// Do nothing by default
	}
	
	protected void addActionBarTop() {
	}
	
	/**
	 * Each overlay button runs a fresh IAction, so it behaves like the matching bar action. The
	 * marker button's visibility is not set here; the button is passed to the subclass hook.
	 */
	private void addActionsToOverlayButtons() {
		Button myLocationButton = ((Button) getView().findViewById(R.id.b_gps));
		myLocationButton.setVisibility(View.VISIBLE);
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createMyLocationAction().performAction(v);
			}
		});
		
		Button markerLocationButton = ((Button) getView().findViewById(R.id.b_marker));
		markerLocationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createMarkerLocationAction().performAction(v);
			}
		});
		
		Button layersButton = ((Button) getView().findViewById(R.id.b_layers));
		layersButton.setVisibility(View.VISIBLE);
		layersButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createLayersAction().performAction(v);
			}
		});
		
		addActionsToOverlayButtonsSubclass(markerLocationButton);
	}
	
	protected void addActionsToOverlayButtonsSubclass(Button markerLocationButton) {
		// Do nothing by default
	}

	/**
	 * Does nothing while the map is null; the marker work is posted to the UI thread because
	 * Google Maps objects must be touched on the main thread. An existing pick marker is not
	 * removed here, which updateMarkerPosition handles.
	 */
	public void addMarker(com.dortatra.wcl.Location newLocation, String name) {
		if (mMap != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LatLng tmpLocation = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());

					// Set pick location marker
					int resId = AbstractFragActivity.getAttributeId(R.attr.iconLocationRedPin);

					mPickLocationMarker = mMap.addMarker(new MarkerOptions().position(tmpLocation).title(name).draggable(true)
							.icon(BitmapDescriptorFactory.fromResource(resId)));

					// Fill address. Available only on Gingerbread upwards. For
					// Froyo
					// the info window shall remain hidden.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
						// Start asynchronous task to retrieve address from
						// coordinates.
						new ReverseGeocodingTask(mActivity, 1).execute(mPickLocationMarker.getPosition());
					}

					// Marks the new marker invalid; the geocoding task started above sets it valid
					// only after it resolves an address.
					mPickLocationMarkerStatus = LocationStatus.MARKER_POSITION_INVALID;

					// Move camera
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mPickLocationMarker.getPosition(), mMap.getCameraPosition().zoom);
					mMap.animateCamera(cameraUpdate);
				}
			});
		}
	}

	/**
	 * Uses the current pick title, which setUIComponents or processSaveLocation set.
	 */
	public void addMarker(com.dortatra.wcl.Location newLocation) {
		addMarker(newLocation, mPickLocationMarkerTitle);
	}

	/**
	 * Converts a map LatLng into a library Location and replaces the pick marker, so that only one
	 * marker stays on the map.
	 */
	protected void updateMarkerPosition(LatLng newPosition) {
		com.dortatra.wcl.Location newLocation = new com.dortatra.wcl.Location();
		newLocation.setLatitude(newPosition.latitude);
		newLocation.setLongitude(newPosition.longitude);

		removePickMarker();
		addMarker(newLocation);
	}

	/**
	 * The previous marker is removed first so that only one pick marker is shown.
	 */
	public void updateMarkerPosition(com.dortatra.wcl.Location newLocation) {
		removePickMarker();
		addMarker(newLocation);
	}

	public Marker getMarker() {
		return mPickLocationMarker;
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	/**
	 * Pressing the action finishes the host activity; its icon is resolved from the theme's
	 * back-icon attribute.
	 */
	protected IAction createBackAction() {
		final IAction backAction = new IAction() {

			@Override
			public void performAction(View view) {
				mActivity.finish();
			}

			@Override
			public int getDrawable() {
				TypedValue typedValue = new TypedValue();
				mActivity.getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
				return typedValue.resourceId;
			}
		};

		return backAction;
	}

	/**
	 * The layers action only opens the map-type dialog; its icon comes from a theme attribute.
	 */
	protected IAction createLayersAction() {
		final IAction layersAction = new IAction() {

			@Override
			public void performAction(View view) {
				createLayersDialog();
			}

			@Override
			public int getDrawable() {
				TypedValue tv = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.actionBarMapLayersButton, tv, true);
				return tv.resourceId;
			}
			
		};
		return layersAction;
	}
	
	/**
	 * With a known fix, the camera moves to it at the current zoom. Without one, it prompts to
	 * enable location if no source is active, otherwise shows an "acquiring location" toast.
	 */
	protected IAction createMyLocationAction() {
		final IAction myLocationAction = new IAction() {
			
			@Override
			public void performAction(View view) {
				if (mCurrentLocation != null) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
							new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), mMap.getCameraPosition().zoom);
					mMap.animateCamera(cameraUpdate);
				} else {
					if (!mFollowMeLocationSource.hasLocationActive()) {
						createEnableLocationDialog();
					} else {
						Toast.makeText(mActivity, getString(R.string.location_acquiring_location),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public int getDrawable() {
				TypedValue tv = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.actionBarGpsButton, tv, true);
				return tv.resourceId;
			}
		};
		return myLocationAction;
	}
	
	/**
	 * Recentres on the pick marker at the current zoom and does nothing when there is no marker.
	 */
	protected IAction createMarkerLocationAction() {
		final IAction markerLocationAction = new IAction() {
			
			@Override
			public void performAction(View view) {
				if (mPickLocationMarker != null) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
							new LatLng(mPickLocationMarker.getPosition().latitude,
									mPickLocationMarker.getPosition().longitude),
							mMap.getCameraPosition().zoom);
					mMap.animateCamera(cameraUpdate);
				}
			}
			
			@Override
			public int getDrawable() {
				TypedValue tv = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.actionBarMarkerButton, tv, true);
				return tv.resourceId;
			}
		};
		return markerLocationAction;
	}

	/**
	 * Each of the four items dismisses the dialog, records the type in mCurrentMapType, which
	 * onPause saves, and applies it to the map.
	 */
	private void createLayersDialog() {
		DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("Location layers").title(mActivity.getString(R.string.location_layers))
				.icon(AbstractFragActivity.getAttributeId(R.attr.iconLocationMapLayersWhite));

		builder.addItem(mActivity.getString(R.string.location_map), "", -1, new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);
				mCurrentMapType = GoogleMap.MAP_TYPE_NORMAL;
				mMap.setMapType(mCurrentMapType);
			}
		});
		builder.addItem(mActivity.getString(R.string.location_satellite), "", -1, new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);
				mCurrentMapType = GoogleMap.MAP_TYPE_SATELLITE;
				mMap.setMapType(mCurrentMapType);
			}
		});
		builder.addItem(mActivity.getString(R.string.location_terrain), "", -1, new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);
				mCurrentMapType = GoogleMap.MAP_TYPE_TERRAIN;
				mMap.setMapType(mCurrentMapType);
			}
		});
		builder.addItem(mActivity.getString(R.string.location_hybrid), "", -1, new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);
				mCurrentMapType = GoogleMap.MAP_TYPE_HYBRID;
				mMap.setMapType(mCurrentMapType);
			}
		});

		DialogManager.createDialog(builder.build());
	}

	/**
	 * Keeps the current zoom and does nothing before the first fix.
	 */
	public void setToCurrentLocation() {
		if (mCurrentLocation != null) {
			LatLng tmpLocation = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(tmpLocation, mMap.getCameraPosition().zoom);
			mMap.animateCamera(cameraUpdate);
		}
	}

	/**
	 * With no pick marker but a known fix, it creates the marker at the fix through addMarker,
	 * which also moves the camera there.
	 */
	public void setToMarkerLocation() {
		if (mPickLocationMarker != null) {
			LatLng tmpLocation = new LatLng(mPickLocationMarker.getPosition().latitude, mPickLocationMarker.getPosition().longitude);
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(tmpLocation, mMap.getCameraPosition().zoom);
			mMap.animateCamera(cameraUpdate);
		} else if (mCurrentLocation != null) {
			com.dortatra.wcl.Location location = new com.dortatra.wcl.Location();
			location.setLatitude(mCurrentLocation.getLatitude());
			location.setLongitude(mCurrentLocation.getLongitude());

			addMarker(location, mPickLocationMarkerTitle);
		}
	}

	/**
	 * The done action delegates to processShareAction, a hook that is empty here.
	 */
	protected IAction createShareAction() {
		IAction shareAction = new IAction() {

			@Override
			public void performAction(View view) {
				processShareAction();
			}

			@Override
			public int getDrawable() {
				TypedValue tv = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.actionBarAudioDoneButton, tv, true);
				return tv.resourceId;
			}
		};

		return shareAction;
	}

	protected void processShareAction() {
		
	}
			
	/**
	 * The positive button opens the system location source settings; the negative button only
	 * dismisses the dialog.
	 */
	protected void createEnableLocationDialog() {
		DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("Enable location").title(mActivity.getString(R.string.location_dialog_no_locations_source))
				.icon(AbstractFragActivity.getAttributeId(R.attr.iconLocationGps))
				.message(mActivity.getString(R.string.location_dialog_no_locations_source_text))
				.addButton(mActivity.getString(R.string.dialog_settings), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

					@Override
					public void onSelection(DialogFragment dialog) {
						DialogManager.dismissDialog(dialog);

						Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(callGPSSettingIntent);
					}
				}).addButton(mActivity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

					@Override
					public void onSelection(DialogFragment dialog) {
						DialogManager.dismissDialog(dialog);
					}
				}).build();

		DialogManager.createDialog(params);
	}

	/**
	 * In current-location mode with no pick marker, it first creates one at mCurrentLocation,
	 * which needs a fix. It then renames the marker and sends the place to
	 * GeolocationAPI.updatePlace.
	 */
	protected void processSaveLocation(String locationName) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Storing/updating location name: " + locationName);

		mPickLocationMarkerTitle = locationName;
		
		TypedValue tv = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.iconLocationRedPin, tv, true);
		if (mPickLocationMarker == null && mLocationType == LocationShareMode.LOCATION_CURRENT_LOCATION) {
			mPickLocationMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(mCurrentLocation.getLatitude(),
					mCurrentLocation.getLongitude())).draggable(true).icon(BitmapDescriptorFactory.fromResource(tv.resourceId)));
		}
		mPickLocationMarker.setTitle(mPickLocationMarkerTitle);	
		// If information window is already shown this change needs to take
		// immediate effect on it
		if (mPickLocationMarker.isInfoWindowShown())
			mPickLocationMarker.showInfoWindow();

		// My-locations mode updates the stored place, which keeps the id read from the intent;
		// other modes send a new Place with no id set.
		if (mLocationType == LocationShareMode.LOCATION_MY_LOCATIONS) {
			mStoredMyLocation.setName(locationName);
			mStoredMyLocation.setLatitude(mPickLocationMarker.getPosition().latitude);
			mStoredMyLocation.setLongitude(mPickLocationMarker.getPosition().longitude);
			// Precision is 0 in both branches, and both update callbacks are empty.
			mStoredMyLocation.setPrecision(0);
			
			GeolocationAPI.updatePlace(new GeolocationAPI.PlaceUpdateCallback() {
				@Override
				public void onPlaceUpdate(Place place) {
				}
			}, mStoredMyLocation);
		} else {
			Place place = new Place();
			place.setName(locationName);
			place.setLatitude(mPickLocationMarker.getPosition().latitude);
			place.setLongitude(mPickLocationMarker.getPosition().longitude);
			place.setPrecision(0);

			GeolocationAPI.updatePlace(new GeolocationAPI.PlaceUpdateCallback() {
				@Override
				public void onPlaceUpdate(Place place) {
				}
			}, place);
		}
		
		// Called after the place is sent, so a subclass can hide its save control.
		removeSaveButton();
	}

	/**
	 * An empty hook; MapHandler calls it on every fix in current-location mode.
	 */
	public void addSaveButton() {

	}
	
	protected void removeSaveButton() {
		
	}

	/**
	 * Places the blue last-location marker and geocodes it with type 2; unlike addMarker, it
	 * leaves the pick status alone and ignores a null location.
	 */
	public void addStaticMarker(com.dortatra.wcl.Location newLocation, String name) {
		if (mMap != null && newLocation != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LatLng tmpLocation = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());

					// Set last location marker
					int resId = AbstractFragActivity.getAttributeId(R.attr.iconLocationBluePin);

					mLastLocationMarker = mMap.addMarker(new MarkerOptions().position(tmpLocation).title(name).draggable(true)
							.icon(BitmapDescriptorFactory.fromResource(resId)));

					// Fill address. Available only on Gingerbread upwards. For
					// Froyo
					// the info window shall remain hidden.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
						// Start asynchronous task to retrieve address from
						// coordinates.
						new ReverseGeocodingTask(mActivity, 2).execute(mLastLocationMarker.getPosition());
					}

					// Move camera
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mLastLocationMarker.getPosition(), mMap.getCameraPosition().zoom);
					mMap.animateCamera(cameraUpdate);
				}
			});
		}
	}

	/**
	 * The getters and setCurrentLocation give MapHandler, a static class, access to the fragment's
	 * map and marker state.
	 */
	public Marker getLastLocationMarker() {
		return mLastLocationMarker;
	}

	public String getPickLocationMarkerTitle() {
		return mPickLocationMarkerTitle;
	}

	public void setPickLocationMarkerTitle(String pickLocationMarkerTitle) {
		this.mPickLocationMarkerTitle = pickLocationMarkerTitle;
	}

	public Marker getPickLocationMarker() {
		return mPickLocationMarker;
	}

	public GoogleMap getMap() {
		return mMap;
	}

	public LocationShareMode getLocationType() {
		return mLocationType;
	}

	public void setCurrentLocation(Location mCurrentLocation) {
		this.mCurrentLocation = mCurrentLocation;
	}
}
