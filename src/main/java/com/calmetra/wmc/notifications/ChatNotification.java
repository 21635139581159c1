package com.calmetra.wmc.notifications;

import android.content.Intent;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;

/**
 * Notification class used for chat (1 to 1) notifications.
 *
 * @see Notification
 */

public class ChatNotification extends Notification {

    // The contact uri of the user
    protected URI mPeer;

    /**
     * Constructor to gather basic notification information, without icon and content intent.
     *
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     */
    public ChatNotification(URI peer, int id, StatusNotificationID type) {
        // Each constructor mirrors a Notification constructor with the peer URI placed first. The
        // peer is stored after the superclass call and may be null.
        super(id, type);
        mPeer = peer;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     */
    public ChatNotification(URI peer, int id, StatusNotificationID type, int refId) {
        super(id, type, refId);
        mPeer = peer;
    }

    /**
     * Constructor to gather basic notification information, without icon.
     *
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param text (mandatory) content string of the notification.
     * @param intent (mandatory) a resolved action to be performed.
     */
    public ChatNotification(URI peer, int id, StatusNotificationID type, String text, Intent intent) {
        super(id, type, text, intent);
        mPeer = peer;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param title (mandatory) title or subject of the notification.
     */
    public ChatNotification(URI peer, int id, StatusNotificationID type, int refId, String title) {
        super(id, type, refId, title);
        mPeer = peer;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     */
    public ChatNotification(URI peer, int id, StatusNotificationID type, int refId, String title, String text) {
        super(id, type, refId, title, text);
        mPeer = peer;
    }

    /**
     * Constructor to gather extended notification information, without the subtext.
     *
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
    public ChatNotification(URI peer, int id, StatusNotificationID type, int refId, String ticker, String title,
            String text, int number, Intent intent, int progress) {
        // Without subtext. The peer comes first, then the superclass arguments in their usual
        // order.
        super(id, type, refId, ticker, title, text, number, intent, progress);
        mPeer = peer;
    }

    /**
     * Constructor to gather extended notification information, without the progress.
     *
     * @param peer (mandatory) the contact uri of the user.
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param ticker (mandatory) ticker string of the notification.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     * @param intent (mandatory) a resolved action to be performed.
     */
    public ChatNotification(URI peer, int id, StatusNotificationID type, int refId, String ticker, String title,
            String text, Intent intent) {
        super(id, type, refId, ticker, title, text, intent);
        mPeer = peer;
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
    public ChatNotification(URI peer, int id, StatusNotificationID type, int refId, String ticker, String title,
            String text, String subtext, int number, Intent intent, int progress) {
        super(id, type, refId, ticker, title, text, subtext, number, intent, progress);
        mPeer = peer;
    }

    /**
     * Equal only when the unique IDs match, both peers are non-null and match by URIUtils.compare,
     * and the types match. A null peer therefore makes an instance unequal even to itself.
     */
    @Override
    public boolean equals(Object o) {
        // Subclasses such as FileTransferNotification pass this check too, and their extra fields
        // are not compared.
        if (o instanceof ChatNotification) {
            ChatNotification notification = (ChatNotification) o;
            return mUniqueID == notification.getUniqueID()
                    && mPeer != null
                    && notification.getPeer() != null
                    && URIUtils.compare(mPeer, notification.getPeer())
                    && this.getStatusNotificationID().ordinal() == notification.getStatusNotificationID().ordinal();
        }
        return false;

    }

    /**
     * Function to get the contact uri of the user.
     */
    public URI getPeer() {
        // Null when the notification was built without a peer.
        return mPeer;
    }

}
