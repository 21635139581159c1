/*
 * Shows the FAQs as an expandable list of question and answer pairs read from one string array.
 * Above it sits an action bar whose back button closes the activity. The activity is cached in
 * mActivity in onActivityCreated and then used for view lookup, resources and finishing. The tv
 * field is shared: addActionBar resolves the back icon into it, and the back action reads
 * tv.resourceId later.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Settings FAQs Fragment
 */
public class SettingsFaqsFragment extends BaseFragment {

    private FragmentActivity mActivity;
    /**
     * Reused for every theme lookup, so it holds whatever attribute was resolved last; after
     * setup, that is the back icon.
     */
    private TypedValue tv = new TypedValue();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "SettingsFaqsFragment";
        return inflater.inflate(R.layout.settings_faqs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        if (mActivity != null) {
            setUIComponents();
        }
    }

    /**
     * Method used to set the UI components
     */
    private void setUIComponents() {
        addActionBar();

        final ExpandableListView elvFaqs = (ExpandableListView) mActivity.findViewById(R.id.elv_faqs);

        // The listener stays registered, so the indicator bounds are recomputed on every global
        // layout, for example after a width change.
        ViewTreeObserver vto = elvFaqs.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Places the expand indicator in the last 80 pixels of the list. For example, with
                // getRight() at 480 and a width of 480, the bounds are 400 to 480.
                elvFaqs.setIndicatorBounds(elvFaqs.getRight() - 80,
                        elvFaqs.getWidth());
            }
        });

        List<Pair<String, String>> questionsAnswersList = new ArrayList<>();
        String[] questionsAnswers = mActivity.getResources().getStringArray(R.array.setting_faqs);
        // The array alternates question and answer, so it must hold an even number of entries. For
        // example, six entries give three pairs: (0,1), (2,3) and (4,5).
        for (int i = 0; i < questionsAnswers.length; i += 2) {
            questionsAnswersList.add(new Pair<>(questionsAnswers[i], questionsAnswers[i + 1]));
        }

        SettingsFaqsExpandableListAdapter adapter =
                new SettingsFaqsExpandableListAdapter(mActivity,
                        questionsAnswersList);

        elvFaqs.setAdapter(adapter);
    }

    /**
     * Method used to add the action bar
     */
    private void addActionBar() {
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);


        getActivity().getTheme().resolveAttribute(R.attr.customDialogSendMessage, tv, true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowSubtitleEnabled(false);

        // back action
        actionBar.setBackAction(createBackAction());
        // This lookup overwrites tv, so the back icon id is what both setBackIcon and the back
        // action's getDrawable see.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, tv, true);
        actionBar.setBackIcon(tv.resourceId);
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.setting_faqs_title));
    }

    /**
     * Method responsible for the information of the back action.
     *
     * @return IAction object
     */
    private IAction createBackAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                mActivity.finish();
            }

            @Override
            public int getDrawable() {
                return tv.resourceId;
            }
        };
    }

}
