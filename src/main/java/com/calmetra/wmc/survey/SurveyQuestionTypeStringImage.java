package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Question type Image with Text
 * This kind of question can contain an image with a text message
 */
public class SurveyQuestionTypeStringImage extends SurveyBaseQuestion implements Parcelable {

    /**
     * Question arguments. Question messages.
     */
    private ArrayList<SurveyQuestion> questionList;
    /**
     * Question arguments. Answers.
     */
    private ArrayList<String> answerList;

    /**
     * Survey question custom parcelable creator
     */
    public static final Creator<SurveyQuestionTypeStringImage> CREATOR = new Creator<SurveyQuestionTypeStringImage>() {

        @Override
        public SurveyQuestionTypeStringImage createFromParcel(Parcel source) {
            return new SurveyQuestionTypeStringImage(source);
        }

        @Override
        public SurveyQuestionTypeStringImage[] newArray(int size) {
            return new SurveyQuestionTypeStringImage[size];
        }
    };

    /**
     * Constructor from string title, selection mode, question type and question string arrays
     *
     * @param title string question title
     * @param mode  selection mode
     * @param type  string question type
     */
    public SurveyQuestionTypeStringImage(String title, SelectionMode mode, QuestionType type, boolean allowFeedback, String feedbackTitle, ArrayList<SurveyQuestion> questionList, ArrayList<String> answerList) {
        // questionList and answerList run in parallel: entry i of each comes from the same
        // Argument element.
        super(title, mode, type, allowFeedback, feedbackTitle);
        this.questionList = questionList;
        this.answerList = answerList;
    }

    /**
     * Readable parcelable constructor
     *
     * @param source Survey question parcelable
     */
    public SurveyQuestionTypeStringImage(Parcel source) {
        super(source);
        questionList = new ArrayList<>();
        // Both lists must exist before readFromParcel fills them.
        answerList = new ArrayList<>();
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
        dest.writeStringList(answerList);
    }

    private void readFromParcel(Parcel source) {
        // Same order as writeToParcel: the typed list first, then the string list.
        source.readTypedList(questionList, SurveyQuestion.CREATOR);
        source.readStringList(answerList);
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

    /**
     * Gets answer list
     *
     * @return answer list
     */
    public ArrayList<String> getAnswerList() {
        return answerList;
    }

    @Override
    public void setAnswer(Bundle extras) {
        this.answer = extras;
    }

    @Override
    public boolean isAnswerValid() {
        // Keys are option indices as strings, so with two options the keys are "0" and "1". Any
        // checked option is a valid answer, and a missing key counts as unchecked.
        if (answer != null) {
            for (int i = 0; i < questionList.size(); i++) {
                boolean ans = answer.getBoolean(i + "", false);
                if (ans)
                    return true;
            }
        }
        // When no option is checked, non-empty feedback text still counts, but only if the
        // question allows feedback.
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
        // Returns the text of the first checked option in list order. Returns null when there is
        // no answer or nothing is checked.
        if (answer != null) {
            for (int i = 0; i < questionList.size(); i++) {
                boolean ans = answer.getBoolean(i + "", false);
                if (ans) {
                    return questionList.get(i).getQuestion();
                }
            }
        }
        return null;
    }

    /**
     * This type has no placeholders of its own. It reports a chosen name through getAppNameAnswer
     * instead of taking one.
     */
    @Override
    public void updateQuestionsAppName(String name) {
        //Not used
    }

    @Override
    public void createXmlReport(XmlSerializer xmlSerializer) {
        try {
            xmlSerializer.startTag("", "Question");
            xmlSerializer.attribute("", "title", title);
            xmlSerializer.attribute("", "type", decodeQuestionType(questionType) + "");
            // Writes one Argument element per checked option, in list order. answerList is not
            // written to the report.
            for (int i = 0; i < questionList.size(); i++) {
                boolean ans = answer != null && answer.getBoolean(i + "");
                if (ans) {
                    xmlSerializer.startTag("", "Argument");
                    xmlSerializer.attribute("", "answer", questionList.get(i).getQuestion());
                    super.createXmlFeedBackEntry(xmlSerializer);
                    xmlSerializer.endTag("", "Argument");
                }
            }
            xmlSerializer.endTag("", "Question");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
