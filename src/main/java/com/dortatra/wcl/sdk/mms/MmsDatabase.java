package com.dortatra.wcl.sdk.mms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.dortatra.wcl.AppSettingsService;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.entities.ContentPart;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.sdk.mms.util.Utils;
import com.dortatra.wcl.sdk.sync.NativeMMS;
import com.dortatra.wcl.sdk.sync.NativeMMS.State;
import com.dortatra.wcl.sdk.sync.SyncManager;
import com.dortatra.wcl.util.KitKatHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.MmsException;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduPersister;

/**
 * Class to access the MMS database.
 *
 */
public class MmsDatabase 
{
	private Context context;
	private static final int MAX_MMS_ID_CACHE = 50;
	private static final String TAG =  "MMSDatabase";
	private static final String MMS_INBOX_ID = "1";
	private static final String MMS_OUTBOX_ID = "2";
    private static final String MMS_SENT = "4";
	private static final String MMS_CONTENT_PROVIDER_URI = "content://mms";
    /**
     * Keys are "<nativeId>_<msgBox>" and only their presence matters. Only the 50 most recent keys
     * are kept, so an evicted row can be returned by retrieveMms again.
     */
    private LruCache<String, String> mmsIdsCache = new LruCache<String, String>(MAX_MMS_ID_CACHE);
    private List<String> supportedTypes;
    
	/**
	 * Constructor for the MmsDatabase.
	 * @param ctx the Android Application Context
	 */
	public MmsDatabase(Context ctx) {
		context = ctx;
        // Matched as lowercase prefixes, so any image, video or audio subtype passes, but among
        // text types only text/plain does.
        supportedTypes = Arrays.asList(new String[] { "image/", "video/", "audio/", "text/plain" });
	}

    /** Gets the list of MMS messages since a timestamp.
     * @param lastUpdateTime the last time interval since we need to retrieve new mms
     * @param limit the maximum number of messages to retrieve
     */
    public List<NativeMMS> getMMSMessageSince( long lastUpdateTime, int limit )
    {
        List<NativeMMS> mmsList = new ArrayList<NativeMMS>();
        ContentResolver cr = context.getContentResolver();
        ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_TRACE , TAG, "Get MMS since: " + lastUpdateTime);
        // lastUpdateTime goes into the selection unchanged, with no unit conversion; the match is
        // strictly greater than.
        Cursor curPdu = cr.query( Uri.parse( MMS_CONTENT_PROVIDER_URI ), null, "date > " + lastUpdateTime, null, "date ASC" );
        try
        {
            // Rows for which retrieveMms returns null do not count toward limit.
            while( curPdu != null && curPdu.moveToNext() )
            {
                NativeMMS mms = retrieveMms( curPdu );

                if( mms != null )
                {
                    // Check that it's not already processed
                    if( SyncManager.getMmsByNativeId(mms.getNativeId(), lastUpdateTime ) != null )
                    {
                        ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Ignoring already processed id:" + mms.getNativeId() );
                        continue;
                    }
                    mmsList.add( mms );
                    // The check comes after the add, so a limit of 0 or less still returns one
                    // message.
                    if( mmsList.size() >= limit)
                        break;
                }
            }
        }
        finally
        {
            if( curPdu != null )
                curPdu.close();
        }
        return mmsList;
    }

    /** Gets the list of MMS pdu messages since a timestamp.
	 * @param sinceMillis the last time interval since we need to retrieve new mms, in milliseconds since the epoch
	 * @param limit the maximum number of messages to retrieve
	 */
	public List<NativeMMS> getMmsPduSince(long sinceMillis, int limit)
	{
	    // The date column holds seconds. For example, 5999 ms becomes 5 s, and since the query
	    // uses ">", rows dated 5 s are excluded.
	    long since = sinceMillis / 1000;
	    List<NativeMMS> mmsList = new ArrayList<NativeMMS>();
        ContentResolver cr = context.getContentResolver();
        ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_TRACE , TAG, "Get MMS since: " + since);
        Cursor curPdu = cr.query( Uri.parse( MMS_CONTENT_PROVIDER_URI ), null, "date > " + since, null, "date ASC" );
        try
        {
            while( curPdu != null && curPdu.moveToNext() )
            {
            	NativeMMS mms = retrieveMms( curPdu );
                if( mms != null )
                {
                    // Check that it's not already processed
                    if( SyncManager.getMmsByNativeId(mms.getNativeId(), since) != null )
                    {
                        ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Ignoring already processed id:" + mms.getNativeId() );
                        continue;
                    }

                    // For mms with multiple recipients, the recipients are separated by ","
                    // create a separate entry for each recipient
                    String peers = mms.getPeer();
                    if( peers != null )
                    {
                        // Entries for "a,b,c" become three: the first keeps its networkId, and the
                        // others are clones with fresh random networkIds. All three share one
                        // native id.
                        String[] mmsAddresses = peers.split( "," );
                        for( int i = 0; i < mmsAddresses.length; ++i)
                        {
                            if( i > 0 )
                            {
                                // make a clone with a new networkId
                                mms = mms.clone();
                                mms.setNetworkId( UUID.randomUUID().toString() );
                            }
                        	mmsList.add( mms );
                        }
                    }
                    // This is checked only after all recipients are added, so the list can exceed
                    // limit. With limit 2, a first message with three recipients yields three
                    // entries.
                    if( mmsList.size() >= limit )
                    	break;
                }
            }
        }
        catch( Exception e )
        {
            // A failure stops the scan, but the entries gathered so far still go through the PDU
            // loop below.
            ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_ERROR , TAG, "Error:" + e, e );
        }
		finally
		{
		    if( curPdu != null )
		        curPdu.close();
		}

		// Load the pdu of each mms and write it to a file
		for( NativeMMS mms : mmsList )
		{
	        Uri uri = ContentUris.withAppendedId( Telephony.Mms.CONTENT_URI, mms.getNativeId() );
 
	        try
			{
		        GenericPdu pdu = PduPersister.getPduPersister( context ).load( uri );

		        if (pdu != null)
		        {
			        // This overrides the state computed in retrieveMms.
			        if ( pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND )
			            mms.setState( State.DISPLAYED );
	
			        // Write the stream data to a file
			        String fileName = Utils.generateMmsName( pdu.getMessageType() );
			        if (!MmsConverter.pduToFile( context, pdu, fileName ) )
			        {
			            ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_WARN , TAG, "synchronizeMms | ignoring mms: " + fileName );
			            // The entry stays in the returned list without a file path; the same
			            // applies when pdu is null or loading fails.
			            continue;
			        }
			        mms.setFilePath( fileName );
		        }
			}
			catch ( MmsException e )
			{
                ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_INFO , TAG, "Failed getting MMS pdu:" + e, e );
			}
		}
		return mmsList;
	}

    public NativeMMS getMmsPdu( long msgId )
    {
        NativeMMS mms = null;
        ContentResolver cr = context.getContentResolver();
        Cursor curPdu = cr.query( Uri.parse( MMS_CONTENT_PROVIDER_URI ), null, "_id = " + msgId, null, null );
        try
        {
            try
            {
                if( curPdu != null && curPdu.moveToNext() )
                    mms = retrieveMms( curPdu );
            }
            catch( Exception e )
            {
                ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_ERROR , TAG, "Error:" + e, e );
            }
        }
        finally
        {
            if( curPdu != null )
                curPdu.close();
        }

        if ( mms != null )
        {
            // Check that it's not already processed
            if( SyncManager.getMmsByNativeId( mms.getNativeId(), 0 ) != null )
            {
                ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Ignoring already processed id:" + mms.getNativeId() );
                mms = null;
            }
            else
            {
                Uri uri = ContentUris.withAppendedId( Telephony.Mms.CONTENT_URI, mms.getNativeId() );

                // Any exception here, including one from a null pdu, is caught below, and mms is
                // still returned without a file path.
                try
                {
                    GenericPdu pdu = PduPersister.getPduPersister( context ).load( uri );

                    if ( pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND )
                        mms.setState( State.DISPLAYED );

                    // Write the stream data to a file
                    String fileName = Utils.generateMmsName( pdu.getMessageType() );
                    if (!MmsConverter.pduToFile( context, pdu, fileName ) )
                    {
                        ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_WARN , TAG, "synchronizeMms | ignoring mms: " + fileName );
                        // Only a failed write drops the message entirely.
                        return null;
                    }
                    mms.setFilePath( fileName );
                }
                catch ( Exception e )
                {
                    ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_INFO , TAG, "Failed getting MMS pdu:" + e, e );
                }
            }
        }
        return mms;
    }

	/** Retrieves the MMS at the current cursor position
	 * @param curPdu the mms cursor
	 */
	public NativeMMS retrieveMms(Cursor curPdu) {
		NativeMMS mms = null;

		// Get nativeId
		long nativeId = curPdu.getLong( curPdu.getColumnIndex( "_id" ) );
		String msgBox = curPdu.getString( curPdu.getColumnIndex( "msg_box" ) );
		int msgType = curPdu.getInt( curPdu.getColumnIndex( "m_type" ) );
		// Only send request, retrieve confirmation and notification indication produce a
		// NativeMMS; every other m_type returns null.
		switch (msgType)
		{
		case PduHeaders.MESSAGE_TYPE_SEND_REQ:
		case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
		case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
		    // Sent messages are handled as outbox messages
		    if (msgBox.equals(MMS_SENT))
		        msgBox = MMS_OUTBOX_ID;

		    // Check status.
	        int deliveryStatus = PduHeaders.RESPONSE_STATUS_OK;

	        boolean isFailed = false;
	        int pos = curPdu.getColumnIndex( "resp_st" );
	        if ( pos >= 0 )
	        {
	            deliveryStatus = curPdu.getInt( pos );
	            // Response status 224 and above is treated as failure.
	            isFailed = ( deliveryStatus >= 224 ); // error response status
	        }

	        // -1 means read_status is absent and never matches 128.
	        int readStatus = -1;
	        pos = curPdu.getColumnIndex( "read_status" );
	        if ( pos >= 0 )
	           readStatus = curPdu.getInt( pos );


	        boolean isExpired = false;
		    if ( msgType == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND )
	        {
	            pos = curPdu.getColumnIndex( "exp" );
	            if ( pos >= 0 )
	            {
	                int expiryDate = curPdu.getInt( pos );
                    // exp is in seconds. The cast to long happens before multiplying so that large
                    // values such as 2147483647 * 1000 do not overflow int.
                    isExpired = ((long) expiryDate) * 1000 <= System.currentTimeMillis();
                }
	        }

		    // Check message type.
		    if (msgBox.equals(MMS_INBOX_ID) || msgBox.equals(MMS_OUTBOX_ID))
		    {
		        boolean isIncoming = true;
		        if (msgBox.equals(MMS_OUTBOX_ID))
		            isIncoming = false;

		        // Makes the get-then-put atomic so that two threads cannot both accept the same
		        // row. The key is stored before validation, so a row rejected at the nativeId and
		        // sender check is still skipped on later calls.
		        synchronized (mmsIdsCache)
		        {
		            // if it is already added, ignore it
		            // use different namespaces between inbox and outbox ids
		            String cacheKey = nativeId + "_" + msgBox;
		            if (mmsIdsCache.get( cacheKey ) != null)
		                return null;
		            mmsIdsCache.put( cacheKey, String.valueOf( nativeId ) );
		        }

		        // get subject
		        String subject = curPdu.getString(curPdu.getColumnIndex( "sub" ));

		        // Get date
		        long date = curPdu.getLong( curPdu.getColumnIndex( "date" ) );

		        // Get sender
		        List<String> msgSender = getMessageAddress( nativeId, msgBox.equals(MMS_OUTBOX_ID) );

		        // determines if it has been read
                String read = curPdu.getString( curPdu.getColumnIndex( "read" ) );
                boolean isRead = true;
                if (msgBox.equals(MMS_INBOX_ID))
                    isRead = (("1".equals(read)) || ("true".equalsIgnoreCase(read)));
		        if( !KitKatHelper.isDefaultSmsApp( context ) )
                    isRead = true;

		        // Later assignments win. The precedence is EXPIRED, then FAILED, then read
		        // incoming as DISPLAYED, then outgoing delivery or read status, then the default.
		        NativeMMS.State status;
		        if ( !isIncoming )
		            status = State.TRANSFERRING;
		        else // Incoming
		            status = State.TRANSFERRED;

		        // Because 128 is also the default, an outgoing row only reaches DELIVERED when
		        // resp_st exists and is not 128.
		        if ( ( deliveryStatus == PduHeaders.RESPONSE_STATUS_OK ) && !isIncoming )
                    status = State.TRANSFERRED;
		        else if ( ( readStatus == PduHeaders.READ_STATUS_READ ) && !isIncoming )
                    status = State.DELIVERED;

		        if ( isRead && isIncoming )
	                status = State.DISPLAYED;

		        if ( isFailed )
		            status = State.FAILED;

		        if ( isExpired )
		            status = State.EXPIRED;

		        // Rows with a non-positive id or no address return null.
		        if( nativeId > 0 && msgSender.size() > 0 )
		        {
		            String networkId = UUID.randomUUID().toString();
		            mms = new NativeMMS();
		            mms.setNetworkId( networkId );
		            mms.setPeer( Utils.join( msgSender, "," ) );
		            mms.setIncoming( isIncoming );
		            mms.setState( status );
		            // date is in seconds; the timestamp is in milliseconds.
		            mms.setTimestamp( date * 1000 );
		            mms.setNativeId( nativeId );
		            mms.setDisplayed(isRead);

					ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Retrieving mms details | subject:" + subject + " date: " + date + " address:" + msgSender + " msgBox:" + msgBox + " readStatus:" + readStatus + " status:" + status );
		        }
		        else
                    ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Ignoring invalid mms| id:" + nativeId + " subject:" + subject + " date: " + date + " address:" + msgSender + " msgBox:" + msgBox );
		    }

			break;
		}

		return mms;
	}


	/** Gets the MMS files for a MMS
	 * @param mms the native mms object.
	 */
	public ArrayList<ContentPart> retrieveMmsFiles(NativeMMS mms) {
        ArrayList<ContentPart> files = new ArrayList<ContentPart>();
        // Now per body part
        ContentResolver cr = context.getContentResolver();

        Cursor curPart = cr.query( Uri.parse( MMS_CONTENT_PROVIDER_URI + "/" + mms.getNativeId() + "/part"), null, null, null, null);
        // Used only to build the name of inline text parts, as "/<part>_<millis>.txt".
        int part = 0;
        try
        {
            while( curPart != null && curPart.moveToNext() )
            {
                String attachmentType = curPart.getString( curPart.getColumnIndex( "ct" ) );
                String strPartId = curPart.getString( curPart.getColumnIndex( "_id" ) );

                if( attachmentTypeIsSupported( attachmentType ) )
                {
                    // Check if it's a text part or image / sound,
                    // if it has a filename data
                    // then it's not a text part it can be an image, video or sound depending on the type

                    // Get the filename, if it is not set, it's a text part.
                    String strFilePath = null;
                    String data = curPart.getString( curPart.getColumnIndex("_data" ) );
                    // A null _data means an inline text part. Its text column becomes the content,
                    // and a .txt name is generated.
                    if ( data == null )
                    {
                        // In that case, assume .txt extension
                        data = "/" + part++ + "_" + System.currentTimeMillis() + ".txt";
                        strFilePath = curPart.getString( curPart.getColumnIndex("text" ) );
                    }
                    String extData = Utils.getMediaTypeFromMediaSource(data);

                    String name = curPart.getString( curPart.getColumnIndex( "cl" ) );
                    if ( name == null )
                        name = curPart.getString( curPart.getColumnIndex( "name" ) );
                    String ext = Utils.getMediaTypeFromMediaSource(name);

                    // Parts whose name yields no media type are skipped without logging.
                    if ( ext != null )
                    {
                        // Check if ext is already part of the file name
                        if ( ext.equalsIgnoreCase( extData ) )
                            ext = "";
                        else
                            ext = "." + ext;

                        // Get the real filename
                        String fileName = null;
                        // The file name is whatever follows the last '/'. Data with no '/' or
                        // ending in '/' gives null and logs a warning.
                        int pos = data.lastIndexOf('/');
                        if ( pos >= 0 )
                        {
                            if ( ( pos + 1 ) < data.length() )
                                fileName = data.substring( pos + 1 ) + ext;
                        }

                        if ( fileName != null )
                        {
                            if (strFilePath != null)      // no need to read data from db
                            {
                                // The text is encoded with the platform default charset.
                                strFilePath = GetMmsAttachmentFromContent( strFilePath.getBytes(), fileName );
                            }
                            else
                            {
                                strFilePath = GetMmsAttachmentFromDb( strPartId, fileName );
                            }

                            ContentPart file = new ContentPart( fileName, strFilePath, attachmentType );
                            files.add( file );
                        }
                        else
                        {
                            ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_WARN, TAG, "Received information is not valid. Filename missing: " + "data:" + data + " ext:" + ext + " name:" + name + " extData:" + extData );
                        }
                    }
                }
            }
        }
		finally
		{
		    // Close errors, including a null cursor, are swallowed so the collected files are
		    // still returned.
		    try { curPart.close(); } catch( Exception e ) { }
		}

		return files;
	}

    /**
     * Retrieves the complete mms pdu
     *
     * @param nativeId native message id
     * @return GenericPdu
     */
	public GenericPdu retrieveMmsPdu(String nativeId)
	{
        Uri uri = Uri.parse( MMS_CONTENT_PROVIDER_URI + "/" + nativeId );
        return retrieveMmsPdu(uri, false);
	}

    /**
     * Retrieves the complete mms pdu
     *
     * @param uri uri of the message in the db
     * @param verifyDuplication whether to verify if the message exists in the sync database, and skip it if it does.
     * @return GenericPdu
     */
    public GenericPdu retrieveMmsPdu(Uri uri, boolean verifyDuplication)
    {
        // Get nativeId
        long nativeId = 0;

        try
        {
        	GenericPdu pdu = PduPersister.getPduPersister(context).load(uri);
            try {
                // A non-numeric last segment leaves nativeId at 0, and the duplicate check still
                // runs with 0.
                nativeId = Long.parseLong(uri.getLastPathSegment());
            } catch (NumberFormatException nfe) {}

            if (verifyDuplication && SyncManager.getMmsByNativeId(nativeId, 0) != null) {
                return null;
            }

			return pdu;
		}
        catch (MmsException me)
        {
            ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed loading mms from uri:" + uri, me );
		}

		return null;
	}

	private boolean attachmentTypeIsSupported(String attachmentType)
    {
        String search = attachmentType.toLowerCase();
        for ( String supportedType : supportedTypes )
        {
                if ( search.startsWith( supportedType ) )
                        return true;
        }
        return false;
    }

	// get the file path of the mms files from the database.
	private String GetMmsAttachmentFromDb(String _id, String fileName)
	{
		String filePath = null;
        Uri partURI = Uri.parse( "content://mms/part/" + _id);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try
		{
		    is = context.getContentResolver().openInputStream(partURI);
			// Reads the part stream in 256-byte chunks.
			byte[] b = new byte[256];
			for (int len = 0; (len = is.read(b)) >= 0;)
			{
				baos.write(b, 0, len);
			}
		}
		catch (IOException e)
		{
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error trying to get the Mms Attachment.");
			return filePath;
		}
		finally
		{
		    if (is != null)
		        try { is.close(); } catch (IOException e) { }
		}
		// An empty stream yields a null path.
		if(baos.size() > 0)
		{
			byte[] content = baos.toByteArray();
			filePath = GetMmsAttachmentFromContent(content, fileName);
		}
		return filePath;

	}

    private String GetMmsAttachmentFromContent(byte[] content, String fileName)
    {
        String filePath = null;
        if(content!=null && content.length>0){
            try
            {
                // Every attachment is stored under the received-files directory with an "mms_"
                // prefix.
                filePath = AppSettingsService.getReceivedFilesPath() + "/mms_" + fileName;
                // Opened in overwrite mode, so content for a name that already exists replaces that
                // file.
                FileOutputStream os = new FileOutputStream(filePath, false);
                try
                {
                    os.write(content);
                }
                finally
                {
                    os.close();
                }
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Saving file in: " + filePath);
            }
            catch (IOException e)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error saving the Mms content in default storage path.");
                e.printStackTrace();
                return null;
            }
        }
        return filePath;
    }

	/**
	 * Goes in the db and return the address of the message
	 */
	public List<String> getMessageAddress(long mId, boolean isOutbox)
	{
		final String[] projection = new String[] {"*"};
		// 137 and 151 are the MMS PDU header field codes for From and To. Inbox rows yield the
		// sender, and outbox rows yield the recipients.
		String selection = "type=137";
		if (isOutbox)
		{
			selection = "type=151";
		}
		final Uri uriAddr = Uri.parse( MMS_CONTENT_PROVIDER_URI + "/" + mId + "/addr");
		List<String> returnAddress = new ArrayList<String>();

		final Cursor curAddr = context.getContentResolver().query(uriAddr, projection, selection, null, null);

		try
		{
			while (curAddr.moveToNext())
			{
				String address = curAddr.getString(curAddr.getColumnIndex("address"));
				if (address != null)
				{
					returnAddress.add(address);
				}
			}
		}
		finally {
			try { curAddr.close(); } catch ( Exception e ) { }
		}

		// This is an error.
		if (returnAddress.isEmpty())
		{
		    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not get the sender information.");
		}

		return returnAddress;
	}
}
