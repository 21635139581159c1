package com.calmetra.wmc.settings.exception;

/**
 * Exception in case there's no known setting.
 */
public class SettingNotFoundException extends IllegalArgumentException {

	/**
	 * Unchecked, since it is an IllegalArgumentException; an unknown setting key fails the calling
	 * method directly.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Constructor
     */
	public SettingNotFoundException() {
        super();
    }
	
	/**
     * Constructor
     *
     * @param detailMessage Detail message
     */
	public SettingNotFoundException(String detailMessage) {
		super(detailMessage);
	}
}
