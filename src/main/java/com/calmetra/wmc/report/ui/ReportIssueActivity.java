/*
 * Report-issue screen: BaseReportActivity hosts a new ReportIssueFragment in its layout.
 */
package com.calmetra.wmc.report.ui;

import android.support.v4.app.Fragment;

public class ReportIssueActivity extends BaseReportActivity {

    @Override
    protected Fragment getFragment() {
        return ReportIssueFragment.newInstance();
    }
}
