/*
 * Supplies the two tabs of the manual login settings screen: position 0 is the login fragment,
 * which gets the host activity's intent extras as its arguments, and position 1 is the services
 * fragment. Tab titles are read from string resources once, when the adapter is built, and are
 * indexed by the same positions.
 */
package com.calmetra.wmc.settings.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calmetra.wmc.BaseFragment;

import pt.vodafone.ephoneonenet.R;

/**
 * Settings manual login page adapter
 * 
 */
class SettingsManualLoginPageAdapter extends FragmentStatePagerAdapter {

    private static final int NUM_PAGES = 2;

    private SettingsManualLoginActivity settingsManualLogin;

    private String[] pageTitles;

    public SettingsManualLoginPageAdapter(SettingsManualLoginActivity settingsManualLogin, FragmentManager fm) {
        super(fm);
        this.settingsManualLogin = settingsManualLogin;
        // Index i holds the title for the page that getItem returns at position i.
        pageTitles = new String[NUM_PAGES];
        pageTitles[0] = settingsManualLogin.getString(R.string.setting_external_configuration);
        pageTitles[1] = settingsManualLogin.getString(R.string.setting_external_services);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                SettingsManualLoginFragment fragment = new SettingsManualLoginFragment();
                fragment.setArguments(settingsManualLogin.getIntent().getExtras());
                return fragment;
            case 1:
                return new SettingsManualServicesFragment();
            default:
                // Any other position falls back to the login page with the same intent extras,
                // although getCount never exposes such a position.
                SettingsManualLoginFragment mFragmentDefault = new SettingsManualLoginFragment();
                mFragmentDefault.setArguments(settingsManualLogin.getIntent().getExtras());
                return mFragmentDefault;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and rebuild every page whenever
        // notifyDataSetChanged is called.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

}
