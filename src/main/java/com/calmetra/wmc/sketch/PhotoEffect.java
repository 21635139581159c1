package com.calmetra.wmc.sketch;

import pt.vodafone.ephoneonenet.R;

/**
 * Class contains the methods to manage PhotoEffect
 * 
 * 
 */
public class PhotoEffect {

	private String mEffectName;
	/**
	 * Holds a drawable resource id. Nothing here checks it, so any int is accepted.
	 */
	private int mEffectReference;

	/**
	 * Constructor
	 * 
	 * @param effectName
	 *            The effect name
	 */
	public PhotoEffect(String effectName) {

		this.mEffectName = effectName;
		// Without an explicit reference, the effect uses the camera_effect_normal drawable.
		this.mEffectReference = R.drawable.camera_effect_normal;
	}

	/**
	 * Constructor
	 * 
	 * @param effectName
	 *            The effect name
	 *            
	 * @param effectReference
	 *            The effect reference
	 */
	public PhotoEffect(String effectName, int effectReference) {

		this.mEffectName = effectName;
		this.mEffectReference = effectReference;
	}

	/**
	 * Retrieves the effect name
	 * 
	 * @return String containing the effect name
	 */
	public String getEffectName() {

		return mEffectName;
	}

	/**
	 * Sets the effect name
	 * 
	 * @param effectName
	 *            The effect name
	 */
	public void setEffectName(String effectName) {

		this.mEffectName = effectName;
	}

	/**
	 * Retrieves effect reference
	 * 
	 * @return The effect reference
	 */
	public int getEffectReference() {
		return mEffectReference;
	}

	/**
	 * Sets effect reference
	 * 
	 * @param effectReference
	 *            The effect reference
	 */
	public void setEffectReference(int effectReference) {
		this.mEffectReference = effectReference;
	}
}
