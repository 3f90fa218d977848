/*
 * Shows one of three server-backed lists, chosen by the "card_list" extra: 0 gives a card's
 * transaction records, 1 a store's messages, and any other value the branch stores of a main
 * store. initViews reads the extras, picks the matching adapter and click handling, then starts
 * the first load. Every load goes through getListData, which builds the signed request and merges
 * the parsed rows into mDataList. All three adapters read that one shared list, and each change to
 * it is followed by notifyDataSetChanged. Transactions and messages page in both directions by a
 * "created" cursor kept in mNewCreated and mOldCreated, while stores load in one request with
 * pull-to-refresh turned off.
 */
package com.torrotor.mobile.scj;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.CardRecord;
import com.torrotor.mobile.scj.model.Message;
import com.torrotor.mobile.scj.model.Store;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡流水和商家信息列表界面
 */
public class CardListActivity extends BaseActivity {

    /**
     * Pull-to-refresh wrapper around the list; its pull-down and pull-up callbacks set the paging
     * direction before they load.
     */
    private PullToRefreshListView mListView;

    /**
     * Progress indicator, shown only while the store list (type 2) loads; the other types use the
     * list's own refresh state instead.
     */
    private View mProcessView;

    /**
     * Shown when a load fails and there are no rows to show; its reload button starts loading
     * again.
     */
    private View mErrorView;

    /**
     * Shown when a successful load, or a removal in onResume, leaves mDataList empty; the next
     * request hides it again.
     */
    private View mEmptyView;

    /**
     * Rows for the active adapter: CardRecord, Message or Store objects, never mixed, since mType
     * is fixed for the activity. The reference is replaced, not just changed, when newer rows are
     * prepended, so the adapters read this field each time instead of holding a copy.
     */
    private ArrayList<Object> mDataList = new ArrayList<Object>();

    private BaseAdapter mAdapter;

    private LayoutInflater mInflater;

    /**
     * List kind from the "card_list" extra: 0 for transactions, 1 for messages, any other value
     * for branch stores. It stays 0 when the extra is absent.
     */
    private int mType;

    private String mCardId;

    private String mBranchId;

    private String mStoreId;

    /**
     * Created value of the newest row received. It is empty until a first load returns rows, and
     * it is sent as the cursor for pull-down refreshes.
     */
    private String mNewCreated = "";

    /**
     * Created value of the last row in the latest full or older-page response, sent as the cursor
     * for pull-up loads.
     */
    private String mOldCreated = "";

    /**
     * Paging mode sent to the server and also used to merge results: "0" replaces the list, "1"
     * puts newer rows in front, "2" adds older rows at the end.
     */
    private String mSort = "0";

    /**
     * Set from the response's hasMore flag for types 0 and 1; onFinish uses it to turn pull-up on
     * or off.
     */
    private boolean mHasMore;

    /**
     * True for a pull-up load, which sends mOldCreated instead of mNewCreated as the cursor.
     */
    private boolean mIsLoadMore;

    /**
     * Index in mDataList of the last transaction opened, so onResume can remove that row when the
     * shared deleted flag is set.
     */
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is a static in DataUtils, so it outlives the detail screen. When it is set, the
        // row at mPosition is removed and the flag is cleared so the removal happens once.
        // mPosition must still point to the row that was clicked.
        if (DataUtils.sIsFlowDeleted) {
            mDataList.remove(mPosition);
            mAdapter.notifyDataSetChanged();
            // Removing the last row switches to the empty view, as an empty load would.
            if (mDataList.isEmpty()) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            DataUtils.sIsFlowDeleted = false;
        }
    }

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mErrorView = findViewById(R.id.error);
        mEmptyView = findViewById(R.id.empty);
        mProcessView = findViewById(R.id.process);
        mErrorView.findViewById(R.id.btn_reload).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores have pull-to-refresh disabled, so they reload directly. The other
                        // types go through setRefreshing, which shows the header and fires
                        // onPullDownToRefresh.
                        if (mType == 2) {
                            getListData();
                        } else {
                            mListView.setRefreshing();
                        }
                    }
                });
        mListView = (PullToRefreshListView) findViewById(R.id.ptr_data);
        mListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        mIsLoadMore = false;
                        // With a cursor from earlier results, pulling down asks only for newer
                        // rows (sort "1"). Before any rows arrive it does a full load (sort "0")
                        // that replaces the list. Example: after a first load whose top row had
                        // created X, pulling down sends created=X and sort 1.
                        if (!TextUtils.isEmpty(mNewCreated)) {
                            mSort = "1";
                        } else {
                            mSort = "0";
                        }
                        getListData();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Pulling up asks for rows older than mOldCreated and adds them at the
                        // end.
                        mIsLoadMore = true;
                        mSort = "2";
                        getListData();
                    }
                });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mStoreId = extras.getString("store_id");
            mType = extras.getInt("card_list");
            if (mType == 0) {
                TextView titleView = (TextView) findViewById(R.id.txt_title);
                titleView.setText(R.string.transaction_flow);
                mCardId = extras.getString("card_id");
                mAdapter = new FlowAdapter();
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // List position 1 maps to mDataList index 0. The index is saved so
                        // onResume can remove this row later.
                        mPosition = position - 1;
                        CardRecord record = (CardRecord) mDataList
                                .get(mPosition);
                        Intent intent = new Intent(application,
                                ConsumptionDetailActivity.class);
                        intent.putExtra("card_record", record);
                        intent.putExtra("store_id", mStoreId);
                        startActivity(intent);
                    }
                });
            } else if (mType == 1) {
                mCardId = extras.getString("card_id");
                mBranchId = extras.getString("branch_id");
                TextView titleView = (TextView) findViewById(R.id.txt_title);
                titleView.setText(R.string.store_messages);
                mAdapter = new MessageAdapter();
                // Message rows get a small top and bottom margin, given in pixels. The cast needs
                // the list's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mListView
                        .getLayoutParams();
                params.setMargins(0, 8, 0, 10);
                mListView.setLayoutParams(params);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Each message opens its link, built in onSuccess from the response-wide
                        // mpUrl followed by the message id.
                        Message message = (Message) mDataList.get(position - 1);
                        Intent intent = new Intent(application,
                                WebActivity.class);
                        intent.putExtra("url", message.getImageLink());
                        startActivity(intent);
                    }
                });
            } else {
                TextView titleView = (TextView) findViewById(R.id.txt_title);
                titleView.setText(R.string.branch_store);
                // Stores load in one request with no paging, so both pull gestures are turned off
                // and progress shows in mProcessView instead.
                mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                mAdapter = new StoreAdapter();
            }
        }
        mListView.setAdapter(mAdapter);
        // First load: stores call getListData directly, while the other types start it through
        // setRefreshing so the refresh header shows.
        if (mType == 2) {
            getListData();
        } else {
            mListView.setRefreshing();
        }
    }

    private void getListData() {
        // Builds the request for the current mType, mSort and cursor, posts it signed through
        // HttpRestClient, and merges the reply into mDataList. Callers must set mSort and
        // mIsLoadMore first. The handler reads those fields when the reply arrives, not when the
        // request was sent.
        RequestParams params = new RequestParams();
        if (mType == 0) {
            params.put("method", "member.trans.get");
            params.put("uid", application.getUserInfo().getId());
            params.put("cardId", mCardId);
            // Pull-up sends the oldest cursor and every other load the newest; on the very first
            // load both are empty strings.
            params.put("created", (mIsLoadMore ? mOldCreated : mNewCreated));
            params.put("sort", mSort);
        } else if (mType == 1) {
            params.put("method", "msg.sp.get");
            params.put("uid", application.getUserInfo().getId());
            params.put("mainSpId", mStoreId);
            params.put("sp_id", mBranchId);
            params.put("created", (mIsLoadMore ? mOldCreated : mNewCreated));
            params.put("sort", mSort);
        } else {
            params.put("method", "member.sp.get");
            params.put("mainSpId", mStoreId);
        }
        // Whole seconds since the epoch: milliseconds are divided by 1000, so 1234567 ms becomes
        // 1234. A reply with code 39 is handled in the JSON failure handler below.
        params.put("timestamp",
                String.valueOf(System.currentTimeMillis() / 1000));
        HttpRestClient.postSignRouter(params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        ArrayList<Object> tempList = new ArrayList<Object>();
                        // A full load clears the old rows before parsing. If parsing then fails,
                        // the list is empty and the error view appears.
                        if ("0".equals(mSort)) {
                            mDataList.clear();
                        }
                        try {
                            JSONArray listArray = response.getJSONArray("list");
                            int size = listArray.length();
                            JSONObject listObject = null;
                            if (mType == 0) {
                                mHasMore = response.getBoolean("hasMore");
                                for (int i = 0; i < size; i++) {
                                    listObject = listArray.getJSONObject(i);
                                    // Only full and newer-page loads move the newest cursor, taken
                                    // from the first row; the code treats index 0 as the newest
                                    // entry.
                                    if ("0".equals(mSort)
                                            || "1".equals(mSort)) {
                                        if (i == 0) {
                                            mNewCreated = listObject
                                                    .getString("created");
                                        }
                                    }
                                    // The card id comes from the activity rather than from the
                                    // row.
                                    CardRecord record = new CardRecord();
                                    record.setId(listObject.getString("transId"));
                                    record.setCardId(mCardId);
                                    record.setStoreName(listObject.getString("sp_nm"));
                                    record.setType(listObject.getInt("transType"));
                                    record.setCreated(listObject
                                            .getString("created"));
                                    record.setCategories(listObject
                                            .getString("btnms"));
                                    record.setItems(listObject.getString("stnms"));
                                    record.setMoney(listObject.getInt("price"));
                                    record.setSerials(listObject
                                            .getString("seqNO"));
                                    record.setInfo(listObject.getString("msg"));
                                    record.setOperator(listObject
                                            .getString("sp_unm"));
                                    record.setCommentId(listObject.getLong("comId"));
                                    tempList.add(record);
                                }
                                // Newer rows go in front: tempList gets the old rows added after
                                // its own, and then replaces mDataList. Full and older loads add
                                // rows at the end and move mOldCreated to the last row parsed.
                                // Example: list [C,B] with sort 1 returning [E,D] becomes
                                // [E,D,C,B]; with sort 2 returning [A] it becomes [C,B,A], with
                                // mOldCreated from A. An empty reply leaves the list and both
                                // cursors unchanged.
                                if (!tempList.isEmpty()) {
                                    if ("1".equals(mSort)) {
                                        tempList.addAll(mDataList);
                                        mDataList = tempList;
                                    } else if ("0".equals(mSort)
                                            || "2".equals(mSort)) {
                                        mDataList.addAll(tempList);
                                        if (listObject != null) {
                                            mOldCreated = listObject
                                                    .getString("created");
                                        }
                                    }
                                }
                            } else if (mType == 1) {
                                mHasMore = response.getBoolean("hasMore");
                                // The image base and link base are read once per response and
                                // shared by every message in it.
                                String imageUrl = response.getString("imgUrl");
                                String imageLink = response.getString("mpUrl");
                                for (int i = 0; i < size; i++) {
                                    listObject = listArray.getJSONObject(i);
                                    Message message = new Message();
                                    message.setId(listObject.getString("msgId"));
                                    message.setTitle(listObject
                                            .getString("title"));
                                    message.setCreated(listObject
                                            .getString("created"));
                                    message.setImageId(listObject
                                            .getString("img"));
                                    message.setImageUrl(imageUrl);
                                    message.setImageLink(imageLink
                                            + listObject.getString("msgId"));
                                    message.setContent(listObject
                                            .getString("summary"));
                                    tempList.add(message);
                                }
                                if (!tempList.isEmpty()) {
                                    if ("1".equals(mSort)) {
                                        tempList.addAll(mDataList);
                                        mDataList = tempList;
                                    } else if ("0".equals(mSort)
                                            || "2".equals(mSort)) {
                                        mDataList.addAll(tempList);
                                        if (listObject != null) {
                                            mOldCreated = listObject
                                                    .getString("created");
                                        }
                                    }
                                }
                            } else {
                                // Store rows go straight into mDataList. mSort stays "0" for this
                                // type, so each load has already cleared the list.
                                for (int i = 0; i < size; i++) {
                                    listObject = listArray.getJSONObject(i);
                                    Store store = new Store();
                                    store.setId(listObject.getString("sp_id"));
                                    store.setName(listObject.getString("sp_nm"));
                                    store.setTelephone(listObject
                                            .getString("sp_tel"));
                                    store.setAddress(listObject
                                            .getString("sp_addr"));
                                    mDataList.add(store);
                                }
                            }
                            // The empty view follows only a successful reply; failures use the
                            // error view or a toast instead.
                            if (mDataList.isEmpty()) {
                                mEmptyView.setVisibility(View.VISIBLE);
                            }
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            // On a parse failure, stores added before the bad entry stay in the
                            // list, while transaction and message rows parsed so far are dropped
                            // with tempList. The error view appears only when nothing is left to
                            // show.
                            mAdapter.notifyDataSetChanged();
                            if (mDataList.isEmpty()) {
                                mErrorView.setVisibility(View.VISIBLE);
                            } else {
                                showToast(R.string.service_unavailable);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // The error view is shown only when there are no rows and it is not
                        // already visible. Otherwise the current list stays and a toast reports
                        // the network error.
                        if (mDataList.isEmpty()
                                && mErrorView.getVisibility() == View.GONE) {
                            mErrorView.setVisibility(View.VISIBLE);
                        } else {
                            showToast(R.string.network_error);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, JSONObject response) {
                        try {
                            // Code 39 shows the invalid-mobile-time message. Any other code, or a
                            // reply with no readable code, gets the generic service message.
                            int code = response.getInt("code");
                            if (code == 39) {
                                showToast(R.string.invalid_mobile_time);
                                return;
                            }
                        } catch (JSONException e) {
                        }
                        showToast(R.string.service_unavailable);
                    }

                    @Override
                    public void onStart() {
                        // Starting a request hides any error or empty view left from before, so
                        // only the latest outcome shows.
                        if (mType == 2) {
                            mProcessView.setVisibility(View.VISIBLE);
                        }
                        if (mErrorView.getVisibility() == View.VISIBLE) {
                            mErrorView.setVisibility(View.GONE);
                        }
                        if (mEmptyView.getVisibility() == View.VISIBLE) {
                            mEmptyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Stores hide the progress view. The list types end the refresh state
                        // here, which covers every outcome; without it the refresh header would
                        // stay visible.
                        if (mType == 2) {
                            mProcessView.setVisibility(View.GONE);
                        } else {
                            // With no more pages, pull-up is dropped so only refresh from the top
                            // remains. It is turned back on once more pages are reported.
                            if (!mHasMore) {
                                mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            } else {
                                mListView.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                            mListView.onRefreshComplete();
                        }
                    }
                });
    }

    /**
     * Transaction adapter and base of the other two adapters. They reuse its count, item and id
     * methods over mDataList and override only getView.
     */
    class FlowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift when rows are put in front or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // View-holder pattern: a recycled row keeps its child views in its tag, so
            // findViewById runs only when a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_flow_item, null);
                holder = new ViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);
                holder.typeView = (ImageView) convertView.findViewById(R.id.img_type);
                holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
                holder.cateView = (TextView) convertView.findViewById(R.id.txt_category);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.items);
                holder.moneyView = (TextView) convertView.findViewById(R.id.txt_money);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CardRecord record = (CardRecord) mDataList.get(position);
            // The first two characters of the formatted date are drawn 1.8 times larger.
            SpannableString spannableString = new SpannableString(DataUtils.getDate(record.getCreated()));
            spannableString.setSpan(new RelativeSizeSpan(1.8f),
                    0,
                    2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.dateView.setText(spannableString);
            // Type 2 gets the recharge icon and its own amount color; every other type gets the
            // consumption icon and a second color.
            holder.typeView.setImageResource(record.getType() == 2 ? R.drawable.ic_recharge
                    : R.drawable.ic_consumption);
            // TYPE_DESC is indexed by type minus one, so type 1 reads entry 0 and types must start
            // at 1.
            holder.titleView.setText(record.getStoreName()
                    + CardRecord.TYPE_DESC[record.getType() - 1]);
            holder.cateView.setText(record.getCategories());
            holder.moneyView.setText(DataUtils.convertMoney(record.getMoney(), true));
            if (record.getType() == 2) {
                holder.moneyView.setTextColor(0xffcf372d);
            } else {
                holder.moneyView.setTextColor(0xff03a200);
            }
            // Recycled rows can still hold item views from an earlier record, so these are cleared
            // before the new items are added.
            holder.itemLayout.removeAllViews();
            if (record.getItems().isEmpty()) {
                holder.itemLayout.setVisibility(View.GONE);
            } else {
                holder.itemLayout.setVisibility(View.VISIBLE);
                holder.itemLayout.removeAllViews();
                for (String itemString : record.getItems()) {
                    // Each bind creates one text view per item, with a leading icon 10 px from the
                    // text.
                    TextView textView = new TextView(context);
                    textView.setTextColor(0xff898e91);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_item,
                            0,
                            0,
                            0);
                    textView.setCompoundDrawablePadding(10);
                    textView.setText(itemString);
                    holder.itemLayout.addView(textView);
                }
            }
            return convertView;
        }

        class ViewHolder {
            TextView dateView;

            ImageView typeView;

            TextView titleView;

            TextView cateView;

            LinearLayout itemLayout;

            TextView moneyView;
        }
    }

    /**
     * Branch store adapter. It reuses FlowAdapter's data methods but inflates its own layout with
     * its own ViewHolder, which hides the parent's inner class of the same name.
     */
    class StoreAdapter extends FlowAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_card_store_item,
                        null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.txt_name);
                holder.addressView = (TextView) convertView
                        .findViewById(R.id.txt_address);
                holder.callView = (ImageView) convertView
                        .findViewById(R.id.img_call);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Store store = (Store) mDataList.get(position);
            holder.nameView.setText(store.getName());
            // Listeners are set again on each bind so a recycled row acts on the store it now
            // shows, reached through the final local.
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(application, WebActivity.class);
                    intent.putExtra(
                            "url",
                            "http://merchant.example/csmerchant/getmerchantbyid.do?merchantId="
                                    + store.getId());
                    startActivity(intent);
                }
            });
            holder.addressView.setText(store.getAddress());
            holder.callView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dials the store's number directly with ACTION_CALL, which the platform
                    // allows only when the app holds the call-phone permission.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri
                            .parse("tel:" + store.getTelephone())));
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView nameView;

            TextView addressView;

            ImageView callView;
        }
    }

    /**
     * Message adapter; its ImageFetcher is created once per adapter and shows a placeholder while
     * each picture loads.
     */
    class MessageAdapter extends FlowAdapter {

        private ImageFetcher mImageFetcher;

        public MessageAdapter() {
            mImageFetcher = new ImageFetcher(context);
            mImageFetcher.setLoadingImage(R.drawable.img_load);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_card_message_item,
                        null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.txt_title);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.txt_time);
                holder.photoView = (ImageView) convertView
                        .findViewById(R.id.img_photo);
                holder.summaryView = (TextView) convertView
                        .findViewById(R.id.txt_summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Message message = (Message) mDataList.get(position);
            holder.titleView.setText(message.getTitle());
            // The created text is shown as received, while transaction rows format theirs through
            // DataUtils.getDate.
            holder.timeView.setText(message.getCreated());
            // Messages without an image id hide the picture. Otherwise the URL is the response's
            // image base, then the image id, then a fixed query suffix, and the file name from the
            // id goes with it.
            if (TextUtils.isEmpty(message.getImageId())) {
                holder.photoView.setVisibility(View.GONE);
            } else {
                holder.photoView.setVisibility(View.VISIBLE);
                mImageFetcher.loadImage(message.getImageUrl()
                        + message.getImageId() + "?imageView/1/w/640/h/200",
                        DataUtils.getUrlFileName(message.getImageId()),
                        holder.photoView);
            }
            holder.summaryView.setText(message.getContent());
            return convertView;
        }

        class ViewHolder {
            TextView titleView;

            TextView timeView;

            ImageView photoView;

            TextView summaryView;
        }
    }
}
