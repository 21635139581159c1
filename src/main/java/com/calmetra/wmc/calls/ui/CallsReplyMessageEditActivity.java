package com.calmetra.wmc.calls.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.calmetra.wmc.AbstractFragActivity;

import pt.vodafone.ephoneonenet.R;

/**
 * Activity hosting the reply message edit fragment
 */
public class CallsReplyMessageEditActivity extends AbstractFragActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment gets an empty Intent as its arguments.
        super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.reply_message_edit_activity);

		// Keep the fragment restored by the manager, if any
		if(this.getSupportFragmentManager().findFragmentByTag(CallsReplyMessageEdit.class.getName()) != null) {
			return;
		}

		// Create the fragment
		CallsReplyMessageEdit fragment = CallsReplyMessageEdit.newInstance(new Intent());

		// Load CallsReplyMessageEdit by default
		final FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();

		// Add fragment to manager
		ft.add(R.id.fl_reply_message, fragment, CallsReplyMessageEdit.class.getName());

		// Commit fragment
		ft.commit();

		// Execute pending transaction
		this.getSupportFragmentManager().executePendingTransactions();
    }

	@Override
	public void onBackPressed() {

		final FragmentManager fm = this.getSupportFragmentManager();
		// The tag must match the one used in onCreate, the class name.
		Fragment frag = fm.findFragmentByTag(CallsReplyMessageEdit.class.getName());
		if((frag != null) && (frag instanceof CallsReplyMessageEdit) == true) {
			// The fragment consumes back while its form is shown. Otherwise the activity handles
			// back normally.
			if(((CallsReplyMessageEdit) frag).onBackPressed() == false) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}
}
