/*
 * Lets ImageView measure normally, then overrides the result with the stored pixel size. Each
 * setter requests a new layout so a new size takes effect.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * ExtendImageView 里的图片：设了宽高（像素）就按这个尺寸显示；没设时照常测量。
 */
public class ScaleImageView extends ImageView {
	private int mImageWidth;
	private int mImageHeight;

	public ScaleImageView(Context context) {
		super(context);
	}

	public void setImageWidth(int width) {
		mImageWidth = width;
		requestLayout();
	}

	public void setImageHeight(int height) {
		mImageHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Both values must be positive: a width alone, or a zero, keeps the size from super. Once
		// both are set, the parent's measure specs are ignored.
		if (mImageWidth > 0 && mImageHeight > 0) {
			setMeasuredDimension(mImageWidth, mImageHeight);
		}
	}
}
