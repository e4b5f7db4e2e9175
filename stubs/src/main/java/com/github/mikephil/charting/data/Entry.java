/*
 * Stand-in for MPAndroidChart's Entry (2.0-era API; the library is not served): one value. The
 * app gives each entry the index of its x label, which is its own place in the data set, so the
 * stand-in keeps only the value.
 */
package com.github.mikephil.charting.data;

public class Entry {

	private final float mVal;

	public Entry(float val, int xIndex) {
		mVal = val;
	}

	public float getVal() {
		return mVal;
	}
}
