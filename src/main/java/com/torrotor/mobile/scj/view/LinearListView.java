/*
 * Lays out every view from a BaseAdapter vertically, with a 1dp grey divider between rows and none
 * after the last. setAdapter only stores the adapter; nothing appears until bindViews is called,
 * and it must be called again after the data changes.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {

	private BaseAdapter mAdapter;

	private Context mContext;

	public LinearListView(Context context) {
		super(context);
		mContext = context;
		setOrientation(VERTICAL);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOrientation(VERTICAL);
	}

	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
	}

	/**
	 * refresh view
	 */
	public void bindViews() {
		// Requires setAdapter first, since mAdapter is dereferenced. Every call removes all
		// children and asks for fresh views with a null convertView. For example, a count of 3
		// gives row, line, row, line, row, which is 5 children, and a count of 0 leaves the view
		// empty.
		removeAllViews();
		int height = (int) (1 * getResources().getDisplayMetrics().density);
		int count = mAdapter.getCount();
		if (count > 0) {
			for (int position = 0; position < count - 1; position++) {
				View view = mAdapter.getView(position, null, null);
				addView(view);

				View line = new View(mContext);
				line.setBackgroundColor(0xFFE0E0E0);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						height));
				addView(line);
			}

			View view = mAdapter.getView(count - 1, null, null);
			addView(view);
		}
	}

}
