/*
 * Renders service categories as buttons and forwards a tapped category to the hosting MainActivity
 * through the CategoryFilter callback. Button size and alignment depend on how many categories
 * there are. The button whose type equals the static MainActivity.currentFilterType is drawn
 * pressed. Rows are recycled through the ViewHolder tag, so a passed-in view keeps whatever layout
 * params and pressed state an earlier call gave it.
 */
package com.torrotor.mobile.scj.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torrotor.mobile.scj.MainActivity;
import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.model.ServiceCategory;
import com.torrotor.mobile.scj.utils.DensityUtil;

import java.util.List;

public class ClassifyAdapter extends BaseAdapter {
	private List<ServiceCategory> listContent = null;
	private Context mContext;
	private CategoryFilter filter;
	public interface CategoryFilter{
		void filterServiceCategory(int type);
	}
	/**
	 * MainActivity is stored as the CategoryFilter, so it must implement that interface for this
	 * assignment to compile.
	 */
	public ClassifyAdapter(Context mContext, List<ServiceCategory> list, MainActivity act) {
		this.mContext = mContext;
		this.listContent = list;
		this.filter = act;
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

	@SuppressLint("InflateParams")
	public View getView(final int position, View view, ViewGroup arg2) {
		final ServiceCategory mContent = listContent.get(position);
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_service_classify, null);
			viewHolder.nameTv = (Button) view
					.findViewById(R.id.item_service_classify_btn);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// With 5 to 7 categories, buttons become 100 dp squares, with even positions aligned right
		// and odd ones left. Exactly 8, or 4 and fewer, keep the layout's own size. More than 8
		// get 100 dp squares with no gravity.
		if(listContent.size() > 4 && listContent.size() < 8){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DensityUtil.dip2px(mContext, 100), DensityUtil.dip2px(mContext, 100));
			if(position%2 == 0){
				lp.gravity = Gravity.RIGHT;
				viewHolder.nameTv.setLayoutParams(lp);
			}else{
				lp.gravity = Gravity.LEFT;
				viewHolder.nameTv.setLayoutParams(lp);
			}
		}else if(listContent.size() > 8){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DensityUtil.dip2px(mContext, 100), DensityUtil.dip2px(mContext, 100));
			viewHolder.nameTv.setLayoutParams(lp);
		}
		if (mContent.getServiceType() == MainActivity.currentFilterType) {
			viewHolder.nameTv.setPressed(true);
		}
		viewHolder.nameTv.setText(mContent.getServiceDesc());
		viewHolder.nameTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first entry always filters with type 0, whatever its own service type is.
				if (position == 0) {
					filter.filterServiceCategory(0);
				} else {
					filter.filterServiceCategory(mContent.getServiceType());
				}
			}
		});
		return view;
	}

	class ViewHolder {
		Button nameTv;
	}

}
