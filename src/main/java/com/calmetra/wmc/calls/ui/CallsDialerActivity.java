/*
 * Hosts the dialer fragment by inflating the layout and, on a fresh start, adding a new
 * CallsDialerFragment to its container.
 */
package com.calmetra.wmc.calls.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.calmetra.wmc.AbstractFragActivity;

import pt.vodafone.ephoneonenet.R;

/**
 * Activity being used for the DialerFragment
 */
public class CallsDialerActivity extends AbstractFragActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_activity);

		// The restored fragment is reused after recreation.
		if (savedInstanceState != null) {
			return;
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fl_dialer_fragment, new CallsDialerFragment());
		ft.commit();
		// Runs the add immediately, so the fragment is attached before onCreate returns.
		getSupportFragmentManager().executePendingTransactions();
	}
}
