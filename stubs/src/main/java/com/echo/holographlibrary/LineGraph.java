/*
 * Stand-in for HoloGraphLibrary's LineGraph (the library is not served): a View that keeps its
 * lines (getLines) and draws them as plain polylines within the X and Y ranges it is given.
 * Tapping a shown point selects it and tells the listener the line's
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
	private OnPointClickedListener mListener;
	private int mSelectedLine = -1;
	private int mSelectedPoint = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
	}

	public void setRangeY(float min, float max) {
		mMinY = min;
		mMaxY = max;
	}

	public void setOnPointClickedListener(OnPointClickedListener listener) {
		mListener = listener;
	}

	private float scale(boolean usingDips) {
		return usingDips ? getResources().getDisplayMetrics().density : 1;
	}

	private float toScreenX(float x) {
		float pad = PADDING * scale(mUsingDips);
		return pad + (x - mMinX) / (mMaxX - mMinX) * (getWidth() - 2 * pad);
	}

	private float toScreenY(float y) {
		float pad = PADDING * scale(mUsingDips);
		return getHeight() - pad - (y - mMinY) / (mMaxY - mMinY) * (getHeight() - 2 * pad);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int l = 0; l < mLines.size(); l++) {
			Line line = mLines.get(l);
			List<LinePoint> points = line.getPoints();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(line.getColor());
			mPaint.setStrokeWidth(line.getStrokeWidth() * scale(line.isUsingDips()));
			for (int i = 1; i < points.size(); i++) {
				canvas.drawLine(toScreenX(points.get(i - 1).getX()), toScreenY(points.get(i - 1).getY()),
						toScreenX(points.get(i).getX()), toScreenY(points.get(i).getY()), mPaint);
			}
			if (line.isShowingPoints()) {
				mPaint.setStyle(Paint.Style.FILL);
				for (int i = 0; i < points.size(); i++) {
					LinePoint p = points.get(i);
					mPaint.setColor(l == mSelectedLine && i == mSelectedPoint ? p.getSelectedColor() : p.getColor());
					canvas.drawCircle(toScreenX(p.getX()), toScreenY(p.getY()),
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
				float d = (float) Math.hypot(toScreenX(p.getX()) - event.getX(), toScreenY(p.getY()) - event.getY());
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
