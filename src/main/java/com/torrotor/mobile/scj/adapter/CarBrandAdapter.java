/*
 * Backs an alphabetical car-brand list in which each row shows a brand name and a logo read from
 * the app assets. A letter header appears only on the first row of each letter group. Group
 * membership comes from getSectionForPosition, which returns the first character code of a row's
 * brand key. getPositionForSection scans for the first row of a group, and getView compares the
 * two to decide both the header and the divider line. updateListView swaps in a whole new list and
 * redraws.
 */
package com.torrotor.mobile.scj.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.model.CarBrand;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CarBrandAdapter extends BaseAdapter implements SectionIndexer {
	private List<CarBrand> list = null;
	private Context mContext;

	public CarBrandAdapter(Context mContext, List<CarBrand> list) {
		this.mContext = mContext;
		this.list = list;
    }

	public void updateListView(List<CarBrand> list){
		this.list = list;
		notifyDataSetChanged();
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

	public View getView(final int position, View view, ViewGroup arg2) {
		final CarBrand mContent = list.get(position);
		ViewHolder viewHolder = new ViewHolder();
		view = LayoutInflater.from(mContext).inflate(R.layout.item, null);
		viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
		viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
		viewHolder.brandIv = (ImageView) view.findViewById(R.id.item_brand_iv);
		viewHolder.line = view.findViewById(R.id.item_line);
		view.setTag(viewHolder);

		int section = getSectionForPosition(position);
		// The header shows only on the first row of its group: with keys A, A, B, rows 0 and 2
		// show A and B, while row 1 finds its section starting at 0 and hides its header.
		if(position == getPositionForSection(section)){
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getBrandKey());
		}else{
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.tvTitle.setText(this.list.get(position).getBrandName());
		try {
			// The logo file is the brand code plus .png under assets; if opening fails, the
			// IOException is logged and the image view keeps its layout default.
			InputStream is = mContext.getResources().getAssets().open(list.get(position).getBrandCD()+".png");
			Bitmap bm;
			try {
				bm = BitmapFactory.decodeStream(is);
			} finally {
				// Closing in finally releases the stream even when decoding throws.
				is.close();
			}
			viewHolder.brandIv.setImageBitmap(bm);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The divider is hidden on the last row; for earlier rows the next check overrides this,
		// hiding it when the following row starts a new letter group, e.g. between the last A row
		// and the first B row.
		if(position == list.size()-1){
			viewHolder.line.setVisibility(View.GONE);
		}else{
			viewHolder.line.setVisibility(View.VISIBLE);
		}
		if(position < list.size() - 1){
			if(getSectionForPosition(position+1) != getSectionForPosition(position)){
				viewHolder.line.setVisibility(View.GONE);
			}else{
				viewHolder.line.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	final static class ViewHolder {
		ImageView brandIv;
		TextView tvLetter;
		TextView tvTitle;
		View line;
	}

	public int getSectionForPosition(int position) {
		// The section is the raw char code of the key's first character, e.g. 'B' gives 66; an
		// empty key throws.
		return list.get(position).getBrandKey().charAt(0);
	}

	public int getPositionForSection(int section) {
		// A linear scan compares the upper-cased first character of each key against the section
		// code, and returns -1 when no row matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getBrandKey();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// No section labels are supplied; only the position and section mapping methods are used.
		return null;
	}
}
