/*
 * Reuses the checkbox fragment's state handling and selection rules but builds its rows from a
 * radio button layout. Each RadioButton joins the inherited answer list and reports through the
 * inherited onCheckedChanged, which finds its index with indexOf.
 */
package com.calmetra.wmc.survey;

import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

public class SurveyQuestionStringRadioButtonFragment extends SurveyQuestionStringCheckBoxFragment {

    /**
     * Unlike the parent, rows get no click listener or tag, so only touching the radio button
     * itself changes the answer.
     */
    @Override
    protected void setupViews() {
        ArrayList<SurveyQuestion> questionList = mQuestion.getQuestionList();
        for (int i = 0; i < questionList.size(); i++) {
            RelativeLayout questionEntry = (RelativeLayout) mLayoutInflater.inflate(
                    R.layout.survey_question_type_string_radiobutton, llQuestionRow, false);

            TextView textView = (TextView) questionEntry.findViewById(R.id.tv_question);
            RadioButton radioButton = (RadioButton) questionEntry.findViewById(R.id.rb_answer);

            textView.setText(Utils.getStringResourceByName(mActivity, questionList.get(i).getQuestion()));
            radioButton.setOnCheckedChangeListener(this);

            answerCompoundButtonList.add(radioButton);

            llQuestionRow.addView(questionEntry);
        }
    }
}
