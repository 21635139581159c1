/*
 * Shows the queue numbers available for monitoring as a checkbox list and passes the user's
 * choices to CallsQueueManager. The views and adapter are built in onActivityCreated. onResume
 * subscribes to queue events, starts an AsyncTask load when the adapter is missing or empty, and
 * registers this fragment as the adapter's row listener; onPause removes both subscriptions. Row
 * clicks return through monitorNumber and unmonitorNumber, which set the item's selected flag,
 * call the manager and redraw the list. Loading swaps a progress bar for the list with fades and
 * shows an empty-state label when no numbers come back.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsQueueManager;
import com.calmetra.wmc.calls.ICallsQueueCallback;
import com.calmetra.wmc.calls.entities.WmcQueueCall;
import com.calmetra.wmc.contacts.entities.QueuePhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.help.HelpCircularTip;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

public class CallsQueueActiveListFragment extends BaseFragment implements ICallsMonitorQueueEntryAction, ICallsQueueCallback {

    private CallsQueueActiveListAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ListView mListView;
    /**
     * The empty-state label; its visibility changes only through showEmptyStateLabel.
     */
    private View tvEmptyCalls;

    /**
     * Static method that will instantiate this fragment
     *
     * @param intent Intent
     * @return new fragment instance
     */
    public static CallsQueueActiveListFragment newInstance(Intent intent) {
        CallsQueueActiveListFragment instance = new CallsQueueActiveListFragment();
        instance.setArguments(intent);
        return instance;
    }

    public CallsQueueActiveListFragment() {
        super();
        // TAG is inherited, and it is set here so every log line below carries this class name.
        TAG = "CallsQueueActiveListFragment";
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
    	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "CallQueue entered onCreateView...");
	    return inflater.inflate(R.layout.my_calls_queue_active_listfragment, container, false);
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup reads views from getView(), so it runs only when both the activity and the
        // inflated view exist; otherwise mAdapter stays null and later null checks skip the
        // adapter work.
        if (getActivity() != null && getView() != null) {
           setupUIComponents();
        }

    }
    
    @Override
    public void onResume() {
        super.onResume();
        CallsQueueManager.getInstance().subscriveCallQueueEvent(this);
        
        // Reloads only when nothing is shown yet (BaseAdapter.isEmpty is true when getCount is 0),
        // so resuming over a populated list keeps its current items.
        if(mAdapter == null || mAdapter.isEmpty()){
        	loadCalls();
        }
        
        // Subscribing after the load has started is fine, because the adapter reads the listener
        // only when a checkbox is clicked.
        if(mAdapter != null)
        	mAdapter.subscriveCallsQueueEntryAction(this);
    }
    
    /**
     * Loads calls to adapter and refreshes the adapter view
     */
    private void loadCalls() {
    	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Launch asyncTask to load calls...");
        new LoadCallsAsyncTask().execute();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume, so the adapter stops forwarding row clicks to a paused fragment.
        if(mAdapter != null)
        	mAdapter.unsubscriveCallsQueueEntryAction();
        CallsQueueManager.getInstance().unsubscriveCallQueueEvent(this);
    }
    
    private void setupUIComponents() {
    	mListView = (ListView)getView().findViewById(R.id.lv_active_list);
    	mProgressBar = (ProgressBar)getView().findViewById(R.id.pb_load_calls);
    	tvEmptyCalls = getView().findViewById(R.id.tv_empty);
    	
    	// Create adapter to load calls
		mAdapter = new CallsQueueActiveListAdapter(new ArrayList<QueuePhoneNumber>(), getActivity().getLayoutInflater());
		
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setting adapter...");
		
		// The header has to be added before setAdapter, because ListView on older Android releases
		// rejects addHeaderView once an adapter is set.
		if(CallsQueueManager.getInstance().hasQueuesToMonitor())
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "has queues to monitor... add header view...");
			addSelectAllHeaderView();
		}
		else
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "no queues to monitor... not adding header view...");
		
		mListView.setAdapter(mAdapter);
    }
    
    private void addSelectAllHeaderView()
	{
    	 // Returns without a header when there is no activity or when ControlManager does not
    	 // report a tablet; both cases log the same error text.
    	 if (getActivity() == null || !ControlManager.getInstance().isTablet()) 
    	 {
    		 ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL activity");
         	return;
         }
      
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		if(inflater != null)
		{
			// Reuses the row layout so the header lines up with the rows. Passing mListView as the
			// parent with attach false gives the header list layout params without adding it to
			// the list.
			View header = inflater.inflate(R.layout.call_queue_active_list_item, mListView, false);
			
			final CheckBox mCheckBox = (CheckBox) header.findViewById(R.id.cb_selected_queue);
			mCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// Set new state of all queues and notify adapter
                	if(mCheckBox.isChecked())
                	{
                		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "select all queues...");
                		selectAllQueue(true);
                	}
                	else
                	{
                		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "unselect all queues...");
                		selectAllQueue(false);
                	}
                }
            });
			
			TextView mSelectAllText = (TextView) header.findViewById(R.id.tv_queue_name);
			mSelectAllText.setText(getString(R.string.call_queue_select_all));
			
			// A header takes list position 0, so ListView positions for real rows are shifted by
			// one.
			mListView.addHeaderView(header);
		}
		else
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL inflator");
		}
	}
    
    /**
     * Sets the selected flag on every item in the adapter's own list and redraws it. It then asks
     * CallsQueueManager to update its subscription once, rather than calling monitorNumber or
     * unmonitorNumber for each number. Because the list is the object the adapter holds, getView
     * reads these flags back directly.
     */
    public synchronized void selectAllQueue(boolean selectAll) {
		
    	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "select all queues: "+selectAll);
    	
    	if(mAdapter != null)
		{
			ArrayList<QueuePhoneNumber> mList = mAdapter.getQueueList();
			if(mList != null)
			{
				for (QueuePhoneNumber number : mList) {
					number.setSelected(selectAll);
				}
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "all queues updated... notifyDataSetChanged");
				mAdapter.notifyDataSetChanged();
				
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update call queue subscription");
				CallsQueueManager.getInstance().updateCallsQueueSubscription();
				
			}
			else
			{
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL queue list from adapter...");
			}
		}
		else
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL adapter...");
		}
	}

	/**
	 * Called by the adapter after a row is ticked. Setting selected keeps the model in step with
	 * the checkbox, so a recycled row redraws as ticked.
	 */
	@Override
	public void monitorNumber(QueuePhoneNumber number)
	{
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "monitor number");
		if(number != null)
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "monitor number: "+number.getValue());
			number.setSelected(true);
			CallsQueueManager.getInstance().monitorNumber(number.getValue());
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Counterpart of monitorNumber, called after a row is unticked.
	 */
	@Override
	public void unmonitorNumber(QueuePhoneNumber number) {
		
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "unmonitor number");
		if(number != null)
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "unmonitor number: "+number.getValue());
			number.setSelected(false);
			CallsQueueManager.getInstance().unmonitorNumber(number.getValue());
			mAdapter.notifyDataSetChanged();
		}
	}

	// ================================================
    // LoadCallsAsyncTask
    // ================================================
    
	public class LoadCallsAsyncTask extends AsyncTask<Void, Void, ArrayList<QueuePhoneNumber>>
    {

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if (mProgressBar != null)
			{
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			}
			
			if(mListView != null)
				mListView.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Runs off the UI thread and does only the manager call; all view work stays in
		 * onPreExecute and onPostExecute.
		 */
		@Override
		protected ArrayList<QueuePhoneNumber> doInBackground(Void... params)
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start loading my calls");

	    	ArrayList<QueuePhoneNumber> mOngoingCalls = CallsQueueManager.getInstance().getMonitorQueueNumbers();
			
			return mOngoingCalls;
		}
		
		@Override
		protected void onPostExecute(final ArrayList<QueuePhoneNumber> result)
		{
			super.onPostExecute(result);
			
			// The fragment may have been detached during the load, and without an activity the
			// animations cannot be loaded, so the result is dropped.
			if (getActivity() == null)
				return;
			
			if (mProgressBar != null)
			{
				// Apply fade out animation
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				// The list fades in only after the progress bar has faded out, because the two
				// listeners are chained. If mProgressBar is null, the list stays INVISIBLE as
				// onPreExecute left it.
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation)
					{
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Hide progress bar and show listView with an animation
						
						mProgressBar.setVisibility(View.GONE);
						
						if(mListView != null)
						{
							Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
							fadeIn.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation)
								{
								}
								
								@Override
								public void onAnimationRepeat(Animation animation)
								{
								}
								
								@Override
								public void onAnimationEnd(Animation animation)
								{
									mListView.setVisibility(View.VISIBLE);
								}
							});
							
							mListView.startAnimation(fadeIn);
						}
					}
				});
				
				mProgressBar.startAnimation(fadeOut);
				
			}
			
			// A null result or a null adapter is handled like an empty list, so the label fades
			// in.
			if(result != null && mAdapter != null)
			{
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "loaded " + result.size() + " calls... ");
				
				mAdapter.setCallsQueue(result);
				
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
				mAdapter.notifyDataSetChanged();
					
	            // For example, 0 numbers gives an animated fade-in of the label after a 200 ms
	            // delay, while 3 numbers hide the label at once without animation.
	            if (result.size() == 0) {
	            	showEmptyStateLabel(true, true, true);
	            } else {
	            	showEmptyStateLabel(false, false, false);
	            }
		            
			}
			else
			{
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL adapter or result...");
				showEmptyStateLabel(true, true, true);
			}
			
		}
    }    
    
    /**
     * show selects the final visibility. animate chooses between a fade (fade_in to show, fade_out
     * to hide) and an immediate change. delay adds a 200 ms start offset and matters only when
     * animating. The label is made VISIBLE when a fade starts, so a fade-out can be seen, and it
     * is set to its final state when the fade ends.
     */
    private void showEmptyStateLabel(final boolean show, boolean animate, boolean delay)
    {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "show empty state label: "+show+" animated: "+animate+" delay: "+delay);
		if (tvEmptyCalls != null)
		{
            Animation anim = null;
			
			if(animate)
			{
				if(show)
					anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
				else
					anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			}
            
            if(anim != null)
            {
            	if(delay)
            		anim.setStartOffset(200);
            	
            	anim.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) {
						
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set visibility finish animation: "+(show?View.VISIBLE:View.GONE));
                        
						tvEmptyCalls.setVisibility(show?View.VISIBLE:View.GONE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationStart(Animation animation) {
						tvEmptyCalls.setVisibility(View.VISIBLE);
					}
				});
            	
            }
			
			// anim is non-null whenever animate is true, so startAnimation is never given null
			// here.
			if(animate)
			{
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start animate...");
				tvEmptyCalls.startAnimation(anim);
			}
			else
			{
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set visibility: "+(show?View.VISIBLE:View.GONE));
				// clearAnimation stops any earlier fade whose end callback would otherwise
				// overwrite the visibility set below.
				tvEmptyCalls.clearAnimation();
				tvEmptyCalls.setVisibility(show?View.VISIBLE:View.GONE);
			}
		}
		else
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL empty state label...");
		}

    }

	@Override
	public void onCallQueueStateEvent(WmcQueueCall call)
	{
		// Nothing to do on this event, will not show active calls
	}

	@Override
	public void onIncomingCallQueueEvent(WmcQueueCall call)
	{
		// Nothing to do on this event, will not show active calls
	}

	/**
	 * Posts to the UI thread before touching the adapter, since adapter changes and
	 * notifyDataSetChanged must run there.
	 */
	@Override
	public void onCallQueuesReloadEvent()
	{
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on call queues reload event, update call queue monitor list...");
				ArrayList<QueuePhoneNumber> mOngoingCalls = CallsQueueManager.getInstance().getMonitorQueueNumbers();
				// A null or empty reload leaves the current list in place, so this path never
				// clears the shown queues.
				if(mOngoingCalls != null && !mOngoingCalls.isEmpty())
				{
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set call queue monitor list...");
					mAdapter.setCallsQueue(mOngoingCalls);
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}
    
    /**
     * Returns null when the adapter was never built or when the layout has no help_dummy_view;
     * otherwise it returns a centered tip built from the help_fac_queues_list text.
     */
    public HelpCircularTip getCenterHelpTip() {
    	
    	if(mAdapter == null)
         {
         	return null;
         }
    	else
    	{
    		// Anchor the centered help tip on the dummy view
            View dummyView = getView().findViewById(R.id.help_dummy_view);
            
            if (dummyView != null) {
            	String textRecent = getString(R.string.help_fac_queues_list);
            	return new HelpCircularTip(getActivity(), textRecent, Gravity.CENTER, dummyView);
            }
    	}
    	return null;
    }
}
