package com.calmetra.wmc.utils;

/**
 * Font size defined by a name and a ratio.
 *
 */
public class FontSize {

    /**
     * The ratio multiplies text size, for example 1.2 turns 10sp into 12sp. Name and ratio are
     * mutable, and any value, including zero, is accepted.
     */
    private String mName;
    private float mRatio;

    /**
     * This class contains the name of the size font and its multiplier factor
     *
     * @param name  Name of the size font
     * @param ratio Factor applied for the size of each text
     */
    public FontSize(String name, float ratio) {
        mName = name;
        mRatio = ratio;
    }

    /**
     * Gets a name of the size font
     *
     * @return a name of the size font
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets a name of the size font
     *
     * @param name Name of the size font
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Gets a multiplier factor applied for the size of each text
     *
     * @return a multiplier factor applied for the size of each text
     */
    public float getRatio() {
        return mRatio;
    }

    /**
     * Sets a multiplier factor applied for the size of each text
     *
     * @param ratio Multiplier factor applied for the size of each text
     */
    public void setRatio(float ratio) {
        this.mRatio = ratio;
    }
}
