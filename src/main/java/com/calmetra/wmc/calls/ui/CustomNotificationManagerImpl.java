/*
 * Keeps one insertion-ordered map of call, incoming-call and chat notifications keyed by an int,
 * and mirrors each change to a single subscribed ICallsNotificationEvent view. Every method that
 * changes the map first checks that a view is subscribed; with none, the event is dropped and the
 * map stays as it is. After each put or remove it calls notifyNofiticationDataSetChanged before
 * any specific view callback. The newest entry serves as the expanded notification and the rest
 * form the list, both read newest first.
 */
package com.calmetra.wmc.calls.ui;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.ChatNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;

public class CustomNotificationManagerImpl implements ICustomNotificationManager
{
	private static final String TAG = "CustomNotificationManagerImpl";
	
	/**
	 * The single subscriber; it is null before subscribe and after unsubscribe, which turns the
	 * event methods into no-ops.
	 */
	private ICallsNotificationEvent mView;
	//temporary save the ongoing call to show if call notification option is selected 
	private WmcCall mOngoingCall = null;
	/**
	 * Map key of the incoming-call entry, remembered so that stopIncommingCallNotification can
	 * remove it without an argument.
	 */
	private int mIncommingCallNotificationID;
	//calls & chat notification ID tracking
	private int mOngoingNotificationID;
	//used to keep track of weather the incoming call notification should be shown or not
	private boolean mAllowShowNewIncommingCallNotification = false;
	//used to keep track of weather the outgoing call notification should be shown or not
	private boolean mAllowCreateNewOngoingCallNotification = false;
	//used to keep track of the notification list opened state
	private boolean isListFullExpanded = false;
	//used to keep track of the single notification opened/collapsed state
	private boolean isNotificationExpanded = false;
	//notification list (could be call also)
	private LinkedHashMap<Integer, Object> mNotificationList = new LinkedHashMap<Integer, Object>();
	//temporarily save the peer of the call expected on onEstablished
	private URI mNextOngoingCallNotificationURI;	
	
	@Override
	public void subscriveCallsNotificationEvent(ICallsNotificationEvent view)
	{
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "subscriveCallsNotificationEvent: " + view);
		// A new subscription replaces any earlier view rather than adding to it.
		mView = view;
	}

	@Override
	public void unsubscriveCallsNotificationEvent()
	{
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "unsubscriveCallsNotificationEvent...");
		mView = null;
	}
	
	/**
	 * OUTGOING CALL
	 */
	
	@Override
	public void onNewCallEstablished(WmcCall call, boolean forceUpdate)
	{
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "request new call established notification mAllowCreateNewOngoingCallNotification: " + mAllowCreateNewOngoingCallNotification + " mNextOngoingCallNotificationURI: " + mNextOngoingCallNotificationURI);
		// An ongoing-call entry is created only when a peer was announced through
		// setNextOngoingCallNotificationURI and this call's peer matches it; the allow flag is
		// only logged and reset here.
		if (mView != null && call != null && mNextOngoingCallNotificationURI != null && URIUtils.compare(mNextOngoingCallNotificationURI, call.getPeer()))
		{		
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on new call established... create new ongoing call notification");
			//ongoing call established notification
			mNotificationList.put(call.getPeer().hashCode(), call);
			mView.notifyNofiticationDataSetChanged();			
			mOngoingNotificationID = call.getPeer().hashCode();
			mAllowCreateNewOngoingCallNotification = false;					
			// Clearing the pending URI means a repeated established event for the same call is
			// refused until a new URI is set.
			mNextOngoingCallNotificationURI = null;
			// The view gets both the new call and the remembered active call, which may be null or
			// a different call.
			mView.onNewCallEstablished(call, mOngoingCall, forceUpdate);
		}
		else
		{
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "impossible to create ongoing call notification: " + call);
		}
	}
	
	@Override
	public void onNewCallEstablished(WmcCall call)
	{
		onNewCallEstablished(call, false);
	}
	
	@Override
	public void onOngoingCallNotificationTimerUpdate()
	{
		if(mView != null)
		{
			mView.onOngoingCallNotificationTimerUpdate();
		}
	}
	
	@Override
	public void stopOngoingCallNotification(WmcCall call)
	{
		//hide any notification
		if(mView != null)
		{			
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "stopOngoingCallNotification wmccall...");
			// Removes by the same peer-hash key used when the entry was put.
			mNotificationList.remove(call.getPeer().hashCode());
			mView.notifyNofiticationDataSetChanged();
			// -1 marks that no ongoing entry is tracked, so stopChatNotification's direct-match
			// branch no longer fires.
			mOngoingNotificationID = -1;
			mView.stopOngoingCallNotification(call);
			mOngoingCall = null;
		}
	}
	
	@Override
	public void stopOngoingCallNotification()
	{
		//hide any notification
		if(mView != null)
		{			
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "stopOngoingCallNotification...");
			// This overload hides the view only and leaves the map and mOngoingNotificationID
			// untouched.
			mView.stopOngoingCallNotification();
			mOngoingCall = null;
		}
	}

	/**
	 * CHAT & FILE NOTIFICATION (FILES ARE MESSAGES)
	 */
	@Override
	public void onNewChatNotification(int contactHasCode, BaseNotification notification, Date timeStamp)
	{
		if(mView != null)
		{		
			// A null timeStamp keeps the notification's own time; otherwise it is overwritten with
			// the given date in milliseconds.
			notification.setTimeStamp(timeStamp != null ? timeStamp.getTime() : notification.getTimeStamp());
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onNewNotification contactHasCode: " + contactHasCode + " notification: " + notification + " timestamp: " + timeStamp);
			// Putting an existing key replaces the value but keeps its original place in the
			// LinkedHashMap order, so a repeat chat from the same contact does not become the
			// newest entry.
			mNotificationList.put(contactHasCode, notification);
			mView.notifyNofiticationDataSetChanged();
			mOngoingNotificationID = contactHasCode;
			mView.onNewChatNotification(contactHasCode, notification, timeStamp);
		}
	}	

	@Override
	public void stopChatNotification(int contactHasCode)
	{
		if(mView != null)
		{
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "stopChatNotification: " + contactHasCode + " mOngoingNotificationID: " + mOngoingNotificationID);			
			// Direct case: the contact is the last one tracked, so the entry is removed and the
			// view is told to hide it.
			if(contactHasCode == mOngoingNotificationID)
			{
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "same id... removing notification...");
				mNotificationList.remove(contactHasCode);
				mView.notifyNofiticationDataSetChanged();
				mOngoingNotificationID = -1;
				mView.stopChatNotification(contactHasCode);
			}
			else if(isNotificationExpanded)
			{ 
				Object notification = getFirstExpandedNotification();
				// -1 stays when there is no entry, the entry is another type, or its peer is null.
				int hashCode = -1;
				if(notification != null)
				{
					if(notification instanceof WmcCall)
					{
						URI uri = ((WmcCall) notification).getPeer();
						if(uri != null)
						{
							hashCode = uri.hashCode();
						}
					}
					else if(notification instanceof ChatNotification)
					{
						URI uri = ((ChatNotification) notification).getPeer();
						if(uri != null)
						{
							hashCode = uri.hashCode();
						}
					}
				}
	
				if(hashCode == contactHasCode)
				{
					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "expanded notification same id... removing notification...");
					mNotificationList.remove(contactHasCode);
					mView.notifyNofiticationDataSetChanged();
					// Here only the list is refreshed; the view gets no stopChatNotification call.
					mOngoingNotificationID = -1;
				}
			}
			else
			{
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "not the same notification... not removing...");
			}
		}
	}

	/**
	 * INCOMING CALL
	 */
	@Override
	public void onNewIncommingCall(int hashCode, WmcCall call, BaseNotification notification, Date timeStamp)
	{
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "requesting new incomming call notification allow? " + mAllowShowNewIncommingCallNotification);
		// Incoming-call entries appear only while the allow flag has been switched on through
		// setAllowShowNewIncommingCallNotification.
		if(mView != null && mAllowShowNewIncommingCallNotification)
		{
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onNewIncommingCall notification: " + hashCode);
			mIncommingCallNotificationID = hashCode;
			mNotificationList.put(hashCode, notification);
			mView.notifyNofiticationDataSetChanged();
			mView.onNewIncommingCall(notification, call);
		}
	}

	@Override
	public void stopIncommingCallNotification()
	{
		if(mView != null)
		{
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "stopIncommingCallNotification: " + mIncommingCallNotificationID);
			// Removes whatever key the last incoming call used; without a prior incoming call the
			// field holds its default of 0.
			mNotificationList.remove(mIncommingCallNotificationID);
			mView.notifyNofiticationDataSetChanged();
			mView.stopNewIncommingCall();
		}
		else
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "stop incomming call notification... NULL Notification view...");
		}
	}
	
	@Override
	public WmcCall getActiveOngoingCall()
	{
		return mOngoingCall;
	}

	@Override
	public void setActiveOngoingCall(WmcCall call)
	{
		// Read back by onNewCallEstablished and cleared by both stopOngoingCallNotification
		// overloads.
		mOngoingCall = call;
	}

	@Override
	public void setAllowShowNewIncommingCallNotification(boolean allowshownewincommingcallnotification)
	{
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set allow custom new incoming call notification: " + allowshownewincommingcallnotification);
		mAllowShowNewIncommingCallNotification = allowshownewincommingcallnotification;		
	}

	@Override
	public boolean isAllowShowNewIncommingCallNotification()
	{
		return mAllowShowNewIncommingCallNotification;
	}

	@Override
	public void setAllowCreateNewOngoingCallNotification(boolean allowcreatenewongoingcallnotification)
	{
		mAllowCreateNewOngoingCallNotification = allowcreatenewongoingcallnotification;		
	}

	@Override
	public boolean isAllowCreateNewOngoingCallNotification()
	{
		return mAllowCreateNewOngoingCallNotification;
	}

	@Override
	public void setNextOngoingCallNotificationURI(URI uri)
	{
		// Must be set before onNewCallEstablished is called, or that call creates no entry.
		mNextOngoingCallNotificationURI = uri;
	}

	@Override
	public void expandCompactNotification()
	{
		if(mView != null)
		{
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "expandCompactNotification");
			// Both compact views are hidden first; 0 is passed as the chat id.
			mView.stopOngoingCallNotification();
			mView.stopChatNotification(0);
			// Setting this flag enables the expanded branch of stopChatNotification.
			isNotificationExpanded = true;
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "expandCompactNotification notifications count: " + mNotificationList.keySet());
			mView.expandCompactNotification();
		}
		else
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "expandCompactNotification... NULL Notification view...");
		}
	}

	@Override
	public Object getFirstExpandedNotification()
	{
		// Copies the values and reverses them so index 0 is the most recently inserted key; an
		// empty map gives null.
		ArrayList<Object> not = new ArrayList<Object>(mNotificationList.values());
		Collections.reverse(not);
		return (!not.isEmpty()) ? not.get(0) : null;
	}

	@Override
	public void toggleFullExpandNotificationList()
	{
		if(mView != null)
		{
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "toggleFullExpandNotificationList");
			// The flag flips on each call, alternating hide and show.
			if(isListFullExpanded) //hide list
			{
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hide full list...");
				isListFullExpanded = false;
				mView.hideFullExpandedNotificationList();
			}
			else //show list
			{
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "show full list...");
				isListFullExpanded = true;
				mView.showFullExpandedNotificationList();
			}
		}
		else
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "toggleFullExpandNotificationList... NULL Notification view...");
		}
	}

	@Override
	public synchronized ArrayList<Object> getNotificationList()
	{
		// Returns a new list, newest first, with the newest entry removed because it is the one
		// shown expanded; e.g. insertion order A, B, C gives [B, A].
		ArrayList<Object> not = new ArrayList<Object>(mNotificationList.values());
		Collections.reverse(not);
		if(!not.isEmpty())
		{
			not.remove(0);
		}		
		return not;
	}

	@Override
	public void hideExpandedNotification()
	{
		if(mView != null)
		{
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hideExpandedNotification");
			// Clearing the flag sends later stopChatNotification calls that miss the tracked id to
			// the no-removal branch.
			isNotificationExpanded = false;
			mView.hideExpandedNotification();
		}
		else
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "hideExpandedNotification... NULL Notification view...");
		}
	}
}
