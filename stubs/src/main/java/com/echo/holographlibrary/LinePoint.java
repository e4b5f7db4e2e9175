/*
 * Stand-in for HoloGraphLibrary's LinePoint (the library is not served): one point of a Line,
 * with its colour and the colour it takes when selected.
 */
package com.echo.holographlibrary;

public class LinePoint {

	private float mX;
	private float mY;
	private int mColor;
	private int mSelectedColor;

	public void setX(float x) {
		mX = x;
	}

	public float getX() {
		return mX;
	}

	public void setY(float y) {
		mY = y;
	}

	public float getY() {
		return mY;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setSelectedColor(int color) {
		mSelectedColor = color;
	}

	public int getSelectedColor() {
		return mSelectedColor;
	}
}
