/*
 * Stand-in for HoloGraphLibrary's Line (the library is not served): the points of one polyline of
 * a LineGraph, with its colour, stroke width (in pixels, or in dips when using dips) and whether
 * its points are drawn.
 */
package com.echo.holographlibrary;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class Line {

	private final List<LinePoint> mPoints = new ArrayList<LinePoint>();
	private int mColor = Color.BLACK;
	private int mStrokeWidth = 1;
	private boolean mUsingDips;
	private boolean mShowingPoints = true;

	public void addPoint(LinePoint point) {
		mPoints.add(point);
	}

	public List<LinePoint> getPoints() {
		return mPoints;
	}

	public int getSize() {
		return mPoints.size();
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setStrokeWidth(int strokeWidth) {
		mStrokeWidth = strokeWidth;
	}

	public int getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setUsingDips(boolean usingDips) {
		mUsingDips = usingDips;
	}

	public boolean isUsingDips() {
		return mUsingDips;
	}

	public void setShowingPoints(boolean showingPoints) {
		mShowingPoints = showingPoints;
	}

	public boolean isShowingPoints() {
		return mShowingPoints;
	}
}
