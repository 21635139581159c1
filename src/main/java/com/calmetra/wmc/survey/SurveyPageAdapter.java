/*
 * Supplies ViewPager pages for a Survey: one page per question plus a closing page. getItem picks
 * the fragment class from the question type and passes the question in the arguments under
 * "question". The adapter also tracks the live question fragments by position, so callers can
 * collect answers through getSurveyQuestionFragment. instantiateItem adds entries, including
 * fragments restored by the FragmentManager, and destroyItem removes them.
 */
package com.calmetra.wmc.survey;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public class SurveyPageAdapter extends FragmentStatePagerAdapter {
    private Context mContext;

    private Survey mSurvey;
    private SparseArray<SurveyQuestionBaseFragment> fragmentSparseArray;

    public SurveyPageAdapter(Context context, Survey survey, FragmentManager fm) {
        super(fm);

        mSurvey = survey;
        mContext = context;

        fragmentSparseArray = new SparseArray<>();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment surveyQuestionFragment = null;

        SurveyBaseQuestion question = mSurvey.getQuestion(position);

        // The last position is the closing page. With 3 questions the count is 4, so position 3
        // shows SurveyQuestionFinalFragment and is never tracked.
        if (position == getCount() - 1) {
            surveyQuestionFragment = Fragment.instantiate(mContext, SurveyQuestionFinalFragment.class.getName());
        } else if (question != null) {
            Bundle args = new Bundle();
            // Stored under "question", the key SurveyQuestionBaseFragment.onCreateView reads back.
            args.putParcelable("question", mSurvey.getQuestion(position));

            SurveyBaseQuestion.QuestionType questionType = question.getQuestionType();
            switch (questionType) {
                case TYPE_STRING_IMAGE:
                    surveyQuestionFragment = (SurveyQuestionBaseFragment) Fragment.instantiate(mContext, SurveyQuestionStringImageFragment.class.getName(), args);
                    break;
                case TYPE_STRING_CHECKBOX:
                    surveyQuestionFragment = (SurveyQuestionBaseFragment) Fragment.instantiate(mContext, SurveyQuestionStringCheckBoxFragment.class.getName(), args);
                    break;
                case TYPE_IMAGE_RATING:
                    surveyQuestionFragment = (SurveyQuestionBaseFragment) Fragment.instantiate(mContext, SurveyQuestionImageRatingFragment.class.getName(), args);
                    break;
                case TYPE_STRING_RADIOBUTTON:
                    surveyQuestionFragment = (SurveyQuestionBaseFragment) Fragment.instantiate(mContext, SurveyQuestionStringRadioButtonFragment.class.getName(), args);
                    break;
                case TYPE_NPS:
                    surveyQuestionFragment = (SurveyQuestionBaseFragment) Fragment.instantiate(mContext, SurveyQuestionNpsFragment.class.getName(), args);
                    break;
            }

            fragmentSparseArray.put(position, (SurveyQuestionBaseFragment) surveyQuestionFragment);
        } else {
            // With no question at this position, a string-image fragment gets empty arguments; its
            // question stays null, so the base fragment skips view setup.
            Bundle args = new Bundle();
            surveyQuestionFragment = Fragment.instantiate(mContext, SurveyQuestionStringImageFragment.class.getName(), args);
        }

        return surveyQuestionFragment;
    }

    @Override
    public int getCount() {
        // extra page for the closing message
        return mSurvey.getQuestionCount() + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as changed, so notifyDataSetChanged recreates all pages rather than
        // reusing them.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // Restored fragments skip getItem, so question pages are recorded here as well.
        if (position != getCount() - 1 && mSurvey.getQuestion(position) != null
                && item instanceof SurveyQuestionBaseFragment) {
            fragmentSparseArray.put(position, (SurveyQuestionBaseFragment) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the entry makes getSurveyQuestionFragment return null for pages the pager has
        // released.
        fragmentSparseArray.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for the closing page and for positions that are not currently instantiated.
     */
    public SurveyQuestionBaseFragment getSurveyQuestionFragment(int position) {
        return fragmentSparseArray.get(position);
    }

}
