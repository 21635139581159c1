/*
 * Lazily creates one shared CustomNotificationManagerImpl and hands it out through the
 * ICustomNotificationManager interface.
 */
package com.calmetra.wmc.calls.ui;

public class CustomNotificationManager {
    private static CustomNotificationManagerImpl sInstante;

    public static ICustomNotificationManager getInstante() {
        if (sInstante == null) {
            sInstante = new CustomNotificationManagerImpl();
        }

        return sInstante;
    }
}
