package com.calmetra.wmc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.standin.SurveyStandInServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Document;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view of the navigation bar that carries the "next" action. */
    private static View next(View bar) {
        if (bar.getTag() instanceof IAction && bar.isShown()) {
            View button = bar.findViewById(R.id.btn_actionbar_item);
            return button != null ? button : bar;
        }
        if (bar instanceof ViewGroup) {
            for (int i = ((ViewGroup) bar).getChildCount() - 1; i >= 0; i--) {
                View found = next(((ViewGroup) bar).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Survey: answering every question and tapping Done uploads the report to the survey server. */
    @Test
    public void answeredSurveyIsUploaded() throws Exception {
        SurveyStandInServer server = SurveyStandInServer.start();
        int before = server.getReports().size();
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        SurveyViewPager pager = survey.findViewById(R.id.vp_surveyviewpager);
        SurveyPageAdapter pages = (SurveyPageAdapter) pager.getAdapter();

        for (int page = 0; page < pages.getCount() - 1; page++) {
            shadowOf(Looper.getMainLooper()).idle();
            first(pages.getSurveyQuestionFragment(pager.getCurrentItem()).getView(), CompoundButton.class).performClick();
            next(survey.findViewById(R.id.ab_actionbar_survey)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page + 1, pager.getCurrentItem());
        }
        survey.findViewById(R.id.textViewDone).performClick();

        List<Document> reports = server.awaitReports(before + 1, 30000);
        assertEquals(before + 1, reports.size());
        assertTrue(reports.get(before).getElementsByTagName("Question").getLength() >= pages.getCount() - 1);
        assertTrue(survey.isFinishing());
    }

    /** Survey, recreated on its first page (a rotation): answering and tapping next moves on to the second page. */
    @Test
    public void recreatedSurveyMovesOn() {
        ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class).setup();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        SurveyActivity survey = controller.get();
        SurveyViewPager pager = survey.findViewById(R.id.vp_surveyviewpager);

        first(pager, RadioButtonCenter.class).performClick();
        next(survey.findViewById(R.id.ab_actionbar_survey)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
    }
}
