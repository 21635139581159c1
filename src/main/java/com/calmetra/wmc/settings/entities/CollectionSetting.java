package com.calmetra.wmc.settings.entities;

/**
 * Setting to group multiple settings with the ability to have a title. Each group should be treated individually and
 * be presented as an independent topic for the user.
 */
public class CollectionSetting extends GroupSetting {

    /** Constructor. */
    public CollectionSetting() {
        // COLLECTION is a group type, so the settings manager recurses into its children and drops
        // it when empty.
        super(SettingType.COLLECTION);
    }

    /**
     * Private, so copies are made only through clone.
     */
    private CollectionSetting(CollectionSetting collectionSetting) {
        super(collectionSetting);
    }

    /**
     * @see com.calmetra.wmc.settings.entities.GroupSetting#clone()
     */
    @Override
    public CollectionSetting clone() {
        return new CollectionSetting(this);
    }

    /**
     * Updates the current CollectionSetting with the contents of another CollectionSetting.
     * 
     * @param srcSetting
     *            The source object containing the data that is necessary to update.
     */
    @Override
    public void update(BaseSetting srcSetting) {
        // Adds nothing to the GroupSetting update.
        super.update(srcSetting);
    }
}
