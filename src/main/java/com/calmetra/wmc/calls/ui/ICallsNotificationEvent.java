/*
 * Callbacks a notification view receives from the notification manager to show, hide, expand and
 * refresh call and chat notifications.
 */
package com.calmetra.wmc.calls.ui;

import android.view.View;

import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.notifications.BaseNotification;

import java.util.Date;

public interface ICallsNotificationEvent
{
	void onNewCallEstablished(WmcCall call, WmcCall ongoingCall);
	void onNewCallEstablished(WmcCall call, WmcCall ongoingCall, boolean forceUpdate);
	void onOngoingCallNotificationTimerUpdate();
	void stopOngoingCallNotification(WmcCall call);
	void stopOngoingCallNotification();
	void onNewIncommingCall(BaseNotification notification, WmcCall call);
	void stopNewIncommingCall();
	void onNewChatNotification(int contactHashCode, BaseNotification notification, Date timestamp);
	void stopChatNotification(int contactHashCode);
	void expandCompactNotification();
	void hideExpandedNotification();
	/**
	 * The manager calls this after every insert or removal in its notification map, before the
	 * more specific callback.
	 */
	void notifyNofiticationDataSetChanged();
	void setBottomAnimationView(View v);
	void showFullExpandedNotificationList();
	void hideFullExpandedNotificationList();
}
