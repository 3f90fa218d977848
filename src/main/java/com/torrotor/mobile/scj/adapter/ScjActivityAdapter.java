/*
 * Supplies ListView rows for a list of ScjActivity items, reusing the product row layout: a
 * full-width picture with a second image view stacked over it. The constructor prepares the
 * ImageFetcher and a 16:9 height exactly as the product adapter does. getView loads the activity
 * picture when a base url is set. It shows the "activities" overlay drawable for any status other
 * than 1. updateListView replaces the list and notifies the view.
 */
package com.torrotor.mobile.scj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.model.ScjActivity;
import com.torrotor.mobile.scj.util.ImageFetcher;

import java.util.List;

public class ScjActivityAdapter extends BaseAdapter {
    private Context mContext;
    private String url;
    private List<ScjActivity> listContent = null;

    private ImageFetcher mImageFetcher;
    private int imageHeight;

    public ScjActivityAdapter(Context context, List<ScjActivity> content, String url) {
        mContext = context;
        listContent = content;
        this.url = url;
        // Density-scaled fetcher size, for example 480 * 1.5 = 720 pixels per side.
        mImageFetcher = new ImageFetcher(mContext, (int) (480 * SCJApplication.appDensity),
                                         (int) (480 * SCJApplication.appDensity));
        // Integer arithmetic rounds the 16:9 height down, for example 720 / 16 * 9 = 405.
        this.imageHeight = SCJApplication.screenWidth / 16 * 9;
    }

    public void updateListView(List<ScjActivity> content) {
        listContent = content;
        notifyDataSetChanged();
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
        ScjActivity instance = listContent.get(position);
        ViewHolder viewHolder = new ViewHolder();
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_product_lv, null);
        viewHolder.photoIv = (ImageView) view.findViewById(R.id.item_product_img_iv);
        viewHolder.photoOutOfTimeIv = (ImageView) view.findViewById(R.id.item_product_out_of_time_img_iv);
        // Both image views get the same full width and height, so the overlay covers the picture
        // exactly.
        viewHolder.photoIv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.imageHeight));
        viewHolder.photoOutOfTimeIv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                    this.imageHeight));
        // An empty or null base url skips the load, and only the overlay logic below still runs.
        if (!TextUtils.isEmpty(url)) {
            mImageFetcher.loadImage(url + instance.getActivityPic() + "?imageView/1/w/640/h/360/q/75/",
                                    instance.getActivityPic() + "_big", viewHolder.photoIv);
        }
        // Status 1 is the only value that hides the overlay. Both branches set visibility
        // explicitly, so the overlay never relies on the layout's default.
        if (instance.getStatus() != 1) {
            viewHolder.photoOutOfTimeIv.setImageResource(R.drawable.activities);
            viewHolder.photoOutOfTimeIv.setVisibility(View.VISIBLE);
        } else {
            viewHolder.photoOutOfTimeIv.setVisibility(View.GONE);
        }
        return view;
    }

    class ViewHolder {
        ImageView photoIv;
        ImageView photoOutOfTimeIv;
    }
}
