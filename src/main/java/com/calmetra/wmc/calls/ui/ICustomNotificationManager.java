/*
 * Contract for the manager that owns the notification map, gates ongoing and incoming call
 * entries, and forwards every change to one subscribed ICallsNotificationEvent view.
 */
package com.calmetra.wmc.calls.ui;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.notifications.BaseNotification;

import java.util.ArrayList;
import java.util.Date;

public interface ICustomNotificationManager
{
	void subscriveCallsNotificationEvent(ICallsNotificationEvent view);
	void unsubscriveCallsNotificationEvent();
	void onNewCallEstablished(WmcCall call);
	void onNewCallEstablished(WmcCall call, boolean forceUpdate);
	void onOngoingCallNotificationTimerUpdate();
	void stopOngoingCallNotification(WmcCall call);
	void stopOngoingCallNotification();
	void onNewChatNotification(int contactHasCode, BaseNotification notification, Date timeStamp);
	void stopChatNotification(int contactHasCode);
	void onNewIncommingCall(int hashCode, WmcCall call, BaseNotification notification, Date timeStamp);
	void stopIncommingCallNotification();
	WmcCall getActiveOngoingCall();
	void setActiveOngoingCall(WmcCall call);
	void setAllowShowNewIncommingCallNotification(boolean allowshownewincommingcallnotification);
	boolean isAllowShowNewIncommingCallNotification();
	void setAllowCreateNewOngoingCallNotification(boolean allowcreatenewongoingcallnotification);
	boolean isAllowCreateNewOngoingCallNotification();
	/**
	 * Names the peer whose next established call may create an ongoing-call entry;
	 * onNewCallEstablished clears it once used.
	 */
	void setNextOngoingCallNotificationURI(URI uri);
	void expandCompactNotification();
	Object getFirstExpandedNotification();
	void toggleFullExpandNotificationList();
	/**
	 * Entries other than the newest, ordered newest first.
	 */
	ArrayList<Object> getNotificationList();
	void hideExpandedNotification();
}
