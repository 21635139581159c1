/*
 * Question page where the user rates each image with a RatingBar, plus optional free-text
 * feedback. After base setup it inflates one image and rating row per entry of the question list
 * and keeps the bars in display order. The same bundle layout serves both state saving and answer
 * collection: each bar's progress under its index as a string, and the feedback text under
 * "feedback". Restoring uses that layout again, in onViewStateRestored, which runs after
 * onActivityCreated has rebuilt the bars.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

public class SurveyQuestionImageRatingFragment extends SurveyQuestionBaseFragment {
    private static final String SAVE_FEEDBACK = "feedback";

    private SurveyQuestionTypeImageRating mQuestion;

    private LayoutInflater mLayoutInflater;
    /**
     * Index in this list is the key used for saved progress and answers, so order must match the
     * question list.
     */
    private ArrayList<RatingBar> answerButtons;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mActivity != null && getView() != null && question != null && question instanceof SurveyQuestionTypeImageRating) {
            mQuestion = (SurveyQuestionTypeImageRating) question;

            mLayoutInflater = mActivity.getLayoutInflater();
            answerButtons = new ArrayList<>();
            setupViews();
            setupFeedbackView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            saveState(outState);
        }
    }

    private void saveState(Bundle bundle) {
        for (int i = 0; i < answerButtons.size(); i++) {
            // Keys are "0", "1", ... in row order; two bars at progress 4 and 2 give {"0": 4, "1":
            // 2}.
            bundle.putInt("" + i, answerButtons.get(i).getProgress());
        }

        if (question.isAllowFeedback()) {
            bundle.putString(SAVE_FEEDBACK, edFeedback.getText().toString());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    private void restoreState(Bundle bundle) {
        for (int i = 0; i < answerButtons.size(); i++) {
            // A missing key reads as 0, which resets that bar.
            answerButtons.get(i).setProgress(bundle.getInt("" + i));
        }

        if (question.isAllowFeedback()) {
            edFeedback.setText(bundle.getString(SAVE_FEEDBACK));
        }
    }

    private void setupViews() {
        ArrayList<SurveyQuestion> questionList = mQuestion.getQuestionList();
        int i = 0;
        for (i = 0; i < questionList.size(); i++) {
            RelativeLayout questionEntry = (RelativeLayout) mLayoutInflater.inflate(R.layout.survey_question_type_image_rating, llQuestionRow, false);
            ImageView imageView = (ImageView) questionEntry.findViewById(R.id.iv_question);
            RatingBar ratingBar = (RatingBar) questionEntry.findViewById(R.id.rb_answer);

            // Clearing with 0 first drops any drawable the inflated layout set before the named
            // image is applied.
            imageView.setImageResource(0);
            // The entry's question text is used as a drawable resource name, not as displayed
            // text.
            imageView.setImageResource(Utils.getBitmapResourceIdByName(mActivity, questionList.get(i).getQuestion()));
            answerButtons.add(ratingBar);
            llQuestionRow.addView(questionEntry);
        }

    }

    /**
     * Build a {@link Bundle} with all the selected answers
     *
     * @return bundle with the selected answers
     */
    @Override
    public Bundle getAnswers() {
        Bundle bundle = new Bundle();
        // Reuses the saved-state layout, so the answer bundle holds per-index progress and, when
        // allowed, the "feedback" text that createXmlFeedBackEntry reads.
        saveState(bundle);

        return bundle;
    }
}
