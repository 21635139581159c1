/*
 * Connects a chat screen to the geolocation service: it listens for location state changes and
 * incoming locations, lets the user choose what to share, and sends the chosen location. Outgoing
 * sharing starts in startLocationShare, which opens a share activity directly or first shows a
 * chooser dialog of saved places. The picked result comes back through the host fragment's
 * activity result to handleActivityResult, which passes it to sendLocation. sendLocation sends
 * either a rich location, a preview on the view, or a plain text link. mPendingLocationShare and
 * mMessageForward carry state between a dialog or picker and its later callback.
 */
package com.calmetra.wmc.chats.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.ui.CallsOngoingCallActivity;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatOptionChooserAdapter;
import com.calmetra.wmc.chats.ui.MessageComposerActivity;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.location.BaseLocationFragment;
import com.calmetra.wmc.location.LocationActivity;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.location.StaticMap;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pt.vodafone.ephoneonenet.R;

/**
 * Controller used on chat screens for location requests
 */
public class LocationController implements GeolocationAPI.EventLocationStateChangedCallback,
        GeolocationAPI.EventIncomingLocationCallback {

    /**
     * Log tag for every ReportManagerAPI call in this controller.
     */
    private static final String TAG = "LocationController";

    /**
     * Callback view for UI updates and message sending. Only the one-argument constructor sets it,
     * so an instance built without it can only use the methods that never touch it, such as
     * startLocationShare, handleLongClick, cancelLocation, reverseGeocodingLocation and
     * getLocationInfo.
     */
    private LocationControllerCallback mView;
    /**
     * Incoming transfer waiting on the low-space dialog. It is set when the dialog is shown and
     * cleared by either button, so the dialog's dismiss action rejects it only when no button was
     * chosen.
     */
    private FileTransferInfo mPendingLocationShare = null;
    /**
     * Location message picked for forwarding in handleLongClick, kept until handleForwardNumber
     * receives the chosen number.
     */
    private MessageEntry mMessageForward;
    /**
     * Read from module configuration at construction. When true, sendLocation never uses the
     * plain-link path and hands every location to the view as a preview instead of sending it.
     */
    private boolean mFtComposer = false;

    /**
     * Holds what the UI needs to show a location: a small static map image and an address text
     * that can be replaced after construction.
     */
    public class LocationInfo {
        private Bitmap mMap;
        private String address;

        LocationInfo(Bitmap map, String address) {
            mMap = map;
            this.address = address;
        }

        public Bitmap getMap() {
            return mMap;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * Looks up a readable address for a device location off the UI thread, then writes it into the
     * given text view when one was found.
     */
    private class ReverseGeocodingTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private android.location.Location mLocation;
        private FontTextView mAddress;
        /**
         * Stays null when the lookup fails or finds nothing, and onPostExecute then leaves the
         * text view as it was.
         */
        private String mRetrievedAddress;

        public ReverseGeocodingTask(Context context, android.location.Location location, FontTextView
                address) {
            super();

            mContext = context;
            mLocation = location;
            mAddress = address;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Uses the device default locale so the returned place names are localized for the
            // user.
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = null;

            try {
                // Only one result is requested, so only the best match is used. An IOException is
                // printed and leaves addresses null, which skips the whole formatting block.
                addresses = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String addressText;

                // The first address line is used whenever the address reports at least one line
                // (max index 0 or more). Otherwise the text starts empty and is built from locality
                // and country alone.
                addressText = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";

                String locality = "";

                // Locality prefers getLocality(). It falls back to the second address line only
                // when there are at least two lines (max index 1 or more).
                if (address.getLocality() != null) {
                    locality = address.getLocality();
                } else if (address.getMaxAddressLineIndex() >= 1) {
                    locality = address.getAddressLine(1);
                }

                String country = address.getCountryName();

                if (locality != null && locality.length() > 0) {
                    if (addressText.length() > 0) {
                        addressText += ", ";
                    }
                    addressText += locality;
                }

                if (country != null && country.length() > 0) {
                    if (addressText.length() > 0) {
                        addressText += ", ";
                    }
                    addressText += country;
                }

                mRetrievedAddress = addressText;

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so touching the view is allowed here. A null or empty result
            // keeps the existing text.
            if (mAddress != null && !TextUtils.isEmpty(mRetrievedAddress)) {
                mAddress.setText(mRetrievedAddress);
            }
        }

    }

    /**
     * Builds a controller without a view callback; see mView for which methods this permits.
     */
    public LocationController() {
        mFtComposer = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "input_filetransfers_composer");
    }

    public LocationController(LocationControllerCallback view) {
        mView = view;
        mFtComposer = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "input_filetransfers_composer");
    }

    /**
     * A non-null contact subscribes to state and incoming events for that peer only (one-to-one
     * chat). A null contact subscribes to all message-method events, which is used for group
     * chats.
     */
    public void resume(URI contact) {

        if (contact != null) { // 1:1
            GeolocationAPI.subscribeLocationStateChangedEventByURI(this, GeolocationAPI.METHOD_MESSAGE, contact);
            GeolocationAPI.subscribeIncomingLocationEventByURI(this, GeolocationAPI.METHOD_MESSAGE, contact);
        } else { // group
            GeolocationAPI.subscribeLocationStateChangedEvent(this, GeolocationAPI.METHOD_MESSAGE);
            GeolocationAPI.subscribeIncomingLocationEvent(this, GeolocationAPI.METHOD_MESSAGE);
        }
    }

    /**
     * Must be given a contact with the same nullness as the matching resume call, because the
     * unsubscribe pair chosen here has to match the subscribe pair used there.
     */
    public void pause(URI contact) {
        if (contact != null) {
            GeolocationAPI.unsubscribeLocationStateChangedEventByURI(this);
            GeolocationAPI.unsubscribeIncomingLocationEventByURI(this);
        } else {
            GeolocationAPI.unsubscribeLocationStateChangedEvent(this);
            GeolocationAPI.unsubscribeIncomingLocationEvent(this);
        }

    }

    /**
     * Handles two external intent actions. A geo-push action, or a file-picker action missing any
     * of the latitude, longitude and name extras, opens the chooser. A file-picker action with all
     * three extras sends directly when a target is given. A complete file-picker request with a
     * null target falls through and returns false. extras must be non-null for the file-picker
     * action.
     */
    public boolean handleExternalAction(String action, final Bundle extras, final Fragment fragment,
                                        final URI target, final boolean smsMode) {
        if ("pt.vodafone.ephoneonenet.intent.action.START_GEO_LOCATION_PUSH".equals(action)
                || ("pt.vodafone.ephoneonenet.intent.action.START_LOCATION_FILE_PICKER".equals(action) &&
                !(extras.containsKey("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE") &&
                        extras.containsKey("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE") &&
                        extras.containsKey("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME")))) {
            // No contact is passed, so the chooser and any share activity it opens start without a
            // destination.
            startLocationShare(mView.getActivity(), fragment, null, BaseLocationFragment.LocationShareMode
                    .LOCATION_UNKNOWN);
            return true;
        } else if ("pt.vodafone.ephoneonenet.intent.action.START_LOCATION_FILE_PICKER".equals(action) && target != null) {
            // The target is converted by getURIWithTech according to smsMode before sending.
            sendLocation(extras, FileTransferUtils.getURIWithTech(target, smsMode), smsMode);
            return true;
        }
        return false;
    }

    /**
     * Consumes only a location-share request that finished with RESULT_OK, and returns true even
     * when data is null and nothing is sent. Other codes or results return false so the caller can
     * offer them to other handlers.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, final Intent data, final
    URI target, final boolean smsMode) {
        if (requestCode == Values.REQUEST_CODE_LOCATION_SHARE
                && resultCode == FragmentActivity.RESULT_OK) {
            if (data != null) {
                // A new URI is built from the target and converted to the tel schema. That
                // converted URI is the one used for both the block check and the send.
                final URI tempURI = new URI(target);
                URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_TEL);
                // When geolocation push is blocked for this number, sending is deferred into the
                // Runnable handed to the blocked-service dialog. The location goes out only if
                // that dialog runs it.
                if (BlackListManager.getInstance().isBlocked(tempURI, CapabilityService
                        .GEOLOCATION_PUSH)) {
                    BlackListUtils.
                            showBlockedServiceDialog(mView.getActivity(), tempURI, new Runnable() {
                                @Override
                                public void run() {
                                    sendLocation(data.getExtras(), tempURI, smsMode);
                                }
                            });
                } else {
                    sendLocation(data.getExtras(), tempURI, smsMode);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false, leaving mMessageForward untouched, when nothing is stored or the stored
     * message is not a location. On success it starts a geolocation push to the picked number and
     * clears the stored message so it cannot be forwarded twice.
     */
    public boolean handleForwardNumber(FragmentActivity activity, URI number) {
        if (mMessageForward != null) {
            Entry msg = mMessageForward.getMessages().get(0);
            // 16 is the location entry type
            if (msg.getType() == Entry.ENTRY_LOCATION) {
                // The first entry's type was checked just above, so this cast to LocationEntry
                // holds.
                Location loc = ((LocationEntry) mMessageForward.getMessages().get(0)).getData();
                activity.startActivity(IntentCreator.Location.startGeolocationPush(activity, number,
                        loc));
                mMessageForward = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Passes every state change to the view. A cancelled transfer also closes the low-space
     * dialog, found by the same dialog id used in showNoSpaceAvailableDialog.
     */
    @Override
    public void onEventLocationStateChanged(int type, Location location) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventLocationStateChanged | from=" +
                location.getPeer() + ";state=" + location.getState());

        mView.updateLocationState(location);
        if (FileTransferUtils.isCancelled(location)) {
            DialogManager.dismissDialog("No space available");
        }
    }

    /**
     * Acts only when automatic file-transfer acceptance is off; with it on, this method only logs.
     * Without enough free space the user gets the continue/cancel dialog, otherwise the view is
     * updated.
     */
    @Override
    public void onEventIncomingLocation(int sessionId, Location location, int methodMask) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventIncomingLocation | Location received from " + location
                .getPeer());
        if (!Preferences.getFtAutoAcceptCfg()) {
            if (!FileTransferUtils.hasEnoughSpace(location)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventIncomingLocation | Free space is not enough");
                showNoSpaceAvailableDialog(location);
            } else {
                mView.updateLocationState(location);
            }
        }
    }

    /**
     * Dialog to notify the user that storage space is running very low.
     *
     * @param location - Location
     */
    private void showNoSpaceAvailableDialog(final Location location) {
        // Nothing is shown when the view has no activity; the transfer is then neither accepted
        // nor rejected here and mPendingLocationShare keeps its previous value.
        if (mView.getActivity() != null) {
            mPendingLocationShare = location;
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("No space available")
                    .title(mView.getActivity().getString(R.string
                            .dialog_filetransfer_low_storage_space_title))
                    .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareLocation))
                    .message(mView.getActivity().getString(R.string
                            .dialog_filetransfer_low_storage_space_msg))
                    .addButton(mView.getActivity().getString(R.string.dialog_continue),
                            CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    // Cleared before dismissing, so that the dismiss action, if
                                    // dismissal triggers it, finds nothing pending and does not
                                    // reject a transfer the user chose to continue.
                                    mPendingLocationShare = null;
                                    DialogManager.dismissDialog(dialog);
                                    // Space is checked again at press time, since storage may have
                                    // been freed while the dialog was open. If it is still short,
                                    // the transfer is rejected despite "continue".
                                    if (FileTransferUtils.hasEnoughSpace(location)) {
                                        FileTransferAPI.acceptFileTransfer(location.getId(), location
                                                .getFilePath());
                                    } else {
                                        FileTransferAPI.rejectFileTransfer(location.getId());
                                    }
                                }
                            })
                    .addButton(mView.getActivity().getString(R.string.dialog_cancel),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    mPendingLocationShare = null;
                                    DialogManager.dismissDialog(dialog);
                                    FileTransferAPI.rejectFileTransfer(location.getId());
                                }
                            })
                    .setDismissAction(new ICustomDialogAction() {
                        // Covers closing the dialog without a button. The pending transfer is
                        // rejected only if a button has not already cleared the field.
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            if (mPendingLocationShare != null) {
                                FileTransferAPI.rejectFileTransfer(mPendingLocationShare.getId());
                                mPendingLocationShare = null;
                            }
                        }
                    }).build();
            // The dialog id "No space available" is the key that onEventLocationStateChanged uses
            // to dismiss this dialog on cancellation.
            DialogManager.createDialog(params);
        }
    }

    /**
     * Start location share dialog.
     *
     * @param activity     - consumer Activity
     * @param fragment     - consumer Fragment
     * @param contact      - destination number
     * @param locationType - requested location share mode
     */
    public void startLocationShare(final FragmentActivity activity, final Fragment fragment, final
    URI contact, BaseLocationFragment.LocationShareMode locationType) {
        // The comparison relies on enum declaration order. Modes declared after LOCATION_UNKNOWN
        // open the share activity directly. LOCATION_UNKNOWN, or any mode declared before it,
        // loads the saved places and shows the chooser; for example, LOCATION_UNKNOWN's ordinal is
        // not greater than itself, so it takes the chooser path.
        if (locationType.ordinal() > BaseLocationFragment.LocationShareMode.LOCATION_UNKNOWN.ordinal()) {
            fragment.startActivityForResult(IntentCreator.Location.startOutgoingLocationShare(activity, contact, locationType),
                    Values.REQUEST_CODE_LOCATION_SHARE);
        } else {
            // The place list arrives asynchronously, so the chooser is built inside the callback
            // rather than after this call returns.
            GeolocationAPI.listPlaces(new GeolocationAPI.PlaceListCallback() {
                @Override
                public void onPlaceList(List<Place> places) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onPlaceList | places=" + places);

                    // A null list is replaced with an empty one so the dialog code can call size()
                    // safely. An empty list hides the "my locations" entry.
                    if (places == null) {
                        places = new ArrayList<>();
                    }

                    createLocationShareDialog(activity, fragment, LocationActivity.class, places, contact);
                }
            });
        }
    }

    /**
     * Create location dialog.
     *
     * @param activity        - consumer Activity
     * @param fragment        - consumer Fragment
     * @param callingActivity - Calling Activity, should implement activityResult
     *                        mechanism and forward the new Intent containing the location information.
     * @param places          - saved places
     */
    private void createLocationShareDialog(final FragmentActivity activity, final Fragment fragment,
                                           final Class<?> callingActivity, final List<Place> places,
                                           final URI contactNumber) {

        // Chat fragments get the share-style dialog; any other fragment, or null, gets a plain
        // list.
        DialogParams.CustomDialogType type = DialogParams.CustomDialogType.DIALOG_LIST;
        if (fragment != null && fragment instanceof BaseChatFragment) {
            type = DialogParams.CustomDialogType.DIALOG_SHARE;
        }

        DialogParams.Builder builder = new DialogParams.Builder(type, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Location share options")
                .title(activity.getString(R.string.location_share))
                .setDialogFitWidth(true)
                .setDialogOnBotton(true)
                .setCancelAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .icon(AbstractFragActivity.getAttributeId(R
                        .attr.customDialogShareLocation));

        // The saved-places entry is added only when at least one place exists, with the count as
        // its secondary text; three places show "3".
        if (places.size() > 0) {
            builder.addItem(activity.getString(R.string.location_my_locations), places.size() + "", -1,
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Location selected: " +
                                    "location_my_locations placesSize=" + places.size());
                            DialogManager.dismissDialog(dialog);

                            if (places.size() > 0) {
                                createMyLocationsDialog(activity, fragment, callingActivity, places, contactNumber);
                            } else {
                                fragment.startActivityForResult(IntentCreator.Location.startOutgoingLocationShare
                                        (activity, contactNumber, BaseLocationFragment.LocationShareMode.LOCATION_PLACE_ON_MAP),
                                        Values.REQUEST_CODE_LOCATION_SHARE);
                            }
                        }
                    }
            );
        }
        // Each direct option opens the share activity in its mode. The result returns under
        // REQUEST_CODE_LOCATION_SHARE through the fragment to handleActivityResult.
        builder.addItem(activity.getString(R.string.location_current_location), "", -1,
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Location selected: " +
                                "location_current_location");
                        DialogManager.dismissDialog(dialog);

                        fragment.startActivityForResult(IntentCreator.Location.startOutgoingLocationShare
                                (activity, contactNumber, BaseLocationFragment.LocationShareMode.LOCATION_CURRENT_LOCATION),
                                Values.REQUEST_CODE_LOCATION_SHARE);
                    }
                });
        builder.addItem(activity.getString(R.string.location_place_on_map), "", -1,
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Location selected: " +
                                "location_place_on_map");
                        DialogManager.dismissDialog(dialog);

                        fragment.startActivityForResult(IntentCreator.Location.startOutgoingLocationShare
                                (activity, contactNumber, BaseLocationFragment.LocationShareMode.LOCATION_PLACE_ON_MAP),
                                Values.REQUEST_CODE_LOCATION_SHARE);
                    }
                });

        // On tablets, when the fragment provides a separator position, the dialog is reconfigured
        // to sit on the right at that vertical offset. It gets a fixed width, no title and no
        // cancel action, in place of the bottom-anchored full-width layout set above.
        if (ControlManager.getInstance().isTablet() && fragment != null && fragment instanceof
                FileTransferControllerCallback) {
            builder.setOffsetTop((int) ((FileTransferControllerCallback) fragment)
                    .getSeparatorPosition())
                    .setDialogFitWidth(false)
                    .setDialogOnBotton(false)
                    .setDialogOnRight(true)
                    .title(null)
                    .setCancelAction(null)
                    .setWidth(fragment.getResources().getDimension(R.dimen
                            .onenet_white_share_dialog_width))
                    .fadingScreenOff(true)
                    .setDialogOnTop(true);
        }

        DialogManager.createDialog(builder.build());
    }

    /**
     * Create saved location dialog.
     *
     * @param activity        - consumer Activity
     * @param fragment        - consumer Fragment
     * @param callingActivity - Calling Activity, should implement activityResult
     *                        mechanism and forward the new Intent containing the location information.
     * @param places          - saved places
     */
    private void createMyLocationsDialog(final FragmentActivity activity, final Fragment fragment,
                                         final Class<?> callingActivity, final List<Place> places,
                                         final URI contact) {
        // Lists one item per saved place; picking one sends that place's id, name and coordinates
        // to the share activity.
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType
                .DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Share my location")
                .title(activity.getString(R.string.location_my_locations))
                .icon(AbstractFragActivity.getAttributeId(R
                        .attr.customDialogShareLocation));

        for (final Place place : places) {
            builder.addItem(place.getName(), "", -1, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);

                    Intent intent;
                    // From an ongoing call the standard outgoing-share intent is used; otherwise
                    // an explicit intent targets callingActivity. Both carry the same extras set
                    // below.
                    if(activity instanceof CallsOngoingCallActivity) {
                        intent = IntentCreator.Location.startOutgoingLocationShare(activity, contact, BaseLocationFragment.LocationShareMode.LOCATION_MY_LOCATIONS);
                    } else {
                        intent = new Intent(activity, callingActivity);
                    }

                    intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE", BaseLocationFragment.LocationShareMode.LOCATION_MY_LOCATIONS);
                    intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_ID", place.getId());
                    intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME", place.getName());
                    intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", place.getLatitude());
                    intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", place.getLongitude());

                    // The result comes back under REQUEST_CODE_LOCATION_SHARE, so
                    // handleActivityResult routes it to sendLocation.
                    fragment.startActivityForResult(intent, Values.REQUEST_CODE_LOCATION_SHARE);
                }
            });
        }

        DialogManager.createDialog(builder.build());
    }

    /**
     * Because && binds tighter than ||, the plain-link path runs only when the preview flag is off
     * and either SMS mode is on, or the contact is not a group chat and location share is
     * unavailable for it. For example, flag off with SMS mode on sends a text link, while flag on
     * always takes the rich path.
     */
    private void sendLocation(final Bundle extras, URI contactUri, final boolean mSmsMode) {
        if (!mFtComposer && (mSmsMode || !GroupChatUtils.isGroupChatURI(contactUri) && !LocationUtils
                .isLocationShareAvailable(contactUri))) {
            sendLocationOnChat(extras, contactUri, mSmsMode);
        } else {
            BaseLocationFragment.LocationShareMode locationType;
            // Without a type extra the mode becomes LOCATION_UNKNOWN, which the switch treats as a
            // place.
            if (extras.containsKey("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE")) {
                locationType = (BaseLocationFragment.LocationShareMode) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE");
            } else {
                locationType = BaseLocationFragment.LocationShareMode.LOCATION_UNKNOWN;
            }

            String locationName = extras.getString("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME");
            // Missing coordinates and precision default to 0.
            double latitude = extras.getDouble("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", 0);
            double longitude = extras.getDouble("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", 0);
            float prec = extras.getFloat("pt.vodafone.ephoneonenet.intent.extra.LOCATION_PRECISION", 0);
            String address = extras.getString("pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_ADDRESS");

            // Only LOCATION_CURRENT_LOCATION is sent as a location with precision and an address
            // label. Every other mode, including saved places, map picks and unknown, is sent as a
            // named place without precision.
            switch (locationType) {
                case LOCATION_CURRENT_LOCATION:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Sending location: " +
                            "contactUri=" + contactUri.toString() + " | lat=" + latitude + " | lon=" +
                            longitude + " | precision=" + prec);
                    Location location = new Location();
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    location.setPrecision(prec);
                    location.setLocationLabel(address);

                    if (mFtComposer) {
                        mView.addLocationPreview(location);
                    } else {
                        GeolocationAPI.startMyLocationShare(contactUri, location, GeolocationAPI.METHOD_MESSAGE);
                    }
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Sending place: contactUri="
                            + contactUri.toString()
                            + "| name=" + locationName + " | lat=" + latitude
                            + " | lon=" + longitude);
                    Place place = new Place();
                    place.setName(locationName);
                    place.setLatitude(latitude);
                    place.setLongitude(longitude);

                    if(mFtComposer){
                        mView.addLocationPreview(place);
                    } else{
                        GeolocationAPI.startPlaceShare(contactUri, place, GeolocationAPI.METHOD_MESSAGE);
                    }
                    break;
            }

            // When sending from the message composer, the chat with the contact is opened and the
            // composer finished, so back does not return to the composer.
            if (mView.getActivity() instanceof MessageComposerActivity) {
                mView.getActivity().startActivity(IntentCreator.Chat.openChat(mView.getActivity(), contactUri));
                mView.getActivity().finish();
            }
        }
    }

    /**
     * Builds a link from the name and coordinates and sends it through the view as an ordinary
     * text message, in SMS or chat mode as requested. Missing coordinates become 0.
     */
    private void sendLocationOnChat(Bundle extras, URI contactUri, final boolean mSmsMode) {
        String locationName = extras.getString("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME");
        double latitude = extras.getDouble("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", 0);
        double longitude = extras.getDouble("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", 0);
        CharSequence url = LocationUtils.toUrl(locationName, latitude, longitude);
        mView.sendMessage(url.toString(), mSmsMode);
    }

    /**
     * Ends an active location share identified by its session id.
     */
    public void cancelLocation(int locationShareId) {
        GeolocationAPI.terminateLocationShare(locationShareId);
    }

    /**
     * Handle click long on Entry.
     *
     * @param activity     - consumer Activity
     * @param fragment     - consumer Fragment
     * @param options      - options displayed on long click chat
     * @param messageEntry - Entry to execute long click
     */
    public void handleLongClick(final FragmentActivity activity, final Fragment fragment,
                                List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final MessageEntry messageEntry, final URI contactUri) {
        // Adds at most one option. A failed outgoing location gets "resend", and a transferred
        // location not sent over XMS gets "forward". Incoming failures, pending transfers and XMS
        // transfers add nothing.
        if (messageEntry != null) {
            final Entry entry = messageEntry.getMessages().get(0);

            // 16 is the location entry type
            if (entry.getType() == Entry.ENTRY_LOCATION) {
                final Location location = ((LocationEntry) entry).getData();

                if (!location.isIncoming() && location.getState() == FileTransferInfo.State.FT_STATE_FAILED) {
                    options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(activity.getString(R.string.chat_dialog_resend), new
                            ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    // The resend is rebuilt as a place from the stored fields,
                                    // using the label as its name, and is always sent as a place
                                    // share.
                                    Place place = new Place();
                                    place.setLatitude(location.getLatitude());
                                    place.setLongitude(location.getLongitude());
                                    place.setName(location.getLocationLabel());
                                    place.setPrecision(location.getPrecision());
                                    GeolocationAPI.startPlaceShare(contactUri, place, GeolocationAPI.METHOD_MESSAGE);
                                }
                            }));
                } else if (location.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                        && location.getTech() != FileTransferInfo.Tech.FT_TECH_XMS) {
                    options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(activity.getString(R.string
                            .chat_dialog_forward), new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            // The message is stored before the contact picker opens; the picked
                            // number returns under REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD for
                            // handleForwardNumber to consume.
                            mMessageForward = messageEntry;
                            fragment.startActivityForResult(IntentCreator.Contacts.pickNumber(
                                    activity), Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD);
                        }
                    }));
                }
            }
        }
    }

    /**
     * Reverse geocoding task to get the address of the location.
     */
    public void reverseGeocodingLocation(Context context, android.location.Location location, FontTextView address) {
        // Starts the lookup and returns at once. The text view changes later, and only when an
        // address was found.
        new ReverseGeocodingTask(context, location, address).execute();
    }

    /**
     * Returns the object with all information about a location with sufficient information to display on ui.
     */
    public LocationInfo getLocationInfo(Context context, Location location) {

        // The map is a square of 64 dp converted to pixels for this screen density, drawn with a
        // white background.
        int dimenMap = (int) Utils.convertDpToPixel(context, 64);
        Bitmap map = StaticMap.getGoogleStaticMap(location, dimenMap, dimenMap, Color.WHITE);
        int isPlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        String address = "";

        if (isPlayServicesAvailable == ConnectionResult.SUCCESS) {
            address = "";
        }

        // The address starts empty; setAddress lets a caller fill it in later, for example from a
        // reverse-geocoding result.
        return new LocationInfo(map, address);
    }
}
