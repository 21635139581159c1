package com.calmetra.wmc.notifications;

import android.content.Intent;

/**
 * Notification class used for call notifications.
 *
 * @see Notification
 */

public class CallNotification extends Notification {

    // flag to indicate if we are updating or creating a notification
    private boolean mUpdateNotification;

    /**
     * Constructor to gather basic notification information, without icon and content intent.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param updateNotification (mandatory) indicator to update or create a given notification.
     * @param type (mandatory) specification of the the type notification is represented .
     */
    public CallNotification(int id, boolean updateNotification, StatusNotificationID type) {
        // Each constructor mirrors one Notification constructor and adds the update flag as the
        // second argument. The flag is stored after the superclass call returns.
        super(id, type);
        // This class has no equals override, so the flag plays no part in any equality check
        // defined above it.
        mUpdateNotification = updateNotification;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param updateNotification (mandatory) indicator to update or create a given notification.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     */
    public CallNotification(int id, boolean updateNotification, StatusNotificationID type, int refId) {
        super(id, type, refId);
        mUpdateNotification = updateNotification;
    }

    /**
     * Constructor to gather basic notification information, without icon.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param updateNotification (mandatory) indicator to update or create a given notification.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param text (mandatory) content string of the notification.
     * @param intent (mandatory) a resolved action to be performed.
     */
    public CallNotification(int id, boolean updateNotification, StatusNotificationID type, String text, Intent intent) {
        super(id, type, text, intent);
        mUpdateNotification = updateNotification;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param updateNotification (mandatory) indicator to update or create a given notification.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param title (mandatory) title or subject of the notification.
     */
    public CallNotification(int id, boolean updateNotification, StatusNotificationID type, int refId, String title) {
        super(id, type, refId, title);
        mUpdateNotification = updateNotification;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param updateNotification (mandatory) indicator to update or create a given notification.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     */
    public CallNotification(int id, boolean updateNotification, StatusNotificationID type, int refId, String title,
            String text) {
        super(id, type, refId, title, text);
        mUpdateNotification = updateNotification;
    }

    /**
     * Constructor to gather extended notification information, without the subtext.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param updateNotification (mandatory) indicator to update or create a given notification.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param ticker (mandatory) ticker string of the notification.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     * @param number (mandatory) notification count.
     * @param intent (mandatory) a resolved action to be performed.
     * @param progress (mandatory) the progress of the task to perform.
     */
    public CallNotification(int id, boolean updateNotification, StatusNotificationID type, int refId, String ticker,
            String title, String text, int number, Intent intent, int progress) {
        // Without subtext. The flag is the only field added on top of the superclass call.
        super(id, type, refId, ticker, title, text, number, intent, progress);
        mUpdateNotification = updateNotification;
    }

    /**
     * Constructor to gather extended notification information, without the progress.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param updateNotification (mandatory) indicator to update or create a given notification.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param ticker (mandatory) ticker string of the notification.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     * @param intent (mandatory) a resolved action to be performed.
     */
    public CallNotification(int id, boolean updateNotification, StatusNotificationID type, int refId, String ticker,
            String title, String text, Intent intent) {
        // Without number and progress. The argument order matches the superclass, apart from the
        // inserted flag.
        super(id, type, refId, ticker, title, text, intent);
        mUpdateNotification = updateNotification;
    }

    /**
     * Constructor to gather better notification information, such as:<br>
     * <ul>
     * <li> Basic organization using ID reference.
     * <li> Different types of notifications for personalization.
     * <li> Special icon for each notification.
     * <li> Unique content intent for each notification type (used to handle events).
     * </ul>
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param updateNotification (mandatory) indicator to update or create a given notification.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param ticker (mandatory) ticker string of the notification.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     * @param subtext (optional) secondary content string of the notification.
     * @param number (mandatory) notification count.
     * @param intent (mandatory) a resolved action to be performed.
     * @param progress (mandatory) the progress of the task to perform.
     */
    public CallNotification(int id, boolean updateNotification, StatusNotificationID type, int refId, String ticker,
            String title, String text, String subtext, int number, Intent intent, int progress) {
        // Full form: every superclass field plus the flag.
        super(id, type, refId, ticker, title, text, subtext, number, intent, progress);
        mUpdateNotification = updateNotification;
    }

    /**
     * Function to get notification update type
     */
    public boolean isUpdateNotification() {
        // The flag is only stored here. Whether to create a new notification or update an existing
        // one is decided by the code that reads it.
        return mUpdateNotification;
    }

    /**
     * May be changed after construction, so a notification first built for creation can be reused
     * for an update.
     */
    public void setUpdateNotification(boolean mUpdateNotification) {
        this.mUpdateNotification = mUpdateNotification;
    }
}
