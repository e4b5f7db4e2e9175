/*
 * Stand-in for MPAndroidChart's PieChart (2.0-era API; the library is not served): a View that
 * keeps the PieData it is given (getData) and draws it as plain slices, with the centre text,
 * the slice values and the description. A highlighted slice is drawn larger.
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
	private String mCenterText;
	private String mDescription;
	private int[] mHighlighted;
	private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public PieChart(Context context) {
		this(context, null);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics());
		mCenterPaint.setTextSize(textSize);
		mCenterPaint.setTextAlign(Paint.Align.CENTER);
		mValuePaint.setTextSize(textSize);
		mValuePaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setCenterText(String text) {
		mCenterText = text;
	}

	public void setCenterTextTypeface(Typeface typeface) {
		mCenterPaint.setTypeface(typeface);
	}

	public void setDescription(String description) {
		mDescription = description;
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

	/** Highlights the slices with these x indices; null clears the highlight. */
	public void highlightValues(int[] xIndices) {
		mHighlighted = xIndices;
		invalidate();
	}

	private boolean isHighlighted(int xIndex) {
		if (mHighlighted != null) {
			for (int index : mHighlighted) {
				if (index == xIndex) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f * 0.9f;
		if (mData != null && mData.getDataSet() != null) {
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
				float r = isHighlighted(entry.getXIndex()) ? radius / 0.9f : radius;
				mOval.set(cx - r, cy - r, cx + r, cy + r);
				mSlicePaint.setColor(set.getColor(i));
				canvas.drawArc(mOval, start, sweep, true, mSlicePaint);
				double middle = Math.toRadians(start + sweep / 2);
				canvas.drawText(String.valueOf(entry.getVal()), cx + (float) Math.cos(middle) * radius * 0.6f,
						cy + (float) Math.sin(middle) * radius * 0.6f, mValuePaint);
				start += sweep;
			}
		}
		if (mCenterText != null && mCenterText.length() > 0) {
			canvas.drawText(mCenterText, cx, cy, mCenterPaint);
		}
		if (mDescription != null && mDescription.length() > 0) {
			canvas.drawText(mDescription, cx, getHeight() - mCenterPaint.getTextSize(), mCenterPaint);
		}
	}
}
