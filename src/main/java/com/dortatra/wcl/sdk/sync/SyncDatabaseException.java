/*
 * Checked exception for sync storage errors, built from either a message or a cause.
 */
package com.dortatra.wcl.sdk.sync;

public class SyncDatabaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public SyncDatabaseException(String msg) {
		super(msg);
	}

	public SyncDatabaseException(Throwable t) {
		super(t);
	}
}
