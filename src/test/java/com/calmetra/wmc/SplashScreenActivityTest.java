package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calmetra.wmc.login.OnetNetLoginActivity;
import com.calmetra.wmc.modules.Module;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.provisioning.ProvisioningActivityTest;
import com.calmetra.wmc.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /** Startup: the launcher (with the application's modules loaded) hands over to the login screen. */
    @Test
    public void splashOpensTheLoginScreen() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OnetNetLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A later start without a login screen, while the client asks for the phone number: only the number prompt opens. */
    @Test
    public void pendingNumberPromptOpensOnlyTheProvisioningScreen() {
        Module login = null;
        for (Module module : ModuleManager.getInstance().getModules()) {
            if ("Login".equals(module.getName())) {
                login = module;
            }
        }
        login.addArgument("display_login_screen", "false");
        try {
            ProvisioningActivityTest.clientAsksForTheNumber();
            Preferences.setSplashScreenShown(RuntimeEnvironment.getApplication());

            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(ProvisioningActivity.class.getName(), next.getComponent().getClassName());
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            JoynService.UserInput.resetMSISDNCallback();
            login.addArgument("display_login_screen", "true");
        }
    }
}
