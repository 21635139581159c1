/*
 * Keeps a local mapping between rows in the Android SMS/MMS provider and network message ids, and
 * reconciles the provider, SmsDB/SyncDB and the history store. Static helpers forward to one eager
 * singleton, whose lazily opened SyncDataSource serves every lookup and write; database errors are
 * logged and turned into null or no-ops. Queued work runs on a single-thread executor, so syncs,
 * deletes, flushes and modification checks run one at a time in submission order, and writes to
 * the native SMS store are serialized on syncLocker. A modification check walks ascending native
 * and local id lists to find added and removed rows. It then pulls new SMS since a per-user stored
 * timestamp, or asks MmsModule to sync new MMS, and broadcasts RELOAD_HISTORY_ACTION. When the app
 * is not the default SMS app, set and delete requests are stored as pending operations in SyncDB
 * and replayed later by flushPendingOperations.
 */
package com.dortatra.wcl.sdk.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dortatra.wcl.AppSettingsService;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.mms.util.SqliteWrapper;
import com.dortatra.wcl.sdk.sms.SMSMessage;
import com.dortatra.wcl.sdk.sms.SMSModule;
import com.dortatra.wcl.sdk.sync.NativeSMS.State;
import com.dortatra.wcl.sdk.sync.SyncEntry.Type;
import com.dortatra.wcl.util.COMLibPreferences;
import com.dortatra.wcl.util.KitKatHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import wit.android.provider.Telephony;
import wit.android.provider.Telephony.Mms;
import wit.android.provider.Telephony.Sms;
import wit.android.provider.Telephony.Sms.Inbox;
import wit.android.provider.Telephony.Sms.Sent;

public class SyncManager {
	private static final boolean DEBUG = true;
	/**
	 * Page size for SmsDB.getSince in synchronizeSms; each pass of the paging loop fetches at most
	 * 500 messages.
	 */
	public static final int MAX_SIZE = 500;
	/**
	 * 5 * 60 * 1000 = 300000 ms; startSynchronization re-runs a check only when its pending flag
	 * is set or its last successful sync is older than this.
	 */
	private static final long MIN_SYNC_DELTA = 5 * 60 * 1000;
	/**
	 * Broadcast after a successful SMS/MMS pull and after a history deletion reports success.
	 */
	public static final String RELOAD_HISTORY_ACTION = "com.dortatra.wcl.sdk.sms.RELOAD_HISTORY";
	
	private static final String TAG = "SyncManager";
	
	/**
	 * Created at class load; every static helper in this class goes through it.
	 */
	private static SyncManager instance = new SyncManager();
	
	public static final int TYPE_ANY = -1;
	/**
	 * Type codes passed to the data source and compared against SyncInfo.getType() in
	 * internalDeleteMessage.
	 */
	public static final int TYPE_SMS = 0;
	public static final int TYPE_MMS = 1;

	/**
	 * When true, synchronizeSms returns -1 without reading the native store, so no new last-sync
	 * time is saved.
	 */
	public static boolean DISABLE_SYNC = false;

	/**
	 * Only column 0 (_id) is read, by getMessageIdFromProtocol.
	 */
	private static final String[] REPLACE_PROJECTION = {"_id", "address", "protocol"};
	
	/**
	 * Opened on first use by getDatabase and closed and cleared by stop(); the next access after
	 * stop() opens a new one.
	 */
	private SyncDataSource datasource;

    /**
     * Assigned only by startSynchronization; synchronizeSms refuses to run while it is null, so no
     * SMS pull happens before the first startSynchronization call.
     */
    private Runnable syncTask = null;
    /**
     * One worker thread, so queued tasks never overlap and run in order; after stopSynchronization
     * shuts it down, further execute/submit calls are rejected with RejectedExecutionException.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    
    /**
     * Set for the duration of synchronizeSms to refuse re-entry; startSynchronization also queues
     * nothing while it is set.
     */
    private boolean isSyncronizing = false;
    /**
     * Shared by the SMS and MMS checks: while one holds it, the other only raises its pending flag
     * and returns.
     */
    private boolean isBusy = false;
    /**
     * Raised when an SMS check is refused or requested externally; consumed by
     * startSynchronization or by the repeat loop in checkForSMSModifications.
     */
    private boolean hasPendingSms = false;
	private boolean hasPendingMms = false;
	/**
	 * Starting at -1 makes the first delta now + 1, far above MIN_SYNC_DELTA, so the first
	 * scheduled run checks both SMS and MMS.
	 */
	private long lastSyncSmsTimestamp = -1;
	private long lastSyncMmsTimestamp = -1;
    
    /**
     * Toggled by pauseSync/resumeSync; while set, checks only record a pending flag.
     */
    private boolean isSyncPaused = false;

    public static SyncManager instance() {
        return instance;
    }

    /**
     * Initializes SmsDB and opens the sync database eagerly instead of waiting for the first
     * lookup.
     */
    public static void start() {
        SmsDB.init();
    	instance.getDatabase();
    }

    /**
     * Clearing the field lets getDatabase reopen the data source if it is used again.
     */
    public static void stop() {
        if (instance.datasource!=null) {
            instance.datasource.close();
            instance.datasource = null;
        }
    }

    public static void saveSms(long nativeId, String networkId, boolean fromUi, long timestamp) {
    	instance.save(SyncManager.TYPE_SMS, nativeId, networkId, fromUi, timestamp);
    }

    public static void saveMmsList(List<NativeMMS> list) {
    	instance.saveMms(SyncManager.TYPE_MMS, list);
    }

    public static void saveMms(long nativeId, String networkId, boolean fromUi, long timestamp) {
    	instance.save(SyncManager.TYPE_MMS, nativeId, networkId, fromUi, timestamp);
    }

    public static SyncInfo getByNetworkId(String networkId) {
    	return instance.getInfoByNetworkId(networkId);
    }

    public static SyncInfo getSmsByNativeId(long nativeId, long timestamp) {
    	return instance.getByNativeId(SyncManager.TYPE_SMS, nativeId, timestamp);
    }

    public static List<SyncInfo> getSmsListByNativeId(long nativeId, long timestamp) {
    	return instance.getListByNativeId(SyncManager.TYPE_SMS, nativeId, timestamp);
    }

    public static SyncInfo getMmsByNativeId(long nativeId, long timestamp) {
    	return instance.getByNativeId(SyncManager.TYPE_MMS, nativeId, timestamp);
    }

    public static List<SyncInfo> getMmsListByNativeId(long nativeId, long timestamp) {
    	return instance.getListByNativeId(SyncManager.TYPE_MMS, nativeId, timestamp);
    }

    public static void deleteSmsByNativeId(long nativeId) {
    	instance.deleteByNativeId(SyncManager.TYPE_SMS, nativeId);
    }

    public static void deleteMmsByNativeId(long nativeId) {
    	instance.deleteByNativeId(SyncManager.TYPE_MMS, nativeId);
    }

    public static List<Long> getMmsNativeIds() {
    	return instance.getNativeIds(TYPE_MMS);
    }

    /**
     * Exceptions are logged and dropped, so callers cannot tell whether the row was written.
     */
    private void save(int type, long nativeId, String networkId, boolean fromUi, long timestamp) {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "save type:" + type + " nativeId:" + nativeId + " networkId:" + networkId + " timestamp:" + timestamp);
        try {
            getDatabase().save(type, nativeId, networkId, fromUi, timestamp);
        } catch (Exception e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.toString(), e);
        }
    }

    private void saveMms(int type, List<NativeMMS> list) {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "save mms list");
        try {
            getDatabase().saveMms(type, list);
        } catch (Exception e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.toString(), e);
        }
    }

    /**
     * Returns null when the lookup throws; the exception is only logged.
     */
    private SyncInfo getByNativeId(int type, long nativeId, long timestamp) {
        SyncInfo info;
        try {
            info = getDatabase().getByNativeId(type, nativeId, timestamp);
            ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "getByNativeId(" + type + "," + nativeId + "," + timestamp + ") ret:" + info);
        } catch (Exception e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.toString(), e);
            info = null;
        }
        return info;
    }

    /**
     * Same error handling as getByNativeId: null on any exception.
     */
    private List<SyncInfo> getListByNativeId(int type, long nativeId, long timestamp) {
        List<SyncInfo> list;
        try {
            list = getDatabase().getListByNativeId(type, nativeId, timestamp);
            ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "getByNativeId(" + type + "," + nativeId + "," + timestamp + ") ret:" + list);
        } catch (Exception e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.toString(), e);
            list = null;
        }
        return list;
    }

    private SyncInfo getInfoByNetworkId(String networkId) {
        SyncInfo info;
        try {
            info = getDatabase().getByNetworkId(networkId);
            ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "getByNetworkId(" + networkId + ") ret:" + info);
        } catch (Exception e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.toString(), e);
            info = null;
        }
        return info;
    }

    private void deleteByNativeId(int type, long nativeId) {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "delete nativeId: " + nativeId);
        try {
            getDatabase().deleteByNativeId(type, nativeId);
        } catch (Exception e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.toString(), e);
        }
    }

    /**
     * Returns null on error; checkForMMSModifications treats null as a reason to abandon the pass.
     */
    private List<Long> getNativeIds(int type) {
        List<Long> nativeIds;
        try {
            nativeIds = getDatabase().getNativeIds(type);
        } catch (Exception e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.toString(), e);
            nativeIds = null;
        }
        return nativeIds;
    }

    /**
     * Synchronized so that two first callers cannot create and open two data sources.
     */
    private synchronized SyncDataSource getDatabase() {
        if (datasource == null) {
            instance.datasource = new SyncDataSource(COMLib.getContext());
            instance.datasource.open();
        }
        return datasource;
    }
    
	/**
	 * Runs on the caller's thread, not the executor. It writes the outgoing message into the Sent
	 * box, then reads back the newest Sent row (ordered by _id DESC) to learn its native id, and
	 * stores that id with the message's network id, fromUi = true and the current time. Holding
	 * syncLocker keeps other locked inserts from landing between the insert and the read-back.
	 */
	public static void syncSMS(SMSMessage message) {
        Context context = COMLib.getContext();
		ContentValues values = new ContentValues();
		values.put("address", message.getContact());
		values.put("body", message.getBody());

		synchronized (syncLocker) {
			context.getContentResolver().insert(Sent.CONTENT_URI,
					values);

			Uri uriSMSURI = Sent.CONTENT_URI;

			Cursor cur = context.getContentResolver().query(
					uriSMSURI, null, null, null, "_id DESC");
			cur.moveToNext();
			long id = cur.getLong(cur.getColumnIndex("_id"));
			cur.close();
	        instance.saveSms(id, message.getNetworkId(), true, System.currentTimeMillis());
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "sendSMS native storage| Message addr: "+message.getContact()+" id="+id+" body="+message.getBody());
		}
	}
	
    /**
     * Returns at once; the write happens later on the executor, after any tasks already queued.
     */
    public static void syncMessage(final NativeSMS msg) {
        instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                internalSyncMessage(msg);
            }
        });
    }
    
    /**
     * @param msgList
     * @return true if success
     */
    public static boolean syncMessages(final List<NativeSMS> msgList) {
        boolean success = false;
        Future<Boolean> f = instance.executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                internalSyncMessages(msgList);
                return true;
            }
        });

        // get() blocks until this task ends, which includes every task queued before it on the
        // single thread; an exception in internalSyncMessages arrives as ExecutionException and,
        // like an interrupt, leaves success false.
        try {
            success = f.get() == true;
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
        return success;
    }

    public static void deleteMessage(final String networkId) {
        instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                internalDeleteMessage(networkId);
            }
        });
    }

    /**
     * As default SMS app it writes straight to the native store and the mapping table; otherwise
     * it only records a SET operation, which flushPendingOperations replays later. The result is
     * true on both paths.
     */
    private static boolean internalSyncMessage(NativeSMS msg) {
        Context context = COMLib.getContext();

        if (KitKatHelper.isDefaultSmsApp(context)) {
            synchronized (syncLocker) {
                SyncDB.fillNativeId(Type.SMS, msg);

                // Read before SmsDB.set so that the add-or-update choice reflects the state before
                // this write.
                boolean isNew = msg.isNew();
                SmsDB.set(msg);

                //store the entry with the current time instead of the native DB timestamp
                msg.setTimestamp(System.currentTimeMillis());
                if (isNew) {
                    SyncDB.add(Type.SMS, msg);
                } else {
                    SyncDB.update(Type.SMS, msg);
                }
            }
            ReportManagerAPI.debug(TAG, "sync'ed message: " + msg.getNativeId() + "," + msg.getNetworkId() + "," + msg.getTimestamp());
        } else {
            ReportManagerAPI.trace(TAG, "add SET operation | networkId:" + msg.getNetworkId());
            SyncDB.addSetOperation(msg);
        }
        
        return true;
    }

    /**
     * Batch form of internalSyncMessage: messages are split into new and existing before
     * SmsDB.set, all of them then get one shared timestamp, and the two groups go to SyncDB in one
     * add and one update call.
     */
    private static void internalSyncMessages(List<NativeSMS> msgList) {
        long startTime = System.currentTimeMillis();
        ReportManagerAPI.debug(TAG, "sync messages begin: " + msgList.size());
        Context context = COMLib.getContext();
        if (KitKatHelper.isDefaultSmsApp(context)) {
            synchronized (syncLocker) {
                SyncDB.fillNativeIds(Type.SMS, msgList);

                ArrayList<NativeSMS> addList = new ArrayList<NativeSMS>(msgList.size());
                ArrayList<NativeSMS> updateList = new ArrayList<NativeSMS>();

                for (NativeSMS msg : msgList) {
                    if (msg.isNew()) {
                        addList.add(msg);
                    } else {
                        updateList.add(msg);
                    }
                }

                SmsDB.set(msgList);

                //store the entries with the current time instead of the native DB timestamp
                long now = System.currentTimeMillis();
                for (NativeSMS msg : msgList) {
                    msg.setTimestamp(now);
                }

                SyncDB.add(Type.SMS, addList);
                SyncDB.update(Type.SMS, updateList);
            }
        } else {
            for (NativeSMS msg : msgList) {
                ReportManagerAPI.trace(TAG, "add SET operation | networkId:" + msg.getNetworkId());
                SyncDB.addSetOperation(msg);
            }
        }
        ReportManagerAPI.debug(TAG, "sync messages end: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * As default SMS app it removes the mapping row first and then the provider row under the SMS
     * or MMS URI chosen by the stored type; other type values delete nothing. Otherwise the
     * deletion is recorded as a pending DELETE operation.
     */
    private static void internalDeleteMessage(String networkId) {
        Context context = COMLib.getContext();
        if (KitKatHelper.isDefaultSmsApp(context)) {
            SyncInfo info = getByNetworkId(networkId);
            if (info == null) {
                ReportManagerAPI.warn(TAG, "Entry not found | networkId:" + networkId);
                return;
            }

            long nativeId = info.getNativeId();
            try {
                if (info.getType() == SyncManager.TYPE_SMS) {
                    SyncManager.deleteSmsByNativeId(nativeId);
                    context.getContentResolver().delete(Uri.parse(Sms.CONTENT_URI + "/" + nativeId), null, null);
                } else if (info.getType() == SyncManager.TYPE_MMS) {
                    SyncManager.deleteMmsByNativeId(nativeId);
                    context.getContentResolver().delete(Uri.parse(Mms.CONTENT_URI + "/" + nativeId), null, null);
                }
            } catch (IllegalArgumentException e) {
                ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "ERROR! Bad message in onEventListDeleted | id == " + nativeId + " | message type ==" + info.getType());
            }
        } else {
            ReportManagerAPI.trace(TAG, "add DELETE operation | networkId:" + networkId);
            SyncDB.addDeleteOperation(networkId);
        }
    }
    
    /**
     * Queues a check for each kind that is pending or stale. For example, with the last SMS sync 3
     * minutes ago and no pending flag, the SMS check is skipped, while an MMS check last run 10
     * minutes ago runs. Flags are cleared before each check, and a check that finds isBusy raises
     * its flag again.
     */
    public void startSynchronization() {
    	if (!isSyncronizing) {
    		syncTask = new Runnable() {
        		@Override
        		public void run() {
        			if (hasPendingSms || getDeltaFromLastSmsSync() > MIN_SYNC_DELTA) {
        				hasPendingSms = false;
        				checkForSMSModifications(true);
        			}
        			if (hasPendingMms || getDeltaFromLastMmsSync() > MIN_SYNC_DELTA) {
        				hasPendingMms = false;
        				checkForMMSModifications(true);
        			}
        		}
        	};
        	executor.execute(syncTask);
        	ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "startSynchronization if needed");
    	}
	}
    
    /**
     * shutdown() lets queued tasks finish but rejects later ones, including those from every
     * static helper that uses the executor.
     */
    public void stopSynchronization() {
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "stopSynchronization");
        executor.shutdown();
    }
    
    /**
     * Queues a check unconditionally, without the pending-flag or MIN_SYNC_DELTA test used by
     * startSynchronization.
     */
    public void startCheckForSMSModifications(final boolean enableSync) {
        Runnable checkModificationsTask = new Runnable() {
            @Override
            public void run() {
            	checkForSMSModifications(enableSync);
            }
        };
    	executor.execute(checkModificationsTask);
    	ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "starting task for SMS modifications verification");
    }
    
    public void startCheckForMMSModifications(final boolean enableSync) {
        Runnable checkModificationsTask = new Runnable() {
            @Override
            public void run() {
            	checkForMMSModifications(enableSync);
            }
        };
    	executor.execute(checkModificationsTask);
    	ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "starting task for MMS modifications verification");
    }
    
    /**
     * With lastSyncSmsTimestamp still -1 the result is now + 1.
     */
    private long getDeltaFromLastSmsSync() {
    	long now = System.currentTimeMillis();
    	return (now - lastSyncSmsTimestamp);
    }
    
    private long getDeltaFromLastMmsSync() {
    	long now = System.currentTimeMillis();
    	return (now - lastSyncMmsTimestamp);
    }
    
    /**
     * Checks ascending (id, timestamp) lists from SmsDB and SyncDB for ids present on one side
     * only. New native ids trigger a timestamp-based pull, and vanished ones are removed from the
     * mapping table and the history.
     */
    private void checkForSMSModifications(boolean enableSync) {
    	// A refused call only raises hasPendingSms, which is handled by this method's repeat loop
    	// if an SMS check is running, or otherwise by the next startSynchronization run.
    	if (!isBusy && !isSyncPaused) {
    		isBusy = true;
    	} else {
    		ReportManagerAPI.debug(TAG, "isBusy: " + isBusy + ", isSyncPaused: " + isSyncPaused);
    		hasPendingSms = true;
    		return;
    	}

    	long timeStart = System.currentTimeMillis();
    	ReportManagerAPI.debug(TAG, "start resync SMS");
    	try {
    	do {
    		// Cleared at the start of each pass, so a request raised during the pass causes one
    		// more pass.
    		hasPendingSms = false;
    		// Both sides start at a sentinel with id 0; the sentinels compare equal, so the first
    		// step advances both iterators. Example with native [3,5,7] and sync [3,4,7,9]: 4 is
    		// deleted, 5 is added, 7 matches, and the leftover 9 is deleted after the loop.
    		IdTimestamp nativePair = new IdTimestamp(0, 0);
    		ArrayList<IdTimestamp> nativeList = SmsDB.getIdTimestamp();
    		Iterator<IdTimestamp> nativeIt = nativeList.iterator();

    		IdTimestamp syncPair = new IdTimestamp(0, 0);
    		ArrayList<IdTimestamp> syncList = SyncDB.getIdTimestamp(Type.SMS);
    		Iterator<IdTimestamp> syncIt = syncList.iterator();

    		ReportManagerAPI.debug(TAG, "nativeList:" + nativeList.size() + ", syncList:" + syncList.size());

    		ArrayList<Long> addedList = new ArrayList<Long>();
    		ArrayList<Long> deletedList = new ArrayList<Long>();

    		while (nativePair != null && syncPair != null) {

    			if (nativePair.id == syncPair.id) {
    				if (nativeIt.hasNext()) {
    					nativePair = nativeIt.next();
    				} else {
    					nativePair = null;
    				}
    				if (syncIt.hasNext()) {
    					syncPair = syncIt.next();
    				} else {
    					syncPair = null;
    				}
    			} else if (nativePair.id > syncPair.id) {

    				deletedList.add(syncPair.id);
    				if (syncIt.hasNext()) {
    					syncPair = syncIt.next();
    				} else {
    					syncPair = null;
    				}
    			} else {
    				addedList.add(nativePair.id);
    				if (nativeIt.hasNext()) {
    					nativePair = nativeIt.next();
    				} else {
    					nativePair = null;
    				}
    			}
    		}
    		// Every native entry left after the sync list ran out is new, including the one
    		// currently held.
    		if (nativePair != null) {
    			addedList.add(nativePair.id);
    			while (nativeIt.hasNext()) {
    				nativePair = nativeIt.next();
    				addedList.add(nativePair.id);
    			}
    		}
    		
    		// The added ids only decide whether to pull; synchronizeSms selects messages by the
    		// per-user stored timestamp (0 when none is stored). A result of -1 leaves the stored
    		// value, lastSyncSmsTimestamp and the broadcast untouched.
    		if (enableSync && !addedList.isEmpty()) {
	    		Context context = COMLib.getContext();
	        	String lastSyncKey = UserDatabaseUtils.getInstance().getUserDatabaseWithSuffix("sms_last_synch");
	        	long lastSync = COMLibPreferences.getLong(context, lastSyncKey, 0);
	        	long newLastSync = synchronizeSms(lastSync);
	        	if (newLastSync != -1) {
	            	COMLibPreferences.putLong(context, lastSyncKey, newLastSync);
	            	lastSyncSmsTimestamp = System.currentTimeMillis();
	            	broadcastReloadHistory();
	        	}
    		}

    		// Every sync entry left after the native list ran out has no native row.
    		if (syncPair != null) {
    			deletedList.add(syncPair.id);
    			while (syncIt.hasNext()) {
    				syncPair = syncIt.next();
    				deletedList.add(syncPair.id);
    			}
    		}

            // An empty list only produces a log line; the loop and the history call are skipped.
            deleteSMSNativeIds(deletedList);
    		
    		isBusy = false;
    		ReportManagerAPI.debug(TAG, "resync'ed (" + addedList.size() + "+" + deletedList.size() + ") SMS entries. Time spent: " + (System.currentTimeMillis()-timeStart) + " ms");
    	} while (hasPendingSms);
    	} finally {
    		// Runs even when synchronizeSms or a lookup throws, so a failure does not block later
    		// checks.
    		isBusy = false;
    	}
    }
    
    /**
     * MMS form of the check. Native ids come from a provider query and local ids from the mapping
     * table. Ids missing locally form syncList for MmsModule, and local ids missing natively are
     * deleted. lastSync is read once per call and reused for every pass.
     */
    private void checkForMMSModifications(boolean enableSync) {
    	long startup = System.currentTimeMillis();
        String type = "MMS";
        try {
	    	if (!isBusy && !isSyncPaused) {
	    		isBusy = true;
	    	} else {
	    		hasPendingMms = true;
	    		return;
	    	}
        	String lastSyncKey = UserDatabaseUtils.getInstance().getUserDatabaseWithSuffix("mms_last_synch");
        	long lastSync = COMLibPreferences.getLong(COMLib.getContext(), lastSyncKey, 0);
	        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "checkForModifications type:" + type + " enableSync:" + enableSync);
	        iteration: while (true) {
	        	try {
	        		long start = System.currentTimeMillis();
	        		// A null from either list (query failure or non-increasing native ids) ends
	        		// the loop; the inner finally still clears isBusy.
	        		List<Long> nativeList = getNativeIds(Telephony.Mms.CONTENT_URI);
	        		List<Long> localList = getMmsNativeIds();
					if (localList == null || nativeList == null) {
						break iteration;
					}
					List<Long> deleteList = new ArrayList<Long>();
					List<Long> syncList = new ArrayList<Long>();
					boolean needsSync = false;
					// A shorter local list alone is enough to request a sync, even if no id below
					// the local maximum is missing.
					if (localList.size() < nativeList.size()) {
						needsSync = true;
					}
					int posNative = 0;
					int posLocal = 0;
					// Example with native [10,12,15] and local [10,11]: 10 matches, 11 is added to
					// deleteList, and the leftover 12 and 15 join syncList; needsSync is already
					// true because 2 < 3.
					while (posNative < nativeList.size() && posLocal < localList.size()) {
			        	long nativeId = nativeList.get(posNative);
			        	long localId = localList.get(posLocal);
			        	if (nativeId == localId) {
			        		//same id. go to the next one
			        		posNative++;
			        		posLocal++;
			        	} else if (nativeId > localId) {
			        		//entry was deleted within android's database. delete the ones from wcl database too
							ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, type + "|native(" + posNative + "):" + nativeId + " local(" + posLocal + "):" + localId + " native > ToDelete");
			        		deleteList.add(localId);
			        		posLocal++;
			        	} else if (nativeId < localId) {
			        		//new mms to be synchronized
			        		needsSync = true;
			        		
			        		//check if nativeId is already in database
			        		if (MmsModule.getInstance().isMissingSync(nativeId, lastSync)) {
			        			syncList.add(nativeId);
			        		}
			        		posNative++;
			        	}
					}
					for (int i = posLocal; i < localList.size(); i++) {
			        	long localId = localList.get(i);
						ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, type + "|appending missing localList(" + i + "):" + localId);
						deleteList.add(localId);
					}
					for (int i = posNative; i < nativeList.size(); i++) {
						needsSync = true;
			        	long nativeId = nativeList.get(i);
						ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, type + "|appending missing nativeList(" + i + "):" + nativeId);
						syncList.add(nativeId);
					}
					ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "checkModifications" + type + " needs sync: " + needsSync + " syncList:" + syncList);
					ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "checkModifications" + type + " deleteList: " + deleteList);
					
					//delete not present entries first
					if (deleteList.size() > 0) {
		                deleteMMSNativeIds(deleteList);
					}
					
					//if there's something new in native database, synchronize it
					if (enableSync && needsSync) {
	    				if (MmsModule.getInstance().synchronizeMms(syncList)) {
	    					// The timestamp and broadcast are updated only when MmsModule reports
	    					// success.
	    					lastSyncMmsTimestamp = System.currentTimeMillis();
	    					broadcastReloadHistory();
	    				}

					}
	        		long duration = System.currentTimeMillis() - start;
					ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "checkModifications" + type + " | synchronize SMS onchange duration:" + duration);
				} finally {
		    		isBusy = false;
				}

	        	// Reads and clears the flag so that exactly one extra pass runs per request raised
	        	// during the previous pass.
	        	boolean hasPending = hasPendingMms;
	        	if (hasPendingMms) {
	        		hasPendingMms = false;
	        	}
		        
	        	if (!hasPending) {
	        		break;
	        	}
	        }
        } finally {
	        // Also runs after the early return for a busy or paused state, so every call logs a
	        // duration.
	        long duration = System.currentTimeMillis() - startup;
			ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "checkModifications" + type + " done. duration:" + duration);        	
        }
    }

	/**
	 * Guards writes to the native SMS store and SmsDB reads in syncSMS, smsReceived,
	 * internalSyncMessage(s) and synchronizeSms, so they do not interleave.
	 */
	protected static final Object syncLocker = new Object();

    /**
     * Returns the timestamp of the last message handled, or -1 when sync is disabled,
     * startSynchronization has never run, the app setting is off, or a pull is already running;
     * the caller stores the value only when it is not -1.
     */
    private long synchronizeSms(long lastSync) {
    	if (!DISABLE_SYNC && syncTask != null && AppSettingsService.isSmsSynchronizationActive()) {
    		if (isSyncronizing) {
    			lastSync = -1;
    		} else {
    			isSyncronizing = true;
    			int count = 0;
    			long start = System.currentTimeMillis();
    			ReportManagerAPI.trace(TAG, "starting synchronizeSms | start=" + start + ", lastSync=" + lastSync);
    			ReportManagerAPI.LogLevel logLevel = LogLevel.LL_TRACE;

    			boolean markAsRead = true;
    			if (KitKatHelper.isDefaultSmsApp(COMLib.getContext())) {
    				//if wcl is the default sms app we MUST NOT change the native read/seen status of the messages
    				markAsRead = false;
    			}
    			try {
    				// Decided once: when no last-sync time is stored, every page of this run takes
    				// the bulk path, reported in one callback and added to SyncDB without
    				// per-message lookups.
    				boolean isFirst = lastSync == 0;
    				ArrayList<NativeSMS> list;
    				// Each page is requested after the lastSync of the previous one, and the loop
    				// ends on the first empty page.
    				do {
    					synchronized (syncLocker) {
    						list = SmsDB.getSince(lastSync, SyncManager.MAX_SIZE, markAsRead);
    					}
    					int total = list.size();

    					if (!list.isEmpty()) {
    						if (isFirst) {
    							JniNativeSync.cbNativeSMSAdded(list, false);
    							SyncDB.add(Type.SMS, list);
    							NativeSMS sms = list.get(total-1);
    							// The cursor advances to the timestamp of the page's last element.
    							lastSync = sms.getTimestamp();
    							count += total;
    						} else {
    							for (NativeSMS sms : list) {
    								SyncInfo info = SyncManager.getSmsByNativeId(sms.getNativeId(), 0);
    								if (info != null) {
    									sms.setNetworkId(info.getNetworkId());
    									// Already stored at the same or a later time: for example,
    									// stored 1000 and native 900 is skipped, but lastSync
    									// still advances to 900.
    									if (info.getTimestamp() >= sms.getTimestamp()) {
    										lastSync = sms.getTimestamp();
    										ReportManagerAPI.log(logLevel, TAG, "synchronizeSms | Already processed sms:" + sms.getNativeId() + " contact:" + sms.getPeer() + " text:" + sms.getContent() + " info:" + info);
    										continue;
    									}
    								}
    								count++;

    								// The mapping is saved before the callbacks run, so a lookup
    								// made inside them finds it.
    								SyncManager.saveSms(sms.getNativeId(), sms.getNetworkId(), true, sms.getTimestamp());

    								ReportManagerAPI.log(logLevel, TAG, "synchronizeSms | Storing sms:" + sms.getNativeId() + " networkId:" + sms.getNetworkId() + " contact:" + sms.getPeer() + " text:" + sms.getContent());
    								// Messages already in DISPLAYED state go to the update or add
    								// callback, depending on whether a mapping existed; all others
    								// are handled as newly received SMS by SMSModule.
    								if (sms.getState() == State.DISPLAYED) {
    									//Just update stored message
    									if (info != null) {
    										JniNativeSync.cbNativeSMSUpdated(sms);
    									} else {
    										JniNativeSync.cbNativeSMSAdded(sms);
    									}
    								} else {
    									SMSModule.getInstance().processReceivedSms(sms);
    								}
    								
    								lastSync = sms.getTimestamp();

    								Thread.yield();
    							}
    						}
    					}
    				} while (!list.isEmpty());

    				// Marks native messages read only up to the last handled timestamp, and only
    				// when the app is not the default SMS app and something was handled.
    				if (count > 0 && markAsRead) {
    					//mark the synchronized native messages as read
    					markNativeSmsAsRead(null, lastSync);
    				}
    			} finally {
    				// Resetting in finally means an exception from a page does not block later
    				// pulls; the exception itself still reaches the caller.
    				isSyncronizing = false;
    			}

    			long duration = System.currentTimeMillis() - start;
    			ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "synchronizeSms | Ending SMS synchronization:" + duration + " ms total:" + count);
    		}
    	} else {
    		lastSync = -1;
    	}
    	return lastSync;
    }

	/**
	 * Returns ids in ascending order, skipping ids that are zero or below. Null is returned when
	 * the query throws, the cursor is null, or an id is not greater than the previous one: for
	 * [3,5,5] the second 5 returns null.
	 */
	private ArrayList<Long> getNativeIds(Uri uri) {
		long start = System.currentTimeMillis();
		ArrayList<Long> smsList = new ArrayList<Long>();

		Cursor cur;
		try {
			cur = COMLib.getContext().getContentResolver().query(uri, null,
				null, null, "_id asc");
		} catch (Exception e) {
			return null;
		}
			
		if (cur == null) {
			smsList = null;
		} else {
			try {
				long lastId = 0;
				while (cur.moveToNext()) {
					long nativeId = cur.getLong(cur.getColumnIndex("_id"));
					if (nativeId > 0) {
						if (nativeId <= lastId) {
							ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "getNativeIds | mismatch id:" + nativeId + " lastId:" + lastId);
							return null;
						}
						lastId = nativeId;
						smsList.add(nativeId);
					}
				}
			} finally {
				if (cur != null) cur.close();
			}
			long duration = System.currentTimeMillis() - start;
			ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "getNativeIds | returning:" + smsList.size() + " duration:" + duration);
		}
		return smsList;
	}
	
    /**
     * For each native id, its mapping rows are deleted first, then each of their network ids is
     * checked for a remaining mapping. The first network id still mapped elsewhere stops
     * processing of that native id's rows, and only unmapped network ids are sent for history
     * deletion. The provider row itself is not touched here.
     */
    public void deleteSMSNativeIds(List<Long> nativeIdList) {
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "content deleted. ids:" + nativeIdList);
        final ArrayList<String> deletionList = new ArrayList<String>(nativeIdList.size());
        for (long nativeId : nativeIdList) {
            List<SyncInfo> list = SyncManager.getSmsListByNativeId(nativeId, 0);
            if (list != null && !list.isEmpty()) {
                SyncManager.deleteSmsByNativeId(nativeId);

                for (SyncInfo info : list) {
                    ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "SMS deleted: " + info);
                    SyncInfo info2 = SyncManager.getByNetworkId(info.getNetworkId());
                    if (info2 != null) {
                        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "SMS|Found another nativeId for same networkId. info:" + info2);
                        break;
                    }
                    deletionList.add(info.getNetworkId());
                }
            }
        }

        if (!deletionList.isEmpty()) {
            // Deletion completes through the callback; the reload broadcast happens only when it
            // reports success.
            HistoryAPI.deleteHistoryByNetworkIds(new HistoryAPI.DeleteHistoryCallback() {
    			@Override
    			public void onDeleteHistory(boolean success) {
    				ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "SMS delete result:" + success);
    				if (success) {
    					broadcastReloadHistory();
    				}
    			}
    		}, deletionList);
        }
    }
    
    /**
     * Same procedure as deleteSMSNativeIds, applied to MMS mapping rows.
     */
    public void deleteMMSNativeIds(List<Long> nativeIdList) {
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "content deleted. ids:" + nativeIdList);
        final ArrayList<String> deletionList = new ArrayList<String>(nativeIdList.size());
        for (long nativeId : nativeIdList) {
            List<SyncInfo> list = SyncManager.getMmsListByNativeId(nativeId, 0);
            if (list != null && !list.isEmpty()) {
                SyncManager.deleteMmsByNativeId(nativeId);

                for (SyncInfo info : list) {
                    ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "MMS deleted: " + info);
                    SyncInfo info2 = SyncManager.getByNetworkId(info.getNetworkId());
                    if (info2 != null) {
                        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "MMS|Found another nativeId for same networkId. info:" + info2);
                        break;
                    }
                    deletionList.add(info.getNetworkId());
                }
            }
        }

        if (!deletionList.isEmpty()) {
            HistoryAPI.deleteHistoryByNetworkIds(new HistoryAPI.DeleteHistoryCallback() {
    			@Override
    			public void onDeleteHistory(boolean success) {
    				ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "MMS delete result:" + success);
    				if (success) {
    					broadcastReloadHistory();
    				}
    			}
    		}, deletionList);
        }
    }
    
 
 	/**
 	 * A null id targets the whole SMS URI. Only unread rows change, and when until > 0 the filter
 	 * becomes "read == 0 and date <= until", e.g. until = 1700 limits it to rows dated up to 1700.
 	 * Update errors are ignored.
 	 */
 	private void markNativeSmsAsRead(String id, long until) {
 		Uri uriSMSURI = Telephony.Sms.CONTENT_URI;
 		if (id != null) {
 			uriSMSURI = Uri.parse(Telephony.Sms.CONTENT_URI + "/" + id);
 		}
 		ContentValues values = new ContentValues();
 		values.put("read", 1);
 		values.put("seen", 1);
 		String where = "read == 0";
 		
 		if (until > 0) {
 			where += " and date <= " + until;
 		}
 		
 		try {
 			COMLib.getContext().getContentResolver().update(uriSMSURI, values, where, null);
 		} catch (Exception e) {
 			
 		}
 	}
  
 	private void broadcastReloadHistory() {
        Intent intent = new Intent(RELOAD_HISTORY_ACTION);
        COMLib.getContext().sendBroadcast(intent);
 	}

    /**
     * External signal; acted on by the next startSynchronization run or by a repeat pass of a
     * running SMS check.
     */
    public void setHasPendingSms(boolean b) {
    	hasPendingSms = b;
	}
    
    public void setHasPendingMms(boolean b) {
    	hasPendingMms = b;
	}

    /**
     * Under syncLocker, and only when enableNativeSync is set, the mapping is saved with native id
     * 0 before the Inbox insert and saved again with the new id afterwards. readStatus is 1 with
     * enableNativeSync and 0 otherwise. If the insert returns no URI, the second save stores
     * native id 0.
     */
    public void smsReceived(NativeSMS sms, int smsProtocol, boolean enableNativeSync) {
        Context context = COMLib.getContext();
    
		long newNativeId = 0;
		synchronized (syncLocker) {
			if (enableNativeSync) {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "SyncManager | onReceive save sms:" + sms.getContent() + " networkId:" + sms.getNetworkId());
				saveSms(0, sms.getNetworkId(), false, sms.getTimestamp());
			}
		
			// Passing 0 selects the insert path of syncToNative.
			newNativeId = syncToNative(context, sms, smsProtocol, enableNativeSync ? 1 : 0, newNativeId);
			
			if (enableNativeSync) {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "SyncManager | onReceive update sms:" + sms.getContent() + " networkId:" + sms.getNetworkId() + " nativeId:" + newNativeId);
				saveSms(newNativeId, sms.getNetworkId(), false, sms.getTimestamp());
			}
		}
    }
   
    /**
     * A positive nativeId updates that Inbox row, overwriting date with the current time.
     * Otherwise a row is inserted and its id is parsed from the last path segment of the returned
     * URI; a null URI leaves the input id unchanged.
     */
    private long syncToNative(Context context, NativeSMS sms, int protocol, int readStatus, long nativeId) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "SyncManager | onReceive synchronizing incoming sms");
        ContentValues values = new ContentValues();
        values.put("address", sms.getPeer());
        values.put("body", sms.getContent());
        values.put("protocol", protocol);
        values.put("read", readStatus);
        values.put("seen", readStatus);
        values.put("date", sms.getTimestamp());
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "SyncManager | syncToNative| address:" + sms.getPeer() + " | protocol=" + protocol + " | readStatus=" + readStatus+ " | nativeId=" + nativeId);

        Uri uri;
        
        if (nativeId > 0) {
            values.put("date", System.currentTimeMillis());
            context.getContentResolver().update(Inbox.CONTENT_URI, values, "_id="+nativeId, null);
        } else {
            uri = context.getContentResolver().insert(Inbox.CONTENT_URI, values);
            if (uri != null) {
                nativeId = Long.parseLong(uri.getLastPathSegment());
            }
        }
        return nativeId;
    }
    
    /**
     * DELIVERED writes status 0 and FAILED writes status 64; any other status returns without
     * writing. Update errors are ignored.
     */
    public void markNativeSmsAsDelivered(Uri uriSMSURI, SMSMessage.Status status) {
    	Context context = COMLib.getContext();
        ContentValues values = new ContentValues();
        switch (status) {
			case DELIVERED:
				values.put("status", 0);
				break;
			case FAILED:
				values.put("status", 64);
				break;
			default:
				return;
        }
        try {
        	context.getContentResolver().update(uriSMSURI, values, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Finds the first Inbox row for this address and protocol, clears its mapping and history
     * through deleteSMSNativeIds, then deletes the provider row; 0 means no match, and nothing is
     * done.
     */
    public void deleteOldMessage(Context context, String contact, int protocol) {
        try {
            long nativeId = getMessageIdFromProtocol(context, contact, protocol);
            if (nativeId > 0) {
                instance().deleteSMSNativeIds(new ArrayList<Long>(Arrays.asList(new Long[]{nativeId})));
                context.getContentResolver().delete(Uri.parse(Sms.CONTENT_URI + "/" + nativeId), null, null);
            }
        } catch (Exception ex) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "SyncManager | " + ex, ex);
        }
    }

    /**
     * Values are bound through selectionArgs. Returns the _id of the first matching row, or 0 when
     * the cursor is null or empty.
     */
    private long getMessageIdFromProtocol(Context context, String contact, int protocol) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "address = ? AND protocol = ?";
        String[] selectionArgs = {contact, Integer.toString(protocol)};
        Cursor cursor = SqliteWrapper.query(context, resolver, Inbox.CONTENT_URI, REPLACE_PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    public static long getMMSNativeId(String id) {
        return SyncDB.getNativeId(Type.MMS, id);
    }

    /**
     * Runs on the executor. Pending lists are read and cleared, SETs are replayed in this task,
     * and each DELETE is re-queued through deleteMessage, so deletes run after this task. If the
     * app is still not the default SMS app, these calls record the operations as pending again.
     */
    public void flushPendingOperations() {
        ReportManagerAPI.debug(TAG, "Flushing operations");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<NativeSMS> setList = SyncDB.getPendingSetOperations(Type.SMS);
                ArrayList<String> delList = SyncDB.getPendingDeleteOperations(Type.SMS);
                SyncDB.deletePendingOperations(Type.SMS);

                ReportManagerAPI.trace(TAG, "Flush SET list");
                internalSyncMessages(setList);
                for (String networkId : delList) {
                    ReportManagerAPI.trace(TAG, "Flush DEL list: " + networkId);
                    deleteMessage(networkId);
                }
            }
        });
    }

    /**
     * Only sets the flag; a check already running continues, and later checks just raise their
     * pending flags.
     */
    public static void pauseSync() {
        ReportManagerAPI.debug(TAG, "Pause sync");
        instance.isSyncPaused = true;
    }

    /**
     * Restarts scheduling so that checks deferred during the pause run now.
     */
    public static void resumeSync() {
        ReportManagerAPI.debug(TAG, "Resume sync");
        instance.isSyncPaused = false;
        instance.startSynchronization();
    }
}
