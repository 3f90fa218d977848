/*
 * Builds ListView rows for a list of Shop items. Each row shows a cover thumbnail, name, address,
 * score text, distance, an optional remark and five star icons. getView inflates a new row each
 * call and fills the text views from the Shop getters. It then turns the score string into a count
 * of half stars and picks each star's background through a switch. The list is fixed at
 * construction, since no method here replaces it.
 */
package com.torrotor.mobile.scj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.model.Shop;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;

import java.util.List;

public class ShopAdapter extends BaseAdapter {

    private Context mContext;
    private String url;
    private List<Shop> listContent = null;

    private ImageFetcher mImageFetcher;

    public ShopAdapter(Context context, List<Shop> content, String url) {
        mContext = context;
        listContent = content;
        this.url = url;
        // The thumbnail fetcher is 80 scaled by density, so 240 pixels per side at density 3.0.
        mImageFetcher = new ImageFetcher(mContext, (int) (80 * SCJApplication.appDensity),
                                         (int) (80 * SCJApplication.appDensity));

    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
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
        Shop instance = listContent.get(position);
        ViewHolder viewHolder = new ViewHolder();
        // A fresh row is inflated on every call and all its views are looked up again before being
        // filled.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_shop_list, null);
        viewHolder.photoIv = (ImageView) view.findViewById(R.id.item_shop_photo_iv);
        viewHolder.nameTv = (TextView) view.findViewById(R.id.item_shop_name_tv);
        viewHolder.disTv = (TextView) view.findViewById(R.id.item_shop_distance_tv);
        viewHolder.addressTv = (TextView) view.findViewById(R.id.item_shop_address_tv);
        viewHolder.scroeTv = (TextView) view.findViewById(R.id.item_shop_evaluate_score_tv);
        viewHolder.star1Iv = (ImageView) view.findViewById(R.id.item_shop_evaluate_star1_iv);
        viewHolder.star2Iv = (ImageView) view.findViewById(R.id.item_shop_evaluate_star2_iv);
        viewHolder.star3Iv = (ImageView) view.findViewById(R.id.item_shop_evaluate_star3_iv);
        viewHolder.star4Iv = (ImageView) view.findViewById(R.id.item_shop_evaluate_star4_iv);
        viewHolder.star5Iv = (ImageView) view.findViewById(R.id.item_shop_evaluate_star5_iv);
        viewHolder.remarkTv = (TextView) view.findViewById(R.id.item_shop_remark_tv);

        // The cover is requested as base url + cover name + a width-240 query suffix. The second
        // argument is the cover name plus "_circle". An empty or null url skips the load.
        if (!TextUtils.isEmpty(url)) {
            mImageFetcher.loadImage(url + instance.getCover() + "?imageView/2/w/240",
                                    instance.getCover() + "_circle", viewHolder.photoIv);
        }
        viewHolder.nameTv.setText(instance.getSpNm());
        viewHolder.addressTv.setText(instance.getSpAddr());
        // The score string is shown as received, followed by the unit character.
        viewHolder.scroeTv.setText(instance.getScore() + "分");

        // A distance of exactly "0" hides the distance view. Any other value must parse as a whole
        // number for Integer.parseInt, so text such as "1.5" throws NumberFormatException, and a
        // null distance throws NullPointerException on equals. A parsed value such as 1500 is
        // passed to DataUtils.convertMetre for display.
        if (instance.getDis().equals("0")) {
            viewHolder.disTv.setVisibility(View.GONE);
        } else {
            viewHolder.disTv.setText(DataUtils.convertMetre(Integer.parseInt(instance.getDis())));
        }

        // The remark view is hidden for null or empty text and set to VISIBLE otherwise, so
        // visibility does not depend on the layout default.
        if (TextUtils.isEmpty(instance.getRemark())) {
            viewHolder.remarkTv.setVisibility(View.GONE);
        } else {
            viewHolder.remarkTv.setText(instance.getRemark());
            viewHolder.remarkTv.setVisibility(View.VISIBLE);
        }

        // The score string must be numeric, otherwise Double.parseDouble throws
        // NumberFormatException. Doubling and casting truncates toward zero, so the result counts
        // half stars: "3.7" gives 7.4, then 7.
        double tempScore = Double.parseDouble(instance.getScore());
        int score = (int) (tempScore * 2);
        // Each case sets all five stars. Full stars equal score / 2, and one half star follows
        // when score is odd, so case 7 shows three full, one half and one empty.
        switch (score) {
        // A score below 0.5 (for example "0.4", which gives 0) shows five empty stars.
        case 0:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty_md);
            break;
        // The range 0.5 to 0.99 lands here: one half star and four empty.
        case 1:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_half_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty_md);
            break;
        case 2:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty_md);
            break;
        case 3:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_half_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty_md);
            break;
        case 4:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty_md);
            break;
        // The range 2.5 to 2.99 becomes 5: two full, a half, then two empty.
        case 5:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_half_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty_md);
            break;
        case 6:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty_md);
            break;
        case 7:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_half_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty_md);
            break;
        case 8:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty_md);
            break;
        // A score of "4.5" doubles to exactly 9: four full stars and a half.
        case 9:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_half_md);
            break;
        // The range 5.0 to 5.49 maps to 10, which shows all five stars full.
        case 10:
            viewHolder.star1Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star2Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star3Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star4Iv.setBackgroundResource(R.drawable.star_md);
            viewHolder.star5Iv.setBackgroundResource(R.drawable.star_md);
            break;
        // Values outside 0 to 10 match no case: for example "5.5" gives 11 and "-1" gives -2. The
        // star views then keep the backgrounds the layout inflated with.
        default:
            break;
        }

        return view;
    }

    /**
     * Holds the row's looked-up views for the current getView call only. It is never stored on the
     * row.
     */
    class ViewHolder {
        ImageView photoIv;
        TextView nameTv;
        TextView addressTv;
        TextView scroeTv;
        TextView disTv;
        ImageView star1Iv;
        ImageView star2Iv;
        ImageView star3Iv;
        ImageView star4Iv;
        ImageView star5Iv;
        TextView remarkTv;
    }
}
