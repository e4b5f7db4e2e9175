/*
 * Stand-in for MPAndroidChart's PieDataSet (2.0-era API; the library is not served): the entries
 * of a pie and the slice colours, used in turn. The label is not shown.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

	private final List<Entry> mEntries;
	private List<Integer> mColors = new ArrayList<Integer>();

	public PieDataSet(ArrayList<Entry> entries, String label) {
		mEntries = entries;
	}

	public void setColors(List<Integer> colors) {
		mColors = colors;
	}

	public List<Entry> getEntries() {
		return mEntries;
	}

	/** The colour of slice index, taking the colours in turn (grey when none were set). */
	public int getColor(int index) {
		return mColors.isEmpty() ? Color.GRAY : mColors.get(index % mColors.size());
	}
}
