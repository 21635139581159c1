package com.calmetra.wmc.help;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pt.vodafone.ephoneonenet.R;

import static org.robolectric.Shadows.shadowOf;

/** Help overlay: the Recent tab's help action lays its tips over the screen, and a tap anywhere takes it away. */
@RunWith(RobolectricTestRunner.class)
public class HelpOverlayTest {

    /** The capabilities manager this test started subscribes only once: later tests start their own on their network. */
    @After
    public void dropCapabilitiesManager() {
        ReflectionHelpers.setStaticField(com.calmetra.wmc.capabilities.CapabilitiesManager.class, "sInstance", null);
    }

    private static View action(View v, int drawable) {
        if (v.getTag() instanceof IAction && ((IAction) v.getTag()).getDrawable() == drawable && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = action(((ViewGroup) v).getChildAt(i), drawable);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void helpActionShowsTheTipsAndATapDismissesThem() {
        ControlManager.getInstance().initialize();
        Network.settle();
        ActivityController<TabNavActivity> screen = Robolectric.buildActivity(TabNavActivity.class,
                IntentCreator.Base.createRecentTabIntent(RuntimeEnvironment.getApplication())).setup();
        TabNavActivity home = screen.get();
        Network.settle();

        View help = action(home.getWindow().getDecorView(), AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp));
        assertNotNull("the Recent tab offers help", help);
        help.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay instanceof HelpDialog);
        assertTrue(overlay.isShowing());
        View layout = overlay.findViewById(R.id.rl_help_layout);
        assertTrue(shows(layout, home.getString(R.string.help_options_bar)));

        layout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlay.isShowing());

        // asked again, the help is laid out afresh
        help.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(overlay, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        screen.pause().stop().destroy();
        Network.settle();
    }
}
