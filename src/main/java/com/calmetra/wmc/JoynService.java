/*
 * Runs as a sticky Android background service that wires the calling library's events into the
 * app's UI. Once created, it subscribes to configuration, circuit-switched call, content-share,
 * content-task and call-state events, and the handlers turn them into dialogs, activity launches
 * or a floating incoming-call banner. Bound clients are plain Messengers kept in a static list,
 * and send relays messages to each of them. The nested AppInput and UserInput classes answer
 * library requests for digest credentials, terms, identities, codes and roaming consent through
 * dialogs and notifications. They keep the pending library callbacks in static fields until those
 * requests are answered or cancelled. Those static helpers read the static mContext, which
 * onCreate assigns, so they depend on the service having been created first.
 */
package com.calmetra.wmc;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_DEBUG;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_ERROR;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_INFO;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.AppInputInterface;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.Call.Tech;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallAPI.CallStateEventCallback;
import com.dortatra.wcl.CallAPI.IncomingCallCallback;
import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.ConfigAPI.UtilsConfigurationChangedEventCallback;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceProvider;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.UserAgentDefines;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.UtilsConfiguration;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.appsettings.IAppSettings;
import com.dortatra.wcl.sdk.sms.SMSModule;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallUtils.CsCalls;
import com.calmetra.wmc.calls.CallsManagerImpl.CallNotificationState;
import com.calmetra.wmc.calls.cb.ICallsManagerStateEventCSCallback;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallsCsDialog;
import com.calmetra.wmc.calls.ui.CallsCsDialog.DialogState;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.contentshare.ContentShareUtils.ContentShareType;
import com.calmetra.wmc.contentshare.cb.INewContentShareRequestCallback;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.DialogParams.ViewType;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.models.DigestPasswordModel;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.BaseNotification.StatusNotificationID;
import com.calmetra.wmc.notifications.INotificationEvents;
import com.calmetra.wmc.notifications.RegisterNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.notifications.StatusNotificationManager.StatusNotificationType;
import com.calmetra.wmc.report.ReportManager;
import com.calmetra.wmc.service.ContentService;
import com.calmetra.wmc.service.manager.ContentManager;
import com.calmetra.wmc.service.manager.ContentManager.Callback;
import com.calmetra.wmc.survey.SurveyUtils;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Background service
 */
public class JoynService extends Service implements
		UtilsConfigurationChangedEventCallback,
		ICallsManagerStateEventCSCallback, INewContentShareRequestCallback,
		IncomingCallCallback, CallStateEventCallback, Callback {
	/**
	 * TAG
	 */
	private static final String TAG = "JoynService";

	/**
	 * Static context
	 */
	private static Context mContext;
	
	/**
	 * Dialog
	 */
	private CallsCsDialog mCsCallShareDialog;

	/**
	 * Notification incomming call view
	 */
	private View mNotificationIncommingCallView;
	/**
	 * References into the inflated banner layout. Each background incoming call looks them up
	 * again in onIncomingCall, and setupCallInfo fills and wires them. They stay null until the
	 * first such call.
	 */
	private Button mNotificationIncommingCallViewMyCalls;
	private Button mNotificationIncommingCallViewAnswerCall;
	private Button mNotificationIncommingCallViewIgnore;
	private ImageView mNotificationIncommingCallViewAvatar;
	private TextView mNotificationIncommingCallViewFirstName;
	/**
	 * True from wm.addView in onIncomingCall until the exit animation in removeNotificationView
	 * ends. It stops the banner from being added twice and stops removal of a banner that is not
	 * attached.
	 */
	private boolean isViewAttached;
	/**
	 * Peer of the call the banner is showing. It is set on every background incoming call and
	 * cleared when the banner is removed. onCallStateEvent ignores all events while it is null.
	 */
	private URI mOngoingCallURI;

	/**
	 * Service start id
	 */
	private int mStartId;

	/**
	 * Listener 
	 */
	private static List<Messenger> mListeners = new ArrayList<Messenger>();
	
	/**
	 * Subscriptions
	 */
	private static List<INotificationEvents> mNotifications = new LinkedList<INotificationEvents>();
	
	/**
	 * Send message
	 */
	public static void send(Message msg){
		// Each listener receives its own copy made by Message.obtain(msg), so the caller's message
		// object is never handed to a listener. An explicit iterator is used so a dead listener
		// can be removed during the loop.
		for (Iterator<Messenger> iterator = mListeners.iterator(); iterator.hasNext();) {
			Messenger listener = iterator.next();
			try {
				listener.send(Message.obtain(msg));
			} catch (RemoteException e) {
				// A RemoteException means the client's Messenger can no longer be reached.
				// Removing it through the iterator drops it from later sends without breaking the
				// current loop.
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,TAG,"Listener not found");
				iterator.remove();
			}
		}
	}
	
	/**
	 * Add subscriber
	 */
	public static void addSubscriber(INotificationEvents notification) {
		// An existing subscriber, matched with equals(), is moved to the end of the list instead
		// of being added a second time. Each subscriber is therefore held once.
		if (mNotifications.indexOf(notification) != -1)
			mNotifications.remove(notification);

		mNotifications.add(notification);
		// onSubscribeEvent fires on every call, including when an existing subscriber is added
		// again.
		notification.onSubscribeEvent();
	}
	
	/**
	 * Unsubscribe
	 */
	private void unsubscribe(){
		// Notifies every subscriber but leaves them in the static list. They are still present if
		// a later service instance calls unsubscribe again.
		for (INotificationEvents notification : mNotifications) {
			notification.onUnsubscribeEvent();
		}
	}

	/**
	 * Intent filter for communication between service a application
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		// Registered in onCreate for the settings-update action and for connectivity changes. Only
		// the settings action leads to work here; connectivity broadcasts are only logged.
		@Override
		public void onReceive(Context context, Intent intent) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"Received Intent | Action=" + intent.getAction());
			
			// Before reloading, it dismisses any error dialog still showing under that id, then
			// reloads the local configuration from the path ConfigUtils derives from the context.
			if (intent.getAction().equalsIgnoreCase("pt.vodafone.ephoneonenet.settings.SETTINGS_UPDATE_CONFIG")) {
				DialogManager.dismissDialog("COMLib initialization error");
				ControlManager.getInstance().reloadLocalConfig(ConfigUtils.getConfigPath(context));
			}
		}
	};

	/**
	 * on Bind: Avoid allowing binding in Background Services
	 *  
	 * @param intent
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means bindService clients get no binder. Clients register instead through
		// bind(Message), using the message's replyTo Messenger.
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"Binding...");
		return null;
	}

	/**
	 * Add Messenger to list of connected clients
	 * 
	 * @param msg
	 */
	public static void bind(Message msg) {
		// The replyTo Messenger is added as given. A Messenger bound twice is held twice, receives
		// every message twice, and needs two unbind calls, because List.remove drops only the
		// first match.
		mListeners.add(msg.replyTo);
	}

	/**
	 * Remove Messenger from list of connected clients
	 * 
	 * @param msg
	 */
	public static void unbind(Message msg) {
		mListeners.remove(msg.replyTo);
	}

	/**
	 * Initialize Control Manager
	 */
	public void initialize() {
		
		// When the app is installed on the SD card, ControlManager.initialize is not called here;
		// it runs only from the button actions of the warning dialog. Otherwise it runs at once.
		if(Utils.isInstalledOnSdCard(this)) {
			
			DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
			.dialogId("SD Card warning")
			.title(getString(R.string.dialog_sdcard_warning_title))
			.icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
			.message(getString(R.string.dialog_sdcard_warning_message))
			.persistent(true)
			.addButton(getString(R.string.dialog_discard_button),
					ButtonType.BUTTON_POSITIVE,
					new ICustomDialogAction() {
						@Override
						public void onSelection(DialogFragment dialog) {
							// The dialog is dismissed before initialization starts, so the warning
							// is gone while ControlManager initializes.
							DialogManager.dismissDialog(dialog);
							ControlManager.getInstance().initialize();
						}
			})
			.addButton(getString(R.string.dialog_app_info_button),
					ButtonType.BUTTON_NEUTRAL,
					new ICustomDialogAction() {
						@Override
						public void onSelection(DialogFragment dialog) {

							DialogManager.dismissDialog(dialog);
							// Both buttons initialize. This one also tries to open the system's
							// details screen for this package, and any failure to start that
							// activity is only logged.
							ControlManager.getInstance().initialize();
							
							try{
								WmcApplication.getContext().startActivity(IntentCreator.Base.openApplicationDetails(WmcApplication.getContext().getPackageName()));
							}catch (Exception ex){
								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"Unable to open application details view. "+ex.toString());
							}
						}
			}).build();
			
			// initialize returns once the dialog has been handed to DialogManager. On this path,
			// initialization then waits for one of the two buttons.
			DialogManager.createDialog(params);
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"Initialize Comlib");
			ControlManager.getInstance().initialize();
		}
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"Creating Service");

		// Event subscriptions are made before anything else, so configuration and call events that
		// arrive during the rest of creation already reach this instance.
		ConfigAPI.subscribeUtilsConfigurationChangedEvent(this);
		CallUtils.GeneralUtils.subscribeCallStateEventCS(this);
		ContentShareUtils.GeneralUtils.subscribeNewContentShareRequests(this);
		// -1 means initialize has not run for this instance yet; onStartCommand checks it and
		// replaces it.
		mStartId = -1;
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction("pt.vodafone.ephoneonenet.settings.SETTINGS_UPDATE_CONFIG");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(this.receiver, filter);
		SMSModule.getInstance().startObserver();
		
		// Must be set before startSurveyScheduleTask below, which passes mContext to SurveyUtils.
		// The nested AppInput and UserInput classes also read this static field.
		mContext = this;

		// NOTIFICATION - Survey
		startSurveyScheduleTask();
		// NOTIFICATION - Feedback
		startFeedbackScheduleTask();
		
		// Receive content task callbacks
		ContentManager.getInstance().register(this);

		// Subscribe to receive call events from CallAPI
		CallAPI.subscribeCallStateEvent(this);
		// Together with the call-state subscription above, this feeds onIncomingCall and
		// onCallStateEvent, which drive the floating banner.
		CallAPI.subscribeIncomingCall(this);
		
		// Registers the in-process receiver that lets other app components ask for the banner to
		// be removed.
		registerLocalBroadcast();
	}

	@Override
	public void onDestroy() {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"Destroying Service");

		// The teardown mirrors the registrations in onCreate. unregisterReceiver throws
		// IllegalArgumentException for a receiver that was never registered, so this relies on
		// onCreate having completed.
		super.onDestroy();
		
		SMSModule.getInstance().stopObserver();
		unsubscribe();
		unregisterReceiver(this.receiver);
		ConfigAPI.unsubscribeUtilsConfigurationChangedEvent(this);
		
		CallUtils.GeneralUtils.unsubscribeCallStateEventCS(this);
		ContentShareUtils.GeneralUtils.unsubscribeNewContentShareRequests(this);
		ContentManager.getInstance().unregister(this);
		
		unregisterLocalBroadcast();
		
		CallAPI.unsubscribeCallStateEvent(this);
		CallAPI.unsubscribeIncomingCall(this);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"onStartCommand flags=" + flags + " startId=" + startId);
		// Every startService call brings a new startId, but initialize runs only on the first one
		// for this instance. With START_STICKY the system recreates the service after killing it.
		// onCreate then sets mStartId back to -1, so initialize runs again on the restart.
		if (mStartId == -1) {
			// Service register into the system
			initialize();
			mStartId = startId;
		}
		return START_STICKY;
	}
	
	@Override
	public void onUtilsConfigurationChangedEvent(
			UtilsConfiguration utilsConfiguration) {
		
		// Copies the new configuration into the library's static URI and phone-number defaults.
		// Everything that formats or parses numbers afterwards uses these values.
		PhoneNumberUtils.setDefaultCountryCode(utilsConfiguration.getCountryCode());
		URIUtils.setDefaultHost(utilsConfiguration.getDefaultDomain());
		URIUtils.setInternationalSchema(utilsConfiguration.getIntNumberSchema());
		URIUtils.setNationalSchema(utilsConfiguration.getNatNumberSchema());
		URIUtils.setEnforceTelURIInternational(utilsConfiguration.getUriEnforceInternationalFormat());
		
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"Country Code=" + PhoneNumberUtils.getDefaultCountryCode() + " | " +
				"host=" + URIUtils.getDefaultHost() + " | " +
				"int=" + URIUtils.getInternationalSchema() + " | " +
				"nat=" + URIUtils.getNationalSchema() + " | " +
				"enfInt=" + URIUtils.isEnforceTelURIInternational());
		
		// Sent after the defaults above are updated, so any receiver that reloads SMS history on
		// this action already sees the new country code and schemas.
		mContext.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
		
	}
	

	/**
	 * Returns result cast to type, or null when result is null or of another type. isInstance is
	 * false for null, so neither case throws. For example, a DigestPasswordModel yields itself and
	 * a Bundle yields null.
	 */
	protected <T> T toValue(Object result, Class<T> type) {
		T value = null; 
		if (type.isInstance(result)) {
			 value = type.cast(result);
		}
		return value;
	}
	
	@Override
	public void onContentTaskRunning(Bundle data) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"on ContentTask Running");
		
	}

	@Override
	public void onContentTaskResults(Bundle data) {
			
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"on ContentTask Results");
			
		// A missing token reads as 0, and a missing task type also reads as 0, because getInt
		// returns 0 for an absent key.
		final long token = data.getLong("com.vodafone.onm.service.TASK.TOKEN", 0);
		final int taskID = data.getInt("com.vodafone.onm.service.TASK.TYPE");
			
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"token: " + token);
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"taskID: " + taskID);
			
		// Only results that carry the token ContentManager currently holds are consumed. A result
		// with any other token goes to the else branch and is dropped.
		boolean dataReceived = ContentManager.TOKEN == token;
			
		if (dataReceived) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"same token, consuming data...");
				
				switch (taskID) {
					
					case ContentService.TASK_TYPE_POST_LOGIN_PCCLIENT:
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"on post loginpcclient, ignoring...");
						break;
						
					case ContentService.TASK_TYPE_POST_GET_DIGEST_PASSWORD:
						
						Parcelable result = data.getParcelable("com.vodafone.onm.service.RESULT");
		
						// A missing or wrong-typed result becomes null through toValue and is
						// reported as a failure with an empty digest.
						DigestPasswordModel digestPassword = toValue(result, DigestPasswordModel.class);
						
						if(digestPassword != null) {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"Digest password with success");
							// Hands the digest to the library callback that
							// AppInput.calculateDigest stored, which completes that asynchronous
							// request.
							AppInput.calculateDigestCallback(true, digestPassword.getDigest());
						} else {
							AppInput.calculateDigestCallback(false, "");
						}
					break;
					
					default:
						
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"unknown task type: " + taskID);
					break;
				}
			
			} else { //Content task failed or data is deprecated
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,TAG,"wrong token, discarding deprecated data...");
			}
		
	}

	@Override
	public void onContentTasksServiceStopped() {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"on ContentTasks Service Stopped");
	}

	/**
	 * Schedule survey task.
	 */
	public static void startSurveyScheduleTask(){
		// Reads the static mContext, so it needs the service's onCreate to have assigned it;
		// onCreate calls it only after that assignment.
		if(ModuleManager.getInstance().isBoolArgumentEnabled("Survey", "display_survey_pop_up")){
			SurveyUtils.ScheduleNextPopUpAlarm(mContext);
		}
	}
	
	/**
	 * Schedule feedback task.
	 */
	private static void startFeedbackScheduleTask(){
		
		//Feedback pop up
		if(ModuleManager.getInstance().isBoolArgumentEnabled("RateAndReport", "rate_and_report_display_pop_up")){
			// The pop-up alarm is scheduled only when the RateAndReport module enables that
			// argument; otherwise nothing is scheduled.
			ReportManager.getInstance().scheduleNextPopUpAlarm();
		}
		
	}


	@Override
	public void onCsCallStateChanged(DialogState dialogState, Capabilities capabilities, boolean isRegistered) {

		// CREATE_OR_SHOW creates the dialog on first use or shows a hidden one again. A dialog
		// that is already visible is left alone and does not get the new capabilities.
		switch (dialogState) {			
			case CREATE_OR_SHOW:				
				if(mCsCallShareDialog==null){
					createAndShowDialog(capabilities);
				}else if(!mCsCallShareDialog.isDialogVisible()){
					showDialog(capabilities);						
				}			
				break;				
			// Hides the dialog but keeps the instance, so a later CREATE_OR_SHOW or
			// CREATE_OR_UPDATE reuses it.
			case DISMISS:				
				if (mCsCallShareDialog != null) {					
					if (mCsCallShareDialog.isDialogVisible()) {						
						mCsCallShareDialog.dismiss();
					}					
				}				
				break;				
			// Dismisses the dialog whether or not it is visible and drops the instance, so the
			// next create state builds a new dialog.
			case DISMISS_PERMANENTLY:				
				if (mCsCallShareDialog != null) {					
					mCsCallShareDialog.dismiss();
					mCsCallShareDialog = null;
				}				
				break;
			// With no dialog, it creates and shows one. With an existing dialog, visible or
			// hidden, it only updates the capabilities and does not show it.
			case CREATE_OR_UPDATE:
				if(mCsCallShareDialog == null){					
					
					//Force to dismiss dialog
					if (mCsCallShareDialog != null) {						
						mCsCallShareDialog.dismiss();
						mCsCallShareDialog = null;
					}
					
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"Opening Dialog and updating capabilities... " + capabilities );
					createAndShowDialog(capabilities);
					
				}else{
					
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"Updating capabilities on dialog..." + capabilities);					
					// Uses the isRegistered value passed in, whereas the dialogs created or shown
					// through the posted runnables read ControlManager's current registration
					// state instead.
					mCsCallShareDialog.updateCapabilities(capabilities, isRegistered);
				}				
				break;
				
			// Does nothing when no dialog exists, so updates that arrive before creation are not
			// kept.
			case UPDATE_CAPABILITIES:
				if(mCsCallShareDialog != null){
					mCsCallShareDialog.updateCapabilities(capabilities, isRegistered);
				}
				break;
				
			default:
				break;
		}
		
	}

	private void createAndShowDialog(final Capabilities capabilities) {
		
		// Dialog work is posted to the main looper, so it runs on the UI thread whatever thread
		// delivered the call event.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {			
			@Override
			public void run() {
				// The check is repeated on the UI thread because two quick create requests can
				// both see a null field before either runnable runs. This check keeps a second
				// dialog from being built.
				if (mCsCallShareDialog == null) {						
					mCsCallShareDialog = new CallsCsDialog(JoynService.this, JoynService.this);
				}
								
				mCsCallShareDialog.show();
				
				if(capabilities!= null){
					mCsCallShareDialog.updateCapabilities(capabilities, ControlManager.getInstance().isRegistered());
				}
			}
		});
	}
	
	private void showDialog(final Capabilities capabilities) {
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {			
			@Override
			public void run() {
				
				// Rechecked on the UI thread because DISMISS_PERMANENTLY may have cleared the
				// field between posting and running.
				if(mCsCallShareDialog!=null) {
					mCsCallShareDialog.show();						
					if(capabilities!= null){
						mCsCallShareDialog.updateCapabilities(capabilities, ControlManager.getInstance().isRegistered());
					}
				}
				
			}
		});
	}

	/**
	 * Image, video and location shares, as well as chat, first hide the call dialog and then open
	 * their screen for the peer of the currently active circuit-switched call. DISMISS ignores the
	 * capabilities, so passing null is harmless.
	 */
	public void openOutgoingContentShare(ContentShareType type) {
		
		switch (type) {
			
			case IMAGE:
			case VIDEO:
			case LOCATION:
				
				// Dismiss dialog
				onCsCallStateChanged(DialogState.DISMISS, null, ControlManager.getInstance().isRegistered());
				
				// The share type is passed through, so one outgoing-share screen handles all three
				// media kinds.
				startActivity(IntentCreator.Calls.startOutgoingContentShare(JoynService.this, CsCalls.getCurrentActiveCsCallUri(), type));
				
			break;
			
			case CHAT:
				
				// Dismiss dialog
				onCsCallStateChanged(DialogState.DISMISS, null, ControlManager.getInstance().isRegistered());
				
				// Prepare to open chat from call
				ContentShareUtils.GeneralUtils.openChatFromCall(JoynService.this, CsCalls.getCurrentActiveCsCallUri());
				
			break;
				
			default:
				ReportManagerAPI.log(LL_INFO,TAG,"Unknown Type: "+type);
			break;
		}

	}
	
	@Override
	public void onNewContentShareRequest(int id, ContentShareType type, URI peer) {
		
		// A share request is turned into an incoming-share screen only while the call dialog is
		// visible. In every other case this method does nothing with the request.
		if(mCsCallShareDialog!=null) {
			if(mCsCallShareDialog.isDialogVisible()) {
				
				// Dismiss dialog
				onCsCallStateChanged(DialogState.DISMISS, null, ControlManager.getInstance().isRegistered());
				
				startActivity(IntentCreator.Calls.startIncomingContentShare(JoynService.this, id, peer, type));
			}	
		}
		
	}
	
	private void registerLocalBroadcast(){
		
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"register local brodcast receiver...");
    	// LocalBroadcastManager delivers only inside this process, so only app components can
    	// trigger banner removal this way.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
    			new IntentFilter("local_brodcast_receiver_show_background_notification"));
	}
	
	private void unregisterLocalBroadcast(){
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"unregister local brodcast receiver...");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"local brodcast received");
			
			// removeNotificationView touches views and the WindowManager, so the receiver posts it
			// to the main looper instead of calling it directly.
			if("local_brodcast_receiver_show_background_notification".equals(intent.getAction())){
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,"dismiss background notification...");
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						removeNotificationView();
					}
				});
			}
		}
	};

	/**
	 * Synchronized with onCallStateEvent and removeNotificationView on the service instance. Only
	 * the checks and the posting run under that lock; the view work runs later on the main thread.
	 */
	@Override
	public synchronized void onIncomingCall(final Call incomingCall) {
		
		// Only in background: application state 1
		if( (incomingCall.getTech() == Tech.TECH_VOIP || incomingCall.getTech() == Tech.TECH_ONENET)
				&& PlatformService.getApplicationState() == PlatformService.APPSTATE_BACKGROUND ) {
			ReportManagerAPI.log(LL_DEBUG,TAG,"onIncomingCall: " + incomingCall + " create background notification...");
			// Calls of any other technology, and any call while the app is not in the background
			// state, produce no banner here.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {

					// The notification is built to supply the title, text and big icon that
					// setupCallInfo copies into the banner.
					BaseNotification notification = StatusNotificationManager.getCallNotification(
							false, incomingCall.getPeer(), CallNotificationState.INCOMING_CALL, StatusNotificationType.MUTE, true);
					
					ReportManagerAPI.log(LL_DEBUG,TAG,"create new incomming background call notification...");
					WmcCall newIncomingCall  = new WmcCall(incomingCall);
					
					// A TYPE_PHONE overlay that is full width, as tall as its content and pinned
					// to the top centre. FLAG_NOT_FOCUSABLE keeps key focus with the app
					// underneath, and FLAG_NOT_TOUCH_MODAL passes touches outside the banner to
					// the windows behind it. Adding such a window needs the system alert window
					// permission.
					WindowManager.LayoutParams params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT, 
							WindowManager.LayoutParams.WRAP_CONTENT, 
							WindowManager.LayoutParams.TYPE_PHONE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
							PixelFormat.TRANSLUCENT);
							params.gravity = Gravity.TOP|Gravity.CENTER;
					
					
					final WindowManager wm = (WindowManager) JoynService.this.getSystemService(Context.WINDOW_SERVICE);
					ReportManagerAPI.log(LL_DEBUG,TAG,"Start inflating notification view...");
					
					LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					// The layout is inflated once per service instance and reused for later calls.
					// The child views are looked up again each time.
					if(mNotificationIncommingCallView==null)
						mNotificationIncommingCallView = mInflater.inflate(R.layout.notification_custom_call, null, false);
					
					if(mNotificationIncommingCallView!=null){
						
						mNotificationIncommingCallViewAvatar = (ImageView) 
								mNotificationIncommingCallView.findViewById(R.id.iv_notification_custom_call_avatar);
						mNotificationIncommingCallViewAnswerCall = (Button) 
								mNotificationIncommingCallView.findViewById(R.id.btn_notification_custom_answer_call);
						mNotificationIncommingCallViewIgnore = (Button) 
								mNotificationIncommingCallView.findViewById(R.id.btn_notification_custom_ignore_call);
						mNotificationIncommingCallViewMyCalls = (Button) 
								mNotificationIncommingCallView.findViewById(R.id.btn_notification_custom_my_calls_call);
						mNotificationIncommingCallViewFirstName = (TextView) 
								mNotificationIncommingCallView.findViewById(R.id.tv_notification_custom_first_name);
						mNotificationIncommingCallView.setVisibility(View.VISIBLE);
					}
						
					// The background and content wrappers are animated separately: the background
					// fades while the content slides.
					View backgroundWrapper = mNotificationIncommingCallView.findViewById(R.id.ll_background_wrapper);
					View contentWrapper = mNotificationIncommingCallView.findViewById(R.id.ll_notification_content_wrapper);
					
					ReportManagerAPI.log(LL_DEBUG,TAG,"setup notification data...");
					setupCallInfo(notification, newIncomingCall);
					
					ReportManagerAPI.log(LL_DEBUG,TAG,"update mOngoingCallURI: "+newIncomingCall.getPeer());
					
					// Updated even when the banner is already attached. A second background call
					// while the banner is visible therefore replaces both the caller shown and the
					// URI that disconnects are matched against.
					mOngoingCallURI = newIncomingCall.getPeer();
					
					ReportManagerAPI.log(LL_DEBUG,TAG,"view is attached: " + isViewAttached);
					
					// When the banner is already attached, only its contents were refreshed above;
					// there is no second addView and no entry animation.
					if(!isViewAttached){
						
						ReportManagerAPI.log(LL_DEBUG,TAG,"start attaching view in window manager...");
						// The content starts one banner height above its place and slides down to
						// 0 over 500 ms while the background fades from 0 to 1. For example, a 120
						// px height gives a slide from -120 to 0. setFillAfter keeps the end
						// state.
						int height = (int) getResources().getDimension(R.dimen.notification_custom_incomming_call_wrapper_height);
						AlphaAnimation alphaAnimation = new AlphaAnimation (0f, 1f);
						alphaAnimation.setDuration(500);
						alphaAnimation.setFillAfter(true);
						//TRANSLATE TOP
						TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -height, 0);
						translateAnimation.setDuration(500);
						translateAnimation.setFillAfter(true);	
						
						// The view is added to the window before the flag is set and before the
						// animations start, so they run on an attached view.
						wm.addView(mNotificationIncommingCallView, params);
						isViewAttached = true;
						
						ReportManagerAPI.log(LL_DEBUG,TAG,"start animating new incomming call notification...");
						backgroundWrapper.startAnimation(alphaAnimation);
						contentWrapper.startAnimation(translateAnimation);
					}
				}
			});
		}
	}

	@Override
	public synchronized void onCallStateEvent(final Call.State state, final Call.StateReason stateReason, final Call call) {
		
		// Events are handled only for the same technologies and background state that create the
		// banner, and only while the banner has a call URI.
		if( call!=null 
				&& (call.getTech() == Tech.TECH_VOIP || call.getTech() == Tech.TECH_ONENET)
				&& PlatformService.getApplicationState() == PlatformService.APPSTATE_BACKGROUND
				&& mOngoingCallURI != null ) {
			
			switch (state) {
			
				// Only a disconnect can remove the banner; all other states are ignored here.
				case STATE_DISCONNECTED:
					ReportManagerAPI.log(LL_DEBUG,TAG,"on call state event disconnected from: " + call.getPeer());
					final Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							
							ReportManagerAPI.log(LL_DEBUG,TAG,"state disconnected from: " + call.getPeer() 
									+ " ongoing notification uri: " + mOngoingCallURI);
							
							// mOngoingCallURI is read again on the main thread because it may have
							// changed after posting. For example, if the banner shows peer A and
							// peer B's call disconnects, the comparison fails and the banner
							// stays.
							if(URIUtils.compare(mOngoingCallURI, call.getPeer())){
								ReportManagerAPI.log(LL_DEBUG,TAG,"removing ongoing call notification...");
								removeNotificationView();
							}
						}					
					});
					
					break;
	
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Without a notification, the banner keeps its previous name, avatar and button listeners.
	 */
	private void setupCallInfo(BaseNotification notification, WmcCall call) {

		if(notification==null){
			ReportManagerAPI.log(LL_ERROR,TAG,"error, null notification...");
			return;
		}
		
		// Takes the first word of the title. "First Last" gives "First", while " First" keeps the
		// whole title because indexOf returns 0, which is not greater than 0. An empty title falls
		// back to the peer's username.
		String name = "";
		if (!TextUtils.isEmpty(notification.getTitle())){
			if(notification.getTitle().indexOf(" ")>0){
				name = notification.getTitle().substring(0,notification.getTitle().indexOf(" "));
			}else{
				name = notification.getTitle();
			}
		}else if(call!=null && call.getPeer()!=null){
			name = call.getPeer().getUsername();
		}
		
		ReportManagerAPI.log(LL_DEBUG,TAG,"get contact for number: " + notification.getNumber());
		// A cached contact, when found, overrides the name above with its full display name. The
		// lookup is keyed on the notification text.
		Contact contact = ContactUtils.getCachedContact(notification.getText());

    	if (contact != null) {
    		ReportManagerAPI.log(LL_DEBUG,TAG,"contact retrived with success...");
    		name =contact.getDisplayName();
    	}else{
    		ReportManagerAPI.log(LL_DEBUG,TAG,"could not find contact...");
    	}
		
		ReportManagerAPI.log(LL_DEBUG,TAG,"firstName: " + name);
		
		if (mNotificationIncommingCallViewAvatar != null) {
			
			// Without a big icon, the theme's default contact avatar is used, resolved through the
			// activity's attribute lookup.
			Bitmap bigIcon = notification.getBigIcon();
			if (bigIcon != null) {
				mNotificationIncommingCallViewAvatar.setImageBitmap(bigIcon);
			} else {
				mNotificationIncommingCallViewAvatar.setImageResource(AbstractFragActivity.getAttributeId(R.attr.drawableDefaultContactAvatar));
			}
		}

		if (mNotificationIncommingCallViewFirstName != null) {
			mNotificationIncommingCallViewFirstName.setText(name);
		}
		
		// Listeners are set again on every background incoming call, replacing the previous ones,
		// so the buttons always act on the latest call passed here.
		if (mNotificationIncommingCallViewMyCalls != null) {
			mNotificationIncommingCallViewMyCalls.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportManagerAPI.log(LL_DEBUG,TAG,"go to mycalls screen...");
					removeNotificationView();
					startActivity(IntentCreator.Calls.goToMyCalls(JoynService.this));
				}
			});
		}
		
		if (mNotificationIncommingCallViewIgnore != null) {
			// Ignoring only removes the banner; the call itself is not rejected here.
			mNotificationIncommingCallViewIgnore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportManagerAPI.log(LL_DEBUG,TAG,"ignore incomming call...");
					removeNotificationView();
				}
			});
		}
				
		if (mNotificationIncommingCallViewAnswerCall != null) {
			// Captures this call. Because listeners are replaced on each new background call,
			// answering applies to the most recent call shown.
			mNotificationIncommingCallViewAnswerCall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportManagerAPI.log(LL_DEBUG,TAG,"answer new incomming call...");
					removeNotificationView();
					// Order: remove the banner, answer, stop the incoming-call notification, allow
					// an ongoing-call notification for this peer, then open the calls screen.
					CallUtils.StateUtils.answerCall(call.getPeer(), call.getCallType(), WmcCall.Direction.INCOMING);
					CustomNotificationManager.getInstante().stopIncommingCallNotification();
					CustomNotificationManager.getInstante().setAllowCreateNewOngoingCallNotification(true);
					CustomNotificationManager.getInstante().setNextOngoingCallNotificationURI(call.getPeer());
					
					startActivity(IntentCreator.Calls.goToMyCalls(JoynService.this));
					
				}
			});
		}
		
	}
	
	/*
	 * Animate to remove existing notification
	 */
	private synchronized void removeNotificationView() {
		
		// Does nothing but log when the banner was never inflated or is not attached.
		if (mNotificationIncommingCallView != null && isViewAttached) {

			View backgroundWrapper = mNotificationIncommingCallView.findViewById(R.id.ll_background_wrapper);
			View contentWrapper = mNotificationIncommingCallView.findViewById(R.id.ll_notification_content_wrapper);
			
			int height = (int) getResources().getDimension(R.dimen.notification_custom_incomming_call_wrapper_height);
			// The reverse of the entry animation: the background fades from 1 to 0 while the
			// content slides from 0 to minus the banner height, both over 500 ms.
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(500);
			alphaAnimation.setFillAfter(true);
			//TRANSLATE TOP
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -height);
			translateAnimation.setDuration(500);
			translateAnimation.setFillAfter(true);

			// Only the slide has a listener. Both animations last 500 ms, so its end is also when
			// the fade ends.
			translateAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ReportManagerAPI.log(LL_DEBUG,TAG,"on animation ended, removing notification...");
					WindowManager wm = (WindowManager) JoynService.this.getSystemService(Context.WINDOW_SERVICE);
					// The view is removed only after the slide ends. Until then isViewAttached
					// stays true and mOngoingCallURI still names the old call.
					wm.removeView(mNotificationIncommingCallView);
					// Clearing the URI makes onCallStateEvent stop matching disconnects. Resetting
					// the flag lets the next incoming call add the banner again and replay the
					// entry animation.
					mOngoingCallURI = null;
					isViewAttached = false;
					ReportManagerAPI.log(LL_DEBUG,TAG,"on animation ended, view removed...");
				}
			});

			ReportManagerAPI.log(LL_DEBUG,TAG,"start animate to remove notification view");
			backgroundWrapper.startAnimation(alphaAnimation);
			contentWrapper.startAnimation(translateAnimation);

		} else {
			ReportManagerAPI.log(LL_DEBUG,TAG,"impossible to stop background notification: " + 
			mNotificationIncommingCallView + " isViewAttached: " + isViewAttached);
		}
	}
	
	/** 
	 * Application Input
	 */
	public static class AppInput extends AppInputInterface {

		/**
		 * Static Calculate Digest Callback
		 */
		private static CalculateDigestCallback mCalculateDigestCallback;
		
		/**
		 * Public keys
		 */
		public static String URI = "URI";
		public static String SIPIdentity = "SIPIDENTITY";
		public static String NONCE = "NONCE";
		public static String NC = "NC";
		public static String CNONCE = "CNONCE";
		public static String QOP = "QOP";
		public static String REALM = "REALM";
		public static String METHOD = "METHOD";
		
		@Override
		public void calculateDigest(CalculateDigestCallback cb, 
				URI uri, String username,
				String nonce, String nc,
				String cnonce, String qop, 
				String realm, UserAgentDefines.UASIPMethodId method) {
			
			// Maps the SIP method enum to its method name. REGISTER stays in place for any value
			// the switch does not list.
			String methodType = "REGISTER";
			
			switch (method) {
			
				case UA_SIP_ACK_METHOD:
					methodType = "ACK";
				break;
				
				case UA_SIP_BYE_METHOD:
					methodType = "BYE";
				break;
				
				case UA_SIP_CANCEL_METHOD:
					methodType = "CANCEL";
				break;
				
				case UA_SIP_INVITE_METHOD:
					methodType = "INVITE";
				break;
				
				case UA_SIP_OPTIONS_METHOD:
					methodType = "OPTIONS";
				break;
				
				case UA_SIP_OTHER_METHOD:
					methodType = "OTHER";
				break;
				
				case UA_SIP_REGISTER_METHOD:
					methodType = "REGISTER";
				break;
			}
			
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,  "uri: " + uri);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,  "username: " + username);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,  "nonce: " + nonce);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,  "nc: " + nc);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,  "cnonce: " + cnonce);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,  "qop: " + qop);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,  "realm: " + realm);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,  "method: " + method.toString());
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,TAG,  "calculateDigestCallback");
			// Stored statically and overwriting any earlier pending callback. The answer arrives
			// later through onContentTaskResults and then calculateDigestCallback, which clears
			// it.
			mCalculateDigestCallback = cb;
			
			ReportManagerAPI.log(LL_DEBUG,TAG,"get pc login user and password from singleton");
			// The credentials come from Preferences. If either one is empty, the method returns
			// without calling cb, and the callback stays pending until cancelCalculateDigest or a
			// later request replaces it.
			String mUsername = Preferences.getLastPCClientLoginUsername();
			String mPassword = Preferences.getLastPCClientLoginPwd();
			
			String user = null;
			String pass = null;
			
			if( TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)){
				ReportManagerAPI.log(LL_ERROR,TAG,"error NULL pass and user");
				return;
			}else{
				user = mUsername;
				pass = mPassword;
			}
			
			if(user!=null && pass!=null){
				ReportManagerAPI.log(LL_DEBUG,TAG,"logginpcclient user: " + user);
				
				String realUsername = username;
				
				// Keeps only the part of the username before the first "@", so "user@host" becomes
				// "user". A name with no "@" is used as it is.
				if(realUsername.contains(("@"))){
					realUsername = realUsername.substring(0,realUsername.indexOf("@"));
				}
			
				// The request runs asynchronously and reports back through this service's
				// ContentManager registration. The URI argument drops the first and last character
				// of uri.toString(), so "<abc>" becomes "abc".
				ContentManager.getInstance().postGetDigestPassword(
					mContext, user, pass,
					realUsername,
					uri.toString().substring(1, uri.toString().length()-1),
					nonce, nc, cnonce, qop,
					realm, methodType
				);
			}else{
				ReportManagerAPI.log(LL_ERROR,TAG,"error NULL user and pass pcclient");
			}
			
		}
		
		/**
		 * Run callback to perform calculate Digest
		 */
		public static void calculateDigestCallback(boolean success, String digest) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "calculateDigestCallback: " + success);
			// Fires at most once per stored callback and clears it afterwards. Results that arrive
			// after cancelCalculateDigest are dropped. The first argument is the inverse of
			// success, so a failure passes true.
			if(mCalculateDigestCallback != null){
				mCalculateDigestCallback.doCalculateDigestCallback(!success, digest);
				mCalculateDigestCallback = null;
			}
		}

		@Override
		public void cancelCalculateDigest() {
			// Once cleared, a web-service result that arrives later reaches
			// calculateDigestCallback and is discarded.
			mCalculateDigestCallback = null;
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "cancelCalculateDigest WS late response...");
		}
	}
	
	/** 
	 * User Input
	 */
	public static class UserInput extends UserInputInterface {
	  
		/**
		 * Pending library callbacks are held statically between a request and its answer. The
		 * MSISDN and OTP callbacks are handed out through the static getters and cleared only by
		 * the reset methods.
		 */
		private static TermsCallback mTermsCallback;
	    private static boolean mIsRetry = false;
	    private static OTPCallback mOTPCallback;
	    private static MSISDNCallback mMSISDNCallback;
		
		/**
		 * Accept terms dialog
		 */
		@Override
		public void showTerms(final TermsCallback cb, String title, String message, boolean acceptBtn, boolean rejectBtn) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Accept terms dialog");
	
			// Stored so that the static rejectAcceptTerms can answer false from outside this
			// dialog.
			mTermsCallback = cb;
			
			DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
			.dialogId("Accept Terms and Conditions")
			.title(title)
			.icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
			.message(message)
			.viewType(DialogParams.ViewType.NONE)
			.persistent(true)
			.setFitScreenDialog(true);
			
			// Each button is added only when its flag is set. With both flags false, the dialog
			// has no buttons.
			if(acceptBtn){
				params.addButton(mContext.getString(R.string.dialog_accept), 
				ButtonType.BUTTON_POSITIVE,
				new ICustomDialogAction() {
					@Override
					public void onSelection(DialogFragment dialog) {
						DialogManager.dismissDialog(dialog);
						// Accepting answers true, clears the pending callback, and then tells
						// bound clients to end Wi-Fi provisioning.
						cb.doTermsCallback(true);
						mTermsCallback = null;
						
						send(Message.obtain(null, Values.MSG_TERMINATE_WIFI_PROVISIONING));
					}
				});
			}
			
			if(rejectBtn){
				params.addButton(mContext.getString(R.string.dialog_reject), 
				ButtonType.BUTTON_NEGATIVE,
				new ICustomDialogAction() {
					@Override
					public void onSelection(DialogFragment dialog) {
						DialogManager.dismissDialog(dialog);
						rejectAcceptTerms();
					}
				});
			}
			
			// Once the terms dialog exists, any "Register provisioning" waiting dialog is
			// dismissed.
			DialogManager.createDialog(params.build());
	
			//Force to dismiss waiting dialog
			DialogManager.dismissDialog("Register provisioning");
			
		}
		
		public static void rejectAcceptTerms(){
			
			// Answers at most once; a second call finds the field null and does nothing.
			if(mTermsCallback != null){
				mTermsCallback.doTermsCallback(false);
				mTermsCallback = null;
			}
		}
		
		/**
		 * End user ack dialog
		 */
		@Override
		public void endUserAck(String requestId, String title, String message, String acceptBtn, boolean status) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "End user ack dialog");
			
			// The single button only dismisses the dialog; no answer is sent back to the library.
			DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
			.dialogId("End User Ack")
			.title(title)
			.icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
			.message(message)
			.viewType(DialogParams.ViewType.INPUT_NUMBER)
			.persistent(true)
			.addButton(acceptBtn,
					ButtonType.BUTTON_POSITIVE,
					new ICustomDialogAction() {
						@Override
						public void onSelection(DialogFragment dialog) {
							DialogManager.dismissDialog(dialog);
						}
			}).build();
			
			DialogManager.createDialog(params);
		}
		
		/**
		 * End user notification dialog
		 */
		@Override
		public void endUserNotification(String requestId, String title, String message, String okBtn) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "End user notification dialog");
			
			DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
			.dialogId("End User Notification")
			.title(title)
			.icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
			.message(message)
			.persistent(true)
			.addButton(okBtn,
					ButtonType.BUTTON_POSITIVE,
					new ICustomDialogAction() {
						@Override
						public void onSelection(DialogFragment dialog) {
							DialogManager.dismissDialog(dialog);
						}
			}).build();
			
			DialogManager.createDialog(params);
		}
		
		/**
		 * End user request dialog
		 */
		@Override
		public void endUserRequest(final EndUserRequestCallback cb, final String title, final String message,
				final String acceptBtn, final String rejectBtn, boolean needsPin, final int timeout) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "End user request dialog");
			
			DialogParams params;
			
			// With a PIN, an authentication dialog comes first, and a non-empty entry then opens
			// the request dialog carrying that PIN. Without a PIN, the request dialog opens
			// directly with an empty PIN.
			if(needsPin){
				int refId = AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon);
				params = authenticationDialog(
						mContext.getString(R.string.dialog_otp_title), 
						mContext.getString(R.string.dialog_otp_message),
						refId, createEndUserRequestDialogAction(mContext, cb, title, message, acceptBtn, rejectBtn, timeout));
			} else {
				params = endUserRequestDialog(cb, title, message, acceptBtn, rejectBtn, "");
			}
			
			DialogManager.createDialog(params);
		}

		private ICustomDialogAction createEndUserRequestDialogAction(final Context context, final EndUserRequestCallback cb,
				final String title, final String message, final String acceptBtn, final String rejectBtn, final int timeout) {
			return new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment dialog) {
					
					// An empty entry keeps the authentication dialog open and shows a warning
					// toast; only a non-empty entry moves on to the request dialog.
					String password = ((CustomButtonDialog)dialog).getEditTextValue();
					
					if(!TextUtils.isEmpty(password)){
						DialogManager.dismissDialog(dialog);
						DialogManager.createDialog(endUserRequestDialog(cb, title, message, acceptBtn, rejectBtn, password));
					}else{
						Toast.makeText(mContext, context.getString(R.string.dialog_otp_warn), Toast.LENGTH_SHORT).show();
					}
				}
			};
		}

		private DialogParams endUserRequestDialog(final EndUserRequestCallback cb, String title, String message,
				final String acceptBtn, final String rejectBtn, final String pin) {
			
			// Both buttons dismiss the dialog and then answer with the same PIN: accept passes
			// true and reject passes false.
			return new DialogParams
					.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
					.dialogId("End User Request")
					.title(title)
					.icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
					.message(message)
					.persistent(true)
					.addButton(acceptBtn, 
							ButtonType.BUTTON_POSITIVE,
							new ICustomDialogAction() {
								@Override
								public void onSelection(DialogFragment dialog) {
									DialogManager.dismissDialog(dialog);
									cb.doEndUserRequestCallback(true, pin);
								}
					}).addButton(rejectBtn, 
							ButtonType.BUTTON_NEGATIVE,
							new ICustomDialogAction() {
								@Override
								public void onSelection(DialogFragment dialog) {
									DialogManager.dismissDialog(dialog);
									cb.doEndUserRequestCallback(false, pin);
								}
					}).build();
		}
	  
		/**
		 * Request primary identity dialog
		 */
		@Override
		public void requestPrimaryIdentity(final PrimaryIdentityCallback cb,
				final List<ServiceProvider> serviceProviders, boolean isRetry) {
			
			// Group service providers by country code
			final HashMap<String, List<ServiceProvider>> services = new HashMap<String,List<ServiceProvider>>();
			
			// Groups providers by country code while keeping input order within each group. For
			// example, codes A, B, A give A with the first and third providers and B with the
			// second. The order of the map keys is not defined.
			for(ServiceProvider service:serviceProviders){
				
				final String countryCode = service.getCountryCode();
	
				if (services.containsKey(countryCode)) {
					services.get(countryCode).add(service);
					continue;
				}
	
				final List<ServiceProvider> tempList = new ArrayList<ServiceProvider>();
				tempList.add(service);
				services.put(countryCode, tempList);
			}
			
			DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
			.dialogId("Request Primary Identity")
			.title(mContext.getString(R.string.dialog_msisdn_title))
			.icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
			.viewType(ViewType.SERVICE_PROVIDERS)
			.setListProviders(services)
			.persistent(true)
			.addButton(mContext.getString(R.string.dialog_continue), 
					ButtonType.BUTTON_POSITIVE,
					new ICustomDialogAction() {
						@Override
						public void onSelection(DialogFragment dialog) {
	
							// A null or empty number shows a toast and leaves the dialog open.
							// Otherwise the dialog is dismissed and the callback receives the
							// number as an MSISDN together with the selected provider.
							final String msisdn = ((CustomButtonDialog)dialog).getEditTextValue();
							final ServiceProvider serviceProvider = ((CustomButtonDialog)dialog).getSelectedServiceProvider();
							
							if(msisdn == null || msisdn.length()<=0 ){
								Toast.makeText(mContext, mContext.getString(R.string.dialog_msisdn_warn), Toast.LENGTH_SHORT).show();
							}else{
								DialogManager.dismissDialog(dialog);
								cb.doPrimaryIdentityCallback(true, PrimaryIdentityType.MSISDN, msisdn, serviceProvider);
							}
						}
			}).build();
			
			DialogManager.createDialog(params);
		}
		
		/**
		 * Request MSISDN dialog
		 */
		@Override
		public void requestMSISDN(MSISDNCallback cb, MSISDNRequestType msisdnRequestType){
	    	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "requestMSISDN | msisdnRequestType="+msisdnRequestType);
			// The callback and retry flag are kept for the provisioning screen, which reads them
			// through getMSISDNCallback and isMSISDNRetry.
			mMSISDNCallback = cb;
			
			mIsRetry = msisdnRequestType == MSISDNRequestType.RETRY;
			
			//If application in foreground
			if(!Utils.isApplicationSentToBackground(mContext)){
				// Only when the app is in the foreground are bound clients told to start
				// provisioning at the MSISDN step. The notification below is posted in both cases.
				send(Message.obtain(null, Values.MSG_START_WIFI_PROVISIONING, Integer.valueOf(Values.MSG_PROVISIONING_MSISDN)));
			}
			
			addProvisioningOnGoingNotification(mContext.getString(R.string.provisioning_joyn_phone_text), 
					IntentCreator.Provisioning.openProvisioningMsisdn(mContext, mIsRetry));
	        
	    }
	  
		/**
		 * Request OTP dialog
		 */
		@Override
		public void requestOTP(OTPCallback cb) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Request OTP dialog");
	
			// Kept for the provisioning screen, which reads it through getOTPCallback.
			mOTPCallback = cb;
			
			//If application in foreground
			if(!Utils.isApplicationSentToBackground(mContext)){
				send(Message.obtain(null, Values.MSG_START_WIFI_PROVISIONING, Integer.valueOf(Values.MSG_PROVISIONING_OTP)));
			}
	
			addProvisioningOnGoingNotification(mContext.getString(R.string.provisioning_joyn_password_text),  
					IntentCreator.Provisioning.openProvisioningOtp(mContext));
		}
		
		/**
		 * Add provisioning notification
		 */
		private void addProvisioningOnGoingNotification(String message, Intent intent){
			
			// The MSISDN and OTP prompts share one notification id, the register id's ordinal. The
			// cancel methods below use the same id.
			BaseNotification baseNotification = new RegisterNotification(StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(),
					StatusNotificationID.NOTIFICATION_REGISTER_ID, 
					AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon), 
					mContext.getString(R.string.notification_ticker_joyn_register), 
					mContext.getString(R.string.dialog_registering), 
					message, 
					intent);
			
			// In the background, the notification plays sound and vibrates; in the foreground, it
			// stays mute.
			StatusNotificationManager.createNotification(mContext, baseNotification, 
					Utils.isApplicationSentToBackground(mContext) ? StatusNotificationType.PLAY_SOUND_AND_VIBRATE : StatusNotificationType.MUTE,
							false);
		}
	  
		/**
		 * Request access roaming
		 */
		@Override
		public void requestRoamingAccess(final RoamingAccessCallback cb) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Request roaming access");
	
			DialogParams params = new DialogParams.Builder(
					CustomDialogType.DIALOG_BUTTONS,
					PriorityLevel.PRIORITY_MEDIUM)
					.dialogId("106")
					.title(mContext.getString(R.string.dialog_roaming_check_title))
					.icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
					.message(mContext.getString(R.string.dialog_roaming_check_message))
					.componentMessage(mContext.getString(R.string.chat_make_as_default))
					.viewType(ViewType.CHECKBOX)
					.persistent(true)
					.addButton(mContext.getString(R.string.dialog_roaming_check_off), 
							ButtonType.BUTTON_NEGATIVE,
							new ICustomDialogAction() {
								@Override
								public void onSelection(DialogFragment dialog) {
									// When the box is ticked, the choice is saved as the default
									// before the callback is answered, so later roaming checks can
									// use it.
									boolean setAsDefault = ((CustomButtonDialog)dialog).getSelectedValue();
									
									if (setAsDefault) {
										Preferences.setRoamingAccessType(IAppSettings.RoamingAccess.ROAMING_ACCESS_DENY);
									}
									
									cb.doRoamingAccessCallback(false);
									DialogManager.dismissDialog(dialog);
								}
					}).addButton(mContext.getString(R.string.dialog_roaming_check_on),
							ButtonType.BUTTON_POSITIVE,
									new ICustomDialogAction() {
										@Override
										public void onSelection(DialogFragment dialog) {
											boolean setAsDefault = ((CustomButtonDialog)dialog).getSelectedValue();
											
											if (setAsDefault) {
												Preferences.setRoamingAccessType(IAppSettings.RoamingAccess.ROAMING_ACCESS_ALLOW);
											}
											
											cb.doRoamingAccessCallback(true);
											DialogManager.dismissDialog(dialog);
										}
									}).build();
			
	
			// Any earlier roaming prompt is dismissed first, so only one is shown.
			// cancelRequestRoamingAccess uses the same id.
			DialogManager.dismissDialog("106");
			DialogManager.createDialog(params);
		}
	  
		@Override
		public void cancelRequestRoamingAccess() {
			DialogManager.dismissDialog("106");
		}
		
		/**
		 * Authentication dialog
		 */
		private DialogParams authenticationDialog(String title, String message, int refId, ICustomDialogAction action) {
	
			// A single Continue button runs the given action, which decides whether the dialog
			// closes.
			DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
					.dialogId("Authentication")
					.title(title)
					.icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
					.message(message)
					.persistent(true)
					.addButton(mContext.getString(R.string.dialog_continue), 
							ButtonType.BUTTON_POSITIVE, action).build();
			return params;
		}
		
		@Override
		public void cancelRequestMSISDN() {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "User Input | cancelRequestMSISDN");
			// Tells bound clients to end provisioning and removes the registration notification.
			// The stored MSISDN callback stays until resetMSISDNCallback is called.
			send(Message.obtain(null, Values.MSG_TERMINATE_WIFI_PROVISIONING));
			StatusNotificationManager.cancelNotification(mContext, 
					StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(),
					StatusNotificationID.NOTIFICATION_REGISTER_ID);
		}
		

		@Override
		public void cancelRequestOTP() {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "User Input | cancelRequestOTP");
			
			// Same teardown as for MSISDN. The stored OTP callback stays until resetOTPCallback is
			// called.
			send(Message.obtain(null, Values.MSG_TERMINATE_WIFI_PROVISIONING));
			StatusNotificationManager.cancelNotification(mContext, 
					StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(),
					StatusNotificationID.NOTIFICATION_REGISTER_ID);
		}
		
		@Override
		public void cancelRequestPrimaryIdentity() {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "User Input | cancelRequestPrimaryIdentity");
			// Only dismisses the dialog; the stored primary identity callback is not answered.
			DialogManager.dismissDialog("Request Primary Identity");
		}
		
		@Override
		public void cancelShowTerms() {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "User Input | cancelShowTerms");
			// Only dismisses the dialog; mTermsCallback stays set, so rejectAcceptTerms can still
			// answer it.
			DialogManager.dismissDialog("Accept Terms and Conditions");
		}
		
		/**
		 * Get MSISDN callback
		 * 
		 * @return MSISDN callback
		 */
		public static MSISDNCallback getMSISDNCallback(){
			return mMSISDNCallback;
		}
		
		/**
		 * Check if a retry was requested
		 * 
		 * @return is retry or not
		 */
		public static boolean isMSISDNRetry(){
			// True only when the last requestMSISDN call used the RETRY type.
			return mIsRetry;
		}
		
		/**
		 * Get OTP callback
		 * 
		 * @return OTP callback
		 */
		public static OTPCallback getOTPCallback(){
			return mOTPCallback;
		}
		
		/**
		 * Reset MSISDN callback
		 */
		public static void resetMSISDNCallback(){
			mMSISDNCallback = null;
		}
		
		/**
		 * Reset OTP callback
		 */
		public static void resetOTPCallback(){
			mOTPCallback = null;
		}
	}
  
  
}
