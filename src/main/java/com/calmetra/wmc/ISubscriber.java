package com.calmetra.wmc;

import com.dortatra.wcl.Session;
import com.calmetra.wmc.dialogs.ICustomDialogAction;

/**
 *  Subscriber interface used to send callbacks to services and activities
 */
public interface ISubscriber {
	
	/**
	 * An error dialog is being displayed and the user pressed on 'ok'.
	 * @param result
	 * @param dialogAction
	 */
	void onErrorMessage(Object result, ICustomDialogAction dialogAction);
	/**
	 * The session state changed.
	 * @param state
	 */
	void onStateChanged(final Session.SessionState state);
	/**
	 * Notify the receiver that the notifications count was updated
	 */
	void onNotificationCountChanged();
}
