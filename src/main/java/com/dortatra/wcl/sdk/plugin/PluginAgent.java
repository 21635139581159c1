package com.dortatra.wcl.sdk.plugin;

import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The class responsible for handling plugins broadcasts and forwarding plugins data to the core
 */
public class PluginAgent {
	private static final String TAG = "PluginAgent";

	private static native void cbOnMessageReceived(String id, String messageSender, String messageReceiver, 
			String mimetype, String extra, String data, boolean isUserNotified);
	private static native void cbOnMessageUpdated(String id, String messageSender, String messageReceiver, 
			String mimetype, String extra, String data);
	private static native void cbOnMessageDeleted(String id, String messageSender, String messageReceiver, 
			String mimetype, String extra, String data);

	/**
	 * While false, incoming events are still validated and trace-logged but are not forwarded to
	 * the core.
	 */
	private static boolean sEnabled = false;

	/**
	 * Method to be called by Core. 
	 */
	private static void start(){
		sEnabled = true;
	}

	/**
	 * Counterpart of start; afterwards events are only logged.
	 */
	private static void stop()
	{
		sEnabled = false;
	}

	/**
	 * Method responsible for handling a received plugin message.
	 * 
	 * @param id is the unique identifier of the plugin message.
	 * @param messageSender is the sender of the message.
	 * @param messageReceiver is the receiver of the message.
	 * @param sender is the sender of the plugin.
	 * @param title is the title of the plugin.
	 * @param preview is a preview that can be shown into specific plugin devices if it is defined.
	 * @param iconId is defined by a user to be persisted and used to choose the proper icon for a plugin.
	 * @param uri is an uri that can be handle by the plugin middle to retrieve some defined data. 
	 * @param mimetype left to the user choice and should be persisted by WCL.
	 * @param pluginFetchUrl is left to the plugin to be used as needed.
	 * @param isUserNotified is a flag that will define if a nominal message will be shown by WCL.
	 * @param extraInfo holds additional information about the message.
	 */
	public static void onMessageReceived(String id, String messageSender, String messageReceiver, 
			String sender, String title, String preview, int iconId, 
			String uri, String mimetype, String pluginFetchUrl, boolean isUserNotified, Bundle extraInfo){

		// A received message needs both an id and a sender. Updates and deletions only need an id.
		if ( id == null || messageSender == null ){
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, 
					"onMessageReceived: invalid message | id=" + id + ", messageSender=" + messageSender);
			return;
		}

		// messageSender and messageReceiver are not stored in the message object; they are passed
		// to the core as separate arguments.
		PluginMessage pluginData = new PluginMessage(id, sender, title, preview, iconId, uri, mimetype, pluginFetchUrl, isUserNotified, extraInfo);

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onMessageReceived | id=" + id + ", messageSender=" + messageSender + 
				", messageReceiver=" + messageReceiver + ", message=[" + pluginData + "]");
		if ( sEnabled )
		{
			String strPluginData = serialize( pluginData );
			// The extra argument is always null. Only the serialized array and the separately
			// passed sender, receiver and mimetype reach the core.
			cbOnMessageReceived( id, messageSender, messageReceiver, mimetype, null, strPluginData, isUserNotified );
		}
	}

	/**
	 * Method responsible for handling a plugin message when it has been updated on edge device. 
	 * 
	 * @param id is the unique identifier of the plugin message.
	 * @param messageSender is the sender of the message.
	 * @param messageReceiver is the receiver of the message.
	 * @param sender is the sender of the plugin.
	 * @param title is the title of the plugin.
	 * @param preview is a preview that can be shown into specific plugin devices if it is defined.
	 * @param iconId is defined by a user to be persisted and used to choose the proper icon for a plugin.
	 * @param uri is an uri that can be handle by the plugin middle to retrieve some defined data. 
	 * @param mimetype is left to the user choice and should be persisted by WCL.
	 * @param pluginFetchUrl is left to the plugin to be used as needed and should be persisted by WCL.
	 * @param extraInfo holds additional information about the message.
	 */
	public static void onMessageUpdated(String id, String messageSender, String messageReceiver, 
			String sender, String title, String preview, int iconId, 
			String uri, String mimetype, String pluginFetchUrl, Bundle extraInfo){

		if ( id == null ){
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, 
					"onMessageUpdated: invalid message | id=" + id);
			return;
		}

		// Updates and deletions carry no notification flag of their own, so the message is built
		// with isUserNotified set to true.
		PluginMessage pluginData = new PluginMessage(id, sender, title, preview, iconId, uri, mimetype, pluginFetchUrl, true, extraInfo);

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onMessageUpdated | id=" + id + ", messageSender=" + messageSender + 
				", messageReceiver=" + messageReceiver + ", message=[" + pluginData + "]");

		if ( sEnabled )
		{
			String strPluginData = serialize( pluginData );
			cbOnMessageUpdated( id, messageSender, messageReceiver, mimetype, null, strPluginData );
		}
	}

	/**
	 * Method responsible for handling a plugin message when it has been deleted on edge device.
	 *  
	 * @param id is the unique identifier of the plugin message.
	 * @param messageSender is the sender of the message.
	 * @param messageReceiver is the receiver of the message.
	 * @param sender is the sender of the plugin.
	 * @param title is the title of the plugin.
	 * @param preview is a preview that can be shown into specific plugin devices if it is defined.
	 * @param iconId is defined by a user to be persisted and used to choose the proper icon for a plugin.
	 * @param uri is an uri that can be handle by the plugin middle to retrieve some defined data. 
	 * @param mimetype is left to the user choice and should be persisted by WCL.
	 * @param pluginFetchUrl is left to the plugin to be used as needed and should be persisted by WCL.
	 * @param extraInfo holds additional information about the message.
	 */
	public static void onMessageDeleted(String id, String messageSender, String messageReceiver, 
			String sender, String title, String preview, int iconId, 
			String uri, String mimetype, String pluginFetchUrl, Bundle extraInfo){

		if ( id == null ){
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, 
					"onMessageDeleted: invalid message | id=" + id);
			return;
		}

		PluginMessage pluginData = new PluginMessage(id, sender, title, preview, iconId, uri, mimetype, pluginFetchUrl, true, extraInfo);

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "onMessageDeleted | id=" + id + ", messageSender=" + messageSender + 
				", messageReceiver=" + messageReceiver + ", message=[" + pluginData + "]");

		if ( sEnabled )
		{
			String strPluginData = serialize( pluginData );
			cbOnMessageDeleted( id, messageSender, messageReceiver, mimetype, null, strPluginData );
		}
	}

	/**
	 * Method used to serialize the information for core.
	 * @param pluginData is the plugin message that will be serialized.
	 * @return the plugin message serialized.
	 */
	public static String serialize(PluginMessage pluginData){

		//Serializing object
		JSONArray array = new JSONArray();

		array.put(pluginData.getId());
		array.put(pluginData.getSender());
		array.put(pluginData.getTitle());
		array.put(pluginData.getPreview());
		// iconId is the only numeric element and sits at position 4, where deserialize reads it
		// with getInt.
		array.put(pluginData.getIconId());
		array.put(pluginData.getUri());
		array.put(pluginData.getMimeType());
		array.put(pluginData.getPluginFetchUrl());

		return array.toString();
	}

	/**
	 * Method used to retrieve the information from core.
	 * 
	 * @param data that must/should be deserialized to a plugin message.
	 * @return the plugin message retrieved from core, or null if it could not be deserialized.
	 */
	public static PluginMessage deserialize(String data){
		// Returns null on malformed input or when fewer than eight elements are present, because a
		// getString or getInt past the end throws JSONException. Elements beyond the eighth are
		// ignored. isUserNotified and extraInfo are not in the array, so they are not restored
		// here.
		PluginMessage pluginData = null;
		int index = 0;

		try {
			JSONArray array = new JSONArray(data);
			pluginData = new PluginMessage();

			pluginData.setId(array.getString(index++));
			pluginData.setSender(array.getString(index++));
			pluginData.setTitle(array.getString(index++));
			pluginData.setPreview(array.getString(index++));
			pluginData.setIconId(array.getInt(index++));
			pluginData.setUri(array.getString(index++));
			pluginData.setMimeType(array.getString(index++));
			pluginData.setPluginFetchUrl(array.getString(index++));

		} catch (JSONException e) {
			e.printStackTrace();
			ReportManagerAPI.log( ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to deserialize PluginMessage | data=" + data);
			pluginData = null;
		}

		return pluginData;
	}

}
