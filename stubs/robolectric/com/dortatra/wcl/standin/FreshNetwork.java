package com.dortatra.wcl.standin;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Gives every Robolectric test a fresh stand-in network (registered in
 * src/test/resources/META-INF/services). Robolectric makes it before its sandbox is ready, so it
 * must not be instrumented.
 */
@DoNotInstrument
public class FreshNetwork implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Network.reset();
    }
}
