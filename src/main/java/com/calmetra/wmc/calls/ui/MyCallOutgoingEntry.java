/*
 * Builds the list row for an outgoing call, reusing recycled rows through a ViewHolderOutgoingCall
 * stored as the row tag. A newly inflated row gets its end button styled with the hangup icon and
 * a red end-call label. Each bind points that button at terminateCurrentCall for the call's peer
 * and refreshes the contact details. Ending marks the call as terminated by the user and passes it
 * to the inherited mView action callback.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.calls.entities.WmcCall;

import pt.vodafone.ephoneonenet.R;

/**
 * My Call entry used for an outgoing call.
 */
public class MyCallOutgoingEntry extends MyCallEntry {

    private static final String TAG = "MyCallOutgoingEntry";

    /**
     * Constructor.
     *
     * @param myCall       the wmc call entity
     * @param context      the context
     * @param myCallAction the MyCall UI view
     */
    public MyCallOutgoingEntry(WmcCall myCall, Activity context, IMyCallEntryAction myCallAction) {
        super(myCall, context, myCallAction);
    }

    @Override
    public int getViewType() {
        // As with the ongoing entry, the ordinal is the view type, and setupOutgoingCall casts a
        // recycled tag to ViewHolderOutgoingCall.
        return MyCallEntryType.MESSAGE_ENTRY_OUTGOING_CALL.ordinal();
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent, final LayoutInflater inflater, final MyCallsAdapter adapter) {
        // If the current call is NULL throw a NULL pointer exception
        if (mMyCall == null) {
            throw new NullPointerException("MyCall in position: " + position + " may not be NULL");
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "outgoing Call with sate: " + mMyCall.getState());

        v = setupOutgoingCall(v, inflater, parent, adapter);
        setVisibility(v);
        return v;
    }

    /**
     * The view currently being displayed is an outgoing call.
     *
     * @param v            the view
     * @param inflater     the inflater
     * @param parent       the parent
     * @param callsAdapter the adapter
     */
    private View setupOutgoingCall(View v, LayoutInflater inflater, ViewGroup parent, MyCallsAdapter callsAdapter) {
        ViewHolderOutgoingCall holder;
        // The styling runs only on a new inflation; recycled rows keep their styled button and
        // return the holder from the tag.
        if (v == null) {
            v = inflater.inflate(R.layout.my_calls_outgoing_calls, parent, false);
            holder = new ViewHolderOutgoingCall();

            setupContactDetailHolder(holder, v, inflater, parent, callsAdapter);

            holder.endButtonRes = (ImageView) v.findViewById(R.id.iv_button_icon);
            holder.endButtonText = (TextView) v.findViewById(R.id.tv_button_text);
            holder.textButton = (RelativeLayout) v.findViewById(R.id.rl_text_button);

            // The icon and the label are each styled only if the layout contains them.
            if (holder.endButtonRes != null) {
                holder.endButtonRes.setImageResource(AbstractFragActivity.getAttributeId(R.attr.myCallsHangupCallIcon));
            }
            if (holder.endButtonText != null) {
                holder.endButtonText.setText(mContext.getString(R.string.call_end_call));
                holder.endButtonText.setTextColor(Color.RED);
            }

            v.setTag(holder);
        } else {
            holder = (ViewHolderOutgoingCall) v.getTag();
        }

        // The switch has only a default case, so every call state is set up the same way.
        switch (mMyCall.getState()) {
            default:
            {
                // The peer is kept in a final local so the click listener can use it.
                final URI number = mMyCall.getPeer();
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setup outgoing call for URI: " + number);

                // The listener is replaced on every bind, so a recycled row ends the call it now
                // shows.
                holder.textButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        terminateCurrentCall(number);
                    }
                });

                if (mMyCall != null) {
                    holder.name.setVisibility(View.VISIBLE);
                    holder.number.setVisibility(View.VISIBLE);

                    setupContactDetailInfo(holder);
                }
            }
            break;
        }
        return v;
    }

    /**
     * Helper method used to terminate current call.
     *
     * @param numberToCancel the number of the call to terminate
     */
    public void terminateCurrentCall(URI numberToCancel) {
        if (mMyCall != null) {
            // The flag is set before terminateCall, so it is already on the call when mView
            // receives it.
            this.mMyCall.setTerminatedByUser(true);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "NULL call... impossible set terminated by user.");
        }
        mView.terminateCall(mMyCall);
    }

    @Override
    public int calculateCallDurationTime() {
        // An outgoing call has no running duration, so this is always 0.
        return 0;
    }

    @Override
    public boolean allowDragging() {
        return true;
    }

    @Override
    public boolean hasAction() {
        // Outgoing entries report no action, while ongoing entries report true.
        return false;
    }

    private static class ViewHolderOutgoingCall extends ViewHolderCall {
        RelativeLayout textButton;
        ImageView endButtonRes;
        TextView endButtonText;
    }
}
