/*
 * Hosts the about screen by adding a SettingsAboutFragment to the content view on first creation.
 * The launching intent's extras are passed on as the fragment's arguments.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

/**
 * Settings about activity.
 */
public class SettingsAboutActivity extends AbstractFragActivity {

    private SettingsAboutFragment mSettingsAboutFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped after recreation, because the fragment manager restores the fragment itself and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            mSettingsAboutFragment = new SettingsAboutFragment();
            mSettingsAboutFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mSettingsAboutFragment).commit();
        }
    }

}
