/*
 * Measures every adapter row with unconstrained specs and adds the dividers between rows. The sum
 * becomes the ListView's fixed layout height.
 */
package com.torrotor.mobile.scj.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * View 相关的辅助方法。
 */
public class ViewUtils {

	/**
	 * 按所有列表项的高度（加分隔线）设置 ListView 的高度，使其在 ScrollView 中完整显示。
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its own preferred size
			// rather than a size bounded by the list.
			item.measure(0, 0);
			// Dividers go only between rows: three rows of 50 with divider 2 give 50 + 52 + 52 =
			// 154.
			height += item.getMeasuredHeight() + (i > 0 ? listView.getDividerHeight() : 0);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height;
		listView.setLayoutParams(params);
	}
}
