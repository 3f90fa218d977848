/*
 * A white header bar built entirely in code: a back arrow with a thin divider at the start, and a
 * centred title that defaults to the app name. The constructors pass attrs to init, which does not
 * read them. setTitle takes a string resource id, and setBackEnable can hide the back group.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;

public class NavigationBar extends RelativeLayout {

	private LinearLayout mBackLayout;

	private TextView mTitleView;

	public NavigationBar(Context context) {
		super(context);
		init(context, null);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setBackgroundColor(Color.WHITE);

		mBackLayout = new LinearLayout(context);
		mBackLayout.setOrientation(LinearLayout.HORIZONTAL);

		ImageView imageView = new ImageView(context);
		imageView.setBackgroundResource(R.drawable.white_tab);
		imageView.setImageResource(R.drawable.ic_back_gray);
		mBackLayout.addView(imageView);

		View line = new View(context);
		// Width 2 and height 30 are raw pixels, not dp, so the divider's physical size depends on
		// screen density.
		LinearLayout.LayoutParams lsp = new LinearLayout.LayoutParams(2, 30);
		lsp.gravity = Gravity.CENTER_VERTICAL;
		line.setBackgroundColor(0xFFE7E7E7);
		line.setLayoutParams(lsp);
		mBackLayout.addView(line);
		// mBackLayout gets no RelativeLayout rules, so it sits at the top-left corner.
		addView(mBackLayout);

		mTitleView = new TextView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The title is centred over the whole bar, independent of the back group's width.
		lp.addRule(CENTER_IN_PARENT);
		mTitleView.setLayoutParams(lp);
		mTitleView.setText(R.string.app_name);
		mTitleView.setTextColor(0xFF898E91);
		// In sp units, the title scales with the user's font-size setting.
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		addView(mTitleView);
	}

	public void addTab(int sort,String text){
		
	}
	
	public void addTab(int sort,int icon){
		
	}
	
	/**
	 * Only false has an effect, setting GONE; passing true leaves the current visibility
	 * unchanged.
	 */
	public void setBackEnable(boolean b) {
		if(!b){
			mBackLayout.setVisibility(View.GONE);
		}
	}

	public void setTitle(int id) {
		mTitleView.setText(id);
	}
}
