/*
 * Binds a list of queued calls to list rows. Each row shows the caller, the queue and the waiting
 * time, and each row's buttons (select, reject, accept, transfer to voicemail, transfer) are
 * forwarded to one subscribed listener. getView reuses rows through a view holder and fills them
 * with setupData and setupListeners. It also records each row's time TextView by position in a map
 * that updateCallDuration reads. updateCallDuration posts work to the UI thread that rewrites
 * every recorded TextView with the call's elapsed time and prunes entries that are no longer
 * valid.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.entities.MyCallArrayList;
import com.calmetra.wmc.calls.entities.WmcQueueCall;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.utils.ContactUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

public class CallsQueueAdapter extends BaseAdapter {

	private static final String TAG = "CallsQueueAdapter";
	private LayoutInflater mInflater;
	private MyCallArrayList<WmcQueueCall> mCallsList;
	private ICallsQueueEntryActions mView;
	/**
	 * Maps a list position to the time TextView currently showing that row. The weak references
	 * mean the map does not keep discarded views alive.
	 */
	private HashMap<Integer, WeakReference<TextView>> mCallsTimerMap = new HashMap<Integer, WeakReference<TextView>>();

	/**
	 * CallsQueueAdapter constructor
	 * 
	 * @param inflater
	 *            the inflater used to create the list item views
	 */
	public CallsQueueAdapter(LayoutInflater inflater) {
		mInflater = inflater;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown until setCallsQueue is called.
		return mCallsList != null ? mCallsList.size() : 0;
	}

	@Override
	public WmcQueueCall getItem(int position) {
		return mCallsList != null ? mCallsList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the call's hashCode, so it is only as stable as that method.
		return mCallsList != null ? mCallsList.get(position).hashCode() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WmcQueueCall myCall = getItem(position);
		// A null call is logged, but the row is still built and returned; only the data and
		// listener binding below is skipped for it.
		if (myCall == null) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL call... returning...");
		}

		CallQueueViewHolder viewHolder;

		// A recycled row carries its holder in its tag, so findViewById runs only when a new row
		// is inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.call_queue_list_item, parent, false);
			viewHolder = new CallQueueViewHolder();
			viewHolder.checkbox = (ImageView) convertView.findViewById(R.id.cb_select);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_peer_name);
			viewHolder.tvQueue = (TextView) convertView.findViewById(R.id.tv_queue);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.callReject = convertView.findViewById(R.id.iv_reject);
			viewHolder.callAccept = convertView.findViewById(R.id.iv_accept);
			viewHolder.callTransferVoicemail = convertView.findViewById(R.id.iv_transfer_voicemail);
			viewHolder.callTransfer = convertView.findViewById(R.id.iv_transfer);

			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (CallQueueViewHolder) convertView.getTag();
		}

		if (myCall != null) {
			// Listeners are set again on each bind so that a recycled row's buttons act on the
			// call now at this position, not the call it showed before.
			setupData(viewHolder, myCall);
			setupListeners(viewHolder, myCall);
		}

		// Registers the time view under this position even when the call is null. addTextViewTimer
		// first drops any older position that points to this same recycled view.
		addTextViewTimer(position, viewHolder.tvTime);

		return convertView;
	}

	private void setupData(CallQueueViewHolder viewHolder, WmcQueueCall myCall) {

		viewHolder.checkbox.setSelected(myCall.isSelected());

		// The name falls back in order: the cached contact's display name, then the peer username,
		// then the unknown-number string. For example, a peer whose username is not in the cache
		// shows the username.
		Contact contact = myCall.getPeer() != null ? ContactUtils.getCachedContact(myCall.getPeer().getUsername()) : null;
		if (contact != null) {
			viewHolder.tvName.setText(contact.getDisplayName());
		}
		else if (myCall.getPeer() != null && !TextUtils.isEmpty(myCall.getPeer().getUsername())) {
			viewHolder.tvName.setText(myCall.getPeer().getUsername());
		}
		else {
			viewHolder.tvName.setText(WmcApplication.getContext().getString(R.string.call_queue_unknownumber));
		}
		// The empty string clears a queue label left over from a recycled row.
		if (myCall.getQueue() != null && !TextUtils.isEmpty(myCall.getQueue().getUsername())) {
			viewHolder.tvQueue.setText(myCall.getQueue().getUsername());
		}
		else {
			viewHolder.tvQueue.setText("");
		}
		// Each bind resets the time text to the "active now" string until updateCallDuration
		// overwrites it.
		viewHolder.tvTime.setText(WmcApplication.getContext().getString(R.string.call_queues_active_now));
	}

	private void setupListeners(CallQueueViewHolder viewHolder, final WmcQueueCall myCall) {

		// checkbox
		viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "toggle select call...");

				if (mView != null) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set selected: " + myCall.getPeer() + " isSelected: " + v.isSelected());
					// Stores the tap time in a static field of CallsQueueAllCallsFragment before
					// the selection change is forwarded.
					CallsQueueAllCallsFragment.time = System.currentTimeMillis();
					// Passes the inverse of the call's own selection flag rather than the checkbox
					// view's state, so the toggle follows the model.
					mView.setSelected(myCall, !myCall.isSelected());
				}
				else {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "no listeners...");
				}
			}
		});

		// reject
		viewHolder.callReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "reject queue call...");

				if (mView != null) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "reject queue call: " + myCall.getPeer());
					mView.rejectQueueCall(myCall);
				}
				else {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "no listeners...");
				}
			}
		});

		// accept
		viewHolder.callAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "accept queue call...");

				if (mView != null) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "accept queue call: " + myCall.getPeer());
					mView.acceptQueueCall(myCall);
				}
				else {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "no listeners...");
				}
			}
		});

		// transfer voicemail
		viewHolder.callTransferVoicemail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer to voicemail queue call...");

				if (mView != null) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer to voicemail queue call: " + myCall.getPeer());
					mView.transferVoicemailQueueCall(myCall);
				}
				else {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "no listeners...");
				}
			}
		});
		// transfer
		viewHolder.callTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer queue call...");

				if (mView != null) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer queue call: " + myCall.getPeer());
					mView.transferQueueCall(myCall);
				}
				else {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "no listeners...");
				}
			}
		});
	}

	/**
	 * Holds a row's child views, looked up once at inflation and kept as the row's tag.
	 */
	private static class CallQueueViewHolder {
		ImageView checkbox;
		TextView tvName;
		TextView tvQueue;
		TextView tvTime;
		View callReject;
		View callAccept;
		View callTransferVoicemail;
		View callTransfer;
	}

	/**
	 * Sets the calls list.
	 * 
	 * @param result
	 *            the calls list to set
	 */
	public void setCallsQueue(MyCallArrayList<WmcQueueCall> result) {
		// The list is stored by reference. This adapter does not call notifyDataSetChanged itself,
		// so the caller refreshes the view.
		mCallsList = result;
	}

	/**
	 * @return the calls list
	 */
	public MyCallArrayList<WmcQueueCall> getCallsQueue() {
		return mCallsList;
	}

	/**
	 * Requests to subscribe the Calls Queue Entry Actions event.
	 */
	public void subscriveOnCallsQueueEntryActionsEvent(ICallsQueueEntryActions view) {
		// Only one listener is kept, and a new subscription replaces the previous one. Without a
		// listener, taps are only logged.
		mView = view;
	}

	/**
	 * Requests to unsubscribe the Calls Queue Entry Actions event.
	 */
	public void unsubscriveOnCallsQueueEntryActionsEvent() {
		mView = null;
	}

	/**
	 * Adds a TextView to be refreshed with the call duration timer
	 * 
	 * @param position
	 *            The position on the list of the call
	 * @param tv
	 *            The TextView to be refreshed
	 */
	public synchronized void addTextViewTimer(int position, TextView tv) {
		// Removes every entry whose referent is this exact TextView instance (reference equality),
		// then maps the position to it. For example, if the view that showed position 0 is
		// recycled for position 7, entry 0 is removed and entry 7 is added, so position 0's timer
		// no longer writes into the row now showing 7.
		for (Iterator<WeakReference<TextView>> it = mCallsTimerMap.values().iterator(); it.hasNext();) {
			if (it.next().get() == tv) {
				it.remove();
			}
		}
		mCallsTimerMap.put(position, new WeakReference<TextView>(tv));
	}

	/**
	 * Update a TextView with the current call duration time, if a call is active
	 * 
	 * @param context
	 *            The activity context
	 */
	public void updateCallDuration(Activity context) {
		// Emptiness is checked on the caller's thread; the entries are read later inside the
		// runnable on the UI thread.
		if (!mCallsTimerMap.isEmpty()) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start updating " + mCallsTimerMap.size() + " timers...");

			final Activity activity = context;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Removing through this key-set iterator also removes the mapping from
					// mCallsTimerMap itself.
					Set<Integer> keySet = mCallsTimerMap.keySet();

					for (Iterator<Integer> it = keySet.iterator(); it.hasNext();) {
						Integer index = it.next();
						WeakReference<TextView> weakReferenceTextView = mCallsTimerMap.get(index);

						if (weakReferenceTextView != null) {
							TextView tv = weakReferenceTextView.get();
							if (tv != null) {
								// Check if the call information is still being used
								if (index > -1 && index < mCallsList.size()) {
									WmcQueueCall callentry = mCallsList.get(index);

									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updating timer for position: " + index);

									if (callentry != null) {
										int time = callentry.calculateCallDurationTime();
										// A value above 1 uses the plural string, so 3 gives "3 "
										// followed by the plural text. Exactly 1 uses the singular
										// string, and 0 or a negative value shows the "active now"
										// text.
										if (time > 1) {
											tv.setText(time + " " + activity.getString(R.string.call_queues_active_time_plural));
										}
										else if (time == 1) {
											tv.setText(time + " " + activity.getString(R.string.call_queues_active_time));
										}
										else {
											tv.setText(activity.getString(R.string.call_queues_active_now));
										}
									}
								}
								else {
									// the call entry no longer exists... removing from timer list...
									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call entry no longer exists... removing from the timer list...");
									it.remove();
								}
							}
							else {
								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "timer textview is NULL... removing from the timer list...");
								// Entries whose view was collected are removed, so the map does
								// not keep growing with rows that no longer exist.
								it.remove();
							}
						}
					}
				}
			});
		}

	}
}
