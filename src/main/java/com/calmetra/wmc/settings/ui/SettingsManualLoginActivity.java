/*
 * Hosts the manual login pages in a ViewPager with a black background and 15 dp gaps between
 * pages. Pages mark edits through setConfigChanged. onPause sends a configuration broadcast only
 * when that flag is set. onDataChange asks the adapter to refresh the pages.
 */
package com.calmetra.wmc.settings.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

public class SettingsManualLoginActivity extends FragmentActivity {

    public static final String TAG = "SettingsManualLogin";

    public static final String PREFS_NAME = "ManualLoginFile";

    private PagerAdapter mPageAdapter;

    private ViewPager mViewPager;

    /**
     * Not reset after the broadcast, so every later pause sends it again until set to false.
     */
    private boolean mConfigChanged = false;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_login_layout);

        // Init ViewPager
        mPageAdapter = new SettingsManualLoginPageAdapter(this, getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.settings_viewpager);
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.setBackgroundColor(Color.BLACK);
        // The float from the conversion is truncated to whole pixels.
        int pageMargin = (int) Utils.convertDpToPixel(this, 15);
        mViewPager.setPageMargin(pageMargin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Configuration changed: " + mConfigChanged);
        // Update configuration if it changed. If there is
        // at least one configuration change then send the broadcast
        if (mConfigChanged)
            sendBroadcast(IntentCreator.Config.setConfigAction(mConfigChanged));
        super.onPause();
    }

    /**
     * Refresh data.
     */
    public void onDataChange() {
        mPageAdapter.notifyDataSetChanged();
    }

    /**
     * Set mConfigChanged
     *
     * @param configChanged
     */
    public void setConfigChanged(boolean configChanged) {
        // The only way the flag changes; pages call this to decide whether onPause broadcasts.
        this.mConfigChanged = configChanged;
    }
}
