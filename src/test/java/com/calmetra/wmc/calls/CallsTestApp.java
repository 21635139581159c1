package com.calmetra.wmc.calls;

import com.calmetra.wmc.WmcApplication;

/**
 * The app for the calls tests. Robolectric keeps static fields from one test to the next, so the app's singletons
 * are dropped before the app starts: each test's app subscribes afresh to that test's stand-in network.
 */
public class CallsTestApp extends WmcApplication {

    /** App singletons that hold stand-in subscriptions or a previous test's calls; each test starts them afresh. */
    private static final String[] SINGLETONS = {"calls.CallsManager", "calls.CallsQueueManager", "control.ControlManager",
            "capabilities.CapabilitiesManager", "contacts.ContactManager", "contentshare.ContentShareManager", "chats.ChatManager",
            "filetransfer.FileTransferManager", "blacklist.BlackListManager", "myprofile.MyProfileManager", "calls.ui.CustomNotificationManager"};

    private static void freshSingletons() {
        for (String name : SINGLETONS) {
            try {
                for (java.lang.reflect.Field f : Class.forName("com.calmetra.wmc." + name).getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void onCreate() {
        freshSingletons();
        com.dortatra.wcl.standin.ShadowCallQueueAPI.reset();
        super.onCreate();
    }
}
