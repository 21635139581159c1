package com.dortatra.wcl.standin;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Gives every Robolectric test a fresh stand-in network (registered in
 * src/test/resources/META-INF/services). Robolectric makes it before its sandbox is ready, so it
 * must not be instrumented.
 */
@DoNotInstrument
public class FreshNetwork implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        awaitAppWorkers();
        Network.reset();
        // the registration listeners that the last test's screens and managers left with the app's control go with them
        Object control = ReflectionHelpers.getStaticField(com.calmetra.wmc.control.ControlManager.class, "sInstance");
        if (control != null) {
            ((java.util.List<?>) ReflectionHelpers.getField(control, "mSessionListeners")).clear();
        }
    }

    /**
     * The app's worker pools (image loading, async tasks) run on in real time after a test: what the
     * last test left them finishes here, while its application is still set, since Robolectric
     * clears it right after this call and a worker reaching for it then would fail.
     */
    private static void awaitAppWorkers() {
        long end = System.currentTimeMillis() + 5000;
        try {
            ThreadPoolExecutor[] pools = {
                    (ThreadPoolExecutor) com.calmetra.wmc.storage.cache.AsyncTask.DUAL_THREAD_EXECUTOR,
                    (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR};
            for (ThreadPoolExecutor pool : pools) {
                while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
