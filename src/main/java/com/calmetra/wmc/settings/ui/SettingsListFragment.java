/*
 * Shows one level of the settings tree as a list. The fragment reads an optional parent setting id
 * from its arguments, asks SettingsManager for the settings under that id, flattens nested header
 * groups into a single list and hands it to SettingsListAdapter. With no parent id it acts as the
 * main menu, with vertical padding and a fixed title. With an id it takes its action bar title
 * from that parent setting and shows Back. Activity results are matched to a setting by treating
 * the request code as its sequence id, then stored as a folder, ringtone or background.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;

import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.HeaderSetting;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.LinkedList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class SettingsListFragment extends BaseFragment {

    /**
     * Null or empty means the top-level menu; it is filled in onActivityCreated from the
     * arguments.
     */
    private String mParentSettingId;

    /**
     * Only set up on phones; on tablets it is looked up but keeps its inflated state.
     */
    private ActionBar mActionBar;

    private SettingsListAdapter mAdapter;

    /**
     * Initialize settings list
     *
     * @param intent Intent containg the parent setting id
     * @return SettingsListFragment object
     */
    public static SettingsListFragment newInstance(Intent intent) {
        // The intent goes to BaseFragment's setArguments overload; the parent id is read back
        // later by getParentSettingIdExtra.
        SettingsListFragment fragment = new SettingsListFragment();
        fragment.setArguments(intent);
        return fragment;
    }

    /**
     * Initialize a custom settings list
     *
     * @param parentSettingsId Id of the parent setting
     * @return SettingsListFragment object
     */
    public static SettingsListFragment newInstance(String parentSettingsId) {
        SettingsListFragment fragment = new SettingsListFragment();
        Bundle args = new Bundle();
        // The key must match the one read in getParentSettingIdExtra; a null or empty id gives the
        // top-level menu.
        args.putString("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SETTINGS_PARENT_ID", parentSettingsId);
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsListFragment() {
        this.TAG = "SettingsListFragment";
        this.MODULE_NAME = "More";
        // REF_ID depends on the device type: the tabMore attribute on tablets, statusIcon on
        // phones.
        if (ControlManager.getInstance().isTablet()) {
            REF_ID = AbstractFragActivity.getAttributeId(R.attr.tabMore);
        } else {
            REF_ID = AbstractFragActivity.getAttributeId(R.attr.statusIcon);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.settings_list, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get parent setting id, if there is any
        mParentSettingId = getParentSettingIdExtra();

        // Must run after the id is read, because the list contents, padding and title all depend
        // on it; getView() is non-null here since onCreateView has returned.
        setUiComponents();
    }

    /**
     * Get parent setting id from Extras
     */
    private String getParentSettingIdExtra() {
        // Gives null when no arguments were set or the key is absent.
        return getArguments() != null
                ? getArguments().getString("pt.vodafone.ephoneonenet.intent.extra.EXTRA_SETTINGS_PARENT_ID") : null;
    }

    /**
     * Set Ui components.
     */
    private void setUiComponents() {
        // Get UI settings
        List<BaseSetting> settingsAvailable = SettingsManager.getInstance().getSettingsAvailable(mParentSettingId);
        // getUiSettings appends into this list, so rows follow a depth-first walk of the settings
        // tree.
        List<BaseSetting> uiSettings = new LinkedList<>();
        getUiSettings(settingsAvailable, uiSettings);

        // Create and set the adapter
        mAdapter = new SettingsListAdapter(this, uiSettings);
        // getView() would be null if this ran before onCreateView; lv_settings must exist in the
        // settings_list layout.
        ListView listSettings = (ListView) getView().findViewById(R.id.lv_settings);
        listSettings.setAdapter(mAdapter);

        // Apply vertical padding to main menu
        if (TextUtils.isEmpty(mParentSettingId)) {
            // The float from the dp conversion is truncated by the int cast; top and bottom get
            // the same value.
            listSettings.setPadding(0, (int) Utils.convertDpToPixel(getActivity(), 15), 0,
                (int) Utils.convertDpToPixel(getActivity(), 15));
        }

        // Init action bar
        mActionBar = (ActionBar) getView().findViewById(R.id.ab_top_actionbar_settings);
        // On tablets, or when the layout has no such bar, nothing below runs.
        if (mActionBar != null && !ControlManager.getInstance().isTablet()) {
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowSubtitleEnabled(false);
            // Back appears only inside a group; the top-level menu has none.
            mActionBar.setDisplayShowBackEnabled(!TextUtils.isEmpty(mParentSettingId));
            // A group's Back closes its screen, as the hardware key does
            mActionBar.setBackAction(new IAction() {
                @Override
                public void performAction(View view) {
                    // Finishes the whole host activity, not just this fragment.
                    getActivity().finish();
                }

                @Override
                public int getDrawable() {
                    return -1;
                }
            });
            mActionBar.setDisplayShowTitleIconEnabled(false);
            mActionBar.setDisplayShowActionsLeftEnabled(false);
            // Set title according to type of menu

            if (TextUtils.isEmpty(mParentSettingId)) {
                mActionBar.setTitleCenter(getString(R.string.dialog_settings));
                mActionBar.setVisibility(View.VISIBLE);
            } else {
                // The title comes from the parent setting's own action, which is given the setting
                // itself.
                BaseSetting setting = SettingsManager.getInstance().getSetting(mParentSettingId);
                String title = setting.getAction().getTitle(setting);
                if (!TextUtils.isEmpty(title)) {
                    mActionBar.setTitleCenter(title);
                    mActionBar.setVisibility(View.VISIBLE);
                } else {
                    // Fallback when the action gives no title; unlike the other branches,
                    // visibility is left unchanged here.
                    mActionBar.setTitleCenter(getString(R.string.dialog_settings));
                }
            }
        }
    }

    /**
     * Filter settings according to UI visibility.
     */
    private void getUiSettings(List<BaseSetting> src, List<BaseSetting> dest) {
        // A header is added only when visible, but its children are always walked, so children of
        // a hidden header still appear in the flat list. Example: [H1 visible {A, H2 hidden {B}},
        // C] yields [H1, A, B, C].
        for (BaseSetting setting : src) {
            // Add setting if the UI is visible or if it is not an header setting
            if (setting.getType() != BaseSetting.SettingType.HEADER || ((HeaderSetting) setting).isVisible())
                dest.add(setting);
            // Iterate setting until it reaches the leafs of setting tree
            if (setting.getType() == BaseSetting.SettingType.HEADER) {
                // A HEADER type is taken to mean the object is a HeaderSetting, as this cast
                // requires.
                HeaderSetting header = (HeaderSetting) setting;
                getUiSettings(header.getSettings(), dest);
            }
        }
    }

    /**
     * Get the current parent setting id.
     */
    public String getParentSettingId() {
        // Before the view exists mParentSettingId may not be set yet, so the value is read
        // straight from the arguments.
        return (getView() != null) ? mParentSettingId : getParentSettingIdExtra();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onActivityResult");
        // Cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // The request code doubles as a setting's sequence id, so a code that matches no
            // setting is dropped.
            BaseSetting setting = SettingsManager.getInstance().getSettingBySequenceId(requestCode);
            if (setting != null) {
                // Only these three setting ids have handlers; any other matching setting is
                // ignored.
                if ("setting_received_sent_files_folder".equals(setting.getId()))
                    handleSentReceivedFilesFolderResult(data);
                else if ("setting_notification_ringtone".equals(setting.getId()))
                    handleNotificationsRingtoneResult(data);
                else if ("setting_default_background".equals(setting.getId()))
                    handleDefaultBackgroundResult(data);
            }
        }
    }

    /**
     * Handle received and sent files folders result
     */
    private void handleSentReceivedFilesFolderResult(Intent data) {
        // The file browser returns the chosen base folder as a string extra; an empty value
        // changes nothing.
        String location = data.getStringExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION");
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Selected folder: " + location);
        if (!TextUtils.isEmpty(location)) {
            // Both folders share the chosen base and append their own remaining path. Example:
            // base B with remaining paths R and S gives B+R for received and B+S for sent files;
            // nothing is inserted between them, so any separator must come from the parts.
            String locationReceivedFiles = location + StorageManager.getInstance().getReceivedFilesRemainingPath();
            String locationSentFiles = location + StorageManager.getInstance().getSentFilesRemainingPath();
            Preferences.setReceivedFilesFolder(locationReceivedFiles);
            Preferences.setSentFilesFolder(locationSentFiles);
            // Runs only after both preferences are written, so StorageManager sees the new pair.
            StorageManager.getInstance().updateSavedFilesFolder();
        }
    }

    /**
     * Handle notifications ringtone result
     */
    private void handleNotificationsRingtoneResult(Intent data) {
        // A null result leaves the stored ringtone unchanged.
        if (data != null) {
            Uri fileUri = data.getData();
            String filePath = null;

            // file: URIs carry the path directly, and content: URIs are resolved through the audio
            // DATA column; any other scheme leaves filePath null and nothing is saved.
            if ("file".equals(fileUri.getScheme())) {
                filePath = fileUri.getPath();
            } else if ("content".equals(fileUri.getScheme())) {
                Cursor cursor = getActivity().getContentResolver().query(fileUri,
                    new String[]{ MediaStore.Audio.Media.DATA }, null, null, null);

                // A null or empty cursor leaves filePath null.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    filePath = cursor.getString(0);
                }
                // Closed on every path where it was opened, whether or not it had rows.
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (filePath != null) {
                Preferences.setCustomRingtone(filePath);
            }
        }
    }

    /**
     * Handle default background result
     */
    private void handleDefaultBackgroundResult(Intent data) {
        String filePath;
        // With a URI, the path comes from the images DATA column; if the query yields no row, the
        // URI's own path is used instead.
        if (data != null && data.getData() != null) {
            Cursor cursor = getActivity().getContentResolver().query(data.getData(),
                new String[]{ MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                filePath = cursor.getString(0);
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                filePath = data.getData().getPath();
            }
        } else {
            // Without a URI in the result, a fixed temp_background file under the temporary files
            // folder is used.
            filePath = StorageManager.getInstance().getTemporaryFilesPath() + "temp_background";
        }

        if (!TextUtils.isEmpty(filePath)) {
            // The image is decoded downsampled toward the display size, with index 0 as width and
            // index 1 as height.
            int[] size = Utils.getDisplayDimensions(getActivity());
            int width = size[0];
            int height = size[1];
            Bitmap selectedImage = ImageResizer.decodeSampledBitmapFromFile(filePath, width, height);
            String filename = "default_background";

            ChatUtils.saveBackground(getActivity(), selectedImage, filename);
        }
    }

    /**
     * Tablets always show the settings label. Phones show a fixed label when isNameStatic is true;
     * otherwise the label follows the registration state, and any other state falls back to the
     * plain label.
     */
    @Override
    public String getName() {
        String name;
        if (ControlManager.getInstance().isTablet()) {
            name = WmcApplication.getContext().getString(R.string.tab_more_settings);
        } else {
            if (this.isNameStatic()) {
                name = WmcApplication.getContext().getString(R.string.tab_more);
            } else {
                switch (ControlManager.getInstance().getCurrentSessionState()) {
                    case REG_STATE_IDLE:
                        name = WmcApplication.getContext().getString(R.string.tab_offline);
                        break;
                    case REG_STATE_PENDING:
                        name = WmcApplication.getContext().getString(R.string.tab_connecting);
                        break;
                    case REG_STATE_REGISTERED:
                        name = WmcApplication.getContext().getString(R.string.tab_online);
                        break;
                    default:
                        name = WmcApplication.getContext().getString(R.string.tab_more);
                        break;
                }
            }
        }

        return name;
    }

    /**
     * Scroll list view to the bottom.
     */
    public void scrollToBottom() {
        // getView() must be non-null, so this is valid only while the fragment's view exists.
        ListView listSettings = (ListView) getView().findViewById(R.id.lv_settings);
        if (listSettings != null) {
            // setSelection jumps to the last row, then smoothScrollToPosition animates toward the
            // same row.
            listSettings.setSelection(listSettings.getAdapter().getCount() - 1);
            listSettings.smoothScrollToPosition(listSettings.getAdapter().getCount() - 1);
        }
    }
}
