/*
 * Shows each search hit's series name on one row. The list passed in by the caller is shown
 * directly, and a null list counts as empty.
 */
package com.torrotor.mobile.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.model.CarSearch;

import java.util.List;

/**
 * 选择车型页的搜索结果：每行一个车系名称。持有调用方传入的列表本身，列表变化后 notifyDataSetChanged 即可。
 */
public class CarSearchAdapter extends BaseAdapter {
	private List<CarSearch> list = null;
	private Context mContext;

	public CarSearchAdapter(Context mContext, List<CarSearch> list) {
		this.mContext = mContext;
		this.list = list;
	}

	public int getCount() {
		return this.list == null ? 0 : this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Row ids are positions, so they change whenever the caller reorders or filters its list.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup arg2) {
		// A row is inflated only when no recycled one is offered. Its root is cast to TextView
		// below.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_text_view, null);
		}
		((TextView) view).setText(list.get(position).getSeriesName());
		return view;
	}
}
