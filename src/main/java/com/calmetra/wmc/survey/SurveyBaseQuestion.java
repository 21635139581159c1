/*
 * Base type for survey questions, which are carried between components as Parcelables and written
 * out as XML. The shared fields are title, selection mode, type, feedback settings, question
 * number and an answer Bundle. Subclasses build XML and check answers through the abstract
 * methods. Parcel data must start with the concrete class name, which CREATOR reads to choose the
 * subclass constructor. The fields read by readFromParcel follow in the order writeToParcel writes
 * them.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Abstract class for each question that the {@link Survey} is build upon<br/>
 * A question may contain answer options and optionally, allow feedback
 */
public abstract class SurveyBaseQuestion implements Parcelable {

    /**
     * XML element and attribute names for question reports; createXmlFeedBackEntry writes the
     * feedback attribute.
     */
    public static final String QUESTION_TAG = "Question";
    public static final String QUESTION_TYPE_ATTRIBUTE = "type";

    public static final String ARGUMENT_TAG = "Argument";
    public static final String ARGUMENT_ATTRIBUTE_QUESTION = "question";
    public static final String ARGUMENT_ATTRIBUTE_ANSWER = "answer";
    public static final String ARGUMENT_ATTRIBUTE_FEEDBACK = "feedback";

    public static final String QUESTION_TITLE_ATTRIBUTE = "title";

    public enum QuestionType {
        TYPE_IMAGE_RATING,
        TYPE_NPS,
        TYPE_STRING_CHECKBOX,
        TYPE_STRING_IMAGE,
        TYPE_STRING_RADIOBUTTON,
        INVALID
    }

    public enum SelectionMode {
        MULTIPLE, SINGLE
    }

    protected String title;
    /**
     * Not set by the field constructor; stays 0 until setQuestionNumber is called, and the
     * fragment shows it as "N.".
     */
    protected int questionNumber;
    protected SelectionMode selectionMode;
    protected QuestionType questionType;
    /**
     * Holds the user's answer; createXmlFeedBackEntry reads its "feedback" string, so it must be
     * set before report creation when feedback is allowed.
     */
    protected Bundle answer;
    protected boolean allowFeedback;
    protected String feedbackTitle;
    protected String appNameToReplace = "OTT";
    protected String thisAppNameToReplace = "app_name";

    public SurveyBaseQuestion(Parcel in) {
        readFromParcel(in);
    }

    public SurveyBaseQuestion(String title,
                              SelectionMode selectionMode,
                              QuestionType questionType,
                              boolean allowFeedback,
                              String feedbackTitle) {
        super();
        this.title = title;
        this.selectionMode = selectionMode;
        this.questionType = questionType;
        this.allowFeedback = allowFeedback;
        this.feedbackTitle = feedbackTitle;
        // Radio buttons allow one choice, so SINGLE overrides whatever mode was passed in.
        if (questionType == QuestionType.TYPE_STRING_RADIOBUTTON) {
            this.selectionMode = SelectionMode.SINGLE;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Writes the class content to a {@link Parcel} object
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The field order here is the order readFromParcel must read back.
        parcel.writeString(title);
        parcel.writeString(selectionMode.name());
        parcel.writeString(questionType.name());
        parcel.writeByte((byte) (allowFeedback ? 1 : 0));
        parcel.writeString(feedbackTitle);
        parcel.writeInt(questionNumber);
        parcel.writeParcelable(answer, flags);
    }

    /**
     * Reads the class content from a {@link Parcel} object
     */
    private void readFromParcel(Parcel parcel) {
        title = parcel.readString();
        selectionMode = SelectionMode.valueOf(parcel.readString());
        questionType = QuestionType.valueOf(parcel.readString());
        int feedbackAllowed = parcel.readInt();
        if (feedbackAllowed == 1) {
            allowFeedback = true;
        } else {
            allowFeedback = false;
        }
        feedbackTitle = parcel.readString();
        questionNumber = parcel.readInt();
        // Bundle's own class loader is passed so the answer can be unparcelled.
        answer = parcel.readParcelable(Bundle.class.getClassLoader());
    }

    public static final Parcelable.Creator<SurveyBaseQuestion> CREATOR =
            new Parcelable.Creator<SurveyBaseQuestion>() {

                /**
                 * The actual {@link SurveyBaseQuestion} object is encoded on the first {@link
                 * String} object that was written to parcel
                 */
                @Override
                public SurveyBaseQuestion createFromParcel(Parcel source) {
                    // Consumes the leading class-name string; the subclass constructor then reads
                    // the remaining fields from the same position.
                    String derivedClassName = source.readString();
                    if (derivedClassName.equals(SurveyQuestionTypeStringImage.class.getName())) {
                        return new SurveyQuestionTypeStringImage(source);
                    } else if (derivedClassName.equals(SurveyQuestionTypeStringCompound.class.getName())) {
                        return new SurveyQuestionTypeStringCompound(source);

                    } else if (derivedClassName.equals(SurveyQuestionTypeImageRating.class.getName())) {
                        return new SurveyQuestionTypeImageRating(source);
                    } else if (derivedClassName.equals(SurveyQuestionTypeNps.class.getName())) {
                        return new SurveyQuestionTypeNps(source);
                    }
                    // An unrecognised class name yields null rather than a question.
                    return null;
                }

                @Override
                public SurveyBaseQuestion[] newArray(int size) {
                    return new SurveyBaseQuestion[size];
                }

            };

    public void setQuestionNumber(int questionNumber) {
        this.questionNumber = questionNumber;
    }

    /**
     * Maps numeric type codes to types, e.g. 3 gives TYPE_IMAGE_RATING; any value outside 1 to 5
     * gives INVALID.
     */
    public static QuestionType decodeQuestionType(int value) {
        QuestionType result;
        switch (value) {
            case 1:
                result = QuestionType.TYPE_STRING_IMAGE;
                break;
            case 2:
                result = QuestionType.TYPE_STRING_CHECKBOX;
                break;
            case 3:
                result = QuestionType.TYPE_IMAGE_RATING;
                break;
            case 4:
                result = QuestionType.TYPE_STRING_RADIOBUTTON;
                break;
            case 5:
                result = QuestionType.TYPE_NPS;
                break;
            default:
                result = QuestionType.INVALID;
        }
        return result;
    }

    /**
     * Inverse of the int overload, e.g. TYPE_NPS gives 5; INVALID falls through the switch and
     * returns -1.
     */
    public static int decodeQuestionType(QuestionType type) {
        int result = -1;
        switch (type) {
            case TYPE_STRING_IMAGE:
                result = 1;
                break;
            case TYPE_STRING_CHECKBOX:
                result = 2;
                break;
            case TYPE_IMAGE_RATING:
                result = 3;
                break;
            case TYPE_STRING_RADIOBUTTON:
                result = 4;
                break;
            case TYPE_NPS:
                result = 5;
                break;
        }
        return result;
    }

    /**
     * Matches enum names case-insensitively, so "multiple" gives MULTIPLE; any unrecognised text
     * falls back to SINGLE.
     */
    public static SelectionMode decodeSelectionMode(String code) {
        if (code.equalsIgnoreCase(SelectionMode.MULTIPLE.toString())) {
            return SelectionMode.MULTIPLE;
        } else if (code.equalsIgnoreCase(SelectionMode.SINGLE.toString())) {
            return SelectionMode.SINGLE;
        } else {
            return SelectionMode.SINGLE;
        }
    }

    public String getFeedbackTitle() {
        return feedbackTitle;
    }

    public boolean isAllowFeedback() {
        return allowFeedback;
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public String getTitle() {
        return title;
    }

    public int getQuestionNumber() {
        return questionNumber;
    }

    public QuestionType getQuestionType() {
        return questionType;
    }

    /**
     * Appends question xml entry with feedback argument<br/>
     * Do nothing if feedback isn't allowed
     *
     * @param serializer onto which append the argument
     */
    public void createXmlFeedBackEntry(XmlSerializer serializer) {
        // An IOException from the serializer is printed and swallowed, so report creation
        // continues without the attribute.
        if (allowFeedback) {
            try {
                serializer.attribute("", ARGUMENT_ATTRIBUTE_FEEDBACK, answer.getString("feedback"));
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    public abstract String getAppNameAnswer();

    /**
     * Appends question xml entry with relevant arguments<br/>
     *
     * @param serializer onto which append the arguments
     */
    public abstract void createXmlReport(XmlSerializer serializer);

    public abstract void setAnswer(Bundle answer);

    public abstract boolean isAnswerValid();

    public abstract void updateQuestionsAppName(String appName);
}
