package com.calmetra.wmc.settings;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.GroupSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.SettingListener;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.settings.exception.InvalidSettingException;
import com.calmetra.wmc.settings.exception.SettingNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of ISettingsManager.
 */
public class SettingsManagerImpl implements ISettingsManager {
    private static final String TAG = "SettingsManagerImpl";

    // List to store the settings ID that were requested by the application.
    private List<String> mSettingBinds;
    // Full copy of the current settings configuration.
    private List<BaseSetting> mSettings;
    // List to store settings considering the user configuration and the settings ID requested by the application.
    private List<BaseSetting> mSettingsAvailable;
    // Class responsible for initializing the settings.
    private SettingsInitializer mInitializer;

    /**
     * Constructor.
     */
    public SettingsManagerImpl() {
        mSettingBinds = new LinkedList<>();
        mSettings = new LinkedList<>();
        mSettingsAvailable = new LinkedList<>();
        mInitializer = new SettingsInitializer();
    }

    /** @see com.calmetra.wmc.settings.ISettingsManager#setSettings(java.util.List) */
    @Override
    public void setSettings(List<BaseSetting> settings) {
        // The caller's list is kept, not copied, and pruned in place below, so the caller sees
        // empty groups vanish from its own list.
        mSettings = settings;
        removeEmptyGroups(mSettings);
        // mSettingsAvailable is not rebuilt here; it reflects the new list only after the next
        // bind, invalidate or update call.
        mInitializer.initialize();
    }

    /** @see com.calmetra.wmc.settings.ISettingsManager#bindSetting(java.lang.String) */
    @Override
    public void bindSetting(String settingId) throws IllegalArgumentException, SettingNotFoundException,
            InvalidSettingException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Binding setting: " + settingId);

        if (TextUtils.isEmpty(settingId)) {
            throw new IllegalArgumentException("Setting ID must not be empty");
        }

        // Looked up in the full tree, so a setting can be bound while disabled or unavailable; it
        // shows up once it becomes available and the list is refreshed.
        BaseSetting setting = getSetting(settingId);

        if (setting == null) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        }

        if (setting.getType().isGroup()) {
            throw new InvalidSettingException("Invalid setting: Group settings should not be bound");
        }

        // Duplicates are ignored so each ID keeps a single index; that index, in binding order, is
        // its sequence ID.
        if (!mSettingBinds.contains(settingId)) {
            mSettingBinds.add(settingId);
        }

        refreshActiveSettings();
    }

    /** @see com.calmetra.wmc.settings.ISettingsManager#invalidateSettings(java.lang.String) */
    @Override
    public void invalidateSettings(String settingId) throws IllegalArgumentException, SettingNotFoundException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Invalidating setting: " + settingId);

        if (TextUtils.isEmpty(settingId)) {
            throw new IllegalArgumentException("Setting ID must not be empty");
        }

        BaseSetting setting = getSetting(settingId);

        if (setting == null) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        }

        // Removes nothing for an ID that was never bound, such as a group. Later bindings shift
        // down: removing a from binds [a, b, c] moves b from sequence ID 1 to 0.
        mSettingBinds.remove(settingId);

        refreshActiveSettings();
    }

    /**
     * Clones existing settings, even group settings.
     *
     * @param input List of BaseSetting to be cloned
     * @return List of BaseSetting cloned
     */
    private List<BaseSetting> cloneSettings(List<BaseSetting> input) {
        // Only the top level is cloned here; BaseSetting's copy constructor shares the listener
        // set and action with the original.
        List<BaseSetting> settings = new LinkedList<>();

        for (BaseSetting setting : input) {
            settings.add(setting.clone());
        }

        return settings;
    }

    /**
     * Remove non bound or unavailable settings (both single or grouped settings).
     *
     * @param settings List of settings
     */
    private void removeUnavailableSettings(List<BaseSetting> settings) {
        Iterator<BaseSetting> iterator = settings.iterator();

        while (iterator.hasNext()) {
            BaseSetting setting = iterator.next();

            // Dividers are always kept
            if (setting.getType() == BaseSetting.SettingType.DIVIDER) {
                continue;
            }

            // Groups count as bound, so a group is kept only when available; kept groups then have
            // their own children pruned.
            boolean isKept = isSettingBound(setting) && setting.isAvailable();

            if (!isKept) {
                iterator.remove();
            } else {
                // Recursively remove non bound settings in case of group ones
                if (setting.getType().isGroup()) {
                    GroupSetting group = (GroupSetting) setting;
                    removeUnavailableSettings(group.getSettings());
                }
            }
        }

        // Runs after the recursive calls have pruned each nested list, so a group emptied by them
        // is dropped here.
        removeEmptyGroups(settings);
    }

    /**
     * Remove empty group settings, recursively.
     *
     * @param settings List of settings.
     */
    private void removeEmptyGroups(List<BaseSetting> settings) {
        Iterator<BaseSetting> iterator = settings.iterator();
        while (iterator.hasNext()) {
            BaseSetting baseSetting = iterator.next();

            if (baseSetting.getType().isGroup()) {
                GroupSetting group = (GroupSetting) baseSetting;

                // Remove empty group
                if (group.getSettings().isEmpty()) {
                    iterator.remove();
                    continue;
                }

                removeEmptyGroups(group.getSettings());
            }
        }
    }

    /** @see com.calmetra.wmc.settings.ISettingsManager#updateSetting(BaseSetting) */
    @Override
    public void updateSetting(BaseSetting newSetting) throws IllegalArgumentException, SettingNotFoundException,
            InvalidSettingException {

        // A null newSetting throws NullPointerException here.
        String settingId = newSetting.getId();

        if (TextUtils.isEmpty(settingId)) {
            throw new IllegalArgumentException("Setting ID must not be empty");
        }

        List<BaseSetting> settings = getSettings(mSettings, settingId);

        if (settings.isEmpty()) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        }

        // The type check is made per match, so a mismatch on a later match throws after earlier
        // matches were already updated. Disabled matches are skipped silently.
        for (BaseSetting setting : settings) {
            if (!setting.getType().equals(newSetting.getType())) {
                throw new InvalidSettingException("Invalid setting: Different type of settings found (" + setting
                        + " versus " + newSetting + ")");
            }

            if (setting.isEnabled()) {
                setting.update(newSetting);
            }
        }

        refreshActiveSettings();
    }

    /**
     * Refresh the configuration of the settings.
     */
    private void refreshActiveSettings() {
        // Pruning works on a fresh clone, so mSettings always keeps every setting, bound or not.
        mSettingsAvailable = cloneSettings(mSettings);
        removeUnavailableSettings(mSettingsAvailable);
    }

    /** @see ISettingsManager#getSetting(String) */
    @Override
    public BaseSetting getSetting(String settingId) {
        return getSetting(mSettings, settingId);
    }

    /**
     * Find the first setting which matches the given setting ID.
     *
     * @param settingsSet List of settings (can be a grouped or single settings)
     * @param settingId                  Setting ID
     * @return BaseSetting The first setting that matches the given setting ID or null if no match.
     */
    private BaseSetting getSetting(List<BaseSetting> settingsSet, String settingId) {

        // Depth-first, parent before children; every setting in the tree needs a non-null ID or
        // equals throws NullPointerException.
        Iterator<BaseSetting> iterator = settingsSet.iterator();

        while (iterator.hasNext()) {
            BaseSetting baseSetting = iterator.next();

            if (baseSetting.getId().equals(settingId)) {
                return baseSetting;
            }

            if (!baseSetting.getType().isGroup()) {
                continue;
            }

            GroupSetting group = (GroupSetting) baseSetting;

            baseSetting = getSetting(group.getSettings(), settingId);

            if (baseSetting != null) {
                return baseSetting;
            }
        }

        return null;
    }

    /**
     * Find all settings which match the given setting ID.
     *
     * @param settingsSet List of settings (can be a grouped or single settings)
     * @param settingId                  Setting ID
     * @return List of BaseSetting that matches the given setting ID
     */
    private List<BaseSetting> getSettings(List<BaseSetting> settingsSet, String settingId) {
        // Unlike getSetting, this collects every match, since one ID may occur in several places.
        List<BaseSetting> settings = new ArrayList<>();

        for (BaseSetting setting : settingsSet) {
            // A matching group is not searched further, so its children with the same ID are not
            // collected.
            if (setting.getId().equals(settingId)) {
                settings.add(setting);
                continue;
            }

            if (!setting.getType().isGroup()) {
                continue;
            }

            GroupSetting group = (GroupSetting) setting;
            List<BaseSetting> children = getSettings(group.getSettings(), settingId);
            settings.addAll(children);
        }

        return settings;
    }

    /** @see ISettingsManager#getSettingBySequenceId(int) */
    @Override
    public BaseSetting getSettingBySequenceId(int sequenceId) {
        // The provided sequence ID is invalid
        if (mSettingBinds.size() <= sequenceId) {
            return null;
        }

        // A negative sequenceId passes the check above and makes get throw
        // IndexOutOfBoundsException. The result comes from the full tree and may be unavailable.
        String settingId = mSettingBinds.get(sequenceId);
        return getSetting(settingId);
    }

    /** @see com.calmetra.wmc.settings.ISettingsManager#getSettingsAvailable() */
    @Override
    public List<BaseSetting> getSettingsAvailable() throws SettingNotFoundException, InvalidSettingException {
        return getSettingsAvailable(null);
    }

    /** @see com.calmetra.wmc.settings.ISettingsManager#getSettingsAvailable(java.lang.String) */
    @Override
    public List<BaseSetting> getSettingsAvailable(String parentId) throws SettingNotFoundException,
            InvalidSettingException {
        List<BaseSetting> settings;

        // If a parent ID is not provided, the top-level available settings are returned
        if (TextUtils.isEmpty(parentId)) {
            // The internal list itself is returned; each refresh replaces it, so a held reference
            // goes stale after the next bind, invalidate or update.
            settings = mSettingsAvailable;
        } else {
            // Searched in the pruned tree, so an unavailable or emptied group gives
            // SettingNotFoundException.
            BaseSetting setting = getSetting(mSettingsAvailable, parentId);

            if (setting == null) {
                throw new SettingNotFoundException("Setting not found: " + parentId);
            }

            if (!setting.getType().isGroup()) {
                throw new InvalidSettingException("Invalid setting: Expected a group setting. SettingType found: "
                        + setting.getType());
            }

            GroupSetting group = (GroupSetting) setting;
            settings = group.getSettings();
        }

        return settings;
    }

    /** @see com.calmetra.wmc.settings.ISettingsManager#isSettingAvailable(String) */
    @Override
    public boolean isSettingAvailable(String settingId) {
        BaseSetting setting = getSetting(settingId);

        // Checks only the setting itself; a setting inside an unavailable group still reports true
        // here although getSettingsAvailable omits it.
        return setting != null && isSettingBound(setting) && setting.isAvailable();
    }

    /**
     * Checks if a provided setting is bound by the application or not. Group settings are always bound.
     *
     * @param setting BaseSetting instance.
     * @return true if the setting is bound.
     */
    private boolean isSettingBound(BaseSetting setting) {
        return setting.getType().isGroup() || mSettingBinds.contains(setting.getId());
    }

    /**
     * @see ISettingsManager#getSettingSequenceId(String)
     * @return -1 if setting was not bound by the application.
     */
    @Override
    public int getSettingSequenceId(String settingId) {
        // Returns -1 for unbound IDs, which includes every group ID.
        return mSettingBinds.indexOf(settingId);
    }

    /** @see com.calmetra.wmc.settings.ISettingsManager#setListener(java.lang.String, SettingListener) */
    @Override
    public void setListener(String settingId, SettingListener listener) throws IllegalArgumentException,
            SettingNotFoundException, InvalidSettingException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Adding a listener to setting: " + settingId);

        if (TextUtils.isEmpty(settingId)) {
            throw new IllegalArgumentException("Setting ID must not be empty");
        }

        List<BaseSetting> settings = getSettings(mSettings, settingId);

        if (settings.isEmpty()) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        }

        for (BaseSetting setting : settings) {
            // Checked per match, so an invalid later match throws after listeners were already
            // added to earlier ones.
            if (setting.getType().isGroup() || setting.getType() == BaseSetting.SettingType.CUSTOM) {
                throw new InvalidSettingException("Invalid setting: Group settings and CustomSetting have no listeners");
            }

            if (setting.isEnabled()) {
                setting.addListener(listener);
            }
        }
    }

    /** @see com.calmetra.wmc.settings.ISettingsManager#getToggleDefaultValue(String) */
    @Override
    public boolean getToggleDefaultValue(String settingId) throws SettingNotFoundException {
        BaseSetting setting = getSetting(settingId);

        // A setting of another type is reported as not found, not as invalid.
        if ((setting == null) || (setting.getType() != BaseSetting.SettingType.TOGGLE)) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        }

        return ((ToggleSetting) setting).getDefaultValue();
    }

    /** @see com.calmetra.wmc.settings.ISettingsManager#getListDefaultValue(String) */
    @Override
    public int getListDefaultValue(String settingId) throws SettingNotFoundException {
        BaseSetting setting = getSetting(settingId);

        if ((setting == null) || (setting.getType() != BaseSetting.SettingType.LIST)) {
            throw new SettingNotFoundException("Setting not found: " + settingId);
        }

        return ((ListSetting) setting).getDefaultValue();
    }
}
