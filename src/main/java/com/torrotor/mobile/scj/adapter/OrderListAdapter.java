/*
 * Shows a list of orders. Each row gets a photo loaded through a shared ImageFetcher, the order
 * title, the amount paid, and a status label whose text and colour depend on the order status. For
 * status 5 orders with a comment id of 0, an evaluate button is revealed, and tapping it opens
 * EvaluateActivity with the order's trade code. The base URL given to the constructor is prefixed
 * to each order's picture name; when it is empty, no photo is requested.
 */
package com.torrotor.mobile.scj.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.scj.EvaluateActivity;
import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.model.Order;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {
    private List<Order> listContent = null;
    private Context mContext;
    private ImageFetcher mImageFetcher;
    private String url;

    public OrderListAdapter(Context mContext, List<Order> list, String url) {
        this.mContext = mContext;
        this.listContent = list;
        this.url = url;
        // One fetcher serves every row and is sized to 80 scaled by SCJApplication.appDensity in
        // both dimensions, e.g. 240 pixels at a density of 3.0.
        mImageFetcher = new ImageFetcher(mContext, (int)(80 * SCJApplication.appDensity), (int)(80 * SCJApplication.appDensity));
    }

    public void updateListView(List<Order> list) {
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

    @SuppressLint({"ViewHolder", "InflateParams"})
	public View getView(final int position, View view, ViewGroup arg2) {
        final Order mContent = listContent.get(position);
        ViewHolder viewHolder = new ViewHolder();
        view = LayoutInflater.from(mContext).inflate(R.layout.item_order_list, null);
        viewHolder.photoIv = (ImageView) view.findViewById(R.id.item_order_list_photo_iv);
        viewHolder.serviceNameTv = (TextView) view.findViewById(R.id.item_order_list_name_tv);
        viewHolder.payMoneyTv = (TextView) view.findViewById(R.id.item_order_list_price_tv);
        viewHolder.stateTv = (TextView) view.findViewById(R.id.item_order_list_evaluate_state_tv);
        viewHolder.evaluateBtn = (Button) view.findViewById(R.id.item_order_list_evaluate_btn);

        if (!TextUtils.isEmpty(url)) {
            // The request URL is the base URL, the picture name and the ?imageView/2/w/240 query,
            // while the second argument is the picture name plus _circle, a different string from
            // the URL.
            mImageFetcher.loadImage(url + mContent.getPicture() + "?imageView/2/w/240", mContent.getPicture() + "_circle", viewHolder.photoIv);
        }

        viewHolder.serviceNameTv.setText(mContent.getTitle());
        // The label is a fixed prefix, the amount formatted by DataUtils.getFormatPrice, and a
        // trailing unit.
        viewHolder.payMoneyTv.setText("支付金额：" + DataUtils.getFormatPrice(mContent.getPayMoney()) + "元");

        // Statuses other than 3, 4 and 5 leave the label text and colour as the layout defines
        // them; the evaluate button's visibility changes only for status 5.
        if (mContent.getStatus() == 3) {    // 已取消
            viewHolder.stateTv.setTextColor(0xFF8E8E8E);
            viewHolder.stateTv.setText("已取消");
        } else if (mContent.getStatus() == 5) {
            // commId must hold a numeric string, since Integer.parseInt throws otherwise; a value
            // of 0 selects the branch that reveals the evaluate button.
            if (Integer.parseInt(mContent.getCommId()) == 0) {     // 待评价
                viewHolder.stateTv.setTextColor(0xFF3D9AE8);
                viewHolder.stateTv.setText("待评价");
                viewHolder.evaluateBtn.setVisibility(View.VISIBLE);
            } else {    // 已评价
                viewHolder.stateTv.setTextColor(0xFFFF7135);
                // The score is appended as is after two spaces, with no formatting.
                viewHolder.stateTv.setText("已评价" + "  " + mContent.getScore() + "分");
                viewHolder.evaluateBtn.setVisibility(View.GONE);
            }
        } else if (mContent.getStatus() == 4) {   // 待服务
            viewHolder.stateTv.setTextColor(0xFF3D9AE8);
            viewHolder.stateTv.setText("待服务");
        }

        // The listener is attached on every row regardless of status, and captures this row's
        // order for its trade code.
        viewHolder.evaluateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, EvaluateActivity.class);
                // The trade code travels under this fully qualified extra key, so the receiving
                // activity must read the same string.
                intent.putExtra("com.torrotor.mobile.scj.tradeCode", mContent.getTradeCode());
                mContext.startActivity(intent);
            }
        });

        return view;
    }

    final static class ViewHolder {
    	ImageView photoIv;
    	TextView serviceNameTv;
        TextView payMoneyTv;
    	/**
    	 * Declared as TextView though the view is cast to Button, which is a TextView subclass.
    	 */
    	TextView evaluateBtn;
        TextView stateTv;
    }
}
