/*
 * Supplies ListView rows for a list of Violation records. getView chooses one of three row layouts
 * from the record's status, then fills the year, a status label, date and time, points, fine,
 * location and reason. The date and money text come from DataUtils formatters. The list is set
 * once in the constructor, and no method here replaces it.
 */
package com.torrotor.mobile.scj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.model.Violation;
import com.torrotor.mobile.scj.utils.DataUtils;

import java.util.List;

public class WZListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Violation> listContent = null;

    public WZListAdapter(Context context, List<Violation> content) {
        mContext = context;
        listContent = content;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows.
        return listContent == null ? 0 : listContent.size();
    }

    @Override
    public Object getItem(int position) {
        return listContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Violation instance = listContent.get(position);
        ViewHolder viewHolder = new ViewHolder();
        View view;
        // Status 0 uses item_wz and 3 uses item_wz_grey. Every other value, including 1, 2, 4 and
        // unknown codes, uses item_wz_orange. All three layouts must contain the same view ids
        // looked up below.
        if (instance.getStatus() == 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_wz, null);
        } else if (instance.getStatus() == 3) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_wz_grey, null);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_wz_orange, null);
        }
        viewHolder.yearTv = (TextView) view.findViewById(R.id.item_wz_year_tv);
        viewHolder.stateTv = (TextView) view.findViewById(R.id.item_wz_state_tv);
        viewHolder.timeTv = (TextView) view.findViewById(R.id.item_wz_wzsj_value_tv);
        viewHolder.scoreTv = (TextView) view.findViewById(R.id.item_wz_wzjf_value_tv);
        viewHolder.feeTv = (TextView) view.findViewById(R.id.item_wz_fkje_value_tv);
        viewHolder.locationTv = (TextView) view.findViewById(R.id.item_wz_location_tv);
        viewHolder.reasonTv = (TextView) view.findViewById(R.id.item_wz_reason_tv);
        // The holder is attached as the new row's tag.
        view.setTag(viewHolder);
        // Both the year text and the month-day-hour-minute text are derived from the same
        // violation time by DataUtils.
        viewHolder.yearTv.setText(DataUtils.getCDateY(instance.getWzTime()));
        // Labels cover statuses 0 to 4: unprocessed, waiting, processing, processed, and failed.
        // Any other status leaves the state view with the text from the inflated layout.
        if (instance.getStatus() == 0) {
            viewHolder.stateTv.setText("未处理");
        } else if (instance.getStatus() == 1) {
            viewHolder.stateTv.setText("等待处理");
        } else if (instance.getStatus() == 2) {
            viewHolder.stateTv.setText("处理中");
        } else if (instance.getStatus() == 3) {
            viewHolder.stateTv.setText("已处理");
        } else if (instance.getStatus() == 4) {
            viewHolder.stateTv.setText("处理失败");
        }
        viewHolder.timeTv.setText(DataUtils.getCDateMDHM(instance.getWzTime()));
        viewHolder.scoreTv.setText(instance.getWzFen());
        // The fine is formatted by DataUtils.getFormatPrice and prefixed with the yuan sign.
        viewHolder.feeTv.setText("￥" + DataUtils.getFormatPrice(instance.getWzMoney()));
        viewHolder.locationTv.setText(instance.getWzArea());
        viewHolder.reasonTv.setText(instance.getWzAct());

        return view;
    }

    class ViewHolder {
        TextView yearTv;
        TextView stateTv;
        TextView timeTv;
        TextView scoreTv;
        TextView feeTv;
        TextView locationTv;
        TextView reasonTv;
    }
}
