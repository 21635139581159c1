/*
 * Watches connectivity and cellular service-state broadcasts and tells PlatformService about
 * changes. Each connectivity event goes through onChangedConnectivity. That method compares the
 * current IP address, network type and Wi-Fi BSSID with the last stored values. If they match
 * while connected, it treats the event as a soft handover and reports nothing. Otherwise it stores
 * the new values, sets PlatformService's forced network type and calls
 * onIPNetworkStateChangedCallback. Service-state broadcasts only pass on the cellular network
 * type. The filter built in the constructor, exposed by getIntents, lists both actions.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Class: NetworkBroadcastReceiver
 * Listens for connectivity and cellular service state changes and notifies the PlatformService.
 */
class NetworkBroadcastReceiver extends BroadcastReceiver {	
	private static final String ANDROID_INTENT_ACTION_SERVICE_STATE = "android.intent.action.SERVICE_STATE";
	
	/**
	 * Sentinel meaning the type is not forced; onChangedConnectivity then reads it from
	 * PlatformService.getActiveNetworkType.
	 */
	private static final int USE_CONNECTIVITY_MANAGER_TYPE = -1;

	private static final String TAG = "NetworkBroadcastReceiver.App";
	
	private PlatformService service;
	
	/**
	 * Last reported type; starting at -1 means the first connected event with a real type never
	 * counts as a soft handover.
	 */
	private int networkType = USE_CONNECTIVITY_MANAGER_TYPE;
	private String wifiBSSID = "";
	private String localIpAddr = "";
	private IntentFilter intents;
	
	/**
	 * Connection state from the last onChangedConnectivity call, used only to drop failover
	 * broadcasts while connected.
	 */
	private boolean wasConnected = false;
	
	public NetworkBroadcastReceiver(PlatformService service) {
		super();
		
		// Saves the service parameter
		this.service = service;
				
		// Register the Intents for Connectivity Change
		intents = new IntentFilter();
		intents.addAction(ConnectivityManager.CONNECTIVITY_ACTION);	
		intents.addAction(ANDROID_INTENT_ACTION_SERVICE_STATE);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Failover notifications are ignored while connected.
			if(intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false) && wasConnected) return;
			
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			
			// A null active network skips this branch. A type that differs from PlatformService's
			// current one is forced only when connected; when disconnected, the type is left to
			// the service.
			if (info != null && PlatformService.valueOfIPNetwork(info.getType()) != PlatformService.getIPNetworkType()) {
				ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "Network type mismatch: " + PlatformService.valueOfIPNetwork(info.getType()) + " != " + PlatformService.getIPNetworkType() + " || " + (info.getType() == ConnectivityManager.TYPE_WIFI));
				// If is not connected switch to default network type.
				if(PlatformService.isConnected() == false) {
					onChangedConnectivity(USE_CONNECTIVITY_MANAGER_TYPE, context);				
				} else {
                    onChangedConnectivity(info.getType(), context);
				}
			} else {
				// The connectivity type of the old network is the same of the new one. (eg. Upgrade from EDGE to 3G).
				// The check of the WiFi BSSID is performed in onChangedConnectivity method, since it may change only from wifi to wifi network.
				ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "new network type");
				onChangedConnectivity(USE_CONNECTIVITY_MANAGER_TYPE, context);
			}
		} else if (intent.getAction().equals(ANDROID_INTENT_ACTION_SERVICE_STATE)) {
			onChangedCellularState();
		}
	}
	
	
	/**
	 * Yields "" for a null manager, null info or null BSSID, so the equals checks never receive
	 * null.
	 */
	private String getLocalWifiBSSID(WifiManager wifiManager) {
		if(wifiManager==null)
		{
			return "";
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		if(info==null)
		{
			return "";
		}
		String wifiBSSID = info.getBSSID();
		return wifiBSSID ==null ? "" : wifiBSSID;
	}
	
	private void onChangedConnectivity(int networkType, Context context) {
		boolean isConnected = PlatformService.isConnected();
		
		wasConnected = isConnected;
		
		ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "onChangedConnectivity isConnected = " + isConnected);
		
		int actualNetworkType = networkType == USE_CONNECTIVITY_MANAGER_TYPE ? PlatformService.getActiveNetworkType() : networkType;
				
		// This return leaves the stored address, BSSID and type untouched, so the next event still
		// compares against the old values.
		if(isConnected && actualNetworkType<0)
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "onChangedConnectivity - can't get active network type (network type = " + actualNetworkType + ")");
			return;
		}
		
		if(isConnected)
		{
			String newIpAddr = getLocalIpAddress();
			
			// get wifi connection
			WifiManager wifiManager 	= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			// get wifi bssid
			String newWifiBSSID = 				getLocalWifiBSSID(wifiManager);
						
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "onChangedConnectivity - localIpAddr=" + localIpAddr + ", newIpAddr=" + newIpAddr);
			
			// same address and network type (and same BSSID on wifi): soft handover
			if(localIpAddr.equals(newIpAddr)==true && 
			   this.networkType==actualNetworkType && 
			   (this.networkType!=ConnectivityManager.TYPE_WIFI || 
					   (this.networkType == ConnectivityManager.TYPE_WIFI && wifiBSSID.equals(newWifiBSSID))==true))
			{
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "onChangedConnectivity - softhandover");
				return;
			}
			
			// update configurations
			localIpAddr = newIpAddr;			
			wifiBSSID = 		newWifiBSSID;
		}
		else
		{
			// update configurations
			localIpAddr = "";			
			// Every disconnect reaches the callback, and the cleared values mean a later
			// connection is compared against empty strings.
			wifiBSSID = "";
		}
    
		// The type is stored even on disconnect, where it may be negative.
		this.networkType = actualNetworkType;
				
		ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "onChangedConnectivity state changed (networkType = " + networkType + "; actualNetworkType = " + actualNetworkType + ")");
		// The type is forced only when onReceive passed a concrete type from its
		// connected-mismatch branch; otherwise any forcing is released.
		if(networkType==USE_CONNECTIVITY_MANAGER_TYPE) {
            PlatformService.forceNetworkType(false, USE_CONNECTIVITY_MANAGER_TYPE);
        }
        else {
            PlatformService.forceNetworkType(true, PlatformService.valueOfIPNetwork(actualNetworkType));
        }
		
		service.onIPNetworkStateChangedCallback(PlatformService.valueOfIPNetwork(actualNetworkType), isConnected);
	}
	
	private void onChangedCellularState()
	{
		service.onCellularNetworkStateChangedCallback(PlatformService.getCellularNetworkType());
	}

	public IntentFilter getIntents() {
		return intents;
	}
	
	/**
	 * Returns the first IPv4, non-loopback address of the first interface that is up, in
	 * enumeration order. It returns "" when there is none or when any exception is thrown.
	 */
	public String getLocalIpAddress() {		
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				if(intf.isUp()==false) continue;
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
		}
		return "";
	}
}
