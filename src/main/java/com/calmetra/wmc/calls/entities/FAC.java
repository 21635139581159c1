package com.calmetra.wmc.calls.entities;

import com.calmetra.wmc.WmcApplication;

/**
 * This is the FAC entity.
 *
 */
public class FAC {

    public enum FACType {
        FAC,
        DUMMY
    }

    public enum CodeID {
        I_TEST_CALL_PICKUP,
        C_RETURN,
        C_RECALL,
        C_REDIAL,
        CALL_PARK,
        MY_PARKED_CALL_PICKUP,
        I_GRP_PARKED_CALL_PICKUP,
        MYCALL_PICKUP_COMMAND,
        I_GROUP_CALL_PICKUP,
        I_SUPPORT,
        I_VOICEMAIL
    }

    /**
     * The FAC type
     */
    private FACType mType;
    /**
     * The fac code.
     */
    private String mFacCode;
    /**
     * Fac description.
     */
    private String mFeatureDescription;
    /**
     * The code ID.
     */
    private int mCodeID;
    /**
     * The fac code icon.
     */
    private int mFACIcon;
    /**
     * If it is selected
     */
    private boolean isSelected;
    /**
     * The string res id
     */
    private int stringId;
    /**
     * Stores whether a make call should be forced with this FAC
     */
    private boolean mForceMakeCall;

    /**
     * The class constructor with a custom feature description.
     *
     * @param type The FAC type (FACType).
     * @param facCode The fac code (String).
     * @param featureDescription The feature description (String).
     * @param codeID The code ID (int).
     * @param FACIcon The FAC icon code.
     * @param forceMakeCall Whether a make call should be forced with this FAC
     */
    public FAC(FACType type, String facCode, String featureDescription, int codeID, int FACIcon, boolean forceMakeCall) {
        // stringId stays 0 here, so featureDescription must be non-null. Otherwise
        // getFeatureDescription looks up resource id 0, which Android never assigns, and getString
        // throws Resources.NotFoundException.
        this.mType = type;
        this.mFacCode = facCode;
        this.mFeatureDescription = featureDescription;
        this.mCodeID = codeID;
        this.mFACIcon = FACIcon;
        this.mForceMakeCall = forceMakeCall;
    }

    /**
     * The class constructor with a predefined feature description.
     *
     * @param type The FAC type (FACType).
     * @param facCode The fac code (String).
     * @param featureDescription The feature description string resource id (int).
     * @param codeID The code ID (int).
     * @param FACIcon The FAC icon code.
     * @param forceMakeCall Whether a make call should be forced with this FAC
     */
    public FAC(FACType type, String facCode, int featureDescription, int codeID, int FACIcon, boolean forceMakeCall) {
        // mFeatureDescription stays null, so the description is read from the string resource on
        // each get rather than stored once.
        this.mType = type;
        this.mFacCode = facCode;
        this.stringId = featureDescription;
        this.mCodeID = codeID;
        this.mFACIcon = FACIcon;
        this.mForceMakeCall = forceMakeCall;
    }

    /**
     * Returns the fac code.
     *
     * @return The fac code (String).
     */
    public String getFacCode() {
        return mFacCode;
    }

    /**
     * Sets the new fac code.
     *
     * @param newFacCode The new fac code to be set (String).
     */
    public void setFacCode(String newFacCode) {
        mFacCode = newFacCode;
    }

    /**
     * Returns the feature description.
     *
     * @return The feature description (String).
     */
    public String getFeatureDescription() {
        // A non-null description, including one set later through setFeatureDescription, takes
        // precedence over stringId. Setting it back to null falls back to the resource, which only
        // works if stringId was given.
        return mFeatureDescription == null ? WmcApplication.getContext().getString(stringId) : mFeatureDescription;
    }

    /**
     * Sets the new feature description.
     *
     * @param newFeatureDescription The new feature description to be set (String).
     */
    public void setFeatureDescription(String newFeatureDescription) {
        mFeatureDescription = newFeatureDescription;
    }

    /**
     * Returns the code ID.
     *
     * @return The code ID (int).
     */
    public int getCodeID() {
        return mCodeID;
    }

    /**
     * Sets the new code ID.
     *
     * @param newCodeID The new code ID to be set (int).
     */
    public void setCodeID(int newCodeID) {
        mCodeID = newCodeID;
    }

    /**
     * Returns if the fac item is selected.
     *
     * @return True if it is selected or false otherwise.
     */
    public boolean isSelected() {
        // Selection starts as false; neither constructor sets it.
        return isSelected;
    }

    /**
     * Sets the selected status.
     *
     * @param selected True if the FAC is selected, false otherwise.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Returns the icon.
     *
     * @return The FAC icon code.
     */
    public int getFACIcon() {
        return this.mFACIcon;
    }

    /**
     * Sets the new icon.
     *
     * @param facIcon The FAC icon code.
     */
    public void setFACIcon(int facIcon) {
        mFACIcon = facIcon;
    }

    /**
     * Returns the FAC type.
     *
     * @return The FAC type (FACType).
     */
    public FACType getType() {
        // The type has no setter and is fixed at construction, as is the force make call flag.
        return mType;
    }

    /**
     * Returns whether a make call should be forced with this FAC
     *
     * @return True if a make call should be forced, false otherwise
     */
    public boolean isForceMakeCall() {
        return mForceMakeCall;
    }
}
