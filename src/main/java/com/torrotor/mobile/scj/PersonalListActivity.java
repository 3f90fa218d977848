/*
 * Shows the current user's praised or commented shares as a paged list, with one row per day
 * holding a grid of thumbnails, four to a row. getHistory posts a signed request using mCreated as
 * a paging cursor. Its handler parses each item into a SharePoint and appends it to the day Album
 * in mAlbumList, which HistoryAdapter then renders. Pulling up loads the next page until a short
 * page sets mIsEnd. The block views (progress, error, empty) take over the screen only while
 * mCreated is still "0". Tapping a thumbnail opens ShareDetailActivity with that point.
 */
package com.torrotor.mobile.scj;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Album;
import com.torrotor.mobile.scj.model.SharePoint;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人分享列表相关Activity
 *
 */
public class PersonalListActivity extends BaseActivity {

    /**
     * 一个列表页面允许加载的最大数据量
     */
    private final static int PAGE_SIZE = 15;

    /**
     * One Album per distinct day, in response order; the response handler appends to it and the
     * adapter reads it on the UI thread.
     */
    private ArrayList<Album> mAlbumList = new ArrayList<Album>();

    private RelativeLayout mBlockLayout;
    private PullToRefreshListView mHistoryView;
    private View mProcessView;
    private View mErrorView;
    private View mEmptyView;

    private HistoryAdapter mAdapter;
    private ImageFetcher mImageFetcher;

    private int mMode; // 个人分享列表类型： 1:被赞列表 其他:被评列表
    /**
     * Sent as "created"; "0" marks the first page and makes the handler use the full-screen block
     * views. After each parsed item it takes that item's "created" value, so the next request
     * continues after the last item.
     */
    private String mCreated = "0";
    /**
     * Day part of the newest Album's time, compared with each incoming item so that points of the
     * same day share one Album, even across pages.
     */
    private String mDate = "";

    /**
     * Once true, pull-up requests stop and onFinish disables the pull mode.
     */
    private boolean mIsEnd;
    private float mDensity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_list);

        mImageFetcher = new ImageFetcher(context);
        mImageFetcher.setLoadingImage(R.drawable.img_photo_thumb);

        // Must be set before initViews, because the HistoryAdapter constructor reads it to size
        // thumbnails.
        mDensity = getResources().getDisplayMetrics().density;

        initViews();
    }

    /**
     * 初化视图
     */
    public void initViews() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBlockLayout = (RelativeLayout) findViewById(R.id.block);

        // 加载中View
        mProcessView = findViewById(R.id.process);

        // 加载失败View
        mErrorView = findViewById(R.id.error);

        // 没有数据View
        mEmptyView = findViewById(R.id.empty);

        // 界面刷新按钮
        mBlockLayout.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getHistory();
            }
        });

        mHistoryView = (PullToRefreshListView) findViewById(R.id.ptr_data);
        // Only pull-up loads more; the pull-down callback is left empty.
        mHistoryView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!mIsEnd) {
                    getHistory();
                }
            }
        });

        mAdapter = new HistoryAdapter();
        mHistoryView.setAdapter(mAdapter);

        // Without extras mMode stays 0, which the server query and the title both treat as the
        // commented list.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mMode = bundle.getInt("mode");
            ((TextView) findViewById(R.id.txt_title)).setText(mMode == 1 ? R.string.was_praised
                    : R.string.was_commented);
        }

        // First load, with mCreated still "0".
        getHistory();
    }

    /**
     * 获取被赞/被评历史列表
     */
    private void getHistory() {
        RequestParams params = new RequestParams();
        params.put("method", "person.traffic.get");
        params.put("uid", application.getUserInfo().getId());
        params.put("created", mCreated);
        params.put("queryType", String.valueOf(mMode));
        // Timestamp in seconds; onFailure maps server code 39 to an invalid phone time message.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // First page only: hide the list, show the block area and clear any earlier empty
                // state.
                if ("0".equals(mCreated)) {
                    mHistoryView.setVisibility(View.GONE);

                    if (mBlockLayout.getVisibility() == View.GONE) {
                        mBlockLayout.setVisibility(View.VISIBLE);
                    }

                    if (mEmptyView.getVisibility() == View.VISIBLE) {
                        mEmptyView.setVisibility(View.GONE);
                    }
                }

                // Shows progress and hides any error for every page, but only if progress isn't
                // already visible.
                if (mProcessView.getVisibility() == View.GONE) {
                    mErrorView.setVisibility(View.GONE);
                    mProcessView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (mBlockLayout.getVisibility() == View.VISIBLE) {
                    mBlockLayout.setVisibility(View.GONE);
                }

                JSONObject obj = null;
                try {
                    // Each item's "img" is relative to the response-wide "url", which the adapter
                    // joins into the thumbnail address.
                    JSONArray array = response.getJSONArray("list");
                    String url = response.getString("url");
                    int size = array.length();
                    ArrayList<SharePoint> pointList = null;

                    JSONArray location;
                    for (int i = 0; i < size; i++) {
                        obj = array.getJSONObject(i);
                        SharePoint point = new SharePoint();
                        point.setWidth(obj.getInt("w"));
                        point.setHeight(obj.getInt("h"));
                        point.setUrl(url);

                        // Index 0 is longitude and index 1 is latitude.
                        location = obj.getJSONArray("loc"); // 经纬度数据
                        double lat = location.getDouble(1);
                        double lng = location.getDouble(0);

                        // Optional string offsets are added to the coordinates. For example, lng
                        // 10.0 with x "0.5" gives 10.5; a null or empty x leaves lng unchanged.
                        if (!obj.isNull("x") && !TextUtils.isEmpty(obj.getString("x"))) {
                            lng += Double.parseDouble(obj.getString("x")); // 水平偏移量
                        }

                        if (!obj.isNull("y") && !TextUtils.isEmpty(obj.getString("y"))) {
                            lat += Double.parseDouble(obj.getString("y")); // 垂直偏移量
                        }

                        // 设置经纬度数据
                        point.setLatitude(lat);
                        point.setLongitude(lng);
                        point.setId(obj.getString("id"));
                        point.setImage(obj.getString("img"));
                        point.setVoice(obj.getString("voice"));
                        point.setVoiceLength(obj.getString("sec"));
                        point.setAddress(obj.getString("addr"));
                        point.setPraiseCount(obj.getString("zc"));
                        point.setCommentCount(obj.getString("pc"));
                        point.setNickname(obj.getString("nk"));

                        String time = obj.getString("time");
                        point.setTime(time);
                        // Day key is the text before the first space of "time".
                        String date = time.substring(0, time.indexOf(" "));
                        // On i == 0 a matching date can only come from the previous page, so the
                        // last Album's list is reused. For i > 0, pointList already points at that
                        // day's list from the previous iteration.
                        if (date.equals(mDate)) {
                            if (i == 0) { // 连续刷新时第一天的日期可能上一次刷新的最后一天是同一天
                                pointList = mAlbumList.get(mAlbumList.size() - 1).getPointList();
                            }
                        }
                        else {
                            // A new day starts a new Album dated with the full time string, which
                            // DataUtils formats later.
                            pointList = new ArrayList<SharePoint>();
                            mAlbumList.add(new Album(time, pointList));
                            mDate = date;
                        }

                        pointList.add(point);
                        mCreated = obj.getString("created");
                    }

                    // After the loop obj is the last item. An empty page with data already loaded
                    // marks the end.
                    if (obj != null) {
                        mCreated = obj.getString("created");
                    }
                    else if (!mAlbumList.isEmpty()) {
                        mIsEnd = true;
                    }

                    if (obj != null) {
                        mCreated = obj.getString("created");
                    }
                    else if (!mAlbumList.isEmpty()) {
                        mIsEnd = true;
                    }

                    // Example: 15 items keep paging open, while 9 items end it.
                    if (size < PAGE_SIZE) { // 规定一次请求PAGE_SIZE条数据，不满就说明到了最后
                        mIsEnd = true;
                    }

                    if (mHistoryView.getVisibility() == View.GONE) {
                        mHistoryView.setVisibility(View.VISIBLE);
                    }
                }
                catch (JSONException e) {
                    // Points parsed before the failing item stay in the list. The cursor moves to
                    // the last reached item's "created" if it has one.
                    if (obj != null) {
                        mCreated = obj.optString("created", mCreated);
                    }
                    mHistoryView.setVisibility(View.VISIBLE);
                    showToast(R.string.service_unavailable);
                }

                // The empty view appears only if nothing has ever loaded; otherwise the adapter
                // refreshes, including after a partial parse.
                if (mAlbumList.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                else {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFinish() {
                // Runs after onSuccess or onFailure, so it tests the cursor as updated by this
                // response.
                if ("0".equals(mCreated)) {
                    mProcessView.setVisibility(View.GONE);
                }

                // Ends the pull indicator whether the request succeeded or failed.
                mHistoryView.onRefreshComplete();

                // 若最底部
                if (mIsEnd) {
                    // No further pulls, so no more requests after the last page.
                    mHistoryView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // The full-screen error appears only when nothing has loaded yet; later pages
                // report with a toast and keep the list.
                if ("0".equals(mCreated) && mAlbumList.isEmpty()) {
                    mErrorView.setVisibility(View.VISIBLE);
                }
                else {
                    showToast(R.string.network_error);
                }
            }

            @Override
            public void onFailure(Throwable error, JSONObject data) {
                if ("0".equals(mCreated) && mAlbumList.isEmpty()) {
                    mErrorView.setVisibility(View.VISIBLE);
                }
                // If data has no "code", the JSONException is ignored and the generic toast
                // follows.
                try {
                    // 39: 手机时间无效
                    if (data.getInt("code") == 39) {
                        showToast(R.string.invalid_mobile_time);
                        return;
                    }
                }
                catch (JSONException e) {

                }

                showToast(R.string.service_unavailable);
            }
        });
    }

    // -----------------------------------------------------------------
    // 被赞/被评Adapter
    // -----------------------------------------------------------------
    class HistoryAdapter extends BaseAdapter {

        // 单张缩略图尺寸大小
        private int mThumbSize;

        /**
         * Example: density 2.0 gives a 130 px thumbnail.
         */
        public HistoryAdapter() {
            mThumbSize = (int) (65 * mDensity); // 图片尺寸为65dp
        }

        @Override
        public int getCount() {
            return mAlbumList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAlbumList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift if mAlbumList changes order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates once per recycled view and caches the two child lookups in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_personal_item, null);

                holder = new ViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);
                holder.thumbsLayout = (TableLayout) convertView.findViewById(R.id.thumbs);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            Album album = mAlbumList.get(position);
            ArrayList<SharePoint> list = album.getPointList();

            // The first two characters of the formatted date are drawn at double size. When the
            // string is longer than two characters, everything from index 7 onward is drawn in
            // grey.
            String date = DataUtils.getDateWithWeek(album.getDate());
            SpannableString titleSS = new SpannableString(date);
            titleSS.setSpan(new RelativeSizeSpan(2.0f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (date.length() > 2) {
                titleSS.setSpan(new ForegroundColorSpan(0xff898e91), 7, date.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.dateView.setText(titleSS);

            // Recycled views still hold another day's rows, so the table is emptied first.
            holder.thumbsLayout.removeAllViews();
            int count = list.size();
            int pad = 0;
            // Pads the cell count up to a multiple of 4. Example: 6 points give pad 2 and total 8,
            // so two rows whose last two cells stay blank, keeping the cells at equal width.
            if (!(count % 4 == 0)) { // 不足4列补足4列TableRow
                pad = 4 - count % 4;
            }
            int total = count + pad;
            String url;

            SharePoint point;
            TableRow row = null;
            for (int i = 0; i < total; i++) {
                url = "";
                point = null;
                if (i < count) {
                    point = list.get(i);
                    url = point.getUrl() + point.getImage();     
                }

                // Cell 0 always opens a row, so row is never null when addView runs.
                if (i % 4 == 0) {
                    row = new TableRow(context);
                    row.setOrientation(TableRow.HORIZONTAL);
                    holder.thumbsLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
                }

                ImageView thumbView = new ImageView(context);
                // Width 0 with weight 1 splits each row into four equal columns, each mThumbSize
                // pixels tall.
                TableRow.LayoutParams params = new TableRow.LayoutParams(0, mThumbSize, 1);
                // Only rows after the first get a 3dp top gap.
                if (i > 3) {
                    params.topMargin = (int) (3 * mDensity);
                }
                thumbView.setLayoutParams(params);
                // Padding cells have an empty url, so they get no image and no click handler.
                if (!TextUtils.isEmpty(url)) {
                    // Adds the thumbnail width to the query. Example: mThumbSize 130 appends
                    // "?imageView/1/w/130".
                    url += "?imageView/1/w/" + mThumbSize;
                    mImageFetcher.loadImage(url, point.getImage(), thumbView, 3);
                    // Final copy so the listener keeps this cell's point rather than the loop
                    // variable.
                    final SharePoint sharePoint = point;
                    thumbView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(application, ShareDetailActivity.class);
                            intent.putExtra("share_point", sharePoint);
                            startActivity(intent);
                        }
                    });
                }

                row.addView(thumbView);
            }

            return convertView;
        }

        class ViewHolder {
            TextView dateView;
            TableLayout thumbsLayout;
        }
    }
}
