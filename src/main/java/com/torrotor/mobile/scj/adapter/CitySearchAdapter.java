/*
 * Shows city names from the caller's own list, one TextView row each; a null list is treated as
 * empty.
 */
package com.torrotor.mobile.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;

import java.util.List;

/**
 * 城市搜索结果列表：每行一个城市名。持有调用方传入的列表本身，列表变化后 notifyDataSetChanged 即可。
 */
public class CitySearchAdapter extends BaseAdapter {
	private List<String> listContent = null;
	private Context mContext;

	public CitySearchAdapter(Context mContext, List<String> list) {
		this.mContext = mContext;
		this.listContent = list;
	}

	public int getCount() {
		return this.listContent == null ? 0 : this.listContent.size();
	}

	public Object getItem(int position) {
		return listContent.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup arg2) {
		// A row is inflated only when the list view has none to recycle. The root view is then
		// cast to TextView and shown the city string unchanged.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_text_view, null);
		}
		((TextView) view).setText(listContent.get(position));
		return view;
	}
}
