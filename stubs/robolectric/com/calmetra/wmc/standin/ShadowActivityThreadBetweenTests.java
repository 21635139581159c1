/*
 * Robolectric shadow of android.app.ActivityThread: as Robolectric's own, except that
 * currentApplication() keeps answering with the last application while Robolectric sets up the next
 * test. Robolectric clears its application, then runs the main looper before it sets the new one;
 * work that the last test's screens left there (a layout reads the application's line-break
 * settings) would otherwise fail there, in a process that on a phone still has its application.
 */
package com.calmetra.wmc.standin;

import android.app.ActivityThread;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowActivityThreadBetweenTests extends ShadowActivityThread {

    private static Application sLastApplication;

    @Implementation
    protected static Application currentApplication() {
        Object thread = RuntimeEnvironment.getActivityThread();
        if (thread == null) {
            return sLastApplication;
        }
        Application application = ((ActivityThread) thread).getApplication();
        if (application != null) {
            sLastApplication = application;
        }
        return application;
    }
}
