/*
 * Runs MMS send, retrieve, notification and read-report transactions inside an Android service.
 * Each start intent is posted to a handler on a private thread. An intent with extras becomes one
 * transaction; an alarm intent, or one without extras, makes the service scan the pending rows in
 * the PDU store and launch a transaction for each row. processTransaction requests the MMS network
 * feature: if the request has only started, the transaction waits in mPending, otherwise it runs
 * from mProcessing while a delayed message renews the network lease. A connectivity broadcast for
 * a connected MMS network drains mPending, and each finished transaction calls update, which
 * broadcasts the result and either starts the next pending item or ends connectivity.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_DEBUG;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_ERROR;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_TRACE;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_WARN;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.util.RateController;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.sync.SyncInfo;
import com.dortatra.wcl.sdk.sync.SyncManager;

import java.io.IOException;
import java.util.ArrayList;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPersister;

/**
 * Handles MMS transaction requests and pending messages, keeping the MMS
 * connectivity alive while transactions are running.
 *
 * @see TransactionSettings
 */
public class TransactionService extends Service implements Observer {

    private static final String TAG = "TransactionService";

    /**
     * Intents with this action, like intents carrying no extras, make onNewIntent scan the
     * pending-message table instead of launching a single transaction from the extras.
     */
    public static final String ACTION_ONALARM = "android.intent.action.ACTION_ONALARM";

    /**
     * Action of the broadcast sent when a transaction has completed.
     */
    public static final String TRANSACTION_COMPLETED_ACTION = "android.intent.action.TRANSACTION_COMPLETED_ACTION_W";

    /**
     * Extra keys put on the completion broadcast; STATE holds a TransactionState value and
     * STATE_URI the state's content URI.
     */
    public static final String STATE = "state";

    public static final String STATE_URI = "uri";

    public static final String TYPE = "type";

    /**
     * Only update adds this extra, filled from the state's history timestamp; sendNotification
     * never sets it.
     */
    public static final String SERVER_TIMESTAMP = "historyTimestamp";

    /**
     * Carries the transaction's local id, which for rows found by the database scan is the network
     * id looked up through SyncManager, or null when no record matches.
     */
    public static final String LOCALID = "localId";
        
    /**
     * Handler message codes, dispatched by ServiceHandler.handleMessage and turned into log names
     * by decodeMessage.
     */
    private static final int EVENT_TRANSACTION_REQUEST = 11;

    private static final int EVENT_CONTINUE_MMS_CONNECTIVITY = 13;

    private static final int EVENT_HANDLE_NEXT_PENDING_TRANSACTION = 14;

    private static final int EVENT_NEW_INTENT = 15;

    /**
     * Sent from onDestroy; handling it quits the handler thread's looper.
     */
    private static final int EVENT_QUIT = 100;

    /**
     * Codes for mToastHandler chosen by onNetworkUnavailable; TOAST_NONE means no message is sent.
     */
    private static final int TOAST_NONE = -1;

    private static final int TOAST_MSG_QUEUED = 1;

    private static final int TOAST_DOWNLOAD_LATER = 2;

    /**
     * Delay in milliseconds (30 seconds) before each EVENT_CONTINUE_MMS_CONNECTIVITY renewal
     * message is handled.
     */
    private static final int APN_EXTENSION_WAIT = 30 * 1000;

    private static final boolean DEBUG = true;

    /**
     * Handler bound to the HandlerThread started in onCreate; onNewIntent, transaction creation
     * and lease renewal all run on that thread, not on the main thread.
     */
    private ServiceHandler mServiceHandler;

    private Looper mServiceLooper;

    /**
     * Transactions that have been attached and started; its monitor is also the lock that guards
     * mPending everywhere in this class.
     */
    private final ArrayList<Transaction> mProcessing = new ArrayList<>();

    /**
     * Transactions waiting for MMS connectivity; processPendingTransaction removes them head
     * first, so they run in the order they were added.
     */
    private final ArrayList<Transaction> mPending = new ArrayList<>();

    /**
     * Assigned at the start of every onNewIntent; beginMmsConnectivity and isNetworkAvailable
     * dereference it without a null check, while endMmsConnectivity checks it.
     */
    private ConnectivityManager mConnMgr;

    // Locally implemented components
    private ConnectivityBroadcastReceiver mReceiver;

    /**
     * Created lazily by createWakeLock and not reference counted, so one release frees it however
     * many times it was acquired.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Counter of MMS connectivity requests made while the APN was already
     * active. Connectivity is only torn down when it is at most 1.
     */
    private int mmsNetworkCounter = 0;

    /**
     * The handler thread and handler are built before the receiver is registered because
     * ConnectivityBroadcastReceiver posts work through mServiceHandler.
     */
    @Override
    public void onCreate() {
    	ReportManagerAPI.log(LL_TRACE, TAG,"Creating TransactionService");

        HandlerThread thread = new HandlerThread(TAG);
        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        
        // Register a broadcast receiver to listen to connectivity change
        mReceiver = new ConnectivityBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, filter);
    }

    /**
     * Hands every non-null start intent to the handler thread, so the main thread never scans the
     * database or starts transactions; a null intent is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	Message msg = mServiceHandler.obtainMessage(EVENT_NEW_INTENT);
            // The start id travels in arg1 so that a later stopSelf for exactly this start can be
            // issued once its work ends.
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the handler thread; either launches one transaction from the intent extras or walks
     * the pending-message cursor, launching one transaction per usable row.
     */
    public void onNewIntent(Intent intent, int serviceId) {
        mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Checks only whether the TYPE_MOBILE_MMS network is reported available, not whether it is
        // connected.
        boolean noNetwork = !isNetworkAvailable();

        if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"onNewIntent: serviceId: " + serviceId + " extras: " + intent.getExtras() +
        		" intent=" + intent);
        if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"   networkAvailable=" + (!noNetwork) +
                " action:" + intent.getAction());
        // Any intent that has extras and is not the alarm action is treated as a single
        // transaction request described by a TransactionBundle.
        if (!ACTION_ONALARM.equals(intent.getAction()) && intent.getExtras() != null) {
        	   if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"onNewIntent: launch transaction...");
               TransactionBundle args = new TransactionBundle(intent.getExtras());
               launchTransaction(serviceId, args, noNetwork);
        } else {
        // Process the pending messages stored in the database.
            Cursor cursor = PduPersister.getPduPersister(this).getPendingMessages(
                    System.currentTimeMillis());
            // A null cursor is handled like an empty one in the else branch below: the retry alarm
            // is set and the service stops if idle.
            if (cursor != null) {
                try {
                    int count = cursor.getCount();

                    if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"onNewIntent: cursor.count=" + count );

                    // With no pending rows, RetryScheduler arms the next alarm before the service
                    // tries to stop.
                    if (count == 0) {
                    	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"onNewIntent: no pending messages. Stopping service.");
                        RetryScheduler.setRetryAlarm(this);
                        stopSelfIfIdle(serviceId);
                        return;
                    }

                    // getColumnIndexOrThrow throws if a column is missing; the finally block still
                    // closes the cursor in that case.
                    int columnIndex = cursor.getColumnIndexOrThrow("_id");
                    int columnIndexOfMsgId = cursor.getColumnIndexOrThrow("msg_id");
                    int columnIndexOfMsgType = cursor.getColumnIndexOrThrow("msg_type");
                    // Registering before the loop makes MmsSystemEventReceiver listen for
                    // connection-state changes before the first row makes the scan give up.
                    if (noNetwork) {
                    	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"onNewIntent: registerForConnectionStateChanges");
                        // set the flag to listen to Connectivity changes
                        MmsSystemEventReceiver.registerForConnectionStateChanges(getApplicationContext());
                    }

                    while (cursor.moveToNext()) {
                        long pendingId = cursor.getLong(columnIndex);
                        int msgType = cursor.getInt(columnIndexOfMsgType);
                        int transactionType = getTransactionType(msgType);

                        // Without a network the first row ends the whole scan:
                        // onNetworkUnavailable stops the service and none of the later rows are
                        // launched in this pass.
                        if(noNetwork) {
                        	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"cursor: noNetwork");
                            onNetworkUnavailable(serviceId, transactionType);
                            return;
                        }

                        // Rows of unknown type (-1) are skipped; retrieval rows are kept only when
                        // isTransientFailure accepts their err_type, and every other type is
                        // launched.
                        switch (transactionType) {
                            case -1:
                            	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"cursor: transactionType -1");
                                continue;
                            case Transaction.RETRIEVE_TRANSACTION:
                                // Only transiently failed retrievals are retried.
                            	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"cursor: transactionType RETRIEVE");
                                int failureType = cursor.getInt(cursor.getColumnIndexOrThrow(
                                                    "err_type"));
                                if (!isTransientFailure(failureType)) {
                                	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"cursor: is not transientFailure:" + failureType);
                                    continue;
                                }
                                break;
                            default:
                                break;
                        }
                        if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"cursor: transactionType default: "+transactionType );

                        // The message URI is the MMS content URI with msg_id appended, so for
                        // msg_id 42 the last path segment parses back to nid 42.
                        long msgId = cursor.getLong(columnIndexOfMsgId);
                        Uri uri = ContentUris.withAppendedId(
                                Telephony.Mms.CONTENT_URI, msgId);
                        String localId=null;
                        long nid=0;
                        // nid falls back to 0 when the last segment is not a number, and that 0 is
                        // still passed to the SyncManager lookup.
                        try {
                        	nid=Long.parseLong(uri.getLastPathSegment());
                        } catch(NumberFormatException e) {
                        	nid=0;
                        }
                        SyncInfo mms = SyncManager.getMmsByNativeId(nid, 0);
                		if (mms!=null) localId=mms.getNetworkId();
                        if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"settings localId: " + localId + " for uri:"+uri + " pendingId:" + pendingId);
                        TransactionBundle args = new TransactionBundle(
                        		transactionType, uri.toString(), localId);

                        // FIXME: We use the same startId for all MMs.
                        PduPersister.getPduPersister(this).markProcessing(pendingId, 86520000L);
                        // Only posts a request to the handler; noNetwork is false here because the
                        // check above already returned when there was no network.
                        launchTransaction(serviceId, args, noNetwork);
                    }
                } finally {
                    cursor.close();
                }
            } else {
            	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"onNewIntent: no pending messages. Stopping service.");
                RetryScheduler.setRetryAlarm(this);
                stopSelfIfIdle(serviceId);
            }
        }
    }

    /**
     * Stops only when no transaction is running or waiting; stopSelf(startId) itself has no effect
     * if a newer start id has arrived since.
     */
    private void stopSelfIfIdle(int startId) {
        synchronized (mProcessing) {
            if (mProcessing.isEmpty() && mPending.isEmpty()) {
            	ReportManagerAPI.log(LL_TRACE, TAG,"stopSelfIfIdle: STOP!");
                if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"stopSelfIfIdle: unRegisterForConnectionStateChanges");
                MmsSystemEventReceiver.unRegisterForConnectionStateChanges(
                        getApplicationContext());
                stopSelf(startId);
            }
        }
    }

    /**
     * Error types 0 through 9 count as transient, so 5 is retried while 10 or -1 are not.
     */
    private static boolean isTransientFailure(int type) {
        return type < 10 && type >= 0;
    }

    /**
     * A missing NetworkInfo for the MMS type counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo ni = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        return ni == null ? false : ni.isAvailable();
    }

    /**
     * Maps stored PDU message types to transaction types; an unknown type is logged and returns
     * -1, which callers skip.
     */
    private int getTransactionType(int msgType) {
        switch (msgType) {
        case PduHeaders.MESSAGE_TYPE_SEND_REQ:
            return Transaction.SEND_TRANSACTION;
        case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
            return Transaction.RETRIEVE_TRANSACTION;
        case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
            return Transaction.READREC_TRANSACTION;
        default:
        	ReportManagerAPI.log(LL_WARN, TAG,"Unrecognized MESSAGE_TYPE: " + msgType);
            return -1;
        }
    }

    /**
     * Posts an EVENT_TRANSACTION_REQUEST rather than running it now; called from onNewIntent on
     * the handler thread, so it is handled only after the current message returns.
     */
    private void launchTransaction(int serviceId, TransactionBundle txnBundle, boolean noNetwork) {
        if (noNetwork) {
            ReportManagerAPI.log(LL_WARN, TAG,"launchTransaction: no network error!");
            onNetworkUnavailable(serviceId, txnBundle.getTransactionType());
            return;
        }
        Message msg = mServiceHandler.obtainMessage(EVENT_TRANSACTION_REQUEST);
        msg.arg1 = serviceId;
        msg.obj = txnBundle;
        if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"launchTransaction: sending message " + msg);
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Retrievals show the download-later message, sends show the queued message, other types show
     * nothing, and the service is then stopped for this start id.
     */
    private void onNetworkUnavailable(int serviceId, int transactionType) {
        if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"onNetworkUnavailable: sid=" + serviceId + ", type=" + transactionType);

        int toastType = TOAST_NONE;
        if (transactionType == Transaction.RETRIEVE_TRANSACTION) {
            toastType = TOAST_DOWNLOAD_LATER;
        } else if (transactionType == Transaction.SEND_TRANSACTION) {
            toastType = TOAST_MSG_QUEUED;
        }

        if (toastType != TOAST_NONE) {
            mToastHandler.sendEmptyMessage(toastType);
        }
        stopSelf(serviceId);
    }

    /**
     * releaseWakeLock(false) frees the lock without touching mmsNetworkCounter; EVENT_QUIT is
     * queued, so messages already ahead of it are still handled before the looper quits.
     */
    @Override
    public void onDestroy() {
	    ReportManagerAPI.log(LL_TRACE, TAG,"Destroying TransactionService");
        if (!mPending.isEmpty()) {
        	ReportManagerAPI.log(LL_WARN, TAG,"TransactionService exiting with transaction still pending");
        }

        releaseWakeLock(false);

        unregisterReceiver(mReceiver);

        mServiceHandler.sendEmptyMessage(EVENT_QUIT);
    }

    /**
     * Returns null, so clients cannot bind; the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handle status change of Transaction (The Observable).
     * Whenever transaction finished make a call for this method.
     */
    @Override
    public void update(Observable transaction) {
        // Called by a finished transaction. It first updates the lists and connectivity under the
        // lock, then builds and sends the broadcast; the finally block always detaches,
        // unregisters and stops for the transaction's start id.
        Transaction transact = (Transaction) transaction;
        int serviceId = transact.getServiceId();

    	ReportManagerAPI.log(LL_TRACE, TAG,"update transaction " + serviceId);

        try {
            synchronized (mProcessing) {
            	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"Removing transaction: " + transact);
                mProcessing.remove(transact);
                if (!mPending.isEmpty()) {
                	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"update: handle next pending transaction...");
                	// The finished transaction's connection settings go with the message so the
                	// next pending transaction reuses them.
                	Message msg = mServiceHandler.obtainMessage(EVENT_HANDLE_NEXT_PENDING_TRANSACTION, transact.getConnectionSettings());
                    mServiceHandler.sendMessage(msg);
                } else {
                	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"update: endMmsConnectivity");
                	endMmsConnectivity();
                }
            }

            // Broadcast the result of the transaction.
            Intent intent = new Intent();
            intent.setAction(TRANSACTION_COMPLETED_ACTION);

            TransactionState state = transact.getState();
            int result = state.getState();
            intent.putExtra(STATE, result);
            intent.putExtra(TYPE, transact.getType());
            intent.putExtra(LOCALID, transact.getLocalId());
            intent.putExtra(SERVER_TIMESTAMP, state.getHistoryTimestamp());

            ReportManagerAPI.log(LL_TRACE, TAG,"Transaction complete: " + serviceId + " localId:" + transact.getLocalId() + " state:" + result);

            intent.putExtra(STATE_URI, state.getContentUri());

            // DUPLICATED returns before any broadcast, but the finally block still runs; a
            // successful send also updates RateController.
            switch (result) {
            case TransactionState.SUCCESS:
            	ReportManagerAPI.log(LL_TRACE, TAG,"Transaction complete: " + serviceId);
            	switch(transact.getType()) {
                case Transaction.NOTIFICATION_TRANSACTION:
                case Transaction.RETRIEVE_TRANSACTION:
                	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"transaction type:" + transact.getType());
                	break;
                case Transaction.SEND_TRANSACTION:
                    RateController.getInstance().update();
                    break;
                default:
                	break;
            	}
                break;
            case TransactionState.FAILED:
            	ReportManagerAPI.log(LL_TRACE, TAG,"Transaction failed: " + serviceId + " type:" + transact.getType());
                break;
            case TransactionState.DUPLICATED:
            	ReportManagerAPI.log(LL_TRACE, TAG,"Transaction duplicated: " + serviceId + " type:" + transact.getType());
            	return;
            default:
            	ReportManagerAPI.log(LL_TRACE, TAG,"Transaction state unknown: "+
            			serviceId + " " + result  + " type:" + transact.getType());
                break;
            }

            // Failed transactions are only broadcast for notification and retrieve transactions.
            if ((result != TransactionState.FAILED) ||
                (transact.getType() == Transaction.NOTIFICATION_TRANSACTION) ||
                (transact.getType() == Transaction.RETRIEVE_TRANSACTION)) {
            	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"update: broadcast transaction result " + result);
                sendBroadcast(intent);
            }
        } finally {
            // Runs on every exit, including the DUPLICATED return and exceptions, so the service
            // always stops observing the transaction.
            transact.detach(this);
            MmsSystemEventReceiver.unRegisterForConnectionStateChanges(getApplicationContext());
            stopSelf(serviceId);
        }
    }

    /**
     * Broadcasts the given result for a transaction.
     */
    public static void sendNotification(Context context, Transaction transact, int result) {
        // Broadcast the result of the transaction.
        Intent intent = new Intent();
        // Static counterpart of the broadcast in update, used by processPendingTransaction after
        // an IOException. The result comes from the caller rather than the transaction's state,
        // and no server timestamp is added.
        intent.setAction(TRANSACTION_COMPLETED_ACTION);

        TransactionState state = transact.getState();        
        intent.putExtra(STATE, result);
        intent.putExtra(TYPE, transact.getType());
        intent.putExtra(LOCALID, transact.getLocalId());

        ReportManagerAPI.log(LL_TRACE, TAG,"Transaction complete. localId:" + transact.getLocalId() + " state:" + result);

        intent.putExtra(STATE_URI, state.getContentUri());

        // Send the transaction broadcast.
        context.sendBroadcast(intent);
    }

    /**
     * Runs on the looper from onCreate's HandlerThread. processPendingTransaction is also called
     * from an AsyncTask worker, so shared list access goes through the mProcessing lock.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Used only to name message codes in the trace log.
         */
        private String decodeMessage(Message msg) {
            if (msg.what == EVENT_QUIT) {
                return "EVENT_QUIT";
            }  else if (msg.what == EVENT_CONTINUE_MMS_CONNECTIVITY) {
                return "EVENT_CONTINUE_MMS_CONNECTIVITY_W";
            } else if (msg.what == EVENT_TRANSACTION_REQUEST) {
                return "EVENT_TRANSACTION_REQUEST_W";
            } else if (msg.what == EVENT_HANDLE_NEXT_PENDING_TRANSACTION) {
                return "EVENT_HANDLE_NEXT_PENDING_TRANSACTION_W";
            } else if (msg.what == EVENT_NEW_INTENT) {
                return "EVENT_NEW_INTENT_W";
            }
            return "unknown message.what";
        }
        
        /**
         * Used only to name transaction types in the trace log.
         */
        private String decodeTransactionType(int transactionType) {
            if (transactionType == Transaction.NOTIFICATION_TRANSACTION) {
                return "NOTIFICATION_TRANSACTION";
            } else if (transactionType == Transaction.RETRIEVE_TRANSACTION) {
                return "RETRIEVE_TRANSACTION";
            } else if (transactionType == Transaction.SEND_TRANSACTION) {
                return "SEND_TRANSACTION";
            } else if (transactionType == Transaction.READREC_TRANSACTION) {
                return "READREC_TRANSACTION";
            }
            return "invalid transaction type";
        }

        @Override
        public void handleMessage(Message msg) {
        	ReportManagerAPI.log(LL_TRACE, TAG,"Handling incoming message: " + msg + " = " + decodeMessage(msg));

            // Stays null unless a request creates a transaction; in the request branch a null
            // value at the finally block means nothing took ownership, so connectivity is ended
            // and the service stopped.
            Transaction transaction = null;

            switch (msg.what) {
            case EVENT_NEW_INTENT:
                onNewIntent((Intent)msg.obj, msg.arg1);
                break;
            case EVENT_QUIT:
                getLooper().quit();
                return;

            // When no transaction is running or waiting, the renewal chain ends here without
            // renewing.
            case EVENT_CONTINUE_MMS_CONNECTIVITY:
                synchronized (mProcessing) {
                    if (mProcessing.isEmpty() && mPending.isEmpty()) {
                        return;
                    }
                }

                if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"handle EVENT_CONTINUE_MMS_CONNECTIVITY event...");

                // A result of 0 makes acquireWakeLock add one to mmsNetworkCounter, which the
                // decrement below takes back, so a counter of 1 goes to 2 and returns to 1; any
                // other result skips renewal and waits for the connectivity broadcast.
                try {
                    int result = beginMmsConnectivity();
                    if (result != 0) {
                    	ReportManagerAPI.log(LL_TRACE, TAG,"Extending MMS connectivity returned " + result +
                                " instead of APN_ALREADY_ACTIVE");
                        // Just wait for connectivity startup without
                        // any new request of APN switch.
                        return;
                    }
                } catch (IOException e) {
                	ReportManagerAPI.log(LL_WARN, TAG,"Attempt to extend use of MMS connectivity failed");
                    return;
                }

                // A lease renewal is not a new request, so it leaves the counter as it was.
                mmsNetworkCounter--;

                // Restart timer
                renewMmsConnectivity();
                break;

            case EVENT_HANDLE_NEXT_PENDING_TRANSACTION:
                // The local transaction is always null here, so processPendingTransaction takes
                // the head of mPending and applies the finished transaction's settings.
                processPendingTransaction(transaction, (TransactionSettings)msg.obj);
                break;

            case EVENT_TRANSACTION_REQUEST:
                // The start id that produced this request; it is handed to the new transaction and
                // used to stop the service if the request fails.
                int serviceId = msg.arg1;
                try {
                    TransactionBundle args = (TransactionBundle) msg.obj;
                    if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"EVENT_TRANSACTION_REQUEST MmscUrl=" +
                            args.getMmscUrl() + " proxy port: " + args.getProxyAddress());

                    // Set the connection settings for this transaction.
                    // If these have not been set in args, load the default settings.
                    TransactionSettings settings = (args.getMmscUrl() != null ?
                            new TransactionSettings(args.getMmscUrl(), args.getProxyAddress(),
                                    args.getProxyPort()) :
                            new TransactionSettings(TransactionService.this, null));

                    // Each supported type gets its own Transaction subclass; an unknown type
                    // returns and the finally block ends connectivity and stops the service.
                    int transactionType = args.getTransactionType();
                    if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"handle EVENT_TRANSACTION_REQUEST: transactionType="+transactionType+" "+decodeTransactionType(transactionType));
                    switch (transactionType) {
                        case Transaction.NOTIFICATION_TRANSACTION:
                            String uri = args.getUri();
                            if (DEBUG) ReportManagerAPI.log(LL_DEBUG, TAG,"creating NOTIFICATION_TRANSACTION transaction with uri:" + uri);
                            // With a URI the notification refers to a stored message; without one
                            // the raw push data in the bundle is parsed instead.
                            if (uri != null) {
                            	// request to retrieve for mms with uri
                                if (DEBUG) ReportManagerAPI.log(LL_DEBUG, TAG,"creating transaction with localId:" + args.getLocalId());
                                transaction = new NotificationTransaction(
                                    TransactionService.this, serviceId, settings, uri);
                                transaction.setLocalId(args.getLocalId());
                            } else {
                                // Only a parsed PDU whose type is a notification indication is
                                // accepted; anything else returns with a null transaction.
                                byte[] pushData = args.getPushData();
                                PduParser parser = new PduParser(pushData);
                                GenericPdu ind = parser.parse();

                                // 130: notification indication
                                if ((ind != null) && (ind.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)) {
                                    transaction = new NotificationTransaction(
                                        TransactionService.this, serviceId, settings,
                                        (NotificationInd) ind);
                                } else {
                                	ReportManagerAPI.log(LL_ERROR, TAG,"Invalid PUSH data.");
                                    transaction = null;
                                    return;
                                }
                            }                                     	
                            break;
                        case Transaction.RETRIEVE_TRANSACTION:
                            uri = args.getUri();
                            if (DEBUG) ReportManagerAPI.log(LL_DEBUG, TAG,"creating RETRIEVE_TRANSACTION transaction with uri:"+uri);
                                transaction = new RetrieveTransaction(TransactionService.this, serviceId, settings, args.getUri());
                                transaction.setLocalId(args.getLocalId());
                            break;
                        case Transaction.SEND_TRANSACTION:
                            uri = args.getUri();
                            if (DEBUG) ReportManagerAPI.log(LL_DEBUG, TAG,"creating SEND_TRANSACTION transaction with uri:"+uri);
                                transaction = new SendTransaction(TransactionService.this, serviceId, settings, args.getUri());
                            break;
                        case Transaction.READREC_TRANSACTION:
                            uri = args.getUri();
                            if (DEBUG) ReportManagerAPI.log(LL_DEBUG, TAG,"creating READREC_TRANSACTION transaction with uri:"+uri);
                                transaction = new ReadRecTransaction(TransactionService.this, serviceId, settings, args.getUri());
                            break;
                        default:
                            ReportManagerAPI.log(LL_WARN, TAG,"Invalid transaction type: " + serviceId);
                            transaction = null;
                            return;
                    }
                    if (DEBUG) ReportManagerAPI.log(LL_DEBUG, TAG,"creating transaction "+transactionType+" with localId:" + args.getLocalId());
                    // Applied for every type, so send and read-report transactions, which were not
                    // given a local id in their branches, get one here.
                    transaction.setLocalId(args.getLocalId());

                    // An invalid transaction is released and dropped, leaving transaction null so
                    // the finally block stops the service.
                    if (!transaction.isValid()) {
                        transaction.release(TransactionService.this);
                        transaction = null;
                        return;
                    }

                    // An IOException from beginMmsConnectivity inside processTransaction is caught
                    // below, not returned as false.
                    if (!processTransaction(transaction)) {
                        transaction = null;
                        return;
                    }

                    ReportManagerAPI.log(LL_TRACE, TAG,"Started processing of incoming message: " + msg);
                } catch (Exception ex) {
                	// Detaches the failed transaction and removes it from mProcessing; setting it
                	// to null makes the finally block end connectivity and stop the service.
                	ReportManagerAPI.log(LL_WARN, TAG,"Exception occurred while handling message: " + msg, ex);

                    if (transaction != null) {
                        try {
                            transaction.detach(TransactionService.this);
                            if (mProcessing.contains(transaction)) {
                                synchronized (mProcessing) {
                                	ReportManagerAPI.log(LL_TRACE, TAG,"Removing transaction: " + transaction);
                                    mProcessing.remove(transaction);
                                }
                            }
                        } catch (Throwable t) {
                            ReportManagerAPI.log(LL_ERROR, TAG,"Unexpected Throwable.", t);
                        } finally {
                            // Set transaction to null to allow stopping the
                            // transaction service.
                            transaction = null;
                        }
                    }
                } finally {
                    // Reached on every exit of this branch; a non-null transaction is now owned by
                    // one of the lists and will report back through update.
                    if (transaction == null) {
                        // Transaction is null. Stop this service because we don't need it.
                        ReportManagerAPI.log(LL_TRACE, TAG,"Transaction was null. Stopping self: " + serviceId);
                        endMmsConnectivity();
                        stopSelf(serviceId);
                    }
                }
                break;

            default:
            	ReportManagerAPI.log(LL_WARN, TAG,"what=" + msg.what);
                break;
            }
        }

        /**
         * Takes at most one transaction from the head of mPending and starts it. mProcessing's
         * size is read under the same lock, and if nothing is pending and that size was 0,
         * connectivity is ended.
         */
        public void processPendingTransaction(Transaction transaction, TransactionSettings settings) {
            if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"processPendingTxn: transaction=" + transaction);

            int size;
            synchronized (mProcessing) {
            	if (!mPending.isEmpty()) {
                    transaction = mPending.remove(0);
                    if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"Removing pending transaction: " + transaction);
                }
                size = mProcessing.size();
            }

            if (transaction != null) {
	            try {
                    // Settings are replaced only when the caller supplied them, for example from
                    // the MMS network's extra info.
                    if (settings != null) {
                        transaction.setConnectionSettings(settings);
                    }

	                int serviceId = transaction.getServiceId();
	                if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"processPendingTxn: process " + serviceId);
	
	                // processTransaction may put the transaction back into mPending if the
	                // connectivity request has again only started.
	                if (processTransaction(transaction)) {
	                	ReportManagerAPI.log(LL_TRACE, TAG,"Started deferred processing of transaction  " + transaction);
	                } else {
	                    stopSelf(serviceId);
	                }
	            } catch (IOException e) {
	            	// On failure to get connectivity the transaction is detached, removed and
	            	// reported as FAILED; connectivity is ended only if nothing else was
	            	// processing when the size was read.
	            	ReportManagerAPI.log(LL_WARN, TAG,e.getMessage(), e);
	                transaction.detach(TransactionService.this);
	                synchronized (mProcessing) {
	                    mProcessing.remove(transaction);
	                }
	                sendNotification(TransactionService.this, transaction, TransactionState.FAILED);
	                if (size == 0) {
	                    endMmsConnectivity();
	                }
	                stopSelf(transaction.getServiceId());
	            }
            } else if (size == 0) {
            	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"processPendingTxn: no more transaction, endMmsConnectivity");
                endMmsConnectivity();
            }            
        }

        /**
         * Both lists are checked for an equivalent transaction first; a duplicate still renews the
         * connectivity request but is neither attached nor stored. Otherwise the result of
         * beginMmsConnectivity decides whether the transaction waits or runs now.
         */
        private boolean processTransaction(Transaction transaction) throws IOException {
            synchronized (mProcessing) {
                for (Transaction pendingTransaction : mPending) {
                    if (pendingTransaction.isEquivalent(transaction)) {
                    	ReportManagerAPI.log(LL_TRACE, TAG,"Transaction already pending: " + transaction +
                    			" with localId:"+transaction.getLocalId());
                        beginMmsConnectivity();
                        return true;
                    }
                }
                 
                for (Transaction processingTransaction : mProcessing) {
                    if (processingTransaction.isEquivalent(transaction)) {
                        ReportManagerAPI.log(LL_TRACE, TAG,"Duplicated transaction: " + transaction +
                                " transaction with localId:"+transaction.getLocalId());
                    	beginMmsConnectivity();
                        return true;
                    }
                }

                // 1 is APN_REQUEST_STARTED: defer the transaction until MMS connectivity is up.
                ReportManagerAPI.log(LL_TRACE, TAG,"processTransaction: call beginMmsConnectivity...");
                int connResult = beginMmsConnectivity();
                // beginMmsConnectivity returns only 0 or 1 and throws for anything else, so a
                // result of 0 is the only way into mProcessing.
                if (connResult==1) {
                	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"processTransaction: connResult=APN_REQUEST_STARTED, defer transaction pending MMS connectivity. Transaction:"+transaction);
                    mPending.add(transaction);
                    return true;
                } else {
                    ReportManagerAPI.log(LL_TRACE, TAG,"Adding transaction to 'mProcessing' list: " + transaction);
                    mProcessing.add(transaction);
                }
            }

            // Set a timer to keep renewing our "lease" on the MMS connection
            sendMessageDelayed(obtainMessage(EVENT_CONTINUE_MMS_CONNECTIVITY),
                    APN_EXTENSION_WAIT);

            if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"processTransaction: starting transaction " + transaction);

            // Attaching before process makes sure the transaction's completion reaches update on
            // this service.
            transaction.attach(TransactionService.this);
            transaction.process();
            return true;
        }
    }

    /**
     * Runs on the main thread for every connectivity change; it renews the lease while work is
     * pending and, once the MMS network is connected with a usable MMSC URL, starts one pending
     * transaction.
     */
    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            ReportManagerAPI.log(LL_WARN, TAG,"ConnectivityBroadcastReceiver.onReceive() action: " + action);

            // Only the connectivity action registered in onCreate is handled.
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }

            // Keep renewing the MMS connectivity while transactions are pending.
            synchronized (mProcessing) {
                if (! mPending.isEmpty()) {
                    renewMmsConnectivity();
                }
            }

            NetworkInfo mmsNetworkInfo = (NetworkInfo)intent.getParcelableExtra(
                    ConnectivityManager.EXTRA_NETWORK_INFO);
            if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"Handle ConnectivityBroadcastReceiver.onReceive(): " +
                    mmsNetworkInfo);

            // Broadcasts for other network types stop here, except that a 2GVoiceCallEnded reason
            // triggers another renewal attempt.
            if (mmsNetworkInfo == null || mmsNetworkInfo.getType() !=
                ConnectivityManager.TYPE_MOBILE_MMS) {
                if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"  type is not TYPE_MOBILE_MMS, bail:" +
                        (mmsNetworkInfo==null?"":mmsNetworkInfo.getType()));

                if (mmsNetworkInfo != null && mmsNetworkInfo.getReason() != null && 
                    "2GVoiceCallEnded".equals(mmsNetworkInfo.getReason())) {
                    if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"  reason is 2GVoiceCallEnded, retrying mms connectivity");
                    renewMmsConnectivity();
                }
                return;
            }

            // A disconnected MMS network is ignored; a later broadcast will report when it
            // connects.
            if (!mmsNetworkInfo.isConnected()) {
                if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"  TYPE_MOBILE_MMS not connected, bail");
                return;
            }

            // Settings are built from the MMS network's extra info; an empty MMSC URL means there
            // is nowhere to send, so nothing is started.
            TransactionSettings transactionSettings = new TransactionSettings(
                    TransactionService.this, mmsNetworkInfo.getExtraInfo());

            if (TextUtils.isEmpty(transactionSettings.getMmscUrl())) {
            	if (DEBUG) ReportManagerAPI.log(LL_TRACE, TAG,"  empty MMSC url, bail");
                return;
            }

            renewMmsConnectivity();

            // Start a new AsyncTask to handle the pending transaction process in a separate
            // worker thread.
            new AsyncTask<TransactionSettings, Void, Boolean>() {
            	// Drains one pending transaction off the main thread; the return value is not
            	// used.
            	protected Boolean doInBackground(TransactionSettings... params) {
                    if (params.length == 1) {
                        mServiceHandler.processPendingTransaction(null, params[0]);
                    }
                    return null;
                }
            }.execute(transactionSettings);
        }
    };

    /**
     * Created with the no-argument Handler constructor while the service object is built, so it
     * runs on that thread's looper and maps toast codes to message keys for PlatformService.
     */
    public Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String toastKey = null;
        	if(msg.what == TOAST_MSG_QUEUED) {
        		toastKey = "message_queued";
        	} else if(msg.what == TOAST_DOWNLOAD_LATER) {
        		toastKey = "download_later";
        	}
        	if(toastKey != null) {
        		PlatformService.showErrorKey(toastKey);
        	}
        }
    };

	/**
	 * Synchronized so that concurrent callers create the wake lock only once.
	 */
	private synchronized void createWakeLock() {
        // Create a new wake lock if we haven't made one yet.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Connectivity");
            mWakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Expects createWakeLock to have run, as beginMmsConnectivity does; mmsNetworkCounter grows
     * only when the APN was already active.
     */
    private void acquireWakeLock(boolean isApnActive) {
        // It's okay to double-acquire this because we are not using it
        // in reference-counted mode.
        mWakeLock.acquire();
        if(isApnActive)
        	mmsNetworkCounter++;
    }

    /**
     * The counter falls only when the lock was actually held and the caller is ending
     * connectivity; from 2 with the lock held it goes to 1, and with the lock not held it stays at
     * 2.
     */
    private void releaseWakeLock(boolean isEndMmsConnectivity) {
        // Don't release the wake lock if it hasn't been created and acquired.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            if(isEndMmsConnectivity)
            	mmsNetworkCounter--;
        }
    }

    /**
     * Requests the MMS network feature; a result of 0 or 1 takes the wake lock and is returned,
     * and any other value becomes an IOException.
     */
    protected int beginMmsConnectivity() throws IOException {
        createWakeLock();

        int result = mConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, 
                "enableMMS");

        ReportManagerAPI.log(LL_TRACE, TAG,"beginMmsConnectivity: result=" + result);
        
        switch (result) {
            case 0: // APN_ALREADY_ACTIVE
            case 1: // APN_REQUEST_STARTED
            	// The counter is only increased when the APN was already active.
                acquireWakeLock(result==0);
                return result;
        }

        throw new IOException("Cannot establish MMS connectivity");
    }

    /**
     * The feature is released and pending renewals are cancelled only when mmsNetworkCounter is at
     * most 1, but the finally block always tries to release the wake lock; with a counter of 3 and
     * the lock held, the feature stays on and the counter becomes 2.
     */
    protected void endMmsConnectivity() {
        try {
        	ReportManagerAPI.log(LL_TRACE, TAG,"endMmsConnectivity counter:"+mmsNetworkCounter);
        	if(mmsNetworkCounter <=1 ) {
        		// Take a look at whether we have requested to keep our MMS
        		// connection "alive" using a timer
	            mServiceHandler.removeMessages(EVENT_CONTINUE_MMS_CONNECTIVITY);
	            if (mConnMgr != null) {
	                mConnMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
	                        "enableMMS");
	            }
        	}
        } finally {
            releaseWakeLock(true);
        }
    }

    /**
     * Posts one renewal message after APN_EXTENSION_WAIT; the EVENT_CONTINUE_MMS_CONNECTIVITY case
     * calls this again after a successful extension, so renewals repeat until the lists are empty
     * or an extension does not return 0.
     */
    private void renewMmsConnectivity() {
        // Send a delayed-message for renewing our "lease" on the MMS connection
        mServiceHandler.sendMessageDelayed(
                mServiceHandler.obtainMessage(EVENT_CONTINUE_MMS_CONNECTIVITY),
                APN_EXTENSION_WAIT);
    }
}
