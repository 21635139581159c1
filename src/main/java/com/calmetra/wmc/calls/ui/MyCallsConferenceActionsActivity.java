/*
 * Lets the user pick people for one of three conference-call actions (add, go to private, remove),
 * chosen by the starting Intent's action string. onCreate inflates the layout, finds the list and
 * action bar, and then both the action bar and the list are set up from the same Intent. The list
 * shows an adapter for the ongoing conference call named by the URI extra; if that call is not an
 * ongoing conference, the activity finishes. For the add action, the accept button returns the
 * selected phone URIs and the conference URI as the result.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConferenceCall;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import pt.vodafone.ephoneonenet.R;

/**
 * Activity listing contacts or participants for the add, go to private and remove conference call actions
 * 
 */
public class MyCallsConferenceActionsActivity extends AbstractFragActivity {
	/**
	 * Set once in onCreate after setContentView, because findViewById needs the inflated layout.
	 */
	private ListView mListView = null;
	private ActionBar mActionBar = null;
	/**
	 * Chosen in setupListView from the Intent action; the add action's accept handler casts it to
	 * MyCallsConferenceAddAdapter.
	 */
	private ListAdapter mAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_calls_conference_actions_activity);
		
		Intent intent = getIntent();
		mListView = (ListView) findViewById(R.id.actions_wrapper);
		mActionBar = (ActionBar) findViewById(R.id.ab_top_actionbar_my_calls_conference_actions);
		
		setupActionBar(intent);
		setupListView(intent);
	}
	
	/**
	 * Setup the action bar
	 * 
	 * @param intent The intent to look the action that we are running
	 */
	private void setupActionBar(Intent intent) {		
		
		// The action string picks the title; only the add action gets an accept button, and the
		// other two actions show just a title and the cancel button.
		if ("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE"
				.equals(intent.getAction())) {
			mActionBar.setTitleCenter(R.string.my_calls_add_to_conference);
			// Read here so the accept handler can return the same conference URI that it was
			// started with.
			final URI uri = (URI)intent.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CONFERENCE_CALL_URI");
			mActionBar.addActionButtonRight(new ITextAction() {
				@Override
				public void performAction(View view) {
					Intent returnVal = new Intent();

					// The cast holds because setupListView installs MyCallsConferenceAddAdapter
					// for this same action; the result carries a HashSet of URIs with one number
					// per selected contact.
					returnVal.putExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS", ((MyCallsConferenceAddAdapter)mAdapter).getSelectedContacts());
					returnVal.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CONFERENCE_CALL_URI", uri);
					setResult(RESULT_OK, returnVal);
					finish();
				}

				@Override
				public int getDrawable() {
					return getAttributeId(R.attr.actionBarButton);
				}

				@Override
				public String getActionText() {
					return getString(R.string.dialog_accept);
				}
			},0);
		} else if ("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_GO_TO_PRIVATE_CONFERENCE"
				.equals(intent.getAction())) {
			mActionBar.setTitleCenter(R.string.my_calls_go_to_private);
		} else if ("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_REMOVE_FROM_CONFERENCE"
				.equals(intent.getAction())) {
			mActionBar.setTitleCenter(R.string.my_calls_remove_from_conference);
		}
		
		mActionBar.addActionButtonLeft(new ITextAction() {
			
			@Override
			public int getDrawable() {
				return getAttributeId(R.attr.actionBarButton);
			}
			
			@Override
			public void performAction(View view) {
				// Cancel finishes without calling setResult, so the caller receives
				// RESULT_CANCELED and no extras.
				finish();	
			}
			
			@Override
			public String getActionText() {
				return getString(R.string.dialog_cancel);
			}
		});
		
		// The bar shows only the centered title and the left and right action buttons.
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowBackEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowTitleIconEnabled(false);
		mActionBar.setDisplayShowSubtitleEnabled(false);

	}
	
	/**
	 * Setup the list view
	 * 
	 * @param intent The intent to look the action that we are running
	 */
	private void setupListView(Intent intent) {
		URI uri = (URI) intent.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CONFERENCE_CALL_URI"); 
		// The call is looked up by the conference URI extra among the calls the CallsManager
		// reports as ongoing.
		ConcurrentHashMap<URI,WmcCall> ongoingCalls = CallsManager.getInstance().getOngoingCalls();
		WmcCall call = ongoingCalls.get(uri);
		
		// instanceof is false for null, so a missing URI, a call that has ended and a
		// non-conference call all close the screen.
		if (call instanceof WmcConferenceCall) {
			WmcConferenceCall myConferenceCall = (WmcConferenceCall) call;

			// ADD TO ONE NET CALL 
			if ("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE".equals(intent.getAction())) {
				
				@SuppressWarnings("unchecked")
				ArrayList<PhoneNumber> numbersToExclude = (ArrayList<PhoneNumber>) intent.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_NUMBERS_TO_EXCLUDE");
				// A null callback and isDialog false make the adapter list contacts with no header
				// row, and the selection is collected by this activity's accept button instead.
				mAdapter = new MyCallsConferenceAddAdapter(this, myConferenceCall, numbersToExclude, null, false);
				
			} else if ("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_GO_TO_PRIVATE_CONFERENCE".equals(intent.getAction())) {
				
				mAdapter = new MyCallsConferenceGoToPrivateAdapter(this, myConferenceCall, null, false);
				
			} else if ("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_REMOVE_FROM_CONFERENCE".equals(intent.getAction())) {
				
				mAdapter = new MyCallsConferenceRemoveAdapter(this, myConferenceCall, false);
				
			}
			// If the action matches none of the three strings, mAdapter is still null here.
			mListView.setAdapter(mAdapter);
		} else {
			
			finish();

		}
	}
}
