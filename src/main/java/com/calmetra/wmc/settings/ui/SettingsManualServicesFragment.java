/*
 * Builds a list of four debug entries: sending logs, starting or stopping a packet capture,
 * extracting app info, and a primary-device switch. Each entry is a setting object whose callback
 * runs its action. The adapter is created once the activity exists and is filled once. The capture
 * entry asks the shared DebugToolsManager singleton for its title on each redraw, so starting or
 * stopping a capture refreshes the adapter to flip the label. When earlier capture files exist, a
 * yes/no dialog decides whether to delete them first, and either answer then starts the capture.
 */
package com.calmetra.wmc.settings.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.debugtools.DebugToolsManager;
import com.calmetra.wmc.debugtools.ExtractAppInfoTask;
import com.calmetra.wmc.debugtools.LogSenderTask;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class SettingsManualServicesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private SettingsListAdapter mAdapter;

    public SettingsManualServicesFragment() {
        TAG = "SettingsManualServicesFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.manual_service_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs here rather than in onCreateView because setUiComponents calls getView(),
        // which returns the inflated layout only after onCreateView has returned.
        setUiComponents();
    }

    private void setUiComponents() {
        ListView lvSettings = (ListView) getView().findViewById(R.id.lv_manual_services_base_list);
        mAdapter = new SettingsListAdapter(this);
        lvSettings.setAdapter(mAdapter);
        lvSettings.setOnItemClickListener(this);

        // Data is set after the adapter is attached, and the notifyDataSetChanged call in
        // setSettings makes the list render it.
        setSettings();

    }

    private void setSettings() {
        // Insertion order is the on-screen row order.
        List<BaseSetting> settings = new LinkedList<BaseSetting>();
        settings.add(getSettingEmailLogs());
        settings.add(getSettingStartPcapCapture());
        settings.add(getSettingExtractAppInfo());
        settings.add(getSettingPrimaryDevice());
        mAdapter.setData(settings);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Get the email logs setting
     * 
     * @return the CustomSetting
     */
    private CustomSetting getSettingEmailLogs() {
        // The title is fixed; pressing the row only runs a log sender task against the host
        // activity.
        CustomSetting setting = new CustomSetting().setTitle(R.string.setting_email_logs_title).setCustomTextColor(Color.WHITE);
        setting.setAction(new CustomSetting.CustomSettingAction() {

            @Override
            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                new LogSenderTask(fragment.getActivity()).execute();
            }

        });

        return setting;
    }

    private CustomSetting getSettingStartPcapCapture() {
        // No fixed title here: getTitle below supplies it each time the row is drawn.
        CustomSetting setting = new CustomSetting().setCustomTextColor(Color.WHITE);
        setting.setAction(new CustomSetting.CustomSettingAction() {

            @Override
            public String getTitle(BaseSetting setting) {
                // While a capture is running the row shows the stop string, otherwise the start
                // string.
                return getString(DebugToolsManager.getInstance().isPcapCaptureRunning() ? R.string.setting_external_stop_pcap_traces
                        : R.string.setting_external_start_pcap_traces);
            }

            @Override
            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                // There are three cases: a running capture is stopped; a stopped one starts at
                // once if no earlier capture files are on storage; otherwise the delete dialog is
                // shown first.
                if (DebugToolsManager.getInstance().isPcapCaptureRunning()) {
                    stopPcapCapture(adapter);
                } else {
                    if (DebugToolsManager.getInstance().hasPcapFilesInSdCard()) {
                        showPcapDialog(adapter);
                    } else {
                        startPcapCapture(adapter);
                    }
                }
            }
        });

        return setting;
    }

    private void startPcapCapture(BaseAdapter adapter) {
        DebugToolsManager.getInstance().startPcapCapture();
        // Refreshing the adapter makes the list call getTitle again, so the row switches to the
        // stop text.
        adapter.notifyDataSetChanged();
    }

    private void stopPcapCapture(BaseAdapter adapter) {
        // The same refresh switches the label back to the start text.
        DebugToolsManager.getInstance().stopPcapCapture();
        adapter.notifyDataSetChanged();
    }

    /**
     * Get the extract application setting
     * 
     * @return the CustomSetting
     */
    private CustomSetting getSettingExtractAppInfo() {
        // The title is fixed; pressing the row runs an app info extraction task against the host
        // activity.
        CustomSetting setting = new CustomSetting().setTitle(R.string.setting_external_extract_application_info).setCustomTextColor(Color.WHITE);
        setting.setAction(new CustomSetting.CustomSettingAction() {

            @Override
            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                new ExtractAppInfoTask(fragment.getActivity()).execute();
            }

        });

        return setting;
    }

    private ToggleSetting getSettingPrimaryDevice() {
        // The state is never cached: getState reads Preferences each time, and onStateChanged
        // writes the new value straight back.
        ToggleSetting setting = new ToggleSetting().setTitle(R.string.setting_primary_device).setCustomTextColor(Color.WHITE);
        setting.setAction(new ToggleSetting.ToggleSettingAction() {

            @Override
            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                Preferences.setPrimaryDevice(state);
            }

            @Override
            public boolean getState() {
                return Preferences.isPrimaryDevice();
            }
        });

        return setting;
    }

    private void showPcapDialog(final BaseAdapter adapter) {
        // Both buttons dismiss the dialog and then start a capture; they differ only in whether
        // the older capture files are deleted first.
        final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Delete pcaps").title(getActivity().getString(R.string.dialog_title_delete_pcap))
                .message(getActivity().getString(R.string.dialog_title_body_pcap)).viewType(DialogParams.ViewType.GENERIC).persistent(true)
                .addButton(getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

                    @Override
                    public void onSelection(final DialogFragment dialog) {
                        dialog.dismissAllowingStateLoss();
                        // Lists the names ending in .pcap in the capture directory and joins each
                        // one to the directory path before deleting the file.
                        String sdcard = DebugToolsManager.getInstance().getPcapsPath();
                        String[] pcapsLogs = Utils.listFiles(sdcard, ".pcap");
                        for (String log : pcapsLogs) {
                            String filepath = sdcard + File.separator + log;
                            final File f = new File(filepath);
                            f.delete();
                        }
                        // The capture starts only after the loop, so its new files cannot be in
                        // the list being deleted.
                        startPcapCapture(adapter);
                    }
                }).addButton(getString(R.string.dialog_no), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

                    @Override
                    public void onSelection(final DialogFragment dialog) {
                        dialog.dismissAllowingStateLoss();
                        // Declining keeps the old files and still starts capturing.
                        startPcapCapture(adapter);
                    }
                }).build();

        DialogManager.showDialog(getActivity().getSupportFragmentManager(), params);
    }

    /**
     * Row taps are not handled here; this listener is registered but does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
