package com.calmetra.wmc.notifications;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.WmcApplication;

import pt.vodafone.ephoneonenet.R;

/**
 * Notification class used for chat (group) notifications.
 *
 * @see Notification
 */

public class GroupChatNotification extends Notification {

    // The group chat info
    protected GroupChatInfo mGcInfo;
    // The group chat uri
    protected URI mGcURI;

    /**
     * Constructor to gather basic notification information, without icon and content intent.
     *
     * @param gcInfo
     * @param gcURI (mandatory) the group chat uri.
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     */
    public GroupChatNotification(GroupChatInfo gcInfo, URI gcURI, URI peer, int id, StatusNotificationID type) {
        // Each constructor mirrors a Notification constructor with group info, group URI and peer
        // placed first. The group URI and info are stored after the superclass call, and either
        // may be null.
        super(id, type);
        mGcURI = gcURI;
        mGcInfo = gcInfo;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param gcInfo
     * @param gcURI (mandatory) the group chat uri.
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     */
    public GroupChatNotification(GroupChatInfo gcInfo, URI gcURI, URI peer, int id, StatusNotificationID type,
            int refId) {
        super(id, type, refId);
        mGcURI = gcURI;
        mGcInfo = gcInfo;
    }

    /**
     * Constructor to gather basic notification information, without icon.
     *
     * @param gcInfo
     * @param gcURI (mandatory) the group chat uri.
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param text (mandatory) content string of the notification.
     * @param intent (mandatory) a resolved action to be performed.
     */
    public GroupChatNotification(GroupChatInfo gcInfo, URI gcURI, URI peer, int id, StatusNotificationID type,
            String text, Intent intent) {
        super(id, type, text, intent);
        mGcURI = gcURI;
        mGcInfo = gcInfo;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param gcInfo
     * @param gcURI (mandatory) the group chat uri.
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param title (mandatory) title or subject of the notification.
     */
    public GroupChatNotification(GroupChatInfo gcInfo, URI gcURI, URI peer, int id, StatusNotificationID type,
            int refId, String title) {
        super(id, type, refId, title);
        mGcURI = gcURI;
        mGcInfo = gcInfo;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param gcInfo
     * @param gcURI (mandatory) the group chat uri.
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     */
    public GroupChatNotification(GroupChatInfo gcInfo, URI gcURI, URI peer, int id, StatusNotificationID type,
            int refId, String title, String text) {
        super(id, type, refId, title, text);
        mGcURI = gcURI;
        mGcInfo = gcInfo;
    }

    /**
     * Constructor to gather extended notification information, without the subtext.
     *
     * @param gcInfo
     * @param gcURI (mandatory) the group chat uri.
     * @param peer (mandatory) the contact uri of the user.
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
    public GroupChatNotification(GroupChatInfo gcInfo, URI gcURI, URI peer, int id, StatusNotificationID type,
            int refId, String ticker, String title, String text, int number, Intent intent, int progress) {
        // Without subtext. The group arguments come first, then the superclass arguments in their
        // usual order.
        super(id, type, refId, ticker, title, text, number, intent, progress);
        mGcURI = gcURI;
        mGcInfo = gcInfo;

    }

    /**
     * Constructor to gather extended notification information, without the progress.
     *
     * @param gcInfo
     * @param gcURI (mandatory) the group chat uri.
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param ticker (mandatory) ticker string of the notification.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     * @param intent (mandatory) a resolved action to be performed.
     */
    public GroupChatNotification(GroupChatInfo gcInfo, URI gcURI, URI peer, int id, StatusNotificationID type,
            int refId, String ticker, String title, String text, Intent intent) {
        super(id, type, refId, ticker, title, text, intent);
        mGcURI = gcURI;
        mGcInfo = gcInfo;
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
     * @param gcInfo
     * @param gcURI (mandatory) the group chat uri.
     * @param peer (mandatory) the contact uri of the user.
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
    public GroupChatNotification(GroupChatInfo gcInfo, URI gcURI, URI peer, int id, StatusNotificationID type,
            int refId, String ticker, String title, String text, String subtext, int number, Intent intent,
            int progress) {
        super(id, type, refId, ticker, title, text, subtext, number, intent, progress);
        mGcURI = gcURI;
        mGcInfo = gcInfo;
    }

    @Override
    public CharSequence getClusteredString() {

        // Falls back to a fixed string resource when there is no group info or its subject is null
        // or empty. This needs the application context to be available.
        String gcSubject = WmcApplication.getContext().getString(R.string.recent_start_group_chat);
        if (mGcInfo != null && !TextUtils.isEmpty(mGcInfo.getSubject())) {
            gcSubject = mGcInfo.getSubject();
        }

        // Subject and text are joined by a single space. Example: subject "Team" and text "hi"
        // give "Team hi" with the first 4 characters bold.
        String mString = gcSubject + " " + getText();
        SpannableString mSpannableString = new SpannableString(mString);
        // gcSubject is never null here: it is either the resource string or a non-empty subject.
        mSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, gcSubject.length(), 0);

        return TextUtils.concat(mSpannableString);
    }

    /**
     * Equal only when the unique IDs match, both group URIs are null or both are non-null and match
     * by URIUtils.compare, and the types match. Group info and text are ignored.
     */
    @Override
    public boolean equals(Object o) {

        // A ChatNotification with the same ID and type is never equal to a group one, since it
        // fails this check.
        if (o instanceof GroupChatNotification) {
            GroupChatNotification notification = (GroupChatNotification) o;
            return mUniqueID == notification.getUniqueID()
                    && (mGcURI == null ? notification.getGcURI() == null
                            : notification.getGcURI() != null && URIUtils.compare(mGcURI, notification.getGcURI()))
                    && this.getStatusNotificationID().ordinal() == notification.getStatusNotificationID().ordinal();
        }
        return false;

    }

    /**
     * Function to get the group chat uri.
     */
    public URI getGcURI() {
        // Null when built without a group URI.
        return mGcURI;
    }

}
