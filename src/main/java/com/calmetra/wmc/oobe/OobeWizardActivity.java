/*
 * Runs a paged first-use walkthrough: onCreate reads parallel text and image resource arrays into
 * lists, hands them to OobeWizardPagerAdapter and builds one bullet view per page. The ViewPager
 * reports back to this class as its page-change listener, and onPageSelected stores the new page
 * in mCurrentPage. The bullets, the skip button text and the bullet visibility checks in onResume
 * and onPageSelected all read that value. createBullets must run before updateBullets, because
 * updateBullets looks up bullets by page number. Leaving through the skip button records the
 * walkthrough as seen.
 */
package com.calmetra.wmc.oobe;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calmetra.wmc.ContentActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

public class OobeWizardActivity extends ContentActivity implements ViewPager.OnPageChangeListener {
    
    private static final String TAG = "OobeWizardActivity";
    /**
     * Number of pages on each side of the current one that the ViewPager keeps built.
     */
    private static final int OFF_SCREEN_PAGE_LIMIT = 2;
    /**
     * Last offset reported by onPageScrolled; stays -1 until the first scroll callback.
     */
    private float mLastPositionOffset = -1;
    private OobeWizardPagerAdapter mPagerAdapter;
    private ViewPager mOobeWizardViewPager;
    private LinearLayout mOobeWizardBullets;
    private int mCurrentPage;
    private Button mButtonSkip;
    /**
     * When false, the bullets stay visible on the last page as well.
     */
    private boolean displayFinalStartButtons = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unless the Configurations module reports this flag as enabled, the last-page bullet
        // hiding is turned off.
        if (!ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "display_final_start_buttons"))
            displayFinalStartButtons = false;

        setContentView(R.layout.oobe_wizard_activity);
        mOobeWizardViewPager = (ViewPager) findViewById(R.id.vp_oobe_wizard_content);
        mOobeWizardViewPager.setOnPageChangeListener(this);
        mOobeWizardBullets = (LinearLayout) findViewById(R.id.ll_oobe_wizard_bullets);
        mButtonSkip = (Button) findViewById(R.id.btn_skip);
        mButtonSkip.setOnClickListener(new View.OnClickListener()  {
           @Override
           public void onClick(View view) {
              finish();
           }
        });
        mButtonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Calling finish does not end this method, so the seen flag is still written.
                Preferences.putBoolean(OobeWizardActivity.this, "oobe_wizard_seen", true);
            }
        });

        mCurrentPage = 0;
        mOobeWizardViewPager.setCurrentItem(mCurrentPage);

        ArrayList<String> texts = new ArrayList<>();
        ArrayList<String> secondaryTexts = new ArrayList<>();
        ArrayList<String> checkBoxTexts = new ArrayList<>();
        ArrayList<Integer> backgroundImages = new ArrayList<>();
        ArrayList<Integer> images = new ArrayList<>();

        String[] oobeWizardTexts = getResources().getStringArray(R.array.oobe_wizard_texts);
        String[] oobeWizardSecondaryTexts = getResources().getStringArray(R.array.oobe_wizard_secondary_texts);

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.joyn_oobe_wizard_icon_array, tv, true);
        TypedArray oobeWizardImages = getResources().obtainTypedArray(tv.resourceId);
        TypedArray oobeWizardBackgroundImages = getResources().obtainTypedArray(R.array.oobe_wizard_background_images);

        // Add a new item for each ilustration for OOBE Wizard
        for (int i = 0; i < oobeWizardImages.length() && i < oobeWizardBackgroundImages.length(); i++) {
            // The loop bound comes only from the two typed arrays, so both string arrays need at
            // least that many entries or indexing throws; with 3 icons and 4 backgrounds, 3 pages
            // are built.
            texts.add(oobeWizardTexts[i]);
            secondaryTexts.add(oobeWizardSecondaryTexts[i]);

            // Get the image for the page
            images.add(oobeWizardImages.getResourceId(i, -1));

            // Add a new item for each background image for OOBE Wizard
            backgroundImages.add(oobeWizardBackgroundImages.getResourceId(i, -1));
        }

        // Construct the PagerAdapter
        mPagerAdapter = new OobeWizardPagerAdapter(this, images, backgroundImages, texts, secondaryTexts, checkBoxTexts);
        // The page count is now the size of images, which createBullets reads next.
        mOobeWizardViewPager.setAdapter(mPagerAdapter);

        // Set viewPager margin
        TypedValue typed = new TypedValue();
        getTheme().resolveAttribute(R.attr.oobeWizardPageMargin, typed, true);
        int pageMargin = typed.data;
        // typed.data holds a packed complex dimension, and complexToFloat unpacks only its number
        // without converting units, so a 16dp attribute yields a margin of 16 pixels.
        pageMargin = (int) TypedValue.complexToFloat(pageMargin);
        mOobeWizardViewPager.setPageMargin(pageMargin);
        mOobeWizardViewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
        
        // The order matters: updateBullets calls getChildAt for each page and needs the views that
        // createBullets inflates.
        createBullets();
        updateBullets();

        // The resource ids were already copied into the lists, so the typed arrays can be released
        // here.
        oobeWizardImages.recycle();
        oobeWizardBackgroundImages.recycle();

        // Marks the wizard as shown as soon as it opens, separately from the seen flag that the
        // skip button writes.
        Preferences.setWizardShown(WmcApplication.getContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the last-page bullet rule again, so on returning to the activity the bullets
        // match mCurrentPage.
        if (displayFinalStartButtons &&
                mCurrentPage == (mPagerAdapter.getCount() - 1))
            mOobeWizardBullets.setVisibility(View.GONE);
        else
            mOobeWizardBullets.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // DO NOTHING
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Uses mCurrentPage, which onPageSelected sets, rather than the scroll position, so the
        // text follows the selected page.
        updateSkipButtonText(mCurrentPage);

        mLastPositionOffset = positionOffset;
    }

    private void updateSkipButtonText(int position) {

        // If we are at last screen, show Start now... button
        if (position == mPagerAdapter.getCount() - 1) {
            mButtonSkip.setText(getText(R.string.oobe_wizard_start_now));
        } else {
            // Show Skip again
            mButtonSkip.setText(getText(R.string.oobe_wizard_skip));
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The stored page drives bullet selection, the bullet listeners and the skip text on the
        // next scroll callback.
        mCurrentPage = position;
        updateBullets();
        if (displayFinalStartButtons &&
                mCurrentPage == (mPagerAdapter.getCount() - 1))
            mOobeWizardBullets.setVisibility(View.GONE);
        else
            mOobeWizardBullets.setVisibility(View.VISIBLE);
    }

    /**
     * Create bullets for each page
     */
    private void createBullets() {
        // Clears earlier bullets so that repeated calls do not pile up extra children.
        mOobeWizardBullets.removeAllViewsInLayout();
        int numberOfPages = mPagerAdapter.getCount();

        for (int i = 0; i < numberOfPages; i++) {
            // Attaching to the root adds each bullet as the next child, so child i matches page i.
            getLayoutInflater().inflate(R.layout.oobe_wizard_bullet, mOobeWizardBullets, true);
        }
    }

    /**
     * Update bullets in order to set selected and create onClick listeners
     */
    private void updateBullets() {
        int numberOfPages = mPagerAdapter.getCount();
        for (int i = 0; i < numberOfPages; i++) {
            if (i == mCurrentPage) {
                View bullet = mOobeWizardBullets.getChildAt(i);
                bullet.setSelected(true);
                // The selected bullet has no listener, so tapping it does nothing.
                bullet.setOnClickListener(null);
            } else {
                View bullet = mOobeWizardBullets.getChildAt(i);
                bullet.setSelected(false);

                if (i > mCurrentPage) {
                    // Create onClick listener for pages after current page
                    bullet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads mCurrentPage at tap time and moves one page forward, not to
                            // the tapped page: from page 0, tapping bullet 3 lands on page 1.
                            mOobeWizardViewPager.setCurrentItem(mCurrentPage + 1, true);
                        }
                    });
                } else {
                    // Create onClick listener for pages before current page
                    bullet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap on an earlier bullet steps back one page.
                            mOobeWizardViewPager.setCurrentItem(mCurrentPage - 1, true);
                        }
                    });
                }
            }
        }
    }

}
