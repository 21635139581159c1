package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.calmetra.wmc.models.DigestPasswordModel;
import com.calmetra.wmc.service.ContentService;
import com.calmetra.wmc.service.manager.ContentManager;
import com.calmetra.wmc.standin.LoginStandInServer;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.AppInputInterface;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.UserAgentDefines;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JoynServiceDigestTest {

    /** The content service the test ran. */
    private ServiceController<ContentService> mContentService;

    /** Stops the content service once its tasks are done, so none of its threads outlive the test. */
    @After
    public void stopContentService() throws InterruptedException {
        if (mContentService == null) return;
        Map<?, ?> tasks = ReflectionHelpers.getField(mContentService.get(), "tasks");
        for (int i = 0; i < 1500 && !tasks.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        mContentService.destroy();
    }

    /** SIP digest: the client's challenge goes to the sign-in service, which answers the RFC 2617 response. */
    @Test
    public void digestOfARegisterChallengeComesFromTheService() throws Exception {
        LoginStandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(JoynService.class).create();
        // As after a sign-in.
        Preferences.setLastPCClientLoginUsername(LoginStandInServer.USER);
        Preferences.setLastPCClientLoginPwd(LoginStandInServer.PASSWORD);
        final Bundle[] answer = new Bundle[1];
        ContentManager.getInstance().register(new ContentManager.Callback() {
            @Override
            public void onContentTaskRunning(Bundle bundle) {
            }

            @Override
            public void onContentTaskResults(Bundle bundle) {
                if (bundle.getInt("com.vodafone.onm.service.TASK.TYPE") == 11) {
                    answer[0] = bundle;
                }
            }

            @Override
            public void onContentTasksServiceStopped() {
            }
        });
        AppInputInterface.CalculateDigestCallback callback = ReflectionHelpers.callConstructor(
                AppInputInterface.CalculateDigestCallback.class, ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, 0L));

        new JoynService.AppInput().calculateDigest(callback, new URI("sip:business.local"),
                LoginStandInServer.sipIdentity(LoginStandInServer.USER), "nonce-1", "00000001", "cnonce-1", "auth",
                "business.local", UserAgentDefines.UASIPMethodId.UA_SIP_REGISTER_METHOD);
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !ContentService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull(service);
        mContentService = Robolectric.buildService(ContentService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertNotNull(answer[0]);
        DigestPasswordModel digest = answer[0].getParcelable("com.vodafone.onm.service.RESULT");
        assertEquals(LoginStandInServer.digest(LoginStandInServer.USER, LoginStandInServer.SIP_PASSWORD, "business.local",
                "REGISTER", "sip:business.local", "nonce-1", "00000001", "cnonce-1", "auth"), digest.getDigest());
    }
}
