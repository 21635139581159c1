package com.calmetra.wmc.contacts.profile.ui;

import android.os.Bundle;

import com.calmetra.wmc.ContentActivity;

/**
 * Phone screen of a contact profile: hosts ContactProfileFragment, which sets the screen's layout
 * itself once the contact (extras CONTACT_ID and CONTACT_LOOKUP_KEY) is loaded.
 */
public class ContactProfileActivity extends ContentActivity
{
    private static final String FRAGMENT_TAG = "ContactProfileFragment";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null)
        {
            ContactProfileFragment fragment = new ContactProfileFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commit();
        }
    }
}
