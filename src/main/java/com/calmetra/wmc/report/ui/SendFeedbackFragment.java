/*
 * Fragment for the send-feedback screen: onCreateView inflates report_send_feedback, and
 * onActivityCreated attaches a click listener to its send button that only finishes the host
 * activity.
 */
package com.calmetra.wmc.report.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;

import pt.vodafone.ephoneonenet.R;

public class SendFeedbackFragment extends BaseFragment {

    public SendFeedbackFragment() {
        // Sets the TAG field inherited from BaseFragment so its log lines carry this fragment's
        // name.
        TAG = "SendFeedbackFragment";
    }

    public static SendFeedbackFragment newInstance() {
        return new SendFeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.report_send_feedback, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,"Entered onActivityCreated...");

        super.onActivityCreated(savedInstanceState);

        // Must follow onCreateView, since the button lookup goes through getView, which is null
        // until the layout has been returned.
        setUIComponents();
    }

    private void setUIComponents() {
        Button btSendFeedback = (Button) getView().findViewById(R.id.bt_rate_and_report_send_feedback);
        btSendFeedback.setOnClickListener(getSendFeedbackClickListener());
    }

    private View.OnClickListener getSendFeedbackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing is the whole action; nothing typed in the layout is read or sent.
                getActivity().finish();
            }
        };
    }
}
