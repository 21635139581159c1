/*
 * Fragment for the report-issue screen: onCreateView inflates the report_issue layout, and
 * onActivityCreated then wires its send button, which only closes the host activity.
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

public class ReportIssueFragment extends BaseFragment {

    public ReportIssueFragment() {
        // TAG is inherited from BaseFragment and set here so log lines name this fragment.
        TAG = "ReportIssueFragment";
    }

    public static ReportIssueFragment newInstance() {
        return new ReportIssueFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.report_issue, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,"Entered onActivityCreated...");

        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because getView returns the inflated layout only
        // after onCreateView has returned.
        setUIComponents();
    }

    private void setUIComponents() {
        Button btReportIssue = (Button) getView().findViewById(R.id.bt_rate_and_report_send_report);
        btReportIssue.setOnClickListener(getReportIssueClickListener());
    }

    private View.OnClickListener getReportIssueClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing but finish the host activity; no report data is read or
                // sent here.
                getActivity().finish();
            }
        };
    }
}
