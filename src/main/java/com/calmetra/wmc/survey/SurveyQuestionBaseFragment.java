/*
 * Base fragment for one survey question page. onCreateView reads the question from the "question"
 * argument and inflates the shared card layout. onActivityCreated then finds the card views and
 * fills in the number and title, but only when the activity, view and question are all present.
 * Subclasses call super first, add their answer rows to llQuestionRow and then call
 * setupFeedbackView, which relies on mActivity and llQuestionRow set during that step. getAnswers
 * lets the adapter's owner collect results.
 */
package com.calmetra.wmc.survey;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.control.ControlManager;

import pt.vodafone.ephoneonenet.R;

public abstract class SurveyQuestionBaseFragment extends Fragment {
    protected SurveyBaseQuestion question;

    protected RelativeLayout rlQuestionCard;
    protected LinearLayout llQuestionRow;
    protected TextView tvQuestionNumber;
    protected TextView tvQuestionTitle;
    protected TextView tvFeedback;
    protected EditText edFeedback;
    /**
     * Set in onActivityCreated; onConfigurationChanged and setupFeedbackView use it afterwards.
     */
    protected FragmentActivity mActivity;

    public static void setFragmentTag(String tag) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        if (mActivity != null && getView() != null && question != null) {
            rlQuestionCard = (RelativeLayout) getView().findViewById(R.id.questionCard);
            llQuestionRow = (LinearLayout) getView().findViewById(R.id.ll_questionRow);
            tvQuestionNumber = (TextView) getView().findViewById(R.id.tv_question_number);
            tvQuestionTitle = (TextView) getView().findViewById(R.id.tv_question_title);

            setupView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets adjust the card margins; the card view is looked up again if setup was
        // skipped.
        if (ControlManager.getInstance().isTablet() && getView() != null) {
            if (rlQuestionCard == null) {
                rlQuestionCard = ((RelativeLayout) getView().findViewById(R.id.questionCard));
            }
            if (rlQuestionCard != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rlQuestionCard.getLayoutParams();
                if (layoutParams != null) {
                    Resources r = mActivity.getResources();
                    // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 16.6 becomes
                    // 17.
                    int leftMarginInPx = (int) (r.getDimension(R.dimen.survey_card_left_margin) + 0.5f);
                    int rightMarginInPx = (int) (r.getDimension(R.dimen.survey_card_right_margin) + 0.5f);
                    layoutParams.leftMargin = leftMarginInPx;
                    layoutParams.rightMargin = rightMarginInPx;
                    rlQuestionCard.setLayoutParams(layoutParams);
                }
            }
        }
    }

    private void setupView() {
        // Shows the number with a trailing dot, e.g. 3 becomes "3.".
        tvQuestionNumber.setText(question.getQuestionNumber() + ".");
        tvQuestionTitle.setText(question.getTitle());
    }

    public abstract Bundle getAnswers();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must not be null; the adapter always supplies a Bundle, with the question
        // under this key when one exists.
        question = (SurveyBaseQuestion) getArguments().getParcelable("question");

        return inflater.inflate(R.layout.survey_question, container, false);
    }

    protected void setupFeedbackView() {
        if (question.isAllowFeedback()) {
            LayoutInflater layoutInflater = mActivity.getLayoutInflater();
            // Inflated without attaching so it takes llQuestionRow's layout params, then added
            // explicitly after the subclass's answer rows.
            RelativeLayout rlFeedback = (RelativeLayout) layoutInflater.inflate(R.layout.survey_question_type_feedback, llQuestionRow, false);
            tvFeedback = (TextView) rlFeedback.findViewById(R.id.tv_feedbacktitle);
            edFeedback = (EditText) rlFeedback.findViewById(R.id.et_feedback);
            tvFeedback.setText(question.getFeedbackTitle());
            llQuestionRow.addView(rlFeedback);
        }
    }
}
