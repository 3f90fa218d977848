/*
 * Splits its height into equal rows, one per letter in b, and maps the touch's y to a row index.
 * choose remembers the last reported row, so the listener and the TextView update only when the
 * finger crosses into another row. Up or cancel resets choose to -1 and hides the TextView.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 列表右侧的字母索引条：竖排画出 A-Z，手指按到哪个字母就通知监听者，
 * 并在中间的提示框（setTextView）里放大显示该字母，松手后隐藏。
 */
public class SideBar extends View {

	/**
	 * Shared by every instance; both the row height in onDraw and the touch mapping derive from
	 * b.length.
	 */
	public static String[] b = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * -1 means no letter is held; every valid row differs from it, so the first touch always
	 * reports.
	 */
	private int choose = -1;
	private Paint paint = new Paint();
	private TextView mTextDialog;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		// 12sp converted with scaledDensity, so the letters follow the user's font-size setting.
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float singleHeight = (float) getHeight() / b.length;
		for (int i = 0; i < b.length; i++) {
			// Baseline is the row's bottom minus half the space the text leaves. Height 520 gives
			// rows of 20; with 12px text, row 0 is drawn at 20 - 4 = 16.
			canvas.drawText(b[i], getWidth() / 2f, singleHeight * (i + 1) - (singleHeight - paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// 按y坐标在整条高度里的比例算出字母序号
		int c = (int) (event.getY() / getHeight() * b.length);
		// Up and cancel are handled before the row check, so releasing never reports a letter
		// again.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
		} else if (c != choose && c >= 0 && c < b.length) {
			// Example: y 130 on a 520px bar gives 6.5, cast to row 6, letter G. The cast truncates
			// toward zero, so y just above the top still maps to row 0. y at or past the bottom
			// gives 26 or more and is ignored, with choose kept.
			choose = c;
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(b[c]);
			}
			if (mTextDialog != null) {
				mTextDialog.setText(b[c]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
		}
		// Returning true keeps the rest of the gesture coming here, even outside the bar. Because
		// dispatchTouchEvent is overridden, onTouchEvent and any OnTouchListener are bypassed.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
