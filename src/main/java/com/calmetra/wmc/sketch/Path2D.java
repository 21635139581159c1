/*
 * An Android Path that also records one point for each moveTo, lineTo and quadTo call, so the
 * shape can be read back as a point list.
 */
package com.calmetra.wmc.sketch;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * Class to represent a Path2D
 * 
 * 
 */
public class Path2D extends Path {

	private ArrayList<PointF2D> list = null;

	/**
	 * Constructor
	 */
	public Path2D() {

		super();
		list = new ArrayList<PointF2D>(50);
	}

	@Override
	public void reset() {

		// Both the path and the point list are cleared so they stay in step.
		super.reset();
		list.clear();
	}

	/**
	 * Only the raw point passed first is recorded, not the control or end point given to the
	 * underlying Path.
	 */
	public void quadTo(float raw_x1, float raw_y1, float x1, float y1,
			float x2, float y2) {

		super.quadTo(x1, y1, x2, y2);
		list.add(new PointF2D(raw_x1, raw_y1));
	}

	@Override
	public void lineTo(float x, float y) {

		super.lineTo(x, y);
		list.add(new PointF2D(x, y));
	}

	@Override
	public void moveTo(float x, float y) {

		super.moveTo(x, y);
		list.add(new PointF2D(x, y));
	}

	/**
	 * Retrieves a list of points 2D
	 * 
	 * @return List of points 2D
	 */
	public ArrayList<PointF2D> toArrayList() {

		// Returns a copy, so changes made by the caller do not alter the recorded points.
		return new ArrayList<PointF2D>(list);
	}
}
