/*
 * Integer codes from 1 to 5 naming the brush kinds.
 */
package com.calmetra.wmc.sketch;

/**
 * Brushes
 * 
 * 
 */
public class PaintBrush {

	public static final int RUBBER = 1;
	public static final int PENCIL = 2;
	public static final int MARKER = 3;
	public static final int TEXT = 4;
	public static final int CUSTOM_BRUSH = 5;
}
