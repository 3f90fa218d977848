/*
 * Lets the user rate an order with one to five stars and optional text, sends the rating to the
 * server, and then offers a WeChat share based on what the server returns. Below the form it hosts
 * an advert page in a WebView, with a JavaScript bridge that hands app values to the page and can
 * start a payment. After a successful submit, the response handler fills the share fields and
 * posts a delayed message to mHandler. mHandler then shows the share dialog or closes the screen,
 * and it also receives the share-icon download results from the worker thread. The onCreate order
 * matters: init sets cityId for the bridge, findViews fills the view fields that addListeners and
 * initView then use.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.http.MyBinaryHttpResponseHandler;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.core.SubmitCommentRequest;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.utils.CommonUtils;
import com.torrotor.mobile.scj.utils.DBUtils;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.DensityUtil;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.view.LightDialog;
import com.torrotor.mobile.scj.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "EvaluateActivity";
	private ImageView mBackIv;
	private ImageView mStarOneIv;
	private ImageView mStarTwoIv;
	private ImageView mStarFourIv;
	private ImageView mStarThreeIv;
	private ImageView mStarFiveIv;
	private EditText mEvaluateContentEdt;
	private LinearLayout mCommitLl;
	private ImageView mCommitIv;
	private TextView mCommitTv;
	private LinearLayout mEvaluateLl;
	private WebView mAdvertWb;
	private TextView mReloadWebViewTv;  //无网络?域名没解析的时候显示该页面
	/**
	 * Local path of the cached share icon, set each time the invite button is pressed.
	 */
	private String path="";
	private List<ImageView> mStars = null;
	/**
	 * Current star count, 0 to 5, where 0 means not yet rated; checkInput refuses to submit while
	 * it is 0.
	 */
	private int mEvaluateScore = 0;
	/**
	 * Taken from the launching intent; when true, initView shows the tips layout.
	 */
	private boolean isFromPush = false;
	private String tradeCode = "";
	// 朋友圈分享相关内容
	private String hbShareUrl = "";
	/**
	 * These share fields start empty and are overwritten from the submit response; showShareDialog
	 * and wechatShare read them afterwards.
	 */
	private String shareContent = "";
	private String shareTitle = "";
	private String shareImg = "";
	private String confirmMsg = "";
	/**
	 * Thumbnail decoded from the share icon at 100 by 100; while it is null, wechatShare falls
	 * back to the bundled share_logo drawable.
	 */
	private Bitmap mShareBitmap = null;
	
	//分享相关
	private LinearLayout mShareContainerLl;
	private RelativeLayout mShareMomentRl;
	private RelativeLayout mShareWeChatRl;
	private LinearLayout mShareCancelLl;
	public static final String APPID = "YOUR_WECHAT_APP_ID";
	/**
	 * The invite button goes ahead only when wxApi.getWXAppSupportAPI() is at least this value.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 553779201;
	/**
	 * Created and registered in onCreate before any share call, because every share path goes
	 * through it.
	 */
	private IWXAPI wxApi;
	
	/**
	 * What codes for mHandler: the submit handler posts SHARE_HB and SHARE_HB_FAILURE, and the
	 * share-icon download posts DOWNLOAD_SUCCESS and DOWNLOAD_FAILURE.
	 */
	private static final int SHARE_HB = 400;
	private static final int SHARE_HB_FAILURE = 410;
	private static final int SHARE_HB_FINISH = 420;
	private static final int DOWNLOAD_SUCCESS = 500;
	private static final int DOWNLOAD_FAILURE = 510;
	
	// From the details page (if there comment information is not empty, you can not submit specific information to the server ,just view)
	private String commentContent = "";
	/**
	 * Score passed in by the caller; any nonzero value makes initView show the screen read-only
	 * instead of as a form.
	 */
	private int score = 0;
	
	/**
	 * Filled from the submit response; when it is non-empty, the dialog adds a button that opens
	 * it in WebActivity.
	 */
	private String detailUrl;
	
	private String cityId;
	
	/**
	 * Set just before the rules page opens, so that onResume shows the share dialog again when the
	 * user returns.
	 */
	private boolean showDialog = false;
	
	/**
	 * Builds a non-cancelable dialog around confirmMsg. Close always finishes the activity, the
	 * rules button appears only with a detailUrl, and the invite button only with a shareTitle.
	 */
	private void showShareDialog() {
        LightDialog.Builder builder = new LightDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(confirmMsg);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        if (!TextUtils.isEmpty(detailUrl)) {
            builder.setNegativeButton("详细规则", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(EvaluateActivity.this, WebActivity.class);
                    intent.putExtra("url", detailUrl);
                    showDialog = true;
                    startActivity(intent);
                }
            });
        }
        if (!TextUtils.isEmpty(shareTitle)) {
            builder.setTipsButton("邀请好友", new DialogInterface.OnClickListener() {
                @SuppressLint("SdCardPath")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Without WeChat, or with a support level below the constant, the user only
                	// gets a toast and the dialog stays open.
                	if (!wxApi.isWXAppInstalled() || wxApi.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
                		showToast("您的手机未安装微信，或微信版本过低，无法完成当前操作");
                	} else {
                		String fileNameString = DataUtils.getUrlFileName(shareImg);
                  		// The file name comes from the image URL, so the same icon is downloaded
                  		// once and read from the app's private files directory on later presses.
                  		path = "/data/data/" + getApplicationContext().getPackageName() +"/files/" + fileNameString;
                  		// The progress indicator is removed by mHandler on DOWNLOAD_SUCCESS or
                  		// DOWNLOAD_FAILURE.
                  		showProgress(true);
                  		final File file = new File(path);
                  		// Cache hit: decode the icon and post success straight away, with no
                  		// network call.
                  		if (file.exists()) {
                  			mShareBitmap = DataUtils.getBitmapFromFile(file, 100, 100);
                  			mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                  		} else {
                  			// 下载分享的图标, 将其保存在/data/data/packageName/files/ 目录下
                  			new Thread(new Runnable() {
								@Override
								public void run() {
									HttpRestClient.getFile(shareImg, new MyBinaryHttpResponseHandler(){
										@Override
										public void onSuccess(int statusCode,Header[] headers, byte[] binaryData) {  
						                    super.onSuccess(statusCode, headers, binaryData);  
	
						                    FileOutputStream fos = null;
						                    try{
						                        // Writes the bytes to the cache file before decoding
						                        // them, so the next press finds the file. Any
						                        // exception posts DOWNLOAD_FAILURE, which shares
						                        // with the default logo.
						                        fos = new FileOutputStream(file);
						                        fos.write(binaryData);
						                      //生成图片  
						                    	mShareBitmap = DataUtils.getBitmapFromFile(file, 100, 100);
						                        mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
						                    }catch (Exception ex){  
						                        ex.printStackTrace();  
						                        mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
						                    }finally{  
						                        // A failed close is ignored, because the outcome has
						                        // already been posted.
						                        if(fos != null){  
						                            try {  
						            					fos.close();  
						            				} catch (IOException e) {  
						            				}
						                        }  
						                    }   
						                }  
						                //失败，调用  
						                @Override  
						                public void onFailure(int statusCode, Header[] headers,byte[] binaryData, Throwable error) {  
						                    super.onFailure(statusCode, headers, binaryData, error);
						                    // A network failure takes the same path as a write
						                    // failure and shares straight to the timeline without
						                    // the icon.
						                    mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
						                } 
									});
								}
                  			}).start();
                        	dialog.dismiss();
                  			
                  		}
                	}
                }
            });
        }

         LightDialog dialog = builder.create();
         // The dialog can't be cancelled, so the user must pick one of its buttons to leave it.
         dialog.setCancelable(false);
         dialog.show();
    }
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	if(msg.what == SHARE_HB) {
        		if (!isPageStop) {
        			// Sets the commit button's final text and disables it, so the same trade can't
        			// be submitted twice, then offers sharing.
        			clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交成功", true);
        	        mCommitLl.setEnabled(false);
        	        showShareDialog();
        		}
        	} else if (msg.what == SHARE_HB_FAILURE) {
        		if (!isPageStop) {
        			// Used when the response has nothing to share: the button gets the same final
        			// state, then the screen closes.
        			clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交成功", true);
        	        mCommitLl.setEnabled(false);
        	        finish();
        		}
        	} else if (msg.what == SHARE_HB_FINISH) {
        		finish();
        	} else if(msg.what ==  DOWNLOAD_SUCCESS){
        		//显示分享的按钮
    			dissProgress();
    			// Reveals the share panel, where the user picks timeline, chat or cancel.
    			mShareContainerLl.setVisibility(View.VISIBLE);
    		}else if(msg.what == DOWNLOAD_FAILURE){
    			// 没有下载到图片
				dissProgress();
    			// Without a downloaded icon, no choice is offered and the share goes straight to
    			// the timeline; mShareBitmap is then usually null, so the bundled logo is used.
    			wechatShare(SendMessageToWX.Req.WXSceneTimeline,hbShareUrl,shareContent,shareTitle);
    		} 
        }
    };
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with WeChat before the layout is built, so wxApi is ready for any later share.
		wxApi = WXAPIFactory.createWXAPI(this, APPID);
        wxApi.registerApp(APPID);
		setContentView(R.layout.activity_evaluate);
		// The extras set the mode: a nonzero commentScore means view-only, and tradeCode
		// identifies what is being rated.
		isFromPush = getIntent().getBooleanExtra("com.torrotor.mobile.scj.from_push", false);
		tradeCode = getIntent().getStringExtra("com.torrotor.mobile.scj.tradeCode");
		commentContent = getIntent().getStringExtra("com.torrotor.mobile.scj.commentContent");
		score = getIntent().getIntExtra("com.torrotor.mobile.scj.commentScore", 0);
		init();
		findViews();
		addListeners();
		initView();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
			return super.dispatchKeyEvent(event);
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && mShareContainerLl.getVisibility() == View.VISIBLE) {
			mShareContainerLl.setVisibility(View.GONE);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	
	/**
	 * Looks up the CITY_ID for the application's current city in the bundled city database. With
	 * several rows, the last one wins; with none, cityId stays null, and the bridge's cityId
	 * parameter returns null.
	 */
	private void init() {
		SQLiteDatabase db = DBUtils.openDatabase(context, "city_v5.db", R.raw.city_v5);
		Cursor cursor = db.rawQuery("SELECT CITY_ID FROM T_B_CITY WHERE CITY = ?", new String[]{application
				.getCity()});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			cityId = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
	}
	
	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_evaluate_back_iv);
		mStarOneIv = (ImageView) findViewById(R.id.act_evaluate_star_one_iv);
		mStarTwoIv = (ImageView) findViewById(R.id.act_evaluate_star_two_iv);
		mStarThreeIv = (ImageView) findViewById(R.id.act_evaluate_star_three_iv);
		mStarFourIv= (ImageView) findViewById(R.id.act_evaluate_star_four_iv);
		mStarFiveIv = (ImageView) findViewById(R.id.act_evaluate_star_five_iv);
		mEvaluateContentEdt = (EditText) findViewById(R.id.act_evaluate_content_edt);
		mCommitLl = (LinearLayout) findViewById(R.id.act_evaluate_commit_ll);
		mCommitIv = (ImageView) findViewById(R.id.act_evaluate_commit_loading_iv);
		mCommitTv = (TextView) findViewById(R.id.act_evaluate_commit_tv);
		mEvaluateLl = (LinearLayout) findViewById(R.id.act_evaluate_tips_ll);
		mShareContainerLl = (LinearLayout) findViewById(R.id.act_evaluate_share_ll);
		mShareMomentRl = (RelativeLayout) findViewById(R.id.share_moment_rl);
		mShareWeChatRl = (RelativeLayout) findViewById(R.id.share_wechat_rl);
		mShareCancelLl = (LinearLayout) findViewById(R.id.share_cancel_ll);
		mReloadWebViewTv = (TextView) findViewById(R.id.act_evaluate_advert_wb_error_tv);
		mAdvertWb = (WebView) findViewById(R.id.act_evaluate_advert_wb);
		
		 // Sizes the advert view to screen width minus 32 dp, at a 59:20 aspect. For example, if
		 // the screen is 1080 px and dip2px gives 96 px, the width is 984 and the height is
		 // 984*20/59 = 333 by integer division.
		 DisplayMetrics dm = new DisplayMetrics();    
		 getWindowManager().getDefaultDisplay().getMetrics(dm);    
		 int screenWidth = dm.widthPixels;   
		 int c = screenWidth;
		 ViewGroup.LayoutParams params = mAdvertWb.getLayoutParams();
		 params.width = c - DensityUtil.dip2px(context, 32.0F);
		 params.height = params.width * 20/59; 
		 mAdvertWb.setLayoutParams(params);
	}
	
	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mStarOneIv.setOnClickListener(this);
		mStarTwoIv.setOnClickListener(this);
		mStarFourIv.setOnClickListener(this);
		mStarThreeIv.setOnClickListener(this);
		mStarFiveIv.setOnClickListener(this);
		mCommitLl.setOnClickListener(this);
		mReloadWebViewTv.setOnClickListener(this);
		mShareMomentRl.setOnClickListener(this);
		mShareWeChatRl.setOnClickListener(this);
		mShareCancelLl.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		// The static flag is cleared before finishing, so a later screen doesn't read the same
		// share response as its own.
		super.onResume();
		//这里判断是否分享成功
		if(WXEntryActivity.isResponseCall){
			WXEntryActivity.isResponseCall = false;
			finish();
		}
        // Returning from the rules page reopens the share dialog that was open before it.
        if (showDialog) {
            showDialog = false;
            showShareDialog();
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 100 reports '0' and result 110 reports '1' to the page's getPayResult; result 200
		// closes the screen. The page calls go through mHandler after 100 ms.
		if (resultCode == 100) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAdvertWb.loadUrl("javascript:getPayResult('0')");
				}
			}, 100);
			
		} else if (resultCode == 110) {
			 mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAdvertWb.loadUrl("javascript:getPayResult('1')");
				}
			}, 100);
			 
		}else if (resultCode == 200){
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	private void initView() {
		initWebView();
		// The advert page loads first; the star setup below doesn't depend on it.
		mAdvertWb.loadUrl("https://portal.example/client/app/v_adv?page=comment-page");
		if (isFromPush) {
			mEvaluateLl.setVisibility(View.VISIBLE);
		} else {
			mEvaluateLl.setVisibility(View.GONE);
		}
		// The list order is the star order: index i is star i+1, which ratingStar relies on to
		// light the first N stars.
		mStars = new ArrayList<ImageView>();
		mStars.add(mStarOneIv);
		mStars.add(mStarTwoIv);
		mStars.add(mStarThreeIv);
		mStars.add(mStarFourIv);
		mStars.add(mStarFiveIv);
		// Resets every star to empty before any incoming score is applied.
		ratingStar(0);
		// View-only mode: shows the given score and hides the commit button. The existing text is
		// shown locked, or the whole text block is hidden when there is none.
		if (score !=0 ) {
			ratingStar(score);
			mCommitLl.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(commentContent)) {
				mEvaluateContentEdt.setText(commentContent);
				mEvaluateContentEdt.setEnabled(false);
			} else {
				
				findViewById(R.id.act_evaluate_content_ll).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each star sets the score to its position. Commit sends only after checkInput passes, and
		// the error text hides itself and reloads the advert page.
		switch (v.getId()) {
		case R.id.act_evaluate_back_iv:
			finish();
			break;
		case R.id.act_evaluate_star_one_iv:
			ratingStar(1);
			break;
		case R.id.act_evaluate_star_two_iv:
			ratingStar(2);
			break;
		case R.id.act_evaluate_star_three_iv:
			ratingStar(3);
			break;
		case R.id.act_evaluate_star_four_iv:
			ratingStar(4);
			break;
		case R.id.act_evaluate_star_five_iv:
			ratingStar(5);
			break;
		case R.id.act_evaluate_commit_ll:
			if (checkInput()) {
				submitCommentTask();
			}
			break;
		case R.id.act_evaluate_advert_wb_error_tv:
			mReloadWebViewTv.setVisibility(View.GONE);
			mAdvertWb.reload();
			mAdvertWb.setVisibility(View.VISIBLE);
			break;
		case R.id.share_moment_rl:
			// 分享到朋友圈
			wechatShare(SendMessageToWX.Req.WXSceneTimeline,hbShareUrl,shareContent,shareTitle);
			mShareContainerLl.setVisibility(View.GONE);
			break;
		case R.id.share_wechat_rl:
			wechatShare(SendMessageToWX.Req.WXSceneSession,hbShareUrl,shareContent,shareTitle);
			mShareContainerLl.setVisibility(View.GONE);
			break;
		case R.id.share_cancel_ll:
			mShareContainerLl.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Check the input is legal
	 * @return
	 */
	private boolean checkInput() {
		// The only rule is a nonzero score; the comment text may be empty.
		boolean flag = true;
		if (mEvaluateScore == 0) {
			flag = false;
			showToast(R.string.please_evaluate);
		} 
		return flag;
	}
	
	/**
	 * Lighting stars
	 * @param score
	 */
	private void ratingStar(int score) {
		// Clears all five stars, then lights the first score of them. For example, ratingStar(3)
		// lights indexes 0 to 2, leaves 3 and 4 empty and sets mEvaluateScore to 3. Scores above 5
		// would run past the list.
		for(int i = 0; i < 5; i ++) {
			mStars.get(i).setBackgroundResource(R.drawable.star_empty_lg);
		}
		for (int j = 0; j < score; j ++) {
			mStars.get(j).setBackgroundResource(R.drawable.star_lg);
		}
		mEvaluateScore = score;
	}
	
	/**
	 * Submit evaluate
	 */
	private void submitCommentTask() {
		// Empty text is sent as an empty string, never as null.
		String content = "";
		if (!TextUtils.isEmpty(mEvaluateContentEdt.getText().toString())) {
			content = mEvaluateContentEdt.getText().toString();
		} 
		// Puts the button into its loading state; only a failure callback or a SHARE_HB* message
		// takes it out again.
		commitAnimation(mCommitLl, mCommitIv, mCommitTv, "提交中");
		SubmitCommentRequest request = new SubmitCommentRequest(application, tradeCode, String.valueOf(mEvaluateScore), content);
		SubmitCommentResponseHandler responseHandler = new SubmitCommentResponseHandler(request);
		// The request and handler refer to each other, so the handler can resend the same request
		// after a session error.
		request.setResponseHandler(responseHandler);
		request.sendResquest();
		
	}
	
	/**
	 * Handles the submit reply: on success it stores the share data and schedules the next step;
	 * on failure it restores the button for a retry.
	 */
	private class SubmitCommentResponseHandler extends MyJsonHttpResponseHandler {
		private SubmitCommentRequest request;
		public SubmitCommentResponseHandler(SubmitCommentRequest req) {
			super();
			this.request = req;
		}
		
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// Once the page has stopped, the reply is dropped, including the share data.
			if (isPageStop) {
				return;
			}
			try {
				
//				分享朋友圈信息
				hbShareUrl = response.getString("hbShareUrl");
				shareContent = response.getString("shareContent");
				shareTitle = response.getString("shareTitle");
				shareImg  = response.getString("shareImg");
				confirmMsg = response.getString("confirmMsg");
				detailUrl = response.getString("detailUrl");
				
				// Lets other screens know the order's state changed, before any share step.
				sendOrderStateChangeBroadcast();
				
				// 没有可分享的内容时直接结束页面, 否则弹出分享对话框
				if (TextUtils.isEmpty(hbShareUrl) && TextUtils.isEmpty(shareContent) && TextUtils.isEmpty(shareContent)) {
					mHandler.sendEmptyMessageDelayed(SHARE_HB_FAILURE, 1500);
				} else {
					mHandler.sendEmptyMessageDelayed(SHARE_HB, 1500);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(R.string.response_json_error_tip);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			// Restores the button with retry text and enables it again, so the user can submit
			// once more.
			clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "重新提交", false);
		}
		

		@Override
		public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if (isPageStop) {
				return;
			}
			if (errorResponse != null) {
				try {
					// Code 21 resends the request through failedSessionReSend with this same
					// handler, so the retry's reply comes back here; the button stays in its
					// loading state.
					if (errorResponse.getInt("code") == 21) {
						request.failedSessionReSend(application,this);
						return;
					}
				} catch (JSONException e) {
					Log.e(TAG, "json string parse error(SubmitReq onFailure)");
				}
				clearCommitAnimation(mCommitLl, mCommitIv, mCommitTv, "重新提交", false);
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}
	
	private void sendOrderStateChangeBroadcast(){
		Intent intentBrocast = new Intent();
		// Announces the order-state change with a fixed action string to any registered receiver.
		intentBrocast.setAction("com.torrotor.orderStateChange");
		context.sendBroadcast(intentBrocast);
	}
	/**
    * 微信分享
    * @param flag(0:分享到微信好友，1：分享到微信朋友圈)
    */
   private void wechatShare(int flag,String shareUrl,String content,String title) {
	   WXWebpageObject webpage = new WXWebpageObject();
	   webpage.webpageUrl = shareUrl;
	   WXMediaMessage msg = new WXMediaMessage(webpage);
	   msg.title = title;
	   msg.description = content;
	   if(mShareBitmap!=null){
		    msg.setThumbImage(mShareBitmap);
	   }else{
		   //如果得不到分享的图片，就采用默认的图片
		   Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.share_logo);
	       msg.setThumbImage(thumb);
	   }
	   SendMessageToWX.Req req = new SendMessageToWX.Req();
	   req.transaction = DataUtils.getTimeStamp();
	   req.message = msg;
	   req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
	   wxApi.sendReq(req);
   }
	/***********************网页相关内容***********************/
	
    @SuppressLint({ "SetJavaScriptEnabled", "InlinedApi", "NewApi" })
	private void initWebView() {
    	// A stored user agent replaces the default only when it is non-empty.
    	String header = PrefUtils.getString(application, "com.torrotor.mobile.scj.user_agent", "");
		if (!TextUtils.isEmpty(header)) {
			mAdvertWb.getSettings().setUserAgentString(header);
		}
		mAdvertWb.getSettings().setJavaScriptEnabled(true);
		mAdvertWb.getSettings().setAllowFileAccess(true);
		mAdvertWb.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		// With a network, the page uses normal caching; offline, cached copies are served first.
		if (CommonUtils.isNetWorkConnected(context)) {
			mAdvertWb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mAdvertWb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mAdvertWb.getSettings().setDatabaseEnabled(true);
		mAdvertWb.getSettings().setAppCachePath(application.getApplicationContext().getDir("cache", 0).getPath());
		mAdvertWb.getSettings().setAppCacheEnabled(true);
		// The value 0xffffff has a zero alpha byte, so the background is fully transparent.
		mAdvertWb.setBackgroundColor(0xffffff);
		// Software rendering is turned on only above API 10, since setLayerType doesn't exist
		// below that.
		if (Build.VERSION.SDK_INT > 10) {
			mAdvertWb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The page reaches WebHandler's annotated methods under the name ScjJsBridge.
		mAdvertWb.addJavascriptInterface(new WebHandler(), "ScjJsBridge");
		// Downloads are handed to the system with ACTION_VIEW instead of being saved by the
		// WebView.
		mAdvertWb.setDownloadListener(new MyWebViewDownLoadListener());
		mAdvertWb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// A console message saying a JavaScript method is missing is reported back to the
				// page as result 1002.
				if (consoleMessage.message().contains("has no method")) {
					setJsResult("1002");//function not exist
				}
				return super.onConsoleMessage(consoleMessage);
			}
		});
		mAdvertWb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error, the page is hidden and the reload text shown; tapping it
				// reloads and shows the page again.
				mAdvertWb.setVisibility(View.INVISIBLE);
				mReloadWebViewTv.setVisibility(View.VISIBLE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links never navigate inside this view: tel links open the dialer, http and https
				// open in WebActivity, and every other scheme is ignored, because all of them
				// return true.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					Intent intentAdvert = new Intent(EvaluateActivity.this, WebActivity.class);
					intentAdvert.putExtra("url", url);
					startActivity(intentAdvert);
				} 
				return true;
			}
		});

	}

	/**
	 * Methods the page calls through the bridge; WebView runs these calls off the main thread.
	 * Each result is returned and is also posted back to the page through mHandler.
	 */
	class WebHandler{
		@JavascriptInterface
		public void showAppToast(final String toast){
			if(!TextUtils.isEmpty(toast)){
				Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
			}
		}
		@JavascriptInterface
		public String getAppParamsWithJson(final String json){
			com.alibaba.fastjson.JSONObject jsonResult = new com.alibaba.fastjson.JSONObject();
			com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(json);
			Set<String> setS = jsonObj.keySet();
			for(String s : setS){
				jsonResult.put(s, getAppParam(s));
			}
			setDatasJson(jsonResult.toString());
			return jsonResult.toString();
		}
		/***
		 * Get native params
		 * @param paramName ====>> sid/authCode/uid/version/devType/lng/lat/selectedCarId/cityId
		 * @return
		 */
		@JavascriptInterface
		public String getAppParam(final String paramName){
			// Unknown names post result 1001 to the page and return an empty string; the value
			// found is always echoed through setData as well.
			String result;
			if(paramName.equals("sid")){
				result = application.getSessionId();
			}else if (paramName.equals("authCode")) {
				result = application.getAuthCode();
			}else if (paramName.equals("uid")){
				if(application.isLogin()){
					result = application.getUser_2().getUid();
				}else{
					result = "";
				}
			}else if (paramName.equals("version")){
				result = application.getAppVerName();
			}else if (paramName.equals("devType")){
				result = "2";
			}else if (paramName.equals("lng")){
				if(application.getCurrentLon()!= null){
					// Always six decimal places with an optional integer part, so 121.5 becomes
					// "121.500000" and 0.5 becomes ".500000".
					DecimalFormat formater = new DecimalFormat("#.000000");
					result = formater.format(application.getCurrentLon());
				}else{
					result = "";
				}
			}else if (paramName.equals("lat")){
				if(application.getCurrentLat()!= null){
					DecimalFormat formater = new DecimalFormat("#.000000");
					result = formater.format(application.getCurrentLat());
				}else{
					result = "";
				}
			}else if (paramName.equals("selectedCarId")){
				if(application.isLogin()){
					// Fallback order: the default car, then the old-version selection, then the
					// first car in the user's list; if all are 0 or missing, "0" is returned, and
					// logged-out users always get "0".
					int getUserDeafultCarId = application.getUserDefaultCarId();
					// old version
					if (getUserDeafultCarId == 0) {
						getUserDeafultCarId = application.getOldVersionUserSelectCarId();
					}
					// new user
					if (getUserDeafultCarId == 0 && application.getUser_2() != null && application.getUser_2().getCars() != null &&
							application.getUser_2().getCars().size() != 0) {
						getUserDeafultCarId = ((UserCar) application.getUser_2().getCars().get(0)).getCarIdInt();
					}
					result = String.valueOf(getUserDeafultCarId);
				}else{
					result = "0";
				}
			}else if (paramName.equals("cityId")){
				result = cityId;
			}else {
				setJsResult("1001");
				result = "";
			}
			setData(result);
			return result;
		}
		
		@JavascriptInterface
		public String callNativePay(String serviceId,String payMode,final String authCode) {
			if(!application.isLogin()){
				Intent intent = new Intent(EvaluateActivity.this, LoginActivity.class);
				intent.putExtra("com.torrotor.mobile.scj.from_vip", true);
				overridePendingTransition(R.anim.rise,R.anim.rise_out);
				startActivity(intent);
			}else if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(payMode) || TextUtils.isEmpty(authCode)) {
				setJsResult("1000");//error param
			}else {
				if(!authCode.equals(application.getAuthCode())){
					setJsResult("1003");//authCode mismatch
				}else {
					if(authCode.equals(application.getAuthCode()) && !TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(payMode)){
						Intent payIntent = new Intent(EvaluateActivity.this,PayVipActivity.class);
						payIntent.putExtra("serviceId", serviceId);
						payIntent.putExtra("payMode", payMode);
						startActivityForResult(payIntent, 400);
					}
					
				}
			}
			return "";
		}
	}

	/**
	 * These three helpers all run on the main thread after 100 ms, putting the result inside
	 * single quotes of a javascript: URL for the named page function.
	 */
	private void setDatasJson(final String result) {
		 mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdvertWb.loadUrl("javascript:setDatasJson('" + result + "')");
			}
		}, 100);
	}
	
	private void setData(final String result) {
		 mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdvertWb.loadUrl("javascript:setData('" + result + "')");
			}
		}, 100);
		
	}
	
	private void setJsResult(final String result) {
		 mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdvertWb.loadUrl("javascript:getNativeResult('" + result + "')");
			}
		}, 100);
	}

	
	/**
	 * Sends every download the page starts to whichever app handles its URL.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
