/*
 * Shows the about screen with the app name and a version line built from two string resources. It
 * also shows an action bar, but only when the "More" module enables full-screen about. Setup runs
 * from onActivityCreated once an activity is attached, and addActionBar is called before the text
 * views are filled in. Tapping the app icon repeatedly triggers Debug.coredump and a toast; the
 * tap count is kept in mClicks from one tap to the next.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.Debug;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.modules.ModuleManager;

import pt.vodafone.ephoneonenet.R;

/**
 * Settings About Fragment
 */
public class SettingsAboutFragment extends BaseFragment {

    /**
     * Threshold compared against the tap count before it is incremented, so the dump fires on the
     * sixth tap, not the fifth.
     */
    private static final int MAX_CLICKS = 5;

    /**
     * Taps on the app icon since the last dump; set back to zero after each dump.
     */
    private int mClicks = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "SettingsAboutFragment";
        return inflater.inflate(R.layout.settings_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            setUIComponents();
        }
    }

    /**
     * Method used to set the UI components
     */
    private void setUIComponents() {
        addActionBar();
        ImageView appIcon = (ImageView) getView().findViewById(R.id.iv_app_icon);
        appIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post-increment compares the old value. Taps one to five see 0 to 4 and do
                // nothing. The sixth tap sees 5, dumps and resets the count, so the next cycle
                // again needs six taps.
                if(mClicks++ == MAX_CLICKS) {
                    Debug.coredump();
                    Toast.makeText(getActivity(),"Enjoyneer says: core dumped with sucess!",Toast.LENGTH_SHORT).show();
                    mClicks = 0;
                }

            }
        });

        // Looked up through the activity's view tree rather than getView(), which works because
        // this fragment's inflated layout is attached under the activity.
        TextView tvName = (TextView) getActivity().findViewById(R.id.tv_about_name);
        tvName.setText(R.string.app_name);
        // The version text is the localized label and the version string joined by a single space.
        String vName = getActivity().getString(R.string.setting_about_version) + " " +
                getActivity().getString(R.string.app_name_version);
        TextView tvVersion = (TextView) getActivity().findViewById(R.id.tv_about_version);
        tvVersion.setText(vName);
    }

    /**
     * Method used to add the action bar, if it is active on the configuration xml
     */
    private void addActionBar() {
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);

        // When the flag is off the bar is set to GONE, so it takes no layout space. None of the
        // other bar settings are applied in that case.
        if (!ModuleManager.getInstance().isBoolArgumentEnabled("More",
                "settings_full_screen_about_enabled")) {
            actionBar.setVisibility(View.GONE);
        } else {

            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowBackEnabled(true);
            actionBar.setDisplayShowSubtitleEnabled(false);

            // back action
            actionBar.setBackAction(createBackAction());
            // getAttributeId turns theme attributes into resource ids, so the background and back
            // icon follow the current theme.
            actionBar.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.actionBarPickerBackground));
            actionBar.setBackIcon(AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon));
            actionBar.setDisplayShowTitleIconEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.setting_about_title));

        }
    }

    /**
     * Method responsible for the information of the back action.
     *
     * @return IAction object
     */
    private IAction createBackAction() {
        // The back action closes the hosting activity. Its drawable is the same themed back icon
        // that is set on the bar.
        return new IAction() {
            @Override
            public void performAction(View view) {
                getActivity().finish();
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon);
            }
        };
    }

}
