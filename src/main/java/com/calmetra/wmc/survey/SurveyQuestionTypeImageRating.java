/*
 * Question type holding a list of SurveyQuestion items that are each rated on their own; it can be
 * sent through a Parcel and written into an XML report. Answers arrive as a Bundle through
 * setAnswer and are read with integer keys "0", "1", ... that match positions in questionList.
 * writeToParcel puts the class name first and then the typed list, and the Parcel constructor
 * passes the parcel to the base constructor before reading that list back with
 * SurveyQuestion.CREATOR.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.WmcApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

import org.xmlpull.v1.XmlSerializer;

import pt.vodafone.ephoneonenet.R;

/**
 * Image rating type of question, simple list of String item
 * arguments with a respective rating for each one
 */
public class SurveyQuestionTypeImageRating extends SurveyBaseQuestion implements Parcelable {

    /**
     * Items in display order; position i maps to answer key "i".
     */
    private ArrayList<SurveyQuestion> questionList;

    public SurveyQuestionTypeImageRating(String title, SelectionMode selectionMode, QuestionType
            questionType, boolean allowFeedback, String feedbackText, ArrayList<SurveyQuestion>
                                                 questionList){
        super(title, selectionMode, questionType, allowFeedback, feedbackText);
        this.questionList = questionList;
    }

    public SurveyQuestionTypeImageRating(Parcel parcel) {
        super(parcel);
        // The list has to exist before readTypedList fills it.
        questionList = new ArrayList<>();
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getClass().getName());
        parcel.writeTypedList(questionList);
    }

    public ArrayList<SurveyQuestion> getQuestionList(){
        return questionList;
    }

    @Override
    public void setAnswer(Bundle answer) {
        this.answer = answer;
    }

    @Override
    public boolean isAnswerValid() {
        // Any answer is accepted, including none.
        return true;
    }

    @Override
    public void updateQuestionsAppName(String appName) {
        // Title placeholders: appNameToReplace becomes the given name and thisAppNameToReplace
        // becomes this app's own name from resources.
        title = title.replace(appNameToReplace, appName);
        title = title.replace(thisAppNameToReplace, WmcApplication.getContext().getString(R.string.app_name));
        // Each item is swapped through the iterator for a new SurveyQuestion with the replaced
        // text and the same mutually exclusive flag, so the list size and order stay the same.
        ListIterator<SurveyQuestion> it = questionList.listIterator();
        while (it.hasNext()){
            SurveyQuestion question = it.next();
            SurveyQuestion newQuestion = new SurveyQuestion(question.getQuestion().replace(appNameToReplace, appName), question.isMutEx());
            it.set(newQuestion);
        }
        // Keeping the new name as the placeholder lets a later call replace this name with another
        // one.
        appNameToReplace = appName;
    }

    private void readFromParcel(Parcel parcel){
        parcel.readTypedList(questionList, com.calmetra.wmc.survey.SurveyQuestion.CREATOR);
    }

    @Override
    public void createXmlReport(XmlSerializer serializer) {
        try {
            // Without an answer nothing is written, not even an empty Question element.
            if(answer != null) {
                serializer.startTag("", "Question");
                serializer.attribute("", "title", title);
                serializer.attribute("", "type", "" + decodeQuestionType(questionType));
                for (int i = 0; i < questionList.size(); ++i) {
                    serializer.startTag("", "Argument");
                    serializer.attribute("", "question", questionList.get(i).getQuestion());
                    // getInt returns 0 for a missing key, so an unrated item is reported as 0.
                    serializer.attribute("", "answer", "" + answer.getInt("" + i));
                    // The feedback entry is written inside every Argument, so it repeats once per
                    // item.
                    super.createXmlFeedBackEntry(serializer);
                    serializer.endTag("", "Argument");
                }
                serializer.endTag("", "Question");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final Creator<SurveyQuestionTypeImageRating> CREATOR =
            new Creator<SurveyQuestionTypeImageRating>() {

                @Override
                public SurveyQuestionTypeImageRating createFromParcel(Parcel source) {
                    return new SurveyQuestionTypeImageRating(source);
                }

                @Override
                public SurveyQuestionTypeImageRating[] newArray(int size) {
                    return new SurveyQuestionTypeImageRating[size];
                }
            };

    @Override
    public String getAppNameAnswer() {
        return null;
    }
}
