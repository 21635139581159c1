package com.calmetra.wmc.notifications;

import java.util.ArrayList;

/**
 * Ordered list of the notifications merged into one tray entry, oldest first.
 */
public class ClusteredNotificationList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;
}
