/*
 * Shows one order's details. The trade code arrives as an intent extra, excuteTask requests the
 * order, and GetOrderDetailResponseHandler parses the JSON into activity fields and an
 * OrderDetail, then posts GET_ORDER_SUCCESS to mHandler, which fills the views. The order's
 * integer status picks one of three layouts on top of the basic info, and only status 5 loads shop
 * data into sp. The broadcast receiver and onResume share the needRefresh flag, so a reload asked
 * for while the page is stopped waits until it resumes. Taps on the sections open cancel, web,
 * shop, evaluation or shop-list screens, passing the loaded values as extras.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.core.GetOrderDetailRequest;
import com.torrotor.mobile.scj.model.Shop;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: OrderDetailActivity
 * @Description: 订单详情
 * 
 */
public class OrderDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private static final int CANCEL_SUCCESS = 400;
	private static final int CANCEL_FAILURE = 410;
	/**
	 * Message code that makes mHandler draw the page; onSuccess sends it only after every JSON
	 * field has been read without an exception.
	 */
	private static final int GET_ORDER_SUCCESS = 600;
	// 服务详情相关
	private ImageView mBackIv, mServicePhotoIv;
	/**
	 * The five views showShopScoreStar draws the shop's half-step rating into; the user's own
	 * rating stars are not cached here but looked up by id in showUserEvaluateStar.
	 */
	private ImageView mServiceShopStar1Iv, mServiceShopStar2Iv,
			mServiceShopStar3Iv, mServiceShopStar4Iv, mServiceShopStar5Iv,
			mServiceShopPhotoIv;
	private TextView mServiceNameTv, mServiceDescriptionTv, mServicePriceTv,
			mServiceCodeTv, mOrderNumberTv, mServiceOrderTimeTv,
			mPayMoneyTv, mPayWayTv, mServiceShopNameTv, mServiceShopAddressTv,
			mServiceShopScroeTv, mCancelStateTv, mSuishituiTv, mSellCountTv,
			mServiceTimeTv, mGoEvaluateTv;
	private LinearLayout mServiceContainerLl, mServiceCodeContainerLl,
			mServiceDetailLl, mSupportShopLl, mServiceShopContainerLl,
			mServiceEvaluateContainerLl, mGoEvaluateLl, mShopContainerLl;

	/**
	 * Declared and cast as a TextView; tapping it opens CancelOrderActivity, and it is hidden when
	 * cancelEnable is 2 or the status is 3 or 5.
	 */
	private TextView mDusbinIv;
	/**
	 * Registered in init and unregistered in onDestroy, so it is tied to this activity's whole
	 * life.
	 */
	private OrderStateChangeBroadcastReciver orderReciver;

	/**
	 * Replaced in getExtraData by the intent extra; getStringExtra yields null when the extra is
	 * absent, so the empty default does not survive that case.
	 */
	private String tradeCode = "";
	/**
	 * Copied from the top level of each response and overwritten on every successful reload; url
	 * is a prefix joined in front of image names, and score and commentContent are forwarded to
	 * EvaluateActivity.
	 */
	private String serviceCode = "";
	private int score = 0;
	private String commentContent;
	/**
	 * Null until the first response is parsed; a new instance replaces it on each reload.
	 */
	private OrderDetail orderDetail;
	/**
	 * Assigned only when a response has status 5, so it stays null until then and otherwise keeps
	 * the previous value, which is why the shop click checks for null.
	 */
	private Shop sp;
	private String url = "";
	private String serviceUrl = "";
	private ImageFetcher mImageFetcher;

	/**
	 * Set when a response or broadcast arrives while isPageStop is true; onResume consumes it and
	 * issues one new request.
	 */
	private boolean needRefresh = false;

	/**
	 * Built on the thread that creates the activity, so handleMessage runs there and all view
	 * updates from a response go through it.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case GET_ORDER_SUCCESS:
				// The container becomes visible only here, so a failed response leaves the page
				// hidden; a discarded one is asked for again on resume.
				mServiceContainerLl.setVisibility(View.VISIBLE);
				showBasicOrderInfo();
				// Basic info is drawn first so the status methods can override its choices, e.g.
				// showCancelOrder and showUseAfter hide mDusbinIv even when cancelEnable left it
				// visible. Any status other than 3, 4 or 5 shows only the basic info.
				if (orderDetail.status == 3) {
					showCancelOrder();
				} else if (orderDetail.status == 4) {
					showNotUse();
				} else if (orderDetail.status == 5) {
					showUseAfter();
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}

	@SuppressLint("NewApi") 
	private void showBasicOrderInfo() {
		// With url "U" and picture "p", the image is loaded from "Up?imageView/2/w/240" and
		// "p_circle" is passed as the second argument; nothing is loaded if either part is empty.
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(orderDetail.picture)) {

			mImageFetcher.loadImage(
					new StringBuilder(url).append(orderDetail.picture)
							.append("?imageView/2/w/240").toString(),
					new StringBuilder(orderDetail.picture).append("_circle")
							.toString(), mServicePhotoIv);
		}

		mServiceNameTv.setText(orderDetail.title);
		mServiceDescriptionTv.setText(orderDetail.content);
		// Prices arrive as strings and are formatted by DataUtils before the currency sign is
		// prefixed.
		mServicePriceTv.setText("￥"
				+ DataUtils.getFormatPrice(orderDetail.discountPrice));
		// INVISIBLE keeps the label's space in the row, while GONE removes the cancel entry from
		// the layout entirely.
		if (orderDetail.cancelEnable == 2) {
			mSuishituiTv.setVisibility(View.INVISIBLE);
			mDusbinIv.setVisibility(View.GONE);
		} else {
			mSuishituiTv.setVisibility(View.VISIBLE);
			mDusbinIv.setVisibility(View.VISIBLE);
		}
		// A count of zero or less leaves the text the layout or an earlier load set.
		if (orderDetail.purcharseCount > 0) {
			mSellCountTv.setText("已售" + orderDetail.purcharseCount);

		}
		mOrderNumberTv
				.setText(DataUtils.getFormatOrderNumber(orderDetail.tradeCode));
		mPayMoneyTv.setText("￥"
				+ DataUtils.getFormatPrice(orderDetail.payMoney));
		// Maps the integer source to a label; unknown codes get the default label from getpayWay.
		mPayWayTv.setText(getpayWay(orderDetail.source));
		mServiceOrderTimeTv.setText(orderDetail.created);
		// An empty serviceTime leaves the view's previous text in place.
		if (!TextUtils.isEmpty(orderDetail.serviceTime)) {
			mServiceTimeTv.setText(orderDetail.serviceTime);
		}
	}

	/**
	 * Shows the service code greyed and struck through, or hides its row when the code is empty,
	 * then hides the evaluate, shop and cancel-entry sections and reveals the cancelled label.
	 */
	private void showCancelOrder() {

		if (TextUtils.isEmpty(serviceCode)) {
			mServiceCodeContainerLl.setVisibility(View.GONE);
		} else {
			mServiceCodeTv.setTextColor(getResources().getColor(
					R.color.scj_grey));
			mServiceCodeTv.setText(DataUtils
					.getFormatOrderNumber(serviceCode));
			// setFlags replaces every paint flag with the strike-through flag alone rather than
			// adding to the existing ones.
			mServiceCodeTv.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			mServiceCodeContainerLl.setVisibility(View.VISIBLE);
		}

		mGoEvaluateLl.setVisibility(View.GONE);
		mServiceShopContainerLl.setVisibility(View.GONE);
		mCancelStateTv.setVisibility(View.VISIBLE);
		mDusbinIv.setVisibility(View.GONE);
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	private void showUseAfter() {
		mDusbinIv.setVisibility(View.GONE);
		mGoEvaluateLl.setVisibility(View.VISIBLE);
		mServiceShopContainerLl.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(serviceCode)) {
			mServiceCodeContainerLl.setVisibility(View.GONE);
		} else {
			mServiceCodeTv.setTextColor(getResources().getColor(
					R.color.scj_grey));
			mServiceCodeTv.setText(DataUtils
					.getFormatOrderNumber(serviceCode));
			mServiceCodeTv.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			mServiceCodeContainerLl.setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(sp.getCover())) {

			mImageFetcher.loadImage(
					new StringBuilder(url).append(sp.getCover())
							.append("?imageView/2/w/240").toString(),
					new StringBuilder(sp.getCover()).append("_circle")
							.toString(), mServiceShopPhotoIv);
		}

		mServiceShopNameTv.setText(sp.getSpNm());
		mServiceShopAddressTv.setText(sp.getSpAddr());
		// The shop score is a string; it is drawn as stars and also shown verbatim, so "3.7" shows
		// three and a half stars beside the text "3.7".
		showShopScoreStar(sp.getScore());
		mServiceShopScroeTv.setText(sp.getScore());

		// A score of zero means nothing is shown for the user's rating and the evaluate label
		// keeps its layout text.
		if (score > 0) {
			showUserEvaluateStar(score);
			mGoEvaluateTv.setText("查看评价");
		}
	}

	/**
	 * Shows the service code in its normal style, unlike the cancelled and used layouts, and hides
	 * the evaluate and shop sections.
	 */
	private void showNotUse() {
		mGoEvaluateLl.setVisibility(View.GONE);

		if (TextUtils.isEmpty(serviceCode)) {
			mServiceCodeContainerLl.setVisibility(View.GONE);
		} else {
			mServiceCodeTv.setText(DataUtils
					.getFormatOrderNumber(serviceCode));
			mServiceCodeContainerLl.setVisibility(View.VISIBLE);
		}

		mServiceShopContainerLl.setVisibility(View.GONE);
	}

	/**
	 * Runs before setContentView's views are looked up, so it must not touch any view fields.
	 */
	private void init() {
		needRefresh = false;
		// Requests images at 120 density-independent pixels, e.g. 240 pixels square when
		// appDensity is 2.0.
		mImageFetcher = new ImageFetcher(this,
				(int) (120 * SCJApplication.appDensity),
				(int) (120 * SCJApplication.appDensity));
		// 监听
		IntentFilter intentUserInfoFilter = new IntentFilter();
		// Any broadcast with this action, from anywhere in the app, triggers a reload through
		// OrderStateChangeBroadcastReciver.
		intentUserInfoFilter
				.addAction("com.torrotor.orderStateChange");
		orderReciver = new OrderStateChangeBroadcastReciver();
		OrderDetailActivity.this.registerReceiver(orderReciver,
				intentUserInfoFilter);
	}

	private void getExtraData() {
		tradeCode = getIntent().getStringExtra("com.torrotor.mobile.scj.tradeCode");
	}

	/**
	 * Each cast must match the widget type in activity_order_detail, otherwise a
	 * ClassCastException is thrown during onCreate.
	 */
	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_order_detail_back_iv);
		mDusbinIv = (TextView) findViewById(R.id.act_order_detail_dusbin_tv);
		mServicePhotoIv = (ImageView) findViewById(R.id.act_order_detail_service_photo_iv);
		mServiceNameTv = (TextView) findViewById(R.id.act_order_detail_service_name_tv);
		mServiceDescriptionTv = (TextView) findViewById(R.id.act_order_detail_service_description_tv);
		mServicePriceTv = (TextView) findViewById(R.id.act_order_detail_service_price_tv);
		mServiceCodeTv = (TextView) findViewById(R.id.act_order_detail_service_code_tv);
		mServiceShopPhotoIv = (ImageView) findViewById(R.id.act_order_detail_service_shop_photo_iv);
		mServiceShopNameTv = (TextView) findViewById(R.id.act_order_detail_service_shop_name_tv);
		mServiceShopAddressTv = (TextView) findViewById(R.id.act_order_detail_service_shop_address_tv);
		mServiceShopStar1Iv = (ImageView) findViewById(R.id.act_order_detail_evaluate_star1_iv);
		mServiceShopStar2Iv = (ImageView) findViewById(R.id.act_order_detail_evaluate_star2_iv);
		mServiceShopStar3Iv = (ImageView) findViewById(R.id.act_order_detail_evaluate_star3_iv);
		mServiceShopStar4Iv = (ImageView) findViewById(R.id.act_order_detail_evaluate_star4_iv);
		mServiceShopStar5Iv = (ImageView) findViewById(R.id.act_order_detail_evaluate_star5_iv);
		mServiceShopScroeTv = (TextView) findViewById(R.id.act_order_detail_evaluate_tv);
		mOrderNumberTv = (TextView) findViewById(R.id.act_order_detail_service_info_order_code_tv);
		mServiceOrderTimeTv = (TextView) findViewById(R.id.act_order_detail_service_info_order_time_tv);
		mPayMoneyTv = (TextView) findViewById(R.id.act_order_detail_service_info_money_tv);
		mPayWayTv = (TextView) findViewById(R.id.act_order_detail_service_info_pay_way_tv);
		mServiceContainerLl = (LinearLayout) findViewById(R.id.act_order_detail_container_ll);
		mServiceCodeContainerLl = (LinearLayout) findViewById(R.id.act_order_detail_service_code_container_ll);
		mServiceDetailLl = (LinearLayout) findViewById(R.id.act_order_detail_service_info_ll);
		mSupportShopLl = (LinearLayout) findViewById(R.id.act_order_detail_support_shop_ll);
		mServiceShopContainerLl = (LinearLayout) findViewById(R.id.act_order_detail_service_shop_container_ll);
		mServiceEvaluateContainerLl = (LinearLayout) findViewById(R.id.act_order_detail_service_shop_evaluate_ll);
		mGoEvaluateLl = (LinearLayout) findViewById(R.id.act_order_detail_go_evaluate_ll);
		mCancelStateTv = (TextView) findViewById(R.id.act_order_detail_service_cancel_state_tv);
		mSuishituiTv = (TextView) findViewById(R.id.act_order_detail_service_sst_tv);
		mSellCountTv = (TextView) findViewById(R.id.act_order_detail_sell_count_tv);
		mServiceTimeTv = (TextView) findViewById(R.id.act_order_detail_service_info_order_service_time_tv);
		mShopContainerLl = (LinearLayout) findViewById(R.id.act_order_detail_service_shop_ll);
		mGoEvaluateTv = (TextView) findViewById(R.id.act_order_detail_user_evaluate_tv);

	}

	/**
	 * All listeners go to onClick, which dispatches on the view id.
	 */
	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mDusbinIv.setOnClickListener(this);
		mServiceEvaluateContainerLl.setOnClickListener(this);
		mServiceShopContainerLl.setOnClickListener(this);
		mServiceDetailLl.setOnClickListener(this);
		mSupportShopLl.setOnClickListener(this);
		mGoEvaluateLl.setOnClickListener(this);
		mShopContainerLl.setOnClickListener(this);
	}

	private void initViews() {
	}

	/**
	 * Called from onCreate, onResume and the broadcast receiver; each call sends a separate
	 * request with its own handler, and each successful response overwrites the shared fields.
	 */
	private void excuteTask() {
		GetOrderDetailRequest request = new GetOrderDetailRequest(
				new GetOrderDetailResponseHandler(), tradeCode);
		request.sendResquest();
	}

	/**
	 * Parses the response and hands drawing off to mHandler; the progress shown in onStart is
	 * dismissed in onFinish.
	 */
	private class GetOrderDetailResponseHandler extends
			MyJsonHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();
			showProgress(getString(R.string.loading), true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// When isPageStop is set the response is discarded, nothing on screen changes and
			// onResume asks for it again.
			if (!isPageStop) {
				try {

					// getString and getInt throw JSONException for a missing key, which jumps to
					// the catch block, so mHandler is not messaged and the page is not redrawn.
					serviceCode = response.getString("serviceCode");
					score = response.getInt("score");
					commentContent = response.getString("commentContent");
					url = response.getString("url");
					serviceUrl = response.getString("serviceUrl");

					orderDetail = new OrderDetail();
					JSONObject orderObj = response.getJSONObject("order");
					orderDetail.tradeCode = orderObj.getString("tradeCode");
					orderDetail.payMoney = orderObj.getString("payMoney");
					orderDetail.spId = orderObj.getString("spId");
					orderDetail.status = orderObj.getInt("status");
					orderDetail.created = orderObj.getString("created");
					orderDetail.source = orderObj.getInt("source");
					orderDetail.serviceTime = orderObj
							.getString("serviceTime");
					orderDetail.orderType = orderObj.getInt("orderType");
					orderDetail.serviceId = orderObj.getString("serviceId");
					orderDetail.picture = orderObj.getString("picture");
					orderDetail.discountPrice = orderObj
							.getString("discountPrice");
					orderDetail.title = orderObj.getString("title");
					orderDetail.cancelEnable = orderObj.getInt("cancelEnable");
					orderDetail.purcharseCount = orderObj
							.getInt("purcharseCount");
					orderDetail.content = orderObj.getString("content");

					// Only status 5 reads the "sp" object, so for other statuses a missing "sp"
					// key is not an error.
					if (orderDetail.status == 5) {
						JSONObject spObj = response.getJSONObject("sp");
						sp = new Shop(spObj.getString("spId"),
								spObj.getString("spNm"),
								spObj.getString("spAddr"),
								spObj.getString("cover"),
								spObj.getString("phone"),
								spObj.getString("score"),
								spObj.getInt("commentCnt"),
								spObj.getString("lng"),
								spObj.getString("lat"), "0", "");
					}

					// Drawing is deferred to mHandler rather than done here, so the views are
					// updated on the thread that owns them.
					mHandler.sendEmptyMessage(GET_ORDER_SUCCESS);

				} catch (JSONException e) {
					e.printStackTrace();
					// The user sees a toast; the container keeps the visibility it had before,
					// hidden on the first load.
					showToast(R.string.response_json_error_tip);
				}
			} else {
				// The request is repeated in onResume, so the data is fetched again rather than
				// applied late.
				needRefresh = true;
			}

		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Pairs with showProgress in onStart so the loading indicator is removed whether or
			// not parsing succeeded.
			dissProgress();
		}

	}

	/**
	 * Plain holder for the "order" object; prices and the payment amount stay strings, and status,
	 * source, cancelEnable and purcharseCount are read as ints to drive layout choices.
	 */
	private class OrderDetail {
		private String tradeCode;
		private String payMoney;
		private String spId;
		private String created;
		private String serviceTime;
		private String serviceId;
		private String picture;
		private String discountPrice;
		private String title;
		private int status;
		private int source;
		private int orderType;
		private int cancelEnable;
		private int purcharseCount;
		private String content;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the request so a reload only repeats if another stopped-page
		// event sets it again.
		if (needRefresh) {
			needRefresh = false;
			excuteTask();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering pairs with registerReceiver in init.
		if (orderReciver != null) {
			OrderDetailActivity.this.unregisterReceiver(orderReciver);
		}
	}

	@Override
	public void onClick(View v) {

		// Ids without a case fall to default and do nothing.
		switch (v.getId()) {
		case R.id.act_order_detail_back_iv:
			finish();
			break;
		case R.id.act_order_detail_dusbin_tv:
			// 进入取消订单页面
			Intent intentCancelOrder = new Intent(OrderDetailActivity.this,
					CancelOrderActivity.class);
			// The cancel screen gets the same trade code this page loaded.
			intentCancelOrder.putExtra("com.torrotor.mobile.scj.tradeCode", tradeCode);
			startActivity(intentCancelOrder);
			break;
		case R.id.act_order_detail_service_info_ll:
			// An empty serviceUrl means the tap does nothing.
			if (!TextUtils.isEmpty(serviceUrl)) {
				Intent intent = new Intent(OrderDetailActivity.this,
						WebActivity.class);
				intent.putExtra("url", serviceUrl);
				startActivity(intent);
			}
			break;
		case R.id.act_order_detail_service_shop_ll:
			// sp is set only for status 5, so for other orders this tap does nothing.
			if (sp != null && !TextUtils.isEmpty(sp.getSpId())) {
				Intent intent = new Intent(OrderDetailActivity.this,
						ShopDetailActivity.class);
				Bundle bundle = new Bundle();
				// The shop travels as a Parcelable together with url, the prefix for its photo.
				bundle.putParcelable("com.torrotor.mobile.scj.parcel_shop", sp);
				intent.putExtras(bundle);
				intent.putExtra("com.torrotor.mobile.scj.photo_url", url);
				startActivity(intent);
			}
			break;
		case R.id.act_order_detail_go_evaluate_ll:
			if(!TextUtils.isEmpty(tradeCode)){
				Intent intent = new Intent(OrderDetailActivity.this,
						EvaluateActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.tradeCode", tradeCode);
				// The current score and comment are passed so the evaluate screen can show an
				// existing rating; a score of 0 is sent when none was given.
				intent.putExtra("com.torrotor.mobile.scj.commentScore", score);
				intent.putExtra("com.torrotor.mobile.scj.commentContent", commentContent);
				startActivity(intent);
			}
			
			break;
		case R.id.act_order_detail_support_shop_ll:
			// Reads orderDetail directly, which is set once the first response has been parsed.
			if(!TextUtils.isEmpty(orderDetail.serviceId)){
				Intent intent = new Intent(OrderDetailActivity.this,
						ShopListActivity.class);
				intent.putExtra("serviceId", orderDetail.serviceId);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * @Title: getpayWay @Description: 获取付款方式 @param @param
	 * source @return String 返回类型
	 */
	private String getpayWay(int source) {

		// Returned unchanged for any source outside 1 to 5, e.g. source 0 or 6.
		String payWay = "已支付";

		switch (source) {
		case 1:
			// 1 支付宝支付， 2：微信支付，3：支付宝网页支付，4：到店支付，5：乐卡支付
			payWay = "支付宝支付";
			break;
		case 2:
			payWay = "微信支付";
			break;
		case 3:
			payWay = "支付宝网页支付";
			break;
		case 4:
			payWay = "到店支付";
			break;
		case 5:
			payWay = "乐卡支付";
			break;
		default:
			break;
		}
		return payWay;
	}

	/**
	 * 
	 * @Title: showShopScoreStar @Description: 展示评分 @param @param
	 * score 设定文件 @return void 返回类型
	 */
	@SuppressWarnings("deprecation")
	private void showShopScoreStar(String score) {
		// Double.parseDouble throws NumberFormatException for a non-numeric score.
		double tempScore = Double.parseDouble(score);
		// Doubling and truncating gives half-star steps: "3.7" becomes 7.4 and then 7, so three
		// full stars, a half fourth and an empty fifth.
		int star = (int) (2 * tempScore);

		// Values above 5 or at or below -0.5 give a star count outside 0 to 10 and reach default,
		// which leaves all five backgrounds unchanged.
		switch (star) {
		case 0:
			// 0
			mServiceShopStar1Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar2Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar3Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar4Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar5Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 1:
			// 0.5
			mServiceShopStar1Iv.setBackgroundResource(R.drawable.star_half_md);
			mServiceShopStar2Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar3Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar4Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar5Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 2:
			// 1
			mServiceShopStar1Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar2Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar3Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar4Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar5Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 3:
			// 1.5
			mServiceShopStar1Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar2Iv.setBackgroundResource(R.drawable.star_half_md);
			mServiceShopStar3Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar4Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar5Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 4:
			// 2
			mServiceShopStar1Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar2Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar3Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar4Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar5Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 5:
			// 2.5
			mServiceShopStar1Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar2Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar3Iv.setBackgroundResource(R.drawable.star_half_md);
			mServiceShopStar4Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar5Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 6:
			// 3
			mServiceShopStar1Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar2Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar3Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar4Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			mServiceShopStar5Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 7:
			// 3.5
			mServiceShopStar1Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar2Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar3Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar4Iv.setBackgroundResource(R.drawable.star_half_md);
			mServiceShopStar5Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 8:
			// 4
			mServiceShopStar1Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar2Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar3Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar4Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar5Iv
					.setBackgroundResource(R.drawable.star_empty_md);
			break;
		case 9:
			// 4.5
			mServiceShopStar1Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar2Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar3Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar4Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar5Iv.setBackgroundResource(R.drawable.star_half_md);
			break;
		case 10:
			// 5
			mServiceShopStar1Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar2Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar3Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar4Iv.setBackgroundResource(R.drawable.star_md);
			mServiceShopStar5Iv.setBackgroundResource(R.drawable.star_md);
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * @Title: showUserEvaluateStar @Description: 展示用户评分 @param @param
	 * score 设定文件 @return void 返回类型
	 */
	@SuppressWarnings("deprecation")
	private void showUserEvaluateStar(int score) {

		// Only the first score stars are filled; the others keep whatever background they have,
		// and a score outside 1 to 5 changes nothing.
		switch (score) {
		case 1:
			findViewById(R.id.act_order_detail_user_evaluate_star1_iv)
					.setBackgroundResource(R.drawable.star_lg);

			break;
		case 2:
			findViewById(R.id.act_order_detail_user_evaluate_star1_iv)
					.setBackgroundResource(R.drawable.star_lg);
			findViewById(R.id.act_order_detail_user_evaluate_star2_iv)
					.setBackgroundResource(R.drawable.star_lg);
			break;
		case 3:
			findViewById(R.id.act_order_detail_user_evaluate_star1_iv)
					.setBackgroundResource(R.drawable.star_lg);
			findViewById(R.id.act_order_detail_user_evaluate_star2_iv)
					.setBackgroundResource(R.drawable.star_lg);
			findViewById(R.id.act_order_detail_user_evaluate_star3_iv)
					.setBackgroundResource(R.drawable.star_lg);
			break;
		case 4:
			findViewById(R.id.act_order_detail_user_evaluate_star1_iv)
					.setBackgroundResource(R.drawable.star_lg);
			findViewById(R.id.act_order_detail_user_evaluate_star2_iv)
					.setBackgroundResource(R.drawable.star_lg);
			findViewById(R.id.act_order_detail_user_evaluate_star3_iv)
					.setBackgroundResource(R.drawable.star_lg);
			findViewById(R.id.act_order_detail_user_evaluate_star4_iv)
					.setBackgroundResource(R.drawable.star_lg);
			break;
		case 5:
			findViewById(R.id.act_order_detail_user_evaluate_star1_iv)
					.setBackgroundResource(R.drawable.star_lg);
			findViewById(R.id.act_order_detail_user_evaluate_star2_iv)
					.setBackgroundResource(R.drawable.star_lg);
			findViewById(R.id.act_order_detail_user_evaluate_star3_iv)
					.setBackgroundResource(R.drawable.star_lg);
			findViewById(R.id.act_order_detail_user_evaluate_star4_iv)
					.setBackgroundResource(R.drawable.star_lg);
			findViewById(R.id.act_order_detail_user_evaluate_star5_iv)
					.setBackgroundResource(R.drawable.star_lg);
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * @ClassName: OrderStateChangeBroadcastReciver
	 * @Description:监听订单状态改变
	 * 
	 */
	private class OrderStateChangeBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While the page is stopped the reload is deferred to onResume via needRefresh;
			// otherwise the order is requested again at once.
			if (isPageStop) {
				needRefresh = true;
			} else {
				excuteTask();
			}
		}
	}

}
