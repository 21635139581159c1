/*
 * Holds one navigation tab: its inflated view, a tag, a display name, the fragment shown for it
 * and that fragment's class. The view setters store the value and, when a tab view is attached,
 * look up the matching child by resource id on every call and update it at once. With no view
 * attached they only store the value. The badge count, text size, indicator state and hidden state
 * are written only to the view and are not kept here.
 */
package com.calmetra.wmc;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pt.vodafone.ephoneonenet.R;

/**
 * Tab info structure
 */
public class TabInfo {
    private View mTab;
    private String mTag;
    private String mName;
    private BaseFragment mFragment;
    private Class<?> mFragmentClass;
    /**
     * Drawable resource id of the tab icon; it stays 0 until setTabIcon runs.
     */
    private int tabIcon;
    private int tabNotificationIcon;

    public TabInfo(View tab, String tag, String name, BaseFragment fragment,
                   Class<?> frg) {
        mTab = tab;
        mTag = tag;
        mName = name;
        mFragment = fragment;
        mFragmentClass = frg;
    }

    public View getTab() {
        return mTab;
    }

    public void setTab(View tab) {
        this.mTab = tab;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String mTag) {
        this.mTag = mTag;
    }

    public String getName() {
        return mName;
    }

    /**
     * Updates the label in the view before storing the name, so getName and toString match what is
     * shown.
     */
    public void setTabName(String mName) {
        if (mTab != null) {
            TextView tabText = (TextView) mTab.findViewById(R.id.tv_tab_name);
            tabText.setText(mName);
        }
        this.mName = mName;
    }

    public BaseFragment getFragment() {
        return mFragment;
    }

    public void setFragment(BaseFragment mFragment) {
        this.mFragment = mFragment;
    }

    public Class<?> getFragmentClass() {
        return mFragmentClass;
    }

    public void setFragmentClass(Class<?> mFragmentClass) {
        this.mFragmentClass = mFragmentClass;
    }

    public int getTabIcon() {
        return this.tabIcon;
    }

    /**
     * Also makes the rl_tab_content container visible, so this is the only method here that brings
     * a tab back after hideTab; state sets the image's enabled flag.
     */
    public void setTabIcon(int tabIcon, boolean state) {
        if (mTab != null) {
            //Show tab container
            mTab.findViewById(R.id.rl_tab_content).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) mTab.findViewById(R.id.iv_tab_icon);
            imageView.setImageResource(tabIcon);
            imageView.setEnabled(state);
        }
        this.tabIcon = tabIcon;
    }

    public int getTabNotificationIcon() {
        return this.tabNotificationIcon;
    }

    public void setTabNotificationIcon(int tabNotificationIcon) {
        if (mTab != null) {
            TextView numberTabNotification = (TextView) mTab.findViewById(R.id.tv_tab_notification);
            numberTabNotification.setBackgroundResource(tabNotificationIcon);
        }
        this.tabNotificationIcon = tabNotificationIcon;
    }

    /**
     * A positive count is shown as decimal text, so 3 becomes "3" and the badge turns visible; 0
     * or a negative count hides the badge with GONE so it takes no space. The count itself is not
     * stored.
     */
    public void setTabNotificationNumber(int number) {
        if (mTab != null) {
            TextView tabNotification = (TextView) mTab.findViewById(R.id.tv_tab_notification);
            if (number > 0) {
                tabNotification.setText(Integer.toString(number));
                tabNotification.setVisibility(View.VISIBLE);
            } else {
                tabNotification.setVisibility(View.GONE);
            }
        }
    }

    public void setTabNameSize(int size) {
        if (mTab != null) {
            TextView tabText = (TextView) mTab.findViewById(R.id.tv_tab_name);
            // The single-argument TextView.setTextSize takes scaled pixels (sp), so size follows
            // the user's font scale.
            tabText.setTextSize(size);
        }
    }

    public void hideTabIndicator() {
        if (mTab != null) {
            ImageView indicator = (ImageView) mTab.findViewById(R.id.iv_tab_indicator);
            indicator.setVisibility(View.GONE);
        }
    }

    public void showTabIndicator() {
        if (mTab != null) {
            ImageView indicator = (ImageView) mTab.findViewById(R.id.iv_tab_indicator);
            indicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide tab
     */
    public void hideTab() {
        if (mTab != null) {
            RelativeLayout rlTab = (RelativeLayout) mTab.findViewById(R.id.rl_tab_content);
            // GONE removes the tab content from layout; only setTabIcon shows it again.
            rlTab.setVisibility(View.GONE);
        }
    }

    @Override
    public String toString() {
        // A missing fragment class prints as null instead of throwing.
        return "Tag=" + mTag
                + "; Name=" + mName
                + "; Class=" + (mFragmentClass != null ? mFragmentClass.getName() : "null");
    }
}
