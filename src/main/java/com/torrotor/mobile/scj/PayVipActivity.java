/*
 * Shows the payment screen for a VIP service order and pays it through WeChat Pay or Alipay.
 * onCreate reads serviceId and payMode and calls excuteTask, whose handler stores amounts, title,
 * selected coupon and coupon list in fields, then posts QUERY_SUCCESS so mHandler fills the views
 * and rebuilds the coupon popup. Tapping commit creates a server order; WeChat outcomes return
 * through static WXPayEntryActivity flags read in onResume, Alipay outcomes through mHandler.
 * Failed or cancelled payments release the order by tradeCode, and the caller receives 200, 110 or
 * 100 through setResult.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.torrotor.mobile.scj.adapter.AbstractWheelAdapter;
import com.torrotor.mobile.scj.alipay.PayResult;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.CancelOrderPayRequest;
import com.torrotor.mobile.scj.http.request.core.GetOrderPayRequest;
import com.torrotor.mobile.scj.http.request.vip.CreateAlipayVipRequest;
import com.torrotor.mobile.scj.http.request.vip.CreateWXpayVipRequest;
import com.torrotor.mobile.scj.model.Coupon;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.view.WheelViewCoupon;
import com.torrotor.mobile.scj.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener; onClick dispatches on view id for the back icon, the coupon
 * row, the two pay-way rows and the commit button.
 */
public class PayVipActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Used in onCreate both to create the IWXAPI instance and to register the app with it.
	 */
	public static final String APPID = "YOUR_WECHAT_APP_ID";
	private static final String TAG = "PayActivity";
	
    /**
     * onClick starts a WeChat payment only when getWXAppSupportAPI returns at least this value;
     * otherwise it shows a toast and creates no order.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001; 
    private IWXAPI api;
    
	/**
	 * Pay-way codes kept in payWay by switchPayWay. ALI_PAY_RESULT is also the Message.what
	 * carrying the Alipay result string to mHandler, so it must stay distinct from QUERY_SUCCESS
	 * and 900.
	 */
	private static final int WEIXIN_PAY = 180;
	private static final int ALI_PAY_RESULT = 185;
	
	/**
	 * Posted by GetOrderPayResponseHandler.onSuccess only after every field of the reply has been
	 * parsed.
	 */
	private static final int QUERY_SUCCESS = 400;
	
	private ImageView mBackIv;
	
	private RelativeLayout mWeixinPayRl;
	private ImageView mWeixinCheckIv;
	
	private RelativeLayout mAliPayRl;
	private ImageView mAliCheckIv;

	/**
	 * Disabled by the order query's onStart and enabled again on QUERY_SUCCESS, so payment cannot
	 * start before amounts are known.
	 */
	private LinearLayout mCommitPayLl;
	private ImageView mCommitIv;
	private TextView mCommitTv;
	
	private TextView mDepositTv;
	private TextView mWalletTv;
	private TextView mPayTv;
	
	private TextView mPayTitleTv;
	private LinearLayout mPayTitleContainerLl;
	
	private View mPayDivideLine;
	
	private LinearLayout mCouponLl;
	private TextView mCouponTv;
	
	private PopupWindow mCouponPopupWindow;
	private WheelViewCoupon mCouponWheel;
	private List<Coupon> mCouponList;
	/**
	 * Coupon id chosen by the server in the last query reply; the popup's confirm button compares
	 * against it, and both create-order requests send it.
	 */
	private String selectedCouponUserId;
	
	/**
	 * 从上个界面传入
	 */
	private String serviceId = "";
	/**
	 * Searched for the substrings "WXPAY" and "ALIPAY"; a null or empty value leaves both pay rows
	 * visible.
	 */
	private String payMode = "";
	
	/**
	 * 支付宝或微信支付之后才会产生的流水号、
	 */
	private String tradeCode = "";
	
	private String title ;
	/**
	 * Amounts are double fields, so before the first reply they read 0.0. They are formatted via
	 * their string form, e.g. 12.5 becomes "12.5" before DataUtils.getFormatPrice.
	 */
	private double planTotalFee ;
	private double hongbao ;
	private double couponMoney ;
	private double payMoney ;
	
	/**
	 * 支付方式 ： {@link #WEIXIN_PAY}、{@link #ALI_PAY_RESULT}
	 */
	private int payWay;
	
	/**
	 * Runs on the main thread and applies results posted by the HTTP handlers and the Alipay
	 * worker thread, dispatching on msg.what.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == QUERY_SUCCESS){
				// A null or empty title hides the whole title row instead of showing blank text.
				if(TextUtils.isEmpty(title)){
					mPayTitleContainerLl.setVisibility(View.GONE);
				}else{
					mPayTitleContainerLl.setVisibility(View.VISIBLE);
					mPayTitleTv.setText(title);
				}
				// Example: payMode "ALIPAY" has no "WXPAY", so the WeChat row and divider hide and
				// Alipay is selected; the second check finds "ALIPAY" at index 0 and changes
				// nothing. "WXPAY,ALIPAY" passes both checks and keeps both rows.
				if(!TextUtils.isEmpty(payMode)
						&& payMode.indexOf("WXPAY") < 0){
					mWeixinPayRl.setVisibility(View.GONE);
					mPayDivideLine.setVisibility(View.GONE);
					switchPayWay(ALI_PAY_RESULT);
				}
				if(!TextUtils.isEmpty(payMode) 
						&& payMode.indexOf("ALIPAY") < 0){
					mAliPayRl.setVisibility(View.GONE);
					mPayDivideLine.setVisibility(View.GONE);
					switchPayWay(WEIXIN_PAY);
				}
				// Re-enables the button that the query's onStart disabled.
				mCommitPayLl.setEnabled(true);
				mDepositTv.setText(DataUtils.getFormatPrice(planTotalFee+""));
				mWalletTv.setText(DataUtils.getFormatPrice(hongbao+""));
				mPayTv.setText("￥"+DataUtils.getFormatPrice(payMoney+""));
				mCouponTv.setText(DataUtils.getFormatPrice(couponMoney+""));
				// Rebuilt so the popup's count header and wheel position match the new mCouponList
				// and selectedCouponUserId.
				initPopup();
			}else if(msg.what == ALI_PAY_RESULT){
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// Status "9000" takes the success path: success label, result 200,
				// PayResultActivity opened with serviceId and title, then this screen closes.
				if (TextUtils.equals(resultStatus, "9000")) {
					clearCommitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付成功", true);
					Intent intent = new Intent(PayVipActivity.this,PayResultActivity.class);
					intent.putExtra("serviceId", serviceId);
					intent.putExtra("title", title);
					// Set before finish so the caller receives 200.
					PayVipActivity.this.setResult(200);
					startActivity(intent);
					finish();
				} else {
					// "8000" only shows a processing message; the order is not cancelled here and
					// tradeCode is kept.
					if (TextUtils.equals(resultStatus, "8000")) {
						showDialog(PayVipActivity.this, "支付结果", "正在处理中，稍后请于“我的订单”中确认",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(!TextUtils.isEmpty(payMode)){
									// Result 110 is set only when a payMode was supplied by the
									// caller.
									PayVipActivity.this.setResult(110); 
								}
							}
						});
					} else {
						// Every other status releases the server order first, restores the button,
						// then shows the status and memo in a dialog.
						payFailureNotify();
						clearCommitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付", false);
						showDialog(PayVipActivity.this, "支付结果", "支付失败("+resultStatus+payResult.getMemo()+")",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(!TextUtils.isEmpty(payMode)){
									PayVipActivity.this.setResult(110); 
								}
							}
						});
					}
				}
			}else if(msg.what == 900){
				// Posted by the order query's onFailure when the error body is not a resend case.
				showToast("未找到商品信息");
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	// Order matters: the layout must be set before views are looked up, extras must be read
    	// before excuteTask needs serviceId, and views must exist before switchPayWay touches
    	// them.
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_vip);
    	api = WXAPIFactory.createWXAPI(this, APPID);
		api.registerApp(APPID);
		
		mCouponList = new ArrayList<Coupon>();
		getExtraData();
		findViewByIdAndAddListener();
		// The first query passes "0" as the coupon id; later queries pass the id picked in the
		// popup.
		excuteTask("0");
		// WeChat is the default; initview may switch to Alipay right after, based on payMode.
		switchPayWay(WEIXIN_PAY);
		initview();
	}

    /**
     * Applies the payMode filter at once, before the query returns, and builds an initial popup so
     * the coupon row's click finds a window even while mCouponList is still empty.
     */
    private void initview() {
			if(!TextUtils.isEmpty(payMode)
					&& payMode.indexOf("WXPAY") < 0){
				mWeixinPayRl.setVisibility(View.GONE);
				mPayDivideLine.setVisibility(View.GONE);
				switchPayWay(ALI_PAY_RESULT);
			}
			if(!TextUtils.isEmpty(payMode) 
					&& payMode.indexOf("ALIPAY") < 0){
				mAliPayRl.setVisibility(View.GONE);
				mPayDivideLine.setVisibility(View.GONE);
				switchPayWay(WEIXIN_PAY);
			}
			initPopup();
	}

	@SuppressLint("InflateParams")
    private void initPopup() {
		// Each call inflates a new popup view and replaces mCouponWheel and mCouponPopupWindow.
		View view = LayoutInflater.from(context).inflate(R.layout.coupon_popup_wheel, null);
		mCouponWheel = (WheelViewCoupon) view.findViewById(R.id.wheel_coupon);
		mCouponWheel.setViewAdapter(new CouponAdpter());
		view.findViewById(R.id.coupon_popup_cancel_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCouponPopupWindow.dismiss();
			}
		});
		view.findViewById(R.id.coupon_popup_confirm_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-queries only when a coupon list exists and the wheel's coupon differs from
				// the current one. Example: current "A", picking "A" just dismisses; picking "B"
				// calls excuteTask("B"), whose reply updates selectedCouponUserId.
				if(mCouponList!=null && mCouponList.size() != 0
						&& !mCouponList.get(mCouponWheel.getCurrentItem()).getCouponUserId().equals(selectedCouponUserId)){
					excuteTask(mCouponList.get(mCouponWheel.getCurrentItem()).getCouponUserId());
					mCouponPopupWindow.dismiss();
				}else{
					mCouponPopupWindow.dismiss();
				}
			}
		});
		((TextView)view.findViewById(R.id.coupon_popup_avaliable_title_tv)).setText(mCouponList.size()+"张可用优惠券");
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		// Full screen width, parent height, and focusable so it takes input while shown.
		mCouponPopupWindow = new PopupWindow(view, dm.widthPixels, ViewGroup.LayoutParams.MATCH_PARENT, true);
		// The empty background together with outside-touchable lets touches outside the popup
		// dismiss it.
		mCouponPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources())); 
		mCouponPopupWindow.setOutsideTouchable(true);
		int cSize = mCouponList.size();
		// Moves the wheel to the coupon matching selectedCouponUserId; with no match the wheel
		// keeps its default item, with duplicates the last match wins.
		for (int i = 0; i < cSize; i++){
			if(mCouponList.get(i).getCouponUserId().equals(selectedCouponUserId)){
				mCouponWheel.setCurrentItem(i);
			}
		}
	}

	@Override
	protected void onResume(){
		// The static flags are written by WXPayEntryActivity; each is cleared before acting so a
		// later resume does not repeat the same outcome.
		super.onResume();
		if(WXPayEntryActivity.isWXPAYCANCEL){
			// A cancelled WeChat payment releases the order, restores the button, shows a toast
			// and reports 110 when payMode was given.
			payFailureNotify();
			WXPayEntryActivity.isWXPAYCANCEL = false;
			clearCommitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付", false);
			showToast("取消了微信支付");
			if(!TextUtils.isEmpty(payMode)){
				PayVipActivity.this.setResult(110); 
			}
		}
		// Same success path as Alipay status "9000".
		if(WXPayEntryActivity.isWXPAYSUCCESS){
			WXPayEntryActivity.isWXPAYSUCCESS = false;
			clearCommitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付成功", true);
			Intent intent = new Intent(PayVipActivity.this,PayResultActivity.class);
			intent.putExtra("serviceId", serviceId);
			intent.putExtra("title", title);
			PayVipActivity.this.setResult(200);
			startActivity(intent);
			finish();
		}
		// A failure releases the order and restores the button without a dialog.
		if(WXPayEntryActivity.isWXPAYFAILURE){
			WXPayEntryActivity.isWXPAYFAILURE = false;
			payFailureNotify();
			clearCommitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付", false);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Closes without setting a result, so the caller sees whatever result was last set.
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A resultCode of 100 is forwarded to this activity's caller and the screen closes.
		if(resultCode == 100){
			setResult(100);
			finish();
		}
	}
	
	private void getExtraData(){
		// Either extra may be null when absent; later checks use TextUtils.isEmpty, which treats
		// null as empty.
		serviceId = getIntent().getStringExtra("serviceId");
		payMode = getIntent().getStringExtra("payMode");
	}
	
	private void findViewByIdAndAddListener(){
		mBackIv = (ImageView) findViewById(R.id.act_pay_back_iv);
		mBackIv.setOnClickListener(this);
		
		mWeixinPayRl = (RelativeLayout) findViewById(R.id.act_pay_weixin_pay_rl);
		mWeixinPayRl.setOnClickListener(this);
		mWeixinCheckIv = (ImageView) findViewById(R.id.act_pay_weixin_check_iv);
		
		mAliPayRl = (RelativeLayout) findViewById(R.id.act_pay_ali_client_pay_rl);
		mAliPayRl.setOnClickListener(this);
		mAliCheckIv = (ImageView) findViewById(R.id.act_pay_ali_client_check_iv);
		
		mCommitPayLl = (LinearLayout) findViewById(R.id.act_pay_commit_ll);
		mCommitPayLl.setOnClickListener(this);
		mCommitIv = (ImageView) findViewById(R.id.act_pay_commit_loading_iv);
		mCommitTv = (TextView) findViewById(R.id.act_pay_commit_tv);
		
		mDepositTv = (TextView) findViewById(R.id.act_pay_deposit_tv);
		mWalletTv = (TextView) findViewById(R.id.act_pay_available_wallet_tv);
		mPayTv = (TextView) findViewById(R.id.act_pay_end_pay_tv);

		mPayTitleTv = (TextView) findViewById(R.id.act_pay_title_tv);
		mPayTitleContainerLl = (LinearLayout) findViewById(R.id.act_pay_title_container_ll);
		
		mPayDivideLine = findViewById(R.id.act_pay_way_divide_line);
		
		mCouponLl = (LinearLayout) findViewById(R.id.act_pay_available_coupon_ll);
		mCouponTv = (TextView) findViewById(R.id.act_pay_available_coupon_tv);
		mCouponLl.setOnClickListener(this);
	}
	
	/**
	 * Fetches the order amounts and coupon list for serviceId with the given coupon id. The
	 * handler keeps the request so it can resend it itself.
	 */
	private void excuteTask(String couponId){
		if(!TextUtils.isEmpty(serviceId)){
			GetOrderPayRequest request = new GetOrderPayRequest(application, serviceId ,"1", "1", couponId);
			GetOrderPayResponseHandler responseHandler = new GetOrderPayResponseHandler(request);
			request.setResponseHandler(responseHandler);
			request.sendResquest();
		}else{
			showToast("服务码为空");
		}
	}
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.act_pay_back_iv:
				finish();
				break;
			case R.id.act_pay_available_coupon_ll:
				// The clicked view only supplies the window for placement; the popup always
				// appears at the bottom edge.
				mCouponPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
				mCouponPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				break;
			case R.id.act_pay_weixin_pay_rl:
				switchPayWay(WEIXIN_PAY);
				break;
			case R.id.act_pay_ali_client_pay_rl:
				switchPayWay(ALI_PAY_RESULT);
				break;
			case R.id.act_pay_commit_ll:
				// The button animation starts only once a create request has been sent; a missing
				// or old WeChat app leaves the button unchanged.
				switch(payWay){
					case WEIXIN_PAY:
						if(api.isWXAppInstalled() && api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION){ 
							creatWXPay();
							commitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付中...");
						} else { 
							showToast("您的手机未安装微信，或微信版本过低，无法完成当前操作"); 
						} 
						break;
					case ALI_PAY_RESULT:
						createAlipay();
						commitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付中...");
						break;
				}
				break;
		}
	}
	
	private void creatWXPay(){
		// Sends the coupon id from the last query reply, so the server prices the same coupon the
		// screen shows.
		CreateWXpayVipRequest request = new CreateWXpayVipRequest(application, serviceId, "1", "1", selectedCouponUserId);
		CreateWXPayResponseHandler responseHandler = new CreateWXPayResponseHandler(request);
		request.setResponseHandler(responseHandler);
		request.sendResquest();
	}
	
	private void createAlipay(){
		CreateAlipayVipRequest request = new CreateAlipayVipRequest(application, serviceId, "1", "1", selectedCouponUserId);
		CreateAliPayResponseHandler responseHandler = new CreateAliPayResponseHandler(request);
		request.setResponseHandler(responseHandler);
		request.sendResquest();
	}
	
	/**
	 * Clears both check marks before marking one, so exactly one row looks selected; both branches
	 * show the same amounts.
	 */
	private void switchPayWay(int pw){
		payWay = pw;
		mWeixinCheckIv.setBackgroundResource(R.drawable.choose_empty);
		mAliCheckIv.setBackgroundResource(R.drawable.choose_empty);
		switch(pw){
			case WEIXIN_PAY:
				mWeixinCheckIv.setBackgroundResource(R.drawable.choose);
				mDepositTv.setText(DataUtils.getFormatPrice(planTotalFee+""));
				mWalletTv.setText(DataUtils.getFormatPrice(hongbao+""));
				mPayTv.setText("￥"+DataUtils.getFormatPrice(payMoney+""));
				break;
			case ALI_PAY_RESULT:
				mAliCheckIv.setBackgroundResource(R.drawable.choose);
				mDepositTv.setText(DataUtils.getFormatPrice(planTotalFee+""));
				mWalletTv.setText(DataUtils.getFormatPrice(hongbao+""));
				mPayTv.setText("￥"+DataUtils.getFormatPrice(payMoney+""));
				break;
		}
	}
	
	/**
	 * onStart disables the commit button and shows progress; onFinish hides progress unless the
	 * page has stopped.
	 */
	private class GetOrderPayResponseHandler extends MyJsonHttpResponseHandler{
		
		private GetOrderPayRequest request;
		
		public GetOrderPayResponseHandler(GetOrderPayRequest req){
			this.request = req;
		}
		
		@Override
		public void onStart() {
			super.onStart();
			mCommitPayLl.setEnabled(false);
			showProgress(getString(R.string.loading),true);
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			if(isPageStop)
				return;
			dissProgress();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			// A null body or stopped page does nothing. Code 21 resends the same request with this
			// handler; any other code or an unparsable body posts 900.
			if(isPageStop || errorResponse == null)
				return;
			try {
				int errorCode = errorResponse.getInt("code");
				if(errorCode == 21){
					request.failedSessionReSend(application, this);
					return;
				}
			} catch (JSONException e) {
				Log.e(TAG, "json string parse error(ReservePlan onFailure)");
			}
			mHandler.sendEmptyMessage(900);
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if(isPageStop)
				return;
			try {
				// Every key is required: a missing one throws, skips QUERY_SUCCESS and shows the
				// JSON error toast.
				planTotalFee = response.getDouble("planTotalFee");
				hongbao = response.getDouble("hongbao");
				couponMoney = response.getDouble("couponMoney");
				payMoney = response.getDouble("payMoney");
				title = response.getString("title");
				selectedCouponUserId = response.getString("selectedCouponUserId");
				
				JSONArray array = response.getJSONArray("couponList");
				int size = array.length();
				List<Coupon> tempList = new ArrayList<Coupon>();
				for (int i = 0; i < size; i++) {
					JSONObject item = array.getJSONObject(i);
					tempList.add(new Coupon(item.getString("couponUserId"), item.getString("title"), item.getString("money"), item.getString("expired")));
				}
				// Assigned only after the whole array is parsed, so a bad item leaves the previous
				// list in place.
				mCouponList = tempList;
				mHandler.sendEmptyMessage(QUERY_SUCCESS);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}
	}
	
	/**
	 * Any failure restores the commit button, except code 21, which resends the request and waits
	 * for the retry's reply.
	 */
	private class CreateWXPayResponseHandler extends MyJsonHttpResponseHandler{
		
		private CreateWXpayVipRequest request;
		
		public CreateWXPayResponseHandler(CreateWXpayVipRequest req){
			this.request = req;
		}
		
		@Override
		public void onStart() {
			super.onStart();
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			clearCommitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付", false);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if(isPageStop || errorResponse == null)
				return;
			try {
				int errorCode = errorResponse.getInt("code");
				if(errorCode == 21){
					request.failedSessionReSend(application, this);
					return;
				}
			} catch (JSONException e) {
			}
			clearCommitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付", false);
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if(isPageStop)
				return;
			
			try {
				// Stored before launching WeChat so payFailureNotify can release this order if
				// payment is cancelled or fails.
				tradeCode = response.getString("tradeCode");  // 流水号
				
				PayReq req = new PayReq();
				req.appId				= response.getString("appid_");
				req.partnerId           = response.getString("partnerid_");
				req.prepayId            = response.getString("prepayid_");
				req.nonceStr            = response.getString("noncestr_");
				req.timeStamp           = response.getString("timestamp_");
				req.packageValue        = response.getString("package_");
				req.sign                = response.getString("sign_");
				// Hands the signed request to the WeChat app; its outcome comes back later through
				// the WXPayEntryActivity flags checked in onResume.
				api.sendReq(req);
				
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}
	}
	
	/**
	 * Mirrors the WeChat handler: failures restore the button, code 21 resends, and success starts
	 * the Alipay flow.
	 */
	private class CreateAliPayResponseHandler extends MyJsonHttpResponseHandler{
		
		private CreateAlipayVipRequest request;
		
		public CreateAliPayResponseHandler(CreateAlipayVipRequest req){
			this.request = req;
		}
		
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			clearCommitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付", false);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if(isPageStop || errorResponse == null)
				return;
			try {
				int errorCode = errorResponse.getInt("code");
				if(errorCode == 21){
					request.failedSessionReSend(application, this);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			clearCommitAnimation(mCommitPayLl, mCommitIv, mCommitTv, "支付", false);
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if(isPageStop)
				return;
			try {
				// Order string returned by the server, passed unchanged to PayTask.pay.
				final String data = response.getString("data");
				tradeCode = response.getString("tradeCode");  // 流水号
				// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and
				// its result string returns to the main thread through mHandler as ALI_PAY_RESULT.
				Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						PayTask alipay = new PayTask(PayVipActivity.this);
						String result = alipay.pay(data);
						Message msg = new Message();
						msg.what = ALI_PAY_RESULT;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @info 支付失败 （需要释放订单）
	 */
	private void payFailureNotify(){
		// Does nothing until a create-order reply has stored a tradeCode.
		if(!TextUtils.isEmpty(tradeCode)){
			CancelOrderPayRequest request = new CancelOrderPayRequest(application, tradeCode);
			CancelOrderPayResponseHandler responseHandler = new CancelOrderPayResponseHandler(request);
			request.setResponseHandler(responseHandler);
			request.sendResquest();
		}
	}
	
	/**
	 * Only a code 21 error is handled, by resending; success and other failures are ignored.
	 */
	private class CancelOrderPayResponseHandler extends MyJsonHttpResponseHandler{
		
		private CancelOrderPayRequest request;
		
		public CancelOrderPayResponseHandler(CancelOrderPayRequest req){
			this.request = req;
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if(errorResponse == null)
				return;
			try {
				int errorCode = errorResponse.getInt("code");
				if(errorCode == 21){
					request.failedSessionReSend(application, this);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads mCouponList at call time, so after a query it reflects the new list without building a
	 * new adapter; a null list yields zero items.
	 */
	class CouponAdpter extends AbstractWheelAdapter {

		@Override
		public int getItemsCount() {
			return mCouponList == null ? 0 : mCouponList.size();
		}

		@SuppressLint("InflateParams")
        @Override
		public View getItem(int index, View convertView, ViewGroup parent){
			// A new row is inflated for every index; an empty title, expiry or money leaves that
			// field with the layout's own text.
			Coupon mContent = mCouponList.get(index);
			ViewHolder viewHolder = new ViewHolder();
			View view = LayoutInflater.from(PayVipActivity.this).inflate(R.layout.item_coupon, null);
			viewHolder.mTitleTv = (TextView) view.findViewById(R.id.item_coupon_name_tv);
			viewHolder.mDescriptionTv = (TextView) view.findViewById(R.id.item_coupon_description_tv);
			viewHolder.mPriceTv = (TextView) view.findViewById(R.id.item_coupon_price_tv);
			if(!TextUtils.isEmpty(mContent.getTitle())){
				viewHolder.mTitleTv.setText(mContent.getTitle());
			}
			if(!TextUtils.isEmpty(mContent.getExpired())){
				// Example: an expiry the DataUtils helper renders as a dotted date shows as "*"
				// plus that date plus the due suffix.
				viewHolder.mDescriptionTv.setText("*"+DataUtils.getShortDateYMDDot(mContent.getExpired())+"到期");
			}
			if(!TextUtils.isEmpty(mContent.getMoney())){
				viewHolder.mPriceTv.setText("￥"+DataUtils.getFormatPrice(mContent.getMoney()));
			}
			return view;
		}
		
		/**
		 * Holds one row's three text views while getItem fills them; it is not attached to the row
		 * view.
		 */
		class ViewHolder{
			TextView mTitleTv;
			TextView mDescriptionTv;
			TextView mPriceTv;
		}
	}
}
