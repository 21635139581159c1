package com.calmetra.wmc.notifications;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Common data for a status bar notification. Two instances are equal when they share the unique ID
 * and the type, and every other field is ignored. Subclasses supply the clustered summary text.
 */
public abstract class BaseNotification {

    // Variables
    protected StatusNotificationID mType;
    protected int mUniqueID;
    protected int mSmallIconID;
    protected String title;
    protected String text;
    protected String subtext;
    protected int number;
    protected Intent intent;
    protected String mTicker;
    protected Bitmap mBigIcon;

    protected Bitmap mBigPicureStyle;

    // The progress of the task to perform.
    protected int progress;

    /**
     * The time stamp of generating the notification.
     */
    protected long timeStamp;

    /**
     * Declared Status Notification IDs.
     */
    public enum StatusNotificationID {
        /**
         * The trailing numbers are the ordinals. Adding a value anywhere but the end shifts the
         * ordinals of every value after it.
         */
        NOTIFICATION_REGISTER_ID, // 0
        NOTIFICATION_CALL_ID, // 1
        NOTIFICATION_CS_CALL_ID, // 2
        NOTIFICATION_LOCATION, // 3
        NOTIFICATION_IM, // 4
        NOTIFICATION_UNDELIVERED_MESSAGES, //5
        NOTIFICATION_FT // 6
    }

    /**
     * Constructor to gather basic notification information, without icon and content intent.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     */
    public BaseNotification(int id, StatusNotificationID type) {
        // -1 marks the icon, number and progress as unset, and the strings and intent are null.
        this(id, type, -1, null, null, null, -1, null, -1);
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     */
    public BaseNotification(int id, StatusNotificationID type, int refId) {
        this(id, type, refId, null, null, null, -1, null, -1);
    }

    /**
     * Constructor to gather basic notification information, without icon.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param text (mandatory) content string of the notification.
     * @param intent (mandatory) a resolved action to be performed.
     */
    public BaseNotification(int id, StatusNotificationID type, String text, Intent intent) {
        this(id, type, -1, null, null, text, -1, intent, -1);
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param title (mandatory) title or subject of the notification.
     */
    public BaseNotification(int id, StatusNotificationID type, int refId, String title) {
        this(id, type, refId, null, title, null, -1, null, -1);
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     */
    public BaseNotification(int id, StatusNotificationID type, int refId, String title, String text) {
        this(id, type, refId, null, title, text, -1, null, -1);
    }

    /**
     * Constructor to gather extended notification information, without the subtext.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param ticker (mandatory) ticker string of the notification.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     * @param number (mandatory) notification count.
     * @param intent (mandatory) a resolved action to be performed.
     * @param progress (mandatory) the progress of the task to perform.
     */
    public BaseNotification(int id, StatusNotificationID type, int refId, String ticker, String title, String text,
            int number, Intent intent, int progress) {
        // Only the subtext is defaulted here, to null.
        this(id, type, refId, ticker, title, text, null, number, intent, progress);
    }

    /**
     * Constructor to gather extended notification information, without the progress.
     *
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param ticker (mandatory) ticker string of the notification.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     * @param intent (mandatory) a resolved action to be performed.
     */
    public BaseNotification(int id, StatusNotificationID type, int refId, String ticker, String title, String text,
            Intent intent) {
        // Unlike the shorter forms, this one sets the count to 0 rather than -1. Progress stays
        // -1.
        this(id, type, refId, ticker, title, text, null, 0, intent, -1);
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
    public BaseNotification(int id, StatusNotificationID type, int refId, String ticker, String title, String text,
            String subtext, int number, Intent intent, int progress) {
        // Every other constructor ends here, so each instance gets its timestamp from this one
        // place.
        mUniqueID = id;
        mType = type;
        mSmallIconID = refId;
        mTicker = ticker;
        this.title = title;
        this.text = text;
        this.subtext = subtext;
        this.number = number;
        this.intent = intent;
        this.progress = progress;
        // Wall-clock milliseconds at construction time. setTimeStamp can replace it later.
        timeStamp = System.currentTimeMillis();
    }

    /**
     * Function to get notification unique ID
     */
    public int getUniqueID() {
        return mUniqueID;
    }

    /**
     * Changing the ID or the type changes which notifications this one equals.
     */
    public void setUniqueID(int id) {
        mUniqueID = id;
    }

    /**
     * Function to get notification type
     */
    public StatusNotificationID getStatusNotificationID() {
        return mType;
    }

    public void setStatusNotificationID(StatusNotificationID type) {
        mType = type;
    }

    /**
     * Function to get notification reference id, which must be provided on the application resources.
     */
    public int getSmallIcon() {
        // -1 when the constructor used took no icon.
        return mSmallIconID;
    }

    public void setSmallIcon(int refId) {
        this.mSmallIconID = refId;
    }

    /**
     * Function to get notification title.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Function to get notification count.
     */
    public int getNumber() {
        // -1 or 0 by default, depending on the constructor used.
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Function to get notification content intent.
     */
    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Function to get notification content progress.
     */
    public int getProgress() {
        // -1 when the constructor used took no progress.
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Function to get the time stamp of generating the notification.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSubtext() {
        return subtext;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
    }

    public String getTicker() {
        return mTicker;
    }

    public void setTicker(String mTicker) {
        this.mTicker = mTicker;
    }

    public Bitmap getBigIcon() {
        return mBigIcon;
    }

    public void setBigIcon(Bitmap mBigIcon) {
        this.mBigIcon = mBigIcon;
    }

    public Bitmap getBigPicureStyle() {
        return mBigPicureStyle;
    }

    public void setBigPicureStyle(Bitmap bigpicurestyle) {
        this.mBigPicureStyle = bigpicurestyle;
    }

    /**
     * Each subclass builds its own summary text for clustering.
     */
    public abstract CharSequence getClusteredString();

    /**
     * Matches on unique ID and type only; title, text, intent and the rest do not matter. Both
     * types must be non-null, since ordinal() is called on each.
     */
    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof and returns false.
        if (o instanceof BaseNotification) {
            BaseNotification notification = (BaseNotification) o;
            // For two values of the same enum, equal ordinals mean the same constant. For example,
            // NOTIFICATION_IM is 4 on both sides.
            return mUniqueID == notification.getUniqueID()
                    && (this.getStatusNotificationID().ordinal() == notification.getStatusNotificationID().ordinal());
        }
        return false;

    }

    /**
     * Built from the unique ID and type only, in step with equals.
     */
    @Override
    public int hashCode() {
        return 31 * mUniqueID + (mType == null ? 0 : mType.ordinal());
    }
}
