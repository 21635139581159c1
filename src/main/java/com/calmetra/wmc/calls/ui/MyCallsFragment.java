package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.Call.MediaStatus;
import com.dortatra.wcl.Call.State;
import com.dortatra.wcl.Call.StateReason;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallAPI.CallActionCallback;
import com.dortatra.wcl.CallAPI.JoinActiveCallCallback;
import com.dortatra.wcl.CallAPI.TransferCallCallback;
import com.dortatra.wcl.CallDefinitions.CallTransferResult;
import com.dortatra.wcl.CallDefinitions.CallType;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessage.Tech;
import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.ConferenceCallAPI.ConferenceCallActionCallback;
import com.dortatra.wcl.ConferenceCallAPI.ConferenceCallParticipantActionCallback;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallInfo.ConferenceCallState;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallUtils.CapabilitiesAndActions;
import com.calmetra.wmc.calls.CallUtils.StateUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.CallsManagerImpl.CallOperationType;
import com.calmetra.wmc.calls.cb.ICallsActionsCallback;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.controllers.CallsController.CallsSubscriptionMode;
import com.calmetra.wmc.calls.controllers.ICallsControllerCallback;
import com.calmetra.wmc.calls.entities.CallParticipant;
import com.calmetra.wmc.calls.entities.CallTypeWrapper;
import com.calmetra.wmc.calls.entities.FAC;
import com.calmetra.wmc.calls.entities.MyCallArrayList;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcCall.Direction;
import com.calmetra.wmc.calls.entities.WmcCall.WMCSignalStrength;
import com.calmetra.wmc.calls.entities.WmcCallOutgoingPending;
import com.calmetra.wmc.calls.entities.WmcConferenceCall;
import com.calmetra.wmc.calls.ui.MyCallEntry.MyCallEntryType;
import com.calmetra.wmc.calls.ui.MyCallsConferenceAddAdapter.AddToConferenceCallback;
import com.calmetra.wmc.calls.ui.MyCallsConferenceGoToPrivateAdapter.GoToPrivateCallback;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatController.SendMessageResults;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.MyCallsListView;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.ui.ContactsListPagerDialog;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.Builder;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.help.HelpCircularTip;
import com.calmetra.wmc.help.HelpDialog;
import com.calmetra.wmc.help.HelpTip;
import com.calmetra.wmc.help.HelpTip.FONT_TYPE;
import com.calmetra.wmc.help.HelpTip.HELP_ALIGNMENT;
import com.calmetra.wmc.help.HelpTip.HELP_RELATIVE_POSITION;
import com.calmetra.wmc.help.HelpTip.HELP_SIZE;
import com.calmetra.wmc.main.ui.CallsListFragment;
import com.calmetra.wmc.main.ui.CallsListFragment.CallListPageType;
import com.calmetra.wmc.main.ui.CallsListFragment.CallPageType;
import com.calmetra.wmc.main.ui.MainFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import pt.vodafone.ephoneonenet.R;

public class MyCallsFragment extends BaseFragment implements IContactCacheLoadedCallback, ICallsControllerCallback, ICallsActionsCallback, IMyCallEntryAction, IMyCallsDragActions, ChatControllerCallback {

    private static final String TAG = "MyCallsFragment";

    /**
     * Builds the fragment with the intent passed to the BaseFragment setArguments overload;
     * onActivityCreated later looks in the arguments for a "mycallaction" entry and acts only on
     * the dialer start-call action.
     */
    public static MyCallsFragment newInstance(Intent intent) {
        MyCallsFragment f = new MyCallsFragment();
        f.setArguments(intent);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "new instante with intent...");
        return f;
    }

    /**
     * Writes the action into the caller's own Bundle under "mycallaction" before wrapping it in an
     * Intent, so the caller's Bundle is changed too. The key matches the one that
     * onActivityCreated reads and then clears.
     */
    public static MyCallsFragment newInstance(String action, Bundle args) {
        Intent i = new Intent();
        args.putString("mycallaction", action);
        i.putExtras(args);
        MyCallsFragment f = new MyCallsFragment();
        f.setArguments(i);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "new instante with action and extras...");
        return f;
    }

    /**
     * Adapter for the rows. setupMyCallsAdapter replaces it every time setupUIComponents runs (in
     * onActivityCreated and in each onResume), so any reference held across a resume points to a
     * stale adapter.
     */
    private MyCallsAdapter mAdapter;

    private ActionBar mActionBar;

    /**
     * Root view captured in onActivityCreated; it supplies the Context for the contact pickers and
     * the thread for the toast posted by cancelDraggingActions.
     */
    private View mView;

    private FragmentActivity mActivity;

    private ProgressBar mProgressBar;

    private MyCallsListView mListView;

    /**
     * Written only by updateDragingView, which the list view calls; while true, call events for
     * the dragged row or the drop target can cancel the drag.
     */
    private boolean mIsDragging;

    /**
     * Adapter index of the dragged row. isStateChangedFromDragging and cancelCallDragging compare
     * it with indexOfMyCallEntry for the call in an event to decide whether the event concerns the
     * dragged row.
     */
    private int mDraggingPosistion;

    /**
     * State and audio status of the dragged call, captured when the drag starts. A later event
     * that reports a different state or audio status for that row cancels the drag, so an action
     * is never offered on a call that has changed under the finger.
     */
    private Call.State mDraggingCallInitialState;

    private MediaStatus mDraggingCallInitialMediaStatus;

    private CallsController mCallsController;

    private ChatController mChatController;

    /**
     * The two calls of a drop, stored by startAction and read by the transfer and join items of
     * the action dialog. resetDraggingActionURIs sets both back to null.
     */
    private WmcCall mDraggingFromEntryActionCall;

    private WmcCall mDraggingToEntryActionCall;

    /**
     * Call whose transfer picker is open. onActivityResult consumes it with the picked number, and
     * the removeMyCall overloads close the picker if this call disconnects first.
     */
    private WmcCall mPendingTransferCall;

    private WmcCall mPendingMergeCall;

    /**
     * Non-null only while a help dialog exists. Its dismiss listener sets the field back to null,
     * so the next help request builds a new dialog from the rows visible at that moment.
     */
    private HelpDialog mHelpDialog;

    /**
     * mTimer and mTimerTask are either both null or both set; setupTimer creates the pair and
     * stopTimer clears it.
     */
    private Timer mTimer;

    private TimerTask mTimerTask;

    private View tvEmptyCalls;

    /**
     * State and audio status of the drop target, captured in startAction. They only matter while
     * the action dialog is open, because the target call is known only after a drop.
     */
    private Call.State mDraggingToCallInitialState;

    private MediaStatus mDraggingToCallInitialMediaStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "MyCalls entered onCreateView...");
        return inflater.inflate(R.layout.my_calls_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ContactManager.getInstance().subscribeCacheLoaded(this);
        mCallsController = new CallsController(this, true, CallsSubscriptionMode.CALLS_MANAGER, TAG);
        mChatController = new ChatController(this);
        if (getActivity() != null && getView() != null) {
            mActivity = getActivity();
            mView = getView();
            setupUIComponents();
            if (getArguments() != null && !getArguments().isEmpty()) {
                Bundle extras = getArguments();
                if (extras != null) {
                    String action = extras.getString("mycallaction");
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MyCallsFragment onCreated, action:" + action);
                    // Only the dialer start-call action is handled here; any other action in the
                    // arguments is logged and left alone.
                    if (!TextUtils.isEmpty(action) && action.equals("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER")) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start handleexternalactions with action: " + action);
                        handleExternalActions(action, extras);
                    }
                }
                // Clears the action in the arguments, so that a later pass over the same arguments
                // (for example when the fragment is created again) does not start the same call a
                // second time.
                extras.putString("mycallaction", null);
            }
        }
    }

    @Override
    public void onResume() {
        // Order matters: setupUIComponents creates a new adapter, so the entry-action subscription
        // must follow it, and loadCalls must follow it so the loaded rows land in the adapter the
        // list actually shows.
        super.onResume();
        ReportManagerAPI.debug(TAG, "on resume");
        if (mCallsController != null) {
            mCallsController.resume(false, false);
        }
        setupUIComponents();
        loadCalls();
        if (mAdapter != null) {
            mAdapter.subscriveMyCallEntryAction(this);
        }
        setupTimer();
    }

    /**
     * Creates the duration ticker only when neither timer field is set. onPause does not stop it,
     * so the onResume after a pause reaches the else branch and keeps the timer already running;
     * only onDestroy, through stopTimer, lets a new one be made.
     */
    private void setupTimer() {
        if (mTimer == null && mTimerTask == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setup call duration timer...");
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the java.util.Timer worker thread, not the UI thread, once right
                    // away and then every 1000 ms; each tick updates the row durations and the
                    // ongoing-call notification.
                    mAdapter.updateCallDuration(mActivity);
                    updateCallOngoingNotificationDuration();
                }
            };
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "timer already active!");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ReportManagerAPI.debug(TAG, "on pause");
        DialogManager.dismissDialog("dialog_fragment_my_calls_action");
        resetDraggingToStates();
        resetDraggingActionURIs();
        if (mListView != null) {
            mListView.cancelDragViews();
        }
        if (mAdapter != null) {
            mAdapter.unsubscriveMyCallEntryAction();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ReportManagerAPI.debug(TAG, "on destroy");
        if (mCallsController != null) {
            mCallsController.pause();
        }
        clearCalls();
        stopTimer();
    }

    private void stopTimer() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "stop call duration timer...");
        // Cancelling alone would leave both fields set and make setupTimer refuse to start again;
        // setting both to null resets the pair together.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mTimerTask = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "my calls fragment, onActivityResult request code: " + requestCode);
        if (requestCode == Values.REQUEST_CODE_AUDIO_RECORDER && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on activity result for recording audio...");
            URI destinationURI = (URI) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");
            Uri audioPath = Uri.parse(data.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI"));
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "destiation URI: " + destinationURI);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "audio file path: " + audioPath.toString());
            // The voice-message branch removes the leave-message row for the destination first,
            // then hands the recorded file to the controller for XMS sending and shows a toast
            // with the destination's username.
            if (destinationURI != null && audioPath != null && mCallsController != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start to send voice message...");
                removeLeaveCallMessage(destinationURI);
                mCallsController.handleDeviceFile(mActivity, audioPath, destinationURI, Tech.TECH_XMS);
                Toast.makeText(mActivity, getString(R.string.my_calls_outgoing_send_voice_message_toast) + destinationURI.getUsername(), Toast.LENGTH_SHORT).show();
            }
        } else if ((requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER || requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER_FROM_INCOMING) && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on activity result for call transfer number picker...");
            HashSet<URI> numbers = (HashSet<URI>) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
            if (numbers != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer call to: " + numbers.size() + " numbers...");
                // The break at the end of the loop body means only the first number the set's
                // iterator returns is used, even when the picker returns several.
                for (URI mURINumber : numbers) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer call to number: " + mURINumber);
                    // Drag state is reset before the transfer, because the transfer picker can
                    // also be opened while a drag is in progress.
                    resetDragging();
                    if (mPendingTransferCall != null) {
                        URI callURI = mPendingTransferCall.getPeer();
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer call uri: " + callURI + " to: " + mURINumber);
                        // For an ongoing call the transfer is issued at once with assisted set to
                        // false, and the call is flagged as transferring.
                        if (requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER) {
                            mPendingTransferCall.setIsTransfering(true);
                            // do transfer with assisted=false
                            transferCall(callURI, mURINumber, false);
                        } else if (requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER_FROM_INCOMING) { // transfer call from incoming call
                            // For an incoming call the picked number is stored in CallsManager
                            // under the caller's URI and the call is flagged transfer-pending
                            // before it is answered; when it reaches STATE_CONNECTED,
                            // onCallStateEvent reads the number back and starts the transfer.
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer call from incoming, answer with hold first for later transfer...");
                            CallsManager.getInstance().putTransferPendingNumber(mPendingTransferCall.getPeer(), mURINumber.getUsername());
                            mPendingTransferCall.setIsTransferPending(true);
                            mCallsController.answerCall(mPendingTransferCall.getPeer(), mPendingTransferCall.getCallType(), WmcCall.Direction.INCOMING, false);
                        }
                    }
                    break;
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL number to call transfer");
            }
        } else if (requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_ADD_TO_CONFERENCE && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on activity result for add to conference number picker...");
            URI callURI = (URI) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CONFERENCE_CALL_URI");
            HashSet<URI> numbers = (HashSet<URI>) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
            if (numbers != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer call to: " + numbers.size() + " numbers...");
                // An empty set is logged like a missing one and invites nobody.
                if (numbers.size() > 0) {
                    addToConference(callURI, numbers);
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL number to add to conference");
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL number to add to conference");
            }
        } else if (requestCode == Values.REQUEST_CODE_PICK_CONTACT_CALL_GO_TO_PRIVATE_CONFERENCE && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on activity result for go to private conference number picker...");
            Object uriObject = data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");
            // The go-to-private picker must return a URI object; anything else, including null, is
            // logged and ignored.
            if (uriObject instanceof URI) {
                URI uri = (URI) uriObject;
                goToPrivateCall(uri);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "FAILED on activity result for go to private conference number picker...");
            }
        } else if (requestCode == Values.REQUEST_CODE_PICK_CONTACT_REMOVE_CONFERENCE && resultCode == Activity.RESULT_OK) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on activity result for remove from conference number picker...");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mHelpDialog != null && mHelpDialog.isShowing()) {
            mHelpDialog.dismiss();
        }
    }

    private void loadCalls() {
        // Starts a new task on every call; each task rebuilds the whole row list from CallsManager
        // and replaces the adapter contents when it finishes.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Launch asyncTask to load calls...");
        new LoadCallsAsyncTask().execute();
    }

    private void clearCalls() {
        // Empties the rows and fades the empty-state label in with a delay; it does nothing when
        // the adapter was never created.
        if (mAdapter != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "pausing frament, updating calls");
            mAdapter.clear();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
            mAdapter.notifyDataSetChanged();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "clear calls... show empty state label...");
            showEmptyStateLabel(mAdapter.isEmpty(), true, true);
        }
    }

    @Override
    public void handleExternalActions(String action, Bundle extras) {
        super.handleExternalActions(action, extras);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "handleExternalActions: " + action);
        if ("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER".equals(action)) {
            Fragment f = getParentFragment();
            if (f != null && f instanceof CallsListFragment) {
                CallsListFragment callsParent = (CallsListFragment) f;
                callsParent.setDisplayPage(CallsListFragment.CallListPageType.MY_CALLS);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start call action");
                initCall(extras);
            }
        }
    }

    @Override
    public void makeCall(URI callUri, CallType callType) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "makecall to: " + callUri + " with type: " + callType);
        initCall(null, callUri, callType);
    }

    private void setupUIComponents() {
        // Does nothing without a view. Each run looks the views up again and, through
        // setupMyCallsListView, builds a new adapter, which leaves the list empty until loadCalls
        // or another rebuild fills it.
        if (getView() != null) {
            mProgressBar = (ProgressBar) getView().findViewById(R.id.pb_load_calls);
            tvEmptyCalls = getView().findViewById(R.id.tv_empty);
            setupActionBar();
            setupMyCallsListView();
        }
    }

    private void setupMyCallsListView() {
        // The list gets this fragment as its drag-and-drop listener, so drag start and stop, drop
        // permission and drop handling all come back through updateDragingView, allowDragging,
        // hasAction and startAction.
        mListView = (MyCallsListView) getView().findViewById(R.id.lv_my_calls);
        if (mListView != null) {
            setupMyCallsAdapter();
            mListView.setIMyCallsDragAndDropInterface(this);
        }
    }

    private void setupMyCallsAdapter() {
        // A fresh adapter on every setup drops any rows the old one held; callers rely on a later
        // full rebuild from CallsManager.
        mAdapter = new MyCallsAdapter(mActivity);
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
        }
    }

    private void setupActionBar() {
        // Existing actions are removed first because this runs on every onResume; without that,
        // each resume would add another help button.
        mActionBar = (ActionBar) getView().findViewById(R.id.ab_top_actionbar_my_calls);
        if (mActionBar != null && isAdded()) {
            if (mActionBar.getActionsNumber() > 0) {
                mActionBar.removeAllActions();
            }
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowSubtitleEnabled(false);
            mActionBar.setDisplayShowBackEnabled(true);
            mActionBar.setDisplayShowTitleIconEnabled(false);
            mActionBar.setDisplayShowActionsLeftEnabled(true);
            mActionBar.addAction(getHelpAction());
            mActionBar.setTitleCenter(getString(R.string.my_calls_title));
        }
    }

    private IAction getHelpAction() {
        // The help button picks the phone or tablet balloon set at tap time, using
        // ControlManager's tablet check.
        return new IAction() {
            @Override
            public void performAction(View view) {
                if (!ControlManager.getInstance().isTablet()) {
                    getPhoneHelp();
                } else {
                    getTabletHelp();
                }
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp);
            }
        };
    }

    private void getTabletHelp() {
        // An existing dialog is shown again as it is; only after a dismiss, which nulls the field,
        // are the balloons built again.
        if (mHelpDialog == null) {
            List<HelpTip> balloons = getTabletHelpBallons();
            mHelpDialog = new HelpDialog(getActivity(), balloons);
            mHelpDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mHelpDialog = null;
                }
            });
        }
        mHelpDialog.show();
    }

    /**
     * Builds the tablet balloon list in display order. Each getter returns null when its anchor
     * view cannot be found, and a null tip is left out. The four tips anchored in the main
     * fragment are added only when isSlideable() is false. The options-bar tip has no anchor and
     * is always added last.
     */
    private List<HelpTip> getTabletHelpBallons() {
        List<HelpTip> balloons = new ArrayList<>();
        // my call help
        HelpTip mMyCallTip = getMyCallHelpTip();
        if (mMyCallTip != null) {
            balloons.add(mMyCallTip);
        }
        if (!isSlideable()) {
            HelpTip mChangeNumberHelp = getChangeNumberHelpTip();
            if (mChangeNumberHelp != null) {
                balloons.add(mChangeNumberHelp);
            }
            HelpTip mAddContactHelp = getAddContactHelpTip();
            if (mAddContactHelp != null) {
                balloons.add(mAddContactHelp);
            }
            HelpTip mStartChatHelp = getStartChatHelpTip();
            if (mStartChatHelp != null) {
                balloons.add(mStartChatHelp);
            }
            HelpTip mDialNumberHelp = getDialNumberHelpTip();
            if (mDialNumberHelp != null) {
                balloons.add(mDialNumberHelp);
            }
        }
        // incomming calls help
        HelpTip mIncomingCallHelp = getIncomingCallHelpTip();
        if (mIncomingCallHelp != null) {
            balloons.add(mIncomingCallHelp);
        }
        // transfer call help
        HelpTip mIncomingCallTransferHelp = getIncomingCallTransferHelpTip();
        if (mIncomingCallTransferHelp != null) {
            balloons.add(mIncomingCallTransferHelp);
        }
        // on going call status help
        HelpTip mOngoingCallStatusHelp = getOngoingCallStatusHelpTip();
        if (mOngoingCallStatusHelp != null) {
            balloons.add(mOngoingCallStatusHelp);
        }
        // ongoing call help
        HelpTip mOngoingCallHelp = getOngoingCallHelpTip();
        if (mOngoingCallHelp != null) {
            balloons.add(mOngoingCallHelp);
        }

        // no calls help
        HelpTip mCenterTip = getCenterHelpTip();
        if (mCenterTip != null) {
            balloons.add(mCenterTip);
        }

        // action bar help
        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), FONT_TYPE.REGULAR, HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);
        return balloons;
    }

    private HelpTip getCenterHelpTip() {
        // Returns a tip only when the list has no rows, pointing at the placeholder view in the
        // centre of the layout; otherwise null.
        HelpTip tip = null;
        if (mListView != null && mAdapter != null) {
            if (mAdapter.isEmpty()) {
                View dummyView = getView().findViewById(R.id.help_dummy_view);
                if (dummyView != null) {
                    String textRecent = getString(R.string.help_fac_my_calls_list);
                    tip = new HelpCircularTip(getActivity(), textRecent, Gravity.CENTER, dummyView);
                }
            }
        }
        return tip;
    }

    private HelpTip getOngoingCallHelpTip() {
        // Scans only the child views currently on screen and maps each to its adapter row as first
        // visible position plus child index; for example, with first visible position 3, child 1
        // is row 4. The first ongoing-call row found ends the search, even when its anchor view is
        // missing and the result is null.
        HelpTip tip = null;
        if (mListView != null && mAdapter != null) {
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View view = mListView.getChildAt(i);
                int adapterIndex = mListView.getFirstVisiblePosition() + i;
                if (view != null && adapterIndex >= 0 && adapterIndex < mAdapter.getCount()) {
                    MyCallEntry entry = mAdapter.getMyCallEntry(adapterIndex);
                    if (entry != null) {
                        if (entry.getViewType() == MyCallEntryType.MESSAGE_ENTRY_ONGOING_CALL.ordinal()) {
                            View callStatus = view.findViewById(R.id.v_ongoing_call_help);
                            if (callStatus != null) {
                                String text = getString(R.string.help_call_ongoing_call);
                                tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.LEFT, callStatus, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_rect);
                            }
                            return tip;
                        }
                    }
                }
            }
        }
        return tip;
    }

    private HelpTip getOngoingCallStatusHelpTip() {
        // Same visible-row scan as the ongoing-call tip, anchored instead at the state text of the
        // first ongoing-call row, with the balloon below it.
        HelpTip tip = null;
        if (mListView != null && mAdapter != null) {
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View view = mListView.getChildAt(i);
                int adapterIndex = mListView.getFirstVisiblePosition() + i;
                if (view != null && adapterIndex >= 0 && adapterIndex < mAdapter.getCount()) {
                    MyCallEntry entry = mAdapter.getMyCallEntry(adapterIndex);
                    if (entry != null) {
                        if (entry.getViewType() == MyCallEntryType.MESSAGE_ENTRY_ONGOING_CALL.ordinal()) {
                            View callStatus = view.findViewById(R.id.tv_my_calls_state);
                            if (callStatus != null) {
                                String text = getString(R.string.help_call_status);
                                tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.LEFT, callStatus, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_right);
                            }
                            return tip;
                        }
                    }
                }
            }
        }
        return tip;
    }

    private HelpTip getIncomingCallTransferHelpTip() {
        // Scans the visible rows for the first incoming-call row and anchors the transfer tip to
        // its forward icon, placed above it; off-screen incoming rows get no tip.
        HelpTip tip = null;
        if (mListView != null && mAdapter != null) {
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View view = mListView.getChildAt(i);
                int adapterIndex = mListView.getFirstVisiblePosition() + i;
                if (view != null && adapterIndex >= 0 && adapterIndex < mAdapter.getCount()) {
                    MyCallEntry entry = mAdapter.getMyCallEntry(adapterIndex);
                    if (entry != null) {
                        if (entry.getViewType() == MyCallEntryType.MESSAGE_ENTRY_INCOMMIG_CALL.ordinal()) {
                            View transferCall = view.findViewById(R.id.iv_forward);
                            if (transferCall != null) {
                                String text = getString(R.string.help_transfer_call);
                                tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.LEFT, transferCall, HELP_RELATIVE_POSITION.ABOVE, HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_bottom_left);
                            }
                            return tip;
                        }
                    }
                }
            }
        }
        return tip;
    }

    private HelpTip getIncomingCallHelpTip() {
        // Same scan over incoming-call rows as the transfer tip, anchored to the
        // reply-with-message icon and placed below it.
        HelpTip tip = null;
        if (mListView != null && mAdapter != null) {
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View view = mListView.getChildAt(i);
                int adapterIndex = mListView.getFirstVisiblePosition() + i;
                if (view != null && adapterIndex >= 0 && adapterIndex < mAdapter.getCount()) {
                    MyCallEntry entry = mAdapter.getMyCallEntry(adapterIndex);
                    if (entry != null) {
                        if (entry.getViewType() == MyCallEntryType.MESSAGE_ENTRY_INCOMMIG_CALL.ordinal()) {
                            View replyWithMessage = view.findViewById(R.id.iv_reply_message);
                            if (replyWithMessage != null) {
                                String text = getString(R.string.help_reply_message);
                                tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.RIGHT, replyWithMessage, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_rect);
                            }
                            return tip;
                        }
                    }
                }
            }
        }
        return tip;
    }

    private HelpTip getDialNumberHelpTip() {
        // Reaches the dialer view through the grandparent fragment, which is cast to MainFragment;
        // no tip when either parent level or the view is missing.
        HelpTip tip = null;
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = (MainFragment) main;
                View view = mainFragment.getDialerView();
                if (view != null) {
                    String text = getString(R.string.help_dial_number);
                    tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.RIGHT, view, HELP_RELATIVE_POSITION.LEFT, HELP_ALIGNMENT.BOTTOM, R.drawable.onenet_white_arrow_help_top_right);
                }
            }
        }
        return tip;
    }

    private HelpTip getStartChatHelpTip() {
        // Same grandparent lookup as the dial tip, anchored to the main fragment's send-message
        // view.
        HelpTip tip = null;
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = (MainFragment) main;
                View view = mainFragment.getSendMessageView();
                if (view != null) {
                    String text = getString(R.string.help_send_message);
                    tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.RIGHT, view, HELP_RELATIVE_POSITION.ABOVE, HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_bottom_left);
                }
            }
        }
        return tip;
    }

    private HelpTip getAddContactHelpTip() {
        // Same grandparent lookup, anchored to the main fragment's add-contact view.
        HelpTip tip = null;
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = (MainFragment) main;
                View view = mainFragment.getAddContactView();
                if (view != null) {
                    String text = getString(R.string.help_add_to_contacts);
                    tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.LEFT, view, HELP_RELATIVE_POSITION.ABOVE, HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_bottom_right);
                }
            }
        }
        return tip;
    }

    private HelpTip getChangeNumberHelpTip() {
        // Same grandparent lookup, anchored to the main fragment's drop-down view and placed below
        // it.
        HelpTip tip = null;
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = (MainFragment) main;
                View view = mainFragment.getAClisDropDownView();
                if (view != null) {
                    String text = getString(R.string.help_aclis);
                    tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.CENTER, view, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_top_right);
                }
            }
        }
        return tip;
    }

    private boolean isSlideable() {
        // Returns true when the fragment hierarchy is incomplete, which makes the tablet help
        // leave out the four tips anchored in the main fragment.
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = (MainFragment) main;
                return mainFragment.isSlideable();
            }
        }
        return true;
    }

    private HelpTip getMyCallHelpTip() {
        // Finds the position of the my-calls page in the parent's page list and uses the tab view
        // at the same index. For pages [A, MY_CALLS] the index is 1; when no page matches, the
        // index equals the list size, getChildAt returns null there, and no tip is made.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm != null) {
            Fragment f = getParentFragment();
            if (f == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "null fragment...");
                return null;
            }
            if (f instanceof CallsListFragment) {
                CallsListFragment callsList = ((CallsListFragment) f);
                if (callsList != null) {
                    ViewGroup vg = callsList.getTabs();
                    if (vg != null) {
                        ArrayList<CallPageType> pages = callsList.getPages();
                        if (pages != null && !pages.isEmpty()) {
                            int index = 0;
                            for (CallPageType page : pages) {
                                if (page.getCallListPageType() == CallListPageType.MY_CALLS) {
                                    break;
                                }
                                index++;
                            }
                            String text = getString(R.string.help_my_calls);
                            View view = vg.getChildAt(index);
                            return view == null ? null : new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.CENTER, view, HELP_RELATIVE_POSITION.ABOVE, HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_bottom_right);
                        }
                    }
                }
            }
        }
        return null;
    }

    private void getPhoneHelp() {
        // Phone counterpart of getTabletHelp, with the same reuse of an existing dialog and the
        // same reset on dismiss.
        if (mHelpDialog == null) {
            List<HelpTip> balloons = getPhoneHelpBallons();
            mHelpDialog = new HelpDialog(getActivity(), balloons);
            mHelpDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mHelpDialog = null;
                }
            });
        }
        mHelpDialog.show();
    }

    private List<HelpTip> getPhoneHelpBallons() {
        // The phone set leaves out the my-calls tab tip and the main-fragment tips and keeps only
        // the tips on visible call rows, the empty-list tip and the final options-bar tip.
        List<HelpTip> balloons = new ArrayList<>();
        // incomming calls help
        HelpTip mIncomingCallHelp = getIncomingCallHelpTip();
        if (mIncomingCallHelp != null) {
            balloons.add(mIncomingCallHelp);
        }
        // transfer call help
        HelpTip mIncomingCallTransferHelp = getIncomingCallTransferHelpTip();
        if (mIncomingCallTransferHelp != null) {
            balloons.add(mIncomingCallTransferHelp);
        }
        // on going call status help
        HelpTip mOngoingCallStatusHelp = getOngoingCallStatusHelpTip();
        if (mOngoingCallStatusHelp != null) {
            balloons.add(mOngoingCallStatusHelp);
        }
        // ongoing call help
        HelpTip mOngoingCallHelp = getOngoingCallHelpTip();
        if (mOngoingCallHelp != null) {
            balloons.add(mOngoingCallHelp);
        }

        // no calls help
        HelpTip mCenterTip = getCenterHelpTip();
        if (mCenterTip != null) {
            balloons.add(mCenterTip);
        }

        // action bar help
        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), FONT_TYPE.REGULAR, HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);
        return balloons;
    }

    @Override
    public void onCacheLoaded() {

    }

    private void initCall(Bundle extras) {
        // Reads the call URI, the OneNet URI and the wanted call type from the extras by key and
        // casts each one; only the OneNet URI and the type affect the call.
        URI mCallUri = (URI) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");
        URI mOneNetCallUri = (URI) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_ONENET_CALL_URI");
        CallType mDesiredCallType = (CallType) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TYPE");
        initCall(mCallUri, mOneNetCallUri, mDesiredCallType);
    }

    private void initCall(URI callURI, URI onenetCallURI, CallType desiredCallType) {
        URI mCallUri = callURI;
        URI mOneNetCallUri = onenetCallURI;
        CallType mDesiredCallType = desiredCallType;
        // Shows the current calls at once, before the capability lookup answers, so the list and
        // empty label already match CallsManager while the new call is being set up.
        debugOngoingCalls();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "initCall to: " + mCallUri + " onenetContact: " + mOneNetCallUri + " type: " + mDesiredCallType);
        MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mOngoingCalls: " + mOngoingCalls.size());
        mAdapter.setMyCalls(mOngoingCalls);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
        mAdapter.notifyDataSetChanged();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "initCall show empty state label: " + mAdapter.isEmpty());
        showEmptyStateLabel(mAdapter.isEmpty(), false, false);
        // The OneNet URI, not callURI, is the one passed on, and it becomes the URI of the call
        // that processMakeCall starts.
        startCapabilitiesProcessing(mDesiredCallType, mOneNetCallUri);
    }

    private void startCapabilitiesProcessing(CallType mDesiredCallType, URI mCallUri) {
        // Video and voice go through an asynchronous capability fetch that reports back through
        // startCallCapabilitiesUpdate with this fragment as the callback. Breakout voice skips the
        // fetch and calls processMakeCall directly. Any other type starts nothing.
        switch (mDesiredCallType) {
            case CALLTYPE_VIDEO:
                CapabilitiesAndActions.fetchVideoCallCapabilities(mCallUri, mDesiredCallType, this);
                break;
            case CALLTYPE_VOICE:
                CapabilitiesAndActions.fetchVoiceCallCapabilities(mCallUri, mDesiredCallType, this);
                break;
            case CALLTYPE_VOICE_BREAKOUT:
                processMakeCall(CallTypeWrapper.CALLTYPE_VOICE_BREAKOUT, (CallType) null, mCallUri);
                break;
            default:
                break;
        }
    }

    @Override
    public void startCallCapabilitiesUpdate(CallTypeWrapper availableCallType, URI callUri, CallType desiredCallType) {
        // Capability callback; the available type decides in processMakeCall whether a call is
        // placed and with which type.
        processMakeCall(availableCallType, desiredCallType, callUri);
    }

    public void processMakeCall(final CallTypeWrapper availableCallType, CallType mDesiredCallType, final URI mCallUri) {
        // check if should force makecall because of FAC
        ArrayList<FAC> mFACList = CallsManager.getInstance().getFAC();
        final String number = (mCallUri != null) ? mCallUri.getUsername(false) : "";
        boolean forceMakeCall = false;
        if (mFACList != null && !TextUtils.isEmpty(number)) {
            for (FAC fac : mFACList) {
                if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(fac.getFacCode()) && number.startsWith(fac.getFacCode())) {
                    forceMakeCall = fac.isForceMakeCall();
                    ReportManagerAPI.debug(TAG, "number: " + number + " fac: " + fac.getFacCode() + " force make call: " + forceMakeCall);
                    break;
                }
            }
        }

        if (!TextUtils.isEmpty(number) && number.startsWith("#") && number.endsWith("*")) {
            forceMakeCall = true;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FAC code: " + number + " forcing call");
        }

        // Maps the available type to an action. CS, disabled and inactive place no VoIP call and
        // clear the pending row. VOICE_AND_VIDEO honours a wanted video type and falls back to
        // voice otherwise. Any unexpected value is only logged.
        switch (availableCallType) {
            case CALLTYPE_CS_CALL:
            case CALLTYPE_DISABLED:
            case CALLTYPE_INACTIVE:
                if (mListView != null && mAdapter != null) {
                    if (getActivity() != null) {
                        // The failure path runs on the UI thread because it touches the adapter
                        // and the empty-state label, while this method can be reached from the
                        // capability callback.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "process make call, unable to start call: " + availableCallType.toString() + " suggest cs call...");
                                // No CS-call suggestion is shown when the username equals the
                                // literal compared here; the pending row is removed in every case.
                                if (mCallUri != null && mCallUri.getUsername() != null && !mCallUri.getUsername().equals("16915")) {
                                    CallUtils.CapabilitiesAndActions.suggestCSCall(mCallUri.getUsername(), mActivity);
                                }
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "removing pending call from the calls list...");
                                // The pending call is deleted from CallsManager before it is
                                // removed from the adapter, so a later full rebuild from
                                // getOngoingCalls does not bring the row back.
                                CallsManager.getInstance().processCallChange(CallOperationType.DELETE_VOIP, null, mCallUri);
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Pending call removed with success...");
                                boolean success = mAdapter.removeMyDisconnectedCall(mCallUri);
                                if (success) {
                                    mAdapter.notifyDataSetChanged();
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Remove call from adapter list");
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "processMakeCall show empty state label: " + mAdapter.isEmpty());
                                    showEmptyStateLabel(mAdapter.isEmpty(), false, false);
                                } else {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to remove call from adapter list...");
                                }
                            }
                        });
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL activity impossible to process call");
                    }
                }
                break;
            case CALLTYPE_VIDEO:
                CallsManager.getInstance().processMakeCall(mCallUri, CallType.CALLTYPE_VIDEO, forceMakeCall);
                break;
            case CALLTYPE_VOICE_AND_VIDEO:
                // When both voice and video are available the wanted type decides: a wanted video
                // call stays video and every other wanted type becomes a voice call.
                if (mDesiredCallType == CallType.CALLTYPE_VIDEO) {
                    CallsManager.getInstance().processMakeCall(mCallUri, CallType.CALLTYPE_VIDEO, forceMakeCall);
                } else {
                    CallsManager.getInstance().processMakeCall(mCallUri, CallType.CALLTYPE_VOICE, forceMakeCall);
                }
                break;
            case CALLTYPE_VOICE:
                CallsManager.getInstance().processMakeCall(mCallUri, CallType.CALLTYPE_VOICE, forceMakeCall);
                break;
            case CALLTYPE_VOICE_BREAKOUT:
                CallsManager.getInstance().processMakeCall(mCallUri, CallType.CALLTYPE_VOICE_BREAKOUT, forceMakeCall);
                break;
            default:
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Unexpected callType: " + availableCallType);
                break;
        }
    }

    /**
     * The next four callbacks only log; this screen does not react to them.
     */
    @Override
    public void establishedCall() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "establishedCall");
    }

    @Override
    public void timerChanged(int mCurrentTime) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "timerChanged");
    }

    @Override
    public void showScreen() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showScreen");
    }

    @Override
    public void dimScreen() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "dimScreen");
    }

    @Override
    public synchronized void onCallStateEvent(final Call.State state, final StateReason stateReason, final WmcCall call) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCallStateEvent");
        if (call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "state: " + state + " call state: " + call.getState() + " peer: " + call.getPeer() + " state reason: " + stateReason);
            switch (state) {
                case STATE_UNKNOWN:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "process WmcCall with state: " + state);
                    break;
                case STATE_CALLING:
                case STATE_RINGING:
                case STATE_CONNECTING:
                case STATE_CONNECTED:
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "process WmcCall with state: " + state);
                                // A call already in the adapter gets its row patched in place; an
                                // unknown call gets a new row, which happens on the first event
                                // for a call this screen has not seen yet.
                                if (mAdapter.containsCall(call)) {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call already exists, updating state...");
                                    updateMyCallState(state, call);
                                } else {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call not exists, creating new one...");
                                    addNewCall(state, call);
                                }
                                // On tablets the speaker volume is set to 100 as soon as a call is
                                // connecting; the result only goes to the log.
                                if (state == State.STATE_CONNECTING && ControlManager.getInstance().isTablet()) {
                                    CallAPI.setSpeakerVolume(new CallActionCallback() {
                                        @Override
                                        public void onCallAction(boolean success) {
                                            ReportManagerAPI.debug(TAG, "set speaker volume success: " + success);
                                        }
                                    }, call.getPeer(), 100);
                                }
                                if (state == State.STATE_CONNECTED) {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call is transfer pending: " + call.isTransferPending());
                                    // The pending flag is set either after answering from the
                                    // transfer picker or by the drag transfer action. It is
                                    // cleared before the transfer, so a second STATE_CONNECTED
                                    // event does not transfer again; when the stored number is
                                    // empty or not a valid number the call simply stays as a
                                    // normal call.
                                    if (call.isTransferPending()) { // transfer new pending call
                                        call.setIsTransferPending(false);
                                        String number = CallsManager.getInstance().getTransferPendingNumber(call.getPeer());
                                        boolean isTransferAssisted = CallsManager.getInstance().getTransferPendingNumberIsAssisted(call.getPeer());
                                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "late transfer to: " + number + " is assisted: " + isTransferAssisted);
                                        if (!TextUtils.isEmpty(number) && PhoneNumberUtils.isValidNumber(number)) {
                                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer to: " + number);
                                            call.setIsTransfering(true);
                                            transferCall(call.getPeer(), new URI(number), isTransferAssisted);
                                        }
                                    }
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call is hold pending: " + call.isHoldPending());
                                    // Set by answerWithHoldCall: the call was answered and is put
                                    // on hold only now that it is connected.
                                    if (call.isHoldPending()) {
                                        call.setIsHoldPending(false);
                                        holdCall(call);
                                    }
                                    // The ongoing-call notification follows the audio: active
                                    // audio creates it, remote hold stops it, and any other status
                                    // leaves it as it is.
                                    if (call.getAudioStatus() == MediaStatus.MEDIASTATUS_ACTIVE) { // create new notification
                                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create ongoing call notification...");
                                        createCallAnswerNotification(call);
                                    } else if (call.getAudioStatus() == MediaStatus.MEDIASTATUS_REMOTE_HOLD) {
                                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "stoping ongoing call notification...");
                                        stopCallOngoingNotification();
                                    }
                                }
                                updateHelp();
                            }
                        });
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL activity impossible to process call");
                    }
                    break;
                case STATE_DISCONNECTED:
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "process WmcCall with state: " + state);
                                boolean showLeaveMessageCallEntry = false;
                                boolean changeEmptyStateLabel = true;
                                // A leave-message row replaces the call in two cases: a declined
                                // call whose terminated-by-user flag is set, or any outgoing call
                                // that ends in error. For example, an outgoing call ending with
                                // REASON_DISCONNECTED_ERROR gets the row, while an incoming one is
                                // only removed.
                                switch (call.getStateDisconnectedReason()) {
                                    case REASON_DISCONNECTED_DECLINED:
                                        if (call.isTerminatedByUser()) {
                                            showLeaveMessageCallEntry = true;
                                        }
                                        break;
                                    case REASON_DISCONNECTED_ERROR:
                                        if (!call.getIncoming()) {
                                            showLeaveMessageCallEntry = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // When a leave-message row follows, the removal does not touch the
                                // empty-state label, so the label does not flash on between the
                                // removal and the new row being added.
                                removeMyCall(call, showLeaveMessageCallEntry ? false : changeEmptyStateLabel);
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call is incomming: " + call.getIncoming());
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call was terminated by user: " + call.isTerminatedByUser());
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call was established: " + call.callWasEstablished());
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call disconnected reason: " + call.getStateDisconnectedReason().toString());
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call URI: " + call.getPeer());
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call onenet URI: " + call.getOneNetCallUri());
                                if (showLeaveMessageCallEntry) {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call is disconnected, add new leave message call entry... state: " + call.getStateDisconnectedReason().toString());
                                    // The pending entry copies the underlying call and keeps the
                                    // peer as its OneNet URI, which recall later dials. Putting it
                                    // into CallsManager lets full rebuilds from getOngoingCalls
                                    // include it as well.
                                    WmcCallOutgoingPending callOutgoingPending = new WmcCallOutgoingPending(call.getPeer(), mActivity);
                                    callOutgoingPending.updateCall(call.getCall());
                                    callOutgoingPending.setPendingOneNetCallUri(call.getPeer());
                                    debugOngoingCalls();
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Add pending leave message call to calls manager list...");
                                    CallsManager.getInstance().processCallChange(CallOperationType.PUT, callOutgoingPending, callOutgoingPending.getPeer());
                                    debugOngoingCalls();
                                    addLeaveMessageCall(state, callOutgoingPending);
                                } else {
                                    // Without a leave-message row the removal still needs a
                                    // redraw, because removeMyCall only notifies the adapter when
                                    // something was actually removed.
                                    mAdapter.notifyDataSetChanged();
                                }
                                // The notification for this call is stopped on every disconnect,
                                // whatever the reason.
                                stopCallOngoingNotification(call);
                                updateHelp();
                            }
                        });
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL activity, impossible to process call...");
                    }
                    break;
                case STATE_NULL:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "process WmcCall with state: " + state);
                    break;
                default:
                    break;
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL WmcCall... ignoring call object...");
        }
    }

    private void updateHelp() {
        // Rebuilds the balloons only while the help dialog is showing, because row changes move or
        // remove the views the balloons point at.
        if (mHelpDialog != null && mHelpDialog.isShowing()) {
            mHelpDialog.setBalloons(getHelpBalloons());
            mHelpDialog.reDrawView();
        }
    }

    private List<HelpTip> getHelpBalloons() {
        List<HelpTip> mList = null;
        if (!ControlManager.getInstance().isTablet()) {
            mList = getPhoneHelpBallons();
        } else {
            mList = getTabletHelpBallons();
        }
        return mList;
    }

    private void updateOnHoldCalls() {
        // Replaces every row from CallsManager instead of patching one, so hold flags that
        // CallsManager changed on other calls show up too; posted to the UI thread because it is
        // called from call callbacks.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update active calls to on hold...");
                    MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
                    mAdapter.setMyCalls(mOngoingCalls);
                    mAdapter.notifyDataSetChanged();
                }
            });
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL activity impossible to process call");
        }
    }

    private void updateMyCallState(State state, WmcCall call) {
        // A change to a call that is part of an active drag cancels the drag and its views before
        // the row is patched, so the drop dialog never acts on outdated state.
        if (mAdapter != null && call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update call state for URI: " + call.getPeer() + " new state: " + state + " new call state: " + call.getState());
            if (isStateChangedFromDragging(state, call)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "diferent state... stop dragging...");
                cancelDraggingActions();
                mListView.cancelDragViewsFromNewState();
            }

            // The adapter reports whether it had a row to patch; the list is redrawn only when it
            // did.
            boolean updating = mAdapter.updateMyCallState(call, mActivity);
            if (updating) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Call state updated with success");
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
                mAdapter.notifyDataSetChanged();
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Call state not updated...");
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL adapter or call");
        }
    }

    public boolean isStateChangedFromDragging(State state, WmcCall call) {
        // True in two cases while dragging: the event is for the dragged row and its state or
        // audio status differs from the values captured at drag start, or it is for the drop
        // target and differs from the values captured in startAction. For example, a drag started
        // on row 2 while its audio was active returns true when row 2 reports
        // MEDIASTATUS_REMOTE_HOLD.
        boolean changed = false;
        if (call == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "null call... impossible to check if state is not the same...");
        } else if (mAdapter == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "null adapter... impossible to check if state is not the same...");
        } else {
            int position = mAdapter.indexOfMyCallEntry(call.getPeer());
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                            "isDragging: " + mIsDragging + " dragging posistion: " + mDraggingPosistion +
                            " dragging initial state: " + mDraggingCallInitialState + " dragging audio status" +
                            mDraggingCallInitialMediaStatus + " new audio status" + call.getAudioStatus() +
                            " newstate: " + state + " calluri: " + call.getPeer() +
                            " mDraggingToEntryActionURI: " + (mDraggingToEntryActionCall != null ? mDraggingToEntryActionCall.getPeer() : mDraggingToEntryActionCall) +
                            " mDraggingToCallInitialState: " + mDraggingToCallInitialState + " mDraggingToCallInitialMediaStatus: " + mDraggingToCallInitialMediaStatus);
            if (mIsDragging && mDraggingPosistion == position && (mDraggingCallInitialState != state || mDraggingCallInitialMediaStatus != call.getAudioStatus())) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "change state from dragging call...");
                changed = true;
            } else if (mIsDragging && call.getPeer() != null && mDraggingToEntryActionCall != null && mDraggingToEntryActionCall.getPeer() != null
                            && URIUtils.compare(call.getPeer(), mDraggingToEntryActionCall.getPeer()) && (mDraggingToCallInitialState != state || mDraggingToCallInitialMediaStatus != call.getAudioStatus())) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "change state from call in action...");
                changed = true;
            }
        }
        return changed;
    }

    private void addNewCall(State state, WmcCall call) {
        // Adds a row with this fragment as its action target; the empty-state label is switched
        // without animation, since a list that just gained a row is never empty.
        if (mAdapter != null && call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "add new call state for URI: " + call.getPeer() + "new state: " + state + " new call state: " + call.getState());
            boolean success = mAdapter.addNewCall(call, mActivity, this);
            if (success) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "new call added with success: " + call.getPeer());
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
                mAdapter.notifyDataSetChanged();
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addNewCall wmccall show empty state label: " + mAdapter.isEmpty());
                showEmptyStateLabel(mAdapter.isEmpty(), false, false);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error adding new call: " + call.getPeer());
            }
        }
    }

    /**
     * Removes a call's row. If the call is involved in a drag, cancelCallDragging ends the drag,
     * and cancelDraggingActions already closes the transfer picker; otherwise the picker is closed
     * here only when this call is the one whose transfer is being chosen.
     */
    private void removeMyCall(WmcCall call, boolean changeEmptyStateLabel) {
        if (mAdapter != null && call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "remove call for URI: " + call.getPeer() + " new call state: " + call.getState());
            if (!cancelCallDragging(call.getPeer()) && mPendingTransferCall != null && mPendingTransferCall.getPeer() != null && call.getPeer() != null) {
                if (URIUtils.compare(mPendingTransferCall.getPeer(), call.getPeer())) {
                    closeTransferContactPicker();
                }
            }
            boolean removed = mAdapter.removeMyDisconnectedCall(call);
            if (removed) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "removed disconnected call with success");
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
                mAdapter.notifyDataSetChanged();
                if (changeEmptyStateLabel) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "removeMyCall call wmccall show empty state label: " + mAdapter.isEmpty());
                    // The animation and delay flags equal isEmpty, so the label fades in with a
                    // delay when the last row goes and is hidden at once when rows remain.
                    showEmptyStateLabel(mAdapter.isEmpty(), mAdapter.isEmpty(), mAdapter.isEmpty());
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Call with state disconnected not removed...");
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL adapter or call");
        }
    }

    private void removeMyCall(final URI callURI) {
        // URI-keyed removal that posts itself to the UI thread, so callers on any thread can use
        // it; the transfer-picker handling matches the WmcCall overload.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && callURI != null) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "remove call for URI: " + callURI);
                        if (!cancelCallDragging(callURI) && mPendingTransferCall != null && mPendingTransferCall.getPeer() != null) {
                            if (URIUtils.compare(mPendingTransferCall.getPeer(), callURI)) {
                                closeTransferContactPicker();
                            }
                        }
                        boolean removed = mAdapter.removeMyDisconnectedCall(callURI);
                        if (removed) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "removed disconnected call with success");
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
                            mAdapter.notifyDataSetChanged();
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addLeaveMessageCall call uri show empty state label: " + mAdapter.isEmpty());
                            showEmptyStateLabel(mAdapter.isEmpty(), mAdapter.isEmpty(), mAdapter.isEmpty());
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Call with state disconnected not removed...");
                        }
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL adapter or call");
                    }
                }
            });
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL activity impossible to process call");
        }
    }

    private boolean cancelCallDragging(final URI callURI) {
        // Returns true, after dismissing the action dialog and cancelling the list's drag views,
        // only while dragging and only when the URI is the dragged row or the drop target. A false
        // result tells the caller that the drag did not close the transfer picker.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "isDragging: " + mIsDragging);
        if (mIsDragging) {
            int index = mAdapter.indexOfMyCallEntry(callURI);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "adapter index for: " + callURI + " index: " + index + " dragPosition: " + mDraggingPosistion
                            + " mDraggingToEntryActionURI: " + (mDraggingToEntryActionCall != null ? mDraggingToEntryActionCall.getPeer() : mDraggingToEntryActionCall));
            if ((index == mDraggingPosistion && mListView != null) || (mIsDragging && mListView != null && callURI != null && mDraggingToEntryActionCall != null && mDraggingToEntryActionCall.getPeer() != null && URIUtils.compare(callURI, mDraggingToEntryActionCall.getPeer()))) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "cancel view drag...");
                cancelDraggingActions();
                mListView.cancelDragViewsFromDisconnectedCall();
                return true;
            }
        }
        return false;
    }

    private void addLeaveMessageCall(State state, WmcCallOutgoingPending call) {
        // Adds the leave-message row through the same adapter path as a new call; the label is
        // hidden without animation because the list now has at least this row.
        if (mAdapter != null && call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "add new leave message call for URI: " + call.getPeer() + " new state: " + state + " with call state: " + call.getState());
            boolean added = mAdapter.addNewCall(call, mActivity, this);
            if (added) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "added leave message call with success");
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
                mAdapter.notifyDataSetChanged();
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addLeaveMessageCall call show empty state label: " + mAdapter.isEmpty());
                showEmptyStateLabel(mAdapter.isEmpty(), false, false);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error adding leave message call...");
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL adapter or call");
        }
    }

    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCapabilitiesUpdate");
    }

    @Override
    public void onWifiStrengthChange(WMCSignalStrength level, String levelAsString) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onWifiStrengthChange");
    }

    @Override
    public void onGsmStrengthChange(WMCSignalStrength level, String levelAsString) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onGsmStrengthChange");
    }

    @Override
    public void onMakeCallResult(final URI callUri, boolean success, CallType callType) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onMakeCallResult success: " + success + " callType: " + callType);
        if (success && mAdapter != null) {
            debugOngoingCalls();
        } else {
            if (getActivity() != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to make call to URI: " + callUri + "... removing call from list");
                debugOngoingCalls();
                removeMyCall(callUri);
                CallsManager.getInstance().processCallChange(CallOperationType.DELETE_VOIP_IGNORE_OUTGOING_PENDING, null, callUri);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onMakeCallResult show empty state label: " + mAdapter.isEmpty());
                        showEmptyStateLabel(mAdapter.isEmpty(), true, true);
                    }
                });
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "ERROR NULL Activity, impossible to consume onmakecallevent");
            }
        }
    }

    @Override
    public void onNewWaitingCall(final WmcCall newWaitingCall) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onNewWaitingCall");
                    debugOngoingCalls();
                    MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mOngoingCalls: " + mOngoingCalls.size());
                    mAdapter.setMyCalls(mOngoingCalls);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
                    mAdapter.notifyDataSetChanged();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onIncomingCall show empty state label: " + mAdapter.isEmpty());
                    showEmptyStateLabel(mAdapter.isEmpty(), false, false);
                }
            });
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL activity impossible to process call");
        }
    }

    @Override
    public void onCallAnswered(URI newURI, URI currentURI) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCallAnswered");
        updateOnHoldCalls();
    }

    @Override
    public void forceUpdateRcseState() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "forceUpdateRcseState");
    }

    @Override
    public void recordAudio() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "recordAudio");
    }

    @Override
    public void startChat() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "startChat");
    }

    @Override
    public void onIncomingCall(URI callUri, CallType callType) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onIncommingCall");
                    debugOngoingCalls();
                    MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mOngoingCalls: " + mOngoingCalls.size());
                    mAdapter.setMyCalls(mOngoingCalls);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
                    mAdapter.notifyDataSetChanged();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onIncomingCall show empty state label: " + mAdapter.isEmpty());
                    showEmptyStateLabel(mAdapter.isEmpty(), false, false);
                }
            });
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL activity impossible to process call");
        }
    }

    @Override
    public void finishCallActivity() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "finishCallActivity");
    }

    private void debugOngoingCalls() {
        // Logging only; it walks the ongoing-call map and writes one line per call.
        ConcurrentHashMap<URI, WmcCall> mOngoingCalls = CallsManager.getInstance().getOngoingCalls();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mOngoingCalls size: " + mOngoingCalls.size());
        Iterator<URI> it = mOngoingCalls.keySet().iterator();
        while (it.hasNext()) {
            URI k = it.next();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "URI: " + k);
            WmcCall call = mOngoingCalls.get(k);
            if (call != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Call: " + call.getPeer() + " tech: " + call.getTech() + " call state: " + call.getState() + " isOnHold: "
                                + call.isOnHold() + " className: " + call.getClass().getSimpleName());
            }
        }
    }

    private MyCallArrayList<MyCallEntry> getOngoingCalls() {
        // Turns each call in the CallsManager map into a row, with conferences as conference rows
        // and the rest through createCallEntry with STATE_NULL so each row uses the call's own
        // state. The row order follows the map's iteration order. LoadCallsAsyncTask calls this on
        // a background thread, where the ConcurrentHashMap can be iterated while other threads
        // change it.
        MyCallArrayList<MyCallEntry> calls = new MyCallArrayList<>();
        ConcurrentHashMap<URI, WmcCall> mOngoingCalls = CallsManager.getInstance().getOngoingCalls();
        for (Iterator<URI> it = mOngoingCalls.keySet().iterator(); it.hasNext();) {
            URI k = it.next();
            WmcCall call = mOngoingCalls.get(k);
            MyCallEntry newMyCallEntry;
            if (call.isConference()) {
                newMyCallEntry = createConferenceCallEntry(ConferenceCallState.CC_STATE_NONE, (WmcConferenceCall) call, mActivity, this);
            } else {
                newMyCallEntry = createCallEntry(State.STATE_NULL, call, mActivity, this);
            }
            if (newMyCallEntry != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "new call entry created with success...");
                calls.add(newMyCallEntry);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error creating call, null entry, skipping...");
            }
        }
        return calls;
    }

    private MyCallConferenceEntry createConferenceCallEntry(ConferenceCallState state, WmcConferenceCall call, FragmentActivity context, MyCallsFragment view) {
        // Every branch creates a MyCallConferenceEntry; a conference still inviting or invited is
        // marked loading, and the incoming or outgoing direction only changes the log text.
        MyCallConferenceEntry newEntry;
        ConferenceCallState mState = call.getConferenceState();
        if (call.getIncoming()) { // incommig calls
            switch (mState) {
                case CC_STATE_INVITING:
                case CC_STATE_INVITED:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "isOnHold: " + call.isOnHold());
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "audiostatus: " + call.getAudioStatus().toString());
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create new conference call...");
                    newEntry = new MyCallConferenceEntry(call, context, view);
                    newEntry.setmIsLoading(true);
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "creating incomming conference call");
                    newEntry = new MyCallConferenceEntry(call, context, view);
                    break;
            }
        } else { // outgoig calls
            switch (mState) {
                case CC_STATE_INVITING:
                case CC_STATE_INVITED:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "isOnHold: " + call.isOnHold());
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "audiostatus: " + call.getAudioStatus().toString());
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create new conference call...");
                    newEntry = new MyCallConferenceEntry(call, context, view);
                    newEntry.setmIsLoading(true);
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "creating outgoing call");
                    newEntry = new MyCallConferenceEntry(call, context, view);
                    break;
            }
        }
        return newEntry;
    }

    /**
     * Chooses the row type from direction and state. Incoming: connecting or connected becomes a
     * conference, on-hold or ongoing row by flags, and any other state an incoming row. Outgoing:
     * the same for connecting or connected, disconnected becomes a leave-message row, and any
     * other state an outgoing row. For example, an outgoing call in STATE_RINGING gets a
     * MyCallOutgoingEntry.
     */
    private MyCallEntry createCallEntry(State state, WmcCall call, Activity context, IMyCallEntryAction view) {
        MyCallEntry newEntry;
        // STATE_NULL means the state is taken from the call itself
        State mState = (state != State.STATE_NULL) ? state : call.getState();
        if (call == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL call updating state");
            newEntry = null;
        } else if (call.getIncoming()) { // incommig calls
            switch (mState) {
                case STATE_CONNECTING:
                case STATE_CONNECTED:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "isOnHold: " + call.isOnHold());
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "audiostatus: " + call.getAudioStatus().toString());
                    if (call.isConference()) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create new conference call...");
                        newEntry = new MyCallConferenceEntry(call, context, view);
                    } else if (call.isOnHold()) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create new local hold call...");
                        newEntry = new MyCallOnHoldEntry(call, context, view);
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "creating new ongoing call...");
                        newEntry = new MyCallOngoingEntry(call, context, view);
                    }
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "creating incomming call");
                    newEntry = new MyCallIncommingEntry(call, context, view);
                    break;
            }
        } else { // outgoig calls
            switch (mState) {
                case STATE_CONNECTING:
                case STATE_CONNECTED:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "isOnHold: " + call.isOnHold());
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "audiostatus: " + call.getAudioStatus().toString());
                    if (call.isConference()) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create new conference call...");
                        newEntry = new MyCallConferenceEntry(call, context, view);
                    } else if (call.isOnHold()) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create new local hold call...");
                        newEntry = new MyCallOnHoldEntry(call, context, view);
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "creating new ongoing call...");
                        newEntry = new MyCallOngoingEntry(call, context, view);
                    }
                    break;
                case STATE_DISCONNECTED:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "creating new leave message call...");
                    newEntry = new MyCallOutgoingLeaveMessage(call, context, view);
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "creating outgoing call");
                    newEntry = new MyCallOutgoingEntry(call, context, view);
                    break;
            }
        }
        return newEntry;
    }

    @Override
    public void terminateCall(WmcCall call) {
        if (call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminate call: " + call.getPeer());
            mCallsController.terminateCall(call.getPeer());
            removeMyCall(call, true);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "call is NULL...");
        }
    }

    @Override
    public void rejectCall(WmcCall call) {
        if (call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "reject call: " + call.getPeer());
            mCallsController.rejectCall(call.getPeer());
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "call is NULL...");
        }
    }

    @Override
    public void answerCall(WmcCall call) {
        if (call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "answer call: " + call.getPeer());
            mCallsController.answerCall(call.getPeer(), call.getCallType(), Direction.INCOMING);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "call is NULL...");
        }
    }

    @Override
    public void answerWithHoldCall(WmcCall call) {
        if (call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "answer with hold call: " + call.getPeer());
            call.setIsHoldPending(true);
            mCallsController.answerCall(call.getPeer(), call.getCallType(), Direction.INCOMING, false);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "answer call with hold, call is NULL...");
        }
    }

    @Override
    public void ignoreNotReplyMessage(WmcCall call) {
        removeLeaveCallMessage(call);
    }

    /**
     * Deletes the entry from CallsManager before the adapter, so a later rebuild from
     * getOngoingCalls does not restore the row; the label fades in with a delay if the list
     * becomes empty.
     */
    private void removeLeaveCallMessage(WmcCall call) {
        if (call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ignore not reply message call: " + call.getPeer());
            CallsManager.getInstance().processCallChange(CallOperationType.DELETE_VOIP_IGNORE_OUTGOING_PENDING, null, call.getPeer());
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Removed reply message call with success...");
            mAdapter.removeMyDisconnectedCall(call);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
            mAdapter.notifyDataSetChanged();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "removeLeaveCallMessage wmccall show empty state label: " + mAdapter.isEmpty());
            showEmptyStateLabel(mAdapter.isEmpty(), true, true);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "call is NULL...");
        }
    }

    /**
     * URI version used after a voice message is recorded, when only the destination URI comes back
     * from the recorder.
     */
    private void removeLeaveCallMessage(URI call) {
        if (call != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ignore not reply message call uri: " + call);
            CallsManager.getInstance().processCallChange(CallOperationType.DELETE_VOIP_IGNORE_OUTGOING_PENDING, null, call);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Removed reply message call uri with success...");
            mAdapter.removeMyDisconnectedCall(call);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
            mAdapter.notifyDataSetChanged();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "removeLeaveCallMessage uri show empty state label: " + mAdapter.isEmpty());
            showEmptyStateLabel(mAdapter.isEmpty(), true, true);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "call uri is NULL...");
        }
    }

    @Override
    public void sendVoiceMessage(WmcCall call) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "send voice message to: " + call.getPeer());
        int timeLimit = ModuleManager.getInstance().getIntArgument("Recent", "audio_time_limit_mms");
        int sizeLimit = ConfigurationCache.INSTANCE.getFileTransferMaxSize();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "time limit: " + timeLimit);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "size limit: " + sizeLimit);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start audio recorder activity...");
        getParentFragment().startActivityForResult(IntentCreator.Multimedia.startAudioRecorderForCall(mActivity, sizeLimit, timeLimit, call.getPeer()), Values.REQUEST_CODE_AUDIO_RECORDER);
    }

    @Override
    public void sendTextMessage(WmcCall call) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "send text message to: " + call.getPeer());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "remove outgoing pending call from calls list...");
        removeLeaveCallMessage(call);
        // processar chat
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start chat with: " + call.getPeer());
        startActivity(IntentCreator.Chat.openChat(mActivity, call.getPeer(), true, false));
    }

    @Override
    public void recall(final WmcCall call) {
        if (call.isOutgoingPending()) {
            final WmcCallOutgoingPending callOutPending = (WmcCallOutgoingPending) call;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "recall: " + callOutPending.getPeer() + " onenet uri: " + callOutPending.getPendingOneNetCallUri() + " type: " + callOutPending.getCallType());
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "remove outgoing pending call from calls list...");
            removeLeaveCallMessage(call);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "init call");
            CallsManager.getInstance().makeCall(callOutPending.getPendingOneNetCallUri(), mActivity, CallType.CALLTYPE_VOICE);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "not pending outgoing call... impossible to ignore messages...");
        }
    }

    @Override
    public void resumeCall(final WmcCall mMyCall) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "resume call: " + mMyCall.getPeer());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "put other active calls to on hold...");
        mMyCall.setIsHoldCallbackPending(true);
        StateUtils.unholdCall(new CallActionCallback() {
            @Override
            public void onCallAction(final boolean success) {
                if (getActivity() != null && mMyCall != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "resume call: " + mMyCall.getPeer() + " success: " + success);
                            mMyCall.setIsHoldCallbackPending(false);
                            if (success) {
                                CallsManager.getInstance().updateOngoingCallsToOnHold(CallsManager.getInstance().getOngoingCalls(), mMyCall.getPeer());
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update calls...");
                                updateOnHoldCalls();
                            }
                        }
                    });
                }
            }
        }, mMyCall.getPeer());
    }

    @Override
    public void holdCall(final WmcCall mMyCall) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "hold call: " + mMyCall.getPeer());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "hold call from URI: " + mMyCall.getPeer());
        mMyCall.setIsHoldCallbackPending(true);
        StateUtils.holdCall(new CallActionCallback() {
            @Override
            public void onCallAction(final boolean success) {
                if (getActivity() != null && mMyCall != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "hold call: " + mMyCall.getPeer() + " success: " + success);
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set call is hold callback pending to false");
                            mMyCall.setIsHoldCallbackPending(false);
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            mMyCall.setOnHold(success);
                        }
                    });
                }
            }
        }, mMyCall.getPeer());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update call state");
        // Runs right away, while the hold-callback flag is still true, so the row can reflect the
        // hold in progress; if the call is part of a drag and its state differs from the captured
        // one, this also cancels the drag.
        updateMyCallState(mMyCall.getState(), mMyCall);
    }

    @Override
    public void openDialer(WmcCall mMyCall) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "open dialer to: " + mMyCall.getPeer());
        if (!ControlManager.getInstance().isTablet()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "open dialer to smartphone...");
            Intent intent = new Intent(mActivity, CallsOngoingCallDialerActivity.class);
            intent.putExtra("calls_dialer_uri", mMyCall.getPeer());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(0, 0);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "open dialer dialog to tablet: " + mMyCall.getPeer());
            Intent intent = new Intent();
            intent.putExtra("calls_dialer_uri", mMyCall.getPeer());
            CallsOngoingCallDialerFragment dialerFragment = CallsOngoingCallDialerFragment.newInstance(intent);
            dialerFragment.show(mActivity.getSupportFragmentManager(), "callOngoingCallDialerDialog");
        }

    }

    @Override
    public void startChat(WmcCall mMyCall) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start chat to: " + mMyCall.getPeer());
        if (!ControlManager.getInstance().isTablet()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start smartphone chat to: " + mMyCall.getPeer());
            mActivity.startActivity(IntentCreator.Chat.openChat(mActivity, mMyCall.getPeer(), true, false));
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start tablet chat to: " + mMyCall.getPeer());
            mActivity.startActivity(IntentCreator.Chat.openChat(mActivity, mMyCall.getPeer(), false, false));
        }
    }

    @Override
    public void transferCall(WmcCall mMyCall) {
        startTransferCallAction(mMyCall);
    }

    @Override
    public void transferCallFromIncomingCall(WmcCall mMyCall) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer call from incoming call: " + mMyCall.getPeer());
        startTransferCallAction(mMyCall, Values.REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER_FROM_INCOMING);
    }

    private void startTransferCallAction(WmcCall mMyCall, int requestCode) {
        // Records the call before opening the picker, because onActivityResult needs it to know
        // what to transfer. Phones launch the picker from the parent fragment; tablets show a
        // dialog that targets this fragment with the same request code and also gets this fragment
        // as its drag callback.
        mPendingTransferCall = mMyCall;
        if (!ControlManager.getInstance().isTablet()) {
            if (mMyCall != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer call: " + mMyCall.getPeer());
            }
            getParentFragment().startActivityForResult(
                            IntentCreator.Contacts.pickContactCallTransfer(mView.getContext(), new ArrayList<>(), CapabilityService.SMS, 1, false, ContactValues.ContactsListFilter.ANDROID_ALL),
                            requestCode);
        } else {
            Intent i = IntentCreator.Contacts.pickContactCallTransfer(mView.getContext(), new ArrayList<>(), CapabilityService.SMS, 1, false, ContactValues.ContactsListFilter.ANDROID_ALL);
            ContactsListPagerDialog dialog = ContactsListPagerDialog.newInstante(i);
            dialog.setTargetFragment(this, requestCode);
            dialog.setMyCallDraggingCallback(this);
            dialog.show(mActivity.getSupportFragmentManager(), "ContactsListPagerFragment");
        }
    }

    private void startTransferCallAction(WmcCall mMyCall) {
        startTransferCallAction(mMyCall, Values.REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER);
    }

    /**
     * Returns true as soon as the request is sent, which needs both URIs to be non-null; the
     * outcome arrives later in the callback. On CALLTRANSFER_ACCEPTED both the original call and
     * the target leg are terminated locally; every result shows a toast, and results that arrive
     * after the fragment is detached are dropped.
     */
    private boolean transferCall(final URI callURI, final URI mURINumber, final boolean isTransferAssisted) {
        boolean started = false;
        if (callURI != null && mURINumber != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer " + callURI + " to " + mURINumber + " is assisted: " + isTransferAssisted);
            started = true;
            mCallsController.transferCall(new TransferCallCallback() {
                @Override
                public void onTransferCall(final CallTransferResult result) {
                    if (getActivity() != null && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on transfer call: " + callURI + " to: " + mURINumber + " result: " + result.toString());
                                switch (result) {
                                    case CALLTRANSFER_ACCEPTED:
                                        Toast.makeText(getActivity(), getString(R.string.my_calls_transfer_accepted), Toast.LENGTH_SHORT).show();
                                        mCallsController.terminateCall(callURI);
                                        mCallsController.terminateCall(mURINumber);
                                        break;
                                    case CALLTRANSFER_FAILED_REJECTED:
                                        Toast.makeText(getActivity(), getString(R.string.my_calls_transfer_rejected), Toast.LENGTH_SHORT).show();
                                        break;
                                    case CALLTRANSFER_FAILED_TERMINATED:
                                        Toast.makeText(getActivity(), getString(R.string.my_calls_transfer_failed_terminated), Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        Toast.makeText(getActivity(), getString(R.string.my_calls_transfer_error), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        });
                    }
                }
            }, callURI, mURINumber, isTransferAssisted);
        }
        return started;
    }

    @Override
    public void onCallTransfered(final URI callURI, final URI mURINumber) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call: " + callURI + " transfered to: " + mURINumber);
    }

    @Override
    public void replyWithMessage(final WmcCall mMyCall) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start reply with message...");
        if (mMyCall == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL call...");
        } else {
            final DialogParams.Builder builder = getBuild();
            builder.setCancelAction(new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            List<String> mCallResponses = CallUtils.GeneralUtils.getCallResponses();
            if (mCallResponses == null || mCallResponses.isEmpty()) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "NULL or empy responses");
                Toast.makeText(getActivity(), getString(R.string.call_no_messages), Toast.LENGTH_SHORT).show();
                return;
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Loaded " + mCallResponses.size() + " responses, creating dialog");
                for (final String message : mCallResponses) {
                    builder.addItem(message, new ICustomDialogAction() {
                        @Override
                        public void onSelection(final DialogFragment dialog) {
                            dialog.dismiss();
                            replyWithMessage(message, mMyCall.getPeer());
                        }
                    });
                }
                DialogManager.createDialog(builder.build());
            }
        }
    }

    @Override
    public void terminateConferenceCall(WmcConferenceCall mMyConferenceCall) {
        if (mMyConferenceCall != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminate conference call: " + mMyConferenceCall.getOneNetCallUri());
            mCallsController.terminateConferenceCall(mMyConferenceCall.getOneNetCallUri());
            removeMyCall(mMyConferenceCall, true);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "conference call is NULL...");
        }
    }

    @Override
    public void showAddToConference(WmcConferenceCall mMyConferenceCall) {
        mPendingMergeCall = mMyConferenceCall;
        ArrayList<PhoneNumber> ignoreNumberList = new ArrayList<>();
        List<MyCallEntry> ongoingCalls = getOngoingCalls();
        for (MyCallEntry entry : ongoingCalls) {
            for (CallParticipant participant : entry.getWmcCall().getCallParticipants()) {
                PhoneNumber phoneNumber = new PhoneNumber(participant.getParticipantUri());
                ignoreNumberList.add(phoneNumber);
            }
        }
        if (!ControlManager.getInstance().isTablet()) {
            if (mMyConferenceCall != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "add to conference call: " + mMyConferenceCall.getOneNetCallUri());
            }
            getParentFragment().startActivityForResult(
                            IntentCreator.Contacts.pickContactAddToConference(mView.getContext(), mMyConferenceCall.getOneNetCallUri(), ignoreNumberList),
                            Values.REQUEST_CODE_PICK_CONTACT_CALL_ADD_TO_CONFERENCE);
        } else {
            String shareTitle = mActivity.getString(R.string.my_calls_add_to_conference);
            Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_POPUP, PriorityLevel.PRIORITY_LOW).dialogId("dialog_fragment_my_calls_conference_add").title(shareTitle)
                            .setDialogFitWidth(true);
            builder.setCancelAction(new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    if (dialog != null) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "cancel action...");
                        DialogManager.dismissDialog("dialog_fragment_my_calls_conference_add");
                    }
                }
            });

            AddToConferenceCallback callback = new MyCallsConferenceAddAdapter.AddToConferenceCallback() {
                @Override
                public void addToConferenceCall(URI conferenceCallURI, HashSet<URI> numbersToAdd) {
                    addToConference(conferenceCallURI, numbersToAdd);
                }
            };
            DialogManager.createDialog(
                            builder.build(),
                            new MyCallsConferenceAddAdapter(getActivity(), mMyConferenceCall, ignoreNumberList, callback, true),
                            new OnItemClickListener() {
                                // Empty on purpose: the add adapter reports the picked numbers
                                // through its AddToConferenceCallback, not through item clicks.
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                }
                            });
        }
    }

    private void addToConference(URI conferenceCallURI, HashSet<URI> numbers) {
        // Each number is first passed through processOneNetCallURI and the converted URIs are sent
        // as invitations. The callback shows a success or error toast on the UI thread, then
        // cancelDraggingActions clears drag state, closes any picker and posts its own toast.
        ArrayList<URI> processedNumbers = new ArrayList<>();
        for (URI number : numbers) {
            processedNumbers.add(CallsManager.getInstance().processOneNetCallURI(number));
        }
        ConferenceCallAPI.inviteParticipants(conferenceCallURI, processedNumbers, new ConferenceCallParticipantActionCallback() {
            @Override
            public void onConferenceCallParticipantAction(boolean success) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Show send message toast");
                final String s;
                if (success) {
                    s = getString(R.string.calls_conference_add_success_toast);
                } else {
                    s = getString(R.string.calls_conference_add_error_toast);
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                    }
                });
                cancelDraggingActions();
            }
        });
    }

    private void addToConferenceFromMerge(URI conferenceCallURI, HashSet<URI> numbers) {
        // Same conversion and feedback as addToConference, but the URIs are joined as already
        // active calls rather than invited, which is what dropping an existing call onto a
        // conference needs.
        ArrayList<URI> processedNumbers = new ArrayList<>();
        for (URI number : numbers) {
            processedNumbers.add(CallsManager.getInstance().processOneNetCallURI(number));
        }
        ConferenceCallAPI.joinActiveCalls(conferenceCallURI, processedNumbers, new ConferenceCallParticipantActionCallback() {
            @Override
            public void onConferenceCallParticipantAction(boolean success) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Show send message toast");
                final String s;
                if (success) {
                    s = getString(R.string.calls_conference_add_success_toast);
                } else {
                    s = getString(R.string.calls_conference_add_error_toast);
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                    }
                });
                cancelDraggingActions();
            }
        });
    }

    @Override
    public void showRemoveFromConference(WmcConferenceCall mMyConferenceCall) {
        FragmentActivity activity = mActivity;
        if (activity == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "showRemoveFromConferenceDialog activity is null...");
        } else {
            ArrayList<PhoneNumber> ignoreNumberList = new ArrayList<>();
            if (!ControlManager.getInstance().isTablet()) {
                if (mMyConferenceCall != null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "remove from conference call: " + mMyConferenceCall.getOneNetCallUri());
                }
                getParentFragment().startActivityForResult(
                                IntentCreator.Contacts.pickContactRemoveFromConference(mView.getContext(), mMyConferenceCall.getOneNetCallUri(), ignoreNumberList),
                                Values.REQUEST_CODE_PICK_CONTACT_REMOVE_CONFERENCE);
            } else {
                String shareTitle = activity.getString(R.string.my_calls_remove_from_conference);
                Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_POPUP, PriorityLevel.PRIORITY_LOW).dialogId("dialog_fragment_my_calls_conference_remove")
                                .title(shareTitle).setDialogFitWidth(true);
                builder.setCancelAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        if (dialog != null) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "cancel action...");
                            DialogManager.dismissDialog("dialog_fragment_my_calls_conference_remove");
                        }
                    }
                });

                GoToPrivateCallback callback = new MyCallsConferenceGoToPrivateAdapter.GoToPrivateCallback() {
                    @Override
                    public void goToPrivate(URI callURI) {
                        goToPrivateCall(callURI);
                    }
                };
                DialogManager.createDialog(
                                builder.build(),
                                new MyCallsConferenceRemoveAdapter(getActivity(), mMyConferenceCall, true),
                                new OnItemClickListener() {
                                    // Empty on purpose: the remove adapter handles its own rows.
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    }
                                });
            }
        }
    }

    @Override
    public void showGoToPrivate(WmcConferenceCall mMyConferenceCall) {
        FragmentActivity activity = mActivity;
        if (activity == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "showGoToPrivateDialog activity is null...");
        } else {
            ArrayList<PhoneNumber> ignoreNumberList = new ArrayList<>();
            if (!ControlManager.getInstance().isTablet()) {
                if (mMyConferenceCall != null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showGoToPrivateDialog: " + mMyConferenceCall.getOneNetCallUri());
                }
                getParentFragment().startActivityForResult(
                                IntentCreator.Contacts.pickContactGoToPrivateConference(mView.getContext(), mMyConferenceCall.getOneNetCallUri(), ignoreNumberList),
                                Values.REQUEST_CODE_PICK_CONTACT_CALL_GO_TO_PRIVATE_CONFERENCE);
            } else {
                String shareTitle = activity.getString(R.string.my_calls_go_to_private);
                Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_POPUP, PriorityLevel.PRIORITY_LOW).dialogId("dialog_fragment_my_calls_conference_private")
                                .title(shareTitle).setDialogFitWidth(true);
                builder.setCancelAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        if (dialog != null) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "cancel action...");
                            DialogManager.dismissDialog("dialog_fragment_my_calls_conference_private");
                        }
                    }
                });
                GoToPrivateCallback callback = new MyCallsConferenceGoToPrivateAdapter.GoToPrivateCallback() {
                    @Override
                    public void goToPrivate(URI callURI) {
                        goToPrivateCall(callURI);
                    }
                };
                DialogManager.createDialog(
                                builder.build(),
                                new MyCallsConferenceGoToPrivateAdapter(getActivity(), mMyConferenceCall, callback, true),
                                new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    }
                                });
            }
        }
    }

    public void goToPrivateCall(final URI uri) {
        // Registers a placeholder call under the participant's URI, marked on hold, before
        // anything else, so detachCallFromConference can tell that the join was requested. Then
        // every ongoing call not on hold is held, and each hold that succeeds starts the detach.
        // When all calls are already on hold, no hold is requested and no detach starts.
        WmcCall call = new WmcCall();
        call.setOneNetCallUri(uri);
        call.setOnHold(true);
        CallsManager.getInstance().addPendingPrivateCall(uri, call);
        ConcurrentHashMap<URI, WmcCall> ongoingcCalls = CallsManager.getInstance().getOngoingCalls();
        for (URI key : ongoingcCalls.keySet()) {
            WmcCall callObject = ongoingcCalls.get(key);
            if (callObject != null && !callObject.isOnHold()) {
                if (callObject instanceof WmcConferenceCall) {
                    ReportManagerAPI.debug(TAG, "hold current ongoing conference call: " + callObject.getOneNetCallUri());
                    StateUtils.holdConferenceCall(callObject.getOneNetCallUri(), new ConferenceCallActionCallback() {
                        @Override
                        public void onConferenceCallAction(boolean success) {
                            ReportManagerAPI.debug(TAG, "on conference call hold action, success: " + success);
                            if (success) {
                                detachCallFromConference(uri);
                            }
                        }
                    });
                } else {
                    ReportManagerAPI.debug(TAG, "hold current ongoing call: " + callObject.getOneNetCallUri());
                    StateUtils.holdCall(new CallActionCallback() {
                        @Override
                        public void onCallAction(boolean success) {
                            ReportManagerAPI.debug(TAG, "on call hold action, success: " + success);
                            if (success) {
                                detachCallFromConference(uri);
                            }
                        }
                    }, callObject.getOneNetCallUri());
                }
            }
        }
    }

    private void detachCallFromConference(final URI uri) {
        // Asks CallAPI to join the participant as a separate voice call. If the placeholder is
        // still pending, success fills it with the new Call, adds it to the ongoing calls,
        // rebuilds the list and resumes it when it is held; failure drops the placeholder. With no
        // pending entry for the URI, the joined call is terminated.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CallAPI.joinActiveCall(new JoinActiveCallCallback() {
                        @Override
                        public void onJoinActiveCall(final boolean success, final Call call) {
                            if (getActivity() != null && mAdapter != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConcurrentHashMap<URI, WmcCall> pendingPrivateCalls = CallsManager.getInstance().getPendingPrivateCalls();
                                        if (pendingPrivateCalls.containsKey(uri)) {
                                            if (success) {
                                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update ongoing calls to match new private call");
                                                WmcCall wmcCall = pendingPrivateCalls.get(uri);
                                                wmcCall.updateCall(call);
                                                CallsManager.getInstance().addOngoingCall(wmcCall);
                                                MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
                                                mAdapter.setMyCalls(mOngoingCalls);
                                                mAdapter.notifyDataSetChanged();
                                                showEmptyStateLabel(mAdapter.isEmpty(), false, false);
                                                if (wmcCall.isOnHold()) {
                                                    ReportManagerAPI.debug(TAG, "private call is on hold, request resume private call");
                                                    resumeCall(wmcCall);
                                                }
                                            } else {
                                                pendingPrivateCalls.remove(uri);
                                            }
                                        } else {
                                            StateUtils.terminateCall(call.getPeer());
                                        }
                                    }
                                });
                            }
                        }
                    }, uri, CallType.CALLTYPE_VOICE);
                }
            });
        }
    }

    @Override
    public void resumeConferenceCall(final WmcConferenceCall mMyConferenceCall) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "resume conference call: " + mMyConferenceCall.getOneNetCallUri());
        StateUtils.unholdConferenceCall(mMyConferenceCall.getOneNetCallUri(), new ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(boolean success) {
                if (success) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "resumed conference call from URI: " + mMyConferenceCall.getOneNetCallUri());
                    mMyConferenceCall.setOnHold(false);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FAILED resumed conference call from URI: " + mMyConferenceCall.getOneNetCallUri());
                }
            }
        });
    }

    @Override
    public void holdConferenceCall(final WmcConferenceCall mMyConferenceCall) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "hold call: " + mMyConferenceCall.getOneNetCallUri());
        StateUtils.holdConferenceCall(mMyConferenceCall.getOneNetCallUri(), new ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(boolean success) {
                if (success) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "hold call from URI: " + mMyConferenceCall.getOneNetCallUri());
                    mMyConferenceCall.setOnHold(true);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FAILED hold call from URI: " + mMyConferenceCall.getOneNetCallUri());
                }
            }
        });
    }

    private DialogParams.Builder getBuild() {
        // Tablets get a high-priority list dialog that does not persist; phones get a bottom
        // sheet-style share dialog that fits the width. Both use the same dialog id.
        DialogParams.Builder builder;
        if (ControlManager.getInstance().isTablet()) {
            builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_HIGH).dialogId("dialog_fragment_my_calls_reply_with_message").persistent(false).title(
                            getString(R.string.call_reject_message));
        } else {
            builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_SHARE, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("dialog_fragment_my_calls_reply_with_message")
                            .setDialogOnBotton(true).title(getString(R.string.call_reject_message)).setDialogFitWidth(true);
        }
        return builder;
    }

    private void replyWithMessage(String message, URI peer) {
        // Each of the three guards logs and sends nothing. Otherwise the text goes to the peer
        // over XMS, a toast confirms it, and the call is ended and its row removed.
        if (mChatController == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "NULL chat controller, impossible to send message...");
        } else if (peer == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "NULL peer, impossible to send message...");
        } else if (TextUtils.isEmpty(message)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "NULL or empy message, impossible to send message...");
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start reply with message: " + message + " peer: " + peer);
            // The lookup result only feeds the log line below; the message is sent whatever it
            // returns.
            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(peer, false, new ISpecificCapabilitiesListener() {
                @Override
                public void onCapabilitiesUpdate(Capabilities capabilities) {
                }
            });
            if (capabilities != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "hasIM ? " + capabilities.hasIm());
            }
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update chat URI: " + peer);
            mChatController.setURI(peer);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "send text: " + message + " tech: " + Tech.TECH_XMS);
            mChatController.sendTextMessage(message, Tech.TECH_XMS);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Show send message toast");
            Toast.makeText(getActivity(), getString(R.string.calls_reply_message_toast), Toast.LENGTH_SHORT).show();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminate call from reply with message: " + peer);
            mCallsController.terminateCall(peer);
            removeMyCall(peer);
        }
    }

    @Override
    public void onConferenceCallUpdated(final ConferenceCallInfo groupChatInfo) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onConferenceCallUpdated");
        final Activity activity = getActivity();
        if (activity != null) {
            if (groupChatInfo.getState() == ConferenceCallState.CC_STATE_INVITING) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ConferenceCallState.CC_STATE_INVITING - " + groupChatInfo.getUri());
                CallsManager.getInstance().mergeCallsToConferenceCallsOnOngoingCalls(groupChatInfo);
                // The snapshot is taken before posting, so the rows match the map right after this
                // event's model change.
                final MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Merging changes which rows exist, so any drag in progress is reset
                        // before the rows are replaced.
                        resetDragging();
                        mListView.resetDragViews();
                        mAdapter.setMyCalls(mOngoingCalls);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            } else if (groupChatInfo.getState() == ConferenceCallState.CC_STATE_CONNECTED) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ConferenceCallState.CC_STATE_CONNECTED - " + groupChatInfo.getUri());
                CallsManager.getInstance().updateConferenceCalls(groupChatInfo, true);
                final MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetDragging();
                        mListView.resetDragViews();
                        mAdapter.setMyCalls(mOngoingCalls);
                        mAdapter.notifyDataSetChanged();
                        ConcurrentHashMap<URI, WmcCall> ongoingCalls = CallsManager.getInstance().getOngoingCalls();
                        if (ongoingCalls != null && ongoingCalls.get(groupChatInfo.getUri()) != null) {
                            WmcCall call = ongoingCalls.get(groupChatInfo.getUri());
                            if (call != null) {
                                WmcConferenceCall confCall = (WmcConferenceCall) call;
                                // The pending-unhold flag is cleared before the resume, so a later
                                // connected event does not resume the conference again.
                                if (confCall != null && confCall.isPendingUnhold()) {
                                    confCall.setPendingUnhold(false);
                                    resumeConferenceCall(confCall);
                                }
                            }
                        }
                    }
                });
            } else if (groupChatInfo.getState() == ConferenceCallState.CC_STATE_CLOSED) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ConferenceCallState.CC_STATE_CLOSED - " + groupChatInfo.getUri());
                CallsManager.getInstance().removeConferenceCall(groupChatInfo);
                final MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setMyCalls(mOngoingCalls);
                        mAdapter.notifyDataSetChanged();
                        showEmptyStateLabel(mAdapter.isEmpty(), false, false);
                    }
                });
            } else {
                CallsManager.getInstance().updateConferenceCalls(groupChatInfo, true);
            }
        }
    }

    @Override
    public void onEventConferenceCallParticipantUpdated(URI conferenceCallURI, ConferenceCallParticipant groupChatParticipant) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventConferenceCallParticipantUpdated");
        final Activity activity = getActivity();
        if (activity != null) {
            CallsManager.getInstance().updateConferenceCallsParticipant(conferenceCallURI, groupChatParticipant);
            final MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetDragging();
                    mListView.resetDragViews();
                    mAdapter.setMyCalls(mOngoingCalls);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onConferenceCallInfo(final ConferenceCallInfo groupChatInfo) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onConferenceCallInfo");
        CallsManager.getInstance().updateConferenceCalls(groupChatInfo, false);
        final MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.setMyCalls(mOngoingCalls);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * The ChatControllerCallback methods below have empty bodies; the chat controller is only used
     * here to send reply texts.
     */
    @Override
    public void addChatMessage(ChatMessage message) {

    }

    @Override
    public void updateChatMessage(ChatMessage message) {

    }

    @Override
    public void updateGroupChatMessage(GroupChatMessage gcMessage) {

    }

    @Override
    public void updateGroupChatInfo(GroupChatInfo groupChatInfo) {

    }

    @Override
    public void setupChat(URI uri) {

    }

    @Override
    public void setupGroupChat(GroupChatInfo gcInfo, boolean firstTime) {

    }

    @Override
    public void updateParticipant(GroupChatParticipant participant) {

    }

    @Override
    public void showTyping(URI uri) {

    }

    @Override
    public void hideTyping(URI uri) {

    }

    @Override
    public void onTextMessageSent(String message, SendMessageResults result) {

    }

    @Override
    public void updateDragingView(int position, boolean isDragging) {
        mIsDragging = isDragging;
        mDraggingPosistion = position;
        if (mIsDragging) {
            MyCallEntry entry = mAdapter.getMyCallEntry(position);
            if (entry != null && entry.getWmcCall() != null) {
                mDraggingCallInitialState = entry.getWmcCall().getState();
                mDraggingCallInitialMediaStatus = entry.getWmcCall().getAudioStatus();
            } else {
                mDraggingCallInitialState = null;
                mDraggingCallInitialMediaStatus = null;
            }
        } else {
            mDraggingCallInitialState = null;
            mDraggingCallInitialMediaStatus = null;
        }
        if (mAdapter != null) {
            mAdapter.updateDragingView(position, isDragging);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "null adapter...");
        }
    }

    @Override
    public boolean allowDragging(int position) {
        if (mAdapter != null) {
            return mAdapter.allowDragging(position);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "null adapter...");
            return false;
        }
    }

    @Override
    public boolean hasAction(int position) {
        if (mAdapter != null) {
            return mAdapter.hasAction(position);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "null adapter...");
            return false;
        }
    }

    @Override
    public void startAction(int fromPos, int toPos) {
        MyCallEntry fromEntry = mAdapter.getMyCallEntry(fromPos);
        MyCallEntry toEntry = mAdapter.getMyCallEntry(toPos);
        if (fromEntry == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL entry from dragging view...");
        } else {
            if (toEntry == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL entry to dragging view...");
                resetDragging();
                return;
            }
            mDraggingFromEntryActionCall = fromEntry.getWmcCall();
            mDraggingToEntryActionCall = toEntry.getWmcCall();

            if (mDraggingFromEntryActionCall.isConference() && mDraggingToEntryActionCall.isConference()) {
                // both calls are conferences, cancel the drag
                cancelDraggingActions();
                return;
            }

            mDraggingToCallInitialState = toEntry.getWmcCall().getState();
            mDraggingToCallInitialMediaStatus = toEntry.getWmcCall().getAudioStatus();

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start action from: " + fromPos + " uri: " + mDraggingFromEntryActionCall.getPeer() + " TO: " + toPos + " uri: "
                            + mDraggingToEntryActionCall.getPeer());

            if (!ControlManager.getInstance().isTablet()) {
                showActionDialog();
            } else {
                showTabletDialog();
            }
        }
    }

    private void showTabletDialog() {
        // Tablet drop dialog. Cancel clears the stored calls and the target state and resets the
        // list's drag views.
        FragmentActivity activity = mActivity;
        if (activity == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "showTabletDialog activity is null...");
        } else {
            String shareTitle = activity.getString(R.string.my_calls_action);
            Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_LIST, PriorityLevel.PRIORITY_LOW).dialogId("dialog_fragment_my_calls_action").persistent(false).title(shareTitle);
            builder.setCancelAction(new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    if (dialog != null) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "cancel action...");
                        resetDraggingActionURIs();
                        resetDraggingToStates();
                        dialog.dismiss();
                        mListView.resetDragViews();
                    }
                }
            });

            addDraggingActions(builder);
            DialogManager.createDialog(builder.build());
        }
    }

    private void showActionDialog() {
        // Phone drop dialog; cancel goes through resetDragging, which clears the same fields and
        // views as the tablet cancel.
        FragmentActivity activity = mActivity;
        if (activity == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "showActionDialog activity is null...");
        } else {
            String shareTitle = activity.getString(R.string.my_calls_action);
            Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_SHARE, PriorityLevel.PRIORITY_LOW).dialogId("dialog_fragment_my_calls_action").setDialogOnBotton(true).title(shareTitle)
                            .setDialogFitWidth(true);
            builder.setCancelAction(new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    if (dialog != null) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "cancel action...");
                        resetDragging();
                        dialog.dismiss();
                    }
                }
            });
            addDraggingActions(builder);
            DialogManager.createDialog(builder.build());
        }
    }

    private void addDraggingActions(Builder builder) {
        // Transfer is offered only when neither call is a conference; joining is always offered.
        // The transfer marks the dragged call as an assisted transfer to the target's username and
        // then holds it; the transfer itself is issued from onCallStateEvent the next time this
        // call reports STATE_CONNECTED with the pending flag set.
        if (mDraggingFromEntryActionCall.isConference() || mDraggingToEntryActionCall.isConference()) {
            // transfer is not offered when a conference call is involved
        } else {
            builder.addItem(mActivity.getString(R.string.my_calls_transfer_call), "", -1, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start transfer action...");
                    dialog.dismiss();
                    if (mDraggingToEntryActionCall != null && mDraggingFromEntryActionCall != null) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "transfer call from draggin to: " + mDraggingToEntryActionCall.getPeer() + " from: " + mDraggingFromEntryActionCall.getPeer());
                        CallsManager.getInstance().putTransferPendingNumberIsAssisted(mDraggingFromEntryActionCall.getPeer(), true);
                        CallsManager.getInstance().putTransferPendingNumber(mDraggingFromEntryActionCall.getPeer(), mDraggingToEntryActionCall.getPeer().getUsername());
                        mDraggingFromEntryActionCall.setIsTransferPending(true);
                        holdCall(mDraggingFromEntryActionCall);
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error, null call to drag...");
                    }
                }
            });
        }
        builder.addItem(mActivity.getString(R.string.my_calls_join_conference), "", -1, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start join conferece call...");
                dialog.dismiss();
                mergeCallsToConferenceAction();
            }
        });
    }

    private void resetDraggingActionURIs() {
        // Clearing the stored calls also turns off the drop-target check in
        // isStateChangedFromDragging and cancelCallDragging.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "reseting dragging actions URIs");
        mDraggingFromEntryActionCall = null;
        mDraggingToEntryActionCall = null;
    }

    private void resetDraggingToStates() {
        // Clears the drop target's captured state, which only has meaning while a drop dialog is
        // open.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "reseting dragging to call action state");
        mDraggingToCallInitialState = null;
        mDraggingToCallInitialMediaStatus = null;
    }

    private void mergeCallsToConferenceAction() {
        // A conference with more than one participant cannot take another call: the drag is
        // cancelled and a toast is shown. For example, a two-participant conference rejects the
        // merge while a one-participant one accepts it. Two conferences are cancelled, one
        // conference joins the other call's peer, and two plain calls start a new conference with
        // both peers as calls already in progress and no extra invitees.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "merge calls to conference call: " + mDraggingFromEntryActionCall.getPeer() + " + " + mDraggingToEntryActionCall.getPeer());

        if (mDraggingFromEntryActionCall.isConference()) {
            List<CallParticipant> callParticipants = mDraggingFromEntryActionCall.getCallParticipants();
            if (callParticipants != null && callParticipants.size() > 1) {
                // stop dragging because max participants of conference call was exceded
                ReportManagerAPI.debug(TAG, "impossible to start conference call, max participants exceded");
                cancelDraggingActions();
                Toast.makeText(getActivity(), getString(R.string.calls_conference_maximum_participants), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (mDraggingToEntryActionCall.isConference()) {
            List<CallParticipant> callParticipants = mDraggingToEntryActionCall.getCallParticipants();
            if (callParticipants != null && callParticipants.size() > 1) {
                // stop dragging because max participants of conference call was exceded
                ReportManagerAPI.debug(TAG, "impossible to start conference call, max participants exceded");
                cancelDraggingActions();
                Toast.makeText(getActivity(), getString(R.string.calls_conference_maximum_participants), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (mDraggingFromEntryActionCall.isConference() && mDraggingToEntryActionCall.isConference()) {
            // both calls are conferences, cancel the drag
            cancelDraggingActions();
        } else {
            if (mDraggingFromEntryActionCall.isConference() || mDraggingToEntryActionCall.isConference()) {
                // add to conference call
                // one of the peers is a conference call
                HashSet<URI> uriToAdd = new HashSet<>();
                URI conferenceCall;
                if (mDraggingFromEntryActionCall.isConference()) {
                    conferenceCall = mDraggingFromEntryActionCall.getOneNetCallUri();
                    uriToAdd.add(mDraggingToEntryActionCall.getPeer());
                } else {
                    conferenceCall = mDraggingToEntryActionCall.getOneNetCallUri();
                    uriToAdd.add(mDraggingFromEntryActionCall.getPeer());
                }
                addToConferenceFromMerge(conferenceCall, uriToAdd);
            } else {
                // merge calls to conference, both are not conference calls
                Set<URI> URIsNotInCall = new HashSet<>();
                Set<URI> URIsInCall = new HashSet<>();
                URIsInCall.add(mDraggingFromEntryActionCall.getPeer());
                URIsInCall.add(mDraggingToEntryActionCall.getPeer());
                CallsManager.getInstance().startConferenceCallFromMergeCalls(URIsNotInCall, URIsInCall);
            }
        }
    }

    @Override
    public void resetDragging() {
        resetDraggingActionURIs();
        resetDraggingToStates();
        mListView.resetDragViews();
    }

    private void cancelDraggingActions() {
        // Ends any drag action: dismisses the drop dialog, clears the stored calls and target
        // state, closes the transfer picker, and posts a call-ended toast through the view, so the
        // toast runs on the UI thread whichever thread called this.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "finish dragging dialogs...");
        DialogManager.dismissDialog("dialog_fragment_my_calls_action");
        resetDraggingToStates();
        resetDraggingActionURIs();
        closeTransferContactPicker();
        if (mView != null) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, getString(R.string.call_ended), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void closeTransferContactPicker() {
        // Sends the finish action through the local broadcast manager; any component registered
        // for this action receives it, and nothing here checks whether a picker is actually open.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start sending local brodcast to finish dragging activitys...");
        Intent intent = new Intent("local_brodcast_receiver_mycalls_finish_activity");
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * Loads the rows off the UI thread. onPreExecute shows the progress bar and hides the list;
     * onPostExecute fades the bar out, fades the list back in, and replaces the adapter rows.
     */
    public class LoadCallsAsyncTask extends AsyncTask<Void, Void, MyCallArrayList<MyCallEntry>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            }
            if (mListView != null) {
                mListView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected MyCallArrayList<MyCallEntry> doInBackground(Void... params) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start loading my calls");
            // Runs on a background thread; the entries are created here and only given to the
            // adapter in onPostExecute on the UI thread.
            MyCallArrayList<MyCallEntry> mOngoingCalls = getOngoingCalls();
            return mOngoingCalls;
        }

        @Override
        protected void onPostExecute(MyCallArrayList<MyCallEntry> result) {
            super.onPostExecute(result);
            if (mProgressBar != null) {
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                fadeOut.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mProgressBar.setVisibility(View.GONE);
                        if (mListView != null) {
                            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                            fadeIn.setAnimationListener(new AnimationListener() {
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
                            mListView.startAnimation(fadeIn);
                        }
                    }
                });
                mProgressBar.startAnimation(fadeOut);
            }
            // A missing result or adapter leaves the list as it was. An empty result fades the
            // empty label in with a delay; any rows hide it at once.
            if (result != null && mAdapter != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "loaded " + result.size() + " calls... ");
                mAdapter.setMyCalls(result);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "notifyDataSetChanged");
                mAdapter.notifyDataSetChanged();
                if (result.size() == 0) {
                    showEmptyStateLabel(true, true, true);
                } else {
                    showEmptyStateLabel(false, false, false);
                }
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL adapter or result...");
            }
        }
    }

    /**
     * With animate set, the label is made visible when the animation starts, so a fade-out can be
     * seen, and gets its final visibility when the animation ends; delay adds a 200 ms start
     * offset. Without animate, any running animation is cleared and the visibility is set at once.
     * For example, show=false and animate=true fades the label out and leaves it GONE.
     */
    private void showEmptyStateLabel(final boolean show, boolean animate, boolean delay) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "show empty state label: " + show + " animated: " + animate + " delay: " + delay);
        if (tvEmptyCalls != null) {
            Animation anim = null;
            if (animate) {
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
                anim.setAnimationListener(new AnimationListener() {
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
            if (animate) {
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

    private void createCallAnswerNotification(WmcCall call) {
        // A notification is created only when the notification manager allows a new ongoing-call
        // notification.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request create new answer call notification");
        if (CustomNotificationManager.getInstante().isAllowCreateNewOngoingCallNotification()) {
            CustomNotificationManager.getInstante().onNewCallEstablished(call);
        }
    }

    private void updateCallOngoingNotificationDuration() {
        // Called on the timer thread every second to refresh the ongoing-call notification's
        // duration.
        CustomNotificationManager.getInstante().onOngoingCallNotificationTimerUpdate();
    }

    private void stopCallOngoingNotification(WmcCall call) {
        // Stops the notification of one disconnected call; the no-argument overload below is used
        // when the remote side puts the call on hold.
        CustomNotificationManager.getInstante().stopOngoingCallNotification(call);
    }

    private void stopCallOngoingNotification() {
        CustomNotificationManager.getInstante().stopOngoingCallNotification();
    }
}
