package com.dortatra.wcl.sdk.plugin.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to store information about a push session
 */
public class PluginSessionStorage {
	private static final String TAG = "PluginSessionStorage";
	private static final String DATABASE_NAME = "plugin_sessions.db";
	private SQLiteDatabase database;
	private PluginSessionDbHelper dbHelper;
    
	/**
	 * Flags are stored as the text "true" or "false" from String.valueOf and read back with
	 * Boolean.parseBoolean. The query in getSessionsWithoutNotification matches that exact text.
	 */
	private String[] allColumns = { 
    	"sessionId", "userId",
    	"title", "subtitle", "mimetype",
    	"notified", "closed"
	};

	/**
	 * Constructor
	 * @param context is the context who created this object.
	 */
	public PluginSessionStorage(Context context) {
		dbHelper = new PluginSessionDbHelper(context, DATABASE_NAME);
	}

	/**
	 * Method used to open a connection with the database
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Method used to close a connection with the database, used when a client is done using the persistence.
	 */
	public void close() {
		// The database field is kept after closing, so the null checks still pass. Call open()
		// again before further use.
		dbHelper.close();
	}

	/**
	 * Method that stores a plugin session information into persistence
	 * @param sessionId is the id of the session
	 * @param callerId is the account caller id
	 * @param title is to be used as the title for the session in the nominal push notification message
	 * @param subtitle is to be used as the subtitle for the session in the nominal push notification message 
	 * @param mimetype is the mime type of the session
	 * @param notified is a flag used to determine if the nominal push notification was already launched
	 * @param closed is a flag that defines if the session was already closed
	 * @throws PluginDatabaseException
	 */
	public void storeSession( String sessionId, String callerId, String title, String subtitle, String mimetype, boolean notified, boolean closed )
		throws PluginDatabaseException
	{
		if ( database == null ){
            throw new PluginDatabaseException( "Plugin database not initialized" );
		}

		final String SQL_INSERT = "insert into plugin_sessions(sessionId,userId,title,subtitle,mimetype,notified,closed)"
                + " values (?,?,?,?,?,?,?)";
		
		if( sessionExists( sessionId ) ){
			updateSession( sessionId, callerId, title, subtitle, mimetype, notified, closed);
			return;
		}

		// Insert errors are logged and rethrown as PluginDatabaseException. Without
		// setTransactionSuccessful, endTransaction rolls the insert back. bindString throws
		// IllegalArgumentException on a null value, so a null title, subtitle or mimetype ends up here.
		try{
			database.beginTransaction();
		
			SQLiteStatement insert = database.compileStatement( SQL_INSERT );
			insert.bindString(1, sessionId);
			// Only the username part of the caller id is stored. getContactPluginSessions filters
			// on the same derivation, so both must receive caller ids in the same form.
			insert.bindString(2, new URI( callerId ).getUsername());
			insert.bindString(3, title);
			insert.bindString(4, subtitle);
			insert.bindString(5, mimetype);
			insert.bindString(6, String.valueOf( notified ));
			insert.bindString(7, String.valueOf( closed ));
			insert.execute();
			database.setTransactionSuccessful();
		}catch (Exception e){
			ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error saving list: " + e);
			throw new PluginDatabaseException( "Error saving session: " + e );
		}finally {
			database.endTransaction();
    	}
	}
	
	/**
	 * Method that updates a plugin session information into persistence
	 * @param sessionId is the id of the session
	 * @param callerId is the account caller id
	 * @param title is to be used as the title for the session in the nominal push notification message
	 * @param subtitle is to be used as the subtitle for the session in the nominal push notification message 
	 * @param mimetype is the mime type of the session
	 * @param notified is a flag used to determine if the nominal push notification was already launched
	 * @param closed is a flag to determine if a session was closed or not
	 * @throws PluginDatabaseException
	 */
	public void updateSession( String sessionId, String callerId, String title, String subtitle, String mimetype, boolean notified, boolean closed )
		throws PluginDatabaseException
	{
		if ( database == null ){
            throw new PluginDatabaseException( "Plugin database not initialized" );
		}

		final String whereClause = "sessionId = ?";
		
		ContentValues values = new ContentValues();
		values.put( "userId", new URI(callerId).getUsername() );
		values.put( "title", title );
		values.put( "subtitle", subtitle );
		values.put( "mimetype", mimetype );
		values.put( "notified", String.valueOf( notified ) );
		values.put( "closed", String.valueOf( closed ) );

		// Updating a sessionId that matches no row changes nothing and raises no error. A null
		// sessionId is turned by String.valueOf into the text "null" and matches only that
		// literal.
		database.update( "plugin_sessions", values, whereClause, new String[] { String.valueOf( sessionId ) });
	}
	
	/**
	 * Method that updates the plugin session to notified state
	 * @param sessionId is the id of the plugin session
	 * @throws PluginDatabaseException
	 */
	public void updateSessionNotification( String sessionId )
		throws PluginDatabaseException
	{
		if ( database == null ){
            throw new PluginDatabaseException( "Plugin database not initialized" );
		}

		final String whereClause = "sessionId = ?";
		
		ContentValues values = new ContentValues();
		values.put( "notified", String.valueOf( true ) );
		
		database.update( "plugin_sessions", values, whereClause, new String[] { String.valueOf( sessionId ) });
	}

	/**
	 * Method that removes a session from persistence
	 * @param sessionId is the id of the session
	 * @throws PluginDatabaseException
	 */
	public void removeSession( String sessionId )
		throws PluginDatabaseException
	{
		if ( database == null ){
            throw new PluginDatabaseException( "Plugin database not initialized" );
		}
		
		final String whereClause = "sessionId = ?";
		database.delete( "plugin_sessions", whereClause, new String[] { String.valueOf( sessionId ) });
	}
	
	/**
	 * Method that returns a list of sessions information from persistence
	 * @param callerId is the username to filter results
	 * @return session info list
	 * @throws PluginDatabaseException
	 */
	public List<SessionInfo> getContactPluginSessions( String callerId )
		throws PluginDatabaseException
	{
		if ( database == null ){
            throw new PluginDatabaseException( "Plugin database not initialized" );
		}
		
		List<SessionInfo> sessionsInfo = new ArrayList<SessionInfo>();

		final String whereClause = "userId = ?";
		final String[] whereArgs = new String[] { String.valueOf( new URI( callerId ).getUsername() ) };

		Cursor cursor = database.query( "plugin_sessions", allColumns, whereClause, whereArgs, null, null, null);

		if (cursor != null)
		{
			try
			{
				// An empty result gives an empty list. A read error is logged and the rows
				// gathered so far are still returned.
				if (cursor.moveToFirst())
				{
					final int columnSessionId		= cursor.getColumnIndex( "sessionId" );
					final int columnUserId			= cursor.getColumnIndex( "userId" );
					final int columnTitle			= cursor.getColumnIndex( "title" );
					final int columnSubtitle		= cursor.getColumnIndex( "subtitle" );
					final int columnMimetype		= cursor.getColumnIndex( "mimetype" );
					final int columnClosed			= cursor.getColumnIndex( "closed" );

					do 
					{
						final String sessionId		= cursor.getString( columnSessionId );
						final String userId			= cursor.getString( columnUserId );
						final String title			= cursor.getString( columnTitle );
						final String subtitle		= cursor.getString( columnSubtitle );
						final String mimetype		= cursor.getString( columnMimetype );
						final boolean closed		= Boolean.parseBoolean( cursor.getString( columnClosed ) );
						final SessionInfo info = new SessionInfo( sessionId, userId, title, subtitle, mimetype, closed );
						sessionsInfo.add( info );

					} while (cursor.moveToNext());
				}
			}
			catch (Exception e) {
				ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error retrieving AllPluginSessions: " + e);
			}finally {
				cursor.close();
	    	}
		}

		return sessionsInfo;
	}
	
	/**
	 * Method that returns all plugin sessions stored in persistence
	 * @return sessions info
	 * @throws PluginDatabaseException
	 */
	public List<SessionInfo> getAllPluginSessions()
		throws PluginDatabaseException
	{
		if ( database == null ){
            throw new PluginDatabaseException( "Plugin database not initialized" );
		}
		
		List<SessionInfo> sessionsInfo = new ArrayList<SessionInfo>();

		// The closed column is not read here. Each entry is built with the five-argument
		// constructor.
		Cursor cursor = database.query( "plugin_sessions", allColumns, null, null, null, null, null);

		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					final int columnSessionId		= cursor.getColumnIndex( "sessionId" );
					final int columnUserId			= cursor.getColumnIndex( "userId" );
					final int columnTitle			= cursor.getColumnIndex( "title" );
					final int columnSubtitle		= cursor.getColumnIndex( "subtitle" );
					final int columnMimetype		= cursor.getColumnIndex( "mimetype" );

					do 
					{
						final String sessionId		= cursor.getString( columnSessionId );
						final String userId			= cursor.getString( columnUserId );
						final String title			= cursor.getString( columnTitle );
						final String subtitle		= cursor.getString( columnSubtitle );
						final String mimetype		= cursor.getString( columnMimetype );
						final SessionInfo info = new SessionInfo( sessionId, userId, title, subtitle, mimetype );
						sessionsInfo.add( info );

					} while (cursor.moveToNext());
				}
			}
			catch (Exception e) {
				ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error retrieving AllPluginSessions: " + e);
			}finally {
				cursor.close();
	    	}
		}

		return sessionsInfo;
	}

	
	/**
	 * Method that returns if a plugin session is on persistence
	 * @param sessionId is the id of the session
	 * @return true if the session is stored
	 * @throws PluginDatabaseException
	 */
	private boolean sessionExists( String sessionId )
		throws PluginDatabaseException{
		
		boolean isPresent = false;

		if ( database == null ){
            throw new PluginDatabaseException( "Plugin database not initialized" );
		}

		final String whereClause = "sessionId = ?";

		// Only the presence of a matching row is needed, so the column values are not read.
		Cursor cursor = database.query( "plugin_sessions", allColumns, whereClause, new String[] { String.valueOf( sessionId ) }, null, null, null);

		if (  cursor != null  ){
			isPresent = cursor.moveToFirst();
			cursor.close();
		}		
		
		return isPresent;
	}

	/**
	 * Method that returns the plugin sessions that were not notified yet
	 * @return sessions info list
	 * @throws PluginDatabaseException
	 */
	public List<SessionInfo> getSessionsWithoutNotification()
			throws PluginDatabaseException{
		
		if ( database == null ){
            throw new PluginDatabaseException( "Plugin database not initialized" );
		}
		
		List<SessionInfo> sessionsInfo = new ArrayList<SessionInfo>();

		// Literal text match against the stored flag; rows whose notified value is anything other
		// than the exact text "false" are not returned.
		final String whereClause = "notified = " + "'" + String.valueOf( false ) + "'";

		Cursor cursor = database.query( "plugin_sessions", allColumns, whereClause, null, null, null, null);

		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					final int columnSessionId		= cursor.getColumnIndex( "sessionId" );
					final int columnUserId			= cursor.getColumnIndex( "userId" );
					final int columnTitle			= cursor.getColumnIndex( "title" );
					final int columnSubtitle		= cursor.getColumnIndex( "subtitle" );
					final int columnMimetype		= cursor.getColumnIndex( "mimetype" );

					do 
					{
						final String sessionId		= cursor.getString( columnSessionId );
						final String userId			= cursor.getString( columnUserId );
						final String title			= cursor.getString( columnTitle );
						final String subtitle		= cursor.getString( columnSubtitle );
						final String mimetype		= cursor.getString( columnMimetype );
						final SessionInfo info = new SessionInfo( sessionId, userId, title, subtitle, mimetype, Boolean.parseBoolean( cursor.getString( cursor.getColumnIndex( "closed" ) ) ) );
						sessionsInfo.add( info );

					} while (cursor.moveToNext());
				}
			}
			catch (Exception e) {
				ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error retrieving AllPluginSessions: " + e);
			}finally {
				cursor.close();
	    	}
		}

		return sessionsInfo;
	}
	
	
	/**
	 * Method that marks the given sessions as notified, removing the ones that were closed
	 * @param sessionsWithoutNotification is a list of sessions to process
	 * @throws PluginDatabaseException
	 */
	public void updateNotifiedSessions( List<SessionInfo> sessionsWithoutNotification )
			throws PluginDatabaseException{
		
		List<SessionInfo> sessionsToUpdate = new ArrayList<SessionInfo>();
		List<SessionInfo> sessionsToRemove = new ArrayList<SessionInfo>();
		
		for( SessionInfo tempSession: sessionsWithoutNotification ){		
			
			if( tempSession.wasClosed() ){
				sessionsToRemove.add( tempSession );
			}else{
				sessionsToUpdate.add( tempSession );
			}
		}
		
		for( SessionInfo tempSession: sessionsToUpdate ){		
			updateSessionNotification( tempSession.getSessionId() );
		}
		
		for( SessionInfo tempSession: sessionsToRemove ){
			removeSession( tempSession.getSessionId() );
		}		
	}

}
