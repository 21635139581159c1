/*
 * Displays a Google map inside a call's content-share screen, nested as a child of
 * CallsContentShareFragment, and hands the location the user picks back to that parent.
 * onActivityCreated records the parent, adds a SupportMapFragment through the child fragment
 * manager and then builds the screen. setupMapIfNeeded configures the map once the fragment can
 * supply a GoogleMap, and it places a pick marker according to mLocationType. Dragging the marker
 * or long-pressing the map moves it and triggers reverse geocoding. Tapping its info window opens
 * a detail screen with request code 0, whose result onActivityResult turns into a save or a send.
 */
package com.calmetra.wmc.contentshare.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.contentshare.LocationShareWorker;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.location.BaseLocationFragment;
import com.calmetra.wmc.location.LocationDetailsFragment;
import com.calmetra.wmc.location.PopupAdapter;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import pt.vodafone.ephoneonenet.R;

/**
 * A simple subclass of {@link BaseLocationFragment} used to display a map from within a call.
 */
public class CallsLocationFragment
    extends BaseLocationFragment
{
    /**
     * Set only when the parent fragment is a CallsContentShareFragment and the activity exists.
     * While it is null, tapping the info window opens nothing, and processShareAction neither
     * sends nor shows a dialog.
     */
    private CallsContentShareFragment mCallsContentShareFragment;

    /**
     * Created once by initializeMapFragment. Until it exists, setupMapIfNeeded returns false and
     * no map is configured.
     */
    private SupportMapFragment mMapFragment;

    public CallsLocationFragment()
    {
        // TAG is an inherited field, assigned here so the base class's uses of it identify this
        // subclass.
        TAG = "CallsLocationFragment";
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.location_screen_call,
                                 container,
                                 false );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        mActivity = getActivity();

        // The parent is resolved before super.onActivityCreated runs, so it is already set for any
        // of this class's overrides reached during that call.
        if ( mActivity != null && getParentFragment() != null
                && getParentFragment() instanceof CallsContentShareFragment )
        {
            mCallsContentShareFragment = (CallsContentShareFragment) getParentFragment();
        }

        super.onActivityCreated( savedInstanceState );

        // The map fragment is queued before the UI is built. Because the commit is asynchronous,
        // its GoogleMap may not be available yet when setup first runs.
        if ( getActivity() != null )
        {
            initializeMapFragment();
            setUIComponents();
        }

    }

    @Override
    public void onActivityResult( int requestCode,
                                  int resultCode,
                                  Intent data )
    {
        String saveLocation = null;
        LocationDetailsFragment.LocationDetailsResult shareResult = null;
        Bundle extras = null;

        // Request code 0 is the code used when the detail screen is launched from the info-window
        // click. Results with any other code skip straight to the super call.
        if ( mActivity != null && requestCode == 0 )
        {
            if ( resultCode == Activity.RESULT_OK && data.getExtras() != null )
            {
                extras = data.getExtras( );

                // The share-type extra holds a LocationDetailsResult. LOCATION_SAVED also carries
                // a name extra, which is passed to processSaveLocation. LOCATION_SHARED makes the
                // parent send the marker's position. Any other value does nothing.
                if ( extras.containsKey( "pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_TYPE" ) )
                {
                    shareResult =
                            (LocationDetailsFragment.LocationDetailsResult) extras.getSerializable( "pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_TYPE" );

                    switch ( shareResult )
                    {
                        case LOCATION_SAVED:
                            saveLocation = extras.getString( "pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_NAME" );
                            processSaveLocation( saveLocation );
                            break;
                        case LOCATION_SHARED:
                            // The parent is looked up again here rather than taken from
                            // mCallsContentShareFragment, with the same type check.
                            Fragment parentFragment = getParentFragment( );

                            if ( parentFragment != null && parentFragment instanceof CallsContentShareFragment )
                            {
                                ((CallsContentShareFragment) parentFragment).sendLocation( LocationShareWorker.LocationSharePositions.MARKER_POSITION );
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        }

        // The base handler runs for every result, including the ones handled above.
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Returns true when the map was already configured or has just been configured. It returns
     * false when mMapFragment is null or getMap still returns null, for example before the child
     * fragment's view exists. A false result means configuration has not happened yet, and a later
     * call can try again.
     */
    @Override
    protected boolean setupMapIfNeeded( final LatLng initialPosition )
    {
        boolean locationFragmentCreated = false;

        if ( mMapFragment != null )
        {
            if ( mMap == null )
            {
                // Try to obtain the map from the SupportMapFragment
                mMap = mMapFragment.getMap( );

                if ( mMap != null)
                {
                    locationFragmentCreated = true;

                    // Resolves the theme's red-pin drawable. Both marker branches below use it as
                    // their icon.
                    TypedValue tv = new TypedValue( );
                    getActivity().getTheme( ).resolveAttribute( R.attr.iconLocationRedPin, tv, true );

                    // Set the location source
                    mMap.setLocationSource( mFollowMeLocationSource );
                    // Centres on initialPosition at zoom 15. The show-on-map branch later
                    // re-centres on the stored location but keeps this zoom.
                    mMap.moveCamera( CameraUpdateFactory.newLatLngZoom( initialPosition, 15 ) );

                    // Uses the last saved map type, falling back to the value mCurrentMapType
                    // already holds.
                    mCurrentMapType =
                            Preferences.getInt( mActivity, "location_last_map_type", mCurrentMapType );
                    mMap.setMapType( mCurrentMapType );

                    mMap.getUiSettings().setAllGesturesEnabled( true );
                    mMap.getUiSettings().setMyLocationButtonEnabled( false );
                    mMap.getUiSettings().setZoomControlsEnabled( false );

                    mMap.setInfoWindowAdapter( new PopupAdapter( mActivity.getLayoutInflater( ) ) );

                    mMap.setOnMarkerDragListener( new GoogleMap.OnMarkerDragListener( )
                    {

                        @Override
                        public void onMarkerDragStart( Marker marker )
                        {
                            // While a drag is in progress, the snippet is reset to the "acquiring
                            // address" text and hidden, so the previous address is not shown for
                            // the new position.
                            mPickLocationMarker.setSnippet( getString( R.string.location_acquiring_address ) );
                            mPickLocationMarker.hideInfoWindow( );
                        }

                        @Override
                        public void onMarkerDragEnd( Marker marker )
                        {
                            // Reverse geocoding runs only on API level Gingerbread or later, and
                            // only when a Geocoder backend is present. Otherwise the marker keeps
                            // the acquiring text.
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                                    && Geocoder.isPresent( ) )
                            {
                                new ReverseGeocodingTask( mActivity, 1 ).execute( marker.getPosition( ) );
                            }

                            // Re-centres on the dropped marker while keeping the user's current
                            // zoom level.
                            CameraUpdate cameraUpdate =
                                    CameraUpdateFactory
                                            .newLatLngZoom( marker.getPosition( ),
                                                            mMap.getCameraPosition( ).zoom );
                            mMap.animateCamera( cameraUpdate );
                        }

                        @Override
                        public void onMarkerDrag( Marker marker )
                        {
                        }
                    } );

                    // In current-location mode, long-press relocation and the info-window detail
                    // screen are never wired, so the marker cannot be repositioned or opened from
                    // the map.
                    if ( mLocationType != LocationShareMode.LOCATION_CURRENT_LOCATION )
                    {
                        mMap.setOnMapLongClickListener( new GoogleMap.OnMapLongClickListener( )
                        {
                            @Override
                            public void onMapLongClick( LatLng newPosition )
                            {
                                updateMarkerPosition( newPosition );
                            }
                        } );

                        mMap.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener( )
                        {

                            @Override
                            public void onInfoWindowClick( Marker marker )
                            {
                                // A freshly placed marker starts as MARKER_POSITION_UNKNOWN (see
                                // below), so tapping its info window does nothing until that
                                // status changes.
                                if ( mPickLocationMarkerStatus != LocationStatus.MARKER_POSITION_UNKNOWN )
                                {
                                    if ( mCallsContentShareFragment != null )
                                    {
                                        // Launched through the parent fragment with request code
                                        // 0, the same code onActivityResult checks.
                                        mCallsContentShareFragment.startActivityForResult( IntentCreator.Location.startDetailedLocation( mActivity,
                                                                                                                                         marker,
                                                                                                                                         mPickLocationMarkerStatus ),
                                                                                           0 );
                                    }
                                }
                            }
                        } );
                    }

                    // Only the place-on-map, show-on-map and my-locations modes create a pick
                    // marker. In every other mode, mPickLocationMarker is not assigned here.
                    switch ( mLocationType )
                    {
                        // The marker starts at initialPosition, and its info window is shown right
                        // away with the "moving marker" snippet as a hint.
                        case LOCATION_PLACE_ON_MAP:
                            mPickLocationMarker = mMap.addMarker( new MarkerOptions( )
                                                                          .position( initialPosition )
                                                                          .draggable( true )
                                                                          .title( mPickLocationMarkerTitle )
                                                                          .snippet( getString( R.string.location_moving_marker ) )
                                                                          .icon( BitmapDescriptorFactory
                                                                                         .fromResource( tv.resourceId ) ) );

                            mPickLocationMarkerStatus = LocationStatus.MARKER_POSITION_UNKNOWN;
                            mPickLocationMarker.showInfoWindow( );
                            break;

                        // Both modes read mStoredMyLocation, so it must be non-null before the map
                        // is set up in them. The marker sits at the stored coordinates rather than
                        // at initialPosition. Geocoding then runs under the same API-level and
                        // Geocoder checks as a drag.
                        case LOCATION_SHOW_ON_MAP:
                        case LOCATION_MY_LOCATIONS:

                            mPickLocationMarker = mMap.addMarker( new MarkerOptions()
                                .position(new LatLng(mStoredMyLocation.getLatitude(),
                                    mStoredMyLocation.getLongitude())).title(mStoredMyLocation.getName())
                                            .draggable(true)
                                            .icon(BitmapDescriptorFactory.fromResource(tv.resourceId)));

                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                                    && Geocoder.isPresent() )
                            {
                                new ReverseGeocodingTask( mActivity, 1 ).execute( mPickLocationMarker.getPosition( ) );
                            }
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                                mPickLocationMarker.getPosition(), mMap.getCameraPosition().zoom);
                            mMap.animateCamera(cameraUpdate);
                            break;

                        default:
                            break;
                    }
                }
            }
            else
            {
                // A map that already exists is reported as ready without being reconfigured, so
                // listeners and markers are not added twice.
                locationFragmentCreated = true;
            }
        }

        return locationFragmentCreated;
    }

    @Override
    protected void addActionBarTop( )
    {
        // The back action defaults to sharing. Only the show-on-map branch below replaces it with
        // plain back navigation, and the final branch keeps sharing but hides the back control.
        mActionBarTop = (ActionBar) getView( ).findViewById( R.id.ab_actionbar_top );
        mActionBarTop.setVisibility( View.VISIBLE );
        mActionBarTop.setDisplayShowHomeEnabled( false );
        mActionBarTop.setDisplayShowSubtitleEnabled( false );
        mActionBarTop.setBackAction( createShareAction( ) );
        // Shows the current-location title with the theme's back icon, and its back control
        // shares.
        if ( ( mLocationType == LocationShareMode.LOCATION_CURRENT_LOCATION ) && mUseLocationButton )
        {
            mActionBarTop.setTitle( getString( R.string.chat_share_current_location ) );
            mActionBarTop.setDisplayShowBackEnabled( true );
            mActionBarTop.setDisplayShowTitleIconEnabled( false );

            TypedValue typedValue = new TypedValue( );
            mActivity.getTheme( ).resolveAttribute( R.attr.actionBarBackIcon, typedValue, true );
            mActionBarTop.setBackIcon( typedValue.resourceId );

            mActionBarTop.setBackAction( createShareAction( ) );
        }
        else if ( ( mLocationType == LocationShareMode.LOCATION_SHOW_ON_MAP ) && !( mActivity instanceof TabNavActivity ) )
        {
            mActionBarTop.setTitle( getString( R.string.location_share ) );
            mActionBarTop.setDisplayShowBackEnabled( true );
            mActionBarTop.setDisplayShowTitleIconEnabled( true );

            TypedValue typedValue = new TypedValue( );
            mActivity.getTheme( ).resolveAttribute( R.attr.actionBarBackIcon, typedValue, true );
            mActionBarTop.setBackIcon( typedValue.resourceId );

            mActionBarTop.setBackAction( createBackAction( ) );
        }
        else
        {
            // Used for every other combination: the share-tab title with the audio-done icon
            // resolved from the theme.
            mActionBarTop.setTitle( getString( R.string.tab_share ) );
            mActionBarTop.setDisplayShowBackEnabled( false );
            mActionBarTop.setDisplayShowTitleIconEnabled( true );

            // ...sets the audio done icon for title
            TypedValue tv = new TypedValue( );
            getActivity( ).getTheme( ).resolveAttribute( R.attr.actionBarAudioDoneButton, tv, true );
            mActionBarTop.setTitleIcon( tv.resourceId );
        }
    }

    @Override
    protected void addActionBarBottomSubclass( )
    {
        // The marker button is visible only in the place-on-map and show-on-map modes. The overlay
        // hook below applies the same rule to the button it is given.
        Button markerLocationButton = (Button) getView( ).findViewById( R.id.b_marker );

        if ( mLocationType != LocationShareMode.LOCATION_PLACE_ON_MAP && mLocationType != LocationShareMode.LOCATION_SHOW_ON_MAP )
        {
            markerLocationButton.setVisibility( View.GONE );
        }
        else
        {
            markerLocationButton.setVisibility( View.VISIBLE );
        }
    }

    @Override
    protected void addActionsToOverlayButtonsSubclass( Button markerLocationButton )
    {
        // Mirrors addActionBarBottomSubclass, so both hooks agree on when the marker button shows.
        if ( mLocationType != LocationShareMode.LOCATION_PLACE_ON_MAP && mLocationType != LocationShareMode.LOCATION_SHOW_ON_MAP )
        {
            markerLocationButton.setVisibility( View.GONE );
        }
        else
        {
            markerLocationButton.setVisibility( View.VISIBLE );
        }
    }

    @Override
    protected void addActionToUseLocationButton( )
    {
        // Shows the bar that holds the use-location button.
        LinearLayout userLocationContainer =
                (LinearLayout) getView( ).findViewById( R.id.ll_use_location_container );
        userLocationContainer.setVisibility( View.VISIBLE );

        // The map's bottom margin is set to the container's layout height, so the use-location bar
        // does not cover the bottom of the map. The margin goes on the map holder, which sits in a
        // RelativeLayout: the map fragment's own view does not exist yet, its commit is asynchronous.
        ViewGroup.LayoutParams containerParams = userLocationContainer.getLayoutParams( );
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) getView( ).findViewById( R.id.map_layout ).getLayoutParams( );
        params.bottomMargin = containerParams.height;

        // The button runs the same share action as the top action bar, which ends in
        // processShareAction.
        Button useLocationButton = (Button) getView( ).findViewById( R.id.b_use_location );
        useLocationButton.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View v )
            {
                createShareAction( ).performAction( v );
            }
        } );
    }

    /**
     * Runs at most once per instance, guarded by mMapFragment. The map is placed into map_layout
     * through the child fragment manager. commitAllowingStateLoss lets the transaction go through
     * even after the activity's state has been saved, at the cost of that transaction not being
     * restored.
     */
    private void initializeMapFragment( )
    {
        if ( mMapFragment == null )
        {
            mMapFragment = new SupportMapFragment( );

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction( );
            ft.replace( R.id.map_layout, mMapFragment );
            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
            ft.commitAllowingStateLoss( );
        }
    }

    /**
     * Chooses a share path. With neither a fix nor a marker, it only shows a toast. With a fix but
     * no marker, it sends the current location for mCallUri. With a marker, it opens the share
     * dialog. The last two paths require the parent CallsContentShareFragment and otherwise do
     * nothing.
     */
    @Override
    protected void processShareAction( )
    {
        Location currentLocation = getCurrentLocation( );
        Marker maker = getMarker( );

        if ( currentLocation == null && maker == null )
        {
            Toast.makeText( mActivity, mActivity.getString( R.string.location_acquiring_location ), Toast.LENGTH_SHORT ).show( );
        }
        else if ( maker == null && mCallsContentShareFragment != null )
        {
            ContentShareUtils.LocationShareUtils.sendLocation( currentLocation, mCallUri, mActivity );
        }
        else if ( mCallsContentShareFragment != null )
        {
            DialogManager.createDialog( ContentShareUtils.LocationShareUtils.createLocationShareDialog( mActivity ) );
        }


    }

}
