package com.dortatra.wcl.sdk.plugin.session;

/**
 * Thrown when the plugin session database is not open, or a session could not be stored.
 */
public class PluginDatabaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public PluginDatabaseException(String msg) {
		super(msg);
	}
}
