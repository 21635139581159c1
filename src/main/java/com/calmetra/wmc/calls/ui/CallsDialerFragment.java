package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.controllers.ICallsControllerCallback;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import pt.vodafone.ephoneonenet.R;

/**
 * Dialer screen whose call, message and add-contact buttons act on mCurrentPhoneNumber. Of the
 * controller and capabilities callbacks, only onMakeCallResult does any work here.
 */
public class CallsDialerFragment extends CallsBaseDialerFragment implements ICallsControllerCallback, CapabilitiesControllerCallback {

	private CallsController mCallsController;

	private View mBtCall;
	private View mBtNewMessage;
	private View mBtAddContact;

	public CallsDialerFragment() {
		// TAG is inherited. It is set here so log lines and the CallsController created in
		// onActivityCreated carry this fragment's name.
		TAG = "CallsDialerFragment";
	}

	/**
	 * Create a new instance of the fragment CallsDialerFragment.
	 * 
	 * @return new instance of CallsDialerFragment fragment
	 */
	public static CallsDialerFragment newInstance() {
		CallsDialerFragment f = new CallsDialerFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView");

		View layout = inflater.inflate(R.layout.call_dialer, container, false);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The controller is created here. onResume and onPause both dereference it, so they rely
		// on this having run first.
		super.onActivityCreated(savedInstanceState);

		// start registrations
		mCallsController = new CallsController(this, false, CallsController.CallsSubscriptionMode.COMLIB, TAG);
	}

	@Override
	public void onResume() {
		super.onResume();

		// resume the calls controller and refresh the buttons state
		mCallsController.resume(false, false);
		// Re-derives the buttons' enabled state from the current number each time the screen comes
		// back.
		updateActionsState();
	}

	@Override
	public void onPause() {
		mCallsController.pause();
		super.onPause();
	}

	/**
	 * Method that will make the needed changes so that the UI reflects the
	 * current orientation
	 * 
	 * @param openSlidePane
	 *            flag that indicates if the UI should open the slide pane or
	 *            not
	 */
	@Override
	protected void setUIComponents(boolean openSlidePane) {
		// Orientation picks which of the two containers is live and hides the other. Every later
		// lookup uses the visible one, so the button fields point only into that container.
		final boolean is_land = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// confirm which view should be set as GONE and VISIBLE
		int gone_view = (is_land) ? R.id.rl_dialer_container_port : R.id.rl_dialer_container_land;
		int visible_view = (is_land) ? R.id.rl_dialer_container_land : R.id.rl_dialer_container_port;

		getView().findViewById(gone_view).setVisibility(View.GONE);
		getView().findViewById(visible_view).setVisibility(View.VISIBLE);

		// update UI dialer
		setUIDialer(getView().findViewById(visible_view), is_land);

		// update UI buttons
		setUIButtons(getView().findViewById(visible_view));
	}

	/**
	 * Method that will set the layout's buttons click listeners and
	 * visibility
	 */
	protected void setUIButtons(View view) {
		// Button fields are re-bound on every call, so after an orientation switch they refer to
		// the buttons in the newly visible container.
		this.mBtNewMessage = view.findViewById(R.id.iv_dialer_button_new_message);

		if (mBtNewMessage != null) {
			this.mBtNewMessage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissMe();
					// The number is read when the button is clicked, not when the listener is
					// attached.
					startActivity(IntentCreator.Chat.openChat(getActivity(), new URI(mCurrentPhoneNumber)));
				}
			});
		}

		// if we do not have sim card inserted or if the menu disallow the
		// displaying of this button then won't show it
		if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_dialer_start_chat")
				&& ControlManager.getInstance().hasSimCard()) {
			// The button shows only when the module flag is on and a SIM is present. The spacer
			// view is shown exactly when the button is not.
			View view_space = view.findViewById(R.id.iv_dialer_button_new_message_space);
			if (view_space != null) {
				view_space.setVisibility(View.GONE);
			}
		} else {
			// INVISIBLE rather than GONE, so the button keeps its slot next to the visible spacer.
			this.mBtNewMessage.setVisibility(View.INVISIBLE);
			View view_space = view.findViewById(R.id.iv_dialer_button_new_message_space);
			if (view_space != null) {
				view_space.setVisibility(View.VISIBLE);
			}
		}

		this.mBtAddContact = view.findViewById(R.id.iv_dialer_button_add_contact);
		if (mBtAddContact != null) {
			this.mBtAddContact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// add or edit contact
					dismissMe();
					ContactUtils.showEditContact(getActivity(), IntentCreator.Contacts.addOrEditContact(getActivity(), mCurrentPhoneNumber));
				}
			});
		}

		// if the menu disallow the displaying of this button then
		// won't show it
		if (mBtAddContact != null && !ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_dialer_add_contact")) {
			// Unlike the message button, add-contact is removed with GONE and only by the module
			// flag; no SIM check applies.
			mBtAddContact.setVisibility(View.GONE);
		}

		// set listener on call button
		this.mBtCall = view.findViewById(R.id.tv_dialer_button_call);
		if (mBtCall != null) {
			this.mBtCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// make the call
					CallUtils.CapabilitiesAndActions.startNewCall(mCurrentPhoneNumber, getActivity(), CallDefinitions.CallType.CALLTYPE_VOICE);
				}

			});
		}

		ImageView btEraser = (ImageView) view.findViewById(R.id.iv_erase_last);

		btEraser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eraseLastNumber();
			}
		});

		// A long press clears the whole number. Returning true consumes the event, so the
		// single-erase click does not also fire.
		btEraser.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clearNumber();
				return true;
			}
		});
	}

	/**
	 * Drops one trailing character, so "2125" becomes "212". An empty number is left as it is.
	 */
	private void eraseLastNumber() {
		if (mCurrentPhoneNumber.length() > 0) {
			mPhoneNumber.setText(mCurrentPhoneNumber.substring(0, mCurrentPhoneNumber.length() - 1));
			scrollToEnd();
		}

	}

	private void clearNumber() {
		mPhoneNumber.setText("");
	}

	/**
	 * Method that will handle the android device orientation
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation changes re-run the enable rules for the current number.
		updateActionsState();
		// Refresh phone number's view to show the keyboard area if needed
		scrollToEnd();
	}

	/**
	 * Enables/disables controls depending on the current number
	 */
	private void updateActionsState() {
		// Add-contact needs only a non-empty number, while call and message also need
		// PhoneNumberUtils.isValidNumber. The emptiness check runs first, so the validator never
		// sees null or "".
		boolean isEmpty = TextUtils.isEmpty(mCurrentPhoneNumber);
		boolean isValidNumber = !isEmpty && PhoneNumberUtils.isValidNumber(mCurrentPhoneNumber);

		if (mBtNewMessage != null) {
			mBtNewMessage.setEnabled(isValidNumber);
		}

		if (mBtAddContact != null) {
			mBtAddContact.setEnabled(!isEmpty);
		}

		if (mBtCall != null) {
			mBtCall.setEnabled(isValidNumber);
		}
	}

	/**
	 * Close screen if possible
	 */
	protected void dismissMe() {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Enabled state is recomputed on every edit of the number.
		super.afterTextChanged(s);
		// Enable or not the controls
		updateActionsState();
	}

	// *************************************************************************
	// callback methods
	// *************************************************************************

	@Override
	public void refreshedCapabilities(Capabilities... capabilities) {
		/**
		 * Currently not used, needed to register listener
		 */

	}

	@Override
	public void onCapabilitiesPollingProgress(long total, long remaining) {
		/**
		 * Currently not used, needed to register listener
		 */

	}

	@Override
	public void onMakeCallResult(URI callUri, boolean success, CallDefinitions.CallType callType) {
		// if the call was successful we will close the screen otherwise do
		// nothing to avoid generating some frustration to discard the call
		// dialer we will have this screen.
		// If the activity is the CallsDialerActivity we close it
		if (isAdded()) {
			// isAdded drops results that arrive after detach, and a failed call leaves the screen
			// and number untouched. On success the dialer activity is finished; anywhere else the
			// number is cleared.
			Activity activity = getActivity();
			if (activity != null && success) {
				if (activity instanceof CallsDialerActivity) {
					activity.finish();
				} else {
					// and client do not clear the phone number so we must clear
					// it
					mCurrentPhoneNumber = "";
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							clearNumber();
						}
					});
				}
			}
		}
	}

	/**
	 * Update the dialer number with the contact number.
	 * 
	 * @param contactNumber
	 *            the contact number
	 */
	public void updateDialerNumber(String contactNumber) {
		// Writes the field as well as the view, so anything reading mCurrentPhoneNumber sees
		// contactNumber as soon as this returns.
		mPhoneNumber.setText(contactNumber);
		mCurrentPhoneNumber = contactNumber;
	}

	@Override
	public void establishedCall() {

	}

	@Override
	public void onCallStateEvent(Call.State callStatus, Call.StateReason stateReason, WmcCall call) {

	}

	@Override
	public void makeCall(URI callUri, CallDefinitions.CallType type) {

	}

	@Override
	public void showScreen() {
		// Not used
	}

	@Override
	public void timerChanged(int mCurrentTime) {
		// Not used
	}

	@Override
	public void dimScreen() {
		// Not used

	}

	@Override
	public void onCapabilitiesUpdate(Capabilities capabilities) {
		// Not used
	}

	@Override
	public void onWifiStrengthChange(WmcCall.WMCSignalStrength signalStrenght, String strenghtString) {
		// Not used

	}

	@Override
	public void onGsmStrengthChange(WmcCall.WMCSignalStrength signalStrenght, String strenghtString) {
		// Not used
	}

	@Override
	public void onNewWaitingCall(WmcCall call) {
		// Not used
	}

	@Override
	public void onCallAnswered(URI newURI, URI currentURI) {
		// Not used
	}

	@Override
	public void onCallTransfered(URI callURI, URI numberURI) {
		// Not used
	}

	@Override
	public void forceUpdateRcseState() {
		// Not used
	}

	@Override
	public void onIncomingCall(URI callURI, CallDefinitions.CallType callType) {
		// Not used
	}

	@Override
	public void onConferenceCallUpdated(ConferenceCallInfo groupChatInfo) {

	}

	/**
	 * These getters return null until setUIButtons has run, or when the visible layout has no such
	 * view.
	 */
	public View getAddContactView() {
		return mBtAddContact;
	}

	public View getSendMessageView() {
		return mBtNewMessage;
	}

	public View getStartCallView() {
		return mBtCall;
	}

	@Override
	public void onEventConferenceCallParticipantUpdated(URI uri, ConferenceCallParticipant participantInfo) {
		// not used
	}

	@Override
	public void onConferenceCallInfo(ConferenceCallInfo conferenceCallInfo) {
		// not used
	}
}
