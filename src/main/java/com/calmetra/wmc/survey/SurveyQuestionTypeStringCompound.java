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
 * Question type String Compound
 * This kind of question can contain several radio buttons or check boxes as if it was a radio group or a group of check boxes
 */
public class SurveyQuestionTypeStringCompound extends SurveyBaseQuestion implements Parcelable {

    /**
     * Question arguments.
     */
    private ArrayList<SurveyQuestion> questionList;

    /**
     * Survey question custom parcelable creator
     */
    public static final Creator<SurveyQuestionTypeStringCompound> CREATOR = new Creator<SurveyQuestionTypeStringCompound>() {

        @Override
        public SurveyQuestionTypeStringCompound createFromParcel(Parcel source) {
            return new SurveyQuestionTypeStringCompound(source);
        }

        @Override
        public SurveyQuestionTypeStringCompound[] newArray(int size) {
            return new SurveyQuestionTypeStringCompound[size];
        }
    };

    /**
     * The list is kept by reference, not copied. The parser passes in a fresh list for each
     * question for this reason.
     */
    public SurveyQuestionTypeStringCompound(String title, SelectionMode mode, QuestionType type, boolean allowFeedback, String feedbackTitle, ArrayList<SurveyQuestion> questionList) {
        super(title, mode, type, allowFeedback, feedbackTitle);
        this.questionList = questionList;
    }

    /**
     * Readable parcelable constructor
     *
     * @param source Survey question parcelable
     */
    public SurveyQuestionTypeStringCompound(Parcel source) {
        super(source);
        // readTypedList fills an existing list, so the list must be created before readFromParcel
        // runs.
        questionList = new ArrayList<>();
        readFromParcel(source);
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getClass().getName());
        dest.writeTypedList(questionList);
    }

    private void readFromParcel(Parcel source) {
        // Reads must follow the same order as the writes in writeToParcel.
        source.readTypedList(questionList, SurveyQuestion.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets question list
     *
     * @return question list
     */
    public ArrayList<SurveyQuestion> getQuestionList() {
        return questionList;
    }

    @Override
    public void setAnswer(Bundle extras) {
        this.answer = extras;
    }

    @Override
    public boolean isAnswerValid() {
        // Answer keys are option indices as strings. With three options, keys "0" to "2" say
        // whether each option is checked. Any checked option makes the answer valid, and a missing
        // key counts as unchecked.
        if (answer != null) {
            for (int i = 0; i < this.questionList.size(); i++) {
                boolean ans = answer.getBoolean(i + "", false);
                if (ans)
                    return true;
            }
        }
        // When no option is checked, non-empty feedback text still makes the answer valid, but
        // only if the question allows feedback.
        if (allowFeedback && answer != null) {
            String feedback = answer.getString("feedback");
            if (feedback != null && !feedback.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the app name chosen for the answer for this question
     *
     * @return the app name chosen for the answer for this question,
     * returns null for questions without app name answers
     */
    @Override
    public String getAppNameAnswer() {
        return null;
    }

    @Override
    public void updateQuestionsAppName(String name) {
        //Replace the app name placeholders in the title and in the questions
        title = title.replace(appNameToReplace, name);
        // The app's own name replaces its placeholder in the title only. The options get only the
        // chosen name.
        title = title.replace(thisAppNameToReplace, WmcApplication.getContext().getString(R.string.app_name));
        ListIterator<SurveyQuestion> iterator = questionList.listIterator();
        while (iterator.hasNext()) {
            SurveyQuestion oldQuestion = iterator.next();
            // A new SurveyQuestion is built that keeps the mutex flag. iterator.set leaves each
            // option at its index, so the index keys in the answer still match.
            SurveyQuestion newQuestion = new SurveyQuestion(oldQuestion.getQuestion().replace(appNameToReplace, name), oldQuestion.isMutEx());
            iterator.set(newQuestion);
        }
        // Storing the new name as the placeholder lets a later call swap this name for another
        // one.
        appNameToReplace = name;
    }

    @Override
    public void createXmlReport(XmlSerializer xmlSerializer) {
        try {
            // Unanswered questions are left out of the report entirely.
            if (answer != null) {
                xmlSerializer.startTag("", "Question");
                xmlSerializer.attribute("", "title", title);
                xmlSerializer.attribute("", "type", decodeQuestionType(questionType) + "");
                for (int i = 0; i < this.questionList.size(); i++) {
                    boolean ans = answer.getBoolean(i + "");
                    // Writes one Argument element per checked option, in list order, each with its
                    // own feedback entry.
                    if (ans) {
                        xmlSerializer.startTag("", "Argument");
                        xmlSerializer.attribute("", "answer", questionList.get(i).getQuestion());
                        super.createXmlFeedBackEntry(xmlSerializer);
                        xmlSerializer.endTag("", "Argument");
                    }
                }
                xmlSerializer.endTag("", "Question");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
