/*
 * Collects the IDs of contacts whose info or capabilities changed and hands them to a subscribed
 * ContactsListPagerFragment in batches, one batch per timer run. Each schedule call adds IDs to a
 * concurrent set and starts a one-shot Timer if none is pending. When the timer fires, the task
 * passes the sets to the fragment under mContactsListLock, removes only the IDs it snapshotted,
 * and starts a new timer if more arrived meanwhile. unsubscribe clears the listener and pending
 * IDs; IDs scheduled while no listener is set are dropped when the task runs.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.content.Context;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Utility class which buffers the ContactsList operations in order to update
 * the UI as less time as possible. It is recommended to use this class whenever
 * multiple operations are expected to follow in a small time interval.
 */

public class ContactsListOperationBuffer {

	private static final String TAG = "ContactsListOperationBuffer";

	/**
	 * Delay in milliseconds between starting a timer and delivering; updates scheduled at 0, 100
	 * and 400 ms all go out in one batch at 500 ms.
	 */
	private static final long UI_UPDATE_INTERVAL = 500L;

	private boolean mTimerRunning = false;
	private long mUIUpdateStartTime;

	private Object mContactsListLock;

	private Timer mTimer;

	private Set<Long> mContactInfoUpdated;
	private Set<Long> mContactCapsUpdated;

	private ContactsListPagerFragment mContactsList;


	public ContactsListOperationBuffer (Context context)
	{
		mContactsListLock = new Object();

		// Concurrent sets because schedule calls add without a lock while the timer thread reads
		// and removes; an ID scheduled twice is delivered once.
		mContactInfoUpdated = new ConcurrentSkipListSet<>();
		mContactCapsUpdated = new ConcurrentSkipListSet<>();

		resetOperations();
	}
	
	public void subscribeChanges(ContactsListPagerFragment listener)
	{
		// Replaces any earlier listener; batches delivered from now on go to this one.
		mContactsList = listener;
	}
	
	public void unsubscribe()
	{
		synchronized (mContactsListLock)
		{
			mContactsList = null;
			resetOperations();
		}
	}

	public void scheduleContactInfoUpdate(final long contactId)
	{
		mContactInfoUpdated.add (contactId);

		startTimer ();

		ReportManagerAPI.log (ReportManagerAPI.LogLevel.LL_TRACE, TAG, "scheduleContactsListOperation: "
				+ "Operation scheduled. Contact ID=" + contactId + "; Time remaining=" + getRemainingTime ());
	}

	public void scheduleContactInfoUpdate(final Set<Long> contactIds)
	{
		mContactInfoUpdated.addAll(contactIds);

		startTimer ();

		ReportManagerAPI.log (ReportManagerAPI.LogLevel.LL_TRACE, TAG, "scheduleContactsListOperations: "
				+ "Operation scheduled. " + contactIds.size() + " contact IDs; Time remaining=" + getRemainingTime ());
	}

	public void scheduleContactCapsUpdate(final long contactId)
	{
		mContactCapsUpdated.add (contactId);

		startTimer ();

		ReportManagerAPI.log (ReportManagerAPI.LogLevel.LL_TRACE, TAG, "scheduleContactsListOperation: "
				+ "Operation scheduled. Contact ID=" + contactId + "; Time remaining=" + getRemainingTime ());
	}

	public void scheduleContactCapsUpdate(final Set<Long> contactIds)
	{
		mContactCapsUpdated.addAll (contactIds);

		startTimer ();

		ReportManagerAPI.log (ReportManagerAPI.LogLevel.LL_TRACE, TAG, "scheduleContactsListOperations: "
				+ "Operation scheduled. " + contactIds.size() + " contact IDs; Time remaining=" + getRemainingTime ());
	}

	/**
	 * Shares its monitor with the task's block that clears mTimerRunning, so the check and set
	 * cannot interleave and at most one timer is pending.
	 */
	private synchronized void startTimer()
	{
		// Starts a timer to apply all UI operations registered
		if(!mTimerRunning)
		{
			mTimer = new Timer();
			mTimer.schedule(new ContactsListOperationManagerTask (), UI_UPDATE_INTERVAL);

			mUIUpdateStartTime = System.currentTimeMillis ();
			mTimerRunning = true;
		}
	}

	private long getRemainingTime()
	{
		// Used only in log messages; a timer started 120 ms ago gives 380.
		return UI_UPDATE_INTERVAL - (System.currentTimeMillis () - mUIUpdateStartTime);
	}

	private void resetOperations()
	{
		mContactInfoUpdated.clear();
		mContactCapsUpdated.clear();
	}

	private class ContactsListOperationManagerTask extends TimerTask
	{
		@Override
		public void run()
		{
			if(!mContactInfoUpdated.isEmpty() || !mContactCapsUpdated.isEmpty())
			{
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ContactUIOperationManager: Applying contact operations");

				// Snapshots taken before delivery so that removeAll drops only these IDs; an ID
				// added while delivery runs stays in the set and triggers another run, even if the
				// live set passed below already contained it.
				Set<Long> infoApplied = new HashSet<>(mContactInfoUpdated);
				Set<Long> capsApplied = new HashSet<>(mContactCapsUpdated);

				synchronized (mContactsListLock)
				{
					if(mContactsList != null)
					{
						if(!mContactInfoUpdated.isEmpty())
							mContactsList.applyInfoChanges(mContactInfoUpdated);
						if(!mContactCapsUpdated.isEmpty())
							mContactsList.applyCapabilityChanges(mContactCapsUpdated);
					}
				}

				mContactInfoUpdated.removeAll(infoApplied);
				mContactCapsUpdated.removeAll(capsApplied);
			}

			synchronized (ContactsListOperationBuffer.this)
			{
				mTimerRunning = false;
				// Each cycle creates a new Timer, so the finished one is cancelled to end its
				// thread before a replacement may be started.
				mTimer.cancel();
				if(!mContactInfoUpdated.isEmpty() || !mContactCapsUpdated.isEmpty())
					startTimer();
			}
		}
	}

}
