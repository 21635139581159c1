package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

import com.calmetra.wmc.WmcApplication;

/**
 * Setting to show a button on the UI.
 */
public class ButtonSetting extends BaseSetting {

    private int mDescription;

    /**
     * Text description
     */
    private String mTextDescription;
    private int mButtonResBg;
    private int mButtonTextColor;
    /**
     * String res id of the external string
     */
    private int mExternalTitle;
    /**
     * Background resource of the external button
     */
    private int mExternalBackground;

    public ButtonSetting() {
        super(SettingType.BUTTON);
    }

    public ButtonSetting(ButtonSetting buttonSetting) {
        // The action and listeners stay shared with the source through the base copy constructor.
        super(buttonSetting);
        this.mDescription = buttonSetting.getDescription();
        this.mButtonResBg = buttonSetting.getButtonResBg();
        this.mButtonTextColor = buttonSetting.getButtonTextColor();
        this.mExternalBackground = buttonSetting.getExternalBackground();
        // getExternalString returns the external title resource, not a string.
        this.mExternalTitle = buttonSetting.getExternalString();
        if (buttonSetting.getTextDescription() != null) {
            // A null description stays null; otherwise a separate String is made.
            this.mTextDescription = new String(buttonSetting.getTextDescription());
        }
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#update(BaseSetting) */
    @Override
    public void update(BaseSetting srcSetting) {
        super.update(srcSetting);

        // Requires a ButtonSetting source, or this throws ClassCastException;
        // SettingsManagerImpl.updateSetting checks that the types match before calling.
        ButtonSetting btnSetting = (ButtonSetting) srcSetting;

        // Only the action and text description come from the source here; description, button
        // colours and external fields keep their current values.
        if (btnSetting.getAction() != null) {
            this.mAction = btnSetting.mAction;
        }
        if (btnSetting.getTextDescription() != null) {
            this.mTextDescription = new String(btnSetting.getTextDescription());
        }
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#getAction() */
    @Override
    public ButtonSettingAction getAction() {
        // Clones return the same action instance as the setting they were made from.
        return (ButtonSettingAction) mAction;
    }

    /**
     * Sets the button action.
     *
     * @param buttonSettingAction Action of the button setting.
     * @return Current instance (used to build the setting).
     */
    public ButtonSetting setAction(ButtonSettingAction buttonSettingAction) {
        this.mAction = buttonSettingAction;
        return this;
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#setEnabled(boolean) */
    @Override
    public ButtonSetting setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#setActive(boolean) */
    @Override
    public ButtonSetting setActive(boolean active) {
        mActive = active;
        return this;
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#setAvailableCriteria(boolean) */
    @Override
    public ButtonSetting setAvailableCriteria(boolean availabilityCriteria) {
        mAvailableCriteria = availabilityCriteria;
        return this;
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#setId(String) */
    @Override
    public ButtonSetting setId(String id) {
        mId = id;
        return this;
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#setTitle(int) */
    @Override
    public ButtonSetting setTitle(int title) {
        mTitle = title;
        return this;
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#setSubTitle(int) */
    @Override
    public ButtonSetting setSubTitle(int subTitle) {
        mSubTitle = subTitle;
        return this;
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#setIcon(int) */
    @Override
    public ButtonSetting setIcon(int iconResId) {
        mIcon = iconResId;
        return this;
    }

    /**
     * Sets the button description.
     *
     * @param description Description string resource.
     * @return Current instance (used to build the setting).
     */
    public ButtonSetting setDescription(int description) {
        mDescription = description;
        return this;
    }

    /**
     * Gets the description string resource.
     *
     * @return Description string resource.
     */
    public int getDescription() {
        return mDescription;
    }

    /**
     * Sets the button textDescription following the Description.
     *
     * @param description Description text.
     * @return Current instance (used to build the setting).
     */
    public ButtonSetting setTextDescription(String description) {
        mTextDescription = description;
        return this;
    }

    /**
     * Gets the textDescription.
     *
     * @return Text Description.
     */
    public String getTextDescription() {
        return mTextDescription;
    }

    /**
     * Sets the button resource background.
     *
     * @param button Resource background.
     * @return Current instance (used to build the setting).
     */
    public ButtonSetting setButtonResBg(int button) {
        mButtonResBg = button;
        return this;
    }

    /**
     * Gets the button resource background.
     *
     * @return Button resource background.
     */
    public int getButtonResBg() {
        return mButtonResBg;
    }

    /**
     * Sets the button textColor.
     *
     * @param color Color resource.
     * @return Current instance (used to build the setting).
     */
    public ButtonSetting setButtonTextColor(int color) {
        mButtonTextColor = color;
        return this;
    }

    /**
     * Gets the button textColor.
     *
     * @return Color resource.
     */
    public int getButtonTextColor() {
        return mButtonTextColor;
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#clone() */
    @Override
    public ButtonSetting clone() {
        return new ButtonSetting(this);
    }

    /**
     * Sets the external button title.
     *
     * @param string String res id.
     * @return Current instance (used to build the setting).
     */
    public ButtonSetting setExternaltitle(int string) {
        // Read back through getExternalString; 0 makes ButtonSettingAction.getExternalString
        // return an empty string.
        this.mExternalTitle = string;
        return this;
    }

    /**
     * Gets the external button title.
     *
     * @return String res id.
     */
    public int getExternalString() {
        return mExternalTitle;
    }

    /**
     * Sets the external button background.
     *
     * @param resource Resource id.
     * @return Current instance (used to build the setting).
     */
    public ButtonSetting setExternalBackground(int resource) {
        this.mExternalBackground = resource;
        return this;
    }

    /**
     * Gets the external button background.
     *
     * @return Background resource id.
     */
    public int getExternalBackground() {
        return mExternalBackground;
    }

    /** @see com.calmetra.wmc.settings.entities.BaseSetting#setCustomTextColor(int) */
    @Override
    public ButtonSetting setCustomTextColor(int textColor) {
        customTextColor = textColor;
        return this;
    }

    /**
     * Base action for the button settings.
     * It supports button titles, subtitles and an on click event.
     * The title, subtitle and click event can be overridden if necessary.
     */
    public static abstract class ButtonSettingAction extends BaseSettingAction {

        /**
         * Called after button setting clicked.
         *
         * @param fragment        Fragment where the settings will be displayed.
         * @param settingsAdapter Adapter of the settings.
         * @param setting         Current setting.
         */
        public void executeOnButtonClick(Fragment fragment, BaseAdapter settingsAdapter, ButtonSetting setting) {
            // The setting argument is ignored by default; override this method when click handling
            // needs it.
            onButtonCLick(fragment, settingsAdapter);
        }

        /**
         * Called when the button is clicked.
         *
         * @param fragment        Fragment where the setting is displayed.
         * @param settingsAdapter Adapter of the settings.
         */
        protected abstract void onButtonCLick(Fragment fragment, BaseAdapter settingsAdapter);

        /**
         * Checks if the setting should be active.
         *
         * @return true by default
         */
        public boolean isActive() {
            // Separate from BaseSetting.isActive, which does not consult the action.
            return true;
        }

        /**
         * Gets a setting description. Default return is empty.
         * Override this method to change the default description.
         *
         * @param setting BaseSetting instance.
         * @return Setting description.
         */
        public String getDescription(ButtonSetting setting) {
            // A description resource of 0 or below means none and gives an empty string.
            return setting.getDescription() > 0 ? WmcApplication.getContext().getString(setting.getDescription()) : "";
        }

        /**
         * Gets a setting external string. Default return is empty.
         * Override this method to change the default external string.
         *
         * @param setting BaseSetting instance.
         * @return Setting external string.
         */
        public String getExternalString(ButtonSetting setting) {
            // Same rule as getDescription: 0 or below gives an empty string.
            return (setting.getExternalString() > 0) ? WmcApplication.getContext().getString(setting.getExternalString()) : "";
        }
    }
}
