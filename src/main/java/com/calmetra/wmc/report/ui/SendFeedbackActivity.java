/*
 * Send-feedback screen: BaseReportActivity hosts a new SendFeedbackFragment in its layout.
 */
package com.calmetra.wmc.report.ui;

import android.support.v4.app.Fragment;

public class SendFeedbackActivity extends BaseReportActivity {

    @Override
    protected Fragment getFragment() {
        return SendFeedbackFragment.newInstance();
    }
}
