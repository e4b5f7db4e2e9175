/*
 * Stand-in for MPAndroidChart's PieData (2.0-era API; the library is not served): the x labels of
 * a pie and its one data set.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieData {

	private final List<String> mXVals;
	private final PieDataSet mDataSet;

	public PieData(ArrayList<String> xVals, PieDataSet dataSet) {
		mXVals = xVals;
		mDataSet = dataSet;
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public PieDataSet getDataSet() {
		return mDataSet;
	}
}
