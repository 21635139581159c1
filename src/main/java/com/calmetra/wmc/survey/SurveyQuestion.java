package com.calmetra.wmc.survey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of a survey question: the resource name of its text (or image) and whether choosing
 * it clears the other options (mutually exclusive).
 */
public class SurveyQuestion implements Parcelable {

    private final String question;
    private final boolean mutEx;

    public static final Creator<SurveyQuestion> CREATOR = new Creator<SurveyQuestion>() {

        @Override
        public SurveyQuestion createFromParcel(Parcel source) {
            return new SurveyQuestion(source);
        }

        @Override
        public SurveyQuestion[] newArray(int size) {
            return new SurveyQuestion[size];
        }
    };

    public SurveyQuestion(String question, boolean mutEx) {
        this.question = question;
        this.mutEx = mutEx;
    }

    private SurveyQuestion(Parcel source) {
        question = source.readString();
        mutEx = source.readInt() != 0;
    }

    public String getQuestion() {
        return question;
    }

    public boolean isMutEx() {
        return mutEx;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeInt(mutEx ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
