package com.dortatra.wcl;

/**
 * Native debugging aids.
 */
public class Debug {
	/** Writes a core dump of the native layer. */
	public static native void coredump();
}
