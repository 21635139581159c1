package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pt.vodafone.ephoneonenet.R;

/**
 * The closing page of the survey, after the last question: it tells the user that Done sends the
 * answers.
 */
public class SurveyQuestionFinalFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView message = new TextView(getActivity());
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.survey_final_message);
        return message;
    }
}
