/*
 * Shows the calls waiting in call queues, as held by CallsQueueManager, in a ListView, and turns
 * the user's row actions into requests to that manager. Between onResume and onPause it is
 * subscribed to queue events. When the list is empty, LoadCallsAsyncTask loads a snapshot off the
 * UI thread, and state, incoming and ended events then edit the adapter's list through posts to
 * the ListView. Accept opens a dialog for choosing a number, while transfer opens a contact picker
 * and stores mPendingTransferCall until onActivityResult pairs it with the chosen destination by
 * request code. Tablets get a header row for select-all and bulk transfers, and a timer refreshes
 * call durations every 10 seconds.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.CallsQueueManager;
import com.calmetra.wmc.calls.ICallsQueueCallback;
import com.calmetra.wmc.calls.entities.MyCallArrayList;
import com.calmetra.wmc.calls.entities.WmcQueueCall;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.ui.ContactsListPagerDialog;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.help.HelpCircularTip;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import pt.vodafone.ephoneonenet.R;

/**
 * Fragment that lists all the ongoing queue calls.
 *
 */
public class CallsQueueAllCallsFragment extends BaseFragment implements ICallsQueueCallback, IContactCacheLoadedCallback, ICallsQueueEntryActions {

	/**
	 * Shared timestamp in milliseconds, set when a load starts and when select-all is clicked; the
	 * "TIME" logs subtract it from the current time, so a start at 1000 and a log at 1250 report
	 * 250. Being static, every instance of this fragment writes the same value.
	 */
	public static long time;
	
	/** ListView adapter responsible for the management of the ongoing queue calls */
	private CallsQueueAdapter mAdapter;
	
	/** ListView */
	private ListView mListView;
	
	/** ProgressBar used to show a loading indicator while the calls are loaded */
	private ProgressBar mProgressBar;
		
	/** Timer used to update the duration of the ongoing call */
	private Timer mTimer;
	
	/** TimerTask used to update the duration of the ongoing call */
	private TimerTask mTimerTask;
	
	/** Tablet CheckBox used to assign all queue entries as selected */
	private CheckBox mSelectAllQueueCallsCheckBox;
	
	/** Fragment empty state label */
	private View tvEmptyCalls;
	
	/** Pending transfer queue call. */
	private WmcQueueCall mPendingTransferCall;
	
    /**
     * Fragment factory constructor.
     * 
     * @param args Fragment arguments
     */
    public static CallsQueueAllCallsFragment newInstance(Intent args) {
    	// The system recreates fragments through the public no-argument constructor, so input must
    	// arrive through the stored arguments rather than through constructor parameters.
    	CallsQueueAllCallsFragment f = new CallsQueueAllCallsFragment();
        f.setArguments(args);
        return f;
    }
        	    
    /**
     * Default public constructor to be used in order to create an instance of
     * {@link CallsQueueAllCallsFragment}.
     * Needed for the Android fragment lifecycle.
     */
    public CallsQueueAllCallsFragment() {
        // Tag used by every log call in this class.
        TAG = "CallsQueueAllCallsFragment";
    }

	@Override
	public void onResume() {
		super.onResume();
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on resume...");
		// Paired with the unsubscription in onPause, so queue events reach this fragment only
		// while it is resumed.
		CallsQueueManager.getInstance().subscriveCallQueueEvent(this);
		
		// A reload runs only when there is no adapter or it has no rows; a list that already has
		// rows is kept as it is, even if calls changed while paused, because no events are
		// received then.
		if (mAdapter == null || mAdapter.isEmpty()) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on resume request load calls...");
			loadCalls();
		} 
		
		if (mAdapter != null) {
			// Routes row actions (accept, reject, transfer, selection) from the adapter back to
			// this fragment; this is undone in onPause.
			mAdapter.subscriveOnCallsQueueEntryActionsEvent(this);
		}
		// Runs on every resume but creates a timer only once; later calls take the already-active
		// branch, and the timer is stopped only in onDestroy, so it keeps ticking while the
		// fragment is paused.
		setupTimer();
	}
	
	/**
	 * Load the queue calls through the use of {@link AsyncTask}.
	 */
	private void loadCalls() {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Launch asyncTask to load calls...");
		// Each call starts a new task, which shows the progress bar, builds the snapshot on a
		// worker thread and fills the adapter on the UI thread.
		new LoadCallsAsyncTask().execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on pause...");
		CallsQueueManager.getInstance().unsubscriveCallQueueEvent(this);	
		
		if (mAdapter != null) {
			mAdapter.unsubscriveOnCallsQueueEntryActionsEvent();
		}
	}
	
	private void setupTimer() {
		// Both fields are set and cleared together, so checking both keeps a second timer from
		// being scheduled.
		if (mTimer == null && mTimerTask == null) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup call duration timer...");
			mTimerTask = new TimerTask() {
				@Override
				public void run() {	
					// Runs on the Timer's own background thread, not the UI thread, and hands the
					// current activity to the adapter to refresh the shown durations.
					mAdapter.updateCallDuration(getActivity());							
				}
			};
			mTimer = new Timer();
			// Zero delay makes the first refresh run at once, then every 10000 ms; at fixed rate,
			// late runs are caught up so the average spacing stays 10 seconds.
			mTimer.scheduleAtFixedRate(mTimerTask, 0, 10000);// 10 seconds
		} else {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "timer already active!");
		}		
	}
	
	private void stopTimer() {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "stop call duration timer...");
		if (mTimer != null) {
			// A cancelled Timer cannot schedule again, so both fields are cleared to let
			// setupTimer build new ones.
			mTimer.cancel();
			mTimer = null;
			mTimerTask = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is stopped only here, at destruction, not on pause.
		stopTimer();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "CallQueueAllCalls entered onCreateView...");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.my_calls_queue_all_calls_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// setupUIComponents needs both the activity, for its layout inflater, and the inflated
		// view, for findViewById; if either is missing, the view fields and the adapter stay null.
		if (getActivity() != null && getView() != null) {			
			setupUIComponents();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "my calls queue fragment, onActivityResult request code: " + requestCode);
		// Only the two picker request codes with RESULT_OK are handled; a cancelled picker leaves
		// mPendingTransferCall set until the next openTransferPicker call replaces it.
		if ((requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER || requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER_SELECTED_NUMBERS) && resultCode == Activity.RESULT_OK) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on activity result for call transfer number picker...");
			// The picker returns the chosen destinations as a serialized HashSet of URIs under
			// this extra key.
			HashSet<URI> numbers = (HashSet) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
			if (numbers != null) {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "transfer call to: " + numbers.size() + " numbers...");
				for (URI destinationURI : numbers) {	
					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "transfer call to number: " + destinationURI);
					
					// The request code decides which transfer runs: the single pending call, or
					// all calls currently selected in CallsQueueManager.
					switch (requestCode) {
					case Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER:
						// queue entry transfer
						if (mPendingTransferCall != null) {
							URI queueURI = mPendingTransferCall.getQueue();
							URI peerURI = mPendingTransferCall.getPeer();
							// Clearing before the request means a second result for the same
							// request code is logged as an error instead of transferring again.
							mPendingTransferCall = null; // clear pending transfer
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "request transfer call queue: " + queueURI + " peer: " + peerURI + " destination: " + destinationURI);
							CallsQueueManager.getInstance().transferCall(queueURI, peerURI, destinationURI);	
						} else {
							ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL pending transfer call...");
						}						
						break;
					case Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER_SELECTED_NUMBERS:
						// selected queue entry's transfer
						ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "request transfer selected numbers to destination: " + destinationURI);
						CallsQueueManager.getInstance().transferSelectedCallsToURI(destinationURI);
						break;
					}
					// HashSet iteration order is not defined, so when several numbers come back,
					// which one is used is not predictable.
					break; // only the first number is used
				}
			} else {
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL number to call transfer");
			}
		}
	}
	
	/**
	 * Setup fragment UI components.
	 */
	private void setupUIComponents() {				
		// Views are looked up once here and reused by the load task, the event handlers and
		// showEmptyStateLabel.
		mListView = (ListView) getView().findViewById(R.id.lv_all_calls_list);
		mProgressBar = (ProgressBar) getView().findViewById(R.id.pb_load_calls);
		tvEmptyCalls = getView().findViewById(R.id.tv_empty);
		// create adapter
		mAdapter = new CallsQueueAdapter(getActivity().getLayoutInflater());		
		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView once an adapter is set.
		addHeaderView();
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Add the header view to the list view.
	 */
	private void addHeaderView() {
		// The header row exists only on tablets; on phones mSelectAllQueueCallsCheckBox stays
		// null, and setSelected uses the parent fragment's select-all view instead.
		if (getActivity() != null && ControlManager.getInstance().isTablet()) {
			LayoutInflater inflator = getActivity().getLayoutInflater();
			if (inflator != null) {
				View header = inflator.inflate(R.layout.calls_queue_list_item_header, mListView, false);
				// select all
				mSelectAllQueueCallsCheckBox = (CheckBox) header.findViewById(R.id.cb_selected_queue);	
				mSelectAllQueueCallsCheckBox.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// By the time onClick runs, the CheckBox has already toggled, so isChecked
						// is the new state: checked selects every call and unchecked clears all of
						// them.
						if (mSelectAllQueueCallsCheckBox.isChecked()) {
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "select all queues...");	
							time = System.currentTimeMillis();
							selectQueueCalls(true);													
						} else {
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "unselect all queues...");	
							time = System.currentTimeMillis();
							selectQueueCalls(false);
						}
					}
				});				
				TextView mSelectAllText = (TextView) header.findViewById(R.id.tv_queue_name);
				mSelectAllText.setText(getString(R.string.call_queue_select_all));
				
				// transfer to voice mail wrapper
				View mTransferWrapper = header.findViewById(R.id.ll_transfer_voicemail_wrapper);		
				// Transfers every selected call to the voicemail number, without first checking
				// whether any call is selected.
				mTransferWrapper.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "request transfer selected calls to voice mail...");	
						transferSelectedQueueCallToVoicemail();
					}
				});
				
				// transfer wrapper
				View mTransferToWrapper = header.findViewById(R.id.ll_transfer_wrapper);
				// transfer
				mTransferToWrapper.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {	
						// The picker opens only when CallsQueueManager has at least one selected
						// call; otherwise the click is just logged.
						if (CallsQueueManager.getInstance().hasSelectedQueueCalls()) {
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "request transfer selected calls...");							
							// A null call clears any pending single transfer and excludes no
							// number; the request code routes the result to the bulk branch of
							// onActivityResult.
							openTransferPicker(null, Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER_SELECTED_NUMBERS);	
						} else {
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "no selected queue calls...");	
						}													
					}
				});	
				mListView.addHeaderView(header);
			} else {
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL inflator");	
			}
		} else {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL activity");
		}
	}
	
	/**
	 * Get a copy of the list of calls on CallsQueueManager, skipping null entries.
	 * @return the list of ongoing queue calls
	 */
	private MyCallArrayList<WmcQueueCall> getOngoingCalls() {
		// Returns a new list, so adding or removing rows never changes the manager's map, though
		// the call objects are shared; row order follows the map's iteration order, not arrival
		// order.
		MyCallArrayList<WmcQueueCall> calls = new MyCallArrayList<WmcQueueCall>();
		ConcurrentHashMap<URI, WmcQueueCall> mOngoingCalls = CallsQueueManager.getInstance().getOngoingCalls();
		Set<URI> keySet;			
		keySet = mOngoingCalls.keySet();
		for (URI k : keySet) {	
			WmcQueueCall call = mOngoingCalls.get(k);
			// ConcurrentHashMap iteration is weakly consistent, so an entry removed after its key
			// was read returns null from get; such entries are skipped.
			if (call != null) {
				calls.add(call);
			} else {
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error creating call, null entry, skipping...");
			}
		}	
		return calls;
	}
	
	/**
	 * AsyncTask created to run a task in the background
	 * and load the items into the adapter.
	 *
	 */
	public class LoadCallsAsyncTask extends AsyncTask<Void, Void, MyCallArrayList<WmcQueueCall>> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work; the list is hidden here and shown
			// again only by the fade-in chain in onPostExecute.
			super.onPreExecute();
			
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			}	
			
			// Sets the listview visibility to invisible. It will be displayed after calls are loaded
			if (mListView != null) {
				mListView.setVisibility(View.INVISIBLE);
			}	
		}
		
		@Override
		protected MyCallArrayList<WmcQueueCall> doInBackground(Void... params) {
			// Runs on a worker thread and only reads CallsQueueManager's concurrent map; no views
			// are touched here.
			time = System.currentTimeMillis();
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "start loading my calls");
			// Creates the list from the ongoing calls on CallsQueueManager
			MyCallArrayList<WmcQueueCall> mOngoingCalls = getOngoingCalls();			
			return mOngoingCalls;
		}	
		
		@Override
		protected void onPostExecute(MyCallArrayList<WmcQueueCall> result) {
			super.onPostExecute(result);

			// If the fragment was detached while loading, the result is dropped and the progress
			// bar and list are left as they are.
			if (getActivity() == null)
				return;

			// The progress bar fades out first, and only when that ends does the list fade in and
			// become visible.
			if (mProgressBar != null) {
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mProgressBar.setVisibility(View.GONE);
						
						if (mListView != null) {	
							Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
							fadeIn.setAnimationListener(new Animation.AnimationListener() {											
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									mListView.setVisibility(View.VISIBLE);
								}
							});
							mListView.startAnimation(fadeIn);
						}
					}					
				});
				mProgressBar.startAnimation(fadeOut);
			}

			if (result != null && mAdapter != null) {	
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "loaded " + result.size() + " calls... ");
				// The adapter gets its data at once, while the list is still invisible, so the
				// rows are ready before the fade-in finishes.
				mAdapter.setCallsQueue(result);		
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
				mAdapter.notifyDataSetChanged();				
				ReportManagerAPI.log(LogLevel.LL_ERROR, "TIME", "time: " + (System.currentTimeMillis() - time));
				// An empty result shows the label with a fade-in delayed by 200 ms; otherwise the
				// label is hidden at once.
				if (result.size() == 0) showEmptyStateLabel(true, true, true);
				else showEmptyStateLabel(false, false, false);
			} else {
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL adapter or result...");		
				// With no adapter or no result, the empty label is shown the same way as for zero
				// calls.
				showEmptyStateLabel(true, true, true);	
			}
		}		
	}
	
	@Override
	public void onCacheLoaded() {
		// Only logs; the list is not refreshed when the contact cache finishes loading.
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onCacheLoaded");
	}

	@Override
	public void onCallQueueStateEvent(final WmcQueueCall call) {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onCallQueueStateEvent peer: " + call.getPeer() + " state: " + call.getState() + " queue: " + call.getQueue());		
		// Handling and null states replace the matching row with the new call object, STATE_ENDED
		// removes it, and any other state leaves the list untouched.
		switch (call.getState()) {
		case STATE_HANDLING_TRANSFER:
		case STATE_HANDLING_ACCEPT:
		case STATE_HANDLING_REJECT:
		case STATE_NULL:
			if (mListView != null) {
				// post runs the change on the UI thread, the same thread that draws the adapter,
				// so the list is never changed in the middle of a draw.
				mListView.post(new Runnable() {						
					@Override
					public void run() {
						synchronized (this) {
							// update list														
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "request update adapter call...");
							ArrayList<WmcQueueCall> mList = mAdapter.getCallsQueue();	

							// This check only logs; processing continues, and an empty list simply
							// yields no match.
							if (mList == null || mList.isEmpty()) {
								ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "null or empty list...");
							}
							
							boolean callUpdated = false;
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "start update adapter call...");
							ListIterator<WmcQueueCall> it = mList.listIterator();
							while (it.hasNext()) {
								WmcQueueCall wmcQueueCall = it.next();
								// Rows are matched with WmcQueueCall.equals and only the first
								// match is replaced; set swaps in the new object, so a row stored
								// with an older state afterwards holds the call carrying the state
								// from this event.
								if (wmcQueueCall.equals(call)) {
									ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call found updating previous call: " + wmcQueueCall + " to: " + call);
									it.set(call);
									callUpdated = true;
									break;
								}
							}
									
							if (callUpdated) {
								ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call updated, notifyDataSetChanged");
								mAdapter.notifyDataSetChanged();
							}		
							
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on call queue state event show empty state label: " + mAdapter.isEmpty());
							// The label follows the adapter's emptiness, without animation, on
							// every such event, even when no row matched.
							showEmptyStateLabel(mAdapter.isEmpty(), false, false);
						}
					}
				});	
			} else {
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL list, impossible to update call...");		
			}	
			break;
		case STATE_ENDED:		
			if (mListView != null) {
				mListView.post(new Runnable() {						
					@Override
					public void run() {
						synchronized (this) {
							// update list															
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "request remove adapter call...");
							ArrayList<WmcQueueCall> mList = mAdapter.getCallsQueue();	

							if (mList == null || mList.isEmpty()) {
								ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "null or empty list...");
							}
							
							boolean callUpdated = false;										
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "start remove adapter call...");
							ListIterator<WmcQueueCall> it = mList.listIterator();
							while (it.hasNext()) {
								WmcQueueCall wmcQueueCall = it.next();
								if (wmcQueueCall.equals(call)) {
									ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call found removing...");
									// Removing through the iterator lets the ArrayList drop an
									// element during iteration without a
									// ConcurrentModificationException.
									it.remove();
									callUpdated = true;
									break;
								}
							}
									
							if (callUpdated) {
								ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call removed, notifyDataSetChanged");
								mAdapter.notifyDataSetChanged();
							}

							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on call queue state ended event show empty state label: " + mAdapter.isEmpty());
							// Removing the last row shows the empty label at once.
							showEmptyStateLabel(mAdapter.isEmpty(), false, false);
						}
					}
				});	
			} else {
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL list, impossible to remove call...");		
			}	
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onIncomingCallQueueEvent(final WmcQueueCall call) {
		if (mListView != null) {
			mListView.post(new Runnable() {						
				@Override
				public void run() {
					synchronized (this) {												
						ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "request add on incoming call: " + call);
						ArrayList<WmcQueueCall> mList = mAdapter.getCallsQueue();	
	
						if (mList == null || mList.isEmpty()) {
							ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "null or empty list...");
						}
										
						ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "add on incoming call to adapter list: " + call);
						// The call is appended at the end without checking for an equal entry, so
						// an event for a call already listed adds a second row.
						mList.add(call);
						mAdapter.notifyDataSetChanged();							
						
						ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onIncomingCall show empty state label: " + mAdapter.isEmpty());
						// Hides the label whenever the adapter reports rows after the add.
						showEmptyStateLabel(mAdapter.isEmpty(), false, false);
					}
				}
			});	
		} else {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL list, impossible to add incoming call...");			
		}
	} 
	
	/**
	 * Show the fragment empty state label if no calls are to be shown.
	 * @param show whether the label is shown or hidden
	 * @param animated whether the visibility change is animated
	 * @param delay whether the animation start is offset
	 */
	private void showEmptyStateLabel(final boolean show, boolean animated, boolean delay) {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "show empty state label: " + show + " animated: " + animated + " delay: " + delay);
		// Without the label view nothing changes, which is the case until setupUIComponents has
		// run.
		if (tvEmptyCalls != null) {
			Animation anim = null;
			if (animated) {
				// Showing fades in and hiding fades out; an unanimated call loads no animation at
				// all.
				anim = show ? AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in) : AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			} 
			
			if (anim != null) {
				// The 200 ms start offset applies only when both animated and delay are set.
				if (delay) anim.setStartOffset(200);
				anim.setAnimationListener(new Animation.AnimationListener() {
							
					@Override
					public void onAnimationStart(Animation animation) {
						// The label is made visible when the animation starts, so a fade-in is
						// seen from its first frame and a fade-out plays on a visible view; the
						// final visibility is applied in onAnimationEnd.
						tvEmptyCalls.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
								
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {		
						ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set visibility finish animation: " + (show ? View.VISIBLE : View.GONE));
						tvEmptyCalls.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});	
			}
					
			if (animated) {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "start animate...");
				tvEmptyCalls.startAnimation(anim);
			} else {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set visibility: " + (show ? View.VISIBLE : View.GONE));
				// clearAnimation stops a fade still running on the label before its visibility is
				// set directly.
				tvEmptyCalls.clearAnimation();
				tvEmptyCalls.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		} else {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL empty state label...");
		}
	}
	
	/**
	 * Request the select/unselect of all queue calls from the store.
	 * <p>
	 * Update the adapter to reflect that.
	 * @param selectAll true to select all, false to unselect all
	 */
	public synchronized void selectQueueCalls(boolean selectAll) {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "select all queues: " + selectAll);			
		// Selection is stored by CallsQueueManager; the fragment keeps no selection of its own and
		// only asks for a redraw afterwards.
		CallsQueueManager.getInstance().selectQueueCalls(selectAll);		
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
		mAdapter.notifyDataSetChanged();
		ReportManagerAPI.log(LogLevel.LL_INFO, "TIME", "" + (System.currentTimeMillis() - time));
	}
	
	/**
	 * Update the queue calls adapter if there's one.
	 */
	private void updateQueueCallsAdapter() {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "update queue calls adapter...");
		// Builds a fresh snapshot on the calling thread; getOngoingCalls never returns null, so
		// the check below depends only on the adapter.
		MyCallArrayList<WmcQueueCall> myCalls = getOngoingCalls();	
				
		if (myCalls != null && mAdapter != null) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set adapter");
			mAdapter.setCallsQueue(myCalls);		
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
			mAdapter.notifyDataSetChanged();	
			ReportManagerAPI.log(LogLevel.LL_INFO, "TIME", "" + (System.currentTimeMillis() - time));
		}
	}

	@Override
	public void setSelected(WmcQueueCall call, boolean isSelected) {		
		if (call == null) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call returning...");
			return;
		}
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set selected peer: " + call.getPeer() + " is selected: " + isSelected);
		// The manager is updated first so that hasSelectedQueueCalls below already reflects this
		// change.
		CallsQueueManager.getInstance().setSelected(call, isSelected);
				
		// Select-all is unchecked only when the last selected call is deselected, and selecting
		// calls one by one never checks it; with select-all checked and two calls selected,
		// deselecting one keeps it checked and deselecting the second clears it.
		if (ControlManager.getInstance().isTablet()) {
			if (!CallsQueueManager.getInstance().hasSelectedQueueCalls() && mSelectAllQueueCallsCheckBox != null 
					&& mSelectAllQueueCallsCheckBox.isChecked()) {
				mSelectAllQueueCallsCheckBox.setChecked(false);
			}
		} else {
			// On phones the select-all control belongs to the parent CallsQueueFragment and is
			// tracked by its selected state rather than a checked state.
			Fragment f = getParentFragment();
			if (f != null && f instanceof CallsQueueFragment) {
				CallsQueueFragment fragment = (CallsQueueFragment) f;
				View v = fragment.getSelectAllCallsCheckbox();
				if (!CallsQueueManager.getInstance().hasSelectedQueueCalls() && v != null 
						&& v.isSelected()) {
					v.setSelected(false);
				}
			}
		}
		
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "update adapter call...");
		mAdapter.notifyDataSetChanged();
		ReportManagerAPI.log(LogLevel.LL_INFO, "TIME", "" + (System.currentTimeMillis() - time));
	}

	@Override
	public void onCallQueuesReloadEvent() {
	}

	@Override
	public void rejectQueueCall(WmcQueueCall call) {
		if (call == null) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call returning...");
			return;
		}
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "reject queue call peer: " + call.getPeer());
		// Passes the call straight to CallsQueueManager; this fragment's list changes only through
		// the state events it later receives.
		CallsQueueManager.getInstance().rejectCall(call);		
	}

	@Override
	public void acceptQueueCall(final WmcQueueCall call) {
		if (call == null) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call returning...");
			return;
		}
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "accept queue call peer: " + call.getPeer());						
		// The user picks which of their OneNet numbers takes the call; with no number list, no
		// dialog is shown.
		ArrayList<OneNetPhoneNumber> numbers = CallsManager.getInstance().getOneNetNumbers();
		if (numbers != null) {
			// Create list dialog
			DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_HIGH)
    				.dialogId("dialog_fragment_aclis_selection")
    				.persistent(false)
    				.title(getString(R.string.call_queue_number_selection));

			// Creates a callback so we can know when the user presses "Cancel"
		    builder.setCancelAction(new ICustomDialogAction() {

				@Override
				public void onSelection(DialogFragment dialog) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			
			// add numbers, excluding those without type, based on oneNetType
			for (final OneNetPhoneNumber oneNetPhoneNumber : numbers) {
				// skip those with no type
				if (oneNetPhoneNumber == null || TextUtils.isEmpty(oneNetPhoneNumber.getOneNetType())) {
					continue;
				}
				
				// Each item's label comes from the number's value description, and its action
				// captures that number, so each item accepts the call with its own number.
				builder.addItem(oneNetPhoneNumber.getValueDescription(getActivity()), new ICustomDialogAction() {
					@Override
					public void onSelection(DialogFragment dialog) {
						ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "number: " + oneNetPhoneNumber);
						// A number without a value does nothing when chosen.
						if (oneNetPhoneNumber.getValue() != null) {
							// The destination is a SIP URI whose username is the chosen number,
							// built from an empty URI by setting its scheme and username.
							URI uri = new URI("");
							uri.setScheme("sip");
							uri.setUsername(oneNetPhoneNumber.getValue());
							CallsQueueManager.getInstance().acceptCall(call, false, uri, oneNetPhoneNumber.getOneNetCallQueueType());
						}
					}
				});
			}						    

			DialogManager.createDialog(builder.build());
		}						
	}
	
	@Override
	public void transferVoicemailQueueCall(WmcQueueCall call) {
		if (call == null) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call returning...");
			return;
		}		
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "transfer to voicemail queue call peer: " + call.getPeer() + " voice mail: " + CallsQueueManager.getInstance().getVoicemailNumber());	
		// Queue and peer identify the call to the manager, as in the single-transfer branch of
		// onActivityResult.
		URI queueURI = call.getQueue();
		URI peerURI = call.getPeer();
		URI destinationURI = null;
		
		// verify we already have a voice mail number		
		if (PhoneNumberUtils.isValidNumber(CallsQueueManager.getInstance().getVoicemailNumber())) {
			destinationURI = new URI(CallsQueueManager.getInstance().getVoicemailNumber());
		} else {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Invalid voice mail number: " + CallsQueueManager.getInstance().getVoicemailNumber());
		}

		// When the voicemail number is not valid, destinationURI stays null and the request is
		// still sent with that null destination.
		CallsQueueManager.getInstance().transferCall(queueURI, peerURI, destinationURI);
	}

	@Override
	public void transferQueueCall(WmcQueueCall call) {
		if (call == null) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL call returning...");
			return;
		}
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "transfer queue call peer: " + call.getPeer());	
		// The call is stored as pending and resolved when the picker result arrives in
		// onActivityResult.
		openTransferPicker(call, Values.REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER);	
	}
	
	/**
	 * Opens a contact picker for one destination; the result is addressed to the grandparent
	 * fragment, and requestCode decides between single and bulk transfer.
	 */
	public void openTransferPicker(WmcQueueCall call, int requestCode) {
		// store pending transfer call
		mPendingTransferCall = call;
		
		ArrayList<PhoneNumber> numbersToExclude = new ArrayList<PhoneNumber>();
		if (call != null) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Exclude number: " + call.getPeer().getUsername());
			// The call's own peer number is excluded, so the picker does not offer transferring a
			// caller back to themselves.
			numbersToExclude.add(new PhoneNumber(call.getPeer().getUsername()));
		}
		
		if (!ControlManager.getInstance().isTablet()) {	
			if (call != null) {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "transfer call: " + call.getPeer());
			}
			// On phones the picker is a separate activity started from the grandparent fragment,
			// which therefore receives the result.
			getParentFragment().getParentFragment().startActivityForResult(IntentCreator.Contacts.pickContactCallTransfer(getView().getContext(), 
					numbersToExclude, CapabilityService.SMS, 1, false, ContactValues.ContactsListFilter.ANDROID_ALL), requestCode);
		} else {
			Intent i = IntentCreator.Contacts.pickContactCallTransfer(getView().getContext(), 
					numbersToExclude, CapabilityService.SMS, 1, false, ContactValues.ContactsListFilter.ANDROID_ALL);
			// On tablets the same intent feeds a dialog whose target is the grandparent fragment,
			// so the result reaches the same fragment as on phones.
			ContactsListPagerDialog dialog = ContactsListPagerDialog.newInstante(i);	
			dialog.setTargetFragment(getParentFragment().getParentFragment(), requestCode);
			dialog.show(getActivity().getSupportFragmentManager(), "ContactsListPagerFragment");
		}
	}
	
	/**
	 * Bulk counterpart of transferVoicemailQueueCall: all selected calls go to the voicemail
	 * number, or to a null destination if that number is not valid, which is logged only at debug
	 * level.
	 */
	public void transferSelectedQueueCallToVoicemail() {
		URI destinationURI = null;
		// verify we already have a voice mail number		
		if (PhoneNumberUtils.isValidNumber(CallsQueueManager.getInstance().getVoicemailNumber())) {
			destinationURI = new URI(CallsQueueManager.getInstance().getVoicemailNumber());
		} else {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Invalid voice mail number: " + CallsQueueManager.getInstance().getVoicemailNumber());
		}
		
		CallsQueueManager.getInstance().transferSelectedCallsToURI(destinationURI);
	}
	
    public HelpCircularTip getCenterHelpTip() {
        HelpCircularTip helpTip = null;
        // The tip is built only when an adapter exists and has no rows; otherwise, or when the
        // anchor view is missing, null is returned.
        if (mAdapter != null && (mAdapter == null || mAdapter.isEmpty())) {           
            // The circular tip is anchored on a placeholder view in the layout.
            View dummyView = getView().findViewById(R.id.help_dummy_view);
            if (dummyView != null) {
                String textRecent = getString(R.string.help_fac_all_queues_list);
                helpTip = new HelpCircularTip(getActivity(), textRecent, 17, dummyView);
            }
        }
        
        return helpTip;
    }
}
