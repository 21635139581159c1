/*
 * Follows one cellular call at a time through two broadcast receivers and reports each state
 * change to native code through onCellularCallStateChanged. The outgoing-call receiver records the
 * dialed number. The phone-state receiver turns TelephonyManager states into the int constants
 * below and records the caller's number on ringing. When a second call starts while one is
 * tracked, the tracked call is reported as idle and mWaitForIdle is set, so nothing more is
 * reported until the phone goes idle. The two getters hand out the receivers; this class never
 * registers them itself.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;

public class CellularCallManager {	
	public static final int CELLULAR_CALL_STATE_IDLE = 0;
	public static final int CELLULAR_CALL_STATE_RINGING = 1;
	public static final int CELLULAR_CALL_STATE_OFFHOOK = 2;
	
	/**
	 * Number of the tracked call, or null when none is tracked; the incoming and outgoing paths
	 * both set it, and an idle state clears it.
	 */
	private String mActiveNumber = null;
	private boolean mActiveIncoming = false;
	/**
	 * While true, every event is dropped except an idle phone state, which clears this flag and
	 * mActiveNumber.
	 */
	private boolean mWaitForIdle = false;
	
	private final BroadcastReceiver mOutgoingCellularCallReceiver = new BroadcastReceiver() { 
		public void onReceive(Context context, Intent intent) {
			String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			ReportManagerAPI.log(LogLevel.LL_INFO, "CellularCallManager", "outgoing call | activeNumber=" + mActiveNumber + "activeIncoming" + mActiveIncoming + ", number=" + number + ", waitForIdle=" + mWaitForIdle);
			// A call dialed during the wait is never recorded, so its later states go unreported
			// until idle ends the wait.
			if(mWaitForIdle==true)
				return;
			if(mActiveNumber!=null) {
				// Dialing while a call is tracked ends the report for the tracked call; the new
				// number is not recorded.
				onCellularCallStateChanged(CELLULAR_CALL_STATE_IDLE, mActiveIncoming, mActiveNumber);
				mWaitForIdle = true;
			}
			else {
				mActiveNumber = number;
				mActiveIncoming = false;
			}
		}  
	};
	
    private final BroadcastReceiver mCellularCallReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            
			ReportManagerAPI.log(LogLevel.LL_INFO, "CellularCallManager", "call state changed | activeNumber=" + mActiveNumber + "activeIncoming" + mActiveIncoming + ", state=" + state + ", incomingNumber=" + incomingNumber + ", waitForIdle=" + mWaitForIdle);
            
            // A ring while a call is tracked (for example, an incoming call during an outgoing
            // one) reports the first call as idle with its own number and incoming flag, then
            // waits for idle.
            if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)==true && mActiveNumber!=null) {
				onCellularCallStateChanged(CELLULAR_CALL_STATE_IDLE, mActiveIncoming, mActiveNumber);
				mWaitForIdle = true;
            } else {
            	if(mWaitForIdle==true)
            	{
                	if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)==true)
            		{
                		mWaitForIdle = false;
                		mActiveNumber = null;                		
            		}
                	return;
            	}
            	
            	int cellularCallState = 0;
            	
	            if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)==true)
	            {
	            	cellularCallState = CELLULAR_CALL_STATE_IDLE;
	            }
	            else if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)==true) {
	            	cellularCallState = CELLULAR_CALL_STATE_OFFHOOK;
	            }
	            else if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)==true)
	            {
	            	cellularCallState = CELLULAR_CALL_STATE_RINGING;
	            	// The incoming number is stored only here; outgoing calls get theirs from the
	            	// other receiver before OFFHOOK arrives.
	            	mActiveNumber = incomingNumber;
	            	mActiveIncoming = true;
	            }
	            else
				{
					// A missing or unknown state ends here with no report.
					return;
				}
	            
				onCellularCallStateChanged(cellularCallState, mActiveIncoming, mActiveNumber);
	            // The number is cleared after the report, so the idle callback still carries it.
	            if(cellularCallState==CELLULAR_CALL_STATE_IDLE)	            	
	            	mActiveNumber = null;
            }
        }
    };
    
    public BroadcastReceiver getCellularCallReceiver() {
    	return mCellularCallReceiver;
    }
    
    public BroadcastReceiver getOutgoingCellularCallReceiver() {
    	return mOutgoingCellularCallReceiver;
    }

    private native void onCellularCallStateChanged(int cellular_call_state, boolean incoming, String cli);
}
