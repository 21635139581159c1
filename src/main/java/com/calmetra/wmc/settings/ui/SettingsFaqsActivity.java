/*
 * Hosts the FAQ screen by adding a SettingsFaqsFragment to the content view on first creation. The
 * intent extras are forwarded as the fragment's arguments.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

/**
 * Settings FAQs activity.
 */
public class SettingsFaqsActivity extends AbstractFragActivity {

    private SettingsFaqsFragment mSettingsFaqsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped after recreation, because the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            mSettingsFaqsFragment = new SettingsFaqsFragment();
            mSettingsFaqsFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mSettingsFaqsFragment).commit();
        }
    }

}
