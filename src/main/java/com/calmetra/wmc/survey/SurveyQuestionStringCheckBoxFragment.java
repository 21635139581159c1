/*
 * Shows one checkbox row for each SurveyQuestion of a SurveyQuestionTypeStringCompound and
 * enforces the question's selection rules. Rows are built in onActivityCreated. Touches arrive
 * either from a checkbox's own change event or from a click on its row, and both reach handleTouch
 * with the row index. handleTouch lets a mutually exclusive option clear all others, makes an
 * ordinary option clear the exclusive ones, and in SINGLE mode keeps only the touched box. Checked
 * states go into a Bundle under index keys plus "feedback", used by instance state and by
 * getAnswers; the radio button subclass reuses all of this with another row layout.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

public class SurveyQuestionStringCheckBoxFragment extends SurveyQuestionBaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{

    private final static String SAVE_FEEDBACK = "feedback";

    /**
     * Protected so the radio button subclass can inflate its own rows with the same inflater and
     * question.
     */
    protected LayoutInflater mLayoutInflater;

    protected SurveyQuestionTypeStringCompound mQuestion;

    /**
     * Boxes in the order of getQuestionList, so list index, row tag and Bundle key all refer to
     * the same option.
     */
    protected ArrayList<CompoundButton> answerCompoundButtonList;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing is built unless the activity, the view and a compound string question are all
        // present.
        if (mActivity != null && getView() != null && question != null
                && question instanceof SurveyQuestionTypeStringCompound) {
            mQuestion = (SurveyQuestionTypeStringCompound) question;
            mLayoutInflater = mActivity.getLayoutInflater();
            answerCompoundButtonList = new ArrayList<>();
            setupViews();
            setupFeedbackView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void setupViews() {
        ArrayList<SurveyQuestion> questionList = mQuestion.getQuestionList();
        for (int i = 0; i < questionList.size(); i++) {
            RelativeLayout questionEntry = (RelativeLayout) mLayoutInflater.inflate(
                    R.layout.survey_question_type_string_checkbox, llQuestionRow, false);

            TextView textView = (TextView) questionEntry.findViewById(R.id.tv_question);
            CheckBox checkBox = (CheckBox) questionEntry.findViewById(R.id.cb_answer);

            // The question text is a resource name, resolved to the displayed string through
            // Utils.
            textView.setText(Utils.getStringResourceByName(mActivity, questionList.get(i).getQuestion()));

            questionEntry.setOnClickListener(this);
            // The tag carries the row index, so onClick can reach the matching box without
            // searching.
            questionEntry.setTag(i);

            checkBox.setOnCheckedChangeListener(this);

            answerCompoundButtonList.add(checkBox);

            llQuestionRow.addView(questionEntry);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            saveState(outState);
        }
    }

    private void saveState(Bundle bundle) {

        // Same key scheme as the other survey fragments: index as string mapped to the checked
        // flag.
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

    private void restoreState(Bundle bundle) {

        // Missing keys read as false, leaving those boxes unchecked.
        for (int i = 0; i < answerCompoundButtonList.size(); i++) {
            answerCompoundButtonList.get(i).setChecked(bundle.getBoolean("" + i));
        }

        if (question.isAllowFeedback()) {
            edFeedback.setText(bundle.getString(SAVE_FEEDBACK));
        }
    }

    @Override
    public Bundle getAnswers() {
        Bundle bundle = new Bundle();
        saveState(bundle);
        return bundle;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // indexOf finds the box's position in the list, and handleTouch then looks up the option
        // at the same index.
        int index = answerCompoundButtonList.indexOf(compoundButton);
        handleTouch(compoundButton, index, isChecked);
    }

    @Override
    public void onClick(View view) {
        // A row click asks for the opposite state, so an unchecked box is passed on with isChecked
        // true.
        int index = (int) view.getTag();
        CompoundButton compoundButton = answerCompoundButtonList.get(index);
        handleTouch(compoundButton, index, !compoundButton.isChecked());
    }

    /**
     * The setChecked calls here can fire onCheckedChanged for the boxes they change, which
     * re-enters this method for those boxes.
     */
    private void handleTouch(CompoundButton compoundButton, int index, boolean isChecked) {
        SurveyQuestion question = mQuestion.getQuestionList().get(index);

        // An exclusive option clears every box and then applies the requested state to itself, so
        // at most this box ends up checked.
        if (question.isMutEx()) {//Clicked on a mutually exclusive question type, will uncheck all others
            uncheckViews();
            compoundButton.setChecked(isChecked);
        } else {//Clicked in a checkbox
            // Checking an ordinary option clears only the exclusive ones: with options A and B and
            // an exclusive "None" checked, checking A unchecks "None" and leaves B as it was.
            if (isChecked) { //is checked
                ArrayList<SurveyQuestion> questionList = mQuestion.getQuestionList();
                for (int i = 0; i < questionList.size(); i++) {
                    if (!(i == index)) { //Do not uncheck this one
                        SurveyQuestion q = questionList.get(i);
                        if (q.isMutEx()) {
                            answerCompoundButtonList.get(i).setChecked(false);
                        }
                    }
                }
                compoundButton.setChecked(isChecked);
            }

            //If the current question is not mutually exclusive, check again for (MULTIPLE or SINGLE)-SelectionMode
            switch (mQuestion.getSelectionMode()) {
                case SINGLE:
                    uncheckViews();
                    compoundButton.setChecked(isChecked);
                    break;
                case MULTIPLE:
                    compoundButton.setChecked(isChecked);
                    break;
                default:
                    break;
            }
        }
    }

    private void uncheckViews() {
        for (CompoundButton compoundButton : answerCompoundButtonList) {
            compoundButton.setChecked(false);
        }
    }
}
