/*
 * Stand-in for HoloGraphLibrary's LineGraph (the library is not served): a View that keeps its
 * lines (getLines) and draws them as plain polylines within the X and Y ranges it is given
 * (or those of its points). Tapping a shown point selects it and tells the listener the line's
 * and the point's index.
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LineGraph extends View {

	public interface OnPointClickedListener {
		void onClick(int lineIndex, int pointIndex);
	}

	private static final float PADDING = 8;
	private static final float POINT_RADIUS = 4;
	private static final float TOUCH_RADIUS = 16;

	private final List<Line> mLines = new ArrayList<Line>();
	private boolean mUsingDips;
	private float mMinX, mMaxX, mMinY, mMaxY;
	private boolean mRangeXSet, mRangeYSet;
	private OnPointClickedListener mListener;
	private int mSelectedLine = -1;
	private int mSelectedPoint = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineGraph(Context context) {
		this(context, null);
	}

	public LineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUsingDips(boolean usingDips) {
		mUsingDips = usingDips;
	}

	public void addLine(Line line) {
		mLines.add(line);
		invalidate();
	}

	public List<Line> getLines() {
		return mLines;
	}

	public void setRangeX(float min, float max) {
		mMinX = min;
		mMaxX = max;
		mRangeXSet = true;
	}

	public void setRangeY(float min, float max) {
		mMinY = min;
		mMaxY = max;
		mRangeYSet = true;
	}

	public void setOnPointClickedListener(OnPointClickedListener listener) {
		mListener = listener;
	}

	private float scale(boolean usingDips) {
		return usingDips ? getResources().getDisplayMetrics().density : 1;
	}

	/** {minX, maxX, minY, maxY}: the ranges given, else those of the points. */
	private float[] bounds() {
		float[] b = {mMinX, mMaxX, mMinY, mMaxY};
		if (!mRangeXSet || !mRangeYSet) {
			boolean first = true;
			for (Line line : mLines) {
				for (LinePoint p : line.getPoints()) {
					if (!mRangeXSet) {
						b[0] = first ? p.getX() : Math.min(b[0], p.getX());
						b[1] = first ? p.getX() : Math.max(b[1], p.getX());
					}
					if (!mRangeYSet) {
						b[2] = first ? p.getY() : Math.min(b[2], p.getY());
						b[3] = first ? p.getY() : Math.max(b[3], p.getY());
					}
					first = false;
				}
			}
		}
		return b;
	}

	private float toScreenX(float x, float[] b) {
		float pad = PADDING * scale(mUsingDips);
		float span = b[1] - b[0];
		return span == 0 ? getWidth() / 2f : pad + (x - b[0]) / span * (getWidth() - 2 * pad);
	}

	private float toScreenY(float y, float[] b) {
		float pad = PADDING * scale(mUsingDips);
		float span = b[3] - b[2];
		return span == 0 ? getHeight() / 2f : getHeight() - pad - (y - b[2]) / span * (getHeight() - 2 * pad);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float[] b = bounds();
		for (int l = 0; l < mLines.size(); l++) {
			Line line = mLines.get(l);
			List<LinePoint> points = line.getPoints();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(line.getColor());
			mPaint.setStrokeWidth(line.getStrokeWidth() * scale(line.isUsingDips()));
			for (int i = 1; i < points.size(); i++) {
				canvas.drawLine(toScreenX(points.get(i - 1).getX(), b), toScreenY(points.get(i - 1).getY(), b),
						toScreenX(points.get(i).getX(), b), toScreenY(points.get(i).getY(), b), mPaint);
			}
			if (line.isShowingPoints()) {
				mPaint.setStyle(Paint.Style.FILL);
				for (int i = 0; i < points.size(); i++) {
					LinePoint p = points.get(i);
					mPaint.setColor(l == mSelectedLine && i == mSelectedPoint ? p.getSelectedColor() : p.getColor());
					canvas.drawCircle(toScreenX(p.getX(), b), toScreenY(p.getY(), b),
							POINT_RADIUS * scale(mUsingDips), mPaint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(event);
		}
		float[] b = bounds();
		float best = TOUCH_RADIUS * scale(mUsingDips);
		int bestLine = -1;
		int bestPoint = -1;
		for (int l = 0; l < mLines.size(); l++) {
			Line line = mLines.get(l);
			if (!line.isShowingPoints()) {
				continue;
			}
			for (int i = 0; i < line.getSize(); i++) {
				LinePoint p = line.getPoints().get(i);
				float d = (float) Math.hypot(toScreenX(p.getX(), b) - event.getX(), toScreenY(p.getY(), b) - event.getY());
				if (d <= best) {
					best = d;
					bestLine = l;
					bestPoint = i;
				}
			}
		}
		if (bestLine >= 0) {
			mSelectedLine = bestLine;
			mSelectedPoint = bestPoint;
			invalidate();
			if (mListener != null) {
				mListener.onClick(bestLine, bestPoint);
			}
		}
		return true;
	}
}
