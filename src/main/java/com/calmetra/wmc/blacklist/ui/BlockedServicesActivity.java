/*
 * Opens a screen for managing blocked services for the phone numbers passed in the launching
 * intent. onCreate reads the parcelable array extra and casts each element to PhoneNumber, and
 * setUIComponents inflates the layout and installs a BlockedServicesFragment built with that list.
 * It then forces the fragment transaction to run before setting up the action bar. Title and
 * avatar come from the first number only: a cached contact's display name, else the raw number,
 * else a generic block/unblock string.
 */
package com.calmetra.wmc.blacklist.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.ContentActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class BlockedServicesActivity extends ContentActivity
{

    /**
     * TAG is an inherited field and is used as the log tag by the ReportManagerAPI calls below.
     */
    public BlockedServicesActivity()
    {
        TAG = "ContactBlacklistActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        Parcelable[] aoParcelablePhoneNumbers = i
                .getParcelableArrayExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        // Each element must be a PhoneNumber or the cast throws ClassCastException; the intent's
        // order is kept, and the first element later drives the action bar.
        for (Parcelable parcelable : aoParcelablePhoneNumbers) {
            numbers.add((PhoneNumber) parcelable);
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Managing services for numbers: " + numbers);

        setUIComponents(numbers);
    }

    private void setUIComponents(List<PhoneNumber> numbers)
    {
        setContentView(R.layout.blacklist_blocked_services_activity);

        // The fragment receives the list through its constructor, so it gets the same list object
        // built in onCreate.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A fragment restored after re-creation has lost its numbers, so it is replaced.
        ft.replace(R.id.fl_fragment, new BlockedServicesFragment(numbers)).commit();
        // Runs the replace at once, so the fragment is attached before the action bar is set up below.
        getSupportFragmentManager().executePendingTransactions();

        // Only the first number feeds the header. For example, with two numbers the title uses the
        // first; an empty list passes null, which setActionBar treats as having no number.
        setActionBar(!numbers.isEmpty() ? numbers.get(0).getValue() : null);
    }

    private void setActionBar(String oNumber)
    {
        ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowSubtitleEnabled(false);
        // The title icon is enabled here but switched off again further down when there is no
        // number to draw an avatar for.
        actionBar.setDisplayShowTitleIconEnabled(true);

        // The title is chosen in a fixed order: the cached contact's display name, then the raw
        // number string, then the fixed block/unblock string resource.
        Contact contact = ContactUtils.getCachedContact(oNumber);
        if (contact != null)
        {
            actionBar.setTitle(contact.getDisplayName());
        } else if (oNumber != null)
        {
            actionBar.setTitle(oNumber);
        } else
        {
            actionBar.setTitle(R.string.blacklist_block_unblock);
        }

        // The back action closes this activity, and its drawable is resolved from the theme's
        // actionBarBackIcon attribute.
        actionBar.setBackAction(new IAction()
        {
            @Override
            public int getDrawable()
            {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon);
            }

            @Override
            public void performAction(View view)
            {
                finish();
            }
        });
        actionBar.setBackIcon(AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon));

        // The avatar is built in letter mode with the number as its single participant; without a
        // number the icon slot is hidden instead.
        if (oNumber != null)
        {
            AvatarImageView.Builder params = new AvatarImageView.Builder(this,
                    AvatarImageView.Mode.NORMAL_LETTERS).addParticipant(new URI(oNumber));
            actionBar.getTitleIconView().applyParams(params);
        } else
        {
            actionBar.setDisplayShowTitleIconEnabled(false);
        }
    }
}
