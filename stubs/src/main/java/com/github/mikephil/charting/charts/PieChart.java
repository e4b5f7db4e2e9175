/*
 * Stand-in for MPAndroidChart's PieChart (2.0-era API; the library is not served): a View that
 * keeps the PieData it is given (getData) and draws it as plain slices with their values. The app
 * sets no centre text or description ("") and highlights nothing, so those calls keep nothing.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends View {

	private PieData mData;
	private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		mValuePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics()));
		mValuePaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * The centre text is dropped here, whereas MPAndroidChart's PieChart draws it inside the hole.
	 */
	public void setCenterText(String text) {
	}

	public void setCenterTextTypeface(Typeface typeface) {
	}

	/**
	 * The description is ignored; the library's charts draw it in a corner of the view.
	 */
	public void setDescription(String description) {
	}

	public void setValueTypeface(Typeface typeface) {
		mValuePaint.setTypeface(typeface);
	}

	public void setData(PieData data) {
		mData = data;
	}

	public PieData getData() {
		return mData;
	}

	/**
	 * Nothing is highlighted here, unlike the library, which marks the given slices.
	 */
	public void highlightValues(int[] xIndices) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null || mData.getDataSet() == null) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f * 0.9f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		PieDataSet set = mData.getDataSet();
		List<Entry> entries = set.getEntries();
		float total = 0;
		for (Entry entry : entries) {
			total += Math.abs(entry.getVal());
		}
		float start = -90;
		for (int i = 0; total > 0 && i < entries.size(); i++) {
			Entry entry = entries.get(i);
			float sweep = 360f * Math.abs(entry.getVal()) / total;
			mSlicePaint.setColor(set.getColor(i));
			canvas.drawArc(mOval, start, sweep, true, mSlicePaint);
			double middle = Math.toRadians(start + sweep / 2);
			canvas.drawText(String.valueOf(entry.getVal()), cx + (float) Math.cos(middle) * radius * 0.6f,
					cy + (float) Math.sin(middle) * radius * 0.6f, mValuePaint);
			start += sweep;
		}
	}
}
