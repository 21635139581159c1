package com.calmetra.wmc.contentshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallsOngoingCallActivity;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.contentshare.ContentShareUtils.ContentShareDirection;
import com.calmetra.wmc.contentshare.ContentShareUtils.ContentShareType;
import com.calmetra.wmc.contentshare.cb.ILocationShareCallback;
import com.calmetra.wmc.contentshare.cb.INewContentShareRequestCallback;
import com.calmetra.wmc.contentshare.ui.CallsContentShareActivity;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.location.BaseLocationFragment;
import com.calmetra.wmc.location.StaticMap;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_DEBUG;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_INFO;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_TRACE;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_WARN;

/**
 * Tracks at most one incoming and one outgoing location share. Each has an id, where -1 means
 * none, and a last accepted state. Geolocation events are turned into dialogs and
 * ILocationShareCallback notifications.
 */
public class LocationShareWorker implements GeolocationAPI.EventLocationStateChangedCallback,
        GeolocationAPI.EventIncomingLocationCallback, GeolocationAPI.EventLocationProgressCallback
{
    // Logger Tag+SubTag
    private final String TAG;
    private String mSubTag = "[UNKNOWN]";
    // Content share manager holding the event callbacks
    private ContentShareManagerImpl mContentShareManager = null;
    // Pending location share to be manipulated through the "No space available" dialog
    private FileTransferInfo mPendingLocationShare = null;

    // Location share information
    private Location mLastOutgoingLocationShare = null;
    private Location mLastIncomingLocationShare = null;
    private android.location.Location mLastLocation = null;
    // Outgoing location share Id
    private int mLocationShareOutgoingId = -1;
    // Incoming location share Id
    private int mLocationShareIncomingId = -1;
    // Outgoing location share state
    private FileTransferInfo.State mLocationShareOutgoingState = FileTransferInfo.State.FT_STATE_IDLE;
    // Incoming location share state
    private FileTransferInfo.State mLocationShareIncomingState = FileTransferInfo.State.FT_STATE_IDLE;

    public LocationShareWorker(ContentShareManagerImpl contentShareManagerImpl, String status)
    {
        mContentShareManager = contentShareManagerImpl;
        mSubTag = status;

        // TAG is final and must be set before the first printToLog call. Subscribing passes this
        // object out of the constructor, so events may arrive as soon as these calls return.
        TAG = "LocationShareWorker";

        printToLog(LL_TRACE, "Subscribing LocationStateChangedEvent");
        GeolocationAPI.subscribeLocationStateChangedEvent(this, GeolocationAPI.METHOD_FILE_TRANSFER);
        GeolocationAPI.subscribeLocationProgressEvent(this, GeolocationAPI.METHOD_FILE_TRANSFER);
        GeolocationAPI.subscribeIncomingLocationEvent(this, GeolocationAPI.METHOD_FILE_TRANSFER);
    }

    /**
     * Handles a state change of a location share.
     *
     * @param service  Service type.
     * @param location Location share information.
     */
    @Override
    public void onEventLocationStateChanged(int service, Location location)
    {
        // Events for ids that are -1 or older than the tracked share are ignored entirely,
        // including the dialog dismissal below.
        if (isLocationShareValid(location))
        {
            // Process location share
            if (location.isIncoming())
                processIncomingLocationShare(location);
            else
                processOutgoingLocationShare(location);
            // This runs after the state is processed. It closes the low-space prompt once the
            // pending incoming share it was shown for ends as cancelled. The prompt's dismiss action
            // then rejects whatever mPendingLocationShare still holds.
            if (location.isIncoming() && FileTransferUtils.isCancelled(location) && mPendingLocationShare != null
                    && mPendingLocationShare.getId() == location.getId())
                DialogManager.dismissDialog("No space available");
        }
    }

    /**
     * Handles an incoming location share, showing the "No space available" dialog when storage is low.
     *
     * @param service  Service type.
     * @param location Location share information.
     */
    @Override
    public void onEventIncomingLocation(int service, Location location, int methodMask)
    {
        printToLog(LL_DEBUG, "LocationShare onEventIncomingLocation | Location received from " + location.getPeer());
        // Only runs when auto-accept is off. Apart from the low-space case, the share is handled
        // like any state change.
        if (!Preferences.getFtAutoAcceptCfg() && isLocationShareValid(location))
        {
            // Show "No space available"dialog
            if (!FileTransferUtils.hasEnoughSpace(location))
            {
                printToLog(LL_WARN, "LocationShare onEventIncomingLocation | Free space is not enough");
                showNoSpaceAvailableDialog(location);
            }
            else
                processIncomingLocationShare(location);
        }
    }

    @Override
    public void onEventLocationProgress(int id, int method, long current, long size)
    {
        // An unknown id is logged and dropped. Any tracked id other than the incoming one is
        // reported as OUTGOING.
        if (id == -1 || (id != mLocationShareIncomingId && id != mLocationShareOutgoingId))
        {
            ReportManagerAPI.log(LL_WARN, TAG, "Unexpected LocationShare progress update! Ignoring...");
            return;
        }

        // The argument order changes from (current, size) to (size, current) when the progress is
        // forwarded.
        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.onEventLocationProgress(id, size, current,
                    id == mLocationShareIncomingId ? WmcCall.Direction.INCOMING : WmcCall.Direction.OUTGOING);
    }

    /**
     * Checks if a certain location share id is valid.
     *
     * @param locationShareInfo Location share information
     * @return true if it is valid, false otherwise
     */
    private boolean isLocationShareValid(Location locationShareInfo)
    {
        return locationShareInfo.isIncoming() ?
                isIncomingLocationShareValid(locationShareInfo.getId()) :
                isOutgoingLocationShareValid(locationShareInfo.getId());
    }

    /**
     * Checks if a certain (incoming) location share id is valid.
     *
     * @param fttpId Location share id
     * @return true if it is valid, false otherwise
     */
    private boolean isIncomingLocationShareValid(int fttpId)
    {
        if (fttpId == -1)
        {
            printToLog(LL_WARN, "Incoming location share is not valid | Reason: Retrieved invalid id (-1)");
            return false;
        }
        else if (fttpId < mLocationShareIncomingId)
        {
            printToLog(LL_WARN, "Incoming location share is not valid | Reason: The location share has already finished (" + fttpId + ")");
            return false;
        }
        else

            return true;
    }

    /**
     * Checks if a certain (outgoing) location share id is valid.
     *
     * @param fttpId Location share id
     * @return true if it is valid, false otherwise
     */
    private boolean isOutgoingLocationShareValid(int fttpId)
    {
        if (fttpId == -1)
        {
            printToLog(LL_WARN, "Outgoing location share is not valid | Reason: Retrieved invalid id (-1)");
            return false;
        }
        else if (fttpId < mLocationShareOutgoingId)
        {
            printToLog(LL_WARN, "Outgoing location share is not valid | Reason: The location share has already finished (" + fttpId + ")");
            return false;
        }
        else
            return true;
    }

    /**
     * Run each state
     */
    private void processIncomingLocationShare(Location locationShareInfo)
    {
        // The id is stored before the state check, so even a dropped state makes this share the
        // current one. Later events with a lower id are then rejected by
        // isIncomingLocationShareValid.
        mLocationShareIncomingId = locationShareInfo.getId();

        if (!ContentShareUtils.LocationShareUtils.isNextLocationShareStateValid(mLocationShareIncomingState,
                locationShareInfo.getState()))
            printToLog(LL_WARN, "Incoming LocationShare State Dropped | Reason: Received state is not valid" +
                    " (Current State: " + mLocationShareIncomingState + " | Received State: " + locationShareInfo.getState() + ")");
        else
        {
            printToLog(LL_INFO, "Incoming LocationShare State Changed ->" + locationShareInfo.getState() +
                    " | ID -> " + locationShareInfo.getId() + " " + locationShareInfo.getLocationType());

            // Update current state
            mLocationShareIncomingState = locationShareInfo.getState();

            switch (locationShareInfo.getState())
            {
                case FT_STATE_PENDING_ACCEPT:
                {
                    // Uses mLocationShareIncomingId, which was already set to this share's id at
                    // the top of the method.
                    onLocationShareIncomingWaitingAccept();
                }
                break;
                case FT_STATE_TRANSFERRED:
                {
                    // The finished, cancelled and failed handlers call the clean-up helper, which
                    // resets the id to -1 and the state to IDLE. This overrides the state stored
                    // just above.
                    onLocationShareIncomingFinished(locationShareInfo);
                }
                break;
                case FT_STATE_CANCELLED_LOCALLY:
                case FT_STATE_CANCELLED_REMOTELY:
                {
                    onLocationShareIncomingCanceled();
                }
                break;
                // Expired and idle reset only the id and leave the received state stored. This way
                // a later accept on the dialog finds -1 and does nothing to another share.
                case FT_STATE_EXPIRED:
                case FT_STATE_IDLE:
                    //When and invite request expires, we receive this state. This way LocationShare id should
                    //be updated to -1 so, when this invite request is accepted, no other existing location
                    //is canceled.
                    mLocationShareIncomingId = -1;
                    //Same goes for expired location (when receiver didn't acceptd it/take any action)
                    //So, dismiss the location share accept dialog if it's active
                    dismissLocationShareAcceptDialog();
                    break;
                case FT_STATE_FAILED:
                {
                    onLocationShareIncomingFailed(locationShareInfo);
                }
                break;
            }
            // After every accepted incoming state, the callbacks refresh their call icons.
            // Outgoing changes do not trigger this.
            for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
                locationShareCallback.updateLocationCallIcons();
        }
    }

    /**
     * Handles cleanup and UI actions after an incoming location share finishes successfully
     *
     * @param locationShare Location share in stake
     */
    private void onLocationShareIncomingFinished(Location locationShare)
    {
        incomingImageShareCleanUp();
        // Kept so fetchLocation can later draw a preview of the received share.
        mLastIncomingLocationShare = locationShare;

        //dismiss the location share accept dialog
        dismissLocationShareAcceptDialog();

        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.onLocationShareIncomingFinished(locationShare);
    }

    /**
     * Handles cleanup and UI actions after an incoming location share is canceled
     */
    private void onLocationShareIncomingCanceled()
    {
        incomingImageShareCleanUp();

        //dismiss the location share dialog
        dismissLocationShareAcceptDialog();

        // true marks an incoming cancel. The outgoing cancel passes false.
        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.onLocationShareCanceled(true);
    }

    /**
     * Handles cleanup and UI actions after an incoming location share fails the process
     */
    private void onLocationShareIncomingFailed(Location locationShare)
    {
        incomingImageShareCleanUp();

        //dismiss the location share dialog
        dismissLocationShareAcceptDialog();

        // Both incoming and outgoing failures pass false.
        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.onLocationShareFailed(false);
    }

    /**
     * Handles necessary actions when an incoming location share is waiting to be accepted
     */
    private void onLocationShareIncomingWaitingAccept()
    {
        //Show potential popup or notification alerting the user that a location share was requested
        if (CallUtils.CsCalls.isOnCsCall())
        {
            // New-request callbacks are told only during a CS call. The waiting-accept callbacks
            // below are always told.
            for (INewContentShareRequestCallback newContentShareRequestCallback : mContentShareManager.getNewContentShareRequestsCallbacks())
                newContentShareRequestCallback.onNewContentShareRequest(mLocationShareIncomingId,
                        ContentShareType.LOCATION, CallUtils.CsCalls.getCurrentActiveCsCallUri());
        }

        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.onLocationShareIncomingWaitingAccept(mLocationShareIncomingId);
    }

    /**
     * Run each state
     */
    private void processOutgoingLocationShare(Location locationShareInfo)
    {
        mLocationShareOutgoingId = locationShareInfo.getId();

        if (!ContentShareUtils.LocationShareUtils.isNextLocationShareStateValid(mLocationShareOutgoingState,
                locationShareInfo.getState()))
            printToLog(LL_WARN, "Outgoing LocationShare State Dropped | Reason: Received state is not valid" +
                    " (Current State: " + mLocationShareOutgoingState + " | Received State: " + locationShareInfo.getState() + ")");
        else
        {
            printToLog(LL_INFO, "Outgoing LocationShare State Changed ->" + locationShareInfo.getState() +
                    " | ID -> " + locationShareInfo.getId());

            // Update current state
            mLocationShareOutgoingState = locationShareInfo.getState();

            switch (locationShareInfo.getState())
            {
                case FT_STATE_CONNECTING:
                    onLocationShareOutgoingConnecting();
                    break;

                case FT_STATE_PENDING_ACCEPT:
                    onLocationShareOutgoingWaitingAccept();
                    break;

                case FT_STATE_TRANSFERRED:
                    onLocationShareOutgoingFinished(locationShareInfo);
                    break;

                case FT_STATE_CANCELLED_LOCALLY:
                case FT_STATE_CANCELLED_REMOTELY:
                    onLocationShareOutgoingCanceled();
                    break;
                case FT_STATE_EXPIRED:
                case FT_STATE_IDLE:
                    mLocationShareOutgoingId = -1;
                    //Same goes for expired location (when receiver didn't acceptd it/take any action)
                    //Dismiss the "Sharing location" dialog if it's active
                    dismissLocationShareWaitingDialog();
                    break;

                case FT_STATE_FAILED:
                    onLocationShareOutgoingFailed(locationShareInfo);
                    break;
            }
        }
    }

    /**
     * Notifies the callbacks that an outgoing location share is connecting.
     */
    private void onLocationShareOutgoingConnecting()
    {
        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.onLocationShareOutgoingConnecting();
    }

    /**
     * Handles necessary actions when an outgoing location share is waiting to be accepted
     */
    private void onLocationShareOutgoingWaitingAccept()
    {
        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.onLocationShareOutgoingWaitingAccept();
    }

    /**
     * Handles cleanup and UI actions after an outgoing location share finishes successfully
     *
     * @param locationShare Location share in stake
     */
    private void onLocationShareOutgoingFinished(Location locationShare)
    {
        // Kept after clean-up so fetchLocation can later draw a preview of the sent share.
        mLastOutgoingLocationShare = locationShare;

        outgoingImageShareCleanUp();

        dismissLocationShareWaitingDialog();

        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.onLocationShareOutgoingFinished();
    }

    /**
     * Handles cleanup and UI actions after an outgoing location share is canceled
     */
    private void onLocationShareOutgoingCanceled()
    {
        outgoingImageShareCleanUp();

        //Dismiss the location share dialog
        dismissLocationShareWaitingDialog();

        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.onLocationShareCanceled(false);
    }

    /**
     * Handles cleanup and UI actions after an outgoing location share fails the process
     */
    private void onLocationShareOutgoingFailed(Location locationShare)
    {
        outgoingImageShareCleanUp();

        //Dismiss the location share dialog
        dismissLocationShareWaitingDialog();

        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.onLocationShareFailed(false);
    }

    private void incomingImageShareCleanUp()
    {
        // -1 and IDLE are the "no share" values used by the validity and terminate checks.
        mLocationShareIncomingId = -1;
        mLocationShareIncomingState = FileTransferInfo.State.FT_STATE_IDLE;
    }

    private void outgoingImageShareCleanUp()
    {
        mLocationShareOutgoingId = -1;
        mLocationShareOutgoingState = FileTransferInfo.State.FT_STATE_IDLE;
    }


    // Positions that can be sent
    public enum LocationSharePositions
    {
        /**
         * NONE is never sent by createLocationShareDialog. Only the marker and current positions
         * are offered there.
         */
        NONE,
        MARKER_POSITION,
        CURRENT_POSITION

    }

    /**
     * Creates the Location Share Content
     *
     * @param tech     Call TECH
     * @param contact  Call URI, i.e. contact
     * @param activity Calling activity
     */
    public void createLocationShare(final Call.Tech tech, final URI contact, final FragmentActivity activity)
    {
        printToLog(LL_TRACE, "Requesting GeolocationAPI listPlaces");

        // Create list of places to check if exists any place to share
        GeolocationAPI.listPlaces(new GeolocationAPI.PlaceListCallback()
        {
            @Override
            public void onPlaceList(final List<Place> places)
            {
                // The list arrives asynchronously. A null list counts as zero places and is
                // replaced by an empty list below.
                printToLog(LL_TRACE, "GeolocationAPI listPlaces: Retrieved " + (places != null ? places.size() : 0) + " Places");

                // Pick the calling activity class
                if (activity instanceof CallsOngoingCallActivity)
                    createLocationShareDialogContentShare(activity, CallsOngoingCallActivity.class, contact, places != null ? places : new ArrayList<Place>());
                else if (activity instanceof CallsContentShareActivity)
                    createLocationShareDialogContentShare(activity, CallsContentShareActivity.class, contact, places != null ? places : new ArrayList<Place>());
                else if (activity instanceof TabNavActivity)
                    createLocationShareDialogContentShare(activity, TabNavActivity.class, contact, places != null ? places : new ArrayList<Place>());
                else
                    ReportManagerAPI.log(LL_WARN, TAG, "Unknown calling class: " + activity.getClass());
            }
        });
    }

    /**
     * Shows the Place Share Dialog
     */
    public void createLocationShareDialogContentShare(final FragmentActivity activity, final Class<?> cActivity,
                                                      final URI contact, final List<Place> places)
    {
        // Define the PlaceShare items
        final DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Location share options")
                .title(activity.getString(R.string.location_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareLocation));

        // Add list of places only if there are saved places
        if (places.size() > 0)
            builder.addItem(activity.getString(R.string.location_my_locations), places.size() + "", -1,
                    new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(final DialogFragment dialog)
                        {
                            DialogManager.dismissDialog(dialog);
                            // The list is read again at tap time. If it has been emptied since,
                            // the user is sent to place-on-map instead.
                            if (places.size() > 0)
                                createMyLocationsDialogContentShare(activity, places);
                            else
                            {
                                for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
                                    locationShareCallback.showLocation(BaseLocationFragment.LocationShareMode
                                            .LOCATION_PLACE_ON_MAP);
                            }
                        }
                    });

        // Add current location item
        builder.addItem(activity.getString(R.string.location_current_location), "", -1, new ICustomDialogAction()
        {
            @Override
            public void onSelection(final DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
                    locationShareCallback.showLocation(BaseLocationFragment.LocationShareMode
                            .LOCATION_CURRENT_LOCATION);
            }

        });

        // Add default item - Place on Map
        builder.addItem(activity.getString(R.string.location_place_on_map), "", -1, new ICustomDialogAction()
        {
            @Override
            public void onSelection(final DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
                    locationShareCallback.showLocation(BaseLocationFragment.LocationShareMode.LOCATION_PLACE_ON_MAP);
            }
        });

        //create the dialog with the options
        DialogManager.createDialog(builder.build());
    }

    private void createMyLocationsDialogContentShare(final FragmentActivity activity, final List<Place> places)
    {
        // Define the PlaceShare items
        final DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_LIST, DialogParams
                .PriorityLevel.PRIORITY_LOW).dialogId("Share my location")
                .title(activity.getString(R.string.location_my_locations))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareLocation));

        // Prepare place
        for (final Place place : places)
        {
            // Each item captures its own place, so a tap shows that place's coordinates.
            builder.addItem(place.getName(), "", -1, new ICustomDialogAction()
            {
                @Override
                public void onSelection(final DialogFragment dialog)
                {
                    DialogManager.dismissDialog(dialog);
                    //Show through callback
                    for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
                        locationShareCallback.showLocationOnMap(place.getLatitude(), place.getLongitude());
                }
            });
        }
        //Show the dialog
        DialogManager.createDialog(builder.build());
    }

    /**
     * Creates the LocationShare accept/reject dialog to appear when a user wants to share a location.
     */
    @SuppressWarnings("WeakerAccess")
    public DialogParams createLocationShareAcceptDialog(Activity activity)
    {
        DialogParams dialogParams = new DialogParams
                .Builder(CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Accept incoming location share")
                .title(activity.getString(R.string.call_location_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareLocation))
                .message(activity.getString(R.string.call_location_share_incoming))
                .persistent(true)
                .addButton(activity.getString(R.string.dialog_accept), ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                // The dialog closes first. The id is checked at tap time because
                                // an expiry or a cancel may have already reset it to -1.
                                dismissLocationShareAcceptDialog();
                                if (mLocationShareIncomingId != -1)
                                {
                                    GeolocationAPI.acceptLocationShare(mLocationShareIncomingId);
                                    printToLog(LL_DEBUG, "Accepting Incoming LocationShare (" +
                                            mLocationShareIncomingId + ")");
                                }

                                //terminate the incoming video share
                                terminateContentShare(ContentShareType.VIDEO, ContentShareDirection.INCOMING);
                            }
                        })
                .addButton(activity.getString(R.string.dialog_reject), ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                dismissLocationShareAcceptDialog();
                                // Rejecting does not touch the video share, unlike accept.
                                if (mLocationShareIncomingId != -1)
                                {
                                    GeolocationAPI.rejectLocationShare(mLocationShareIncomingId);
                                    printToLog(LL_DEBUG, "Rejecting Incoming ImageShare (" +
                                            mLocationShareIncomingId + ")");
                                }
                            }
                        }).build();

        // Return the dialog
        return dialogParams;
    }

    /**
     * Creates the LocationShare cancel dialog to appear when waiting for a receiver to accept the location share.
     */
    @SuppressWarnings("WeakerAccess")
    public DialogParams createLocationShareWaitingDialog(Activity activity)
    {
        DialogParams dialogParams = new DialogParams
                .Builder(CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Cancel current location share")
                .title(activity.getString(R.string.call_location_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(activity.getString(R.string.call_location_share_outgoing))
                .persistent(true)
                .addButton(activity.getString(R.string.dialog_cancel), ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                // Terminating does nothing when there is no outgoing id. The
                                // dialog is closed either way.
                                terminateLocationShare(ContentShareDirection.OUTGOING);
                                dismissLocationShareWaitingDialog();
                            }
                        }).build();

        // Return the dialog
        return dialogParams;
    }

    /**
     * Creates the dialog to choose which position to send
     *
     * @param activity Activity used to load the strings
     * @return the dialog parameters
     */
    public DialogParams createLocationShareDialog(final Activity activity)
    {
        // Define the LocationShare Content share
        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Location share coordinates")
                .title(activity.getString(R.string.location_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareLocation));

        // Add current marker location item
        builder.addItem(activity.getString(R.string.location_current_marker_location), "", -1, new ICustomDialogAction()
        {
            @Override
            public void onSelection(final DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                // Send
                for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
                    locationShareCallback.sendLocation(LocationSharePositions.MARKER_POSITION);
            }

        });

        // Add current location item
        builder.addItem(activity.getString(R.string.location_current_location), "", -1, new ICustomDialogAction()
        {
            @Override
            public void onSelection(final DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                // Send
                for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
                    locationShareCallback.sendLocation(LocationSharePositions.CURRENT_POSITION);
            }
        });

        // Return the dialog
        return builder.build();
    }

    /**
     * Shows the no space available dialog for a certain location share.
     *
     * @param locationShare Location share
     */
    private void showNoSpaceAvailableDialog(final Location locationShare)
    {
        // Create pending location share to manipulate
        mPendingLocationShare = locationShare;

        // Instantiate dialog builder
        DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel
                .PRIORITY_LOW).dialogId("No space available")
                .title(WmcApplication.getContext().getString(R.string.dialog_filetransfer_low_storage_space_title))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareLocation))
                .message(WmcApplication.getContext().getString(R.string.dialog_filetransfer_low_storage_space_msg))
                // Create the button continue
                .addButton(WmcApplication.getContext().getString(R.string.dialog_continue), ButtonType
                        .BUTTON_POSITIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        mPendingLocationShare = null;
                        DialogManager.dismissDialog(dialog);

                        // Check again for free space available
                        if (FileTransferUtils.hasEnoughSpace(locationShare))
                            // Accept file transfer
                            FileTransferAPI.acceptFileTransfer(locationShare.getId(),
                                    locationShare.getFilePath());
                        else
                            // Reject file transfer
                            FileTransferAPI.rejectFileTransfer(locationShare.getId());
                    }
                })
                // Create the button cancel
                .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel), ButtonType
                        .BUTTON_NEGATIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        mPendingLocationShare = null;
                        DialogManager.dismissDialog(dialog);

                        FileTransferAPI.rejectFileTransfer(locationShare.getId());
                    }
                })
                // Cancelled file transfer
                .setDismissAction(new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        // Continue and Cancel clear the field, so only a dismissal without a
                        // choice rejects here.
                        if (mPendingLocationShare != null)
                        {
                            // Reject file transfer
                            FileTransferAPI.rejectFileTransfer(mPendingLocationShare.getId());
                            mPendingLocationShare = null;
                        }
                    }
                }).build();

        DialogManager.createDialog(params);
    }

    /**
     * Hides the location share waiting dialog
     */
    private void dismissLocationShareWaitingDialog()
    {
        // This string must match the dialogId in createLocationShareWaitingDialog exactly.
        DialogManager.dismissDialog("Cancel current location share");
    }

    /**
     * Hides the location share request dialog
     */
    private void dismissLocationShareAcceptDialog()
    {
        // This string must match the dialogId in createLocationShareAcceptDialog exactly, or the
        // dialog stays open.
        DialogManager.dismissDialog("Accept incoming location share");
    }

    public void sendLocation(android.location.Location location, URI uri, Activity activity)
    {
        LatLng markerPos = new LatLng(location.getLatitude(), location.getLongitude());
        float precision = location.getAccuracy();
        // The value is built just above and cannot be null, so this branch always runs.
        if (markerPos != null)
        {
            Intent intent = new Intent();
            // The type is always LOCATION_PLACE_ON_MAP, so handleLocation sends this as a place
            // share, not as a my-location share.
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE", BaseLocationFragment.LocationShareMode.LOCATION_PLACE_ON_MAP);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", markerPos.latitude);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", markerPos.longitude);
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_PRECISION", precision);

            // Return result location
            activity.setResult(Activity.RESULT_OK, intent);
            handleLocation(intent, uri);
        }
    }

    private void handleLocation(Intent data, URI contact)
    {
        // Both coordinates are required. Without either one, nothing is sent.
        if (data.hasExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE") && data.hasExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE"))
        {
            // Retrieving location data
            BaseLocationFragment.LocationShareMode locationShareMode;
            // If no type is given, the mode is LOCATION_UNKNOWN, which falls to the place branch
            // below.
            if (data.hasExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE"))
                locationShareMode = (BaseLocationFragment.LocationShareMode) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE");
            else
                locationShareMode = BaseLocationFragment.LocationShareMode.LOCATION_UNKNOWN;

            // sendLocation sets no name extra, so a place sent from there gets a null name.
            String locationName = data.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME");
            double latitude = data.getDoubleExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", 0f);
            double longitude = data.getDoubleExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", 0f);
            float precision = data.getFloatExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_PRECISION", 0f);
            // Only LOCATION_CURRENT_LOCATION starts a my-location share. Every other mode,
            // including unknown, is sent as a place.
            switch (locationShareMode)

            {
                case LOCATION_CURRENT_LOCATION:
                {
                    final Location location = new Location();
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    location.setPrecision(precision);

                    // Start my location share
                    printToLog(LL_DEBUG, "Starting My Location Share (" + latitude + "," +
                            longitude + ") | precision=" + precision);
                    GeolocationAPI.startMyLocationShare(contact, location, GeolocationAPI.METHOD_FILE_TRANSFER);
                    break;
                }
                default:
                {
                    final Place place = new Place();
                    place.setName(locationName);
                    place.setLatitude(latitude);
                    place.setLongitude(longitude);

                    // Start contact location share
                    printToLog(LL_DEBUG, "Starting Place Share (" + latitude + "," + longitude + ") | name=" +
                            locationName);
                    GeolocationAPI.startPlaceShare(contact, place, GeolocationAPI.METHOD_FILE_TRANSFER);
                    break;
                }
            }
        }
    }

    /**
     * Terminates the current location share according to the provided direction.
     *
     * @param direction Direction for the location share that must be terminated.
     * @return True if there was a location share to terminate, false otherwise
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean terminateLocationShare(ContentShareDirection direction)
    {
        switch (direction)
        {
            case INCOMING:
                // Returns true only when an id is tracked. The id is not cleared here; it resets
                // when the cancelled or idle state event arrives.
                if (mLocationShareIncomingId != -1)
                {
                    printToLog(LL_DEBUG, "Terminating incoming location share (" + mLocationShareIncomingId + ")");
                    GeolocationAPI.terminateLocationShare(mLocationShareIncomingId);
                    return true;
                }
                break;
            case OUTGOING:
                if (mLocationShareOutgoingId != -1)
                {
                    printToLog(LL_DEBUG, "Terminating outgoing location share (" + mLocationShareOutgoingId + ")");
                    GeolocationAPI.terminateLocationShare(mLocationShareOutgoingId);
                    return true;
                }
                break;
        }

        return false;
    }

    private class FetchLocationPreview extends AsyncTask<Void, Void, Void>
    {
        /**
         * This initializer runs before the constructor body, so mLocation is the same object held
         * in mLastLocation, not a copy. The constructor then writes the share's coordinates into
         * that object, which changes what mLastLocation holds too. When mLastLocation is null,
         * lastPosition is never read and no map is fetched.
         */
        private android.location.Location mLocation = mLastLocation;
        private Bitmap mBitmap;
        private ImageView mImagePreviewHolder;

        public FetchLocationPreview(final Location lastPosition, ImageView imagePreviewHolder)
        {
            // Skipped when no last location is set. In that case doInBackground logs and returns
            // without a bitmap.
            if (mLocation != null)
            {
                mLocation.setLatitude(lastPosition.getLatitude());
                mLocation.setLongitude(lastPosition.getLongitude());
            }
            mImagePreviewHolder = imagePreviewHolder;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (mLocation != null)
                printToLog(LL_DEBUG, "Fetched location (" + mLocation.getLatitude() + "," + mLocation.getLongitude() + ")");

            // Update image (and its visibility)
            if (mBitmap != null && mImagePreviewHolder != null)
            {
                for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
                    locationShareCallback.updateLocationHolder(mBitmap, mImagePreviewHolder);
            }
            else
                printToLog(LL_DEBUG, "Failed to update ImageView! mBitmap:" + mBitmap + " | mImagePreviewHolder:" +
                        mImagePreviewHolder);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (mLocation != null)
            {
                printToLog(LL_DEBUG, "Fetching location(" + mLocation.getLatitude()
                        + "," + mLocation.getLongitude() + ")");
                // This runs in the background. onPostExecute uses the bitmap on the UI side only
                // when both it and the view exist.
                mBitmap = StaticMap.getGoogleStaticMap(mLocation, -1, -1, -1);
            }
            else
                printToLog(LL_DEBUG, "Fetching failed... Location is unnavailable!");

            return null;
        }
    }

    public void fetchLocation(ContentShareDirection direction, ImageView sharingImageHolder, Activity
            activity)
    {
        FetchLocationPreview fetchLocationPreview = null;

        printToLog(LL_TRACE, "Preparing to fetch " + direction + " location");

        // Fetching the location preview
        switch (direction)
        {
            case INCOMING:
                fetchLocationPreview = new FetchLocationPreview(mLastIncomingLocationShare, sharingImageHolder);
                break;
            case OUTGOING:
                fetchLocationPreview = new FetchLocationPreview(mLastOutgoingLocationShare, sharingImageHolder);
                break;
        }

        // Stays null for any direction other than INCOMING or OUTGOING, and then nothing is
        // fetched.
        if (fetchLocationPreview != null)
            fetchLocationPreview.execute();

    }

    public void setLastLocation(android.location.Location location)
    {
        mLastLocation = location;
    }

    @SuppressWarnings("unused")
    public void setLocationShareIncomingId(int shareIncomingId)
    {
        // A manually set id also moves the lower bound used by isIncomingLocationShareValid.
        mLocationShareIncomingId = shareIncomingId;
    }

    /**
     * This only forgets the local tracking and last shares. Nothing is terminated through
     * GeolocationAPI, and mPendingLocationShare is kept.
     */
    public void cancelContentShare()
    {
        // Cancel current location content
        mLocationShareOutgoingId = -1;
        mLocationShareIncomingId = -1;
        mLocationShareOutgoingState = FileTransferInfo.State.FT_STATE_IDLE;
        mLocationShareIncomingState = FileTransferInfo.State.FT_STATE_IDLE;
        mLastOutgoingLocationShare = null;
        mLastIncomingLocationShare = null;
        mLastLocation = null;
    }

    protected void terminateContentShare(ContentShareType terminateStatus, ContentShareDirection
            terminateDirection)
    {
        ReportManagerAPI.log(LL_TRACE, TAG, "Sending terminate request to " + terminateDirection + " " + terminateStatus);

        //Forward the terminate request through callback
        for (ILocationShareCallback locationShareCallback : mContentShareManager.getLocationShareCallbacks())
            locationShareCallback.terminateContentShare(terminateStatus, terminateDirection);
    }

    /**
     * Logs the provided message
     *
     * @param logLevel Log Level
     * @param message  Message to log
     */
    private void printToLog(ReportManagerAPI.LogLevel logLevel, String message)
    {
        // The sub-tag is prefixed with no separator, so it should carry its own spacing.
        ReportManagerAPI.log(logLevel, TAG, mSubTag + message);
    }
}
