package com.dortatra.wcl.standin;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Gives every Robolectric test a fresh stand-in network (registered in
 * src/test/resources/META-INF/services).
 */
public class FreshNetwork implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Network.reset();
    }
}
