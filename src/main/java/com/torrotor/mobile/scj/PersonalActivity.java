/*
 * Shows the signed-in user's personal page: avatar, nickname, three counts, and a paged history of
 * shared points grouped by date into albums, each drawn as rows of four thumbnails. onCreate sets
 * up state, initViews wires the views and starts getCount and getHistory together, and onResume
 * refreshes the nickname, avatar and message badge on every return. getCount first shows counts
 * cached in per-account preferences, then replaces and re-caches them from the server. getHistory
 * pages with the mCreated cursor and appends to mAlbumList, which HistoryAdapter reads directly.
 * mIsEnd stops further paging once a short page arrives.
 */
package com.torrotor.mobile.scj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.torrotor.mobile.scj.model.UserInfo;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 */
public class PersonalActivity extends BaseActivity {

    /**
     * Sent as the "mode" extra to PersonalListActivity when the praise count is tapped.
     */
    private static final int MODE_PRAISE = 1;

    /**
     * Sent as the "mode" extra to PersonalListActivity when the comment count is tapped.
     */
    private static final int MODE_COMMENT = 2;

    /**
     * Does three jobs: default for cached counts, the fixed queryType parameter, and the mCreated
     * value meaning "first page".
     */
    private static final String MODE_TOTAL = "0";

    /**
     * A page returning fewer items than this is taken as the last one.
     */
    private static final int PAGE_SIZE = 15;
    
    /**
     * Albums shown by the adapter; getHistory clears it for a first page and appends otherwise, so
     * notifyDataSetChanged must follow any change.
     */
    private ArrayList<Album> mAlbumList = new ArrayList<Album>();
    
    private HistoryAdapter mAdapter;

    private PullToRefreshListView mHistoryView;
    private ImageView mAvatarView;
    private TextView mNickView;
    private TextView mTotalView;
    private TextView mPraiseView;
    private TextView mCommentView;
    private View mNewView;

    /**
     * Holds the progress, error and empty views and stands in for the list while a first page
     * loads.
     */
    private RelativeLayout mBlockLayout;
    private View mProcessView;
    private View mErrorView;
    private View mEmptyView;
    
    /**
     * Preferences named after the account, caching the last counts so they appear before getCount
     * returns.
     */
    private SharedPreferences mSharedPreferences;

    private UserInfo mUserInfo;

    /**
     * Format strings with one placeholder for the count; setCount colours the count inside the
     * formatted text.
     */
    private String mTotalText;
    private String mPraiseText;
    private String mCommentText;

    private ImageFetcher mImageFetcher;

    /**
     * Screen density, used to turn dp into pixels for thumbnail size and row margins.
     */
    private float mDensity;
    
    /**
     * Paging cursor: "0" requests the first page, afterwards it holds the "created" value of the
     * last item received. Callbacks compare it with MODE_TOTAL to tell a first-page load from a
     * later one.
     */
    private String mCreated = MODE_TOTAL;
    /**
     * Date part of the last grouped item; an item with the same date joins the last album instead
     * of starting a new one.
     */
    private String mDate;
    /**
     * Set once a short or empty page arrives and never reset here, so pull-up loading stops and
     * the list's pull mode is disabled.
     */
    private boolean mIsEnd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        
        // One fetcher shared by every thumbnail the adapter creates.
        mImageFetcher = new ImageFetcher(context);
        mImageFetcher.setLoadingImage(R.drawable.img_photo_thumb);
        
        mDensity = getResources().getDisplayMetrics().density;
        
        // Read once; onResume reads nickname and avatar from this same object on each resume.
        mUserInfo = application.getUserInfo();
        mSharedPreferences = getSharedPreferences(application.getAccount(), Context.MODE_PRIVATE);
        
        mTotalText = getString(R.string.total_count);
        mPraiseText = getString(R.string.praise_count);
        mCommentText = getString(R.string.comment_count);
        
        initViews();
        // Registered here and unregistered in onDestroy, so the badge is only updated while this
        // activity exists.
        registerReceiver(mBroadcastReceiver, new IntentFilter("state"));
    }

    public void initViews() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        mAvatarView = (ImageView) findViewById(R.id.img_avatar);
        mNickView = (TextView) findViewById(R.id.txt_nick);

        mTotalView = (TextView) findViewById(R.id.txt_total);
        mPraiseView = (TextView) findViewById(R.id.txt_praise);
        mCommentView = (TextView) findViewById(R.id.txt_comment);
        mNewView = findViewById(R.id.img_new);
        
        mBlockLayout = (RelativeLayout) findViewById(R.id.block);
        mProcessView = findViewById(R.id.process);
        mErrorView = findViewById(R.id.error);
        mEmptyView = findViewById(R.id.empty);
        // Retries getHistory with the current cursor; after a first-page failure the cursor is
        // still "0", so the first page is fetched again.
        mBlockLayout.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHistory();
            }
        });
        
        View settingsView = findViewById(R.id.img_settings);
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(application, EditUserActivity.class));
            }
        });
        
        // The settings icon is only made visible for a logged-on user; otherwise it keeps its
        // layout visibility.
        if(application.isLogon()) {
            settingsView.setVisibility(View.VISIBLE);
        }
        
        // Shows cached counts, or "0" for any never cached, until getCount replaces them.
        setCount(mSharedPreferences.getString("shared_total", MODE_TOTAL), 
                mSharedPreferences.getString("shared_praise", MODE_TOTAL), 
                mSharedPreferences.getString("shared_comments", MODE_TOTAL));
        
        findViewById(R.id.txt_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening messages hides the badge and resets the application's unread count to 0,
                // so onResume and the receiver won't show it again until the count rises.
                if(mNewView.getVisibility() == View.VISIBLE) {
                    mNewView.setVisibility(View.GONE);
                    application.setUserMsgCount(0);
                }
                startActivity(new Intent(application, MessagesActivity.class));
            }
        });
        
        mPraiseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(application, PersonalListActivity.class);
                intent.putExtra("mode", MODE_PRAISE);
                startActivity(intent);
            }
        });
        
        mCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(application, PersonalListActivity.class);
                intent.putExtra("mode", MODE_COMMENT);
                startActivity(intent);
            }
        });
        
        mHistoryView = (PullToRefreshListView) findViewById(R.id.lst_history);
        // Pull-down does nothing; only pull-up loads the next page, and it is skipped once mIsEnd
        // is set.
        mHistoryView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if(!mIsEnd) {
                    getHistory();
                }
            }
        });
        
        mAdapter = new HistoryAdapter();
        mHistoryView.setAdapter(mAdapter);
        
        // The two requests run independently; neither waits for the other.
        getCount();
        getHistory();
    }

    @Override
    public void onResume() {
        super.onResume();
        mNickView.setText(mUserInfo.getNickName());
        // No avatar id shows the default image; a changed avatar is loaded from the local cached
        // avatar.jpg with 6dp rounded corners; otherwise it is fetched from avatar URL plus id.
        if(TextUtils.isEmpty(mUserInfo.getAvatarId())) {
            mAvatarView.setImageResource(R.drawable.img_avatar_big);
        }
        else if(DataUtils.sIsAvatarChanged) {
            mAvatarView.setImageBitmap(DataUtils.cropToRoundCorner(DataUtils.getImageCacheDirectory(context)
                    + "avatar.jpg", (int) (6 * getResources().getDisplayMetrics().density)));
        }
        else {
            ImageFetcher imageFetcher = new ImageFetcher(context);
            imageFetcher.setLoadingImage(R.drawable.img_avatar_big);
            imageFetcher.loadImage(mUserInfo.getAvatarUrl() + mUserInfo.getAvatarId(), mUserInfo.getAvatarId(), mAvatarView, 6);
        }
        
        // Only ever shows the badge; it is hidden by tapping the message entry.
        if(application.getUserMsgCount() > 0) {
            mNewView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the albums and the block's children before unregistering the receiver registered
        // in onCreate.
        mAlbumList.clear();
        mBlockLayout.removeAllViews();
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Each span covers characters 0 to the count's length, so it colours the count only when the
     * format string begins with the placeholder; e.g. a total of "12" colours characters 0 and 1.
     */
    private void setCount(String total, String praise, String comments) {
        SpannableString totalSpannable = new SpannableString(String.format(mTotalText, total));
        totalSpannable.setSpan(new ForegroundColorSpan(0xFF38ABDC), 0, total.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTotalView.setText(totalSpannable);
        
        SpannableString praiseSpannable = new SpannableString(String.format(mPraiseText, praise));
        praiseSpannable.setSpan(new ForegroundColorSpan(0xFF38ABDC), 0, praise.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPraiseView.setText(praiseSpannable);
        
        SpannableString commentSpannable = new SpannableString(String.format(mCommentText, comments));
        commentSpannable.setSpan(new ForegroundColorSpan(0xFF38ABDC), 0, comments.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCommentView.setText(commentSpannable);
    }
    
    private void getCount() {
        RequestParams params = new RequestParams();
        params.put("method", "person.traffic.total");
        params.put("uid", mUserInfo.getId());
        // Timestamp is sent in whole seconds since the epoch.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing key throws JSONException, which is swallowed, leaving the cached
                // counts on screen and in preferences.
                try {
                    JSONObject result = response.getJSONObject("data");
                    String total = result.getString("tc");
                    String praise = result.getString("tzc");
                    String comments = result.getString("tpc");
                    
                    setCount(total, praise, comments);
                    
                    // The three values are written together and committed synchronously, to be
                    // shown by setCount on the next launch.
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("shared_total", total);
                    editor.putString("shared_praise", praise);
                    editor.putString("shared_comments", comments).commit();
                } catch (JSONException e) {
                }
            }
        });
    }

    private void getHistory() {
        RequestParams params = new RequestParams();
        params.put("method", "person.traffic.get");
        params.put("uid", mUserInfo.getId());
        // mCreated selects the page; queryType is always "0".
        params.put("created", mCreated);
        params.put("queryType", MODE_TOTAL);
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Any successful response removes the loading block.
                if(mBlockLayout.getVisibility() == View.VISIBLE) {
                    mBlockLayout.setVisibility(View.GONE);
                }
                
                // A first-page response replaces the list, and clearing mDate keeps the first item
                // from joining a stale album.
                if(MODE_TOTAL.equals(mCreated)) {
                    mAlbumList.clear();
                    mDate = "";
                }
                JSONObject result = null;
                try {
                    JSONArray results = response.getJSONArray("list");
                    String pictureUrl = response.getString("url");
                    int count = results.length();
                    SharePoint sharePoint;
                    ArrayList<SharePoint> mSharePointList = null;
                    for(int i = 0; i < count; i++) {
                        result = results.getJSONObject(i);
                        sharePoint = new SharePoint();
                        sharePoint.setWidth(result.getInt("w"));
                        sharePoint.setHeight(result.getInt("h"));
                        sharePoint.setUrl(pictureUrl);

                        // "loc" is read as [longitude, latitude]; optional "x" and "y" strings add
                        // offsets. E.g. loc [120.1, 30.2] with x "0.005" gives longitude 120.105,
                        // latitude 30.2.
                        JSONArray location = result.getJSONArray("loc");
                        double latitude = location.getDouble(1);
                        double longitude = location.getDouble(0);
                        if(!result.isNull("x") && !TextUtils.isEmpty(result.getString("x"))) {
                            longitude += Double.parseDouble(result.getString("x"));
                        }
                        if(!result.isNull("y") && !TextUtils.isEmpty(result.getString("y"))) {
                            latitude += Double.parseDouble(result.getString("y"));
                        }
                        sharePoint.setLatitude(latitude);
                        sharePoint.setLongitude(longitude);

                        sharePoint.setId(result.getString("id"));
                        sharePoint.setImage(result.getString("img"));
                        sharePoint.setVoice(result.getString("voice"));
                        sharePoint.setVoiceLength(result.getString("sec"));
                        sharePoint.setAddress(result.getString("addr"));
                        sharePoint.setPraiseCount(result.getString("zc"));
                        sharePoint.setCommentCount(result.getString("pc"));
                        sharePoint.setNickname(result.getString("nk"));

                        String time = result.getString("time");
                        sharePoint.setTime(time);
                        
                        // The date is the text before the first space of "time", so items with the
                        // same leading part share an album.
                        String date = time.substring(0, time.indexOf(" "));
                        if(date.equals(mDate)) {
                            // When a page's first item has the same date as the last album, that
                            // album's list is reused so the day continues across pages; later
                            // same-date items keep using the list already held.
                            if(i == 0) {
                                mSharePointList = mAlbumList.get(mAlbumList.size() - 1).getPointList();
                            }
                        }
                        else {
                            // A new date starts a new album labelled with the full time of its
                            // first item.
                            mSharePointList = new ArrayList<SharePoint>();
                            mAlbumList.add(new Album(time, mSharePointList));
                            mDate = date;
                        }
                        
                        mSharePointList.add(sharePoint);
                        // Advanced per item, so the cursor follows the newest item parsed even if
                        // parsing stops later.
                        mCreated = result.getString("created");
                    }
                    
                    if(result != null) {
                        // The last point's "created" becomes the cursor for the next request. If
                        // parsing fails mid-page, the points already added stay and the cursor
                        // moves past the point that failed.
                        mCreated = result.getString("created");
                    }
                    else if(!mAlbumList.isEmpty()) {
                        // An empty page with albums already shown means there is nothing more to
                        // load.
                        mIsEnd = true;
                    }
                    
                    // E.g. a page of 7 items (fewer than 15) ends paging; exactly 15 allows
                    // another pull.
                    if(count < PAGE_SIZE) {
                        mIsEnd = true;
                    }
                    
                    if(mHistoryView.getVisibility() == View.GONE) {
                        mHistoryView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // On a parse error the cursor moves to the failing item's "created" if
                    // present, else stays put, and the list is shown with what was parsed.
                    if(result != null) {
                        mCreated = result.optString("created", mCreated);
                    }
                    mHistoryView.setVisibility(View.VISIBLE);
                    showToast(R.string.service_unavailable);
                }
                
                // The empty view appears only when no album exists at all; otherwise the adapter
                // is refreshed.
                if(mAlbumList.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                else {
                    mAdapter.notifyDataSetChanged();
                }
            }
            
            @Override
            public void onFailure(Throwable error, String content) {
                // The full error view is used only when the first page failed with nothing on
                // screen; otherwise a toast leaves the list visible.
                if(MODE_TOTAL.equals(mCreated) && mAlbumList.isEmpty()) {
                    mErrorView.setVisibility(View.VISIBLE);
                }
                else {
                    showToast(R.string.network_error);
                }
            }

            @Override
            public void onFailure(Throwable error, JSONObject response) {
                // The error view can appear here together with a toast.
                if(MODE_TOTAL.equals(mCreated) && mAlbumList.isEmpty()) {
                    mErrorView.setVisibility(View.VISIBLE);
                }
                try {
                    // Response code 39 gets its own message and skips the generic one; a response
                    // without "code" falls through to it.
                    if(response.getInt("code") == 39) {
                        showToast(R.string.invalid_mobile_time);
                        return;
                    }
                } catch (JSONException e) {
                }
                showToast(R.string.service_unavailable);
            }
            
            @Override
            public void onStart() {
                // A first-page load hides the list and shows the block, clearing any empty view
                // left from before.
                if(MODE_TOTAL.equals(mCreated)) {
                    mHistoryView.setVisibility(View.GONE);
                    
                    if(mBlockLayout.getVisibility() == View.GONE) {
                        mBlockLayout.setVisibility(View.VISIBLE);
                    }
                    
                    if(mEmptyView.getVisibility() == View.VISIBLE) {
                        mEmptyView.setVisibility(View.GONE);
                    }
                }
                
                // Starting the spinner also hides a previous error, so pressing reload clears the
                // error view.
                if(mProcessView.getVisibility() == View.GONE) {
                    mErrorView.setVisibility(View.GONE);
                    mProcessView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {
                // Always ends the pull gesture. The spinner is only hidden while the cursor is
                // still "0", i.e. after a failed or empty first page; a successful first page
                // already hid the whole block.
                mHistoryView.onRefreshComplete();
                if(MODE_TOTAL.equals(mCreated)) {
                    mProcessView.setVisibility(View.GONE);
                }
                
                if(mIsEnd) {
                    // Disabling pull mode means no further pull-up callbacks, so mIsEnd can't be
                    // cleared by the user.
                    mHistoryView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }
        });
    }
    
    /**
     * Renders one album per row: a date label and a table of thumbnails built fresh on every
     * getView call.
     */
    class HistoryAdapter extends BaseAdapter {
        
        /**
         * Thumbnail height in pixels, also used as the requested image width; e.g. density 2 gives
         * 130.
         */
        private int mThumbSize = (int) (65 * mDensity);

        public HistoryAdapter() {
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
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard holder reuse: the layout is inflated only when no recycled view is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_personal_item, null);
                holder = new ViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);
                holder.thumbsLayout = (TableLayout) convertView.findViewById(R.id.thumbs);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            Album album = mAlbumList.get(position);
            ArrayList<SharePoint> sharePointList = album.getPointList();
            
            String date = DataUtils.getDateWithWeek(album.getDate());
            SpannableString dateSpannable = new SpannableString(date);
            // Doubles the size of the first two characters and, for longer labels, greys the text
            // from the eighth character to the end.
            dateSpannable.setSpan(new RelativeSizeSpan(2.0f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if(date.length() > 2) {
                dateSpannable.setSpan(new ForegroundColorSpan(0xFF898E91), 7, date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.dateView.setText(dateSpannable);
            
            // A recycled row still holds the previous album's thumbnails, so they are removed
            // before rebuilding.
            holder.thumbsLayout.removeAllViews();
            
            TableRow row = null;
            String imageUrl = null;
            int count = sharePointList.size();
            // pad the cell count up to full rows of four
            if(count % 4 != 0) {
                // E.g. 6 points give 6 + 4 - 2 = 8 cells: two rows, the last two empty so every
                // row keeps four equal columns.
                count = count + 4 - count % 4;
            }
            SharePoint sharePoint = null;
            for(int i = 0; i < count; i++) {
                imageUrl = "";
                // Padding cells keep an empty URL and get neither an image nor a click listener.
                if(i < sharePointList.size()) {
                    sharePoint = sharePointList.get(i);
                    imageUrl = sharePoint.getUrl() + sharePoint.getImage();
                }
              
                // Every fourth cell starts a new row added to the table.
                if(i % 4 == 0) {
                    row = new TableRow(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    holder.thumbsLayout.addView(row,  new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                ImageView thumbView = new ImageView(context);
                // Zero width with weight 1 splits the row evenly among its four cells.
                TableRow.LayoutParams lp = new TableRow.LayoutParams(0, mThumbSize, 1.0f);
                lp.leftMargin = 2;
                // Cells after the first four (second row onward) get a 3dp gap above.
                if(i > 3) {
                    lp.topMargin = (int) (3 * mDensity);
                }
                thumbView.setLayoutParams(lp);

                if(!TextUtils.isEmpty(imageUrl)) {
                    // The query asks the image server for a thumbnail of mThumbSize width; the
                    // image name serves as the cache key.
                    imageUrl += "?imageView/1/w/" + mThumbSize;
                    mImageFetcher.loadImage(imageUrl, sharePoint.getImage(), thumbView, 3);
                    // A final copy is captured because sharePoint changes with each loop
                    // iteration.
                    final SharePoint mSharePoint = sharePoint;
                    thumbView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(application, ShareDetailActivity.class);
                            intent.putExtra("share_point", mSharePoint);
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
    
    /**
     * Reacts to "state" broadcasts carrying a "new_message" extra by showing the badge when unread
     * messages exist; it never hides it.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if(bundle != null && bundle.containsKey("new_message")) {
                if(application.getUserMsgCount() > 0) {
                    mNewView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
}
