package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions.CallType;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.ContentActivity;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallsActionsCallback;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.controllers.ICallsControllerCallback;
import com.calmetra.wmc.calls.entities.CallTypeWrapper;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class CallsOutgoingCallActivity extends ContentActivity implements IContactsControllerCallback, ICallsControllerCallback, ICallsActionsCallback
{
	//Controllers
	private ContactsController mContactsController;
	private CallsController mCallsController;

	private URI mCallUri;
	private URI mOneNetCallUri;
	private CallType mDesiredCallType;
	private ImageView mToggleSpeaker;

	//Set when the user ends the call, so a failed call is not reported to him
	private boolean mCallFinishedByUser;
	/**
	 * Holds -1 until setUIComponents resolves the theme attributes.
	 */
	private int mSpeakerOnResourceId = -1;
	private int mSpeakerOffResourceId = -1;

	//This dialog is used to avoid touching the screen
	private Dialog mCustomDialogDimScreen;

	//Action bar
	private ActionBar mActionBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		TAG = "CallsOutgoingCallActivity";
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.call_outgoing_call_screen);

		{
			// Be sure that the call information was sent
			if(getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI") == null)
			{
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Call info not found... Finishing activity");
				// finish() does not stop the lifecycle, so onResume still runs. The controllers
				// are null there and so are skipped.
				finish();
			}
			else
			{
				// Create controllers
				mContactsController =  new ContactsController(this);
				mCallsController = new CallsController(this, true, CallsController.CallsSubscriptionMode.CALLS_MANAGER, TAG);
				
				//Get URIs for later use
				mCallUri = (URI) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");
				mOneNetCallUri = (URI) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_ONENET_CALL_URI");

				// Get Call Info - desired call type
				mDesiredCallType = (CallType) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TYPE");

				// Create the dialog to avoid touching the screen
				mCustomDialogDimScreen = CallUtils.GeneralUtils.createDimScreen(this);


				//UI Initialization	
				setUIComponents();
				
				//Contact specific UI initialization	
				setContactsUIComponents();			

				// Check if the activity is being reconstructed
				if (savedInstanceState == null)
				{
					//Start Call CapabilityProcessing
					startCapabilitiesProcessing();
				}
			}

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mContactsController != null)
		{
			mContactsController.resume(mCallUri.getUsername());
		}

		// Calls controller resume
		if (mCallsController != null)
		{
			mCallsController.resume(false, false);
			// The sensor listener is tied to the resumed state. It is removed in onPause before
			// the controller is paused.
			mCallsController.enableSensorListener(this);
		}
	}

	@Override
	public void onPause()
	{	
		if (mContactsController != null)
		{
			mContactsController.pause();
		}

		// Calls controller pause
		if (mCallsController != null)
		{
			mCallsController.disableSensorListener();
			mCallsController.pause();

		}
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Screen not touch dialog need to be dismissed 
		if (mCustomDialogDimScreen != null && mCustomDialogDimScreen.isShowing())
		{
			mCustomDialogDimScreen.dismiss();
			mCustomDialogDimScreen = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Avoid back button
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key is consumed, so the screen can be left only through the terminate
			// button or a call outcome.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// ///////////////////
	// User interface //
	// ///////////////////

	/**
	 * Set listeners and initial visibility of UI components. This method is called
	 * one time in the activity onCreate method
	 */
	private void setUIComponents()
	{
		//Initialize speaker icon resource IDs
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(R.attr.iconSpeakerOff, tv, true);
		mSpeakerOffResourceId = tv.resourceId;
		// The same TypedValue is reused, so the off icon id has to be read out before this second
		// resolve overwrites it.
		getTheme().resolveAttribute(R.attr.iconSpeaker, tv, true);
		mSpeakerOnResourceId = tv.resourceId;

		// Call name
		TextView phoneNumber = (TextView) findViewById(R.id.tv_call_name_vertical);

		// Call speaker
		mToggleSpeaker = (ImageView) findViewById(R.id.iv_call_speaker_vertical);

		// Set fields
		phoneNumber.setText(mCallUri.getUsername());

		// Terminate the call
		View terminateCall = findViewById(R.id.iv_call_terminate_call_vertical);
		terminateCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				terminateCurrentCall();
			}
		});

		//Ongoing call controls shouldn't be displayed		
		View view = findViewById(R.id.ll_ongoing_call_topbuttons_vertical);
		// Each of these views may be absent from the layout, hence the null checks.
		if(view != null)
		{
			view.setVisibility(View.GONE);
		}
		View viewShadow = findViewById(R.id.iv_call_topshadow_vertical_two);
		if(viewShadow != null)
		{
			viewShadow.setVisibility(View.GONE);
		}
		View viewTimer = findViewById(R.id.rl_ongoing_call_timer_vertical);
		if (viewTimer != null)
		{
			// INVISIBLE rather than GONE keeps the timer's space, so the rest of the layout does
			// not move.
			viewTimer.setVisibility(View.INVISIBLE);
		}
		mActionBar=(ActionBar) findViewById(R.id.ab_actionbar);

	}

	/**
	 * Load the contact data to the UI component
	 */
	public void setContactsUIComponents()
	{
		// Call name
		TextView displayName = (TextView) findViewById(R.id.tv_call_name_vertical);
		
		// Caller picture
		ImageView contactPicture = (ImageView) findViewById(R.id.iv_caller_picture_vertical);

		
		//Set the display name
		//  AFAC Alias if his number is an AFAC one
		if(CallsManager.getInstance().isNumberAFAC(mCallUri.getUsername(false)))
		{
			// AFAC numbers are shown as the raw number in bold and not as a contact name.
			displayName.setText(Html.fromHtml("<b>" + mCallUri.getUsername(false) + "</b>"));
		}
		else 
		{
			displayName.setText(CallUtils.ContactsUtils.getFormattedContactName(mCallUri));
		}
		
		
		//Try to load the contact's photo
		Contact contact = ContactUtils.getCachedContact(mCallUri.getUsername());
		CallUtils.ContactsUtils.loadContactPhoto(this, contact, contactPicture);

	}

	// /////////////////////////////////////
	// Calls Capabilities's Processing //
	// ////////////////////////////////////	

	/**
	 * Method where the call capabilities are being processed
	 */
	private void startCapabilitiesProcessing()
	{
		// This title stays until the first call state event replaces it.
		showOrUpdateActionBar(getString(R.string.call_dialer_waiting_for_start_title));

		switch (mDesiredCallType)
		{
			case CALLTYPE_VIDEO:
			{
				CallUtils.CapabilitiesAndActions.fetchVideoCallCapabilities(mCallUri, mDesiredCallType, this);
				break;
			}
			case CALLTYPE_VOICE:
			{
				CallUtils.CapabilitiesAndActions.fetchVoiceCallCapabilities(mCallUri, mDesiredCallType, this);
				break;
			}
			case CALLTYPE_VOICE_BREAKOUT:
			{
				// Breakout skips the capability fetch and places the call at once. Video and voice
				// fetch capabilities first, and the result comes back through
				// startCallCapabilitiesUpdate.
				processMakeCall(CallTypeWrapper.CALLTYPE_VOICE_BREAKOUT);
				break;
			}
			// Any other type starts nothing, so the waiting title stays on screen.
			default:
				break;
		}
	}

	@Override
	public void startCallCapabilitiesUpdate(CallTypeWrapper availableCallType, URI callUri, CallType desiredCallType)
	{
		// Called back by the capability fetch with what the peer supports. The desired type is
		// read from mDesiredCallType in processMakeCall.
		processMakeCall(availableCallType);
	}

	/**
	 * Method where the call is placed, according to the desiredCallType and available capabilities
	 */
	public void processMakeCall(CallTypeWrapper availableCallType)
	{
		switch(availableCallType)
		{
			case CALLTYPE_CS_CALL:
			case CALLTYPE_DISABLED:
			case CALLTYPE_INACTIVE:
			{
				// The number 16915 never gets a CS call suggestion, and neither does a missing URI
				// or username. In those cases the activity stays open.
				if(mCallUri != null && mCallUri.getUsername() != null && !mCallUri.getUsername().equals("16915"))
				{
					//When the availability is disabled the capabilities response returns CS call
					CallUtils.CapabilitiesAndActions.suggestCSCall(mCallUri.getUsername(), this);
				}
				break;
			}
			case CALLTYPE_VIDEO:
			{
				CallsManager.getInstance().processMakeCall(mCallUri, CallType.CALLTYPE_VIDEO, false);
				break;
			}
			case CALLTYPE_VOICE_AND_VIDEO:
			{
				// When both voice and video are available, video is used only if it was asked for.
				// Any other desired type places a voice call.
				if (mDesiredCallType == CallType.CALLTYPE_VIDEO)
				{
					CallsManager.getInstance().processMakeCall(mCallUri, CallType.CALLTYPE_VIDEO, false);
				}
				else
				{
					CallsManager.getInstance().processMakeCall(mCallUri, CallType.CALLTYPE_VOICE, false);
				}
				break;
			}
			case CALLTYPE_VOICE:
			{
				CallsManager.getInstance().processMakeCall(mCallUri, CallType.CALLTYPE_VOICE, false);
				break;
			}
			case CALLTYPE_VOICE_BREAKOUT:
			{
				CallsManager.getInstance().processMakeCall(mCallUri, CallType.CALLTYPE_VOICE_BREAKOUT, false);
				break;
			}
			default:
			{
				// Any capability value not handled above ends the screen.
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Unexpected callType: " + availableCallType);
				finish();
			}
		}
	}

	// ///////////////////////
	// Calls User Interface //
	// /////////////////////// 

	/**
	 * Toggles the phone speakers
	 */
	private void toggleSpeaker()
	{
		// Call speaker
		if (mToggleSpeaker != null)
		{
			final boolean speakerIsOn = CallUtils.AudioUtils.toggleSpeakerphone();

			runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					if (speakerIsOn)
					{
						// The icon shows the action the next tap will take, so the speaker being
						// on shows the off icon, and the reverse.
						mToggleSpeaker.setImageResource(mSpeakerOffResourceId);

					}
					else
					{
						mToggleSpeaker.setImageResource(mSpeakerOnResourceId);
					}
				}
			});
		}
	}

	/**
	 * Terminates the current call
	 */
	public void terminateCurrentCall()
	{
		//This activity finishes!
		mCallFinishedByUser = true;

		// Turn off the status
		Preferences.setAllowSendDTMFS(false);

		// End the call itself, as the ongoing call screen does
		mCallsController.terminateCall(mCallUri);

		// Finish this activity
		finish();
	}

	// ///////////////////////////////
	// ActivityForResult Responses //
	// //////////////////////////////	


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataAttr)
	{
		super.onActivityResult(requestCode, resultCode, dataAttr);


		// Any other request code or result also finishes the activity.
		if (requestCode == Values.REQUEST_CODE_AUDIO_RECORDER && resultCode == Activity.RESULT_OK)
		{
			//Audio was sent, nothing to do here
		}
		else
		{
			//Any other result (e.g. audio not sent), finish this activity
			finish();
		}

	}

	// ///////////////////////////////
	// Call Capabilities Responses //
	// //////////////////////////////	
	@Override
	public void finishCallActivity()
	{
		//Finish this activity
		finish();

	}

	@Override
	public void startChat()
	{
		//Not valid when in a call
	}

	@Override
	public void recordAudio()
	{
		// Retrieve the maximum duration for this audio recording
		int maxDuration = ModuleManager.getInstance().getIntArgument("Recent", "audio_time_limit_ip");
		// Retrieve the maximum size for this audio recording
		int maxSize = ConfigurationCache.INSTANCE.getFileTransferMaxSize();

		// Request code 6 must match the check in onActivityResult.
		startActivityForResult(IntentCreator.Multimedia.startAudioRecorder(this, maxSize, maxDuration), Values.REQUEST_CODE_AUDIO_RECORDER);
	}

	@Override
	public void showScreen()
	{
		// Only a dialog that is showing is cancelled, and only one not yet showing is shown, so
		// repeated sensor events do nothing.
		if (mCustomDialogDimScreen != null && mCustomDialogDimScreen.isShowing())
		{
			mCustomDialogDimScreen.cancel();
		}
	}

	@Override
	public void dimScreen()
	{
		if (mCustomDialogDimScreen != null && !mCustomDialogDimScreen.isShowing())
		{
			mCustomDialogDimScreen.show();
		}
	}

	@Override
	public void onMakeCallResult(URI callUri, boolean success, CallType callType)
	{

		//If the call failed and the user didn't manually end it, suggest a CS call or finish this activity
		if(!success && !mCallFinishedByUser)
		{
			//Check if a CS call can be made
			if(WmcCall.suggestCsCall(mCallUri.getUsername()))
			{					
				CallUtils.CapabilitiesAndActions.suggestCSCall(mCallUri.getUsername(), this);
			}
			else
			{
				//If CS Call shouldn't be made, just advise the user
				CallUtils.GeneralUtils.showMessageFromNonActivity(this, getString(R.string.call_not_established_simple), 0);
				finishCallActivity();
			}
		}
	}

	@Override
	public void onCallStateEvent(Call.State state, Call.StateReason stateReason, final WmcCall call)
	{

		// The status bar is updated for every state, including those the switch below ignores.
		showOrUpdateActionBar(call);

		switch (state)
		{
			case STATE_CALLING:
			case STATE_RINGING:
			{
				// Contact data is reloaded once the call is in progress and posted to the UI
				// thread, because this callback updates views.
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						setContactsUIComponents();
					}
				});
				break;
			}
			case STATE_CONNECTING:
			case STATE_CONNECTED:
			{
				// end the activity
				finish();
				// This must come right after finish() so that the fade replaces the default exit
				// animation. The ongoing call screen is started only after that.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				// start ongoing call screen
				startActivity(IntentCreator.Calls.startOngoingCall(this, call.getPeer(), WmcCall.Direction.OUTGOING, call.getCallType()));

				break;
			}

			case STATE_DISCONNECTED:
			{
				//If the call failed and the user didn't manually end it, advise the user
				if(!mCallFinishedByUser)
				{
					//The call was declined by remote side
					if(call.wasCallDeclined())
					{
						// A declined call shows the not answering prompt instead of a CS
						// suggestion.
						mCallsController.showNotAnswering(this, this);
					}
					else 
					{
						if(WmcCall.suggestCsCall(call))
						{					
							CallUtils.CapabilitiesAndActions.suggestCSCall(call.getPeer().getUsername(), this);
						}
						else
						{
							//If CS Call shouldn't be made, just advise the user
							CallUtils.GeneralUtils.showMessageFromNonActivity(this, getString(R.string.call_not_established_simple), 0);
							finishCallActivity();
						}	
					}
				}	
				//If the user manually ended the call, finish the activity
				else
				{	
					finishCallActivity();
				}
				break;
			}
			// A null or unknown state ends the screen whoever ended the call.
			case STATE_NULL:
			case STATE_UNKNOWN:
			{
				finishCallActivity();
				break;
			}
			default:
				break;

		}
	}

	private void showOrUpdateActionBar(WmcCall call)
	{
		String text="";

		switch (call.getState())
		{
			case STATE_CALLING:
			case STATE_RINGING:
			{
				
				text=getString(R.string.call_calling);
				break;
			}
			case STATE_CONNECTING:
			case STATE_CONNECTED:
			{
				text=getString(R.string.call_established);
				break;
			}
			case STATE_DISCONNECTED:
				if(call.wasCallDeclined()) 
				{
					text=getString(R.string.call_not_answering);
				}
				else 
				{
					text=getString(R.string.call_not_established_simple);

				}
				break;

			// Other states leave the text empty, and an empty rollout is still shown.
			default:
				break;
		}

		showOrUpdateActionBar(text);
	}


	private void showOrUpdateActionBar(final String text)
	{
		// The colours are resolved here on the calling thread, and only the view change is posted.
		// That lets this be called from any thread.
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(R.attr.actionBarRolloutSmsBgColor, tv, true);

		final int actionbarRolloutTextColor=getResources().getColor(R.color.black);

		final int actionbarRolloutBgColor = getResources().getColor(tv.resourceId);

		runOnUiThread(new Runnable() {
			public void run() {
				if (mActionBar != null) 
				{
					// The rollout is permanent, so the text stays until the next call to this
					// method replaces it.
					mActionBar.showStatusRollout(true, ActionBar.ActionBarRolloutDuration.ROLLOUT_DURATION_PERMANENT,text, actionbarRolloutTextColor, actionbarRolloutBgColor, null, null);
				}
			}
		});
	}

	@Override
	public void onCapabilitiesUpdate(Capabilities capabilities)
	{
	}

	@Override
	public void timerChanged(int mCurrentTime)
	{		
	}

	@Override
	public void onWifiStrengthChange(WmcCall.WMCSignalStrength level, String levelAsString)
	{
	}

	@Override
	public void onGsmStrengthChange(WmcCall.WMCSignalStrength level, String levelAsString)
	{
	}

	@Override
	public void onNewWaitingCall(WmcCall newWaitingCall)
	{
	}

	@Override
	public void onCallAnswered(URI newURI, URI currentURI)
	{
	}

	@Override
	public void establishedCall()
	{
	}

	@Override
	public void forceUpdateRcseState()
	{
	}


	@Override
	public void refreshContact(long contactId, Contact contact)
	{
		setContactsUIComponents();
	}

	@Override
	public void setContactPhotos(long photoId)
	{
		setContactsUIComponents();	
	}

	@Override
	public void onContactDeleted()
	{		
	}

	@Override
	public boolean isNumberSelected(String number)
	{
		return false;
	}

	@Override
	public void toggleNumberSelected(String number)
	{
	}

	@Override
	public void toggleEmailSelected(long contactId, String email)
	{		
	}

	@Override
	public void removeEmailSelected(long id, List<String> emailValues)
	{		
	}

	@Override
	public boolean isEmailSelected(long id, List<String> emailValues)
	{
		return false;
	}
	@Override
	public boolean isNumberFetchingCaps(String number)
	{
		return false;
	}

	@Override
	public void toggleFetchingNumberSelected(String number)
	{
	}

	@Override
	public void removeFetchingNumberSelected(String number)
	{
	}
	

	@Override
	public FragmentActivity getActivity()
	{
		return this;
	}

	@Override
	public void onIncomingCall(URI uri, CallType callType)
	{
		
	}

	@Override
	public void makeCall(URI callUri, CallType desiredCallType)
	{		
	}

	@Override
	public void onCallTransfered(URI fromNumber, URI number)
	{		
	}
	@Override
	public void toggleSelectedContact(long contactId) {
		
	}

	@Override
	public void removeSelectedContact(long contactId) {
		
	}

	@Override
	public boolean isContactSelected(long contactId) {
		return false;
		
	}

	@Override
	public void onEventConferenceCallParticipantUpdated(URI uri, ConferenceCallParticipant participant) {
		
		
	}

	@Override
	public void onConferenceCallInfo(ConferenceCallInfo conferenceCallInfo) {
		
	}

	@Override
	public void onConferenceCallUpdated(ConferenceCallInfo conferenceCallInfo) {
		
	}

}
