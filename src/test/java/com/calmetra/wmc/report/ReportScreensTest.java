package com.calmetra.wmc.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.report.ui.ReportIssueActivity;
import com.calmetra.wmc.report.ui.SendFeedbackActivity;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.utils.IntentCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {

    /** Opens the rate-and-report settings group and taps the row with that title. */
    private static SettingsListActivity tapReportRow(int title) {
        SettingsListActivity report = Robolectric.buildActivity(SettingsListActivity.class,
                IntentCreator.Report.openReportMainScreen(RuntimeEnvironment.getApplication())).setup().get();
        ListView list = report.findViewById(R.id.lv_settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView tv = row.findViewById(R.id.tv_title);
            if (tv != null && report.getString(title).contentEquals(tv.getText())) {
                row.performClick();
                return report;
            }
        }
        throw new AssertionError("no row " + report.getString(title));
    }

    /**
     * Rate and report: "Rate" opens the store page of the configured package; "Report an issue" and
     * "Send feedback" open their screens in place of the list, and their send button closes them.
     */
    @Test
    public void rateOpensTheStoreAndReportScreensSendAndClose() {
        SettingsListActivity list = tapReportRow(R.string.cfg_report_rate);
        Intent rate = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=pt.vodafone.ephoneonenet", rate.getDataString());
        assertFalse(list.isFinishing());

        list = tapReportRow(R.string.cfg_report_feedback_report_issue);
        assertTrue(list.isFinishing());
        Intent issue = shadowOf(list).getNextStartedActivity();
        assertEquals(ReportIssueActivity.class.getName(), issue.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ReportIssueActivity.class, issue).setup().get();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.bt_rate_and_report_send_report).performClick();
        assertTrue(screen.isFinishing());

        list = tapReportRow(R.string.cfg_report_feedback_send_feedback);
        assertTrue(list.isFinishing());
        Intent feedback = shadowOf(list).getNextStartedActivity();
        assertEquals(SendFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        screen = Robolectric.buildActivity(SendFeedbackActivity.class, feedback).setup().get();
        screen.findViewById(R.id.bt_rate_and_report_send_feedback).performClick();
        assertTrue(screen.isFinishing());
    }
}
