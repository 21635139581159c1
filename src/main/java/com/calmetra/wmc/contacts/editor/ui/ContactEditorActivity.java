package com.calmetra.wmc.contacts.editor.ui;

import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.ContentActivity;

import pt.vodafone.ephoneonenet.R;

public class ContactEditorActivity extends ContentActivity {

    private ContactEditorFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Runs only on first creation. On a restore the fragment manager brings back the fragment
        // it already holds, into the layout's container.
        if (savedInstanceState == null) {
            setUIComponents();
        } else {
            setContentView(R.layout.contact_editor_activity);
        }
    }

    private void setUIComponents() {
        setContentView(R.layout.contact_editor_activity);

        // The editor fragment is built from the intent that launched this activity.
        mFragment = ContactEditorFragment.newInstance(getIntent());
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, mFragment).commit();
    }
}
