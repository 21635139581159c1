/*
 * Builds and drives a floating notification panel with four parts, all inflated from one layout: a
 * compact ongoing-call bar, a compact chat bar, an incoming-call card, and an expanded panel made
 * of a top item and a list. CustomNotificationManager calls the ICallsNotificationEvent methods
 * here. Most of those methods queue their UI work with View.post so it runs on the UI thread.
 * Click handlers send their actions back to the manager singleton, which holds the shared state:
 * the active ongoing call, the notification list and the first expanded notification. Showing a
 * compact bar pushes mBottomAnimationView down by the bar height, and hiding it restores the
 * margin only when the other compact bar is gone. A java.util.Timer auto-hides the chat bar; it is
 * restarted per chat message and stopped on detach.
 */
package com.calmetra.wmc.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.Call.MediaStatus;
import com.dortatra.wcl.ConferenceCallInfo.ConferenceCallState;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcCall.Direction;
import com.calmetra.wmc.calls.entities.WmcConferenceCall;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.calls.ui.ICallsNotificationEvent;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.ChatNotification;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import pt.vodafone.ephoneonenet.R;

/**
 * Class for creating the floating view that will show any new notification like:<br>
 * <ul>
 * <li>Calls</li>
 * <li>Chat messages</li>
 * </ul>
 * There are 2 modes:<br>
 * <ul>
 * <li>Compact view -> will show smaller notification to present a simple notification status</li>
 * <li>Expanded view -> the full notification view</li>
 * </ul>
 * See class {@link CustomNotificationManager} for the functions that can be performed with this view.
 *
 */
public class NotificationView extends RelativeLayout implements ICallsNotificationEvent {

    private static final String TAG = "NotificationView";

    /**
     * Name, message and time labels of the compact ongoing-call bar. onNewCallEstablished and the
     * timer update write them, and both stopOngoingCallNotification variants blank them.
     */
    private TextView mNotificationCompactViewInfoName, mNotificationCompactViewInfoMessage, mNotificationCompactViewInfoTime;

    /**
     * The same three labels, found by the same ids but inside the compact chat bar.
     * onNewChatNotification writes them and stopChatNotification blanks them.
     */
    private TextView mNotificationCompactViewChatInfoName, mNotificationCompactViewChatInfoMessage, mNotificationCompactViewChatInfoTime;

    /**
     * Shows the caller name chosen in setupCallInfo: the first word of the title, the peer
     * username, or a cached contact's display name.
     */
    private TextView mNotificationIncommingCallViewFirstName;

    private LayoutInflater mInflater;

    /**
     * Root inflated from notification_view. Every other view field is found inside it, so if
     * inflation yields nothing all those fields stay null and the event methods only log.
     */
    private RelativeLayout mNotificationTop;

    /**
     * View outside this class that the compact bars push down by changing its top margin. It is
     * set through setBottomAnimationView and may be null, in which case the show and hide
     * animations only log.
     */
    private View mBottomAnimationView;

    private View mNotificationIncommingCallView;

    private View mNotificationCompactView;

    /**
     * Compact chat bar. Its visibility also decides whether the auto-hide timer is restarted on
     * attach, and whether hiding the call bar may reset the bottom margin.
     */
    private View mNotificationCompactViewChat;

    /**
     * Expanded panel. It slides by its own laid-out height, and it blocks compact chat
     * notifications while it is visible.
     */
    private View mNotificationExpandedView;

    private View mNotificationExpandedTopView;

    /**
     * Full list of notifications under the expanded top item. It is shown and hidden only through
     * show/hideFullExpandedNotificationList.
     */
    private ListView mNotificationExpandedListView;

    private ImageView mNotificationIncommingCallViewAvatar;

    private ImageView mNotificationExpandedTopAvatarView;

    private ImageView mNotificationExpandedTopFullExpandView;

    private Button mNotificationIncommingCallViewIgnore, mNotificationIncommingCallViewMyCalls, mNotificationIncommingCallViewAnswerCall;

    private ImageButton mNotificationExpandedTopDismissButtonView;

    private Button mNotificationExpandedTopGoButtonView;

    private TextView mNotificationExpandedTopMessageView;

    /**
     * Auto-hide timer for the compact chat bar. mTimer and mTimerTask are created together in
     * setupTimer and cleared together in stopTimer, so both are either set or null.
     */
    private Timer mTimer;

    private TimerTask mTimerTask;

    /**
     * Created once in setupNotificationExpandedView over the manager's list.
     * notifyNofiticationDataSetChanged later hands it the current list and refreshes it.
     */
    private CustomNotificationExpandedListAdapter adapter;

    /**
     * Constructor
     *
     * @param context the application context
     */
    public NotificationView(Context context) {
        super(context);

        // Each constructor ends here, so the child views and their click listeners are in place as
        // soon as the object exists, whether it is built in code or inflated from XML.
        setUIComponents(context);
    }

    /**
     * Constructor
     *
     * @param context the application context
     * @param attrs attribute set required when using this layout in a XML
     */
    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUIComponents(context);
    }

    /**
     * Constructor
     *
     * @param context the application context
     * @param attrs attribute set required when using this layout in a XML
     * @param defStyle style set required when using this layout in a XML
     */
    public NotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setUIComponents(context);
    }

    /**
     * Starts the chat auto-hide timer only when no timer exists; otherwise it logs an error and
     * keeps the running one. To restart the countdown, callers must run stopTimer first, as
     * onNewChatNotification does.
     */
    private void setupTimer() {
        if (mTimer == null && mTimerTask == null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup call duration timer...");
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer's own background thread. It only reads visibility here and
                    // hands the hide to the view's queue with post, so the view is changed on the
                    // UI thread.
                    if ((mNotificationCompactViewChat != null) && (mNotificationCompactViewChat.getVisibility() == View.VISIBLE)) {
                        mNotificationCompactViewChat.post(
                            new Runnable() {

                                @Override
                                public void run() {
                                    animateHideNotificationCompactViewChat(true);
                                }
                            });

                    }
                }
            };
            mTimer = new Timer();
            // The first run comes after 3500 ms and then repeats every 3500 ms. Example: a chat
            // bar shown at t=0 is hidden at t=3.5 s unless a new message restarts the timer. After
            // the hide, the visibility check fails and later ticks do nothing until stopTimer
            // cancels the timer.
            mTimer.schedule(mTimerTask, 3500, 3500);
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "timer already active!");
        }
    }

    /**
     * Cancelling ends the Timer's background thread. Both fields are nulled because a cancelled
     * java.util.Timer cannot be scheduled again, so the next setupTimer must build a fresh pair.
     */
    private void stopTimer() {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "stop call duration timer...");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mTimerTask = null;
        }
    }

    private void setUIComponents(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (null != mInflater) {
            // attachToRoot is false, so inflate returns the layout root itself instead of this
            // view. addView then makes it a child of this RelativeLayout.
            mNotificationTop = (RelativeLayout) mInflater.inflate(R.layout.notification_view, this, false);

            if (null != mNotificationTop) {

                addView(mNotificationTop);

                // Each setup step looks its views up inside mNotificationTop, so all of them
                // depend on the addView above. The expanded panel comes last because it also
                // creates the list adapter.
                setupNotificationCompactView();

                setupNotificationCompactViewChat();

                setupNotificationIncommingView();

                setupNotificationExpandedView();
            }
        }
    }

    private void setupNotificationExpandedView() {
        if (mNotificationTop != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setupNotificationExpandedView");
            // The top item and the list are searched inside this wrapper rather than in the whole
            // layout. setupNotificationExpandedTopView relies on mNotificationExpandedView being
            // assigned first.
            mNotificationExpandedView = mNotificationTop.findViewById(R.id.rl_notification_extended_compact_top_wrapper);
            if (mNotificationExpandedView != null) {
                setupNotificationExpandedTopView();
                mNotificationExpandedListView = (ListView) mNotificationExpandedView.findViewById(R.id.lv_notification_custom_list);
                if (mNotificationExpandedListView != null) {
                    // The adapter starts from the manager's current list. Later changes reach it
                    // only through notifyNofiticationDataSetChanged.
                    ArrayList<Object> notificationList = CustomNotificationManager.getInstante().getNotificationList();
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "notificationList size: " + notificationList.size());
                    adapter = new CustomNotificationExpandedListAdapter(notificationList, getContext());
                    mNotificationExpandedListView.setAdapter(adapter);
                }
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL top notification view...");
        }
    }

    /**
     * Finds the avatar, message, Go, expand and dismiss views of the expanded top item. Only
     * expand and dismiss get listeners here; the Go button is bound per notification in
     * setupExpandedNotificationData.
     */
    private void setupNotificationExpandedTopView() {
        if (mNotificationExpandedView != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setupNotificationExpandedTopView");
            mNotificationExpandedTopView = mNotificationExpandedView.findViewById(R.id.ll_notification_custom_list_item_top_wrapper);
            if (mNotificationExpandedTopView != null) {
                mNotificationExpandedTopAvatarView = (ImageView) mNotificationExpandedTopView
                                                                    .findViewById(R.id.iv_notification_list_avatar);
                mNotificationExpandedTopMessageView = (TextView) mNotificationExpandedTopView
                                                                     .findViewById(R.id.tv_notification_message_info);
                mNotificationExpandedTopGoButtonView = (Button) mNotificationExpandedTopView
                                                                    .findViewById(R.id.btn_notification_list_go);

                mNotificationExpandedTopFullExpandView = (ImageView) mNotificationExpandedTopView
                                                                         .findViewById(R.id.iv_notification_list_expand);

                mNotificationExpandedTopDismissButtonView = (ImageButton) mNotificationExpandedTopView
                                                                              .findViewById(R.id.btn_notification_list_dismiss);

                if (mNotificationExpandedTopFullExpandView != null) {
                    // Clicks are routed to the manager singleton rather than changing visibility
                    // here. The list itself is toggled only through
                    // show/hideFullExpandedNotificationList.
                    mNotificationExpandedTopFullExpandView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CustomNotificationManager.getInstante().toggleFullExpandNotificationList();
                        }
                    });
                }

                if (mNotificationExpandedTopDismissButtonView != null) {
                    mNotificationExpandedTopDismissButtonView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Dismiss goes through the manager as well. When the panel is visible
                            // this ends in animateHideExpandNotification, which may bring the
                            // compact call bar back.
                            CustomNotificationManager.getInstante().hideExpandedNotification();
                        }
                    });
                }
            }

        }
    }

    private void setupNotificationIncommingView() {
        if (mNotificationTop != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setupNotificationIncommingView");
            // Finds the incoming-call card and its avatar, name and three buttons. The buttons get
            // their listeners later in setupCallInfo, because each listener needs the current
            // call.
            mNotificationIncommingCallView = mNotificationTop
                                                 .findViewById(R.id.rl_notification_custom_incomming_call_wrapper);
            if (mNotificationIncommingCallView != null) {
                mNotificationIncommingCallViewAvatar = (ImageView) mNotificationIncommingCallView
                                                                       .findViewById(R.id.iv_notification_custom_call_avatar);
                mNotificationIncommingCallViewAnswerCall = (Button) mNotificationIncommingCallView
                                                                        .findViewById(R.id.btn_notification_custom_answer_call);
                mNotificationIncommingCallViewIgnore = (Button) mNotificationIncommingCallView
                                                                    .findViewById(R.id.btn_notification_custom_ignore_call);
                mNotificationIncommingCallViewMyCalls = (Button) mNotificationIncommingCallView
                                                                     .findViewById(R.id.btn_notification_custom_my_calls_call);

                mNotificationIncommingCallViewFirstName = (TextView) mNotificationIncommingCallView
                                                                         .findViewById(R.id.tv_notification_custom_first_name);
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL top notification view...");
        }
    }

    private void setupNotificationCompactView() {
        if (mNotificationTop != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup NotificationCompactView");
            mNotificationCompactView = mNotificationTop.findViewById(R.id.rl_notification_custom_compact_wrapper);
            if (mNotificationCompactView != null) {
                mNotificationCompactViewInfoName = (TextView) mNotificationCompactView
                                                                  .findViewById(R.id.tv_notification_custom_compact_info_name);
                mNotificationCompactViewInfoMessage = (TextView) mNotificationCompactView
                                                                     .findViewById(R.id.tv_notification_custom_compact_info_message);
                mNotificationCompactViewInfoTime = (TextView) mNotificationCompactView
                                                                  .findViewById(R.id.tv_notification_custom_compact_info_time);

                // Tapping the compact call bar asks the manager to expand the panel, which is the
                // same action the chat bar uses.
                mNotificationCompactView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CustomNotificationManager.getInstante().expandCompactNotification();
                    }
                });

            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL top notification view...");
        }
    }

    private void setupNotificationCompactViewChat() {
        if (mNotificationTop != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup NotificationCompactViewChat");
            mNotificationCompactViewChat = mNotificationTop
                                               .findViewById(R.id.rl_notification_extended_compact_chat_top_wrapper);
            if (mNotificationCompactViewChat != null) {
                mNotificationCompactViewChatInfoName = (TextView) mNotificationCompactViewChat
                                                                      .findViewById(R.id.tv_notification_custom_compact_info_name);
                mNotificationCompactViewChatInfoMessage = (TextView) mNotificationCompactViewChat
                                                                         .findViewById(R.id.tv_notification_custom_compact_info_message);
                mNotificationCompactViewChatInfoTime = (TextView) mNotificationCompactViewChat
                                                                      .findViewById(R.id.tv_notification_custom_compact_info_time);

                mNotificationCompactViewChat.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CustomNotificationManager.getInstante().expandCompactNotification();
                    }
                });
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL top notification view...");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow stopped the timer. If the view returns to a window while the chat
        // bar is still showing, the countdown starts again from 3500 ms.
        if (mNotificationCompactViewChat != null && mNotificationCompactViewChat.getVisibility() == View.VISIBLE) {
            setupTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here ends the Timer thread. Otherwise it would keep posting to a view that is
        // no longer in a window.
        stopTimer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onNewCallEstablished(final WmcCall call, final WmcCall mOngoingCall) {
        // Delegates with forceUpdate false, so a call equal to mOngoingCall is left as shown.
        onNewCallEstablished(call, mOngoingCall, false);
    }

    @Override
    public void onNewCallEstablished(final WmcCall call, final WmcCall mOngoingCall, final boolean forceUpdate) {

        // stop the timer that auto-hides the compact chat notification
        stopTimer();
        // A held call never opens or refreshes the bar. A null call or a missing bar is only
        // logged.
        if (mNotificationCompactView != null && call != null && !call.isOnHold()) {
            mNotificationCompactView.post(
                new Runnable() {

                    public void run() {
                        // mOngoingCall is the previously shown call passed in by the caller. When
                        // it equals the new call and forceUpdate is false, nothing is rewritten;
                        // forceUpdate true redraws the bar for the same call.
                        if (call.equals(mOngoingCall) && !forceUpdate) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Same call... not updating...");
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on new call established... showing compact notification view: "
                                + call.getPeer());
                            // The manager's active call is replaced before the labels are filled.
                            // The timer update and both stop methods then read this call.
                            CustomNotificationManager.getInstante().setActiveOngoingCall(call);

                            String name = ContactUtils.getContactName(call.getPeer());
                            String message = getContext().getString(R.string.notification_custom_active_call);
                            int time = call.getCallTime();
                            String durationToStringTime = Utils.durationToString(time);

                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoName: "
                                + mNotificationCompactViewInfoName);
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoMessage: "
                                + mNotificationCompactViewInfoMessage);
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoTime: "
                                + mNotificationCompactViewInfoTime);

                            mNotificationCompactViewInfoName.setText(name);
                            mNotificationCompactViewInfoMessage.setText(message);
                            mNotificationCompactViewInfoTime.setText(durationToStringTime);

                            // The slide-in runs only when the bar was hidden. A refresh of a
                            // visible bar changes only its text and does not push the bottom view
                            // again.
                            if (mNotificationCompactView.getVisibility() != View.VISIBLE) {
                                mNotificationCompactView.setVisibility(View.VISIBLE);
                                animateShowNotificationCompactView(mNotificationCompactView, false);
                            }
                        }
                    }
                });
        } else {
            ReportManagerAPI
                .log(LogLevel.LL_ERROR, TAG, "NULL objects... mNotificationCompactView: "
                    + mNotificationCompactView + " call: " + call);
        }
    }

    @Override
    public void onOngoingCallNotificationTimerUpdate() {

        // The active call is read on the calling thread and captured. The posted runnable works on
        // that snapshot even if the manager's call changes before it runs.
        final WmcCall mOngoingCall = CustomNotificationManager.getInstante().getActiveOngoingCall();

        // A hidden bar or no active call means no update, so ticks between calls do nothing.
        if (mNotificationCompactView != null && mOngoingCall != null &&
            mNotificationCompactView.getVisibility() == View.VISIBLE) {

            mNotificationCompactView.post(
                new Runnable() {

                    @Override
                    public void run() {

                        // only update the duration while the audio is active or none, or for a connected conference
                        if (mOngoingCall.getAudioStatus() == MediaStatus.MEDIASTATUS_ACTIVE ||
                            mOngoingCall.getAudioStatus() == MediaStatus.MEDIASTATUS_NONE) {

                            int time = mOngoingCall.getCallTime();
                            String durationToStringTime = Utils.durationToString(time);

                            mNotificationCompactViewInfoTime.setText(durationToStringTime);
                        } else {
                            // Example: a two-party call whose audio is neither active nor none
                            // keeps its last shown time. A WmcConferenceCall in CC_STATE_CONNECTED
                            // keeps counting whatever its audio status.
                            if ((mOngoingCall instanceof WmcConferenceCall) &&
                                (((WmcConferenceCall) mOngoingCall).getConferenceState() ==
                                 ConferenceCallState.CC_STATE_CONNECTED)) {
                                int time = mOngoingCall.getCallTime();
                                String durationToStringTime = Utils.durationToString(time);

                                mNotificationCompactViewInfoTime.setText(durationToStringTime);
                            }

                        }
                    }
                });
        }
    }

    @Override
    public void stopOngoingCallNotification(final WmcCall call) {
        final WmcCall mOngoingCall = CustomNotificationManager.getInstante().getActiveOngoingCall();
        // Only the call the manager reports as active can close the bar. A stop for another call,
        // or while the bar is hidden, is logged at info level and ignored.
        if (mNotificationCompactView != null && mNotificationCompactView.getVisibility() == View.VISIBLE
            && mOngoingCall != null && call != null && mOngoingCall.equals(call)) {
            mNotificationCompactView.post(
                new Runnable() {

                    public void run() {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "stopOngoingCallNotification wmccall... remove notification: "
                            + mOngoingCall.getPeer());
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoName: "
                            + mNotificationCompactViewInfoName);
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoMessage: "
                            + mNotificationCompactViewInfoMessage);
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoTime: "
                            + mNotificationCompactViewInfoTime);

                        mNotificationCompactViewInfoName.setText("");
                        mNotificationCompactViewInfoMessage.setText("");
                        mNotificationCompactViewInfoTime.setText("");

                        // Visibility is checked again inside the runnable because an earlier
                        // posted hide may have run between the check above and now.
                        if (mNotificationCompactView.getVisibility() == View.VISIBLE) {
                            animateHideNotificationCompactViewCall(false);
                        }
                    }
                });
        } else {
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "error... impossible to stop ongoing call notification: "
                + mNotificationCompactView + " mOngoingCall: " + mOngoingCall + " call: " + call);
        }
    }

    @Override
    public void stopOngoingCallNotification() {
        // Unlike the one-argument variant, this closes the bar whatever call is active, even when
        // the manager reports none. mOngoingCall is read here only for logging.
        final WmcCall mOngoingCall = CustomNotificationManager.getInstante().getActiveOngoingCall();

        if (mNotificationCompactView != null && mNotificationCompactView.getVisibility() == View.VISIBLE) {
            mNotificationCompactView.post(
                new Runnable() {

                    public void run() {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "stopOngoingCallNotification... mOngoingCall: "
                            + mOngoingCall);
                        if (null != mOngoingCall) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                                "stopOngoingCallNotification... remove notification: " + mOngoingCall.getPeer());
                        }

                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoName: "
                            + mNotificationCompactViewInfoName);
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoMessage: "
                            + mNotificationCompactViewInfoMessage);
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoTime: "
                            + mNotificationCompactViewInfoTime);

                        mNotificationCompactViewInfoName.setText("");
                        mNotificationCompactViewInfoMessage.setText("");
                        mNotificationCompactViewInfoTime.setText("");

                        if (mNotificationCompactView.getVisibility() == View.VISIBLE) {
                            animateHideNotificationCompactViewCall(false);
                        }
                    }
                });
        } else {
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "error... impossible to stop ongoing call notification: "
                + mNotificationCompactView);
        }
    }

    @Override
    public void onNewChatNotification(final int contactHasCode, final BaseNotification notification, final Date timeStamp) {
        // Each new chat message restarts the 3500 ms auto-hide countdown; stopTimer clears the old
        // pair so setupTimer does not refuse. The restart happens even when the bar is not shown
        // below.
        stopTimer();
        setupTimer();
        // While the expanded panel is visible, a chat message does not appear in the compact bar;
        // only the timer is restarted.
        if (mNotificationCompactViewChat != null && mNotificationExpandedView != null &&
            mNotificationExpandedView.getVisibility() != View.VISIBLE) {
            mNotificationCompactViewChat.post(
                new Runnable() {

                    public void run() {
                        if (notification != null) {
                            String title = notification.getTitle();
                            String text = notification.getText();

                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onNewNotification... title: " + title + " text: " + text
                                + " timestamp: " + timeStamp);

                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewChatInfoName: "
                                + mNotificationCompactViewChatInfoName);
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewChatInfoMessage: "
                                + mNotificationCompactViewChatInfoMessage);
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewChatInfoTime: "
                                + mNotificationCompactViewChatInfoTime);

                            mNotificationCompactViewChatInfoName.setText(title);
                            mNotificationCompactViewChatInfoMessage.setText(text);
                            // A null timestamp blanks the time label so the previous message's
                            // time is not left behind.
                            if (timeStamp != null) {
                                mNotificationCompactViewChatInfoTime.setText(Utils.getFormatedTime(timeStamp));
                            } else {
                                mNotificationCompactViewChatInfoTime.setText("");
                            }

                            // As with the call bar, only a hidden chat bar slides in and pushes
                            // the bottom view. A visible one just gets the new title, text and
                            // time.
                            if (mNotificationCompactViewChat.getVisibility() != View.VISIBLE) {
                                mNotificationCompactViewChat.setVisibility(View.VISIBLE);
                                animateShowNotificationCompactView(mNotificationCompactViewChat, false);
                            }
                        }
                    }
                });
        } else {
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "error... impossible to create new chat notification: "
                + mNotificationCompactView);
        }
    }

    @Override
    public void stopChatNotification(final int contactHasCode) {
        // The runnable is queued even when the bar is hidden. It then only blanks the labels and
        // leaves the timer running.
        if (mNotificationCompactViewChat != null) {
            mNotificationCompactViewChat.post(
                new Runnable() {

                    public void run() {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoName: "
                            + mNotificationCompactViewChatInfoName);
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoMessage: "
                            + mNotificationCompactViewChatInfoMessage);
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mNotificationCompactViewInfoTime: "
                            + mNotificationCompactViewChatInfoTime);

                        mNotificationCompactViewChatInfoName.setText("");
                        mNotificationCompactViewChatInfoMessage.setText("");
                        mNotificationCompactViewChatInfoTime.setText("");

                        if (mNotificationCompactViewChat.getVisibility() == View.VISIBLE) {
                            // The timer is stopped before the hide so a tick cannot queue a second
                            // hide of the same bar.
                            stopTimer();
                            animateHideNotificationCompactViewChat(true);
                        }

                    }
                });
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error... impossible to stop ongoing chat notification: "
                + mNotificationCompactViewChat);
        }
    }

    @Override
    public void onNewIncommingCall(final BaseNotification notification, final WmcCall call) {
        if (mNotificationIncommingCallView != null) {
            mNotificationIncommingCallView.post(
                new Runnable() {

                    @Override
                    public void run() {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on new incomming call, notification visibility: "
                            + mNotificationIncommingCallView.getVisibility());

                        // If a card is already on screen, it slides out first and the new caller's
                        // data is set only in onAnimationEnd. The old caller stays visible during
                        // the 500 ms hide.
                        if (mNotificationIncommingCallView.getVisibility() == View.VISIBLE) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                                "view is visible... hiding view to show later...");

                            animateHideNewIncommingCallNotification(new AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                    // The card is made GONE, refilled, then made VISIBLE again.
                                    // The show animation started next replaces the hide animation,
                                    // whose fill-after state would otherwise keep the card at
                                    // -height.
                                    mNotificationIncommingCallView.setVisibility(View.GONE);
                                    setupCallInfo(notification, call);
                                    mNotificationIncommingCallView.setVisibility(View.VISIBLE);

                                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                                        "notification hidden... start showing...");
                                    animateShowNewIncommingCallNotification();

                                }
                            });
                        } else {
                            setupCallInfo(notification, call);

                            mNotificationIncommingCallView.setVisibility(View.VISIBLE);
                            animateShowNewIncommingCallNotification();
                        }
                    }
                });
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL mNotificationIncommingCallView");
        }
    }

    /**
     * Fills the incoming-call card and rebinds its three buttons for this call. A null
     * notification returns early and leaves the card text and the old listeners as they were.
     */
    private void setupCallInfo(BaseNotification notification, final WmcCall call) {

        if (notification == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error, null notification...");
            return;
        }

        // Example: title "A B" has its first space at index 1, so firstName is "A". A title with a
        // space only at index 0, or none, is used whole. An empty title falls back to the peer
        // username, or "" when there is no call or peer.
        String firstName = "";
        if (!TextUtils.isEmpty(notification.getTitle())) {
            if (notification.getTitle().indexOf(" ") > 0) {
                firstName = notification.getTitle().substring(0, notification.getTitle().indexOf(" "));
            } else {
                firstName = notification.getTitle();
            }
        } else {
            if (call != null && call.getPeer() != null) {
                firstName = call.getPeer().getUsername();
            }
        }

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "get contact for number: " + notification.getNumber());
        // A cached contact found by notification.getText() replaces the first name with its full
        // display name.
        Contact contact = ContactUtils.getCachedContact(notification.getText());
        if (contact != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "contact retrived with success...");
            firstName = contact.getDisplayName();
        } else {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "could not find contact...");
        }

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "firstName: " + firstName);

        if (mNotificationIncommingCallViewAvatar != null) {
            // Uses the notification's big icon when it has one. Otherwise it uses the drawable
            // resolved from the theme attribute drawableDefaultContactAvatar.
            Bitmap bigIcon = notification.getBigIcon();
            if (bigIcon != null) {
                mNotificationIncommingCallViewAvatar.setImageBitmap(bigIcon);
            } else {
                mNotificationIncommingCallViewAvatar.setImageResource(AbstractFragActivity
                                                                          .getAttributeId(R.attr.drawableDefaultContactAvatar));
            }
        }

        if (mNotificationIncommingCallViewFirstName != null) {
            mNotificationIncommingCallViewFirstName.setText(firstName);
        }

        if (mNotificationIncommingCallViewMyCalls != null) {
            // Listeners are set again on every call. Each click handler therefore captures the
            // call passed in this time, not one from an earlier incoming call.
            mNotificationIncommingCallViewMyCalls.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "go to mycalls screen...");
                    getContext().startActivity(IntentCreator.Calls.goToMyCalls(getContext()));
                }
            });
        }

        if (mNotificationIncommingCallViewIgnore != null) {
            mNotificationIncommingCallViewIgnore.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "ignore incomming call...");

                    CustomNotificationManager.getInstante().stopIncommingCallNotification();
                }
            });
        }

        if (mNotificationIncommingCallViewAnswerCall != null) {
            mNotificationIncommingCallViewAnswerCall.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "answer new incomming call...");

                    // Steps in order: answer the call, close this card, allow the next
                    // ongoing-call notification and point it at this peer, then open My Calls. The
                    // URI is set before the ongoing call can be reported to the manager.
                    CallUtils.StateUtils.answerCall(call.getPeer(), call.getCallType(), Direction.INCOMING);

                    CustomNotificationManager.getInstante().stopIncommingCallNotification();

                    CustomNotificationManager.getInstante().setAllowCreateNewOngoingCallNotification(true);
                    CustomNotificationManager.getInstante().setNextOngoingCallNotificationURI(call.getPeer());

                    getContext().startActivity(IntentCreator.Calls.goToMyCalls(getContext()));
                }
            });
        }
    }

    @Override
    public void stopNewIncommingCall() {
        if (mNotificationIncommingCallView != null) {
            mNotificationIncommingCallView.post(
                new Runnable() {

                    @Override
                    public void run() {
                        // Only a visible card slides out. A stop that arrives for a hidden card is
                        // logged and nothing else changes.
                        if (mNotificationIncommingCallView.getVisibility() == View.VISIBLE) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "stop new incomming call...");
                            animateHideNewIncommingCallNotification();
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "view not visible not hiding...");
                        }
                    }
                });
        } else {
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG,
                "NULL mNotificationIncommingCallView stoping new incomming notification call");
        }
    }

    @Override
    public void setBottomAnimationView(View bottomAnimationView) {
        // Stored only. The compact bar animations read it at the end of each show or hide to
        // change its top margin.
        mBottomAnimationView = bottomAnimationView;
    }

    @Override
    public void expandCompactNotification() {
        if (mNotificationExpandedView != null) {
            mNotificationExpandedView.post(
                new Runnable() {

                    @Override
                    public void run() {
                        // The panel expands only when it is not already visible, so repeated taps
                        // do not replay the slide-in.
                        if (mNotificationExpandedView.getVisibility() != View.VISIBLE) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "expand view...");
                            // Data is filled before the panel becomes VISIBLE, so it slides in
                            // already showing the first notification.
                            setupExpandedNotificationData();
                            mNotificationExpandedView.setVisibility(View.VISIBLE);
                            animateShowExpandNotification();
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "view not visible not expanding...");
                        }
                    }
                });
        } else {
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "NULL expandCompactNotification expanding view");
        }

    }

    /**
     * Fills the expanded top item from the manager's first notification. The text and the Go
     * action depend on whether that object is a WmcCall or a ChatNotification.
     */
    private void setupExpandedNotificationData() {

        Object o = CustomNotificationManager.getInstante().getFirstExpandedNotification();
        ArrayList<Object> notList = CustomNotificationManager.getInstante().getNotificationList();
        // For an object of any other type, message and action stay null. The top text and the Go
        // listener then keep their previous content.
        SpannableStringBuilder message = null;
        IAction action = null;
        Contact contact = null;
        if (o != null) {
            if (o instanceof WmcCall) {
                URI contactURI = ((WmcCall) o).getPeer();
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "load contact for uri: " + contactURI);
                // The contact is looked up by the peer's username. A miss falls back to showing
                // that username.
                contact = ContactUtils.getCachedContact(contactURI.getUsername());

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup go to mycalls action...");
                action = new IAction() {

                    @Override
                    public void performAction(View view) {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "go to mycalls screen...");
                        getContext().startActivity(IntentCreator.Calls.goToMyCalls(getContext()));
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                };

                if (null != contact) {
                    // Example: contact "D" gives "D" in bold, a space and the active-call string,
                    // then a space and the call's formatted timestamp in green. Spans use flag 0,
                    // and each span covers its whole piece.
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    SpannableString displayName = new SpannableString(contact.getDisplayName());
                    // Make name bold
                    displayName.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, displayName.length(), 0);

                    builder.append(displayName);

                    builder.append(" " + getContext().getString(R.string.notification_custom_active_call));

                    SpannableString time = new SpannableString(" " +
                                                                   Utils.getFormatedTime(((WmcCall) o).getCall()
                                                                                             .getTimestamp()));

                    time.setSpan(new ForegroundColorSpan(Color.GREEN), 0, time.length(), 0);
                    builder.append(time);

                    message = builder;
                } else {
                    // Without a cached contact, the peer username takes the bold slot, in the same
                    // layout as the contact case.
                    String firstName = ((WmcCall) o).getPeer().getUsername();

                    SpannableStringBuilder builder = new SpannableStringBuilder();

                    SpannableString displayName = new SpannableString(firstName);

                    displayName.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, displayName.length(), 0);

                    builder.append(displayName);

                    builder.append(" " + getContext().getString(R.string.notification_custom_active_call));

                    SpannableString time = new SpannableString(" " +
                                                                   Utils.getFormatedTime(((WmcCall) o).getCall()
                                                                                             .getTimestamp()));

                    time.setSpan(new ForegroundColorSpan(Color.GREEN), 0, time.length(), 0);
                    builder.append(time);

                    message = builder;
                }
            } else if (o instanceof ChatNotification) {

                // The text is only used in the log here; the contact lookup and the chat action
                // both use the peer.
                String number = ((ChatNotification) o).getText();

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "load contact for number: " + number);
                contact = ContactUtils.getCachedContact(((ChatNotification) o).getPeer().getUsername());

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup start chat action to uri: "
                    + ((ChatNotification) o).getPeer().getUsername());

                // Go opens a chat with the notification's peer. The object is re-cast inside the
                // listener because o is effectively final and captured.
                action = new IAction() {

                    @Override
                    public void performAction(View view) {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                            "open chat to: " + ((ChatNotification) o).getPeer());
                        getContext().startActivity(IntentCreator.Chat.openChat(getContext(), ((ChatNotification) o)
                                                                                                   .getPeer(), false, false));
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                };

                long timeStamp = ((ChatNotification) o).getTimeStamp();

                // Example: message-from string, then bold "<D>", then a quote mark, the chat text,
                // a closing quote mark, a space and the time formatted from the epoch millis.
                // Without a contact, the peer username goes between the angle brackets.
                if (contact != null) {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(getContext().getString(R.string.notification_custom_message_from));
                    SpannableString displayName = new SpannableString("<" + contact.getDisplayName() + ">");
                    // Make name bold
                    displayName.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, displayName.length(), 0);

                    builder.append(displayName);
                    builder.append("\"" + ((ChatNotification) o).getText() + "\" " + Utils.getFormatedTime(new Date(
                        timeStamp)));

                    message = builder;
                } else {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(getContext().getString(R.string.notification_custom_message_from));
                    SpannableString displayName = new SpannableString("<" + ((ChatNotification) o).getPeer().getUsername() +
                                                                   ">");
                    // Make name bold
                    displayName.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, displayName.length(), 0);

                    builder.append(displayName);

                    builder.append("\"" + ((ChatNotification) o).getText() + "\" " + Utils.getFormatedTime(new Date(
                        timeStamp)));

                    message = builder;
                }
            }

            if (contact != null) {
                // Loading a contact photo needs an Activity. With a contact but a non-Activity
                // context, the avatar keeps whatever image it had.
                if (getContext() instanceof Activity && mNotificationExpandedTopAvatarView != null) {
                    ContactUtils.loadContactPhoto((Activity) getContext(), contact.getId(),
                        mNotificationExpandedTopAvatarView);
                }
            } else {
                if (mNotificationExpandedTopAvatarView != null) {
                    mNotificationExpandedTopAvatarView.setImageResource(AbstractFragActivity
                                                                            .getAttributeId(R.attr.drawableDefaultContactAvatar));
                }
            }

            if (mNotificationExpandedTopMessageView != null && message != null) {
                mNotificationExpandedTopMessageView.setText(message);
            }

            if (mNotificationExpandedTopGoButtonView != null && action != null) {

                // Copied to a final local so the anonymous click listener can capture the action
                // built above.
                final IAction goAction = action;

                mNotificationExpandedTopGoButtonView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        goAction.performAction(v);
                    }
                });

            }

            if (mNotificationExpandedTopFullExpandView != null) {
                // INVISIBLE rather than GONE keeps the icon's space in the top item, so the layout
                // does not shift as the list empties or fills.
                if (notList.isEmpty()) {
                    mNotificationExpandedTopFullExpandView.setVisibility(View.INVISIBLE);
                } else {
                    mNotificationExpandedTopFullExpandView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // With no first notification, a visible panel slides away. A hidden panel is left as
            // it is.
            if (mNotificationExpandedView.getVisibility() == View.VISIBLE) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "error... null notification... hiding view...");
                animateHideExpandNotification();
            }
        }
    }

    ////////////////////////////////////////////////////////
    // Animations
    ////////////////////////////////////////////////////////

    /**
     * Animates the view entry
     * 
     * @param view
     *            view to be animated
     * @param overView
     *            defines if the view flows over the screen or is pushing the content below it
     */
    private synchronized void animateShowNotificationCompactView(final View view, final boolean overView) {

        // The dimension is truncated to whole pixels. For example, 56.5 px becomes 56, and the bar
        // starts 56 px above its place.
        final int height = (int) getResources().getDimension(R.dimen.notification_custom_compact_height);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -height, 0);
        // Zero duration makes the slide an immediate jump. The listener still runs, so the margin
        // change happens right after the view appears.
        translateAnimation.setDuration(0);
        translateAnimation.setFillAfter(true);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mBottomAnimationView == null) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "null bottom view, impossible to animate...");
                } else {

                    // overView false pushes the bottom view down by the bar height. True would
                    // leave it in place so the bar overlaps the content. Every caller here passes
                    // false.
                    if (!overView) {
                        Utils.setTopMargin(mBottomAnimationView, height);
                    }
                }
            }
        });

        view.startAnimation(translateAnimation);
    }

    private synchronized void animateHideNotificationCompactViewCall(final boolean overView) {

        final int height = (int) getResources().getDimension(R.dimen.notification_custom_compact_height);
        // Moves from 0 to -height, so fill-after leaves the bar just above its slot until
        // clearAnimation.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -height);
        translateAnimation.setDuration(0);
        translateAnimation.setFillAfter(true);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The bottom margin goes back to 0 only if the chat bar is also hidden. A visible
                // chat bar still needs that space.
                if (!(mNotificationCompactViewChat.getVisibility() == View.VISIBLE)) {
                    if (mBottomAnimationView != null) {
                        Utils.setTopMargin(mBottomAnimationView, 0);
                    } else {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                            "null bottom view, impossible to animate...");
                    }
                } else {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "ongoing chat notification active...");
                }

                // The bar is set GONE first, then clearAnimation drops the fill-after offset. The
                // next show then starts from a plain position instead of -height.
                mNotificationCompactView.setVisibility(View.GONE);
                mNotificationCompactView.clearAnimation();
            }
        });

        mNotificationCompactView.startAnimation(translateAnimation);
    }

    private synchronized void animateHideNotificationCompactViewChat(final boolean overView) {

        final int height = (int) getResources().getDimension(R.dimen.notification_custom_compact_height);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -height);
        translateAnimation.setDuration(0);
        translateAnimation.setFillAfter(true);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Mirror of the call bar case: the margin is reset only when the compact call bar
                // is not visible.
                if (!(mNotificationCompactView.getVisibility() == View.VISIBLE)) {
                    if (mBottomAnimationView != null) {
                        Utils.setTopMargin(mBottomAnimationView, 0);
                    } else {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                            "null bottom view, impossible to animate...");
                    }
                } else {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "ongoing call active...");
                }

                mNotificationCompactViewChat.setVisibility(View.GONE);
                mNotificationCompactViewChat.clearAnimation();
            }
        });

        mNotificationCompactViewChat.startAnimation(translateAnimation);
    }

    private synchronized void animateShowNewIncommingCallNotification() {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "start animating new incomming call notification...");

        int height = (int) getResources().getDimension(R.dimen.notification_custom_incomming_call_wrapper_height);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -height, 0);
        // Unlike the compact bars, the incoming card slides over 500 ms. Fill-after holds it at
        // offset 0 after the slide.
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "animation to show new incomming call notification finished...");
            }
        });

        mNotificationIncommingCallView.startAnimation(translateAnimation);
    }

    private synchronized void animateHideNewIncommingCallNotification() {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "start hiding animation to stop new incomming call...");

        int height = (int) getResources().getDimension(R.dimen.notification_custom_incomming_call_wrapper_height);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -height);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "hiding animation to stop new incomming call finished... hiding view");
                // The card becomes GONE and its -height fill-after offset is cleared, so the next
                // slide-in starts clean.
                mNotificationIncommingCallView.setVisibility(View.GONE);
                mNotificationIncommingCallView.clearAnimation();
            }
        });

        mNotificationIncommingCallView.startAnimation(translateAnimation);
    }

    /**
     * The caller's listener replaces the default end handling. The caller must set visibility
     * itself and start the next animation, as onNewIncommingCall does.
     */
    private synchronized void animateHideNewIncommingCallNotification(final AnimationListener listener) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hiding new incomming call notification...");

        int height = (int) getResources().getDimension(R.dimen.notification_custom_incomming_call_wrapper_height);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -height);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);

        translateAnimation.setAnimationListener(listener);

        mNotificationIncommingCallView.startAnimation(translateAnimation);
    }

    private void animateShowExpandNotification() {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "start animating new expand notification...");

        // getHeight reads the last layout pass, so the slide distance follows the panel's current
        // laid-out height rather than a fixed dimension.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -mNotificationExpandedView.getHeight(), 0);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "animation expand notification finished...");
            }
        });

        mNotificationExpandedView.startAnimation(translateAnimation);
    }

    private void animateHideExpandNotification() {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "start animating hide new expand notification...");

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -mNotificationExpandedView.getHeight());
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "animation hide expand notification finished...");
                // The panel becomes GONE and its fill-after offset is dropped, so a later expand
                // starts from its normal position.
                mNotificationExpandedView.setVisibility(View.GONE);
                mNotificationExpandedView.clearAnimation();

                // With an active call, the manager is pointed at its peer and told to re-establish
                // it with forceUpdate true. The compact call bar then reappears for the same call
                // that the equality check would otherwise skip.
                if (CustomNotificationManager.getInstante().getActiveOngoingCall() != null) {
                    CustomNotificationManager.getInstante().setNextOngoingCallNotificationURI(CustomNotificationManager.getInstante().getActiveOngoingCall().getPeer());
                    CustomNotificationManager.getInstante().onNewCallEstablished(
                            CustomNotificationManager.getInstante().getActiveOngoingCall(), true);
                }
            }
        });

        mNotificationExpandedView.startAnimation(translateAnimation);
    }

    @Override
    public void hideFullExpandedNotificationList() {
        if (mNotificationExpandedListView != null) {
            mNotificationExpandedListView.post(
                new Runnable() {

                    @Override
                    public void run() {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hideFullExpandedNotificationList set to gone");
                        mNotificationExpandedListView.setVisibility(View.GONE);
                        // The animation is cleared too, so no leftover transform applies when the
                        // list is shown again.
                        mNotificationExpandedListView.clearAnimation();
                    }
                });

        }
    }

    @Override
    public void showFullExpandedNotificationList() {
        if (mNotificationExpandedListView != null) {
            mNotificationExpandedListView.post(
                new Runnable() {

                    @Override
                    public void run() {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "showFullExpandedNotificationList set to visible");
                        // Only visibility changes. The list contents come from the adapter, which
                        // notifyNofiticationDataSetChanged refreshes.
                        mNotificationExpandedListView.setVisibility(View.VISIBLE);
                    }
                });
        }
    }

    @Override
    public void notifyNofiticationDataSetChanged() {
        if (mNotificationExpandedListView != null && adapter != null) {
            mNotificationExpandedListView.post(
                new Runnable() {

                    @Override
                    public void run() {
                        ArrayList<Object> notificationList = CustomNotificationManager.getInstante()
                                                                                 .getNotificationList();
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "update notification list size: "
                            + notificationList.size());

                        if (notificationList != null) {
                            // The expand icon is hidden while the list is empty and shown
                            // otherwise, matching the rule in setupExpandedNotificationData.
                            if (mNotificationExpandedTopFullExpandView != null) {
                                if (notificationList.isEmpty()) {
                                    mNotificationExpandedTopFullExpandView
                                            .setVisibility(View.INVISIBLE);
                                } else {
                                    mNotificationExpandedTopFullExpandView
                                            .setVisibility(View.VISIBLE);
                                }
                            }

                            // The top item is refreshed before the adapter. When the manager has
                            // no first notification, this slides a visible panel away.
                            setupExpandedNotificationData();

                            // The adapter is given the manager's current list and then notified,
                            // so the ListView redraws its rows on the UI thread.
                            adapter.setNotifications(notificationList);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
        }
    }

    @Override
    public void hideExpandedNotification() {
        if (mNotificationExpandedView != null) {
            mNotificationExpandedView.post(
                new Runnable() {

                    @Override
                    public void run() {
                        // A hidden panel is left alone. A visible one goes through the animated
                        // hide, whose end may restore the compact call bar.
                        if (mNotificationExpandedView.getVisibility() == View.VISIBLE) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hideExpandedNotification set to gone");
                            animateHideExpandNotification();
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "expand notification not visible...");
                        }
                    }
                });
        }
    }
}
