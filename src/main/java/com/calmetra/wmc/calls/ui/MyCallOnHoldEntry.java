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
import com.calmetra.wmc.utils.Utils;

import pt.vodafone.ephoneonenet.R;

/**
 * My Call entry used for a call put on hold on this device.
 */
public class MyCallOnHoldEntry extends MyCallEntry {

    private static final String TAG = "MyCallOnHoldEntry";

    /**
     * Constructor.
     *
     * @param myCall       the wmc call entity
     * @param context      the context
     * @param myCallAction the MyCall UI view
     */
    public MyCallOnHoldEntry(WmcCall myCall, Activity context, IMyCallEntryAction myCallAction) {
        super(myCall, context, myCallAction);
    }

    @Override
    public int getViewType() {
        return MyCallEntryType.MESSAGE_ENTRY_ONHOLD_CALL.ordinal();
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent, final LayoutInflater inflater, final MyCallsAdapter adapter) {
        if (mMyCall == null) {
            throw new NullPointerException("MyCall in position: " + position + " may not be NULL");
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on hold Call with sate: " + mMyCall.getState());

        final ViewHolderOnHoldCall holder;
        if (v == null) {
            v = inflater.inflate(R.layout.my_calls_onhold_calls, parent, false);
            holder = new ViewHolderOnHoldCall();

            setupContactDetailHolder(holder, v, inflater, parent, adapter);

            holder.tvTime = (TextView) v.findViewById(R.id.tv_my_calls_state);
            holder.ivResume = (ImageView) v.findViewById(R.id.iv_onhold_resume);
            holder.ivEnd = (ImageView) v.findViewById(R.id.iv_onhold_end);

            v.setTag(holder);
        } else {
            holder = (ViewHolderOnHoldCall) v.getTag();
        }

        holder.name.setVisibility(View.VISIBLE);
        holder.number.setVisibility(View.VISIBLE);
        setupContactDetailInfo(holder);
        holder.tvTime.setText(mContext.getString(R.string.my_calls_on_hold) + "\n" + Utils.durationToString(mMyCall.getCallTime()) + " ");

        holder.ivResume.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on hold call resume: " + mMyCall.getPeer());
                mView.resumeCall(mMyCall);
            }
        });
        holder.ivEnd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "on hold call end call from: " + mMyCall.getPeer());
                mView.terminateCall(mMyCall);
            }
        });

        // The adapter refreshes the timer text every second, as for the ongoing entry.
        adapter.addTextViewTimer(position, holder.tvTime);

        setVisibility(v);
        return v;
    }

    @Override
    public int calculateCallDurationTime() {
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

    private static class ViewHolderOnHoldCall extends ViewHolderCall {
        TextView tvTime;
        ImageView ivResume;
        ImageView ivEnd;
    }
}
