/*
 * Declares the contract for a registry of BaseSetting objects keyed by string tags, which can also
 * be reached through integer sequence IDs. Through it callers bind a tag, attach listeners, apply
 * updates, replace the whole list, query what is available, read toggle and list defaults, and
 * invalidate a tag. Tag-driven mutators declare IllegalArgumentException, SettingNotFoundException
 * and InvalidSettingException. Plain lookups and setSettings declare no checked exceptions.
 */
package com.calmetra.wmc.settings;

import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.SettingListener;
import com.calmetra.wmc.settings.exception.InvalidSettingException;
import com.calmetra.wmc.settings.exception.SettingNotFoundException;

import java.util.List;

public interface ISettingsManager
{
    boolean isSettingAvailable(String tag);

    void bindSetting(String tag) throws IllegalArgumentException, SettingNotFoundException, InvalidSettingException;

    void setListener(String tag, SettingListener listener) throws IllegalArgumentException, SettingNotFoundException, InvalidSettingException;

    void updateSetting(BaseSetting setting) throws IllegalArgumentException, SettingNotFoundException, InvalidSettingException;

    void setSettings(List<BaseSetting> settings);

    BaseSetting getSetting(String tag);

    BaseSetting getSettingBySequenceId(int sequenceId);

    int getSettingSequenceId(String tag);

    List<BaseSetting> getSettingsAvailable(String tag) throws SettingNotFoundException, InvalidSettingException;

    List<BaseSetting> getSettingsAvailable() throws SettingNotFoundException, InvalidSettingException;

    boolean getToggleDefaultValue(String tag) throws SettingNotFoundException;

    int getListDefaultValue(String tag) throws SettingNotFoundException;

    void invalidateSettings(String tag);
}
