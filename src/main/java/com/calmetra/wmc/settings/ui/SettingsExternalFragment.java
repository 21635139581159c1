/*
 * Builds a one-item settings list whose only entry toggles the master switch, and shows it through
 * SettingsListAdapter in the lv_settings list. The toggle reads its state from Preferences. When
 * the user flips it, the new value is stored and the session is registered or unregistered through
 * ControlManager. If MultipleClients reports more than one enabled client, a dialog is shown
 * instead and the switch is forced off.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.utils.MultipleClients;
import com.calmetra.wmc.utils.Preferences;

import java.util.LinkedList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * External settings list fragment
 */
public class SettingsExternalFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Constructor
     */
    public SettingsExternalFragment() {
    	TAG = "SettingsExternalFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setUiComponents();
    }

    /**
     * Initialize UI components
     */
    private void setUiComponents() {
        // Typed as a list of BaseSetting so the adapter can hold different setting kinds; here it
        // gets a single toggle.
        List <BaseSetting> settings = new LinkedList<BaseSetting>();
        settings.add(getSettingRcseEnabled());
        ListView listSettings = (ListView) getView().findViewById(R.id.lv_settings);
        SettingsListAdapter adapter = new SettingsListAdapter(this, settings);
        listSettings.setAdapter(adapter);
        listSettings.setOnItemClickListener(this);
    }
    
    
    
    /**
     * Builds the toggle with chained setters. getState reads the stored preference, so the
     * toggle's state lives in Preferences rather than in this object.
     */
    private ToggleSetting getSettingRcseEnabled() {
    	return new ToggleSetting()
                .setTitle(R.string.setting_rcse_title)
                .setSubTitle(R.string.setting_rcse_hint)
                .setAction(new ToggleSetting.ToggleSettingAction() {

                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                    		// The client conflict check comes first. When it shows a dialog, the
                    		// requested state is ignored, the switch is stored as off and no
                    		// session call is made.
                    		if(handleMultipleClients(fragment.getActivity())) {
                    			Preferences.setMasterSwitchEnabled(false);
                    		}else{
                    			Preferences.setMasterSwitchEnabled(state);
                
                                // Turning the switch on registers the session and turning it off
                                // unregisters it; both happen after the preference has been
                                // written.
                                if (state) {
                                    ControlManager.getInstance().registerSession();
                                } else {
                                    ControlManager.getInstance().unregisterSession();
                                }
                                
                                Preferences.setMasterSwitchEnabled(state);
                            }
                    }
                    
                    @Override
                    public boolean getState() {
                        return Preferences.isMasterSwitchEnabled();
                    }
                });
    }
    
    /**
     * Returns true only when more than one enabled client was found and a dialog was shown; false
     * lets the caller go on with the change. The check uses the application context, while the
     * dialog is built with the activity.
     */
    private boolean handleMultipleClients(FragmentActivity activity) {
		boolean handled = false;
		if (MultipleClients.hasMultipleJoynClientsEnabled(activity
				.getApplicationContext())) {
			DialogManager.createDialog(MultipleClients
					.createMultipleClientsDialog(activity));
			handled = true;
		}
		return handled;
	}
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }
}
