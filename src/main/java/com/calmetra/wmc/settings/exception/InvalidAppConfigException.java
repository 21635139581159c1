package com.calmetra.wmc.settings.exception;

import org.apache.http.ParseException;

/**
 * Exception in case there's an invalid app configuration.
 */
public class InvalidAppConfigException extends ParseException {

    /**
     * Unchecked, because org.apache.http.ParseException is a RuntimeException, so callers are not
     * forced to catch it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public InvalidAppConfigException() {
        super();
    }

    /**
     * Constructor
     *
     * @param detailMessage      Detail message
     */
    public InvalidAppConfigException(String detailMessage) {
        super(detailMessage);
    }
}
