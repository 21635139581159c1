package com.calmetra.wmc.settings.exception;

/**
 * Exception in case there's an invalid setting
 */
public class InvalidSettingException extends IllegalArgumentException {

	/**
	 * Unchecked, since it is an IllegalArgumentException; a bad setting value fails the calling
	 * method directly.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Constructor
     */
	public InvalidSettingException() {
        super();
    }
	
	/**
     * Constructor
     *
     * @param detailMessage Detail message
     */
	public InvalidSettingException(String detailMessage) {
		super(detailMessage);
	}
}
