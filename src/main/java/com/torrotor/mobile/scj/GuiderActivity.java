/*
 * Shows a three-page swipeable introduction in a ViewPager whose last page carries a button that
 * ends it. The pages are inflated once in initViews, and GuiderAdapter adds and removes those same
 * cached views. Pressing the button only closes the screen when it was opened with the about-us
 * extra. Otherwise it stores a preference flag keyed by the app version name and moves on to
 * MainActivity. If an auth code is stored and the user is not logged in, it first sends an
 * auto-login request and navigates from that request's onFinish.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.AutoLoginRequest;
import com.torrotor.mobile.scj.utils.PrefUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 功能描述: 应用启动指引页面,引导用户第一次安装并启动应用时使用
 * 
 */
public class GuiderActivity extends BaseActivity {
	/**
	 * Indexed by page position in initViews, and only pages before the last one read from it.
	 */
	private static final int[] GUIDER_RES = new int[] { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3 };
	/**
	 * The array length fixes the page count that getCount reports.
	 */
	private View[] mGuiderViews = new View[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guider);
		initViews();
	}

	@SuppressLint("InflateParams")
	private void initViews() {

		for (int i = 0; i < mGuiderViews.length; i++) {
			// With length 3, pages 0 and 1 take this branch: the button is hidden and the
			// background is set. Page 2 gets the click listener instead.
			if (i < mGuiderViews.length - 1) {
				// The view is inflated with no parent because the adapter attaches it to the pager
				// later in instantiateItem.
				mGuiderViews[i] = LayoutInflater.from(context).inflate(R.layout.vp_page_exp, null);
				mGuiderViews[i].findViewById(R.id.vp_exp_btn).setVisibility(View.GONE);
				mGuiderViews[i].findViewById(R.id.img).setBackgroundResource(GUIDER_RES[i]);
			} else {// 在最后一个页面添加按钮
				mGuiderViews[i] = LayoutInflater.from(context).inflate(R.layout.vp_page_exp, null);
				mGuiderViews[i].findViewById(R.id.vp_exp_btn).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Login();
					}
				});
			}
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.act_guider_vp);
		GuiderAdapter guiderAdapter = new GuiderAdapter();
		viewPager.setAdapter(guiderAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void Login() {
		// When opened from the about-us screen, it only closes and returns to the caller, writing
		// no preference and starting no login.
		if (getIntent().getBooleanExtra("com.torrotor.mobile.scj.from_about_us", false)) {
			finish();
		} else {
			// Stores false under a key equal to the current version name before leaving the guide.
			PrefUtils.writeBoolean(application, application.getAppVerName(), false);
			autoLoginApp();
		}
	}

	/**
	 * 自动登录
	 */
	private void autoLoginApp() {
		// With no stored auth code, or a user already logged in, it goes straight to MainActivity.
		// Otherwise it sends the auth code and push token, and the handler's onFinish does the
		// navigation.
		if (TextUtils.isEmpty(application.getAuthCode()) || application.isLogin()) {
			startActivity(new Intent(context, MainActivity.class));
			finish();
		} else {
			String devCode = application.getPushToken();
			AutoLoginRequest request = new AutoLoginRequest(new AutoLoginResponseHandler(), application.getAuthCode(), devCode);
			request.sendResquest();
		}
	}

	private class AutoLoginResponseHandler extends MyJsonHttpResponseHandler {
		@Override
		public void onStart() {
			showProgress(true);
		};

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// Skips the UI work while isPageStop is set.
			if (!isPageStop) {
				// A false return from writeUserInfo only shows a toast; onFinish still opens
				// MainActivity.
				if (!application.writeUserInfo(response)) {
					showToast(R.string.response_json_error_tip);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			if (!isPageStop) {
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if (!isPageStop) {
			}
		}

		@Override
		public void onFinish() {
			// Moves on to MainActivity after both success and failure, provided isPageStop is
			// false.
			if (!isPageStop) {
				dissProgress();
				startActivity(new Intent(context, MainActivity.class));
				finish();
			}
		}
	}

	/**
	 * isViewFromObject can compare by identity because instantiateItem returns the page view
	 * itself as its key.
	 */
	class GuiderAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mGuiderViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the cached view, which stays in mGuiderViews so instantiateItem can
			// add it again later.
			container.removeView(mGuiderViews[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mGuiderViews[position]);
			return mGuiderViews[position];
		}
	}
}
