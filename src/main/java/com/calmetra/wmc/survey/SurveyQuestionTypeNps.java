/*
 * Question type for a score from 1 to maxValue; the bound travels through a Parcel and the answer
 * is checked and reported from a Bundle. The answer Bundle uses boolean keys "0" to maxValue-1,
 * one per score, plus "feedback" for free text, which matches what SurveyQuestionNpsFragment
 * writes. isAnswerValid accepts a checked score or, when feedback is allowed, non-empty feedback,
 * and createXmlReport emits one Argument for each checked score.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.WmcApplication;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import pt.vodafone.ephoneonenet.R;

/**
 * Net promoter score type of question, the user picks a value
 * from 1 to maxValue
 */

public class SurveyQuestionTypeNps extends SurveyBaseQuestion implements Parcelable {

    /**
     * Number of scores offered, and also the number of answer keys read.
     */
    private int maxValue;

    public SurveyQuestionTypeNps(String title, SelectionMode selectionMode, QuestionType
            questionType, boolean allowFeedback, String feedbackText, int maxValue){
        super(title, selectionMode, questionType, allowFeedback, feedbackText);
        this.maxValue = maxValue;
    }

    public SurveyQuestionTypeNps(Parcel parcel) {
        super(parcel);
        // After the base fields, the parcel holds only this int, in the order writeToParcel writes
        // it.
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getClass().getName());
        parcel.writeInt(maxValue);
    }

    public int getMaxValue(){
        return maxValue;
    }

    @Override
    public void setAnswer(Bundle answer) {
        this.answer = answer;
    }

    /**
     * With maxValue 5 and key "2" true the answer is valid; with no score checked, feedback
     * allowed and feedback "ok" it is valid; with no score and feedback disabled it is not.
     */
    @Override
    public boolean isAnswerValid() {
        if(answer != null){
            for(int i=0; i<maxValue; i++){
                boolean isChecked = answer.getBoolean("" + i, false);
                if(isChecked == true){
                    return true;
                }
            }
        }
        // Feedback alone satisfies the question only when it is allowed, and an empty string
        // counts as no feedback.
        if(allowFeedback){
            if(answer != null) {
                String feedback = answer.getString("feedback");
                if (feedback != null && !feedback.isEmpty()) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void updateQuestionsAppName(String appName) {
        // Title placeholders are replaced, and the given name becomes the placeholder for the next
        // call.
        title = title.replace(appNameToReplace, appName);
        title = title.replace(thisAppNameToReplace, WmcApplication.getContext().getString(R.string.app_name));
        appNameToReplace = appName;
    }

    private void readFromParcel(Parcel parcel){
        maxValue = parcel.readInt();
    }

    /**
     * When no score is checked, the Question element is written without any Argument children.
     */
    @Override
    public void createXmlReport(XmlSerializer serializer) {
        try {
            serializer.startTag("", "Question");
            serializer.attribute("", "title", title);
            serializer.attribute("", "type", "" + decodeQuestionType(questionType));
            for(int i=0; i<maxValue; i++){
                boolean checked = answer.getBoolean("" + i);
                if(checked == true) {
                    serializer.startTag("", "Argument");
                    // Key i is reported as score i+1, so key "6" becomes answer "7".
                    serializer.attribute("", "answer", "" + (i+1));
                    // The feedback entry is written inside each Argument that is emitted.
                    super.createXmlFeedBackEntry(serializer);
                    serializer.endTag("", "Argument");
                }
            }
            serializer.endTag("", "Question");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final Creator<SurveyQuestionTypeNps> CREATOR =
            new Creator<SurveyQuestionTypeNps>() {

                @Override
                public SurveyQuestionTypeNps createFromParcel(Parcel source) {
                    return new SurveyQuestionTypeNps(source);
                }

                @Override
                public SurveyQuestionTypeNps[] newArray(int size) {
                    return new SurveyQuestionTypeNps[size];
                }
            };

    @Override
    public String getAppNameAnswer() {
        return null;
    }
}
