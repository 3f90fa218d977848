/*
 * Shows the user's messages in a pull-to-refresh list and fetches them from the server with the
 * msg.list.get method. A first load fills the list, a pull-down asks for messages newer than
 * mNewCreated and a pull-up asks for ones older than mOldCreated. All three go through
 * getMessages, which reads the mSort, mIsLoadMore and timestamp fields that the refresh listener
 * sets just before calling it. The response handler merges each page into mMessageList, which the
 * inner adapter renders, and switches the error and empty views. Tapping a row opens
 * MessageDetailActivity with that Message.
 */
package com.torrotor.mobile.scj;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Message;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends BaseActivity {
    private View mErrorView;
    private View mEmptyView;
    private PullToRefreshListView mMessagesView;
    private ArrayList<Message> mMessageList = new ArrayList<Message>();
    private MessageAdapter mAdapter;
    /**
     * mNewCreated holds the "ct" of the first item of the last first or newer page, and
     * mOldCreated the "ct" of the last item of the last first or older page. Both start empty, so
     * the first request sends an empty ct.
     */
    private String mNewCreated = "";
    private String mOldCreated = "";
    // "0": first load, "1": newer messages, "2": older messages
    private String mSort = "0";
    /**
     * Picks the timestamp that goes into the request: true (pull-up) sends mOldCreated, false
     * (pull-down) sends mNewCreated.
     */
    private boolean mIsLoadMore;
    /**
     * Copied from the response's "hasMore" on each successful parse and read in onFinish to enable
     * or disable pull-up.
     */
    private boolean mHasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        initViews();
    }

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mErrorView = findViewById(R.id.error);
        mErrorView.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying goes through the list's refresh state, so the request runs with
                // whatever mSort the last pull left.
                mMessagesView.setRefreshing();
            }
        });

        mEmptyView = findViewById(R.id.empty);

        mMessagesView = (PullToRefreshListView) findViewById(R.id.ptr_messages);
        mMessagesView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mIsLoadMore = false;
                // Until a first load has stored mNewCreated, a pull-down keeps mSort at "0", so it
                // reloads from scratch instead of asking for newer messages.
                if (!TextUtils.isEmpty(mNewCreated))
                    mSort = "1";
                getMessages();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                mIsLoadMore = true;
                // A pull-up always asks for older messages, so ct will be mOldCreated.
                mSort = "2";
                getMessages();
            }
        });

        mMessagesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the pull-to-refresh header takes the first position
                Message message = mMessageList.get(position - 1);
                Intent intent = new Intent(application, MessageDetailActivity.class);
                intent.putExtra("message", message);
                startActivity(intent);
            }
        });

        mAdapter = new MessageAdapter();
        mMessagesView.setAdapter(mAdapter);

        mMessagesView.setRefreshing();
    }

    private void getMessages() {
        RequestParams params = new RequestParams();
        params.put("method", "msg.list.get");
        params.put("uid", application.getUserInfo().getId());
        // Example: after a first page whose first item has ct A and last item has ct Z, a
        // pull-down sends ct=A with sort=1 and a pull-up sends ct=Z with sort=2.
        params.put("ct", mIsLoadMore ? mOldCreated : mNewCreated);
        params.put("sort", mSort);
        // The clock is sent in whole seconds, because integer division by 1000 drops the
        // milliseconds.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<Message> tempList = new ArrayList<Message>();
                // Only a first load drops the current rows; newer and older pages are merged into
                // them.
                if ("0".equals(mSort))
                    mMessageList.clear();
                try {
                    mHasMore = response.getBoolean("hasMore");
                    JSONObject item = null;
                    JSONArray array = response.getJSONArray("list");
                    int size = array.length();
                    for (int i=0; i<size; i++) {
                        item = array.getJSONObject(i);
                        // Only the first item of a first or newer page updates mNewCreated, so the
                        // next pull-down asks from that item's ct.
                        if (("0".equals(mSort) || "1".equals(mSort)) && i == 0)
                            mNewCreated = item.getString("ct");
                        tempList.add(new Message(item.getString("msgId"), item.getInt("msgType"),
                                item.getString("title"), item.getString("text"), item.getString("ct")));
                    }
                    // An empty page leaves the list and both timestamps unchanged, so the next
                    // pull repeats the same ct.
                    if (!tempList.isEmpty()) {
                        // Newer items go in front: the page comes first, the old rows are appended
                        // after it, and the field is pointed at the combined list. The adapter
                        // reads the field on each call, so it sees the swap.
                        if ("1".equals(mSort)) {
                            tempList.addAll(mMessageList);
                            mMessageList = tempList;
                        } else if ("0".equals(mSort) || "2".equals(mSort)) {
                            mMessageList.addAll(tempList);
                            // After the loop, item is the last object parsed, so mOldCreated
                            // becomes the ct of the page's last entry.
                            if (item != null)
                                mOldCreated = item.getString("ct");
                        }
                    }
                    if (mMessageList.isEmpty())
                        mEmptyView.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // With no rows on screen, the full error view takes the list's place; once rows
                // exist, or the error view is already showing, only a toast appears.
                if (mMessageList.isEmpty() && mErrorView.getVisibility() == View.GONE)
                    mErrorView.setVisibility(View.VISIBLE);
                else
                    showToast(R.string.network_error);
            }

            @Override
            public void onFailure(Throwable error, JSONObject response) {
                try {
                    // Code 39 shows the invalid_mobile_time message. Any other code, or a body
                    // without an integer "code", falls through to service_unavailable.
                    if (response.getInt("code") == 39) {
                        showToast(R.string.invalid_mobile_time);
                        return;
                    }
                } catch (JSONException e) {
                }

                showToast(R.string.service_unavailable);
            }

            @Override
            public void onStart() {
                // Both overlay views are hidden when a request starts, so a retry shows the list
                // area again until the result arrives.
                if (mErrorView.getVisibility() == View.VISIBLE)
                    mErrorView.setVisibility(View.GONE);
                if (mEmptyView.getVisibility() == View.VISIBLE)
                    mEmptyView.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                mMessagesView.onRefreshComplete();
                // mHasMore starts true and changes only on a successful parse. While it is false,
                // pull-up is switched off; it is turned back on once more messages are reported.
                if (!mHasMore)
                    mMessagesView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                else
                    mMessagesView.setMode(PullToRefreshBase.Mode.BOTH);
            }
        });
    }

    /**
     * Reads the mMessageList field on every call rather than keeping its own copy, so it follows
     * the list replaced in onSuccess.
     */
    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMessageList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflated rows are reused: the ViewHolder stored in the tag saves repeating the
            // findViewById lookups for a recycled row.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_message_item, null);
                holder = new ViewHolder();
                holder.typeView = (ImageView) convertView.findViewById(R.id.img_type);
                holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
                holder.summaryView = (TextView) convertView.findViewById(R.id.txt_summary);
                holder.timeView = (TextView) convertView.findViewById(R.id.txt_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Message message = mMessageList.get(position);
            // Type 1 gets the system icon; every other type gets the business icon.
            if (message.getType() == 1)
                holder.typeView.setImageResource(R.drawable.ic_system);
            else
                holder.typeView.setImageResource(R.drawable.ic_business);
            holder.titleView.setText(message.getTitle());
            holder.summaryView.setText(message.getContent());
            holder.timeView.setText(DataUtils.getShortDate(message.getCreated()));

            return convertView;
        }

        class ViewHolder {
            ImageView typeView;
            TextView titleView;
            TextView summaryView;
            TextView timeView;
        }
    }
}
