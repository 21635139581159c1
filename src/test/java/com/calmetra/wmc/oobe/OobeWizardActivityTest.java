package com.calmetra.wmc.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calmetra.wmc.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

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

    /** Swiping to the last page, where the start buttons are, hides the bullets; back one page shows them again. */
    @Test
    public void bulletsHideOnTheLastPageReachedBySwiping() {
        OobeWizardActivity wizard = Robolectric.buildActivity(OobeWizardActivity.class).setup().get();
        ViewPager pages = wizard.findViewById(R.id.vp_oobe_wizard_content);
        View bullets = wizard.findViewById(R.id.ll_oobe_wizard_bullets);

        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        assertEquals(View.GONE, bullets.getVisibility());
        pages.setCurrentItem(pages.getAdapter().getCount() - 2);
        assertEquals(View.VISIBLE, bullets.getVisibility());
    }

    /** A page text that ends with an icon reference: the page is built with the icon in its text. */
    @Test
    public void pageTextEndingWithAnIconShowsTheIcon() {
        OobeWizardActivity wizard = Robolectric.buildActivity(OobeWizardActivity.class).setup().get();
        OobeWizardPagerAdapter adapter = new OobeWizardPagerAdapter(wizard, new ArrayList<>(Arrays.asList(R.drawable.ph_icon)),
                new ArrayList<>(Arrays.asList(R.drawable.ph_panel)), new ArrayList<>(Arrays.asList("Tap R.drawable.ph_icon")),
                new ArrayList<>(Arrays.asList("")), new ArrayList<String>());

        View page = (View) adapter.instantiateItem(new FrameLayout(wizard), 0);
        TextView text = page.findViewById(R.id.tv_oobe_wizard);
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
    }
}
