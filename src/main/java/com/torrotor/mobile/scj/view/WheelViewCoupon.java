/*
 * A ScrollView holding one vertical LinearLayout of adapter views. The first item's measured
 * height counts as every row's height, and the view sizes itself to five rows. The selected row is
 * the scroll offset divided by that height. setCurrentItem defers its scroll until the next
 * layout, and a release rounds the offset to the nearest row and animates there.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torrotor.mobile.scj.adapter.AbstractWheelAdapter;

/**
 * 滚轮选择（地区、优惠券）：竖排显示适配器的条目，一次可见5条，中间一条为当前项；
 * 拖动松手后停在最近的条目上。
 */
public class WheelViewCoupon extends ScrollView {

	private static final int VISIBLE_ITEMS = 5;

	private LinearLayout mItemsLayout;
	private int mItemsCount = 0;
	/**
	 * Taken from the first child only, so all rows are assumed to share it. It stays 0 until an
	 * adapter with items is set, and 0 switches off the fixed height and the snapping.
	 */
	private int mItemHeight = 0;
	private int mCurrentItem = 0;
	// setCurrentItem在布局之前调用时，等布局后再滚到该项
	private boolean mScrollPending = false;

	public WheelViewCoupon(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		setClipToPadding(false);
		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(LinearLayout.VERTICAL);
		addView(mItemsLayout);
	}

	public void setViewAdapter(AbstractWheelAdapter adapter) {
		mItemsLayout.removeAllViews();
		mItemsCount = adapter.getItemsCount();
		for (int i = 0; i < mItemsCount; i++) {
			// getItem gets no recycled view, so every row is created anew on each setViewAdapter.
			mItemsLayout.addView(adapter.getItem(i, null, mItemsLayout));
		}
		mItemHeight = 0;
		if (mItemsCount > 0) {
			View first = mItemsLayout.getChildAt(0);
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			first.measure(unspecified, unspecified);
			mItemHeight = first.getMeasuredHeight();
		}
		// 上下各留两条的空白，首尾条目也能滚到中间
		int pad = mItemHeight * (VISIBLE_ITEMS / 2);
		// With 40px rows the padding is 80px top and bottom. clipToPadding is off, so neighbouring
		// rows still draw inside that padding.
		setPadding(0, pad, 0, pad);
		// A new adapter always resets the selection to the first row.
		setCurrentItem(0);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		// Clamped to the valid range; with no items, mItemsCount - 1 is -1, so the result is 0.
		mCurrentItem = Math.max(0, Math.min(index, mItemsCount - 1));
		mScrollPending = true;
		// The scroll waits for onLayout, where the child heights and the padding are in place.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mItemHeight > 0) {
			// Exactly five rows tall whatever height the parent offers, e.g. 40px rows give 200px.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight * VISIBLE_ITEMS, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mScrollPending) {
			mScrollPending = false;
			// Because of the top padding, scrolling to k * itemHeight places row k in the middle
			// slot.
			scrollTo(0, mCurrentItem * mItemHeight);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (mItemHeight > 0 && mItemsCount > 0) {
				// Nearest row by rounding: scrollY 130 with 40px rows gives 3.25, so row 3.
				int item = Math.round((float) getScrollY() / mItemHeight);
				mCurrentItem = Math.max(0, Math.min(item, mItemsCount - 1));
				// mCurrentItem is updated at once, before the animated scroll reaches the row.
				smoothScrollTo(0, mCurrentItem * mItemHeight);
			}
		}
		return handled;
	}

	@Override
	public void fling(int velocityY) {
		// 不惯性滑动，松手即停到最近的条目
	}
}
