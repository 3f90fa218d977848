/*
 * A ScrollView that stretches a header view's layout height as the user pulls down, then animates
 * it back. Each move adds the finger's travel divided by OFFSET_RADIO to the header height,
 * carrying fractions over. On release, a header taller than its minimum fires onRefresh, and a
 * Scroller animates the height back, with computeScroll applying each step. The header must be
 * attached with layout params before any touch, because the height is read from them.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.torrotor.mobile.scj.R;

public class AutoExtendView extends ScrollView {

    /**
     * -1 means no position is recorded yet.
     */
    private float mLastY = -1;
    /**
     * This is the only scroll-back mode; computeScroll checks it before applying a value.
     */
    private static final int SCROLLBACK_HEADER = 0;
    private static final int SCROLL_DURATION = 400; // scroll back duration
    /**
     * For example, a 36 px drag grows the header by 10 px.
     */
    private static final float OFFSET_RADIO = 3.6f; // pull distance divisor
    private Scroller mScroller; // used for scroll back
    private OnRefreshListener mRefreshListener;

    // header view content, its layout height is stretched while pulling
    private View mHeaderView;
    private int mHeaderViewHeight; // minimum header height
    private int mScrollBack;

    public AutoExtendView(Context context) {
        super(context);
        initWithContext(context);
    }

    public AutoExtendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    float mDpi = 0;

    private void initWithContext(Context context) {
        mScroller = new Scroller(context, new DecelerateInterpolator());
        mDpi = getResources().getDisplayMetrics().density;
        mHeaderView = new View(context);
        // The minimum header height in pixels is this drawable's intrinsic height.
        mHeaderViewHeight = getResources().getDrawable(R.drawable.bg_store)
                .getIntrinsicHeight();
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
    }

    private float mDeltaRemainder; // fractional pull carried to the next step

    private void updateHeaderHeight(float delta) {
        // The fraction left by the cast is carried over, so small moves still add up.
        delta += mDeltaRemainder;
        mDeltaRemainder = delta - (int) delta;
        setHeaderVisiableHeight((int) delta + getHeaderVisiableHeight());
    }

    public int getHeaderVisiableHeight() {
        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        return lp.height;
    }

    public void setHeaderVisiableHeight(int height) {
        // Smaller heights snap up to the minimum, so the header never shrinks below it.
        if (height < mHeaderViewHeight) {
            height = mHeaderViewHeight;
        }

        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        lp.height = height;
        mHeaderView.setLayoutParams(lp);
    }

    private void resetHeaderHeight() {
        // This only acts when the header is taller than its minimum. The second check then
        // replaces the 0 target with the minimum. For example, height 300 and minimum 200 give a
        // target of 200, so delta is -100.
        int height = getHeaderVisiableHeight();
        if (height > mHeaderViewHeight) {
            height = 0;
        } else {
            return;
        }

        if (getHeaderVisiableHeight() > mHeaderViewHeight) {
            height = mHeaderViewHeight;
        }

        mScrollBack = SCROLLBACK_HEADER;
        int startY = getHeaderVisiableHeight();
        int delta = height - startY;
        // The scroller's Y is used as the header height, moving from the current value to the
        // target over 400 ms.
        mScroller.startScroll(0, startY, 0, delta, SCROLL_DURATION);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no recorded position, the first move's delta is zero.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Pulling down always grows the header. Pushing up shrinks it only while it has
                // height, and the clamp stops it at the minimum.
                if (getHeaderVisiableHeight() > 0 || deltaY > 0) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                }

                break;

            // Release, cancel and any other action end the gesture.
            default:
                mLastY = -1; // reset
                // onRefresh fires before the reset, and only when the header was pulled past its
                // minimum.
                if (getHeaderVisiableHeight() > mHeaderViewHeight) {
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefresh();
                    }
                }

                resetHeaderHeight();

                break;
        }

        // Events always reach ScrollView too, so the content scrolls as well.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            if (mScrollBack == SCROLLBACK_HEADER) {
                setHeaderVisiableHeight(mScroller.getCurrY());
            }

            // Redraws keep being requested until the scroller finishes.
            postInvalidate();
        }
        super.computeScroll();
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        mRefreshListener = l;
    }

    public interface OnRefreshListener {
        public void onRefresh();
    }
}
