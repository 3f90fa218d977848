/*
 * Shows the app's feedback conversation and lets the user post a new message to it. onCreate runs
 * init, then view lookup, listeners and list setup in that order; init must come first because
 * initView builds the adapter from the reply list that init fetches. A send appends the text to
 * the conversation, syncs it, and on a "sent" result rebuilds the adapter from the conversation's
 * current reply list and scrolls to the end. The list always begins with a tip row, so reply
 * positions are shifted by one.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotor.mobile.scj.utils.DataUtils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 反馈界面
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Created in init from the application; it holds the user's contact info and supplies the
	 * default conversation.
	 */
	private FeedbackAgent mFeedbackAgent;		//反馈代理
	private Conversation mConversation;			//反馈会话
	/**
	 * Taken from the conversation in init and taken again after each successful send, so the
	 * adapter always gets the latest list reference.
	 */
	private List<Reply> mListReply;				//反馈内容
	private FeedBackAdapter mAdapter;			//反馈列表适配器
	
	private TextView mQuestionTv;	//常见问题
	private EditText mContentEdt;	//反馈内容
	private Button mSendBtn;		//发送
	private ListView mFeedBackLv;	//反馈消息列表
	private ImageView mBackIv;		//返回
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		init();
		getExtraData();
		findViews();
		addListeners();
		initView();
	}
	
	private void init(){
		mFeedbackAgent = new FeedbackAgent(application);
        // Stays an empty string when there is no user or no uid, so the check below then stores ""
        // under "phone".
        String contact = "";
        if(application.getUser_2() != null && !TextUtils.isEmpty(application.getUser_2().getUid())){
        	contact = application.getUser_2().getUid();
        }
        UserInfo info =  mFeedbackAgent.getUserInfo();
        // A null user info or contact map is replaced with a fresh one so the put below cannot
        // fail.
        if(info == null){
        	info = new UserInfo();
        }
        Map<String,String> contactMap =  info.getContact();
        if(contactMap == null ){
        	contactMap = new HashMap<String, String>();
        }
        // Writes only when the stored value differs; for example, stored "abc" with uid "abc"
        // leaves the agent untouched.
        if(!contact.equals(contactMap.get("phone"))){
        	contactMap.put("phone", contact);
        	info.setContact(contactMap);
        	mFeedbackAgent.setUserInfo(info);
        }

        mConversation = mFeedbackAgent.getDefaultConversation();
        mListReply = mConversation.getReplyList();
	}
	
	/**
	 * Empty; this screen reads no intent extras.
	 */
	private void getExtraData() {}

	private void findViews() {
		mQuestionTv = (TextView)findViewById(R.id.act_feedback_question_tv);
		mContentEdt = (EditText)findViewById(R.id.act_feedback_content_edt);
		mSendBtn = (Button)findViewById(R.id.act_feedback_send_btn);
		mFeedBackLv = (ListView)findViewById(R.id.act_feedback_lv);
		mBackIv = (ImageView)findViewById(R.id.act_feedback_back_iv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mQuestionTv.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);
		// The focus listener does nothing.
		mContentEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}

	private void initView() {
		// A null reply list still works here, since getCount then returns 1 and only the tip row
		// is drawn.
		mAdapter = new FeedBackAdapter(context, mListReply);
		mFeedBackLv.setAdapter(mAdapter);
		if(mListReply != null){
			// With the tip row at index 0, the last reply sits at index size; for 3 replies the
			// count is 4 and selecting 3 shows the newest.
			mFeedBackLv.setSelection(mListReply.size());
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_feedback_back_iv		://返回
			finish();
			break;
		case R.id.act_feedback_question_tv	://常见问题
			Intent intent = new Intent(this,WebActivity.class);
			intent.putExtra("url", "http://www.carhelp.example/help/qa/cjwt.html");
			startActivity(intent);
			break;
		case R.id.act_feedback_send_btn		://发送
			// Without a network nothing is added to the conversation and only a toast appears.
			if(DataUtils.isConn(context)){
				if(checkInput()){
					// The reply is added locally before sync so that sync sends it.
					mConversation.addUserReply(mContentEdt.getText().toString());
					showProgress(true);
					mConversation.sync(new SyncListener() {

						@Override
						public void onSendUserReply(List<Reply> replyList) {
							// Only the first reply's status is checked; a status other than "sent"
							// or "not_sent" leaves the progress indicator showing.
							if(replyList.size() != 0 && replyList.get(0).status.equals("sent")){//发送成功
								showToast("反馈发送成功");
								mContentEdt.setText("");
								dissProgress();
								mListReply = mConversation.getReplyList();
								// A new adapter is set rather than notifying the old one, because
								// the old adapter still holds the previous list reference.
								mAdapter = new FeedBackAdapter(context, mListReply);
								mFeedBackLv.setAdapter(mAdapter);
								mFeedBackLv.setSelection(mListReply.size());
							}else if (replyList.size() != 0 && replyList.get(0).status.equals("not_sent")){//发送失败
								showToast("反馈发送失败");
								dissProgress();
							}
						}
						
						// 开发者反馈内容返回后，触发此回调
						@Override
						public void onReceiveDevReply(List<Reply> replyList) {
							// New developer replies only raise a toast; the list is not refreshed
							// here.
							if(replyList.size() != 0){
								showToast("问题反馈有新回复啦~");
							}
						}
					});
				}
			}else{
				showToast("您当前未连接网络，请连接网络后重试");
			}
		default:
			break;
		}
	}
	
	/**
	 * TextUtils.isEmpty checks length only, so text made only of spaces passes.
	 */
	private boolean checkInput(){
		boolean isValid = true;
		if(TextUtils.isEmpty(mContentEdt.getText().toString())){
			showToast("请输入反馈内容");
			isValid = false;
		}
		return isValid;
	}
	
	class FeedBackAdapter extends BaseAdapter{
		
		private Context mContext;
		private List<Reply> listContent = null;
		
		public FeedBackAdapter(Context mContext,List<Reply> list){
			this.mContext = mContext;
			this.listContent = list;
		}

		@Override
		public int getCount() {
			// One extra row for the tip header, so a null or empty list gives exactly 1.
			return listContent == null ? 1 : listContent.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return listContent.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder and a new inflated view are made on every call; convertView is never
			// reused.
			ViewHolder viewHolder = new ViewHolder();
			Reply mContent = null;
			View view;
			// 第一行为提示头部，其余为反馈记录
			if(position == 0){
				view = LayoutInflater.from(mContext).inflate(R.layout.item_feedback_top,null);
			}else{
				// Subtracts one to skip the tip row, so position 1 shows reply 0.
				mContent = listContent.get(position - 1);
				view = LayoutInflater.from(mContext).inflate(R.layout.item_feedback,null);
			}
			if(position == 0){
				viewHolder.tipTv = (TextView)view.findViewById(R.id.item_feedback_top_tip_tv);
				viewHolder.tipTv.setText(Html.fromHtml("如需帮助，请点击右上角“" + "<font" + " color=#3D9AE8"
                        + ">常见问题</font>" + "”，据说这个途径能立即解决80%以上的问题哦；"));
			}else{
				viewHolder.nameTv = (TextView)view.findViewById(R.id.item_feedback_name_tv);
				viewHolder.dateTimeTv = (TextView)view.findViewById(R.id.item_feedback_datetime_tv);
				viewHolder.contentTv = (TextView)view.findViewById(R.id.item_feedback_content_tv);
				// "user_reply" and "new_feedback" both show as the user's own message; any other
				// type keeps the layout's default name text.
				if(mContent.type.equals("user_reply")){
					viewHolder.nameTv.setText("我的反馈");
				}else if(mContent.type.equals("dev_reply")){
					viewHolder.nameTv.setText("客服妹子回复");
				}else if(mContent.type.equals("new_feedback")){
					viewHolder.nameTv.setText("我的反馈");
				}
				Date date = new Date(mContent.created_at);
				viewHolder.dateTimeTv.setText(DataUtils.getShortDateTimeYMDDotDate(date));
				viewHolder.contentTv.setText(mContent.content);
			}
			
			
			return view;
		}
		
		class ViewHolder{
			TextView tipTv;			//客服联系tip
			
			TextView nameTv;		//回复者
			TextView dateTimeTv;	//时间
			TextView contentTv;		//内容
		}
	}

}
