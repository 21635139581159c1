package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Base class for application settings.
 */
public abstract class BaseSetting implements Cloneable {

    /**
     * Enumeration that specifies the settings types.
     */
    public enum SettingType {
        /**
         * Only COLLECTION and HEADER are groups; the settings manager casts every group type to
         * GroupSetting and recurses into its children.
         */
        COLLECTION(true),
        HEADER(true),
        TOGGLE(false),
        LIST(false),
        TEXT(false),
        SEEKBAR(false),
        CUSTOM(false),
        BUTTON(false),
        TOGGLEBACKGROUND(false),
        DIVIDER(false),
        SPINNERSETTING(false),
        SPINNERADDSETTING(false),
        LISTNOTIFICATION(false),
        SWITCHSETTING(false);

        private boolean mIsGroup;

        SettingType(boolean isGroup) {
            mIsGroup = isGroup;
        }

        public boolean isGroup() {
            return mIsGroup;
        }
    }

    public abstract static class BaseSettingAction {

        public String getTitle(BaseSetting setting) {
            // A title of 0 or below means none and gives an empty string instead of a resource
            // lookup.
            return setting.getTitle() > 0 ? WmcApplication.getContext().getString(setting.getTitle()) : "";
        }

        public String getSubTitle(BaseSetting setting) {
            return setting.getSubTitle() > 0 ? WmcApplication.getContext().getString(setting.getSubTitle()) : "";
        }
    }

    private SettingType mType;
    protected String mId;
    protected int mTitle;
    protected int mSubTitle;
    /**
     * -1 means no icon; update copies an icon only when the source's getIcon is not -1.
     */
    protected int mIcon = -1;
    /**
     * Disabled by default: the setting is unavailable, and the manager skips it on update and
     * setListener, until setEnabled(true).
     */
    protected boolean mEnabled = false;
    protected boolean mActive = true;
    protected boolean mAvailableCriteria = true;
    private Set<SettingListener> mListeners = new HashSet<>();
    protected int customTextColor = 0;

    protected BaseSettingAction mAction = new BaseSettingAction() {
    };

    protected BaseSetting(SettingType type) {
        this.mType = type;
    }

    protected BaseSetting(BaseSetting baseSetting) {
        this.mType = baseSetting.mType;
        // The listener set and action are shared, not copied, so a listener added to a clone also
        // fires for the original.
        this.mListeners = baseSetting.mListeners;
        this.mEnabled = baseSetting.mEnabled;
        this.mId = baseSetting.mId;
        this.mTitle = baseSetting.mTitle;
        this.mSubTitle = baseSetting.mSubTitle;
        this.mIcon = baseSetting.mIcon;
        this.mActive = baseSetting.mActive;
        this.mAvailableCriteria = baseSetting.mAvailableCriteria;
        this.mAction = baseSetting.mAction;
        this.customTextColor = baseSetting.customTextColor;
    }

    /**
     * Updates the current setting with the contents of another setting.
     *
     * @param srcSetting The source object containing the data that is necessary to update.
     */
    public void update(BaseSetting srcSetting) {
        // Fields left unset in the source (empty listeners or ID, title or subtitle of 0 or below,
        // no icon) keep their current value. mType and mEnabled are never changed here.
        if (!srcSetting.mListeners.isEmpty()) {
            mListeners = srcSetting.mListeners;
        }

        if (!TextUtils.isEmpty(srcSetting.getId())) {
            mId = srcSetting.mId;
        }

        if (srcSetting.getTitle() > 0) {
            mTitle = srcSetting.mTitle;
        }

        if (srcSetting.getSubTitle() > 0) {
            mSubTitle = srcSetting.mSubTitle;
        }

        if (srcSetting.getIcon() != -1) {
            mIcon = srcSetting.mIcon;
        }

        // Always copied, so a source built with defaults resets these to true, true and colour 0.
        mActive = srcSetting.mActive;
        mAvailableCriteria = srcSetting.mAvailableCriteria;

        customTextColor = srcSetting.customTextColor;
    }

    /**
     * Gets the setting type.
     *
     * @return SettingType instance.
     */
    public SettingType getType() {
        return mType;
    }

    /**
     * Gets the setting ID.
     *
     * @return Setting ID.
     */
    public String getId() {
        return mId;
    }

    /**
     * Gets the setting title.
     *
     * @return Title string resource.
     */
    public int getTitle() {
        return mTitle;
    }

    /**
     * Gets the setting sub title.
     *
     * @return Sub title string resource.
     */
    public int getSubTitle() {
        return mSubTitle;
    }

    /**
     * Gets the setting icon, if set.
     *
     * @return Icon res id.
     */
    public int getIcon() {
        // Values of 0 or below yield -1; any other value is passed through
        // AbstractFragActivity.getAttributeId.
        return mIcon > 0 ? AbstractFragActivity.getAttributeId(mIcon) : -1;
    }

    /**
     * Checks if the setting is enabled.
     *
     * @return true if the setting is enabled.
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Gets whether the setting is currently active (available and marked as active).
     *
     * @return True if the setting is active.
     */
    public boolean isActive() {
        // Needs both availability and the active flag; a disabled setting is never active.
        return isAvailable() && mActive;
    }

    /**
     * Gets whether the setting is currently available (meaning that it follows all the requirement to be used).
     *
     * @return True if the setting is available.
     */
    public boolean isAvailable() {
        return mEnabled && mAvailableCriteria;
    }

    @Override
    public String toString() {
        return "Type=" + mType + ", ID=" + mId;
    }

    /**
     * Set the text color used in getView on SettingAdapter.
     *
     * @param textColor Res id color resource.
     * @return Current instance (used to build the setting).
     */
    public abstract BaseSetting setCustomTextColor(int textColor);

    /**
     * Returns text color used in getView on SettingAdapter.
     *
     * @return customTextColor id resource
     */
    public int getCustomTextColor() {
        return customTextColor;
    }

    /**
     * Sets whether the setting is enabled.
     *
     * @param enabled If set to false, this setting won't be displayed to the user.
     * @return Current instance (used to build the setting).
     */
    public abstract BaseSetting setEnabled(boolean enabled);

    /**
     * Sets the active state of the setting.
     *
     * @param active Active state.
     * @return Current instance (used to build the setting).
     */
    public abstract BaseSetting setActive(boolean active);

    /**
     * Sets the available criteria state of the setting.
     *
     * @param availabilityCriteria Result of an external availability criteria for the setting.
     * @return Current instance (used to build the setting).
     */
    public abstract BaseSetting setAvailableCriteria(boolean availabilityCriteria);

    /**
     * Sets the setting ID.
     *
     * @param id Setting ID.
     * @return Current instance (used to build the setting).
     */
    public abstract BaseSetting setId(String id);

    /**
     * Sets the setting title.
     *
     * @param title Title string resource.
     * @return Current instance (used to build the setting).
     */
    public abstract BaseSetting setTitle(int title);

    /**
     * Sets the setting sub title.
     *
     * @param subTitle Sub title string resource.
     * @return Current instance (used to build the setting).
     */
    public abstract BaseSetting setSubTitle(int subTitle);

    /**
     * Sets the setting icon.
     *
     * @param iconResId Icon drawable resource.
     * @return Current instance (used to build the setting).
     */
    public abstract BaseSetting setIcon(int iconResId);

    /**
     * Returns the setting object that carries all the logic and data associated with the setting.
     *
     * @return Instance of BaseSettingAction derived class.
     */
    public abstract BaseSettingAction getAction();

    @Override
    public abstract BaseSetting clone();

    public void addListener(SettingListener listener) {
        mListeners.add(listener);
    }

    protected void notifyListeners(Fragment fragment, BaseAdapter adapter) {
        // HashSet order, so listeners run in no fixed order, and an equal listener is held only
        // once.
        for (SettingListener l : mListeners) {
            l.onStateChanged(fragment, adapter);
        }
    }
}
