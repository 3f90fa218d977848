/*
 * Adapts a list of city names into rows and marks the row equal to the static
 * SelectCityActivity.city with a check image. That field is read on each getView, so the mark only
 * moves after rows are redrawn, for example through updateListView, which replaces the list and
 * calls notifyDataSetChanged.
 */
package com.torrotor.mobile.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.SelectCityActivity;

import java.util.List;

public class CityAdapter extends BaseAdapter {
	private List<String> listContent = null;
	private Context mContext;

	public CityAdapter(Context mContext, List<String> list) {
		this.mContext = mContext;
		this.listContent = list;
    }

	public void updateListView(List<String> list){
		this.listContent = list;
		notifyDataSetChanged();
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

	public View getView(final int position, View view, ViewGroup arg2) {
		final String mContent = listContent.get(position);
		ViewHolder viewHolder = new ViewHolder();
		view = LayoutInflater.from(mContext).inflate(R.layout.item_city, null);
		viewHolder.cityName = (TextView) view.findViewById(R.id.item_city_name_tv);
		viewHolder.mCityChooseTv = (ImageView) view.findViewById(R.id.item_city_iv);
		// String equality decides the mark, so a row matches only when its text is identical to
		// the stored city name.
		if(mContent.equals(SelectCityActivity.city)){
			viewHolder.mCityChooseTv.setVisibility(View.VISIBLE);
		}else{
			viewHolder.mCityChooseTv.setVisibility(View.GONE);
		}
		viewHolder.cityName.setText(mContent);
		return view;
	}

	final static class ViewHolder {
		TextView cityName;
		ImageView mCityChooseTv;
	}
}
