/*
 * Lists car series grouped by manufacturer. A row shows the manufacturer header only when it
 * starts a group, and it hides its divider when it ends one. Rows are only compared with their
 * neighbours, so series of one manufacturer must sit next to each other in the list.
 */
package com.torrotor.mobile.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.model.CarSeries;

import java.util.List;

/**
 * 品牌下的车系列表，按厂商分组：每组第一行上方显示厂商名称。
 */
public class CarMFRSSeriesAdapter extends BaseAdapter {
	private List<CarSeries> list = null;
	private Context mContext;

	public CarMFRSSeriesAdapter(Context mContext, List<CarSeries> list) {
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
		CarSeries series = list.get(position);
		// A new row is inflated every time and the recycled view is ignored, so header and divider
		// visibility never carry over from another position.
		view = LayoutInflater.from(mContext).inflate(R.layout.item, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		TextView tvLetter = (TextView) view.findViewById(R.id.catalog);
		view.findViewById(R.id.item_brand_iv).setVisibility(View.GONE);
		// 与上一行厂商不同即为新的一组
		if (isGroupStart(position)) {
			tvLetter.setVisibility(View.VISIBLE);
			tvLetter.setText(series.getmFRSName());
		} else {
			tvLetter.setVisibility(View.GONE);
		}
		tvTitle.setText(series.getSeriesName());
		// 组内最后一行不画分隔线
		if (position == list.size() - 1 || isGroupStart(position + 1)) {
			view.findViewById(R.id.item_line).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.item_line).setVisibility(View.VISIBLE);
		}
		return view;
	}

	private boolean isGroupStart(int position) {
		return position == 0 || !list.get(position).getMFRSId().equals(list.get(position - 1).getMFRSId());
	}
}
