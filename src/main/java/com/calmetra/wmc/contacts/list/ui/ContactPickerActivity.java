/*
 * Hosts a ContactsListPagerFragment built from the launching intent and closes itself when told to
 * by a local broadcast. On a fresh start setUIComponents creates and attaches the fragment; on
 * recreation the restored one is looked up instead. Key-up events go to the fragment first and
 * reach the default handling only if it does not consume them. The receiver is registered in
 * onCreate after mAction is set and unregistered in onDestroy, so it is live for the whole
 * lifetime and always compares against the current intent's action.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;

import pt.vodafone.ephoneonenet.R;

public class ContactPickerActivity extends AbstractFragActivity
{
	private ContactsListPagerFragment mFragment;
	
	private String mAction;
	
	
	public ContactPickerActivity()
	{
		TAG = "ContactPickerActivity";
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment is added only on a fresh start, because on recreation the fragment manager
		// restores it into the layout's container. On that path mFragment and mAction are taken
		// from the restored fragment and the intent.
		if(savedInstanceState == null)
		{
			setUIComponents();
		}
		else
		{
			setContentView(R.layout.contacts_list_frag_reference);
			mAction = getIntent().getAction();
			mFragment = (ContactsListPagerFragment) getSupportFragmentManager().findFragmentById(R.id.fl_contacts_list_fragment);
		}
		
		registerLocalBrodcast();
	}
	
	private void setUIComponents()
	{
		setContentView(R.layout.contacts_list_frag_reference);
		
		mAction = getIntent().getAction();
		
		// The fragment receives the whole intent, so it sees the same action and extras that
		// launched this activity.
		mFragment = ContactsListPagerFragment.newInstance(getIntent());
		getSupportFragmentManager().beginTransaction()
        .add(R.id.fl_contacts_list_fragment, mFragment)
        .commit();
		// Runs the commit immediately, so the fragment is attached before onCreate returns rather
		// than on a later loop pass.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	private void registerLocalBrodcast()
	{
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "register local brodcast receiver...");
		// Only broadcasts with exactly this action reach mMessageReceiver; ContactsListPagerDialog
		// listens for the same action, so one broadcast closes either host.
		LocalBroadcastManager.getInstance(this).registerReceiver( mMessageReceiver, new IntentFilter("local_brodcast_receiver_mycalls_finish_activity"));
	}
	
	private void unregisterLocalBrodcast()
	{
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "unregister local brodcast receiver...");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
		
		// Pairs with the registration in onCreate; without it the broadcast manager would keep
		// holding the receiver and, through it, this activity.
		unregisterLocalBrodcast();
	}
	
	@Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        boolean bRet = false;
        
        if(null != mFragment)
            bRet = mFragment.handleKeyUp(keyCode);
        
        // A true result from the fragment is returned as is; false, or no fragment, falls through
        // to the default handling.
        return bRet?bRet:super.onKeyUp(keyCode, event);
    }
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "activity action: " + mAction);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "brodcast from mycalls received");
            
            // Each of the two matching actions finishes the activity; any other action, including
            // null, leaves the broadcast without effect.
            if("pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER".equals(mAction))
            {
                finish();
            }
            else if("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE".equals(mAction))
            {
                finish();
            }
        }
    };
}
