/*
 * Builds and refreshes the list row for a call in progress, reusing a recycled row through the
 * ViewHolderOngoingCall stored as its tag. getView rejects a null call, then setupOngoingCall
 * inflates or reuses the layout, fills contact details, wires every action button, sets the timer
 * text and hands the time view to the adapter. Click handlers either pass the call to the
 * inherited mView action callback or change audio state, and the mute and speaker icons show that
 * state through their selected flag. On tablets the speaker button switches this call's speaker
 * volume between MAX_SPEAKER_VOLUME and MIN_SPEAKER_VOLUME instead of toggling the speakerphone.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallUtils.AudioUtils;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

/**
 * My Call entry used for a call in an ongoing state.
 */
public class MyCallOngoingEntry extends MyCallEntry {

    private static final String TAG = "MyCallOngoingEntry";

    /**
     * Max speaker volume.
     */
    public static final int MAX_SPEAKER_VOLUME = 100;

    /**
     * Min speaker volume.
     */
    public static final int MIN_SPEAKER_VOLUME = 30;

    /**
     * Constructor.
     *
     * @param myCall   the myCall entity
     * @param context  the context
     * @param myCallUi the mycall UI view
     */
    public MyCallOngoingEntry(WmcCall myCall, Activity context, IMyCallEntryAction myCallUi) {
        super(myCall, context, myCallUi);
    }

    /**
     * Returns the filled row for this entry. A null call throws NullPointerException before
     * anything is built, so every later step can dereference mMyCall without checking it.
     */
    @Override
    public View getView(final int position, View v, final ViewGroup parent, final LayoutInflater inflater, final MyCallsAdapter adapter) {

        // If the current call is NULL throw a NULL pointer exception
        if (mMyCall == null) {
            throw new NullPointerException("MyCall in position: " + position + " may not be NULL");
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing Call with sate: " + mMyCall.getState());

        // The result must replace v, because a null v is inflated inside setupOngoingCall and only
        // the returned view holds the new row.
        v = setupOngoingCall(position, v, inflater, parent, adapter);
        setVisibility(v);

        return v;
    }

    @Override
    public int getViewType() {
        // The ordinal of the entry type is the view type. setupOngoingCall casts a recycled row's
        // tag to ViewHolderOngoingCall, so a row should only be reused for entries that report
        // this same value.
        return MyCallEntryType.MESSAGE_ENTRY_ONGOING_CALL.ordinal();
    }

    /**
     * The view currently being displayed is an ongoing call.
     *
     * @param position   the position of the entry
     * @param v          the view of this entry
     * @param inflater   the inflater
     * @param parent     the parent
     * @param callsAdapter the calls adapter
     */
    private View setupOngoingCall(final int position, View v, LayoutInflater inflater, ViewGroup parent, MyCallsAdapter callsAdapter) {
        // Final because the click listeners and posted runnables below capture the holder.
        final ViewHolderOngoingCall holder;
        // Child views are looked up only when a new row is inflated; a recycled row already
        // carries its holder as its tag, so the lookups are not repeated on each bind.
        if (v == null) {
            v = inflater.inflate(R.layout.my_calls_ongoing_calls, parent, false);
            holder = new ViewHolderOngoingCall();

            // Fills the inherited contact fields of the holder (name, number and the rest) that
            // setupContactDetailInfo uses below.
            setupContactDetailHolder(holder, v, inflater, parent, callsAdapter);

            // options
            holder.ll_share_actions_wrapper = (LinearLayout) v.findViewById(R.id.ll_calls_ongoing_share_actions_wrapper);

            // options
            holder.ll_actions_wrapper = (LinearLayout) v.findViewById(R.id.ll_calls_ongoing_actions_wrapper);

            // action options
            setupOngoingCallActionsHolder(holder, v, inflater, holder.ll_actions_wrapper, callsAdapter);

            // Storing the holder as the tag lets the else branch get it back when the row is
            // recycled.
            v.setTag(holder);
        } else {
            holder = (ViewHolderOngoingCall) v.getTag();
        }

        // getView has already rejected a null call, so on that path this block always runs.
        if (mMyCall != null) {
            // Name and number are made visible on every bind, whatever state a recycled row was
            // left in.
            holder.name.setVisibility(View.VISIBLE);
            holder.number.setVisibility(View.VISIBLE);

            setupContactDetailInfo(holder);
            setupOngoingCallActions(holder);
            setupOngoingCallTimerState(holder);

            // On tablets the speaker icon follows this call's speaker volume: it is selected only
            // when the volume is exactly MAX_SPEAKER_VOLUME (100), so 30 or 99 both show it
            // unselected. This runs after setupOngoingCallActions and replaces the
            // speakerphone-based state set there.
            if (ControlManager.getInstance().isTablet() && holder != null && holder.ivSpeaker != null) {
                int cVolume = CallAPI.getSpeakerVolume(mMyCall.getPeer());
                if (cVolume != MAX_SPEAKER_VOLUME) {
                    holder.ivSpeaker.setSelected(false);
                } else {
                    holder.ivSpeaker.setSelected(true);
                }
            }
        }

        // On tablets the speakerphone is switched on every time this row is bound.
        if (ControlManager.getInstance().isTablet()) {
            CallUtils.AudioUtils.setSpeakerphoneOn(true);
        }

        // The adapter is given the time view under this row's position, and this runs on every
        // bind, for both new and recycled rows.
        callsAdapter.addTextViewTimer(position, holder.tvTime);

        return v;
    }

    /**
     * Setup the holder.
     *
     * @param holder         the holder
     * @param v              the view
     * @param inflater       the inflater
     * @param actionsWrapper the action wrapper
     * @param callsAdapter     the listview adapter
     */
    private void setupOngoingCallActionsHolder(ViewHolderOngoingCall holder, View v, LayoutInflater inflater, LinearLayout actionsWrapper, MyCallsAdapter callsAdapter) {
        // Every view is looked up from the whole row v. tvTime is the state text view, which shows
        // both the hold or active label and the call time.
        holder.tvTime = (TextView) v.findViewById(R.id.tv_my_calls_state);
        holder.ivForward = (ImageView) v.findViewById(R.id.iv_ongoing_forward);
        holder.ivChat = (ImageView) v.findViewById(R.id.iv_ongoing_chat);
        holder.ivShare = (ImageView) v.findViewById(R.id.iv_ongoing_share);
        holder.ivVideoShare = (ImageView) v.findViewById(R.id.iv_ongoing_videoshare);
        holder.ivMute = (ImageView) v.findViewById(R.id.iv_ongoing_mute);
        holder.ivDialer = (ImageView) v.findViewById(R.id.iv_ongoing_dialer);
        holder.ivSpeaker = (ImageView) v.findViewById(R.id.iv_ongoing_speaker);
        holder.ivHold = (ImageView) v.findViewById(R.id.iv_ongoing_hold);
        holder.ivEnd = (ImageView) v.findViewById(R.id.iv_ongoing_end);
    }

    /**
     * Setup the actions for a call in an ongoing state.
     *
     * @param holder the holder to setup
     */
    private void setupOngoingCallActions(final ViewHolderOngoingCall holder) {
        // Listeners are replaced on every bind, so a recycled row that showed another call now
        // acts on the current mMyCall.
        if (mMyCall != null) {
            holder.ivForward.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing call forward from: " + mMyCall.getPeer());

                    // Forwarding goes through the mView action callback; with no callback the
                    // click only logs.
                    if (mView != null) {
                        mView.transferCall(mMyCall);
                    }
                }
            });

            holder.ivChat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing call chat to: " + mMyCall.getPeer());

                    // Chat also goes through mView and does nothing beyond logging when it is
                    // null.
                    if (mView != null) {
                        mView.startChat(mMyCall);
                    }
                }
            });

            holder.ivShare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing call share to: " + mMyCall.getPeer());
                }
            });

            // The image share button is shown only when the Calls module argument
            // calls_content_share_image_share is enabled; otherwise it is GONE and takes no layout
            // space.
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_image_share")) {
                holder.ivShare.setVisibility(View.VISIBLE);
            } else {
                holder.ivShare.setVisibility(View.GONE);
            }

            holder.ivVideoShare.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing call video share to: " + mMyCall.getPeer());
                }
            });

            // The video share button follows the same rule with calls_content_share_video_share.
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_video_share")) {
                holder.ivVideoShare.setVisibility(View.VISIBLE);
            } else {
                holder.ivVideoShare.setVisibility(View.GONE);
            }

            holder.ivMute.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing call mute to: " + mMyCall.getPeer());

                    // The toggle is asked for this call's peer with a completion Runnable, and the
                    // icon is refreshed again once that Runnable runs.
                    AudioUtils.toggleMute(mMyCall.getPeer(), new Runnable() {
                        @Override
                        public void run() {
                            // Without an activity the completion cannot post to the UI thread, so
                            // it only logs a warning and the icon keeps the state from the
                            // immediate refresh below.
                            if (mContext != null) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update speaker state...");
                                        updateMuteActionState(holder);
                                    }
                                });
                            } else {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "invalid context, impossible to update mute state");
                            }

                        }
                    });
                    // Immediate refresh after asking for the toggle; if the toggle finishes later,
                    // the completion above refreshes the icon again so it ends on the final mute
                    // state.
                    updateMuteActionState(holder);
                }
            });

            // Sets the mute icon from the current mute state when the row is bound.
            updateMuteActionState(holder);

            holder.ivDialer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing call dialer to: " + mMyCall.getPeer());

                    // The dialer is opened through mView for this call; a null callback leaves the
                    // click as a log only.
                    if (mView != null) {
                        mView.openDialer(mMyCall);
                    }
                }

            });

            holder.ivSpeaker.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Phones toggle the device speakerphone. Tablets, where the bind always turns
                    // the speakerphone on, switch this call's speaker volume instead.
                    if (!ControlManager.getInstance().isTablet()) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing call speaker to: " + mMyCall.getPeer());

                        AudioUtils.toggleSpeakerphone();
                        // The icon is updated right away by reading isSpeakerphoneOn after the
                        // toggle.
                        updateSpeakerActionState(holder);
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing call speaker volume to to: " + mMyCall.getPeer());

                        // Example: volume 30, so 100 is requested; success selects the icon and
                        // failure unselects it. Volume 100, so the else branch requests 30;
                        // success unselects the icon and failure leaves it selected.
                        int cVolume = CallAPI.getSpeakerVolume(mMyCall.getPeer());
                        if (cVolume != MAX_SPEAKER_VOLUME) {
                            CallAPI.setSpeakerVolume(
                                    new CallAPI.CallActionCallback() {
                                        @Override
                                        public void onCallAction(boolean isSuccess) {
                                            if (isSuccess) {
                                                if (holder != null && holder.ivSpeaker != null) {
                                                    // post queues setSelected on the view's UI thread,
                                                    // whichever thread delivers onCallAction.
                                                    holder.ivSpeaker.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "speaker is on... set selected...");
                                                            holder.ivSpeaker.setSelected(true);
                                                        }
                                                    });
                                                }
                                            } else {
                                                if (holder != null && holder.ivSpeaker != null) {
                                                    holder.ivSpeaker.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "speaker is off... set selected false...");
                                                            holder.ivSpeaker.setSelected(false);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    },
                                    mMyCall.getPeer(),
                                    MAX_SPEAKER_VOLUME);
                        } else {
                            // Already at the maximum, so the request lowers the volume to
                            // MIN_SPEAKER_VOLUME. On failure the volume is taken to be unchanged,
                            // so the icon stays selected.
                            CallAPI.setSpeakerVolume(new CallAPI.CallActionCallback() {
                                        @Override
                                        public void onCallAction(boolean isSuccess) {
                                            if (isSuccess) {
                                                if (holder != null && holder.ivSpeaker != null) {

                                                    holder.ivSpeaker.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "speaker is off... set selected false...");
                                                            holder.ivSpeaker.setSelected(false);
                                                        }
                                                    });
                                                }
                                            } else {
                                                if (holder != null && holder.ivSpeaker != null) {

                                                    holder.ivSpeaker.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "speaker is on... set selected...");
                                                            holder.ivSpeaker.setSelected(true);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    },
                                    mMyCall.getPeer(),
                                    MIN_SPEAKER_VOLUME);
                        }

                    }
                }
            });

            // Initial icon from the speakerphone state; on tablets setupOngoingCall overwrites it
            // from the call volume afterwards.
            updateSpeakerActionState(holder);

            holder.ivHold.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing call hold to: " + mMyCall.getPeer());

                    // The call's current time is saved as its hold time before the hold is
                    // requested.
                    mMyCall.setCallOnHoldTime(mMyCall.getCallTime());

                    if (mView != null) {
                        mView.holdCall(mMyCall);
                    }
                    // The button is disabled, made unclickable and shown pressed at once, which
                    // blocks repeated hold requests. Later binds set it from
                    // isHoldCallbackPending.
                    v.setEnabled(false);
                    v.setClickable(false);
                    v.setPressed(true);
                }
            });

            // set hold button state according to call hold flag
            if (mMyCall.isHoldCallbackPending()) {
                holder.ivHold.setEnabled(false);
                holder.ivHold.setClickable(false);
                holder.ivHold.setPressed(true);
            } else {
                holder.ivHold.setEnabled(true);
                holder.ivHold.setClickable(true);
                holder.ivHold.setPressed(false);
            }

            holder.ivEnd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ongoing call end call from: " + mMyCall.getPeer());

                    // Ending goes through mView; with no callback the click logs an error and the
                    // call is not ended here.
                    if (mView != null) {
                        mView.terminateCall(mMyCall);
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error ending call... NULL callback...");
                    }
                }
            });
        }
    }

    /**
     * setup the time state.
     *
     * @param holder the holder
     */
    private void setupOngoingCallTimerState(final ViewHolderOngoingCall holder) {
        // A remote hold shows the on-hold label and any other audio status shows the active label.
        // Each is followed by a newline, the call time formatted by Utils.durationToString, and a
        // trailing space.
        if (mMyCall.getAudioStatus() == Call.MediaStatus.MEDIASTATUS_REMOTE_HOLD) {
            holder.tvTime.setText(mContext.getString(R.string.my_calls_on_hold) + "\n" + Utils.durationToString(mMyCall.getCallTime()) + " ");
        } else {
            holder.tvTime.setText(mContext.getString(R.string.my_calls_active_time) + "\n" + Utils.durationToString(mMyCall.getCallTime()) + " ");
        }
    }

    /**
     * Update mute button state.
     */
    private void updateMuteActionState(final ViewHolderOngoingCall holder) {
        // The check is posted to the UI thread, so both the click handler and the mute completion
        // can call this. The mute state of this call's peer is read when the Runnable runs, not
        // when it is posted.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AudioUtils.isMuted(mMyCall.getPeer())) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "micro is muted... set selected...");
                    holder.ivMute.setSelected(true);
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "micro is not muted... set selected false...");
                    holder.ivMute.setSelected(false);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread without posting, and reads the device-wide speakerphone state,
     * not a per-call value.
     */
    private void updateSpeakerActionState(final ViewHolderOngoingCall holder) {

        if (AudioUtils.isSpeakerphoneOn()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "speaker is on... set selected...");
            holder.ivSpeaker.setSelected(true);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "speaker is off... set selected false...");
            holder.ivSpeaker.setSelected(false);
        }
    }

    @Override
    public int calculateCallDurationTime() {
        // The duration is the call's own time value; outgoing entries report 0 instead.
        return mMyCall.getCallTime();
    }

    @Override
    public boolean allowDragging() {
        return true;
    }

    @Override
    public boolean hasAction() {
        return true;
    }

    /**
     * Caches the row's child views once per inflated row and travels with the row as its tag.
     */
    static class ViewHolderOngoingCall extends ViewHolderCall {
        TextView tvTime;
        ImageView ivForward;
        ImageView ivChat;
        ImageView ivShare;
        ImageView ivVideoShare;
        ImageView ivMute;
        ImageView ivDialer;
        ImageView ivHold;
        ImageView ivEnd;
        ImageView ivSpeaker;
        LinearLayout ll_actions_wrapper;
        LinearLayout ll_share_actions_wrapper;
    }
}
