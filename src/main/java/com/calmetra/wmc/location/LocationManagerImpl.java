/*
 * Turns location-sharing events into status-bar chat notifications. setLocationNotifications
 * subscribes two GeolocationAPI callbacks when a module flag allows it, and both send their
 * Location to showNotification. That method filters on direction, displayed state, app and lock
 * state and the notification preferences. showLocationNotification then builds the notification on
 * a new thread with a static-map thumbnail and the sender's contact name and photo.
 * getThumbnailBitmap is a separate helper that decodes an image file if it exists.
 */
package com.calmetra.wmc.location;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.ChatNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * Implements {@link ILocationManager}<br/>
 * Responsible for managing Location events.
 */
public class LocationManagerImpl implements ILocationManager {

    /**
     * Debug tag
     */
    private static final String TAG = "LocationManagerImpl";

    @Override
    public void setLocationNotifications() {
        // The module flag is read once, when this method runs; if it is off, nothing is subscribed
        // and no location notifications are shown.
        boolean locationNotificationsEnabled = ModuleManager.getInstance()
                .isBoolArgumentEnabled("Recent", "geolocation_push_enabled");

        if (locationNotificationsEnabled) {
            //Subscribe event batch
            GeolocationAPI.subscribeIncomingLocationEvent(new GeolocationAPI.EventIncomingLocationCallback() {
                @Override
                public void onEventIncomingLocation(int apiId, Location location, int cookie) {
                    showNotification(location);
                }
            }, GeolocationAPI.METHOD_MESSAGE);
            GeolocationAPI.subscribeLocationStateChangedEvent(new GeolocationAPI.EventLocationStateChangedCallback() {
                @Override
                public void onEventLocationStateChanged(int apiId, Location location) {
                    showNotification(location);
                }
            }, GeolocationAPI.METHOD_MESSAGE);
        }
    }

    /**
     * Display notification
     *
     * @param location Location
     */
    private void showNotification(Location location) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "showNotification | LocationShare: incoming=" + location.isIncoming() //
                        + "; state=" + location.getState() //
                        + "; type:" + location.getLocationType());

        // Only incoming locations that have not yet been displayed can produce a notification.
        if (!location.isIncoming() || location.isDisplayed()) {
            return;
        }

        Context context = WmcApplication.getContext();
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // Taken together, the nested checks mean that in the background, the background preference
        // plus either the foreground preference or a locked keyguard is needed; in the foreground,
        // the foreground preference plus either the background preference or a locked keyguard is
        // needed. For example, foreground, unlocked, with only the foreground preference set,
        // gives no notification.
        if (Preferences.hasNotificationInBackground() || Utils.isApplicationSentToBackground(context)
                || keyguardManager.inKeyguardRestrictedInputMode()) {

            if (Preferences.hasNotificationInForeground() || !Utils.isApplicationSentToBackground(context)
                    || keyguardManager.inKeyguardRestrictedInputMode()) {

                if (Preferences.hasNotificationInBackground() || !Utils.isApplicationSentToBackground(context)) {
                    if (Preferences.hasNotificationInForeground() || Utils.isApplicationSentToBackground(context)) {
                        if (Preferences.hasNotificationChat()) {
                            // The notification is suppressed while the chat with this peer is
                            // open, unless the device is locked; the chat and peer are matched by
                            // hashCode.
                            if (ChatManager.getInstance().getCurrentChat() == null
                                    || (ChatManager.getInstance().getCurrentChat().hashCode() != location.getPeer().hashCode())
                                    || keyguardManager.inKeyguardRestrictedInputMode()) {
                                showLocationNotification(location);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Show the text notification in the UI
     *
     * @param location incoming message
     */
    private void showLocationNotification(final Location location) {
        //Execute as a thread since the static map and the contact photo are loaded here
        new Thread(new Runnable() {
            @Override
            public void run() {

                Context context = WmcApplication.getContext();

                // StaticMap takes a platform Location, so the coordinates are copied into one; the
                // provider string is only a label.
                android.location.Location l = new android.location.Location("network");
                l.setLatitude(location.getLatitude());
                l.setLongitude(location.getLongitude());

                Bitmap mLocationThumbnail = StaticMap.getGoogleStaticMapLocationDetails(WmcApplication.getContext(), l, -1, -1, -1);

                Bitmap mContactPhoto = null;
                String contactName = "";

                // The first cached contact that matches the sender's username supplies the name
                // and photo; a default avatar is ignored, so no big icon is set in that case.
                Set<Contact> cachedContacts = ContactManager.getInstance().getCachedContactsByNumber(location.getPeer().getUsername());
                if (cachedContacts != null && cachedContacts.size() > 0) {
                    Contact mContact = cachedContacts.iterator().next();
                    if (mContact != null) {
                        contactName = mContact.getDisplayName();
                        ContactPhotoBitmap mContactsAvatar = ContactManager.getInstance().getContactPhoto(mContact.getId(), true, null);
                        if (mContactsAvatar != null && !mContactsAvatar.isDefault()) {
                            mContactPhoto = mContactsAvatar.getAvatar();
                        }
                    }
                }

                // Without a contact name, the raw username is shown as both subtitle and title
                // argument.
                if (TextUtils.isEmpty(contactName))
                    contactName = location.getPeer().getUsername();

                // The badge number is the total unread message count, not a count for this peer
                // only.
                int notificationCount = (int) StatusNotificationManager.getTotalMessagesUnreadCount();

                // The intent opens the chat with the peer, and the flag marks whether the location
                // arrived over the XMS technology.
                Intent intent = StatusNotificationManager.getChatNotificationIntent(location.getPeer(),
                        location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);

                String title = context.getString(R.string.notification_text_joyn_location, contactName);
                // The text is the raw coordinates, for example "(38.7,-9.1)".
                String mNotificationText = "(" + location.getLatitude() + "," + location.getLongitude() + ")";

                // The peer's hashCode serves as the identifier, so every location notification
                // from one peer uses the same ID.
                BaseNotification notification = new ChatNotification(
                        location.getPeer(), // Peer
                        location.getPeer().hashCode(), // Unique identifier
                        BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                        AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon), // mIcon
                        title, //mTitle
                        contactName, // Subtitle
                        mNotificationText, // Text
                        notificationCount, // Notification Num
                        intent, // Intent
                        -1 // Notification flags
                );

                int[] largeIconDim = BitmapUtilities.getLargeIconNotificationSize();
                // Scales only when both large-icon dimensions are positive; otherwise the photo is
                // used at its original size.
                if (mContactPhoto != null && largeIconDim[0] > 0 && largeIconDim[1] > 0) {
                    mContactPhoto = Bitmap.createScaledBitmap(mContactPhoto, largeIconDim[0], largeIconDim[1], true);
                }
                if (mContactPhoto != null)
                    notification.setBigIcon(mContactPhoto);
                if (mLocationThumbnail != null)
                    notification.setBigPicureStyle(mLocationThumbnail);

                // Create and add the notification
                StatusNotificationManager.createNotification(context, notification);

                // Update the notifications in the Notification Center
                CustomNotificationManager.getInstante().onNewChatNotification(notification.getUniqueID(), notification,
                        location.getTimestamp());
            }
        }).start();
    }

    /**
     * Get the thumbnail bitmap for one message
     *
     * @param thumbnailPath the thumbnail path
     * @return the bitmap or null if not exists
     */
    public Bitmap getThumbnailBitmap(String thumbnailPath) {

        // Returns null for a missing file; BitmapFactory.decodeFile also returns null when an
        // existing file cannot be decoded.
        File thumbnail = new File(thumbnailPath);
        if (thumbnail.exists()) {
            return BitmapFactory.decodeFile(thumbnailPath);
        }

        return null;
    }
}
