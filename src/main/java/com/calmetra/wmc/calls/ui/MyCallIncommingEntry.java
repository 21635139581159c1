package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.calls.entities.WmcCall;

import pt.vodafone.ephoneonenet.R;

/**
 * My Call entry used for an incoming call that is not answered yet.
 */
public class MyCallIncommingEntry extends MyCallEntry {

    private static final String TAG = "MyCallIncommingEntry";

    /**
     * Constructor.
     *
     * @param myCall       the wmc call entity
     * @param context      the context
     * @param myCallAction the MyCall UI view
     */
    public MyCallIncommingEntry(WmcCall myCall, Activity context, IMyCallEntryAction myCallAction) {
        super(myCall, context, myCallAction);
    }

    @Override
    public int getViewType() {
        return MyCallEntryType.MESSAGE_ENTRY_INCOMMIG_CALL.ordinal();
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent, final LayoutInflater inflater, final MyCallsAdapter adapter) {
        if (mMyCall == null) {
            throw new NullPointerException("MyCall in position: " + position + " may not be NULL");
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "incoming Call with sate: " + mMyCall.getState());

        final ViewHolderIncomingCall holder;
        if (v == null) {
            v = inflater.inflate(R.layout.my_calls_incoming_calls, parent, false);
            holder = new ViewHolderIncomingCall();

            setupContactDetailHolder(holder, v, inflater, parent, adapter);

            holder.callState = (TextView) v.findViewById(R.id.tv_my_calls_state);
            holder.ivAnswer = (ImageView) v.findViewById(R.id.iv_incoming_answer);
            holder.ivAnswerWithHold = (ImageView) v.findViewById(R.id.iv_incoming_answer_hold);
            holder.ivReject = (ImageView) v.findViewById(R.id.iv_incoming_reject);
            holder.ivReplyMessage = (ImageView) v.findViewById(R.id.iv_reply_message);
            holder.ivForward = (ImageView) v.findViewById(R.id.iv_forward);

            v.setTag(holder);
        } else {
            holder = (ViewHolderIncomingCall) v.getTag();
        }

        holder.name.setVisibility(View.VISIBLE);
        holder.number.setVisibility(View.VISIBLE);
        setupContactDetailInfo(holder);
        holder.callState.setText(mContext.getString(R.string.my_calls_incoming_call));

        holder.ivAnswer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "incoming call answer: " + mMyCall.getPeer());
                mView.answerCall(mMyCall);
            }
        });
        holder.ivAnswerWithHold.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "incoming call answer with hold: " + mMyCall.getPeer());
                mView.answerWithHoldCall(mMyCall);
            }
        });
        holder.ivReject.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "incoming call reject: " + mMyCall.getPeer());
                mView.rejectCall(mMyCall);
            }
        });
        holder.ivReplyMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "incoming call reply with message: " + mMyCall.getPeer());
                mView.replyWithMessage(mMyCall);
            }
        });
        holder.ivForward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "incoming call transfer: " + mMyCall.getPeer());
                mView.transferCallFromIncomingCall(mMyCall);
            }
        });

        setVisibility(v);
        return v;
    }

    @Override
    public int calculateCallDurationTime() {
        // An unanswered call has no duration.
        return 0;
    }

    @Override
    public boolean allowDragging() {
        return false;
    }

    @Override
    public boolean hasAction() {
        return false;
    }

    private static class ViewHolderIncomingCall extends ViewHolderCall {
        ImageView ivAnswer;
        ImageView ivAnswerWithHold;
        ImageView ivReject;
        ImageView ivReplyMessage;
        ImageView ivForward;
    }
}
