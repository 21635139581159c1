package com.calmetra.wmc.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningActivityTest {

    /** Provisioning prompts: native asks for the phone number, the user types it, and it goes back to native. */
    @Test
    public void askedPhoneNumberGoesBackToTheClient() throws Exception {
        clientAsksForTheNumber();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent prompt = shadowOf(splash).getNextStartedActivity();
        assertEquals(ProvisioningActivity.class.getName(), prompt.getComponent().getClassName());

        ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class, prompt).setup().get();
        ((EditText) activity.findViewById(R.id.et_number)).setText("912345678");
        activity.findViewById(R.id.bt_send_msisdn).performClick();
        confirm("Verifying provisioning", activity.getString(R.string.dialog_yes));
        Network.settle();

        assertEquals(Collections.singletonList("MSISDN 912345678"), Network.userAnswers());
        assertEquals(Session.SessionState.REG_STATE_REGISTERED, SessionAPI.getSessionState());
        assertNull(JoynService.UserInput.getMSISDNCallback());
    }

    /** The client starts and native asks for the phone number. */
    public static void clientAsksForTheNumber() {
        Robolectric.buildService(JoynService.class).create();
        // the client starts afresh (an earlier test's ControlManager is kept in a static)
        ReflectionHelpers.setStaticField(ControlManager.class, "sInstance", null);
        ControlManager.getInstance().initialize();
        Network.settle();

        Network.askUser(Network.Prompt.MSISDN);
        Network.settle();
    }

    /** The phone number was sent and native asks for the password: the provisioning screen, on its password page. */
    private static ProvisioningActivity askedPassword() throws Exception {
        clientAsksForTheNumber();
        ActivityController<ProvisioningActivity> controller = Robolectric.buildActivity(ProvisioningActivity.class,
                IntentCreator.Provisioning.openProvisioningMsisdn(RuntimeEnvironment.getApplication(), false)).setup();
        ProvisioningActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_number)).setText("912345678");
        activity.findViewById(R.id.bt_send_msisdn).performClick();
        confirm("Verifying provisioning", activity.getString(R.string.dialog_yes));
        Network.settle();

        Network.askUser(Network.Prompt.OTP);
        Network.settle();
        controller.newIntent(IntentCreator.Provisioning.openProvisioningOtp(RuntimeEnvironment.getApplication()));
        return activity;
    }

    /** Password page: the password is sent once; a second tap on Send, with nothing left to answer, leaves the screen as it is. */
    @Test
    public void passwordSentTwiceGoesOnce() throws Exception {
        ProvisioningActivity activity = askedPassword();
        ((EditText) activity.findViewById(R.id.et_number)).setText("secret1");
        activity.findViewById(R.id.bt_send_msisdn).performClick();
        activity.findViewById(R.id.bt_send_msisdn).performClick();
        Network.settle();
        assertEquals(Arrays.asList("MSISDN 912345678", "OTP secret1"), Network.userAnswers());
    }

    /** Password page: Send with an empty password, then back: the password request is declined and the screen closes. */
    @Test
    public void backAfterAnEmptyPasswordDeclinesIt() throws Exception {
        ProvisioningActivity activity = askedPassword();
        ((EditText) activity.findViewById(R.id.et_number)).setText("");
        activity.findViewById(R.id.bt_send_msisdn).performClick();
        activity.findViewById(R.id.ab_actionbar).findViewById(R.id.ll_back_action).performClick();
        Network.settle();
        assertEquals(Arrays.asList("MSISDN 912345678", "OTP declined"), Network.userAnswers());
        assertTrue(activity.isFinishing());
    }

    /** Taps the button with that text of a queued app dialog. */
    private static void confirm(String dialogId, String text) throws Exception {
        List<?> queue = ReflectionHelpers.getStaticField(DialogManager.class, "mPriorityQueue");
        for (Object o : queue) {
            CustomDialogFragment d = (CustomDialogFragment) o;
            if (!dialogId.equals(d.getDialogParams().getDialogId())) continue;
            for (CustomDialogMenuButton button : d.getDialogParams().getButtons()) {
                if (text.equals(button.getText())) {
                    button.getAction().onSelection(d);
                    return;
                }
            }
        }
        throw new AssertionError("no dialog " + dialogId + " with " + text);
    }
}
