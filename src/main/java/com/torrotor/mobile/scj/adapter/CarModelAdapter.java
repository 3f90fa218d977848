/*
 * Shows one model name per row of item_text_view. A null list gives an empty list.
 */
package com.torrotor.mobile.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.model.CarModel;

import java.util.List;

/**
 * 车系下的车型列表：每行一个车型名称。
 */
public class CarModelAdapter extends BaseAdapter {
	private List<CarModel> list = null;
	private Context mContext;

	public CarModelAdapter(Context mContext, List<CarModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	public int getCount() {
		return this.list == null ? 0 : this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup arg2) {
		if (view == null) {
			// Recycled rows are reused as they are. The root of item_text_view is cast straight to
			// TextView, so the layout must be a single TextView.
			view = LayoutInflater.from(mContext).inflate(R.layout.item_text_view, null);
		}
		((TextView) view).setText(list.get(position).getModelName());
		return view;
	}
}
