/*
 * Supplies ListView rows for a list of Product items, each row being one full-width picture. The
 * constructor sets up one ImageFetcher and a 16:9 row height from the screen metrics held in
 * SCJApplication. getView inflates a new row on every call, then either shows a fixed drawable or
 * asks the fetcher to load the product picture from the base url. updateListView swaps the backing
 * list and asks the list view to redraw.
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

import com.torrotor.mobile.scj.MainActivity;
import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.model.Product;
import com.torrotor.mobile.scj.util.ImageFetcher;

import java.util.List;

public class ProductAdapter extends BaseAdapter {
    private Context mContext;
    private String url;
    private List<Product> listContent = null;

    private ImageFetcher mImageFetcher;
    private int imageHeight;

    public ProductAdapter(Context context, List<Product> content, String url) {
        mContext = context;
        listContent = content;
        this.url = url;
        // Both fetcher dimensions scale 480 by the display density, so a density of 2.0 gives 960
        // pixels each way.
        mImageFetcher = new ImageFetcher(mContext, (int) (480 * SCJApplication.appDensity),
                                         (int) (480 * SCJApplication.appDensity));
        // The division runs before the multiply, so the height rounds down: a 1080-pixel-wide
        // screen gives 1080 / 16 = 67, then 67 * 9 = 603 rather than 607.
        this.imageHeight = SCJApplication.screenWidth / 16 * 9;
    }

    public void updateListView(List<Product> content) {
        listContent = content;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view shows nothing instead of calling
        // size() on null.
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
        Product mContent = listContent.get(position);
        ViewHolder viewHolder = new ViewHolder();
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_product_lv, null);
        viewHolder.photoIv = (ImageView) view.findViewById(R.id.item_product_img_iv);
        viewHolder.photoIv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.imageHeight));
        // The first row gets the local drawable standard_0 and no network load, but only while
        // MainActivity's filter type is 0 or 1. Under any other filter type, row 0 loads like the
        // rest.
        if (position == 0 && (MainActivity.currentFilterType == 0 || MainActivity.currentFilterType == 1)) {
            viewHolder.photoIv.setBackgroundResource(R.drawable.standard_0);
        } else if (!TextUtils.isEmpty(url)) {
            viewHolder.photoIv.setTag(url);
            // The request address is the base url, then the picture name, then a fixed query
            // suffix. The second argument is the picture name plus "_big".
            mImageFetcher.loadImage(url + mContent.getPicture() + "?imageView/1/w/640/h/360/q/75/",
                                    mContent.getPicture() + "_big", viewHolder.photoIv);
        }

        return view;
    }

    class ViewHolder {
        ImageView photoIv;
    }
}
