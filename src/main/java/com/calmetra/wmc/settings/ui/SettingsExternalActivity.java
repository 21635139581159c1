/*
 * Shows SettingsExternalFragment inside the settings layout and configures the activity's own
 * action bar, which has a themed title icon and the settings title but no home or back button. The
 * fragment is added only on a fresh start. Its pending add is run at once, before the bar is
 * configured.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.components.ActionBar;

import pt.vodafone.ephoneonenet.R;

public class SettingsExternalActivity extends AbstractFragActivity {

	private ActionBar mActionBar;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fl_fragment_root, new SettingsExternalFragment());
            ft.commit();
        }
        // Runs any queued fragment transaction synchronously instead of leaving it for a later
        // main-loop pass.
        getSupportFragmentManager().executePendingTransactions();
        
        // Add Action bar to activity
        addActionBar();
    }

	private void addActionBar() {
		TypedValue typedValue = new TypedValue();
		
		mActionBar = (ActionBar) findViewById(R.id.ab_actionbar);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowBackEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowTitleIconEnabled(true);
		mActionBar.setDisplayShowSubtitleEnabled(false);
		// With resolveRefs set to true, resolveAttribute fills typedValue.resourceId with the
		// drawable the theme points at. The same TypedValue is reused for each lookup, so each
		// call overwrites the last.
		getTheme().resolveAttribute(R.attr.actionBarSettingsExternalIcon, typedValue, true);
		mActionBar.setTitleIcon(typedValue.resourceId);
		mActionBar.setTitle(getString(R.string.dialog_settings));
		getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
	}

	

}
