/*
 * Renders and drives one conference call as a row in the calls list, on top of the shared row
 * logic in MyCallEntry. getView builds or reuses the row through a ViewHolderConferenceCall kept
 * in the view tag, then fills participant names and numbers, binds the action buttons and writes
 * the timer text. Each button either calls the conference audio APIs directly (mute, tablet
 * speaker volume) or hands the call to the IMyCallEntryAction callback (add, private, remove,
 * dialer, hold/resume, end). After each audio change the button's selected state is re-read from
 * the audio layer, so the icon follows the real state rather than the tap.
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
import android.widget.Toast;

import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.entities.CallParticipant;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConferenceCall;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * List entry for a WmcConferenceCall; the constructor casts the call, so any other WmcCall type
 * fails at construction with a ClassCastException.
 */
public class MyCallConferenceEntry extends MyCallEntry {

    private static final String TAG = "MyCallConferenceEntry";
    /**
     * Lower of the two tablet speaker volumes; the tablet speaker button toggles the conference
     * between this and MAX_CONFERENCE_SPEAKER_VOLUME.
     */
    public static final int MIN_CONFERENCE_SPEAKER_VOLUME = 30;
    /**
     * Volume that counts as "speaker on" on tablets: the speaker icon is selected only when the
     * conference volume equals exactly this value.
     */
    public static final int MAX_CONFERENCE_SPEAKER_VOLUME = 100;

    /**
     * Same object as the inherited mMyCall, held with its conference type so conference-only
     * methods can be called without casting.
     */
    private WmcConferenceCall mMyConferenceCall;

    /**
     * Constructor
     * @param wmcCall the conference call
     */
    public MyCallConferenceEntry(WmcCall wmcCall, Activity context, IMyCallEntryAction view) {
        super(wmcCall, context, view);
        mMyConferenceCall = (WmcConferenceCall) wmcCall;
    }

    /**
     * Fails fast when no conference call is set, then binds the row and finally applies the
     * dragging visibility, so a row being dragged is returned INVISIBLE (it keeps its space in the
     * list).
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup, LayoutInflater layoutInflater, MyCallsAdapter callsAdapter) {
        if (mMyConferenceCall == null)
            throw new NullPointerException("MyCall in position: " + position+" may not be NULL");

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "conference Call with state: " + mMyConferenceCall.getConferenceState());
        view = setupConferenceCall(position, view, layoutInflater, viewGroup, callsAdapter);
        setVisibility(view);
        return view;
    }

    @Override
    public int getViewType() {
        // The adapter uses this ordinal as the view type, so recycled views passed back here were
        // inflated from the conference layout.
        return MyCallEntryType.MESSAGE_ENTRY_CONFERENCE_CALL.ordinal();
    }

    /**
     * View-holder pattern: the layout is inflated and its views looked up only when no recycled
     * view is given, and the holder travels in the view tag. The data binding below runs on every
     * call, so each listener and text is set again on a reused row.
     */
    private View setupConferenceCall(int position, View convertView, LayoutInflater inflater, ViewGroup parent, MyCallsAdapter callsAdapter){

        ViewHolderConferenceCall viewHolderConferenceCall;
        if(convertView == null){

            convertView = inflater.inflate(R.layout.my_calls_conference_calls, parent, false);

            viewHolderConferenceCall = new ViewHolderConferenceCall();
            setupContactDetailHolder(viewHolderConferenceCall, convertView, inflater, parent, callsAdapter);
            viewHolderConferenceCall.ll_share_actions_wrapper = (LinearLayout) convertView.findViewById(R.id.ll_calls_conference_share_actions_wrapper);
            viewHolderConferenceCall.ll_actions_wrapper = (LinearLayout) convertView.findViewById(R.id.ll_calls_conference_actions_wrapper);
            setupConferenceCallActionsHolder(viewHolderConferenceCall, convertView, inflater, viewHolderConferenceCall.ll_actions_wrapper, callsAdapter);

            convertView.setTag(viewHolderConferenceCall);
        }else{
            viewHolderConferenceCall  = (ViewHolderConferenceCall) convertView.getTag();
        }

        if (mMyConferenceCall != null) {
            viewHolderConferenceCall.name.setVisibility(View.VISIBLE);
            viewHolderConferenceCall.number.setVisibility(View.VISIBLE);

            // On tablets the speakerphone is switched on each time the row is bound, not only when
            // the call starts.
            if (ControlManager.getInstance().isTablet()) {
                CallUtils.AudioUtils.setSpeakerphoneOn(true);
            }
            setupContactDetailInfo(viewHolderConferenceCall);
            setupConferenceCallActions(viewHolderConferenceCall);
            setupConferenceCallTimerState(viewHolderConferenceCall);
        }

        // add text view to the timer holder
        callsAdapter.addTextViewTimer(position, viewHolderConferenceCall.tvTime);

        // setup loading state
        View loadingView = convertView.findViewById(R.id.loading_layer);
        // The loading layer is optional in the layout; when present it follows the mIsLoading flag
        // set through setmIsLoading.
        if (loadingView != null) {
            if (mIsLoading)
                loadingView.setVisibility(View.VISIBLE);
            else
                loadingView.setVisibility(View.GONE);
        }

        // Runs after setupConferenceCallActions, so on tablets this volume check replaces the
        // selection that updateSpeakerActionState derived from the speakerphone state. Example:
        // volume 30 leaves the icon unselected even with the speakerphone on.
        if (ControlManager.getInstance().isTablet()) {
            // update speaker for tablet devices
            if (viewHolderConferenceCall != null && viewHolderConferenceCall.ivSpeaker != null) {
                // if conference call speaker volume is not equal to 100
                if (ConferenceCallAPI.getConferenceCallSpeakerVolume(mMyConferenceCall.getOneNetCallUri()) != MAX_CONFERENCE_SPEAKER_VOLUME) {
                    viewHolderConferenceCall.ivSpeaker.setSelected(false);
                } else {
                    viewHolderConferenceCall.ivSpeaker.setSelected(true);
                }
            }
        }
        return convertView;

    }

    /**
     * Looks up a cached contact for each participant's username and keeps a null in the list when
     * none is found, so contacts and participants stay index-aligned and equal in size. The first
     * branch therefore runs whenever there is at least one participant; the "-" placeholder
     * appears only for an empty participant list.
     */
    @Override
    protected void setupContactDetailInfo(ViewHolderCall viewHolderCall) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "get contacts of conference");
        List<Contact> contacts = new ArrayList<Contact>();
        Contact contact;

        List<CallParticipant> callParticipants = mMyConferenceCall.getCallParticipants();
        for(CallParticipant callParticipant: callParticipants){
            contact = ContactUtils.getCachedContact(callParticipant.getParticipantUri().getUsername());
            contacts.add(contact);
        }


        if (contacts.size() > 0 && contacts.size() == callParticipants.size()) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Contact found, set contact photo");
            // Only one avatar is shown, taken from the first participant with a cached contact; if
            // none has one, the avatar view is left as it was.
            for(Contact c: contacts){
                if(c != null) {
                    ContactUtils.loadContactPhoto(mContext, c.getId(), viewHolderCall.avatar);
                    break;
                }
            }

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Contact found, set contact name");
            setContactName(contacts, viewHolderCall.name);

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Contact found, set contact number");
            setContactNumber(callParticipants, viewHolderCall.number);
        } else {
            viewHolderCall.name.setText("-");
            viewHolderCall.number.setText("");
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Contact found, set contact not found");
        }
    }

    /**
     * Joins the display names into one label. A known contact adds its name followed by " ,", a
     * contact with a null display name adds nothing, and an unknown participant adds the
     * unknown-name string followed by ",". Example: [Ann, null] builds "Ann ,<unknown>," and the
     * last character is cut, giving "Ann ,<unknown>".
     */
    protected void setContactName(List<Contact> contacts, TextView name){
        if (contacts != null && contacts.size() > 0) {
            if (name != null) {
                StringBuffer nameBuf = new StringBuffer();
                for (Contact c: contacts) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "contact: " + c);
                    if(c != null){
                        String contactName = c.getDisplayName();
                        if(contactName !=null){
                            nameBuf.append(contactName + " ,");
                        }
                    }else{
                        nameBuf.append(mContext.getString(R.string.call_name_unknown) + ",");
                    }
                }//for
                // drop the trailing separator, if any
                name.setText(nameBuf.length() > 0 ? nameBuf.toString().substring(0, nameBuf.length()-1) : "");
            }//if (name != null)
        }//if (contacts != null && contacts.size() > 0)

    }

    /**
     * Joins the participants' usernames with commas and cuts the final comma. Example: usernames
     * 111 and 222 give "111,222," and then "111,222". The size check ensures at least one comma
     * was appended before the cut.
     */
    protected void setContactNumber(List<CallParticipant> contacts, TextView number){
        if (contacts != null && contacts.size() > 0) {
            if (number != null) {
                StringBuffer numberBuf = new StringBuffer();
                for (CallParticipant c: contacts) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "contact: " + c);
                    numberBuf.append(c.getParticipantUri().getUsername() + ",");
                }//for
                number.setText(numberBuf.toString().substring(0, numberBuf.length()-1));
            }//if (number != null)
        }//if (contacts != null && contacts.size() > 0)
    }

    /**
     * Looks up the timer, hold label and every action button once, when the row is inflated;
     * setupConferenceCallActions later relies on these fields being non-null.
     */
    private void setupConferenceCallActionsHolder(ViewHolderConferenceCall viewHolderConferenceCall, View convertView, LayoutInflater inflater, LinearLayout ll_actions_wrapper, MyCallsAdapter callsAdapter) {
        // timer
        viewHolderConferenceCall.tvTime = (TextView) convertView.findViewById(R.id.tv_my_calls_state);
        viewHolderConferenceCall.tvHold = (TextView) convertView.findViewById(R.id.tv_my_calls_state_hold);
        // actions
        viewHolderConferenceCall.ivAdd = (ImageView) convertView.findViewById(R.id.iv_conference_add);
        viewHolderConferenceCall.ivPrivate = (ImageView) convertView.findViewById(R.id.iv_conference_private);
        viewHolderConferenceCall.ivRemove = (ImageView) convertView.findViewById(R.id.iv_conference_remove);

        viewHolderConferenceCall.ivMute = (ImageView) convertView.findViewById(R.id.iv_conference_mute);
        viewHolderConferenceCall.ivDialer = (ImageView) convertView.findViewById(R.id.iv_conference_dialer);
        viewHolderConferenceCall.ivSpeaker = (ImageView) convertView.findViewById(R.id.iv_conference_speaker);
        viewHolderConferenceCall.ivHold = (ImageView) convertView.findViewById(R.id.iv_conference_hold);
        viewHolderConferenceCall.ivEnd = (ImageView) convertView.findViewById(R.id.iv_conference_end);

    }

    /**
     * Binds every action button to this entry's call. Mute, speaker and hold also get their
     * selected state refreshed right after their listener is set, so a recycled row never shows
     * the previous call's button state.
     */
    private void setupConferenceCallActions(final ViewHolderConferenceCall viewHolderConferenceCall){
        if(mMyConferenceCall != null){
            viewHolderConferenceCall.ivAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<CallParticipant> participants = mMyConferenceCall.getCallParticipants();
                    // At most two participants are allowed: with two or more already present,
                    // adding is refused with a toast, and with zero or one the add screen is
                    // opened.
                    if(participants != null && participants.size() > 1){
                        Toast.makeText(mContext, mContext.getString(R.string.calls_conference_maximum_participants), Toast.LENGTH_SHORT).show();
                    }else{
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "conference call add from: "+mMyConferenceCall.getPeer());
                        mView.showAddToConference(mMyConferenceCall);
                    }

                }
            });

            viewHolderConferenceCall.ivPrivate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "conference call private from: "+mMyConferenceCall.getPeer());
                    mView.showGoToPrivate(mMyConferenceCall);
                }
            });

            viewHolderConferenceCall.ivRemove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "conference call remove from: "+mMyConferenceCall.getPeer());
                    mView.showRemoveFromConference(mMyConferenceCall);
                }
            });

            // mute
            viewHolderConferenceCall.ivMute.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "conference call mute");
                    // Toggles mute on the conference identified by its call URI, then reads the
                    // state back so the icon shows what the audio layer reports.
                    CallUtils.AudioUtils.toggleConferenceMute(mMyConferenceCall.getOneNetCallUri());
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "update speaker state...");
                    updateMuteActionState(viewHolderConferenceCall);
                }
            });
            updateMuteActionState(viewHolderConferenceCall);

            // dialer
            viewHolderConferenceCall.ivDialer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "conference call dialer");
                    mView.openDialer(mMyConferenceCall);
                }
            });

            // speaker
            viewHolderConferenceCall.ivSpeaker.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Phones toggle the device speakerphone; tablets instead switch the conference
                    // speaker volume between MAX and MIN. On tablets any volume other than MAX,
                    // such as 50, is treated as off and the next tap sets it to MAX.
                    if(! ControlManager.getInstance().isTablet()) {
                        // toggle speaker
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "conference call speaker");
                        CallUtils.AudioUtils.toggleSpeakerphone();
                        updateSpeakerActionState(viewHolderConferenceCall);
                    } else {
                        // if conference call speaker volume is not equal to MAX_CONFERENCE_SPEAKER_VOLUME
                        if (ConferenceCallAPI.getConferenceCallSpeakerVolume(mMyConferenceCall.getOneNetCallUri()) != MAX_CONFERENCE_SPEAKER_VOLUME) {
                            if (viewHolderConferenceCall != null && viewHolderConferenceCall.ivSpeaker != null) {
                                ReportManagerAPI.debug(TAG, "set conference speaker volume to: " + MAX_CONFERENCE_SPEAKER_VOLUME);
                                // set MAX_CONFERENCE_SPEAKER_VOLUME and select
                                ConferenceCallAPI.setConferenceCallSpeakerVolume(mMyConferenceCall.getOneNetCallUri(), MAX_CONFERENCE_SPEAKER_VOLUME);
                                viewHolderConferenceCall.ivSpeaker.setSelected(true);
                            }
                        } else {
                            if (viewHolderConferenceCall != null && viewHolderConferenceCall.ivSpeaker != null) {
                                ReportManagerAPI.debug(TAG, "set conference speaker volume to: " + MIN_CONFERENCE_SPEAKER_VOLUME);
                                // set MIN_CONFERENCE_SPEAKER_VOLUME and unselect
                                ConferenceCallAPI.setConferenceCallSpeakerVolume(mMyConferenceCall.getOneNetCallUri(), MIN_CONFERENCE_SPEAKER_VOLUME);
                                viewHolderConferenceCall.ivSpeaker.setSelected(false);
                            }
                        }
                    }
                }
            });
            updateSpeakerActionState(viewHolderConferenceCall);

            // hold
            viewHolderConferenceCall.ivHold.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "conference call hold");
                    // Hold acts as a toggle driven by the call's own hold flag. Before holding,
                    // the current call time is saved as the hold time, so it is recorded before
                    // the callback changes the call state.
                    if (mMyConferenceCall.isOnHold()) {
                        mView.resumeConferenceCall(mMyConferenceCall);
                    } else {
                        mMyConferenceCall.setCallOnHoldTime(mMyConferenceCall.getCallTime());
                        mView.holdConferenceCall(mMyConferenceCall);
                    }
                }
            });
            updateHoldActionState(viewHolderConferenceCall);

            // end call button
            viewHolderConferenceCall.ivEnd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "conference call end call");
                    // Ending is the only action that checks the callback for null; when it is
                    // missing, the tap is only logged as an error.
                    if (mView != null)
                        mView.terminateConferenceCall(mMyConferenceCall);
                    else
                        ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error ending call... NULL callback...");
                }
            });

        }//if(mMyConferenceCall != null)
    }

    /**
     * The hold label view is hidden in both states, and the state text goes into the timer view
     * instead: a first line with either the on-hold or the active-time string, then the formatted
     * call time followed by a trailing space.
     */
    private void setupConferenceCallTimerState(ViewHolderConferenceCall viewHolderConferenceCall) {
        if(mMyConferenceCall.isOnHold()){
            viewHolderConferenceCall.tvHold.setVisibility(View.GONE);
            viewHolderConferenceCall.tvTime.setVisibility(View.VISIBLE);
            viewHolderConferenceCall.tvTime.setText(mContext.getString(R.string.my_calls_on_hold) + "\n" +Utils.durationToString(mMyConferenceCall.getCallTime())+" ");
        }else{
            viewHolderConferenceCall.tvHold.setVisibility(View.GONE);
            viewHolderConferenceCall.tvTime.setVisibility(View.VISIBLE);
            viewHolderConferenceCall.tvTime.setText(mContext.getString(R.string.my_calls_active_time) + "\n" + Utils.durationToString(mMyConferenceCall.getCallTime()) + " ");
        }
    }

    /**
     * Mute selection follows the conference mute state queried by call URI, not a flag stored in
     * this class.
     */
    private void updateMuteActionState(ViewHolderConferenceCall viewHolderConferenceCall) {
        if(CallUtils.AudioUtils.isConferenceCallMuted(mMyConferenceCall.getOneNetCallUri())){
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "micro is muted... set selected...");
            viewHolderConferenceCall.ivMute.setSelected(true);
        }else{
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "micro is not muted... set selected false...");
            viewHolderConferenceCall.ivMute.setSelected(false);
        }
    }

    /**
     * Reflects the device speakerphone state; on tablets setupConferenceCall overrides this
     * afterwards with the volume-based state.
     */
    private void updateSpeakerActionState(ViewHolderConferenceCall viewHolderConferenceCall) {
        if(CallUtils.AudioUtils.isSpeakerphoneOn()){
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "speaker is on... set selected...");
            viewHolderConferenceCall.ivSpeaker.setSelected(true);
        }else{
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "speaker is off... set selected false...");
            viewHolderConferenceCall.ivSpeaker.setSelected(false);
        }
    }

    /**
     * Hold selection follows the call's isOnHold flag, which the hold listener reads to choose
     * between resume and hold.
     */
    private void updateHoldActionState(ViewHolderConferenceCall viewHolderConferenceCall) {
        if(mMyConferenceCall.isOnHold()){
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hold is on... set selected...");
            viewHolderConferenceCall.ivHold.setSelected(true);
        }else{
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hold is off... set selected false...");
            viewHolderConferenceCall.ivHold.setSelected(false);
        }
    }

    @Override
    public boolean allowDragging(){
        // Conference rows cannot be dragged, unlike entries that allow dragging.
        return false;
    }

    @Override
    public int calculateCallDurationTime() {
        // The duration is the call time kept by the conference call object itself; the timer text
        // is formatted from the same value.
        return mMyConferenceCall.getCallTime();
    }

    @Override
    public boolean hasAction() {
        return true;
    }

    /**
     * Adds the conference action buttons and the two state labels to the shared name, number and
     * avatar views of ViewHolderCall.
     */
    static class ViewHolderConferenceCall extends ViewHolderCall {
        LinearLayout ll_share_actions_wrapper;
        LinearLayout ll_actions_wrapper;

        ImageView ivAdd;
        ImageView ivPrivate;
        ImageView ivRemove;

        ImageView ivMute;
        ImageView ivDialer;
        ImageView ivSpeaker;
        ImageView ivHold;
        ImageView ivEnd;

        TextView tvTime;
        TextView tvHold;
    }
}
