package com.calmetra.wmc.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.calmetra.wmc.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class OobeWizardActivityTest {

    /** OOBE wizard: one page per text, it is marked seen (not offered again) and Skip closes it. */
    @Test
    public void wizardShowsItsPagesAndSkipMarksItSeen() {
        OobeWizardActivity wizard = Robolectric.buildActivity(OobeWizardActivity.class).setup().get();

        ViewPager pages = wizard.findViewById(R.id.vp_oobe_wizard_content);
        assertEquals(wizard.getResources().getStringArray(R.array.oobe_wizard_texts).length, pages.getAdapter().getCount());

        wizard.findViewById(R.id.btn_skip).performClick();

        assertTrue(wizard.isFinishing());
        assertTrue(Preferences.hasWizardBeenShown(wizard));
    }
}
