/*
 * Draws progress as an arc inside a circle outline; progress is clamped to max, and each change is
 * redrawn and reported to an optional listener. animateProgressFill pushes the same setProgress
 * path from a Handler, one step every 15 ms, and reports completion once max is reached. Fill
 * type, start angle, colours and stroke width only set the paints and angles that onDraw reads.
 */
package com.gt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

/**
 * A pie that fills with the progress from its start angle, clockwise.
 */
public class ProgressPieView extends View {

	public interface OnProgressListener {
		void onProgressChanged(int progress, int max);

		void onProgressCompleted();
	}

	private static final int FILL_STEP_MS = 15;

	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int max = 100;
	private int progress;
	private int startAngle;
	private int fillType;
	private OnProgressListener listener;
	private final Handler handler = new Handler();

	public ProgressPieView(Context context) {
		super(context);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = Math.min(progress, max);
		invalidate();
		if (listener != null)
			listener.onProgressChanged(this.progress, max);
	}

	public void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
	}

	/**
	 * 0 fills the pie as a sector, any other value as a ring of the stroke's width.
	 */
	public void setProgressFillType(int fillType) {
		this.fillType = fillType;
	}

	public void setProgressColor(int color) {
		progressPaint.setColor(color);
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
	}

	public void setStrokeWidth(int width) {
		strokePaint.setStrokeWidth(width * getResources().getDisplayMetrics().density);
	}

	public void setOnProgressListener(OnProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Fills the pie step by step up to max; the listener is told of each step and of the end.
	 */
	public void animateProgressFill() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (progress < max) {
					// Each step adds a twentieth of max, at least 1: with max 100 progress goes 0,
					// 5, …, 100 in twenty ticks, about 300 ms, and the next tick reports
					// completion; setProgress clamps an overshoot such as 98 + 5 to 100.
					setProgress(progress + Math.max(1, max / 20));
					handler.postDelayed(this, FILL_STEP_MS);
				} else if (listener != null) {
					listener.onProgressCompleted();
				}
			}
		}, FILL_STEP_MS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = strokePaint.getStrokeWidth();
		// Insets the drawing area by the stroke width on each side, so the outline is not clipped
		// at the view's edges.
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		progressPaint.setStyle(fillType == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
		// Subtracting 90 puts angle 0 at the top; the sweep is progress/max of a full turn, so 25
		// of 100 sweeps 90 degrees, and the arc is closed through the centre only for the sector
		// fill.
		canvas.drawArc(bounds, startAngle - 90, 360f * progress / max, fillType == 0, progressPaint);
		canvas.drawOval(bounds, strokePaint);
	}
}
