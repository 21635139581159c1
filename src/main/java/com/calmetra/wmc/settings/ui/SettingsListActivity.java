/*
 * Shows a second-level settings list for the parent setting id passed in the intent extra, titled
 * with that setting's title. The fragment is created from the intent on first start and found
 * again in fl_list_fragment after recreation. Key-up events go to the fragment first. Without the
 * extra, the activity finishes at once.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.ContentActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.settings.entities.BaseSetting;

import pt.vodafone.ephoneonenet.R;

/**
 * This activity is used to display second level subsettings
 */
public class SettingsListActivity extends ContentActivity {
    private SettingsListFragment mFragment;
    private String mTitle;

    /**
     * Fallback title used when SettingsManager returns no setting for the passed id.
     */
    private int DEFAULT_TITLE = R.string.dialog_settings;

    public SettingsListActivity() {
        TAG = "SettingsListActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_list_activity);

        // Finishing here skips setupActionBar and leaves mFragment null, which onKeyUp checks for.
        if (!getIntent().hasExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SETTINGS_PARENT_ID")) {
            // If no parent id is passed as extra there is nothing to do
            finish();
        } else {
            String parentSetting = getIntent().getStringExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SETTINGS_PARENT_ID");
            BaseSetting setting = SettingsManager.getInstance().getSetting(parentSetting);
            // The title is asked from the setting's action, so it follows that setting's current
            // title rather than a fixed string.
            mTitle = setting != null ?
                setting.getAction().getTitle(setting) :
                getString(DEFAULT_TITLE);

            // After recreation the restored fragment is found here, so a second copy is not added.
            mFragment = (SettingsListFragment) getSupportFragmentManager().findFragmentById(R.id.fl_list_fragment);
            if (mFragment == null) {
                mFragment = SettingsListFragment.newInstance(getIntent());
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fl_list_fragment, mFragment);
                ft.commit();
                // Runs the add at once, so the fragment is attached before the action bar is set
                // up.
                getSupportFragmentManager().executePendingTransactions();
            }

            setupActionBar();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The fragment may consume the key; the activity's default handling runs only when
        // handleKeyUp returns false.
        if (mFragment != null && mFragment.handleKeyUp(keyCode)) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Sets up the action bar with the desired args
     */
    private void setupActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowSubtitleEnabled(false);
            actionBar.setDisplayShowTitleIconEnabled(false);
            // The parent setting's title is shown as the back label, since the title and title
            // icon are not displayed.
            actionBar.setBackText(mTitle);
            actionBar.setBackIcon(AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon));
            actionBar.setBackAction(new IAction() {
                @Override
                public void performAction(View view) {
                    finish();
                }

                @Override
                public int getDrawable() {
                    // Returns -1 rather than a drawable id, unlike the back actions of the other
                    // settings screens, which return the themed back icon.
                    return -1;
                }
            });
        }
    }

}
