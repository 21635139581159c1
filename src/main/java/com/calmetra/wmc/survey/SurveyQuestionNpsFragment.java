/*
 * Builds a net promoter score row of numbered radio buttons for a SurveyQuestionTypeNps and
 * records which ones are checked. Once the activity exists, onActivityCreated casts the question,
 * inflates one component per value from 1 to getMaxValue and hands the buttons to the frame touch
 * view. This setup has to run before state is saved or restored, because both walk the same button
 * list. Checked states go into a Bundle under the keys "0", "1", ... plus "feedback" when feedback
 * is allowed, and that layout serves both instance state and getAnswers.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

public class SurveyQuestionNpsFragment extends SurveyQuestionBaseFragment {

    /**
     * Bundle key for the free-text feedback, kept apart from the numeric keys used for the
     * buttons.
     */
    private final static String SAVE_FEEDBACK = "feedback";

    private LayoutInflater mLayoutInflater;

    private SurveyQuestionTypeNps mQuestion;

    /**
     * Buttons in display order: index i is score i+1 and Bundle key "i".
     */
    private ArrayList<CompoundButton> answerCompoundButtonList;

    private SurveyFrameTouchRadio mFrameTouch;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs only when the host activity, the view and a question of the NPS type are all
        // present; otherwise every field below stays null.
        if (mActivity != null && getView() != null && question != null
                && question instanceof SurveyQuestionTypeNps) {
            mQuestion = (SurveyQuestionTypeNps) question;
            mLayoutInflater = mActivity.getLayoutInflater();
            answerCompoundButtonList = new ArrayList<>();
            setupViews();
            setupFeedbackView();
        }
    }

    private void setupViews() {
        // Number of buttons to build; a maxValue of 10 yields buttons labelled 1 to 10.
        int numbTouchRadios = mQuestion.getMaxValue();

        // The parent is passed only for layout params and the view is not attached yet, so it is
        // added to llQuestionRow once it has been filled.
        RelativeLayout questionEntry = (RelativeLayout) mLayoutInflater.inflate(
                R.layout.survey_question_type_nps, llQuestionRow, false);
        LinearLayout llNps = (LinearLayout) questionEntry.findViewById(R.id.ll_nps);
        mFrameTouch = (SurveyFrameTouchRadio) questionEntry.findViewById(R.id.frameTouchRadio);

        for(int i=0; i<numbTouchRadios; i++){
            LinearLayout llNpsComponent = (LinearLayout) mLayoutInflater.inflate(
                    R.layout.survey_question_nps_component, llNps, false);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llNpsComponent.getLayoutParams();
            // Equal weights give every score the same share of the row's width.
            lp.weight = 1;

            TextView textView = (TextView) llNpsComponent.findViewById(R.id.tv_question);
            RadioButtonCenter radioButton = (RadioButtonCenter) llNpsComponent.findViewById(R.id.rb_answer);
            // Labels are 1-based while list indices and Bundle keys are 0-based.
            textView.setText("" + (i+1));

            answerCompoundButtonList.add(radioButton);

            llNps.addView(llNpsComponent, lp);
        }

        // The frame receives the complete list so it can map touches to buttons.
        mFrameTouch.setRadioList(answerCompoundButtonList);

        llQuestionRow.addView(questionEntry);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            saveState(outState);
        }
    }

    private void saveState(Bundle bundle) {

        // The key is the button's index as a string, so the third button is stored as "2";
        // SurveyQuestionTypeNps reads the same keys.
        for (int i = 0; i < answerCompoundButtonList.size(); i++) {
            bundle.putBoolean("" + i, answerCompoundButtonList.get(i).isChecked());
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

    /**
     * Keys absent from the bundle read as false, so any button not in it comes back unchecked.
     */
    private void restoreState(Bundle bundle) {

        for (int i = 0; i < answerCompoundButtonList.size(); i++) {
            answerCompoundButtonList.get(i).setChecked(bundle.getBoolean("" + i));
        }

        if (question.isAllowFeedback()) {
            edFeedback.setText(bundle.getString(SAVE_FEEDBACK));
        }
    }

    /**
     * Returns a fresh Bundle in the key layout that SurveyQuestionTypeNps.isAnswerValid and
     * createXmlReport read.
     */
    @Override
    public Bundle getAnswers() {
        Bundle bundle = new Bundle();
        saveState(bundle);
        return bundle;
    }

    /**
     * In SINGLE mode every button is cleared and then the given one gets the new state, which
     * leaves at most one checked; other modes leave the buttons alone.
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        switch (mQuestion.getSelectionMode()) {
            case SINGLE:
                uncheckViews();
                compoundButton.setChecked(isChecked);
                break;
            default:
                break;
        }
    }

    private void uncheckViews() {
        for (CompoundButton compoundButton : answerCompoundButtonList) {
            compoundButton.setChecked(false);
        }
    }
}
