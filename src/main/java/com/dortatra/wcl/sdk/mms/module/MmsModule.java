/*
 * Bridges the device MMS provider and native code through a lazily built singleton whose
 * constructor sets up the operator settings parser, the MMS database, rate control, the download
 * manager and the push receiver. The sync methods read provider MMS rows in batches, record
 * native-to-network id pairs through SyncManager, and pass each message, once per recipient, to
 * the native processReceivedMmsBinary. Sending checks the caller and media, inserts a SendReq and
 * saves its id pair, then reports TRANSFERRING and starts MmsMessageSender. Retrieve requests fill
 * the translateId cache, which processMmsStatusChange reads to report under the network id.
 * nativeDbAccessLock keeps provider reads and the outgoing insert from running at the same time.
 */
package com.dortatra.wcl.sdk.mms.module;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.util.LruCache;

import com.dortatra.wcl.AppSettingsService;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.sdk.mms.MmsDatabase;
import com.dortatra.wcl.sdk.mms.TokenInfo;
import com.dortatra.wcl.sdk.mms.TokenManager;
import com.dortatra.wcl.sdk.mms.XmlMmsParser;
import com.dortatra.wcl.sdk.mms.entities.MmsSettings;
import com.dortatra.wcl.sdk.mms.transaction.MmsMessageSender;
import com.dortatra.wcl.sdk.mms.transaction.PushReceiver;
import com.dortatra.wcl.sdk.mms.transaction.Transaction;
import com.dortatra.wcl.sdk.mms.transaction.TransactionService;
import com.dortatra.wcl.sdk.mms.util.DownloadManager;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.sdk.mms.util.RateController;
import com.dortatra.wcl.sdk.mms.util.Utils;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.sync.JniNativeSync;
import com.dortatra.wcl.sdk.sync.NativeMMS;
import com.dortatra.wcl.sdk.sync.SyncInfo;
import com.dortatra.wcl.sdk.sync.SyncManager;
import com.dortatra.wcl.sdk.sync.UserDatabaseUtils;
import com.dortatra.wcl.util.COMLibPreferences;
import com.dortatra.wcl.util.KitKatHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendReq;

public class MmsModule {

	
	/**
	 * Row limit for each getMmsPduSince call; the sync loop keeps requesting batches of at most
	 * 250 until one comes back empty.
	 */
	private static final int MAX_SIZE = 250;
	private static final String TAG = "MMSModule";	
	
	/**
	 * Returned by sendMms and retrieveMmsNotificationFromId; SUCCESS means the sender or the
	 * retrieve service was started, not that delivery finished.
	 */
	public static enum SEND_MMS_RESULTS {
		SUCCESS, 
		ERROR_CONNECTIVITY_ERROR,
		ERROR_INVALID_PARAMS,
		ERROR_FILE_NOT_FOUND,
		ERROR_FILE_TOO_BIG,
		ERROR_FILE_NOT_MATCH_MEDIA_TYPE,
		ERROR_CANNOT_RESIZE_FILE,
		ERROR_NOT_DEFAULT_APP
	};

	
	private Context 	context;
	private static MmsModule instance = null;	
	private 			XmlMmsParser mmscSettings;
	private 			MmsDatabase mmsDatabase=null;	
	private 			PushReceiver mMmsPushReceiver; 
	/**
	 * Public so other code can share it; provider PDU reads and the insert-plus-saveMms step of a
	 * send are wrapped in it.
	 */
	public	final Object	nativeDbAccessLock = new Object();
	private static final int MAX_CONCURRENT_IDS = 20;
	/**
	 * Maps a retrieve request's localId2 to its networkId, holding at most 20 entries; once more
	 * retrieves are outstanding, the oldest mapping is evicted and processMmsStatusChange falls
	 * back to the raw id.
	 */
	private final		LruCache<String, String>	translateId = new LruCache<String, String>(MAX_CONCURRENT_IDS);

	/**
	 * Seconds subtracted from the sync start time when a sync run moves the cursor forward without
	 * finding any message.
	 */
	private static final int DELTA_SECS = 60;

	
	/**
	 * Synchronized so only one instance is built; the constructor calls Looper.prepare, which
	 * throws if the calling thread already has a Looper.
	 */
	public static synchronized MmsModule getInstance(){
		if(instance==null){
			ReportManagerAPI.log(LogLevel.LL_WARN, "MmsModule", "MmsStoragePath="+AppSettingsService.getReceivedFilesPath());
			instance = new MmsModule(COMLib.getContext());	
		}
		return instance;
	}
	
	/**
	 * Uses the library context rather than the stored field; repeated calls deliver another start
	 * command to the already running service.
	 */
	public void start(){
		ReportManagerAPI.log(LogLevel.LL_INFO, "MmsModule", "Starting TransactionService...");
		COMLib.getContext().startService(new Intent(COMLib.getContext(),
				TransactionService.class));
	}
	
	
	/**
	 * Runs the cursor-based sync first when no cursor is stored yet or no ids are given, saving
	 * the result only if positive, so a -1 from disabled sync keeps the old value. Then each
	 * listed native id is loaded and paired with network ids under the lock, and dispatched to
	 * native outside it. Returns false only when sync is disabled or inactive.
	 */
	public boolean synchronizeMms(List<Long> mmsIds) {

        // Per-user preference key holding the last sync cursor; 0 means no sync has been stored.
        String lastSyn = UserDatabaseUtils.getInstance().getUserDatabaseWithSuffix("mms_last_synch");
        long lastMms = COMLibPreferences.getLong(context, lastSyn, 0);

		/* Sync new ones */
		if (lastMms == 0 || mmsIds.isEmpty()) {
	        long tmpLastMms = synchronizeMms(lastMms);
	        if (tmpLastMms > 0)
	        {
	        	COMLibPreferences.putLong(context, lastSyn, tmpLastMms);
	        }
		}

		/* Sync those with id only */
        if (SyncManager.DISABLE_SYNC || !AppSettingsService.isSmsSynchronizationActive())
        {
            return false;
        }
        
        for (Long id : mmsIds)
        {
        	NativeMMS mms = null;
        	List<String> networkIds = new ArrayList<String>();
        	// The lock covers the PDU read and the saveMms calls, but is released before the
        	// native dispatch.
        	synchronized (nativeDbAccessLock) {
    			try {
    	            /* Obtain the document */
    				mms = mmsDatabase.getMmsPdu(id);
    				networkIds = getMmsNetworkIds(mms);
    			} catch (Exception e) {
    	    		// After a failure mms may be null or networkIds empty, in which case the
    	    		// dispatch below does nothing or only logs a count mismatch.
    	    		ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "synchronizeMms | error: " + mms + " with id:" + id, e);
    			}
			}
			processReceivedMmsBinary(mms, networkIds);
        }
        
		return true;
	}
	
	/**
	 * Splits the comma-separated peer string; the first recipient keeps the message's own network
	 * id and every later one gets a random UUID, each pair saved with the same native id and
	 * timestamp. Example: peer "A,B,C" gives [netId, uuid1, uuid2] and three saveMms calls. A null
	 * message or peer gives an empty list.
	 */
	private List<String> getMmsNetworkIds(NativeMMS nativeMMS) 
	{
		List<String> networkIds = new ArrayList<String>();
    	if (nativeMMS != null && nativeMMS.getPeer() != null)
    	{
    		String [] peers = nativeMMS.getPeer().split(",");
    		for (int i=0;i<peers.length;i++)
    		{
    			String networkId = nativeMMS.getNetworkId();
    			if (i>0)
    			{
    				networkId = UUID.randomUUID().toString();
    			}
    			networkIds.add(networkId);
            	SyncManager.saveMms(nativeMMS.getNativeId(), networkId, false, nativeMMS.getTimestamp());
    		}
    	}
    	return networkIds;
	}
	
	/**
	 * Splits the peer string again and requires one id per recipient; otherwise it only logs. For
	 * each recipient it overwrites the message's peer with that single address and calls the
	 * native overload, so the same NativeMMS is reused and ends holding the last address.
	 */
	private void processReceivedMmsBinary(NativeMMS nativeMMS, List<String> networkIds)
	{
    	if (nativeMMS != null && nativeMMS.getPeer() != null)
    	{
    		String [] peers = nativeMMS.getPeer().split(",");
    		if (peers.length != networkIds.size())
    		{
    			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "synchronizeMms | sync mms failed id: " + nativeMMS.getNativeId());
    		}
    		else
    		{
	    		for (String peer : peers)
	    		{
	    			// Consumes the caller's list front to back, pairing the ith recipient with the
	    			// ith id in the trace log.
	    			String networkId = networkIds.remove(0);
	    			ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "synchronizeMms | sync mms id: " + nativeMMS.getNativeId() + " networkid:" + networkId + " address:" + peer);
            	    nativeMMS.setPeer(peer);
        			processReceivedMmsBinary(nativeMMS);
	    		}
    		}
    	}
	}
	
	
	/**
	 * Returns -1 when sync is off, otherwise the new cursor. With a starting cursor of 0 every
	 * batch of this run goes to native in bulk through cbNativeMMSAdded and saveMmsList, since
	 * first never changes. With a nonzero cursor each message moves the cursor to its timestamp,
	 * but only messages with a file path are counted and dispatched per recipient.
	 */
	public long synchronizeMms(long mmsSynCursor) {
        if (SyncManager.DISABLE_SYNC || !AppSettingsService.isSmsSynchronizationActive())
        {
            return -1L;
        }
        long startTime = System.currentTimeMillis();
        long oldmmsSynCursor = mmsSynCursor;
        boolean first = mmsSynCursor==0;
        List<NativeMMS> mmslist;
        int total = 0;
        synchronized (nativeDbAccessLock) {
        	mmslist = mmsDatabase.getMmsPduSince(mmsSynCursor, MAX_SIZE);
		}
    	while (!mmslist.isEmpty())
    	{
    		if (first)
    		{
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "synchronizeMmsList | Got " + mmslist.size() + " MMSs");
                JniNativeSync.cbNativeMMSAdded(mmslist, false);
                markProcessed(mmslist);
                total+=mmslist.size();
                // The cursor becomes the timestamp of the batch's last entry, which is where the
                // next query starts.
                mmsSynCursor = mmslist.get(mmslist.size()-1).getTimestamp();
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "synchronizeMmsList | lastSyn: " + mmsSynCursor);
    		}
    		else
    		{
	            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "synchronizeMms | Got " + mmslist.size() + " MMSs");
	            for (NativeMMS mms : mmslist)
	            {
	                ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "synchronizeMms | sync mms: " + mms);
		            /* Update cursor */
		            mmsSynCursor = mms.getTimestamp();
		            if (mms.getFilePath() != null) 
		            {
		            	total++;
		            	List<String> networkIds = new ArrayList<String>();
			        	synchronized (nativeDbAccessLock) {
			    			try {
			    				networkIds = getMmsNetworkIds(mms);
			    			} catch (Exception e) {
			    				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "synchronizeMms | error: " + mms + " with id:" + mms.getNetworkId(), e);
			    			}
						}
			            processReceivedMmsBinary(mms, networkIds);
			            // Gives other threads a turn between messages during a long sync.
			            Thread.yield();
		            }
	            }
	            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "synchronizeMms | lastSyn: " + mmsSynCursor);
    		}
            // Next batch starts from the updated cursor; the loop ends on an empty result.
            mmslist = mmsDatabase.getMmsPduSince(mmsSynCursor, MAX_SIZE);
    	}
        // Only when something was dispatched are unread provider rows dated up to the cursor
        // marked read and seen.
        if (total>0) {
        	markNativeMmsAsRead(null, mmsSynCursor);
        }
        
        // When the cursor did not move, it jumps to the start time in seconds minus 60 if that is
        // later. Example: start 1,000,000,000 ms gives 1,000,000 - 60 = 999,940, which replaces an
        // old cursor of 0.
        if (oldmmsSynCursor==mmsSynCursor)
        {
            /* No mms were downloaded, move the cursor to shortly before the start time */
        	long correctSynctime = (startTime/1000)-DELTA_SECS;
        	if (correctSynctime>oldmmsSynCursor) {
        		mmsSynCursor = correctSynctime;
        	} else {
        		mmsSynCursor = oldmmsSynCursor;
	            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "synchronizeMms | lastSyn: " + mmsSynCursor);        		
        	}
        }
        
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "synchronizeMms | Ending MMS synchronization:" + (System.currentTimeMillis()-startTime) + " ms total:" + total);
        
        return mmsSynCursor;
		
	}
	
			
	/**
	 * Looks up settings for the current MCC and MNC; when the parser has no entry, a new
	 * MmsSettings carrying only those two codes is returned, so the result is never null.
	 */
	public MmsSettings getMmscSettings() {
		String mcc = PlatformService.getMCC();
		String mnc = PlatformService.getMNC();
		MmsSettings setting = mmscSettings.getSetting(mcc, mnc);
		if (setting ==null) {
			setting = new MmsSettings();
			setting.setMcc(mcc);
			setting.setMnc(mnc);
		}
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Retrieved:"+setting);
		return setting;
	}
	
	/**
	 * Gives the calling thread a Looper before the download manager and push receiver are set up,
	 * and enables the push receiver last.
	 */
	private MmsModule(Context context) { 
		this.context = context;
		this.mmscSettings = new XmlMmsParser(context); 
		this.mmsDatabase = new MmsDatabase(context);
		RateController.init(context);
		Looper.prepare();
		DownloadManager.init(context);
		this.mMmsPushReceiver = new PushReceiver(context);
		this.mMmsPushReceiver.enablePushReceiver();
    }

	
	public static SEND_MMS_RESULTS sendMMS(String msgId, String to, String mediaSource, MediaType mediaType) {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "MediaType=" + mediaType.getMajortype() + "/" + mediaType.getMinortype());
		// The media source is passed as the attachment name too, so the message subject becomes
		// the source's last path segment.
		return (MmsModule.getInstance().sendMms(msgId, to, mediaSource, mediaSource, mediaType));
	}
	
	public static SEND_MMS_RESULTS retrieveMMSNotificationFromId(String localId, String localId2, String networkId) {
		return (MmsModule.getInstance().retrieveMmsNotificationFromId(localId, localId2, networkId));
	}

	/**
	 * messageId is the combined string whose text before the first '|' is the provider URI of the
	 * retrieved message.
	 */
	public static void sendMmsReadReport(String messageId, String address) {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Sending deliver report to msgId:" + messageId);
		MmsModule.getInstance().deliverMmsReadReport(messageId, address);
	}

	
	/**
	 * Process an event for an incoming mms message
	 * @param uri - the native uri of the mms
	 * @param id - the global id of the mms - can be null
	 * @param state - the new state
	 */
	public void processIncomingMms(Uri uri, String id, NativeMMS.State state) {
		// Loads without the flag set; a URI with no PDU only logs a warning.
		GenericPdu pdu = mmsDatabase.retrieveMmsPdu(uri, false);
		if (pdu!=null) {
			long nativeId = 0;
			try {
				nativeId = Long.parseLong(uri.getLastPathSegment());	
			} catch (NumberFormatException e) {
			}
			boolean incoming = true;
			String from = "";
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "processIncomingMms uri:" + uri + " type:" + pdu.getMessageType());
			// Only send requests, notifications and retrieved messages continue; other PDU types
			// are ignored.
			if (pdu.getMessageType()!=PduHeaders.MESSAGE_TYPE_SEND_REQ && pdu.getMessageType()!=PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND && pdu.getMessageType() !=PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "processIncomingMms ignoring type uri:" + uri + " type:" + pdu.getMessageType());
				return;
			}
			long date;
			// Current time in seconds, used as the date for every incoming type.
			long dateServer=(System.currentTimeMillis()/1000L);
			// For an outgoing request the date comes from the PDU, the contact is the first
			// recipient and incoming is false; for incoming types the contact is the sender.
			if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_SEND_REQ) {
				date = ((SendReq)pdu).getDate();
				if (((SendReq)pdu).getTo()!=null && ((SendReq)pdu).getTo().length>0) {
					from = ((SendReq)pdu).getTo()[0].getString();
				}
				incoming = false;
			} else {
				date = dateServer;
				if (pdu.getFrom()!=null) {
					from = pdu.getFrom().getString();		
				}
			}
			// Without a caller id, the network id already stored for this native id is used when
			// one exists.
			if (id==null) {
				SyncInfo info = SyncManager.getMmsByNativeId(nativeId, 0L);
				if (info!=null) {
					id = info.getNetworkId();
				}
			}
			// Marks this one message read with the current time in milliseconds as the date bound.
			markNativeMmsAsRead(String.valueOf(nativeId), System.currentTimeMillis());
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "processIncomingMms nativeId:" + nativeId + " networkId:" + id + " contact:" + from + " server:" + dateServer);
			int type = pdu.getMessageType();
			String fileName = Utils.generateMmsName(type);
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "processIncomingMms uri:" + uri + " type:" + pdu.getMessageType() + " filename:" + fileName + " historyTimestamp:" + dateServer);
			// Only when the PDU was written to the generated file and the contact is non-empty is
			// the message saved and sent to native.
			if (MmsConverter.pduToFile(context, pdu, fileName)) {
				if (from==null || from.equals(""))
				{
					ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Ignoring notification for empty contact. Type:"+type);
				}
				else
				{
					boolean useNative = false;
					// With no known id a fresh UUID is assigned and saveMms is told to use the
					// native flag.
					if (id==null || id.equals("")) {
						id = UUID.randomUUID().toString();
						useNative = true;
					}
					SyncManager.saveMms(nativeId, id, useNative, date);
					NativeMMS mms = new NativeMMS();
					mms.setNetworkId(id);
					mms.setPeer(from);
					mms.setIncoming(incoming);
					mms.setState(state);
					// date is in seconds and the timestamp in milliseconds, e.g. 1,000 s becomes
					// 1,000,000 ms.
					mms.setTimestamp(date*1000L);
					mms.setNativeId(nativeId);
					mms.setFilePath(fileName);
					processReceivedMmsBinary(mms);
				}
			} else {
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Failed saving pdu to file:" + fileName + " from:" + from + " type:" + type);
			}
		} else {
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "processIncomingMms message not found with uri:" + uri);
		}
	}


	/**
	 * Reports under the network id recorded by a retrieve request, or the given id when none is
	 * cached. A null state fails at ordinal() inside the try and, like any native error, is only
	 * logged.
	 */
	public void processMmsStatusChange(String id, String to, NativeMMS.State state) {
		if (id==null) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "processMmsStatusChange with null id");
		} else {
			String networkId = translateId.get(id);
			if (networkId == null) {	
				networkId = id;
			}
			try {
				processMmsStatusChange(networkId, to, state.ordinal());
			} catch (Exception e) {
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "processMmsStatusChange error:" + e, e);
			}
		}
	}
	
	/**
	 * Native counterparts; the Java methods of the same names hand their final data to these.
	 */
	private native void processReceivedMmsBinary(NativeMMS message);
	private native void processMmsStatusChange(String id, String to, int state);


	
	/**
	 * True only when the provider has a row with this _id, a non-null thread, one of the three
	 * handled message types and a date at or before the given one. A null cursor or any query
	 * error ends in false.
	 */
	public boolean isMissingSync(long messageId, long date) {
        Uri mMmsURI = Telephony.Mms.CONTENT_URI;
        String selection = Telephony.Mms._ID + " = ? and thread_id not null and m_type in (?, ?, ?) and date <= ?";
        String[] selectionArgs={String.valueOf(messageId), String.valueOf(PduHeaders.MESSAGE_TYPE_SEND_REQ),String.valueOf(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF),String.valueOf(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND), String.valueOf(date)};
        Cursor cursor=null;
        try {
        	cursor = context.getContentResolver().query(mMmsURI, null, selection, selectionArgs, null);
        	if (cursor.moveToNext()) {
        		return true;
        	}
        	return false;
        } catch (Exception e) {
    		ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage(), e);
        } finally {
        	if (cursor!=null) {
            	cursor.close();
        	}
        }
		return false;
	}
	
	/**
	 * Checks run in order: default SMS app, non-empty parameters, media validity. The PDU is then
	 * built, inserted and its id pair saved under the lock, after which a token is made,
	 * TRANSFERRING is reported and sending starts. Any exception returns ERROR_CONNECTIVITY_ERROR.
	 */
	private SEND_MMS_RESULTS sendMms(String mmsId, String to, String mediaSource, String attachmentName, MediaType mediaType) {
		if (!KitKatHelper.isDefaultSmsApp(context))
		{
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "sendMms | Could not send Mms, not default application");
			return SEND_MMS_RESULTS.ERROR_NOT_DEFAULT_APP;
		}
		try {
			// Analyze media
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "sendMms | Received a call to send a Mms.\n"
					+ "mmsId '"
					+ mmsId
					+ "' - to '"
					+ to
					+ "' - mediaSource '"
					+ mediaSource
					+ "' - fileName '"
					+ attachmentName
					+ "' - mediaType '" + mediaType + "'");

			if (Utils.paramsAreInvalid(mmsId, to, mediaSource)) {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "sendMms | some params are invalid. Please check each one of them. All paramaters must not be null or empty.");
				return SEND_MMS_RESULTS.ERROR_INVALID_PARAMS;
			}

			SEND_MMS_RESULTS validationResult = Utils.mediaSourceValid(mediaSource, mediaType);
			if (validationResult != SEND_MMS_RESULTS.SUCCESS) {
				return validationResult;
			}

			// If I am here, everything is Ok to send the mms. 
			/* Insert into the data provider */
			Uri mNewMmsUri = null;
			SendReq final_pdu = new SendReq();
			synchronized(nativeDbAccessLock) {
				// For an already encoded MMS type the attachment file holds a PDU that is read
				// back as the SendReq; other types get a subject from the file name.
				if("application/vnd.wap.mms-message".equals(mediaType.toString())){
					final_pdu = (SendReq) MmsConverter.fileToPdu(context, attachmentName);
					mNewMmsUri = Utils.generateSendReq(context, mmsId, to, mediaSource, final_pdu);
				}
				else{
					String final_attachmentFileName = attachmentName;
					//Check if the attachmentName is a path, in this case, only the fileName will be used for the subject (which will be the name of the attach).
					if (final_attachmentFileName != null) {
						int pos = final_attachmentFileName.lastIndexOf("/");
						// Keeps only the text after the last slash when the slash is neither first
						// nor last, e.g. "/sdcard/pic.jpg" becomes "pic.jpg" while "pic.jpg" stays
						// whole.
						if (pos > 0 && pos + 1 < final_attachmentFileName.length()) {
							final_attachmentFileName = final_attachmentFileName.substring(pos + 1);
						}
						final_pdu.setSubject(new EncodedStringValue(final_attachmentFileName));
					}
					mNewMmsUri = Utils.generateSendReq(context, mmsId, to, mediaSource, attachmentName,mediaType, final_pdu);
				}
				// A failed insert is reported as a connectivity error; returning from inside the
				// synchronized block releases the lock.
				if(mNewMmsUri==null){
					return SEND_MMS_RESULTS.ERROR_CONNECTIVITY_ERROR;
				}
				long  	nativeMmsId = 0;
				try {
		        	// A non-numeric last segment leaves native id 0, which is still saved.
		        	nativeMmsId = Long.parseLong(mNewMmsUri.getLastPathSegment());	
		    	} catch (NumberFormatException ex) {
		    	}
				SyncManager.saveMms(nativeMmsId, mmsId, true, final_pdu.getDate());
			}
			
			long token = TokenManager.generateToken(new TokenInfo(to, mmsId, mNewMmsUri.getLastPathSegment()));
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Changing status MMS for uri:" + mNewMmsUri + " with status SENDING");
			// Status is reported before the sender starts, so native sees TRANSFERRING even if
			// sending later fails.
			processMmsStatusChange(mmsId, to, NativeMMS.State.TRANSFERRING);
			MmsMessageSender mMsgSender = new MmsMessageSender(context, mNewMmsUri,
					final_pdu.getMessageSize());
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "sending MMS");
			mMsgSender.sendMessage(token);

		} catch (Exception e) {
			ReportManagerAPI
					.log(LogLevel.LL_DEBUG, TAG,
							"Unable to start MMS Connectivity. Aborting MMS Transaction", e);
			return SEND_MMS_RESULTS.ERROR_CONNECTIVITY_ERROR;
		}

		return SEND_MMS_RESULTS.SUCCESS;
	}


	
	private void deliverMmsReadReport(String otherData,
			String to) {

	    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Sending read report with otherData:" + otherData);
		// The provider URI is the text before the first '|'.
		String uri = otherData.split("\\|") [0];
		if(uri!=null){
			GenericPdu pdu = mmsDatabase.retrieveMmsPdu(uri);
			// Only retrieved messages are answered; other PDU types or a missing PDU send nothing.
			if(pdu!=null && pdu instanceof RetrieveConf){
				RetrieveConf rc = (RetrieveConf)pdu;
				String mMessageId = null;
				
				if (rc.getMessageId() != null) {
					mMessageId = new String(rc.getMessageId());
				}
				// A read report is sent only for a retrieved message that has a message id, a sender
				// and a read-report value of 128.
				if(mMessageId!=null && rc.getReadReport() == PduHeaders.VALUE_YES && rc.getFrom()!=null){
					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Sending read report with messageId:" + mMessageId + " to:" + rc.getFrom().getString());
					MmsMessageSender.sendReadRec(context, rc.getFrom().getString(), mMessageId, PduHeaders.READ_STATUS_READ);
				} else {
					String froms="";
					if (rc.getFrom()!=null) {
						froms = rc.getFrom().toString();
					}
					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Not sending read report with messageId:" + mMessageId + " to:" + to + " otherto:" + froms + " readReport:" + rc.getReadReport());
				}
			}
		}
	}

	/**
	 * If TokenManager knows localId, its stored native message id is used for the inbox URI
	 * instead. The localId2-to-networkId pair is cached before the retrieve service starts so its
	 * later status changes report under networkId. Always returns SUCCESS once the service is
	 * started.
	 */
	private SEND_MMS_RESULTS retrieveMmsNotificationFromId(String localId, String localId2, String networkId) {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "retrieve local ID:" + localId + " networkId:" + networkId);
		String mmsId = localId;
		TokenInfo info = TokenManager.getByLocalId(localId);
		if (info!=null) {
			mmsId = info.getNativeMessageId();
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "retrieve local ID:" + localId + " converted to:" + mmsId);

		}
		translateId.put(localId2, networkId);
		Uri uri = Uri.parse(Telephony.Mms.Inbox.CONTENT_URI + "/" + mmsId);
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "retrieve local ID:" + localId + " uri:" + uri);
		Intent svc = new Intent(context, TransactionService.class);
		svc.putExtra("uri", uri.toString());
		svc.putExtra("localId", networkId);
		svc.putExtra("type", Transaction.RETRIEVE_TRANSACTION);
		context.startService(svc);
		return SEND_MMS_RESULTS.SUCCESS;
	}


	private void markProcessed(List<NativeMMS> list) {
    	SyncManager.saveMmsList(list);
		
	}

	private void markNativeMmsAsRead(String nativeId, long date) {
		Uri mmsUri = Uri.parse("content://mms");
		if(nativeId!=null) {
			mmsUri = Uri.parse("content://mms/"+nativeId);
		}
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("seen", 1);
        String where;
        where = "read == 0";
        if (date>0) {
        	where+=" and date <= "+date;
        }
        try	{
        	context.getContentResolver().update(mmsUri, values, where, null);
        } catch (Exception e) {

		}
    }

	
}
