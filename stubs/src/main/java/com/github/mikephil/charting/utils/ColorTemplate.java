/*
 * Stand-in for MPAndroidChart's ColorTemplate (the library is not served): two plain palettes of
 * this stand-in's own choosing, and Android's holo blue.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

	public static final int[] COLORFUL_COLORS = {
		Color.rgb(219, 68, 55), Color.rgb(244, 180, 0), Color.rgb(15, 157, 88),
		Color.rgb(66, 133, 244), Color.rgb(171, 71, 188)
	};

	public static final int[] LIBERTY_COLORS = {
		Color.rgb(128, 203, 196), Color.rgb(255, 204, 128), Color.rgb(188, 170, 164),
		Color.rgb(159, 168, 218), Color.rgb(197, 225, 165)
	};

	public static int getHoloBlue() {
		return Color.rgb(51, 181, 229);
	}
}
