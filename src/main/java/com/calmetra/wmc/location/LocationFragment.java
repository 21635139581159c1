/*
 * Shows a map for viewing, placing, saving, deleting and sharing a location, and builds on
 * BaseLocationFragment by overriding its hooks and using its shared fields (mMap, mLocationType,
 * mPickLocationMarker, the action bars). The hooks configure the map, the top and bottom action
 * bars and the overlay buttons according to mLocationType. Dragging or long-pressing the pick
 * marker adds a save action, and save or info-window taps open a details screen under the
 * LOCATION_DETAILS request code. That screen's result comes back through onActivityResult, which
 * either saves the location or shares it. processShareAction puts the chosen position in a result
 * Intent and finishes the hosting activity.
 */
package com.calmetra.wmc.location;

import android.app.Activity;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dortatra.wcl.GeolocationAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import pt.vodafone.ephoneonenet.R;

/**
 * Fragment used to handling the options sent by the user when interacting with the Location module. The available options are:
 * <li>Show location in a map</li>
 * <li>Show your location in a map</li>
 * <li>Pick a location to share</li>
 * <li>Share the current location</li>
 * <br/>
 * This fragment is a subclass of {@link BaseLocationFragment}
 * 
 */
public class LocationFragment extends BaseLocationFragment
{
    /*
     * Private attributes
     */
    // UI components
    private IAction mSaveAction;
    // View states
    private boolean mSavedButtonAdded = false;
    /**
     * Like mSavedButtonAdded, this guards the bottom bar so repeated calls add the delete action
     * only once; unlike the save flag, nothing in this class resets it.
     */
    private boolean mDeleteButtonAdded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Sets the inherited TAG when the view is created, so it is set before onActivityCreated
        // and later logging run.
        TAG = "LocationFragment";

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.location_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // getActivity() returns null when the fragment is not attached, and UI setup is then
        // skipped.
        if (getActivity() != null)
            setUIComponents();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results from the details screen started with LOCATION_DETAILS are handled here;
        // every result, handled or not, still reaches the superclass call at the end.
        if (mActivity != null && requestCode == LOCATION_DETAILS)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data.getExtras() != null)
                {
                    Bundle extras = data.getExtras();
                    // The serialized LocationDetailsResult tells which action the user finished on
                    // the details screen; without this key the result is ignored.
                    if (extras.containsKey("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_TYPE"))
                    {
                        LocationDetailsFragment.LocationDetailsResult shareResult = (LocationDetailsFragment.LocationDetailsResult) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_TYPE");

                        // LOCATION_SAVED hands the entered name to processSaveLocation, and
                        // LOCATION_SHARED shares the current marker or fix and finishes the
                        // activity.
                        switch (shareResult)
                        {
                            case LOCATION_SAVED:
                                String saveLocation = extras.getString("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_NAME");
                                processSaveLocation(saveLocation);
                                break;
                            case LOCATION_SHARED:
                                processShareAction();
                            default:
                                break;
                        }
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean setupMapIfNeeded(LatLng initialPosition)
    {
        // The map is configured only once; after mMap is set, later calls skip everything and
        // return true.
        if (mMap == null)
        {
            // Try to obtain the map from the SupportMapFragment (declared in this fragment's
            // layout, so held by the child fragment manager)
            mMap = ((SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map)).getMap();

            // Check if we were successful in obtaining the map.
            if (mMap == null)
                return false;

            // The themed red pin is resolved up front because both marker-creating branches of the
            // switch below read tv.resourceId.
            TypedValue tv = new TypedValue();
            LocationFragment.this.getActivity()
                    .getTheme()
                    .resolveAttribute(R.attr.iconLocationRedPin, tv, true);

            // My-location updates come from the inherited mFollowMeLocationSource, and the camera
            // starts on initialPosition at zoom level 15.
            mMap.setLocationSource(mFollowMeLocationSource);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialPosition, 15));

            // A map type stored in preferences overrides the current field value, which only
            // serves as the fallback when nothing is stored.
            mCurrentMapType = Preferences.getInt(mActivity, "location_last_map_type", mCurrentMapType);
            mMap.setMapType(mCurrentMapType);

            mMap.getUiSettings().setAllGesturesEnabled(true);
            // The built-in my-location and zoom buttons are turned off, while all gestures stay
            // enabled.
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setInfoWindowAdapter(new PopupAdapter(mActivity.getLayoutInflater()));

            mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
            {
                @Override
                public void onMarkerDragStart(Marker marker)
                {
                    // While a drag is in progress the old address is replaced by a placeholder and
                    // the popup is hidden, so stale text is not shown; the drag-end handler starts
                    // a new lookup.
                    mPickLocationMarker.setSnippet(getString(R.string.location_acquiring_address));
                    mPickLocationMarker.hideInfoWindow();
                }

                @Override
                public void onMarkerDragEnd(Marker marker)
                {
                    // Reverse geocoding needs the Geocoder class (API 9, Gingerbread, and up) and
                    // an installed backend; otherwise the lookup is skipped and only the camera
                    // moves.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent())
                        new ReverseGeocodingTask(mActivity, 1).execute(marker.getPosition());
                    // Recenters on the drop point but keeps the user's current zoom instead of
                    // resetting it to 15.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                            marker.getPosition(), mMap.getCameraPosition().zoom);
                    mMap.animateCamera(cameraUpdate);

                    // A moved marker is a new candidate location, so the save action is offered;
                    // repeated drags do not add it twice because of mSavedButtonAdded.
                    addSaveButton();

                }

                @Override
                public void onMarkerDrag(Marker marker)
                {
                }
            });

            // In current-location mode the user cannot reposition a marker or open its details, so
            // the long-press and info-window listeners are not installed.
            if (mLocationType != LocationShareMode.LOCATION_CURRENT_LOCATION)
            {
                mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener()
                {
                    @Override
                    public void onMapLongClick(LatLng newPosition)
                    {
                        // A long press jumps the pick marker to the pressed point, as an
                        // alternative to dragging it there.
                        updateMarkerPosition(newPosition);
                        addSaveButton();
                    }
                });

                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
                {
                    @Override
                    public void onInfoWindowClick(Marker marker)
                    {
                        // Details cannot be opened while the marker's position is unresolved;
                        // place-on-map mode starts in MARKER_POSITION_UNKNOWN, set in the switch
                        // below.
                        if (mPickLocationMarkerStatus != LocationStatus.MARKER_POSITION_UNKNOWN)
                            startActivityForResult(IntentCreator.Location.startDetailedLocation(
                                    mActivity, marker, mPickLocationMarkerStatus), LOCATION_DETAILS);
                    }
                });
            }

            switch (mLocationType)
            {
                // Both modes display a stored place: the marker goes to mStoredMyLocation with its
                // name as title, its address is looked up, and the camera centers on it.
                case LOCATION_MY_LOCATIONS:
                case LOCATION_SHOW_ON_MAP:
                    mPickLocationMarker = mMap.addMarker(new MarkerOptions()
                            .position(
                                    new LatLng(mStoredMyLocation.getLatitude(), mStoredMyLocation
                                            .getLongitude()))
                            .title(mStoredMyLocation.getName())
                            .draggable(true)
                            .icon(BitmapDescriptorFactory.fromResource(tv.resourceId)));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent())
                        new ReverseGeocodingTask(mActivity, 1).execute(mPickLocationMarker.getPosition());

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                            mPickLocationMarker.getPosition(), mMap.getCameraPosition().zoom);
                    mMap.animateCamera(cameraUpdate);
                    break;
                // Placing a new location starts at initialPosition with a hint snippet, and the
                // popup is shown at once so the hint is visible; the status is unknown, so save
                // and details do nothing until it changes.
                case LOCATION_PLACE_ON_MAP:
                    mPickLocationMarker = mMap.addMarker(new MarkerOptions()
                            .position(initialPosition)
                            .draggable(true)
                            .title(mPickLocationMarkerTitle)
                            .snippet(getString(R.string.location_moving_marker))
                            .icon(BitmapDescriptorFactory.fromResource(tv.resourceId)));
                    mPickLocationMarkerStatus = LocationStatus.MARKER_POSITION_UNKNOWN;
                    mPickLocationMarker.showInfoWindow();
                    break;
                // No marker is created here; in this mode the shared position comes from
                // mCurrentLocation instead.
                case LOCATION_CURRENT_LOCATION:
                default:
                    break;
            }
        }

        // Returns true both after a first successful setup and when the map already existed.
        return true;
    }

    @Override
    protected void addActionBarTop()
    {
        // Inside TabNavActivity the top bar is hidden; otherwise its title, icons and back action
        // depend on the mode.
        mActionBarTop = (ActionBar) getView().findViewById(R.id.ab_actionbar_top);
        if (this.mActivity instanceof TabNavActivity)
        {
            mActionBarTop.setVisibility(View.GONE);
        } else
        {
            mActionBarTop.setDisplayShowHomeEnabled(false);
            mActionBarTop.setDisplayShowSubtitleEnabled(false);
            // By default the back action shares; the first two branches below replace it with a
            // plain back action, and the last branch keeps it.
            mActionBarTop.setBackAction(createShareAction());
            // Current-location mode with the use-location button enabled gets a
            // share-current-location title and the themed back icon.
            if (mLocationType == LocationShareMode.LOCATION_CURRENT_LOCATION && mUseLocationButton)
            {
                mActionBarTop.setTitle(getString(R.string.chat_share_current_location));
                mActionBarTop.setDisplayShowBackEnabled(true);
                mActionBarTop.setDisplayShowTitleIconEnabled(false);
                TypedValue typedValue = new TypedValue();
                mActivity.getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
                mActionBarTop.setBackIcon(typedValue.resourceId);
                mActionBarTop.setBackAction(createBackAction());

            } else if (mLocationType == LocationShareMode.LOCATION_SHOW_ON_MAP && !(this.mActivity instanceof TabNavActivity))
            {
                // Show-on-map mode gets the share title with both the back icon and the title icon
                // visible.
                mActionBarTop.setTitle(getString(R.string.location_share));
                mActionBarTop.setDisplayShowBackEnabled(true);
                mActionBarTop.setDisplayShowTitleIconEnabled(true);
                TypedValue typedValue = new TypedValue();
                mActivity.getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
                mActionBarTop.setBackIcon(typedValue.resourceId);
                mActionBarTop.setBackAction(createBackAction());
            } else
            {
                // All remaining cases show the share tab title with the done icon as title icon
                // and no back icon.
                mActionBarTop.setTitle(getString(R.string.tab_share));
                mActionBarTop.setDisplayShowBackEnabled(false);
                mActionBarTop.setDisplayShowTitleIconEnabled(true);
                TypedValue tv = new TypedValue();
                getActivity().getTheme().resolveAttribute(R.attr.actionBarAudioDoneButton, tv, true);
                mActionBarTop.setTitleIcon(tv.resourceId);
            }
        }
    }

    @Override
    protected void addActionBarBottomSubclass()
    {
        // My-locations mode gets the delete action, and show-on-map and place-on-map get save
        // right away; current-location mode gets neither here.
        switch (mLocationType)
        {
            case LOCATION_MY_LOCATIONS:
                addDeleteButton();
                break;
            case LOCATION_SHOW_ON_MAP:
            case LOCATION_PLACE_ON_MAP:
                addSaveButton();
                break;
            default:
                break;
        }
    }

    @Override
    protected void addActionsToOverlayButtonsSubclass(Button markerLocationButton)
    {
        // The marker-location overlay button is hidden only in current-location mode, where there
        // is no pick marker.
        if (mLocationType == LocationShareMode.LOCATION_CURRENT_LOCATION)
            markerLocationButton.setVisibility(View.GONE);
        else
            markerLocationButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void addActionToUseLocationButton()
    {
        LinearLayout userLocationContainer = (LinearLayout) getView().findViewById(
                R.id.ll_use_location_container);

        // Show-on-map hides the use-location bar and lets the map reach the bottom; the other
        // modes use the bar's layout height as the map's bottom margin so the bar does not cover
        // the map.
        if (mLocationType == LocationShareMode.LOCATION_SHOW_ON_MAP)
        {
            userLocationContainer.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map)).getView()
                    .getLayoutParams();
            params.bottomMargin = 0;
        } else
        {
            userLocationContainer.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams containerParams = userLocationContainer.getLayoutParams();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map)).getView()
                    .getLayoutParams();
            params.bottomMargin = containerParams.height;

            Button useLocationButton = (Button) getView().findViewById(R.id.b_use_location);
            useLocationButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each tap builds a fresh share action from the base class and runs it, which
                    // does the same as the top bar's default back action.
                    createShareAction().performAction(v);
                }
            });
        }
    }

    @Override
    public void addSaveButton()
    {
        if (!mSavedButtonAdded)
        {
            // The action instance is kept because removeSaveButton must pass this same object to
            // removeLeftAction.
            mSaveAction = createSaveAction();
            mActionBarBottom.addActionLeft(mSaveAction);
            mSavedButtonAdded = true;
        }
    }

    @Override
    protected void removeSaveButton()
    {
        if (mSavedButtonAdded)
        {
            // Removes only when added, and clears the flag so a later addSaveButton can add the
            // action again.
            mActionBarBottom.removeLeftAction(mSaveAction);
            mSavedButtonAdded = false;
        }
    }

    /**
     * Adds the "Delete location" button to the bottom action bar
     */
    private void addDeleteButton()
    {
        if (!mDeleteButtonAdded)
        {
            mActionBarBottom.addActionLeft(createDeleteAction());
            mDeleteButtonAdded = true;
        }
    }

    private IAction createDeleteAction()
    {
        // Asks for confirmation first; yes removes the stored place, closes the dialog and
        // finishes the activity, and no only closes the dialog.
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                DialogParams params;

                params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                        DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("Delete location")
                        .title(mActivity.getString(R.string.location_dialog_remove_location))
                        .icon(AbstractFragActivity
                                .getAttributeId(R.attr.iconLocationAudioCancel))
                        .message(
                                mActivity.getString(R.string.location_dialog_remove_location_text))
                        .addButton(getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                new ICustomDialogAction()
                                {
                                    @Override
                                    public void onSelection(DialogFragment dialog)
                                    {
                                        // The place is removed before the activity finishes, so
                                        // the removal is started even though this screen then goes
                                        // away.
                                        GeolocationAPI.removePlace(mStoredMyLocation);
                                        DialogManager.dismissDialog(dialog);
                                        mActivity.finish();
                                    }
                                })
                        .addButton(mActivity.getString(R.string.dialog_no),
                                CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                                {
                                    @Override
                                    public void onSelection(DialogFragment dialog)
                                    {
                                        DialogManager.dismissDialog(dialog);
                                    }
                                }).build();

                DialogManager.createDialog(params);
            }

            @Override
            public int getDrawable()
            {
                // The icon is resolved from the activity theme on every call, so it needs an
                // attached activity at that time.
                TypedValue tv = new TypedValue();
                LocationFragment.this.getActivity()
                        .getTheme()
                        .resolveAttribute(R.attr.actionBarAudioCancelButton, tv, true);
                return tv.resourceId;
            }
        };
    }

    private IAction createSaveAction()
    {
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                // Current-location mode opens details for mCurrentLocation; the other modes need a
                // known status that is neither null nor unknown, otherwise the tap does nothing.
                if (mLocationType == LocationShareMode.LOCATION_CURRENT_LOCATION)
                {
                    startActivityForResult(IntentCreator.Location.startDetailedLocation(mActivity,
                            mCurrentLocation), LOCATION_DETAILS);
                } else if (mPickLocationMarkerStatus != LocationStatus.MARKER_POSITION_UNKNOWN
                        && mPickLocationMarkerStatus != null)
                {
                    startActivityForResult(IntentCreator.Location.startDetailedLocation(mActivity,
                            mPickLocationMarker, mPickLocationMarkerStatus), LOCATION_DETAILS);
                }
            }

            @Override
            public int getDrawable()
            {
                TypedValue tv = new TypedValue();
                LocationFragment.this.getActivity()
                        .getTheme()
                        .resolveAttribute(R.attr.actionBarSaveButton, tv, true);
                return tv.resourceId;
            }
        };
    }

    @Override
    protected void processShareAction()
    {
        // Defaults are used for fields the chosen mode does not provide: marker modes leave
        // precision at 0, and current location leaves name and address empty.
        LatLng position = null;
        String name = "";
        String address = "";
        float precision = 0;

        switch (mLocationType)
        {
            case LOCATION_MY_LOCATIONS:
            case LOCATION_SHOW_ON_MAP:
            case LOCATION_PLACE_ON_MAP:
                // Name and address come from the marker's title and snippet, which may still hold
                // placeholder text if no lookup has finished yet.
                position = mPickLocationMarker.getPosition();
                name = mPickLocationMarker.getTitle();
                address = mPickLocationMarker.getSnippet();
                break;
            case LOCATION_CURRENT_LOCATION:
                // Without a fix a toast is shown and the method returns before finish(), so the
                // user stays on the screen and can try again.
                if (mCurrentLocation != null)
                {
                    position = new LatLng(mCurrentLocation.getLatitude(),
                            mCurrentLocation.getLongitude());
                    precision = mCurrentLocation.getAccuracy();
                } else
                {
                    Toast.makeText(mActivity, getString(R.string.location_acquiring_location),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            default:
                break;
        }

        // position stays null only for a mode not listed above; then no result is set and the
        // activity finishes with its default result, RESULT_CANCELED.
        if (position != null)
        {
            final Intent data = new Intent();
            data.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE", mLocationType);
            data.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME", name);
            // For example, a stored place named Office at (38.7, -9.1) yields LATITUDE 38.7,
            // LONGITUDE -9.1, NAME Office and PRECISION 0.
            data.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", position.latitude);
            data.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", position.longitude);
            data.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_PRECISION", precision);
            data.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_ADDRESS", address);

            mActivity.setResult(Activity.RESULT_OK, data);
        }

        mActivity.finish();
    }
}
