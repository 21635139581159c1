/*
 * Builds and posts Android status-bar notifications for registration state, chat and file-transfer
 * messages, calls, content share and location, and supplies the intents that tapping them opens.
 * Callers hand a BaseNotification to createNotification, which fills default text, picks a builder
 * method by the notification's StatusNotificationID, wraps the intent that method returns in a
 * PendingIntent and posts the result under the ID's ordinal. The builder methods share the static
 * mBuilder and mContext, so createNotification sets mContext before calling them and reads
 * mBuilder after. Chat entries are kept in a static clustered list, and once it holds more than
 * one entry they are shown as a single inbox-style summary. A second static list remembers recent
 * notifications by unique ID, so the methods that consult it post repeats within six seconds
 * without sound or vibration unless alwaysDisplay is set.
 */
package com.calmetra.wmc.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.TypedValue;

import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManagerImpl;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contentshare.ui.CallsContentShareActivity;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.login.OnetNetLoginActivity;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.util.ListIterator;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * StatusNotificationManager
 */
public class StatusNotificationManager {

    /**
     * Status notification type
     */
    public enum StatusNotificationType {
        /**
         * Selects which alerts the builder methods attach. PLAY_SOUND sets a sound, VIBRATE sets a
         * pattern, and PLAY_SOUND_AND_VIBRATE sets both. MUTE matches no case in the builder
         * switches, so no ticker, sound or vibration is set at all.
         */
        MUTE, VIBRATE, PLAY_SOUND, PLAY_SOUND_AND_VIBRATE,
    }

    /**
     * Fallback title and text applied by setNotificationDefaultParams when the notification
     * carries none; a null here means no fallback, and for text the enum name is used instead.
     */
    private static String mNotificationTitle, mNotificationText;
    /**
     * Context from the latest createNotification call; every builder, theme lookup and
     * PendingIntent in this class reads it, so it must be set before those helpers run.
     */
    private static Context mContext;
    private static final String TAG = "StatusNotificationManager";
    /**
     * Builder shared by all builder methods: each one replaces it with a new instance, and
     * createNotification then adds the content intent and builds from it.
     */
    private static NotificationCompat.Builder mBuilder;
    /**
     * -1 is the sentinel for no default icon, matching the -1 that setNotificationDefaultParams
     * checks on the notification itself.
     */
    private static int mNotificationIcon = -1;
    /**
     * Seconds, not milliseconds; shouldDisplayNotification multiplies by 1000, giving a 6000 ms
     * window.
     */
    private static int TIME_BETWEEN_NOTIFICATIONS = 6;
    /**
     * Chat entries in arrival order, oldest first and newest last; addNotificationToClusteredList
     * keeps one copy per equal entry, and createClusteredNotification reads it backwards.
     */
    private static ClusteredNotificationList<BaseNotification> mClusteredNotificationContent = new ClusteredNotificationList<BaseNotification>();
    /**
     * Recently alerted notifications, at most one per unique ID, used only by
     * shouldDisplayNotification to decide whether a repeat may sound or vibrate.
     */
    private static ClusteredNotificationList<BaseNotification> mNotificationList = new ClusteredNotificationList<BaseNotification>();

    /**
     * Size above which chat entries are clustered; with 1, a second distinct entry switches the
     * tray to the summary form.
     */
    private static final int MAX_NOTIFICATIONS_UNTIL_CLUSTERED = 1;

    /**
     * Creates a notification and posts it to the Android tray
     * 
     * @param context
     */
    public static void createNotification(Context context, BaseNotification notification) {
        // Defaults to sound plus vibration and to honouring the repeat window (alwaysDisplay
        // false).
        createNotification(context, notification, StatusNotificationType.PLAY_SOUND_AND_VIBRATE, false);
    }

    /**
     * Creates a notification and posts it to the Android tray
     * 
     * @param context
     * @param notificationType
     * @param alwaysDisplay
     */
    public static void createNotification(Context context, BaseNotification notification,
            StatusNotificationType notificationType, boolean alwaysDisplay) {
        // getStatusNotificationID is called here before any other use, so a notification without
        // an ID fails at this log line.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "Create notification | type=" + notification.getStatusNotificationID().name());
        // Stored statically because every helper below reads mContext instead of taking a
        // parameter.
        mContext = context;
        // Must run before the switch so that builder methods see a non-null title fallback and
        // text.
        notification = setNotificationDefaultParams(notification);

        Intent mIntent = null;
        // Each case both rebuilds mBuilder and returns the tap intent. Call IDs pass true for
        // alwaysDisplay, so notificationCall never skips its sound or vibration for a repeat. IDs
        // not listed here leave mIntent null and do not replace mBuilder.
        switch (notification.getStatusNotificationID()) {
            case NOTIFICATION_UNDELIVERED_MESSAGES:
                mIntent = notificationRegister(notification, notificationType, alwaysDisplay, false);
                break;
            case NOTIFICATION_REGISTER_ID:
                mIntent = notificationRegister(notification, notificationType, alwaysDisplay, true);
                break;
            case NOTIFICATION_IM:
                mIntent = notificationIm(notification, notificationType, alwaysDisplay);
                break;
            case NOTIFICATION_CALL_ID:
            case NOTIFICATION_CS_CALL_ID:
                mIntent = notificationCall(notification, notificationType, true);
                break;
            case NOTIFICATION_LOCATION:
                mIntent = notificationLocation(notification, notificationType);
                break;
            default:
                break;
        }

        // Chooses the request code and flags by notification kind; see
        // getPendinigIntentFromNotification.
        PendingIntent resultPendingIntent = getPendinigIntentFromNotification(notification, mIntent);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The build happens after setContentIntent, so the tap action is part of the built
        // notification. The notify call below posts under the ID's ordinal, so a second
        // notification with the same StatusNotificationID replaces the first in the tray instead
        // of adding a new one.
        android.app.Notification androidNotification = getExpandableNotification(notification);

        // Send the notification.
        // This will immediately display the notification icon in the
        // notification bar.
        mNotificationManager.notify(notification.getStatusNotificationID().ordinal(), androidNotification);
    }

    /**
     * Moves an already-present entry to the end instead of duplicating it, so the list holds one
     * copy per equal notification with the most recent last. Equality is whatever contains and
     * remove use for BaseNotification. For example, with entries A, B, C, adding B again gives A,
     * C, B.
     */
    public static void addNotificationToClusteredList(BaseNotification notification) {
        if (mClusteredNotificationContent.contains(notification)) {
            mClusteredNotificationContent.remove(notification);
            mClusteredNotificationContent.add(notification);
        } else {
            mClusteredNotificationContent.add(notification);
        }
    }

    /**
     * Notification register
     * 
     * @param notification
     * @param notificationType
     * @param alwaysDisplay
     * @param setOngoing
     */
    private static Intent notificationRegister(BaseNotification notification,
            StatusNotificationType notificationType, boolean alwaysDisplay, boolean setOngoing) {
        // Used for NOTIFICATION_REGISTER_ID with setOngoing true, so that entry stays in the tray,
        // and for NOTIFICATION_UNDELIVERED_MESSAGES with setOngoing false, so it can be dismissed.
        Intent mIntent = null;

        // Called before building so that the repeat window also updates mNotificationList; a false
        // result only silences this post, it does not stop it.
        boolean notify = shouldDisplayNotification(notification, alwaysDisplay);

        mBuilder = new NotificationCompat.Builder(mContext).setOngoing(setOngoing)
                .setSmallIcon(notification.getSmallIcon()).setContentTitle(notification.getTitle())
                .setContentText(notification.getText());

        switch (notificationType) {
            case PLAY_SOUND:
                mBuilder.setTicker(notification.getTicker());
                // A sound is set only when the user preference and the repeat check both allow it;
                // null leaves the notification without a sound.
                mBuilder.setSound((Preferences.getNotificationPlaySound() && notify) ? getRingtone() : null);
                break;
            case VIBRATE:
                mBuilder.setTicker(notification.getTicker());
                // The long array alternates off and on durations in milliseconds: wait 100, buzz
                // 250, pause 100, buzz 500. The single 0 gives no buzz, which silences a repeated
                // or disabled alert.
                mBuilder.setVibrate((Preferences.getNotificationVibrate() && notify) ? new long[] {
                        100, 250, 100, 500
                } : new long[] {
                    0
                });
                break;
            case PLAY_SOUND_AND_VIBRATE:
                mBuilder.setTicker(notification.getTicker());
                mBuilder.setSound((Preferences.getNotificationPlaySound() && notify) ? getRingtone() : null);
                mBuilder.setVibrate((Preferences.getNotificationVibrate() && notify) ? new long[] {
                        100, 250, 100, 500
                } : new long[] {
                    0
                });
                break;
        }

        // No large icon is set on this path, unlike the call and chat paths.
        mIntent = notification.getIntent();

        return mIntent;
    }

    /**
     * Notification call
     * 
     * @param notification
     */
    private static Intent notificationCall(BaseNotification notification, StatusNotificationType notificationType,
            boolean alwaysDisplay) {
        Intent mIntent = null;

        // createNotification always passes true for alwaysDisplay here, so this returns true and
        // the call is recorded in mNotificationList even when an equal unique ID was seen moments
        // before.
        boolean notify = shouldDisplayNotification(notification, alwaysDisplay);

        // Ongoing, so the user cannot swipe the call notification away; the large icon is the
        // contact photo when createCallNotification found one.
        mBuilder = new NotificationCompat.Builder(mContext).setOngoing(true)
                .setSmallIcon(notification.getSmallIcon()).setLargeIcon(notification.getBigIcon())
                .setContentTitle(notification.getTitle()).setContentText(notification.getText());

        switch (notificationType) {
            case PLAY_SOUND:
                mBuilder.setTicker(notification.getTicker());
                mBuilder.setSound((Preferences.getNotificationPlaySound() && notify) ? getRingtone() : null);
                break;
            case VIBRATE:
                mBuilder.setTicker(notification.getTicker());
                mBuilder.setVibrate((Preferences.getNotificationVibrate() && notify) ? new long[] {
                        100, 250, 100, 500
                } : new long[] {
                    0
                });
                break;
            case PLAY_SOUND_AND_VIBRATE:
                mBuilder.setTicker(notification.getTicker());
                mBuilder.setSound((Preferences.getNotificationPlaySound() && notify) ? getRingtone() : null);
                mBuilder.setVibrate((Preferences.getNotificationVibrate() && notify) ? new long[] {
                        100, 250, 100, 500
                } : new long[] {
                    0
                });
                break;
        }

        mIntent = notification.getIntent();

        return mIntent;
    }

    /**
     * Notification im
     * 
     * @param notification
     */
    private static Intent notificationIm(BaseNotification notification, StatusNotificationType notificationType,
            boolean alwaysDisplay) {
        // The entry is recorded before the size check, so the notification that triggers
        // clustering is already part of the list it summarises.
        addNotificationToClusteredList(notification);

        // With the threshold at 1: the first chat entry gives size 1 and a single notification; a
        // second distinct entry gives size 2 and the clustered summary. The same entry reposted
        // stays at size 1.
        if (mClusteredNotificationContent.size() > MAX_NOTIFICATIONS_UNTIL_CLUSTERED) {
            return createClusteredNotification(notification, notificationType, alwaysDisplay);
        }
        // Chat, file-transfer and other IM notifications take this path while only one entry is
        // clustered.
        return createSigleNotification(notification, notificationType, alwaysDisplay);
    }

    /**
     * Creates a simple single notification
     * 
     * @param notification
     * @param notificationType
     * @param alwaysDisplay
     */
    private static Intent createSigleNotification(BaseNotification notification,
            StatusNotificationType notificationType, boolean alwaysDisplay) {
        Intent mIntent = null;

        // Resolves the theme attribute to a colour resource id, which the lights calls below turn
        // into the LED colour.
        TypedValue tv = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.messageNotificationLightColor, tv, true);

        boolean notify = shouldDisplayNotification(notification, alwaysDisplay);

        // setNumber shows the notification's count badge; a count of zero is handed to the builder
        // unchanged.
        mBuilder = new NotificationCompat.Builder(mContext).setOngoing(false)
                .setLargeIcon(notification.getBigIcon()).setSmallIcon(notification.getSmallIcon())
                .setContentTitle(notification.getTitle()).setContentText(notification.getText())
                .setNumber(notification.getNumber());

        switch (notificationType) {
            case PLAY_SOUND:
                mBuilder.setTicker(notification.getTicker());
                mBuilder.setSound((Preferences.getNotificationPlaySound() && notify) ? getRingtone() : null);
                // LED blinks 1000 ms on and 1000 ms off in the theme colour. Unlike the register
                // and call paths, chat alerts set lights in every handled type.
                mBuilder.setLights(mContext.getResources().getColor(tv.resourceId), 1000, 1000);
                break;
            case VIBRATE:
                mBuilder.setTicker(notification.getTicker());
                mBuilder.setVibrate((Preferences.getNotificationVibrate() && notify) ? new long[] {
                        100, 250, 100, 500
                } : new long[] {
                    0
                });
                mBuilder.setLights(mContext.getResources().getColor(tv.resourceId), 1000, 1000);
                break;
            case PLAY_SOUND_AND_VIBRATE:
                mBuilder.setTicker(notification.getTicker());
                mBuilder.setSound((Preferences.getNotificationPlaySound() && notify) ? getRingtone() : null);
                mBuilder.setVibrate((Preferences.getNotificationVibrate() && notify) ? new long[] {
                        100, 250, 100, 500
                } : new long[] {
                    0
                });
                mBuilder.setLights(mContext.getResources().getColor(tv.resourceId), 1000, 1000);
                break;
        }

        // The file-transfer notification types are checked before ChatNotification, so only one of
        // these branches adds a style or actions.
        if (notification instanceof FileTransferNotification) {
            final FileTransferNotification ftNot = (FileTransferNotification) notification;
            if (!ftNot.isFinishDownload()) { // Pending
                // A maximum and progress of 0 with indeterminate true shows a moving bar without a
                // percentage while the download is pending.
                mBuilder.setProgress(0, 0, true);
                // Auto-accepted transfers get only the progress bar; accept and reject buttons are
                // added only when the user must decide.
                if (!ftNot.isFTAutoAccept()) {
                    Intent accept = getGenericAcceptIntent(ftNot.getFTID(), ftNot.getFilePath());
                    if (accept != null)
                        accept.putExtra("notification_is_group_chat", false);

                    Intent reject = getGenericRejectIntent(ftNot.getFTID(), ftNot.getFilePath());
                    if (reject != null)
                        reject.putExtra("notification_is_group_chat", false);

                    // Request code 0 and a fixed action mean every accept intent maps to one
                    // PendingIntent, and FLAG_UPDATE_CURRENT rewrites its extras with the latest
                    // transfer ID and path. Accept and reject stay distinct because their actions
                    // differ.
                    PendingIntent mPendingIntentAccept = PendingIntent.getBroadcast(mContext, 0, accept,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent mPendingIntentReject = PendingIntent.getBroadcast(mContext, 0, reject,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // Action order decides button order: accept is added first, reject second.
                    mBuilder.addAction(R.drawable.joyn_ic_menu_done_white, mContext.getString(R.string.dialog_accept),
                            mPendingIntentAccept);
                    mBuilder.addAction(R.drawable.joyn_black_ic_remove_icon,
                            mContext.getString(R.string.dialog_reject), mPendingIntentReject);
                    // A preview bitmap supplied with the notification is shown expanded, with the
                    // notification text as its caption.
                    if (ftNot.getBigPicureStyle() != null) {
                        NotificationCompat.BigPictureStyle mBigPictureStyle = new NotificationCompat.BigPictureStyle();
                        mBigPictureStyle.setSummaryText(ftNot.getText());
                        mBigPictureStyle.bigPicture(ftNot.getBigPicureStyle());
                        mBuilder.setStyle(mBigPictureStyle);
                    }
                }
            } else if (ftNot.isFinishDownloadWithSuccess() && !TextUtils.isEmpty(ftNot.getFilePath())) {
                if (MimeTypeUtils.isImageMediaType(ftNot.getFileName())) {
                    try {
                        NotificationCompat.BigPictureStyle mBigPictureStyle = new NotificationCompat.BigPictureStyle();
                        // Decodes a downscaled copy for the requested size of 300 by 100 instead
                        // of the full image to limit memory; a null result leaves the style unset.
                        Bitmap bmp = BitmapUtilities.decodeSampledBitmapFromFile(ftNot.getFilePath(), 300, 100);
                        if (bmp != null) {
                            mBigPictureStyle.setSummaryText(ftNot.getFileName());
                            mBigPictureStyle.bigPicture(bmp);
                            mBuilder.setStyle(mBigPictureStyle);
                        }
                    } catch (OutOfMemoryError e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error creating bigStyle bitmap");
                    }
                } else if (MimeTypeUtils.isVideoMediaType(ftNot.getFileName())) {
                    try {
                        NotificationCompat.BigPictureStyle mBigPictureStyle = new NotificationCompat.BigPictureStyle();
                        // MINI_KIND asks the platform for a small frame from the video; null, for
                        // example for an unreadable file, skips the style.
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(ftNot.getFilePath(),
                                Thumbnails.MINI_KIND);
                        if (thumb != null) {
                            mBigPictureStyle.setSummaryText(ftNot.getFileName());
                            mBigPictureStyle.bigPicture(thumb);
                            mBuilder.setStyle(mBigPictureStyle);
                        }
                    } catch (OutOfMemoryError e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
                                "Error creating bigStyle bitmap from video");
                    }
                }
            }
        } else if (notification instanceof GroupFileTransferNotification) {
            // Same flow as the one-to-one branch, but the receiver is told the transfer is from a
            // group chat, and captions use the notification text rather than the file name.
            final GroupFileTransferNotification ftNot = (GroupFileTransferNotification) notification;
            if (!ftNot.isFinishDownload()) { // Pending
                mBuilder.setProgress(0, 0, true);
                if (!ftNot.isFTAutoAccept()) {
                    Intent accept = getGenericAcceptIntent(ftNot.getFTID(), ftNot.getFilePath());
                    if (accept != null)
                        accept.putExtra("notification_is_group_chat", true);

                    Intent reject = getGenericRejectIntent(ftNot.getFTID(), ftNot.getFilePath());
                    if (reject != null)
                        reject.putExtra("notification_is_group_chat", true);

                    PendingIntent mPendingIntentAccept = PendingIntent.getBroadcast(mContext, 0, accept,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    PendingIntent mPendingIntentReject = PendingIntent.getBroadcast(mContext, 0, reject,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.addAction(R.drawable.joyn_ic_menu_done_white, mContext.getString(R.string.dialog_accept),
                            mPendingIntentAccept);
                    mBuilder.addAction(R.drawable.joyn_black_ic_remove_icon,
                            mContext.getString(R.string.dialog_reject), mPendingIntentReject);
                    if (ftNot.getBigPicureStyle() != null) {
                        NotificationCompat.BigPictureStyle mBigPictureStyle = new NotificationCompat.BigPictureStyle();
                        mBigPictureStyle.setSummaryText(ftNot.getText());
                        mBigPictureStyle.bigPicture(ftNot.getBigPicureStyle());
                        mBuilder.setStyle(mBigPictureStyle);
                    }
                }
            } else if (ftNot.isFinishDownloadWithSuccess() && !TextUtils.isEmpty(ftNot.getFilePath())) {
                if (MimeTypeUtils.isImageMediaType(ftNot.getFileName())) {
                    try {
                        NotificationCompat.BigPictureStyle mBigPictureStyle = new NotificationCompat.BigPictureStyle();
                        Bitmap bmp = BitmapUtilities.decodeSampledBitmapFromFile(ftNot.getFilePath(), 300, 100);
                        if (bmp != null) {
                            mBigPictureStyle.setSummaryText(ftNot.getText());
                            mBigPictureStyle.bigPicture(bmp);
                            mBuilder.setStyle(mBigPictureStyle);
                        }
                    } catch (OutOfMemoryError e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error creating bigStyle bitmap");
                    }
                } else if (MimeTypeUtils.isVideoMediaType(ftNot.getFileName())) {
                    try {
                        NotificationCompat.BigPictureStyle mBigPictureStyle = new NotificationCompat.BigPictureStyle();
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(ftNot.getFilePath(),
                                Thumbnails.MINI_KIND);
                        if (thumb != null) {
                            mBigPictureStyle.setSummaryText(ftNot.getText());
                            mBigPictureStyle.bigPicture(thumb);
                            mBuilder.setStyle(mBigPictureStyle);
                        }
                    } catch (OutOfMemoryError e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
                                "Error creating bigStyle bitmap from video");
                    }
                }
            }
        } else if (notification instanceof ChatNotification) {
            // Plain chat messages only get a style when a picture was attached to the
            // notification; otherwise the default single-line layout is kept.
            if (notification.getBigPicureStyle() != null) {
                NotificationCompat.BigPictureStyle mBigPictureStyle = new NotificationCompat.BigPictureStyle();
                mBigPictureStyle.setSummaryText(notification.getText());
                mBigPictureStyle.bigPicture(notification.getBigPicureStyle());
                mBuilder.setStyle(mBigPictureStyle);
            }
        }

        // Whatever branch ran, the tap action is the intent carried by the notification.
        mIntent = notification.getIntent();

        return mIntent;
    }

    /**
     * Generic File Transfer intent reject button
     * 
     * @param ftID
     * @param filePath
     */
    private static Intent getGenericRejectIntent(int ftID, String filePath) {
        // An explicit component plus the action string lets NotificationBroadcastReceiver tell
        // reject from accept; the receiver reads the transfer ID and path from the extras.
        Intent reject = new Intent(mContext, NotificationBroadcastReceiver.class);
        reject.setAction("notification_ft_reject");
        reject.putExtra("notification_ft_id", ftID);
        reject.putExtra("notification_ft_file_path", filePath);

        return reject;
    }

    /**
     * Generic File Transfer intent accept button
     * 
     * @param ftID
     * @param filePath
     */
    private static Intent getGenericAcceptIntent(int ftID, String filePath) {
        // Mirror of the reject intent; only the action differs, which is what keeps the two
        // PendingIntents separate despite both using request code 0.
        Intent accept = new Intent(mContext, NotificationBroadcastReceiver.class);
        accept.setAction("notification_ft_accept");
        accept.putExtra("notification_ft_id", ftID);
        accept.putExtra("notification_ft_file_path", filePath);

        return accept;
    }

    /**
     * Creates a Clustered notification
     * 
     * @param notification
     * @param notificationType
     * @param alwaysDisplay
     */
    private static Intent createClusteredNotification(BaseNotification notification,
            StatusNotificationType notificationType, boolean alwaysDisplay) {
        String title;

        // With a count, for example 7, the title is the formatted string with 7 filled in; with 0
        // or less the count-free string is used.
        if (notification.getNumber() > 0) {
            title = mContext.getString(R.string.notification_title_joyn_chat_messages, notification.getNumber());
        } else {
            title = mContext.getString(R.string.notification_title_joyn_chat_messages_no_count);
        }

        TypedValue tv = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.messageNotificationLightColor, tv, true);

        boolean notify = shouldDisplayNotification(notification, alwaysDisplay);

        // The large icon is decoded from the small icon's drawable resource, since a summary has
        // no single sender photo; the content text is the triggering entry's clustered line.
        mBuilder = new NotificationCompat.Builder(mContext).setOngoing(false)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), notification.getSmallIcon()))
                .setSmallIcon(notification.getSmallIcon())
                .setContentInfo(notification.getNumber() > 0 ? "" + notification.getNumber() : "")
                .setContentTitle(title).setContentText(notification.getClusteredString())
                .setNumber(notification.getNumber());

        switch (notificationType) {
            case PLAY_SOUND:
                // The computed title doubles as the ticker, so the ticker shows the summary, not
                // the latest message.
                mBuilder.setTicker(title);
                mBuilder.setSound((Preferences.getNotificationPlaySound() && notify) ? getRingtone() : null);
                mBuilder.setLights(mContext.getResources().getColor(tv.resourceId), 1000, 1000);
                break;
            case VIBRATE:
                mBuilder.setTicker(title);
                mBuilder.setVibrate((Preferences.getNotificationVibrate() && notify) ? new long[] {
                        100, 250, 100, 500
                } : new long[] {
                    0
                });
                mBuilder.setLights(mContext.getResources().getColor(tv.resourceId), 1000, 1000);
                break;
            case PLAY_SOUND_AND_VIBRATE:
                mBuilder.setTicker(title);
                mBuilder.setSound((Preferences.getNotificationPlaySound() && notify) ? getRingtone() : null);
                mBuilder.setVibrate((Preferences.getNotificationVibrate() && notify) ? new long[] {
                        100, 250, 100, 500
                } : new long[] {
                    0
                });
                mBuilder.setLights(mContext.getResources().getColor(tv.resourceId), 1000, 1000);
                break;
        }

        NotificationCompat.InboxStyle mInboxStyle = new NotificationCompat.InboxStyle();
        // Starting the iterator at size and walking backwards lists the newest entry first.
        ListIterator<BaseNotification> it = mClusteredNotificationContent
                .listIterator(mClusteredNotificationContent.size());
        int i = 0;
        while (it.hasPrevious()) {
            BaseNotification mNot = it.previous();
            mInboxStyle.addLine(mNot.getClusteredString());
            i++;
            if (i > 5)
                break;
        }

        mInboxStyle.setSummaryText(" ");

        mBuilder.setStyle(mInboxStyle);

        Intent mIntent = null;
        // The login screen opens when not registered and either the app is in the background, or
        // it is in the foreground with the login activity running. Otherwise tapping the summary
        // opens the recent list, since a summary has no single conversation.
        if (!ControlManager.getInstance().isRegistered()
                && (PlatformService.getApplicationState() == PlatformService.APPSTATE_BACKGROUND || (PlatformService
                        .getApplicationState() == PlatformService.APPSTATE_FOREGROUND && OnetNetLoginActivity.isRunning()))) {
            mIntent = IntentCreator.Login.openLoginScreen(WmcApplication.getContext());
        } else {
            mIntent = IntentCreator.Base.createRecentIntent(WmcApplication.getContext());
        }

        return mIntent;
    }

    /**
     * Notification location
     * 
     * @param notification
     */
    private static Intent notificationLocation(BaseNotification notification,
            StatusNotificationType notificationType) {
        Intent mIntent = null;

        // Location notifications are dismissible and carry a count, like chat notifications, but
        // have no lights.
        mBuilder = new NotificationCompat.Builder(mContext).setOngoing(false)
                .setLargeIcon(notification.getBigIcon()).setSmallIcon(notification.getSmallIcon())
                .setContentTitle(notification.getTitle()).setContentText(notification.getText())
                .setNumber(notification.getNumber());

        switch (notificationType) {
            case PLAY_SOUND:
                mBuilder.setTicker(notification.getTicker());
                // Only the user preference decides; this path does not call
                // shouldDisplayNotification, so repeats within the six-second window still sound.
                mBuilder.setSound(Preferences.getNotificationPlaySound() ? getRingtone() : null);
                break;
            case VIBRATE:
                mBuilder.setTicker(notification.getTicker());
                mBuilder.setVibrate(
                        Preferences.getNotificationVibrate() ? new long[] {
                                100, 250, 100, 500
                        } : new long[] {
                            0
                        }
                );
                break;
            case PLAY_SOUND_AND_VIBRATE:
                mBuilder.setTicker(notification.getTicker());
                mBuilder.setSound(Preferences.getNotificationPlaySound() ? getRingtone() : null);
                mBuilder.setVibrate(
                        Preferences.getNotificationVibrate() ? new long[] {
                                100, 250, 100, 500
                        } : new long[] {
                            0
                        }
                );
                break;
        }

        // The picture is shown without summary text, so the collapsed title and text describe it.
        if (notification.getBigPicureStyle() != null) {
            NotificationCompat.BigPictureStyle mBigPictureStyle = new NotificationCompat.BigPictureStyle();
            mBigPictureStyle.bigPicture(notification.getBigPicureStyle());
            mBuilder.setStyle(mBigPictureStyle);
        }

        mIntent = notification.getIntent();

        return mIntent;
    }

    /**
     * NOTIFICATION_FT returns null instead of a built notification; any other ID builds whatever
     * mBuilder holds at that moment.
     */
    private static android.app.Notification getExpandableNotification(BaseNotification notification) {
        android.app.Notification androidNotification = null;

        switch (notification.getStatusNotificationID()) {
            case NOTIFICATION_FT:
                // FT notifications are not built here
                break;

            default:
                androidNotification = mBuilder.build();
                break;
        }

        return androidNotification;
    }

    /**
     * Set default android notification params
     * 
     * @param notification
     */
    private static BaseNotification setNotificationDefaultParams(BaseNotification notification) {
        // Only fills gaps: a title or icon already set on the notification is never overwritten,
        // and the defaults are applied only when themselves present.
        if (notification.getTitle() == null && mNotificationTitle != null) {
            notification.setTitle(mNotificationTitle);
        }

        if (notification.getSmallIcon() == -1 && mNotificationIcon != -1) {
            notification.setSmallIcon(mNotificationIcon);
        }

        if (notification.getText() == null) {
            // Text always ends up non-null: the stored default if there is one, otherwise the enum
            // constant's name, for example NOTIFICATION_IM.
            notification.setText(mNotificationText == null ? notification.getStatusNotificationID().name()
                    : mNotificationText);
        }

        // The same object is mutated and returned; callers reassign it only for readability.
        return notification;
    }

    /**
     * Get ringtone file, falling back to the default notification sound
     */
    private static Uri getRingtone() {
        // A custom file is used only if the play-sound preference is on, a path is stored and the
        // file still exists on disk; any miss falls through to the system default notification
        // sound.
        if (Preferences.getNotificationPlaySound()) {
            String ringtoneFile = Preferences.getString(mContext, "setting_notification_ringtone", null);
            if (ringtoneFile != null) {
                File f = new File(ringtoneFile);
                if (f.exists()) {
                    return Uri.fromFile(f);
                }
            }
        }

        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Get unread entries count
     * 
     * @param peer
     * @param isXms
     */
    public static int getUnreadCount(URI peer, boolean isXms) {
        // One-tech mode means a non-tablet device without integrated messaging; in that mode XMS
        // and other unread messages are counted separately.
        boolean isOneTechMode = !ControlManager.getInstance().isTablet() && !ConfigurationCache.INSTANCE
                .isIntegratedMessagingActive();
        int notificationCount = 0;
        if (!isOneTechMode) {
            // Outside one-tech mode the isXms flag is ignored and every unread entry for the peer
            // counts.
            notificationCount += HistoryAPI.getURIUnreadCount(HistoryDefinitions.UnreadCountType.ALL, peer);
        } else {
            if (isXms) {
                notificationCount += HistoryAPI.getURIUnreadCount(HistoryDefinitions.UnreadCountType.TECH_XMS, peer);
            } else {
                notificationCount += HistoryAPI.getURIUnreadCount(HistoryDefinitions.UnreadCountType.TECH_NON_XMS,
                        peer);
            }
        }
        return notificationCount;
    }

    /**
     * Get chat notification aux intent
     * 
     * @param uri
     * @param isXms
     */
    public static Intent getChatNotificationIntent(URI uri, boolean isXms) {
        // Opens the login screen under the same conditions as the clustered summary; otherwise it
        // opens the peer's chat.
        Intent mIntent = null;

        boolean isOneTechMode = !ControlManager.getInstance().isTablet() && !ConfigurationCache.INSTANCE
                .isIntegratedMessagingActive();

        if (!ControlManager.getInstance().isRegistered()
                && (PlatformService.getApplicationState() == PlatformService.APPSTATE_BACKGROUND || (PlatformService
                        .getApplicationState() == PlatformService.APPSTATE_FOREGROUND && OnetNetLoginActivity.isRunning()))) {
            mIntent = IntentCreator.Login.openLoginScreen(WmcApplication.getContext());
        } else {
            // XMS mode is requested only in one-tech mode; the on-call flag lets the chat screen
            // know a call is active.
            mIntent = IntentCreator.Chat.openChat(WmcApplication.getContext(), uri, isOneTechMode && isXms,
                    CallUtils.StateUtils.isOnCall());
        }

        return mIntent;
    }

    public static long getTotalMessagesUnreadCount() {
        // Counts unread entries across all peers with type ALL, without the one-tech split used by
        // getUnreadCount.
        return HistoryAPI.getUnreadEntriesCount(HistoryDefinitions.UnreadCountType.ALL);
    }

    public static Intent getGroupChatNotificationIntent(Context context, GroupChatInfo groupChat) {
        Intent mIntent = null;

        // Same login condition as the one-to-one chat intent; the group chat intent is built with
        // the caller's context, the login intent with the application context.
        if (!ControlManager.getInstance().isRegistered()
                && (PlatformService.getApplicationState() == PlatformService.APPSTATE_BACKGROUND || (PlatformService
                        .getApplicationState() == PlatformService.APPSTATE_FOREGROUND && OnetNetLoginActivity.isRunning()))) {
            mIntent = IntentCreator.Login.openLoginScreen(WmcApplication.getContext());
        } else {
            mIntent = IntentCreator.Chat.openGroupChat(context, groupChat);
        }

        return mIntent;
    }

    public static void cancelNotification(Context ctx, int uniqueID, BaseNotification.StatusNotificationID mID) {
        String uri = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(uri);

        // A lightweight Notification built from the unique ID and type serves as a key, so removal
        // from the clustered list depends on how it compares with stored entries.
        Notification notification = new Notification(uniqueID, mID);
        mClusteredNotificationContent.remove(notification);
        // Cancels by the type's ordinal, which removes the tray entry for every notification
        // sharing that StatusNotificationID, not just this unique ID.
        notificationManager.cancel(mID.ordinal());
    }

    /**
     * Cancels all clustered message notifications, optionally clearing the
     * clustered notification list
     * 
     * @param context
     * @param removeFromList
     */
    public static void cancelAllMessageNotifications(Context context, boolean removeFromList) {
        // Each entry cancels the tray slot of its type, so entries sharing a type cancel the same
        // slot more than once; the tray is cleared before the list is touched.
        for (BaseNotification not : mClusteredNotificationContent) {
            cancelNotificationWithoutRemoveData(mContext, not.getStatusNotificationID(), removeFromList);
        }

        if (removeFromList) {
            // Clearing is optional, so with false the tray empties but the clustered content
            // survives and reappears in the next summary.
            mClusteredNotificationContent.removeAll(mClusteredNotificationContent);
        }
    }

    /**
     * Cancel notifications without remove data
     * 
     * @param context
     * @param mID
     */
    public static void cancelNotificationWithoutRemoveData(Context context, BaseNotification.StatusNotificationID mID,
            boolean removeFromList) {
        String uri = Context.NOTIFICATION_SERVICE;
        // Only the tray entry for this type is cancelled; neither the clustered list nor the
        // repeat list is changed.
        NotificationManager mNotiticationManager = (NotificationManager) context.getSystemService(uri);

        mNotiticationManager.cancel(mID.ordinal());
    }

    /**
     * Static and synchronized on the class so concurrent posts cannot corrupt mNotificationList.
     * For example, a unique ID posted 4 s after its stored entry returns false and keeps the
     * stored entry. At 7 s, or with alwaysDisplay true, the stored entry is replaced by the new
     * one and true is returned. An unseen ID is added and returns true.
     */
    private static synchronized boolean shouldDisplayNotification(BaseNotification notification, boolean alwaysDisplay) {

        for (BaseNotification notify : mNotificationList) {
            if (notification.getUniqueID() == notify.getUniqueID()) {
                // The age is measured from the stored entry's timestamp, so a series of repeats
                // stays silent until 6000 ms after the last alerting post, not the last attempt.
                if (System.currentTimeMillis() - notify.getTimeStamp() < TIME_BETWEEN_NOTIFICATIONS * 1000
                        && !alwaysDisplay) {
                    return false;
                } else {
                    // Removing during the for-each is followed at once by break, so the iterator
                    // is not advanced after the change.
                    mNotificationList.remove(notify);
                    break;
                }
            }
        }
        mNotificationList.add(notification);

        return true;
    }

    private static PendingIntent getPendinigIntentFromNotification(BaseNotification notification, Intent resultIntent) {
        PendingIntent resultPendingIntent;
        // Call notifications share request code 0. An update rewrites the extras of the existing
        // PendingIntent; otherwise flags 0 return the existing matching one unchanged.
        if (notification instanceof CallNotification) {
            CallNotification mCallNotification = (CallNotification) notification;

            if (mCallNotification.isUpdateNotification()) {
                resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, 0);
            }

        } else {
            // Other kinds use the unique ID as request code, so each distinct notification keeps
            // its own PendingIntent, while the same ID gets its extras refreshed.
            resultPendingIntent = PendingIntent.getActivity(mContext, notification.getUniqueID(), resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return resultPendingIntent;
    }

    /**
     * Creates the call notification.
     * 
     * @param update
     *            True, the notification will update. False, notification will
     *            not update.
     * @param callUri
     *            the call uri
     * @param callNotificationState
     *            the call state
     * @param notificationType
     *            the notification type
     * @param alwaysDisplay
     *            True, the notification will always be shown.
     */
    public static void createCallNotification(boolean update, URI callUri,
            CallsManagerImpl.CallNotificationState callNotificationState, StatusNotificationType notificationType,
            boolean alwaysDisplay) {
        Contact mContact;
        Bitmap mContactPhoto = null;
        ContactPhotoBitmap contactPhotoBitmap;
        String nameContact = "";
        // In case that no contact exist, display the phone number
        String NAME_CONTACT = callUri.getUsername();
        String PHONE_NUMBER = callUri.getUsername();

        // Generate the respective intent for the call state
        final Intent mIntent = getCallNotificationIntent(callNotificationState);

        // Retrieve the contact name and their photo
        Set<Contact> contactList = ContactManager.getInstance().getCachedContactsByNumber(callUri.getUsername());
        if (contactList != null && contactList.size() > 0) {
            // With several contacts sharing the number, the set's iteration order decides which
            // name and photo are used.
            mContact = contactList.iterator().next();
            if (mContact != null) {
                nameContact = mContact.getDisplayName();
                contactPhotoBitmap = ContactManager.getInstance().getContactPhoto(mContact.getId(), true, null);
                // Default avatars are skipped so the large icon is only set for a real contact
                // photo.
                if (contactPhotoBitmap != null && !contactPhotoBitmap.isDefault()) {
                    mContactPhoto = contactPhotoBitmap.getAvatar();
                }
            }
        }

        // Verify if contact name has valid content and assign to notification
        // title
        if (nameContact.trim().length() > 0) {
            NAME_CONTACT = nameContact;
        }

        // Resolve the application notification icon id
        int resourceId = AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon);
        // Generate the respective ticker text for the call state
        String TICKER_TEXT;
        switch (callNotificationState) {
            case INCOMING_CALL:
                TICKER_TEXT = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_call_in);
                break;

            case OUTGOING_CALL:
                TICKER_TEXT = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_call_out);
                break;

            case ONGOING_CALL:
                TICKER_TEXT = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_call_on);
                break;

            default:
                TICKER_TEXT = null;
                break;
        }
        // The state text and name are joined with one space; for an unknown contact the ticker
        // ends with the number, and for unlisted states the ticker stays null.
        if (TICKER_TEXT != null) {
            TICKER_TEXT = TICKER_TEXT + " " + NAME_CONTACT;
        }

        // Build and display the call notification
        CallNotification mCallNotification = new CallNotification(Values.NOTIFICATION_CALLS, update,
                BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID, resourceId, TICKER_TEXT, NAME_CONTACT,
                PHONE_NUMBER, mIntent);
        // Set big icon
        if (mContactPhoto != null) {
            mCallNotification.setBigIcon(mContactPhoto);
        }
        createNotification(WmcApplication.getContext(), mCallNotification, notificationType, alwaysDisplay);
    }

    /**
     * Builds the same CallNotification as createCallNotification, with the same lookup, ticker and
     * intent, but returns it without posting.
     */
    public static BaseNotification getCallNotification(boolean update, URI callUri,
            CallsManagerImpl.CallNotificationState callNotificationState, StatusNotificationType notificationType,
            boolean alwaysDisplay) {
        Contact mContact;
        Bitmap mContactPhoto = null;
        ContactPhotoBitmap contactPhotoBitmap;
        String nameContact = "";
        // In case that no contact exist, display the phone number
        String NAME_CONTACT = callUri.getUsername();
        String PHONE_NUMBER = callUri.getUsername();

        // Generate the respective intent for the call state
        final Intent mIntent = getCallNotificationIntent(callNotificationState);

        // Retrieve the contact name and their photo
        Set<Contact> contactList = ContactManager.getInstance().getCachedContactsByNumber(callUri.getUsername());
        if (contactList != null && contactList.size() > 0) {
            mContact = contactList.iterator().next();
            if (mContact != null) {
                nameContact = mContact.getDisplayName();
                contactPhotoBitmap = ContactManager.getInstance().getContactPhoto(mContact.getId(), true, null);
                if (contactPhotoBitmap != null && !contactPhotoBitmap.isDefault()) {
                    mContactPhoto = contactPhotoBitmap.getAvatar();
                }
            }
        }

        // Verify if contact name has valid content and assign to notification
        // title
        if (nameContact.trim().length() > 0) {
            NAME_CONTACT = nameContact;
        }

        // Resolve the application notification icon id
        int resourceId = AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon);
        // Generate the respective ticker text for the call state
        String TICKER_TEXT;
        switch (callNotificationState) {
            case INCOMING_CALL:
                TICKER_TEXT = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_call_in);
                break;

            case OUTGOING_CALL:
                TICKER_TEXT = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_call_out);
                break;

            case ONGOING_CALL:
                TICKER_TEXT = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_call_on);
                break;

            default:
                TICKER_TEXT = null;
                break;
        }
        if (TICKER_TEXT != null) {
            TICKER_TEXT = TICKER_TEXT + " " + NAME_CONTACT;
        }

        // Build the call notification
        CallNotification mCallNotification = new CallNotification(Values.NOTIFICATION_CALLS, update,
                BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID, resourceId, TICKER_TEXT, NAME_CONTACT,
                PHONE_NUMBER, mIntent);
        // Set big icon
        if (mContactPhoto != null) {
            mCallNotification.setBigIcon(mContactPhoto);
        }
        return mCallNotification;
    }

    /**
     * Creates the call content share notification.
     * 
     * @param update
     *            True, the notification will update. False, notification will
     *            not update.
     * @param callUri
     *            the call uri
     * @param notificationType
     *            the notification type
     * @param alwaysDisplay
     *            True, the notification will always be shown.
     */
    public static void createCallContentShareNotification(boolean update, URI callUri,
            StatusNotificationType notificationType, boolean alwaysDisplay) {
        Contact mContact;
        Bitmap mContactPhoto = null;
        ContactPhotoBitmap contactPhotoBitmap;
        String SOCIAL_TEXT;
        String nameContact = "";
        // In case that no contact exist, display the phone number
        String NAME_CONTACT = callUri.getUsername();

        // Generate the content share intent for the call content share flow
        final Intent mIntent = new Intent(WmcApplication.getContext(), CallsContentShareActivity.class);

        // Retrieve the contact name and their photo
        Set<Contact> contactList = ContactManager.getInstance().getCachedContactsByNumber(callUri.getUsername());
        if (contactList != null && contactList.size() > 0) {
            mContact = contactList.iterator().next();
            if (mContact != null) {
                nameContact = mContact.getDisplayName();
                contactPhotoBitmap = ContactManager.getInstance().getContactPhoto(mContact.getId(), true, null);
                if (contactPhotoBitmap != null && !contactPhotoBitmap.isDefault()) {
                    mContactPhoto = contactPhotoBitmap.getAvatar();
                }
            }
        }

        // Verify if contact name has valid content and assign to notification
        // title
        if (nameContact.trim().length() > 0) {
            NAME_CONTACT = nameContact;
        }
        // Build the notification subtext
        SOCIAL_TEXT = WmcApplication.getContext().getString(R.string.content_share_return);

        // Resolve the application notification icon id
        int resourceId = AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon);
        // Generate the respective ticker text for the content share flow
        String TICKER_TEXT = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_content_share);

        // Build and display the call notification
        CallNotification mCallNotification = new CallNotification(Values.NOTIFICATION_CONTENT_SHARE, update,
                BaseNotification.StatusNotificationID.NOTIFICATION_CS_CALL_ID, resourceId, TICKER_TEXT, NAME_CONTACT,
                SOCIAL_TEXT, mIntent);
        // Set big icon
        if (mContactPhoto != null) {
            mCallNotification.setBigIcon(mContactPhoto);
        }
        createNotification(WmcApplication.getContext(), mCallNotification, notificationType, alwaysDisplay);
    }

    /**
     * Gets the call notification intent.
     * 
     * @param callNotificationState
     *            the call state
     * @return the call notification intent
     */
    public static Intent getCallNotificationIntent(CallsManagerImpl.CallNotificationState callNotificationState) {
        Intent mIntent = null;
        // Tablets and phones currently get the same target for the three call states; any other
        // state leaves the intent null.
        if (!ControlManager.getInstance().isTablet()) {
            switch (callNotificationState) {
                case INCOMING_CALL:
                    mIntent = new Intent(WmcApplication.getContext(), TabNavActivity.class);
                    break;

                case OUTGOING_CALL:
                    mIntent = new Intent(WmcApplication.getContext(), TabNavActivity.class);
                    break;

                case ONGOING_CALL:
                    mIntent = new Intent(WmcApplication.getContext(), TabNavActivity.class);
                    break;

                default:
                    break;
            }
        } else {
            switch (callNotificationState) {
                case INCOMING_CALL:
                case OUTGOING_CALL:
                case ONGOING_CALL:
                    mIntent = new Intent(WmcApplication.getContext(), TabNavActivity.class);
                    break;

                default:
                    break;
            }
        }
        if (mIntent != null) {
            // SINGLE_TOP with CLEAR_TOP brings an existing TabNavActivity to the front and closes
            // activities above it, instead of starting another copy.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return mIntent;
    }
}
