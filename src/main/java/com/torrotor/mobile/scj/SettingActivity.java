/*
 * Settings screen that routes taps to the about, share and feedback screens, shows a feedback
 * badge when the opener passes has_feedback, and reports and clears the cache directory. Measuring
 * and clearing each run on a background thread that walks the cache directory one level deep. Each
 * thread then posts to mHandler, which writes the cache label on the main thread. The size total
 * builds up in the cache field, which calcuCache resets before the walk starts.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotor.mobile.scj.utils.DataUtils;

import java.io.File;

public class SettingActivity extends BaseActivity implements View.OnClickListener{
	public static final int QUIT_REQ_CODE = 800;
	private static final int MESSAGE_CACHE = 600;
	private static final int MESSAGE_CLEAR = 400;
	private ImageView mBackIv;
	private LinearLayout mAboutUsLl;
	private LinearLayout mClearCacheLl;
	private LinearLayout mTellFriendsLl;
	private LinearLayout mFeedBackLl;
	/**
	 * Byte total written by the calcuCache worker and read by mHandler once MESSAGE_CACHE arrives.
	 */
	private long cache;
	private boolean mHasFeedback = false;//是否有新反馈消息
	private ImageView mFeedbackRedCircleIv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}

	private void init() {
	}

	private void getExtraData() {
		mHasFeedback = getIntent().getBooleanExtra("com.torrotor.mobile.scj.has_feedback", false);
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_setting_back_iv);
		mAboutUsLl = (LinearLayout) findViewById(R.id.act_setting_about_us_ll);
		mClearCacheLl = (LinearLayout) findViewById(R.id.act_setting_clear_cache_ll);
		mTellFriendsLl = (LinearLayout) findViewById(R.id.act_setting_tell_friends_ll);
		mFeedBackLl = (LinearLayout) findViewById(R.id.act_setting_feedback_ll);
		mFeedbackRedCircleIv = (ImageView) findViewById(R.id.act_setting_feedback_red_circle_iv);

	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mAboutUsLl.setOnClickListener(this);
		mClearCacheLl.setOnClickListener(this);
		mTellFriendsLl.setOnClickListener(this);
		mFeedBackLl.setOnClickListener(this);
		
	}

	private void initViews() {
		// Starts the background size scan; the label is filled in when MESSAGE_CACHE is handled.
		calcuCache();
		if(mHasFeedback){
			mFeedbackRedCircleIv.setVisibility(View.VISIBLE);
		}else{
			mFeedbackRedCircleIv.setVisibility(View.INVISIBLE);
		}
	}

	private void excuteTask() {
		
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == MESSAGE_CLEAR){
				// Skips the label reset and toast once the page has stopped, because the clearing
				// thread can finish after that.
				if (isPageStop) {
					return;
				}
				((TextView) findViewById(R.id.act_setting_clear_cache_tv)).setText("");
				showToast(R.string.clear_cache_suc);
			}else if(msg.what == MESSAGE_CACHE){
				((TextView) findViewById(R.id.act_setting_clear_cache_tv)).setText(DataUtils.getFileSize(cache));
			}
		};
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.act_setting_back_iv:
			finish();
			break;
		case R.id.act_setting_clear_cache_ll:
			// Clearing starts only from the confirm button; the other button just dismisses the
			// dialog.
			showConfirm(R.string.hint, R.string.clear_cache_confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					clearCache();
				}
			}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case R.id.act_setting_tell_friends_ll:
			startActivity(new Intent(this, ShareActivity.class));
			overridePendingTransition(R.anim.rise, R.anim.rise_out);
			break;
		case R.id.act_setting_feedback_ll:
			// Opening feedback hides the badge right away.
			mFeedbackRedCircleIv.setVisibility(View.INVISIBLE);
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		case R.id.act_setting_about_us_ll:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		default:
			break;
		}
		
		
	}

	private void clearCache() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Deletes top-level files and the direct children of each subdirectory; the
				// subdirectories themselves are kept.
				File temps = new File(DataUtils.getCacheDirectory(context));
				if (temps != null && temps.exists()) {
					if(temps.listFiles()!=null){
						for (File f : temps.listFiles()) {
							if (f.isDirectory()) {
								for (File tmp : f.listFiles())
									tmp.delete();
							} else {
								f.delete();
							}
						}
					}
				}
				// Posted whether or not anything was deleted, so the label and toast always follow
				// a clear.
				mHandler.sendEmptyMessage(MESSAGE_CLEAR);
			}
		}).start();
		
	}
	
	private void calcuCache(){
		// Reset before the thread starts, so repeated calls do not add to an old total.
		cache = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				File temps = new File(DataUtils.getCacheDirectory(application));
				if (temps != null && temps.exists()) {
					if(temps.listFiles()!=null){
						// Adds the top-level file sizes plus the direct children of each
						// subdirectory; for example, a 1 KB file and a folder holding 2 KB and 3
						// KB files give 6144 bytes.
						for (File f : temps.listFiles()) {
							if (f.isDirectory()) {
								for (File tmp : f.listFiles())
									cache+=tmp.length();
							} else {
								cache += f.length();
							}
						}
					}
				}
				mHandler.sendEmptyMessage(MESSAGE_CACHE);
			}
		}).start();
	}
}
