/*
 * A view that draws a progress arc starting at the top and sweeping clockwise by 360 times current
 * over maximum. CircleAttribute holds the paint and the oval, and the oval is fitted to the view's
 * size in onSizeChanged. ProcessEngine drives the progress with Handler messages. start sets the
 * maximum and sends START, and each START message adds interval and reschedules itself after
 * WAIT_TIME until the maximum is reached, when stop resets the arc to 0. pause drops pending
 * messages and restart schedules the next one, which AudioProcessButton uses to follow playback.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {

	// DEFAULT
	private static final boolean DEFAULT_FILL_MODE = false;
	private static final int DEFAULT_PAINT_WIDTH = 2;
	private static final int DEFAULT_MAX_VALUE = 100;
	private static final int DEFAULT_INSIDE_VALUE = 1;
	private static final int DEFAULT_PAINT_COLOR = 0xff38abdc;

	private static final int START = 1;
	/**
	 * Delay between ticks, in milliseconds.
	 */
	private static final int WAIT_TIME = 85;

	private int mMaxProgress;
	private int mCurProgress;
	private CircleAttribute mCircleAttribute;
	private ProcessEngine mProcessEngine;
	private float mDensity;

	class CircleAttribute {
		public RectF mRoundOval;
		public boolean mBRoundPaintsFill;
		public int mSidePaintInterval;
		public int mPaintWidth;
		/**
		 * In canvas angles, -90 degrees is the top of the oval.
		 */
		public int mDrawPos;
		public Paint mMainPaints;

		public CircleAttribute() {
			mRoundOval = new RectF();
			mBRoundPaintsFill = false;
			mSidePaintInterval = 1;
			// autoFix insets by half of this field. setPaintWidth changes only the Paint's stroke
			// width, not this field.
			mPaintWidth = 0;
			mDrawPos = -90;

			mMainPaints = new Paint();
			mMainPaints.setAntiAlias(true);
			mMainPaints.setStrokeWidth(mPaintWidth);
			setPaintColor(DEFAULT_PAINT_COLOR);
		}

		public void setPaintWidth(int width) {
			mMainPaints.setStrokeWidth(width);
		}

		public void setPaintColor(int color) {
			mMainPaints.setColor(color);
			// Each colour change also installs an inner blur with radius 8 on the paint.
			BlurMaskFilter mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.INNER);
			mMainPaints.setMaskFilter(mBlur);
		}

		public void setFill(boolean fill) {
			mBRoundPaintsFill = fill;
			if (fill) {
				mMainPaints.setStyle(Paint.Style.FILL);
			} else {
				mMainPaints.setStyle(Paint.Style.STROKE);
			}
		}

		public void autoFix(int w, int h) {
			// A nonzero interval ignores padding and insets every side by half the width plus the
			// interval. For example, w 100 and interval 3 give the oval (3,3,97,97).
			if (mSidePaintInterval != 0) {
				mRoundOval.set(mPaintWidth / 2 + mSidePaintInterval,
						mPaintWidth / 2 + mSidePaintInterval, w
								- mPaintWidth / 2 - mSidePaintInterval, h
								- mPaintWidth / 2 - mSidePaintInterval);
			} else {
				int sl = getPaddingLeft();
				int sr = getPaddingRight();
				int st = getPaddingTop();
				int sb = getPaddingBottom();

				mRoundOval.set(mPaintWidth / 2 + sl, mPaintWidth / 2 + st, w
						- sr - mPaintWidth / 2, h - sb - mPaintWidth / 2);
			}
		}
	}

	public CircleProgress(Context context) {
		super(context);
		this.mDensity = context.getResources().getDisplayMetrics().density;
		init();
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mDensity = context.getResources().getDisplayMetrics().density;
		init();
	}

	private void init() {
		mCircleAttribute = new CircleAttribute();
		mCircleAttribute.setPaintWidth((int) (DEFAULT_PAINT_WIDTH * mDensity));
		mCircleAttribute.setFill(DEFAULT_FILL_MODE);
		mCircleAttribute.mSidePaintInterval = DEFAULT_INSIDE_VALUE;
		// The compound assignment truncates back to int, so density 1.5 gives 1.
		mCircleAttribute.mSidePaintInterval *= mDensity;
		mProcessEngine = new ProcessEngine();
		mMaxProgress = DEFAULT_MAX_VALUE;
		mCurProgress = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		Drawable d = getBackground();
		// With a background, its minimum width is used for both sides, so the view is square.
		if (d != null)
			width = d.getMinimumWidth();
		setMeasuredDimension(
				resolveSize(width, widthMeasureSpec),
				resolveSize(width, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCircleAttribute.autoFix(w, h);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, progress 50 of 200 gives a rate of 0.25 and a 90 degree sweep.
		float rate = (float) mCurProgress / mMaxProgress;
		float sweep = 360 * rate;
		canvas.drawArc(mCircleAttribute.mRoundOval,
				mCircleAttribute.mDrawPos, sweep,
				mCircleAttribute.mBRoundPaintsFill,
				mCircleAttribute.mMainPaints);
	}

	public void setProgress(int progress) {
		// The value is clamped to the range 0 to mMaxProgress.
		mCurProgress = progress;
		if (mCurProgress < 0)
			mCurProgress = 0;
		if (mCurProgress > mMaxProgress)
			mCurProgress = mMaxProgress;
		invalidate();
	}

	public void startProcess(int time) {
		mProcessEngine.start(time);
	}

	public void pauseProcess() {
		mProcessEngine.pause();
	}

	public void restartProcess() {
		mProcessEngine.restart();
	}

	public void stopProcess() {
		mProcessEngine.stop();
	}

	class ProcessEngine {

		/**
		 * Progress added on each tick.
		 */
		int interval = 100;
		float currentProcess;

		/**
		 * The Handler is bound to the Looper of the thread that creates the view, so ticks run on
		 * that thread.
		 */
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == START) {
					currentProcess += interval;
					setProgress((int) currentProcess);
					// For example, time 3000 reaches the maximum after 30 ticks 85 ms apart, about
					// 2550 ms, and then resets to 0.
					if (currentProcess >= mMaxProgress)
						stop();
					else
						mHandler.sendEmptyMessageDelayed(START, WAIT_TIME);
				}
			}
		};

		public ProcessEngine() {
		}

		public void start(int time) {
			// Times of zero or less are ignored and leave the engine idle.
			if (time > 0) {
				setProgress(0);
				mMaxProgress = time;
				currentProcess = 0;
				mHandler.sendEmptyMessage(START);
			}
		}

		public void pause() {
			mHandler.removeMessages(START);
		}

		public void restart() {
			// Continues from currentProcess, which pause leaves unchanged.
			mHandler.sendEmptyMessageDelayed(START, WAIT_TIME);
		}

		public void stop() {
			mHandler.removeMessages(START);
			setProgress(0);
		}

	}

}
