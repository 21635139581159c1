/*
 * Builds a Survey from survey XML by pull parsing, one event at a time. Static fields hold the
 * Question being read: its start tag sets the type, title, selection mode and feedback settings,
 * each Argument start tag adds to the lists according to that type, and its end tag builds the
 * matching question object, adds it to the survey and resets the fields. Because this state is
 * static, a call shares it with any other call running at the same time.
 */
package com.calmetra.wmc.survey;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.vodafone.ephoneonenet.R;

public class SurveyXmlParser {

    /**
     * Tag names are compared ignoring case; attributes are looked up by exact name with a null
     * namespace.
     */
    private static String QUESTION_TAG = "Question";
    private static String ARGUMENT_TAG = "Argument";
    private static String QUESTION_ATTRIBUTE_TYPE = "type";
    private static String QUESTION_ATTRIBUTE_TITLE = "title";
    private static String QUESTION_ATTRIBUTE_SELECTION_MODE = "selectionMode";
    private static String QUESTION_ATTRIBUTE_ALLOW_FEEDBACK = "allowFeedback";
    private static String QUESTION_ATTRIBUTE_FEEDBACK_TITLE = "feedbackTitle";
    private static String ARGUMENT_ATTRIBUTE_MUTEX = "mutex";
    private static String ARGUMENT_ATTRIBUTE_QUESTION = "question";
    private static String ARGUMENT_ATTRIBUTE_ANSWER = "answer";

    private static Survey mSurvey;

    private static SurveyBaseQuestion.QuestionType questionType;
    private static SurveyBaseQuestion.SelectionMode selectionMode;
    private static String title;
    private static boolean allowFeedback;
    private static String feedbackTitle;
    private static ArrayList<SurveyQuestion> questionList;
    private static ArrayList<String> answerList;
    private static Context mContext;

    /**
     * Read the survey object from a xml file
     *
     * @param context current context
     * @param file    survey file
     * @return survey object
     */
    public static Survey readXmlSurvey(Context context, InputStream file) {
        // The lists and the survey are recreated at the start of each call so questions from an
        // earlier parse are not carried over.
        mContext = context;
        questionList = new ArrayList<SurveyQuestion>();
        answerList = new ArrayList<String>();
        mSurvey = new Survey(mContext);
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(file, "UTF-8");
            int eventType = xpp.getEventType();
            // The first event is START_DOCUMENT, which parseQuestion ignores; each event is
            // handled before the parser advances.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                parseQuestion(xpp, eventType);
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mSurvey;
    }

    private static void parseQuestion(XmlPullParser xpp, int eventType) {
        String element = "";
        switch (eventType) {
            case XmlPullParser.START_TAG:
                element = xpp.getName();
                if (element.equalsIgnoreCase(QUESTION_TAG)) {
                    parseQuestionTag(xpp);
                } else if (element.equalsIgnoreCase(ARGUMENT_TAG)) {
                    // The Argument is read according to the type set by the last Question start
                    // tag.
                    parseArgumentTag(xpp, questionType);
                }
                break;
            case XmlPullParser.END_TAG:
                element = xpp.getName();
                if (element.equalsIgnoreCase(QUESTION_TAG)) {
                    // The question is built only at its end tag so all of its Arguments are
                    // collected first; the reset must follow because the compound and image
                    // constructors keep the list objects they are given.
                    createSurveyQuestion();
                    resetTempQuestionVariables();
                }
                break;
            default:
                //Do nothing. Other types including text and CDATA are ignored.
                break;
        }
    }

    private static void createSurveyQuestion() {

        // Questions of unsupported or INVALID type are dropped here, along with their Arguments.
        switch (questionType) {
            case TYPE_STRING_IMAGE:
                // Only this type receives answerList; in it answerList.get(i) pairs with
                // questionList.get(i).
                mSurvey.addQuestion(new SurveyQuestionTypeStringImage(title, selectionMode, questionType, allowFeedback, feedbackTitle, questionList, answerList));
                break;
            case TYPE_STRING_RADIOBUTTON:
            case TYPE_STRING_CHECKBOX:
                mSurvey.addQuestion(new SurveyQuestionTypeStringCompound(title, selectionMode, questionType, allowFeedback, feedbackTitle, questionList));
                break;
            case TYPE_IMAGE_RATING:
                mSurvey.addQuestion(new SurveyQuestionTypeImageRating(title, selectionMode, questionType, allowFeedback, feedbackTitle, questionList));
                break;
            case TYPE_NPS:
                // NPS questions take no argument list; anything collected for them is discarded.
                mSurvey.addQuestion(new SurveyQuestionTypeNps(title, selectionMode, questionType, allowFeedback, feedbackTitle, 10));
                break;
            default:
                //Other types are not supported
                break;
        }
    }

    private static void parseQuestionTag(XmlPullParser xpp) {
        int questionTag = 0;
        try {
            // A missing or non-integer type throws NumberFormatException, making the question
            // INVALID so it is skipped at its end tag.
            questionTag = Integer.parseInt(xpp.getAttributeValue(null, QUESTION_ATTRIBUTE_TYPE));
            title = xpp.getAttributeValue(null, QUESTION_ATTRIBUTE_TITLE);
            String selection_mode = xpp.getAttributeValue(null, QUESTION_ATTRIBUTE_SELECTION_MODE);
            // Only a case-insensitive "true" enables feedback; a missing attribute gives false.
            allowFeedback = Boolean.parseBoolean(xpp.getAttributeValue(null, QUESTION_ATTRIBUTE_ALLOW_FEEDBACK));
            if (allowFeedback) {
                feedbackTitle = xpp.getAttributeValue(null, QUESTION_ATTRIBUTE_FEEDBACK_TITLE);
                // Without an explicit feedback title, the localized "other" string followed by ":
                // " is used.
                if (feedbackTitle == null) {
                    feedbackTitle = mContext.getString(R.string.survey_other) + ": ";
                }
            }
            questionType = SurveyBaseQuestion.decodeQuestionType(questionTag);
            selectionMode = SurveyBaseQuestion.decodeSelectionMode(selection_mode);
        } catch (NumberFormatException e) {
            questionType = SurveyBaseQuestion.QuestionType.INVALID;
        }
    }

    private static void parseArgumentTag(XmlPullParser xpp, SurveyBaseQuestion.QuestionType questionType) {
        // With INVALID the Argument is ignored, which also covers Arguments that appear outside
        // any Question.
        switch (questionType) {
            case TYPE_STRING_IMAGE:
                parseArgumentTapTypeStringImage(xpp);
                break;
            case TYPE_STRING_RADIOBUTTON:
                parseArgumentTapTypeStringRadioButton(xpp);
                break;
            case TYPE_STRING_CHECKBOX:
                parseArgumentTapTypeStringCheckBox(xpp);
                break;
            case TYPE_IMAGE_RATING:
                parseArgumentTapTypeImageRating(xpp);
                break;
            case TYPE_NPS:
                parseArgumentTapTypeNps(xpp);
                break;
            default:
                //Do nothing
                break;
        }
    }

    /**
     * Parse type string image argument question and answer.
     *
     * @param xpp Xml pull parser
     */
    private static void parseArgumentTapTypeStringImage(XmlPullParser xpp) {
        // A missing attribute adds null; the answer goes to the same index as its question, which
        // keeps the two lists aligned.
        String question = xpp.getAttributeValue(null, ARGUMENT_ATTRIBUTE_QUESTION);
        String answer = xpp.getAttributeValue(null, ARGUMENT_ATTRIBUTE_ANSWER);
        questionList.add(new SurveyQuestion(question, false));
        answerList.add(answer);
    }

    /**
     * Parse type string checkbox question.
     *
     * @param xpp Xml pull parser
     */
    private static void parseArgumentTapTypeStringCheckBox(XmlPullParser xpp) {
        String question = xpp.getAttributeValue(null, ARGUMENT_ATTRIBUTE_QUESTION);
        // The mutex attribute parses like allowFeedback, so a missing one gives false.
        boolean mutext = Boolean.parseBoolean(xpp.getAttributeValue(null, ARGUMENT_ATTRIBUTE_MUTEX));
        questionList.add(new SurveyQuestion(question, mutext));
    }

    /**
     * Parse type image rating argument question.
     *
     * @param xpp Xml pull parser
     */
    private static void parseArgumentTapTypeImageRating(XmlPullParser xpp) {
        // Image rating arguments ignore any mutex attribute and are always stored as
        // non-exclusive.
        String question = xpp.getAttributeValue(null, ARGUMENT_ATTRIBUTE_QUESTION);
        questionList.add(new SurveyQuestion(question, false));
    }

    /**
     * Parse type string radio argument question.
     *
     * @param xpp Xml pull parser
     */
    private static void parseArgumentTapTypeStringRadioButton(XmlPullParser xpp) {
        // Read the same way as check box arguments: question text plus the parsed mutex flag.
        String question = xpp.getAttributeValue(null, ARGUMENT_ATTRIBUTE_QUESTION);
        boolean mutext = Boolean.parseBoolean(xpp.getAttributeValue(null, ARGUMENT_ATTRIBUTE_MUTEX));
        questionList.add(new SurveyQuestion(question, mutext));
    }

    /**
     * NPS Argument tags are accepted but add nothing.
     */
    private static void parseArgumentTapTypeNps(XmlPullParser xpp) {
        //No arguments here
    }

    private static void resetTempQuestionVariables() {
        // New lists are created instead of clearing the old ones, because the question just built
        // still holds those.
        questionList = new ArrayList<SurveyQuestion>();
        answerList = new ArrayList<String>();
        title = null;
        selectionMode = null;
        allowFeedback = false;
        // INVALID stays set until the next Question start tag, so stray Arguments in between are
        // ignored.
        questionType = SurveyBaseQuestion.QuestionType.INVALID;
    }
}
