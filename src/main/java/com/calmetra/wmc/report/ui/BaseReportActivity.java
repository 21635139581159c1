/*
 * Hosts a report screen: onCreate sets the shared report layout, configures the action bar, then
 * puts the fragment a subclass supplies through getFragment into the fl_report container. On
 * phones the action bar shows a labelled back button that finishes the activity; on tablets it is
 * hidden.
 */
package com.calmetra.wmc.report.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.ContentActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.control.ControlManager;

import pt.vodafone.ephoneonenet.R;

public abstract class BaseReportActivity extends ContentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_activity);

        setupActionBar();

        // replace swaps out any fragment already in the container rather than stacking another on
        // it; the transaction is not added to the back stack.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fl_report, getFragment());
        ft.commit();
    }

    /**
     * Called on every onCreate, including recreation.
     */
    protected abstract Fragment getFragment();

    private void setupActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar_report);
        if (!ControlManager.getInstance().isTablet()) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowBackEnabled(true);
            actionBar.setDisplayShowSubtitleEnabled(false);
            actionBar.setDisplayShowTitleIconEnabled(false);
            actionBar.setBackIcon(AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon));
            actionBar.setBackText(getString(R.string.rate_and_report_activity));
            actionBar.setBackAction(new IAction() {
                @Override
                public void performAction(View view) {
                    finish();
                }

                @Override
                public int getDrawable() {
                    return -1;
                }
            });
        } else {
            actionBar.setVisibility(View.GONE);
        }
    }

}
