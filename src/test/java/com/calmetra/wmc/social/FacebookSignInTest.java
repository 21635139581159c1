package com.calmetra.wmc.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.list.ui.ContactPickerActivity;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.calmetra.wmc.utils.IntentCreator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import pt.vodafone.ephoneonenet.R;

/**
 * Facebook friends (invite screen): with no Facebook session the page asks to sign in; the sign-in
 * the tap starts is refused here (no Facebook service), and the page goes on asking, its list hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    /** The capabilities manager this test started subscribes only once: later tests start their own on their network. */
    @After
    public void dropCapabilitiesManager() {
        ReflectionHelpers.setStaticField(com.calmetra.wmc.capabilities.CapabilitiesManager.class, "sInstance", null);
    }

    @Test
    public void refusedSignInLeavesTheFriendsPageAskingToSignIn() {
        ContactsProviderStandIn.install();
        ContactManager.invalidateInstance();
        ActivityController<ContactPickerActivity> screen = Robolectric.buildActivity(ContactPickerActivity.class,
                IntentCreator.Social.inviteFbFriends(RuntimeEnvironment.getApplication())).setup();
        Activity picker = screen.get();
        shadowOf(Looper.getMainLooper()).idle();

        View container = picker.findViewById(R.id.no_contacts_container);
        TextView message = picker.findViewById(R.id.tv_no_contacts_message);
        String signIn = picker.getString(R.string.social_no_active_session);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(signIn, message.getText().toString());

        container.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(signIn, message.getText().toString());
        assertEquals(View.GONE, picker.findViewById(R.id.lv_contacts_list).getVisibility());
        assertTrue("the page still offers the sign-in", container.hasOnClickListeners());
        screen.pause().stop().destroy();
    }
}
