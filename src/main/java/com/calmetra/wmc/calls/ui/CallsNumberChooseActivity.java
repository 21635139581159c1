/*
 * Hosts the number-choosing fragment and gives it the number list taken from the launching
 * intent's "calls_number_choose_list" extra. On first creation it adds the fragment to its
 * container and runs the transaction at once; after recreation it returns before adding anything,
 * so the fragment restored by the fragment manager stays in place.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * Number choose activity
 */
public class CallsNumberChooseActivity extends AbstractFragActivity {
    /**
     * OneNet numbers list
     * */
    private ArrayList<OneNetPhoneNumber> mNumbersList;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get extra data with list of OneNet numbers
        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            // The intent is expected to carry extras; the list itself may be null, which the
            // adapter shows as an empty list.
            mNumbersList = extras.getParcelableArrayList("calls_number_choose_list");
        }

        // Set layout
        setContentView(R.layout.calls_number_choose_activity);

        // Numbers fragment
        CallsNumberChooseFragment mCallsNumberChooseFragment =
                CallsNumberChooseFragment.newInstance(this.mNumbersList);

        // The restored fragment is reused after recreation.
        if (savedInstanceState != null) {
            // The fragment built above is simply discarded in this case.
            return;
        }

        // Creating transaction.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fl_choose_number, mCallsNumberChooseFragment, CallsNumberChooseFragment.class.getName());

        // Commiting
        ft.commit();
        // Runs the commit immediately, so the fragment is attached before onCreate returns rather
        // than on a later pass.
        this.getSupportFragmentManager().executePendingTransactions();
    }
}
