package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * FAQ list: each group is a question and its one child is the answer.
 */
public class SettingsFaqsExpandableListAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater mInflater;
    private final List<Pair<String, String>> mQuestionsAnswers;

    public SettingsFaqsExpandableListAdapter(Activity activity, List<Pair<String, String>> questionsAnswers) {
        mInflater = LayoutInflater.from(activity);
        mQuestionsAnswers = questionsAnswers;
    }

    @Override
    public int getGroupCount() {
        return mQuestionsAnswers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public String getGroup(int groupPosition) {
        return mQuestionsAnswers.get(groupPosition).first;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return mQuestionsAnswers.get(groupPosition).second;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
