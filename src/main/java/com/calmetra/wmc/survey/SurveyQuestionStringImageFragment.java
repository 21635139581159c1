/*
 * Shows a row for each option of a SurveyQuestionTypeStringImage, each with a label and an image
 * button whose picture is looked up by resource name. Selection is tracked through the views'
 * selected state rather than a checked state. Three parallel lists hold the button, an underline
 * view and the label of each row, and every change is applied to all three at the same index so
 * they highlight together. Clicks from a row or its button go to onClick, which clears all rows
 * first in SINGLE mode and toggles just one row in MULTIPLE mode. Saving, restoring and getAnswers
 * share one Bundle layout: index keys for each button's selected flag plus "feedback".
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

public class SurveyQuestionStringImageFragment extends SurveyQuestionBaseFragment implements View.OnClickListener{

    private final static String SAVE_FEEDBACK = "feedback";

    private LayoutInflater mLayoutInflater;

    private SurveyQuestionTypeStringImage mQuestion;

    /**
     * The three lists are filled together in setupViews, so position i in each one belongs to the
     * same row.
     */
    private ArrayList<View> selectedLineList;

    private ArrayList<View> textViewList;

    private ArrayList<ImageButton> answerButtons;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mActivity != null && getView() != null && question != null
                && question instanceof SurveyQuestionTypeStringImage) {
            mQuestion = (SurveyQuestionTypeStringImage) question;
            mLayoutInflater = mActivity.getLayoutInflater();
            answerButtons = new ArrayList<>();
            selectedLineList = new ArrayList<>();
            textViewList = new ArrayList<>();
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
            // Only the button's flag is stored; the underline and label states are rebuilt from it
            // on restore.
            bundle.putBoolean("" + i, answerButtons.get(i).isSelected());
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
            // Each stored flag is copied to the button, its underline and its label so the three
            // stay in step.
            answerButtons.get(i).setSelected(bundle.getBoolean("" + i));
            selectedLineList.get(i).setSelected(bundle.getBoolean("" + i));
            textViewList.get(i).setSelected(bundle.getBoolean("" + i));
        }

        if (question.isAllowFeedback()) {
            edFeedback.setText(bundle.getString(SAVE_FEEDBACK));
        }
    }

    private void setupViews() {
        ArrayList<SurveyQuestion> questionList = mQuestion.getQuestionList();
        ArrayList<String> answerList = mQuestion.getAnswerList();
        // Both lists are indexed by i, so row i pairs question text i with image name i.
        for (int i = 0; i < questionList.size() || i < answerList.size(); i++) {
            RelativeLayout questionEntry = (RelativeLayout) mLayoutInflater.inflate(
                    R.layout.survey_question_type_string_image, llQuestionRow, false);

            TextView textView = (TextView) questionEntry.findViewById(R.id.tv_question);
            ImageButton imageButton = (ImageButton) questionEntry.findViewById(R.id.ib_answer);
            View selectedLine = questionEntry.findViewById(R.id.iv_bottom_selected_line);

            // The label comes from a string resource name and the picture from a drawable name,
            // both resolved through Utils.
            textView.setText(Utils.getStringResourceByName(mActivity, questionList.get(i).getQuestion()));

            imageButton.setImageResource(Utils.getBitmapResourceIdByName(mActivity,
                    answerList.get(i)));

            // The whole row and its button share this listener, but only the button carries the
            // index tag.
            questionEntry.setOnClickListener(this);

            imageButton.setOnClickListener(this);
            imageButton.setTag(i);

            answerButtons.add(imageButton);
            selectedLineList.add(selectedLine);
            textViewList.add(textView);

            llQuestionRow.addView(questionEntry);
        }
    }

    @Override
    public void onClick(View view) {
        // findViewById searches the clicked view and its children, so a row click finds its button
        // and a button click finds the button itself.
        ImageButton btn = (ImageButton) view.findViewById(R.id.ib_answer);
        if (btn != null) {
            switch (mQuestion.getSelectionMode()) {
                case SINGLE:
                    // The new state is read before everything is cleared, so clicking the already
                    // selected row in SINGLE mode deselects it and leaves no row selected.
                    boolean selected = !btn.isSelected();
                    unselectButtons();
                    unselectLines();
                    unselectText();
                    btn.setSelected(selected);
                    // The button's tag index picks the underline and label of the same row.
                    selectedLineList.get((int) btn.getTag()).setSelected(selected);
                    textViewList.get((int) btn.getTag()).setSelected(selected);
                    break;
                case MULTIPLE:
                    // MULTIPLE toggles only the clicked row and leaves the others as they were.
                    selected = !btn.isSelected();
                    btn.setSelected(selected);
                    selectedLineList.get((int) btn.getTag()).setSelected(selected);
                    textViewList.get((int) btn.getTag()).setSelected(selected);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public Bundle getAnswers() {
        Bundle bundle = new Bundle();
        saveState(bundle);
        return bundle;
    }

    private void unselectButtons() {
        for (ImageButton imageButton : answerButtons) {
            imageButton.setSelected(false);
        }
    }

    private void unselectLines() {
        for (View view : selectedLineList) {
            view.setSelected(false);
        }
    }

    private void unselectText() {
        for (View view : textViewList) {
            view.setSelected(false);
        }
    }
}
