/*
 * Shows the stored call reply messages and lets the user add new ones and delete existing ones. A
 * ViewFlipper switches between the list and a new-message form. On resume, an AsyncTask reads the
 * responses from CallsManager and fills the adapter. New messages are added to the list returned
 * by getCallResponses, either from the keyboard Done key or from the form's action-bar button.
 * Deletions arrive through the adapter's callback. The isEditMode flag drives both the adapter's
 * delete mode and which actions the top action bar shows, and onPause hands getCallResponses back
 * to storeCallResponses.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.utils.KeyboardUtils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class CallsReplyMessageEdit extends BaseFragment implements ReplyMessageAdapter.IReplyMessageAction {

	/**
	 * The ordinals are used directly as ViewFlipper child indexes, so LIST must stay first (child
	 * 0) and FORM second (child 1), matching the order of the children in the layout.
	 */
	private enum SelectedView {
		LIST,
		FORM
	}

	private ViewFlipper mViewFlipper;
	private ActionBar mActionBar;
	private ActionBar mActionBarNewMessage;

	private ListView mListView;
	private ReplyMessageAdapter mAdapter;
	private ProgressBar mProgressBar;
	private View tvEmptyCalls;
	/**
	 * True while the adapter shows delete controls. Each change is pushed to the adapter with
	 * setEditMode and to the top bar with updateActionBar, so the two stay in step.
	 */
	private boolean isEditMode;

	private EditText mEditTextNewMessage;

	public CallsReplyMessageEdit() {
		super();
		TAG = "CallsReplyMessageEdit";
	}

	public static CallsReplyMessageEdit newInstance(Intent intent){
		CallsReplyMessageEdit fragment = new CallsReplyMessageEdit();
		fragment.setArguments(intent);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// setupUIComponents calls getView().findViewById throughout, so it must not run without an
		// attached activity and an inflated view.
		if(getActivity() == null || getView() == null){
			return;
		}

		setupUIComponents();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reply_message_edit, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Loads only when nothing is shown yet, so a non-empty list is kept as it is when the
		// fragment resumes. This runs after onActivityCreated, which is where the adapter is
		// created.
		if (mAdapter == null || mAdapter.isEmpty()) {
			loadCalls();
		}

		if (mAdapter != null) {
			// The callback is registered only while the fragment is resumed and is cleared in
			// onPause, so onDeleteMessage is reached only in that window.
			mAdapter.subscriveReplyMessageActionCallback(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mAdapter != null) {
			mAdapter.subscriveReplyMessageActionCallback(null);
		}

		// Store most recent responses
		CallsManager.getInstance().storeCallResponses(CallsManager.getInstance().getCallResponses());
	}


	/**
	 * onPreExecute hides the list and fades the progress bar in. doInBackground reads the
	 * responses, and onPostExecute fills the adapter on the main thread and cross-fades from the
	 * progress bar back to the list.
	 */
	public class LoadMessagesAsyncTask extends AsyncTask<Void, Void, List<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_in));
			}

			if (mListView != null) {
				mListView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected List<String> doInBackground(Void... params) {

			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start loading my calls");

			// Load reply messages
			List<String> l = CallsManager.getInstance().getCallResponses();

			return l;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			super.onPostExecute(result);

			// The fragment may have been detached while the task ran; without an activity, the
			// animations and string lookups below cannot be loaded.
			if (getActivity() == null)
				return;

			if (mProgressBar != null) {
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The list fade-in starts only once the progress-bar fade-out has ended,
						// and the list becomes visible only when its own fade-in ends.
						mProgressBar.setVisibility(View.GONE);
						if (mListView != null) {
							Animation anim = AnimationUtils.loadAnimation(getActivity(),
									R.anim.fade_in);
							anim.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mListView.setVisibility(View.VISIBLE);
								}
							});
							mListView.startAnimation(anim);
						}
					}
				});
				mProgressBar.startAnimation(anim);
			}

			// Zero results fade the empty label in after a 200 ms delay, as does a null result or
			// a null adapter. Any results hide the label at once.
			if (result != null && mAdapter != null) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "loaded " + result.size() + " calls... ");
				// Add all the result data to the adapter
				mAdapter.addAll(result);

				// Just notify adapter that data has changed
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
				mAdapter.notifyDataSetChanged();

				if (result.size() == 0) {
					showEmptyStateLabel(true, true, true);
				} else {
					showEmptyStateLabel(false, false, false);
				}
			} else {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL adapter or result...");
				showEmptyStateLabel(true, true, true);
			}
		}
	}

	private void loadCalls() {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Launch asyncTask to load calls...");

		new LoadMessagesAsyncTask().execute();
	}

	private void setupUIComponents() {
		mViewFlipper = (ViewFlipper) getView().findViewById(R.id.vf_wrapper);
		if (mViewFlipper != null) {
			// The fragment always opens on the list, not the form.
			mViewFlipper.setDisplayedChild(SelectedView.LIST.ordinal());
		}

		// Get the top action bar
		mActionBar = (ActionBar) getView().findViewById(R.id.ab_top_actionbar);
		if (mActionBar != null) {
			setupActionBar();
		}

		mActionBarNewMessage = (ActionBar) getView().findViewById(R.id.ab_top_actionbar_new_message);
		if(mActionBarNewMessage != null){
			setupNewMessageActionBar();
		}

		mEditTextNewMessage = (EditText) getView().findViewById(R.id.et_new_message);
		// Returns true only for IME_ACTION_DONE, leaving other editor actions to default handling.
		// On Done, empty text adds nothing, but the keyboard is still hidden and the list shown
		// again.
		mEditTextNewMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean result = false;

				if(actionId == EditorInfo.IME_ACTION_DONE) {

					result = true;

					String message = mEditTextNewMessage.getText().toString();
					if (!TextUtils.isEmpty(message)) {
						mEditTextNewMessage.setText("");
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "message: " + message);

						// Add message to list (if not already there)
						List<String> l = CallsManager.getInstance().getCallResponses();
						// contains uses String.equals, so the match is exact and case-sensitive:
						// "Busy" is skipped if already present, but "busy" is added. A duplicate
						// changes neither the list nor the edit mode.
						if (!l.contains(message)) {
							l.add(message);
							isEditMode = false;
							mAdapter.setEditMode(isEditMode);
							// Adding a message also leaves delete mode, so the adapter and action
							// bar are reset to normal mode together.
							mAdapter.addAll(l);
							mAdapter.notifyDataSetChanged();
							showEmptyStateLabel(false, false, false);
							updateActionBar(isEditMode);
						}
					}

					// Hide keyboard
					KeyboardUtils.hideSoftKeyboard(getActivity(), R.id.et_new_message);

					// Go back
					mViewFlipper.setDisplayedChild(SelectedView.LIST.ordinal());
				}

				return result;
			}
		});

		mListView = (ListView) getView().findViewById(R.id.lv_active_list);
		mProgressBar = (ProgressBar) getView().findViewById(R.id.pb_load_calls);
		tvEmptyCalls = getView().findViewById(R.id.tv_empty);

		// Create the adapter and set it to the listview
		mAdapter = new ReplyMessageAdapter(getActivity());
		// The adapter exists from here on, so the first onResume can load into it.
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Back while the form is shown returns to the list and consumes the key. Any other key, or
	 * Back on the list, is left to the superclass.
	 */
	@Override
	public boolean handleKeyUp(int keyCode) {

		boolean result = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mViewFlipper != null)){
			if (mViewFlipper.getDisplayedChild() == SelectedView.FORM.ordinal()) {
				mViewFlipper.setDisplayedChild(SelectedView.LIST.ordinal());
				result = true;
			}
		}

		if(!result){
			result = super.handleKeyUp(keyCode);
		}

		return result;
	}

	/**
	 * Returns true only when it switched from the form to the list. false tells the host activity
	 * to handle Back itself.
	 */
	public boolean onBackPressed() {

		boolean result = false;

		if (mViewFlipper != null && mViewFlipper.getDisplayedChild() == SelectedView.FORM.ordinal()) {
			mViewFlipper.setDisplayedChild(SelectedView.LIST.ordinal());
			result = true;
		}

		return result;
	}

	/**
	 * Setup the action bar
	 */
	private void setupActionBar() {
		if (mActionBar != null) {
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowBackEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowTitleIconEnabled(false);
			mActionBar.setDisplayShowSubtitleEnabled(false);

			// Builds the initial buttons from isEditMode, which is false on a freshly created
			// fragment.
			updateActionBar(isEditMode);
		}
	}

	/**
	 * Setup the new message action bar
	 */
	private void setupNewMessageActionBar(){
		if (mActionBarNewMessage != null) {
			mActionBarNewMessage.setDisplayShowHomeEnabled(false);
			mActionBarNewMessage.setDisplayShowBackEnabled(false);
			mActionBarNewMessage.setDisplayShowTitleEnabled(false);
			mActionBarNewMessage.setDisplayShowTitleIconEnabled(false);
			mActionBarNewMessage.setDisplayShowSubtitleEnabled(false);
			mActionBarNewMessage.setTitleCenter(getString(R.string.chat_new_message));

			// Same steps as the keyboard Done handler: add the text if it is non-empty and not
			// already present, then hide the keyboard and return to the list.
			mActionBarNewMessage.addAction(new IAction() {
				@Override
				public void performAction(View view) {
					String message = mEditTextNewMessage.getText().toString();
					if (!TextUtils.isEmpty(message)) {
						mEditTextNewMessage.setText("");
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "message: " + message);

						// Add message to list (if not already there)
						List<String> l = CallsManager.getInstance().getCallResponses();
						if (!l.contains(message)) {
							l.add(message);
							isEditMode = false;
							mAdapter.setEditMode(isEditMode);
							mAdapter.addAll(l);
							mAdapter.notifyDataSetChanged();
							showEmptyStateLabel(false, false, false);
							updateActionBar(isEditMode);
						}
					}

					// Hide keyboard
					KeyboardUtils.hideSoftKeyboard(getActivity(), R.id.et_new_message);

					// Go back
					mViewFlipper.setDisplayedChild(SelectedView.LIST.ordinal());
				}

				@Override
				public int getDrawable() {
					return AbstractFragActivity.getAttributeId(R.attr.actionBarDoneIcon);
				}
			});
		}
	}

	/**
	 * Update the action bar
	 */
	private void updateActionBar(boolean editMode) {

		if(mActionBar == null){
			return;
		}

		// Remove all actions
		mActionBar.removeAllActions();

		if (editMode == false) {

			// Set menu edit text
			mActionBar.setTitleCenter(R.string.contacts_edit);

			// Add delete action
			mActionBar.addAction(new IAction() {

				@Override
				public int getDrawable() {
					return AbstractFragActivity.getAttributeId(R.attr.onenet_trash);
				}

				@Override
				public void performAction(View view) {
					// Delete mode is entered only when there is at least one message. Otherwise a
					// toast explains that there is nothing to delete.
					if(mAdapter != null && !mAdapter.isEmpty()) {
						isEditMode = true;
						mAdapter.setEditMode(isEditMode);
						mAdapter.notifyDataSetChanged();
						updateActionBar(isEditMode);
					} else {
						Toast.makeText(getActivity(), getString(R.string.reply_edit_no_messages_delete), Toast.LENGTH_SHORT).show();
					}
				}
			});

			// Add new action
			mActionBar.addAction(new IAction() {

				@Override
				public int getDrawable() {
					return AbstractFragActivity.getAttributeId(R.attr.actionBarChatsIcon);
				}

				@Override
				public void performAction(View view) {

					if (mViewFlipper == null) {
						return;
					}

					// Switches to the form and asks for the soft keyboard with SHOW_IMPLICIT for
					// the message field.
					mViewFlipper.setDisplayedChild(SelectedView.FORM.ordinal());

					// Show keyboard
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditTextNewMessage, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		} else {

			// Set menu edit text
			mActionBar.setTitleCenter(R.string.contacts_delete);

			// Set the return action
			mActionBar.addActionButtonLeft(new ITextAction() {

				@Override
				public int getDrawable() {
					return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
				}

				@Override
				public String getActionText() {
					return getString(R.string.call_press_back);
				}

				@Override
				public void performAction(View view) {
					// Left button in delete mode: returns the adapter and the bar to normal mode.
					isEditMode = false;
					mAdapter.setEditMode(isEditMode);
					mAdapter.notifyDataSetChanged();
					updateActionBar(isEditMode);
				}
			});
		}
	}

	/**
	 * Show empty state label with (or without) animation
	 * @param show Show or hide the label
	 * @param animated Use animation or not
	 * @param delay Delay the animation
	 */
	private void showEmptyStateLabel(final boolean show, boolean animated, boolean delay) {
		// When animated, the label is made visible at the animation's start, so a fade-out is
		// actually seen, and it takes its final visibility at the end. delay adds a 200 ms start
		// offset. Without animation, any running animation is cleared and the visibility is set at
		// once.
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "show empty state label: " + show + " animated: " + animated + " delay: " + delay);

		if (tvEmptyCalls != null) {

			Animation anim = null;

			if (animated) {
				if (show) {
					anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
				} else {
					anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				}
			}

			if (anim != null) {
				if (delay) {
					anim.setStartOffset(200);
				}
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						tvEmptyCalls.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set visibility finish animation: " + (show ? View.VISIBLE : View.GONE));
						tvEmptyCalls.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});
			}

			if (animated) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start animate...");
				tvEmptyCalls.startAnimation(anim);
			} else {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set visibility: " + (show ? View.VISIBLE : View.GONE));
				tvEmptyCalls.clearAnimation();
				tvEmptyCalls.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL empty state label...");
		}
	}

	@Override
	public synchronized void onDeleteMessage(final String message) {

		List<String> l = CallsManager.getInstance().getCallResponses();
		if( l != null && mAdapter != null && !l.isEmpty()) {
			if(l.remove(message)) {
				mAdapter.addAll(l);
				mAdapter.notifyDataSetChanged();

				// Example: deleting the only message gives (true, true, true), so the label fades
				// in after 200 ms. Deleting one of two messages gives (false, false, false), so
				// the label is hidden at once.
				showEmptyStateLabel(mAdapter.isEmpty(), mAdapter.isEmpty(), mAdapter.isEmpty());

				// If deleting last message, stop edit mode
				if (mAdapter.isEmpty()) {
					isEditMode = false;
					updateActionBar(isEditMode);
				}
			}
		}
	}
}
