/*
 * Shows a paged message list in a pull-to-refresh list, fetched from the server with
 * GetMessageListRequest. Pulling down asks for items newer than the first row's date, and pulling
 * up or scrolling near the end asks for items older than the last row's date. An empty list falls
 * back to a full default load. GetMsgListResponseHandler parses each reply, prepends, appends or
 * replaces msgList by its sort type, rebuilds the adapter, and sets the pull mode from the
 * server's hasMore flag. Tapping a row that has a link opens it in WebActivity.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.core.GetMessageListRequest;
import com.torrotor.mobile.scj.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity implements OnClickListener{
	private static final int LOAD_DEFAULT = 0;
	private static final int LOAD_REF = 1;      //刷新
	private static final int LOAD_MORE = 2;

	private ImageView mBackIv;
	private PullToRefreshListView mListview;
	private MessageAdapter messageAdapter;
	private List<MessageItem> msgList = new ArrayList<MessageItem>();
	private LinearLayout mEmptyLl;
	private TextView mEmptyTv;
	/**
	 * Copied from each server reply; while false, a pull-up sends no request and only dismisses
	 * the footer.
	 */
	private boolean hasMore = false;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);

		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		// Starts the first load through the refresh listener; with msgList still empty, a
		// pull-down sends a LOAD_DEFAULT request.
		mListview.setRefreshing();  //请求
	}

	private void init() {
		
	}

	private void getExtraData() {
		
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_message_list_back_iv);
		mListview = (PullToRefreshListView) findViewById(R.id.act_message_list_lv);
		mEmptyLl = (LinearLayout) findViewById(R.id.act_message_list_empty_ll);
		mEmptyTv = (TextView) findViewById(R.id.act_message_list_empty_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The list position is one ahead of msgList, so list row 1 reads msgList.get(0).
				if(!TextUtils.isEmpty(msgList.get(position - 1).getLink())){
					Intent intent = new Intent(MessageListActivity.this, WebActivity.class);
					intent.putExtra("url",msgList.get(position - 1).getLink());
					startActivity(intent);
				}
			}
		});

		mListview.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The first row's date is the cursor for newer items; an empty string means
				// nothing is loaded yet, so a full default load is sent instead.
				String created  = getNewCreateTime(msgList);
				if(TextUtils.isEmpty(created)){
					excuteTask("",LOAD_DEFAULT);
				}else {
					excuteTask(created,LOAD_REF);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if(hasMore){
					// The last row's date is the cursor for older items.
					String created  = getOldCreateTime(msgList);
					if(TextUtils.isEmpty(created)){
						excuteTask("",LOAD_DEFAULT);
					}else {
						excuteTask(created,LOAD_MORE);
					}
				}else{
					 // No request is sent, so nothing would end the refresh; the footer is
					 // dismissed after 500 ms instead.
					 mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mListview.onRefreshComplete();
						}
					},500); // 后原头部视图恢复
				}
			}
		});

		// 最后一项加载更多
		mListview.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// This fires when exactly one row remains below the visible window. For example,
				// with 22 rows, 10 first and 11 visible gives 21 == 21. The Mode.BOTH check stops
				// it from firing again until the response handler sets BOTH back. PULL_FROM_END
				// makes setRefreshing take the pull-up path.
				if (visibleItemCount + firstVisibleItem == totalItemCount - 1) {
					if (mListview.getMode() == Mode.BOTH) {
						mListview.setMode(Mode.PULL_FROM_END);
						mListview.setRefreshing();
					}
				}
				
			}
		});
	}

	private void initViews() {
		messageAdapter = new MessageAdapter(this, msgList);
		mListview.setAdapter(messageAdapter);
	}
	
	/**
	 * sort is one of LOAD_DEFAULT, LOAD_REF or LOAD_MORE, and the same value is sent to the server
	 * and handed to the response handler. Without a login the request uses uid "1".
	 */
	private void excuteTask(String created,int sort){
		String uid = "";
		if(!application.isLogin()){
			uid = "1";
		}else{
			uid = application.getUser_2().getUid();
		}
		GetMessageListRequest request = new GetMessageListRequest(new GetMsgListResponseHandler(sort),uid, created,sort) ;
		request.sendResquest();
	}
	
	private class GetMsgListResponseHandler extends MyJsonHttpResponseHandler{
		private int sortType; //(0 默认,1 下拉刷新,2 上拉加载)
		public GetMsgListResponseHandler(int sort) {
			this.sortType = sort;
		}

		@Override
		public void onStart() {
			super.onStart();
			mEmptyLl.setVisibility(View.GONE);
			mListview.setVisibility(View.VISIBLE);
			// The progress dialog is only shown when no pull indicator is already spinning.
			if (!mListview.isRefreshing()) {
				showProgress();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (isPageStop){
				return;
			}
			int listSelection = 0;
			try {
				JSONArray array = response.getJSONArray("list");
				hasMore = response.getBoolean("hasMore");
				int size = array.length();
				List<MessageItem> tempList = new ArrayList<MessageItem>();
				for(int i = 0; i < size; i++){
					JSONObject item = array.getJSONObject(i);
					tempList.add(new MessageItem(item.getString("msgId"),item.getString("title"), item.getString("created"), item.getString("summary"),
							item.getInt("status"), item.getInt("msgType"), item.getString("link")));
				}
				// A refresh prepends: for example, 3 new items before 20 old ones gives 23 rows,
				// with the new ones on top.
				if(sortType == 1){
					tempList.addAll(msgList);
					msgList = tempList;
				}else if(sortType == LOAD_MORE){
					// For a load of more, the selection is set to the last old row, for example 19
					// when 20 rows were loaded, so the view stays near where the user was.
					listSelection = msgList.size() - 1;
					msgList.addAll(tempList);
				}else{
					msgList.clear();
					msgList = tempList;
				}
				// A new adapter is built because msgList may now be a different list object from
				// the one the old adapter holds.
				messageAdapter = new MessageAdapter(MessageListActivity.this, msgList);
				mListview.setAdapter(messageAdapter);
				ListView actualListView = mListview.getRefreshableView();
				actualListView.setSelection(listSelection);
				
				// An empty result hides the list behind the empty view and allows only pull-down
				// from then on.
				if (msgList.size() == 0) { // 数据为空
					mEmptyLl.setVisibility(View.VISIBLE);
					mEmptyTv.setText("暂无数据");
					mListview.setVisibility(View.GONE);
					mListview.onRefreshComplete();
					mListview.setMode(Mode.PULL_FROM_START);
				}
				// With no more pages, pull-up is turned off by leaving only PULL_FROM_START;
				// otherwise both directions are enabled again.
				if(!hasMore){
					mListview.onRefreshComplete();
					mListview.setMode(Mode.PULL_FROM_START);
				}else{
					mListview.setMode(Mode.BOTH);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if (isPageStop){
				return;
			}
			if (errorResponse != null ) {
				
			}else{
				
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			dissProgress();
			mListview.onRefreshComplete();
			// If the request was triggered by the near-end scroll check, the mode is still
			// PULL_FROM_END here and is restored from hasMore; otherwise it is left as onSuccess
			// set it.
			if (mListview.getMode() == Mode.PULL_FROM_END) {
				mListview.setMode(hasMore ? Mode.BOTH : Mode.PULL_FROM_START);
			}
		}
	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.act_message_list_back_iv:
			finish();
			break;
			
		default:
			break;
		}
	}

	private class MessageAdapter extends BaseAdapter {

		private List<MessageItem> listContent = null;
		private Context mContext;

		public MessageAdapter(Context Context, List<MessageItem> list) {
			this.mContext = Context;
			this.listContent = list;
		}

		@Override
		public int getCount() {
			// A null list is treated as empty.
			return listContent == null ? 0 : listContent.size();
		}

		@Override
		public Object getItem(int position) {
			return listContent.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			MessageItem mContent = listContent.get(position);
			ViewHolder viewHolder;
			// Rows are recycled: a new view is inflated only when none is passed in, and the
			// holder stored in its tag is reused afterwards.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.item_message, null);
				viewHolder.contentTv = (TextView)view.findViewById(R.id.item_message_content_tv);
				viewHolder.titleTv = (TextView)view.findViewById(R.id.item_message_title_tv);
				viewHolder.dateTv = (TextView)view.findViewById(R.id.item_message_date_tv);
				viewHolder.hasLinkTv = (TextView)view.findViewById(R.id.item_message_press_tv);
				viewHolder.hasLinkIv = (ImageView)view.findViewById(R.id.item_message_press_iv);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.contentTv.setText(mContent.getContent());
			viewHolder.titleTv.setText(mContent.getTitle());
			viewHolder.dateTv.setText(DataUtils.getShortDateYMDDot(mContent.getDate()));
			// Both link indicators are set on every bind, so a recycled row never keeps the
			// previous item's state.
			if(TextUtils.isEmpty(mContent.getLink())){
				viewHolder.hasLinkTv.setVisibility(View.GONE);
				viewHolder.hasLinkIv.setVisibility(View.GONE);
			}else{
				viewHolder.hasLinkTv.setVisibility(View.VISIBLE);
				viewHolder.hasLinkIv.setVisibility(View.VISIBLE);
			}
			return view;
		}

		class ViewHolder {
			TextView contentTv;
			TextView titleTv;
			TextView dateTv;
			TextView hasLinkTv;
			ImageView hasLinkIv;
		}
	}
	
	/**
	 * One parsed entry of the reply's list array, with fields matching the JSON keys read in
	 * onSuccess.
	 */
	private class MessageItem {
		private String title; //标题
		private String date;      //日期
		private String content;     //内容
		private String msgId;
		private int status; //消息已读状态
		private int messageType; //消息类型
		private String link; //消息外部链接
		public MessageItem(String msgId,String title,String date,String content,int status,int messageType,String link){
			this.msgId = msgId;
			this.title = title;
			this.date = date;
			this.content = content;
			this.status = status;
			this.messageType = messageType;
			this.link = link;
		}
		public String getTitle() {
			return title;
		}
		public String getDate() {
			return date;
		}
		public String getContent(){
			return content;
		}
		public String getMsgId(){
			return msgId;
		}
		public int getStatus() {
			return status;
		}
		public int getMessageType() {
			return messageType;
		}
		public String getLink() {
			return link;
		}
	}
	
	/**
	 * Returns the date of the last row, or "" for a null or empty list.
	 */
	private String getOldCreateTime(List<MessageItem> list){
		if(list == null || list.size() == 0){
			return "";
		}
		return list.get(list.size() - 1).getDate();
	}
	
	/**
	 * Returns the date of the first row, or "" for a null or empty list.
	 */
	private String getNewCreateTime(List<MessageItem> list){
		if(list == null || list.size() == 0){
			return "";
		}
		return list.get(0).getDate();
	}
}
