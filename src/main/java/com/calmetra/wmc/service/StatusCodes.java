package com.calmetra.wmc.service;

/**
 * Negative values are errors and zero is success.
 */
public class StatusCodes {

    private StatusCodes() {
    }

    // Status codes to report.
	public static final int GENERIC_ERROR 	= -1;
	public static final int SUCCESS 		= 0;
	public static final int ERROR_STORAGE	= -2;
	public static final int ERROR_NETWORK 	= -3;
	public static final int ERROR_MEMORY 	= -4;
	public static final int ERROR_PARSER 	= -5;
	public static final int ERROR_ARGUMENTS = -6;	
	
	// Used to identify if a task is already running at some point.
	public static final int TASK_RUNNING = 21;
}
