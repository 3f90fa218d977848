/*
 * Builds the rows of a review list. Each row shows the reviewed item's name, the review text, the
 * reviewer nickname, a date formatted by DataUtils.getShortDateYMDDot, an optional reply block,
 * and a five-star rating drawn in half-star steps. getView inflates a fresh row on each call and
 * fills it only from the Evaluate at that position, so no state carries between rows. Two
 * separator views let the last row end differently from the others.
 */
package com.torrotor.mobile.scj.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.model.Evaluate;
import com.torrotor.mobile.scj.utils.DataUtils;

import java.util.List;

public class EvaluateAdapter extends BaseAdapter {
    /**
     * May be null, in which case getCount reports zero rows.
     */
    private List<Evaluate> listContent = null;
    private Context mContext;

    public EvaluateAdapter(Context mContext, List<Evaluate> list) {
        this.mContext = mContext;
        this.listContent = list;
    }

    /**
     * Stores the given list reference and asks the attached list view to redraw from it.
     */
    public void updateListView(List<Evaluate> list) {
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
        final Evaluate mContent = listContent.get(position);
        // A new row and holder are built on every call and the passed-in view is not reused, so
        // every visibility set below starts from the layout's defaults.
        ViewHolder viewHolder = new ViewHolder();
        view = LayoutInflater.from(mContext).inflate(R.layout.item_evaluate_detail_list, null);
        viewHolder.nameTv = (TextView) view.findViewById(R.id.item_evaluate_detail_list_name_tv);
        viewHolder.contentTv = (TextView) view.findViewById(R.id.item_evaluate_detail_list_content_tv);
        viewHolder.customerTv = (TextView) view.findViewById(R.id.item_evaluate_detail_list_customer_tv);
        viewHolder.dateTv = (TextView) view.findViewById(R.id.item_evaluate_detail_list_date_tv);
        viewHolder.star1Iv = (ImageView) view.findViewById(R.id.star1_iv);
        viewHolder.star2Iv = (ImageView) view.findViewById(R.id.star2_iv);
        viewHolder.star3Iv = (ImageView) view.findViewById(R.id.star3_iv);
        viewHolder.star4Iv = (ImageView) view.findViewById(R.id.star4_iv);
        viewHolder.star5Iv = (ImageView) view.findViewById(R.id.star5_iv);
        viewHolder.line = view.findViewById(R.id.line);
        viewHolder.line2 = view.findViewById(R.id.line2);
        viewHolder.evaluateLl = (LinearLayout) view.findViewById(R.id.item_evaluate_shop_reply_ll);
        viewHolder.replyContentTv = (TextView) view.findViewById(R.id.item_evaluate_shop_reply_content_tv);

        // The reply block shows only when the reply text is non-empty; TextUtils.isEmpty treats
        // null and an empty string alike.
        if (TextUtils.isEmpty(mContent.getReply())) {
            viewHolder.evaluateLl.setVisibility(View.GONE);
        } else {
            viewHolder.evaluateLl.setVisibility(View.VISIBLE);
            viewHolder.replyContentTv.setText(mContent.getReply());
        }

        // On the last row the first separator keeps its space but is hidden, and the second
        // separator appears instead; every other row shows the first separator and removes the
        // second.
        if (position == listContent.size() - 1) {
            viewHolder.line.setVisibility(View.INVISIBLE);
            viewHolder.line2.setVisibility(View.VISIBLE);
        } else {
            viewHolder.line.setVisibility(View.VISIBLE);
            viewHolder.line2.setVisibility(View.GONE);
        }

        // Series name and request name are joined with no separator between them.
        viewHolder.nameTv.setText(mContent.getSeriesNm() + mContent.getReqNm());
        // Empty review text removes the content view; otherwise the view keeps its layout
        // visibility and only the text is set.
        if (TextUtils.isEmpty(mContent.getContent())) {
            viewHolder.contentTv.setVisibility(View.GONE);
        } else {
            viewHolder.contentTv.setText(mContent.getContent());
        }
        viewHolder.customerTv.setText(mContent.getNick());
        viewHolder.dateTv.setText(DataUtils.getShortDateYMDDot(mContent.getCreated()));

        // The score must be a numeric string, since Double.parseDouble throws on null or
        // unparseable text.
        double tempScore = Double.parseDouble(mContent.getScore());
        // Doubling and truncating turns the score into half-star units: 3.7 becomes 7.4 and then
        // 7, which draws three full stars, one half star and one empty star, while 4.99 gives 9,
        // not 10.
        int star = (int)(tempScore * 2);
        // Each case fills star1 to star5 in order: star / 2 full stars, one half star when star is
        // odd, and empty stars for the rest. Values outside 0 to 10, such as a score of 5.5 or
        // more, match no case and leave the layout's own star backgrounds.
        switch (star) {
            case 0:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
                break;
            case 1:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star_half);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
                break;
            case 2:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
                break;
            case 3:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star_half);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
                break;
            case 4:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
                break;
            case 5:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star_half);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
                break;
            case 6:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star_empty);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
                break;
            case 7:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star_half);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
                break;
            case 8:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star_empty);
                break;
            case 9:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star_half);
                break;
            // Reached for scores from 5.0 up to but not including 5.5.
            case 10:
                viewHolder.star1Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star2Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star3Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star4Iv.setBackgroundResource(R.drawable.star);
                viewHolder.star5Iv.setBackgroundResource(R.drawable.star);
                break;
        }
        return view;
    }

    /**
     * Holds the row's views only for one getView call; it is never attached as the view's tag.
     */
    class ViewHolder {
        TextView nameTv;
        TextView contentTv;
        TextView customerTv;
        TextView dateTv;

        LinearLayout evaluateLl;
        TextView replyContentTv;

        View line;
        View line2;
        /**
         * Star images run left to right; the rating switch sets their backgrounds, not their image
         * sources.
         */
        ImageView star1Iv, star2Iv, star3Iv, star4Iv, star5Iv;
    }
}
