/*
 * Builds the home screen: three switches save road-report, news and perception settings on the
 * shared application object, and several buttons open scanning, login, city selection, road search
 * or per-city service phone dialogs. On every resume a banner pager is rebuilt from JSON cached in
 * preferences, and a once-per-process server check refreshes that cache so newer banners appear on
 * a later resume. When there is more than one banner entry, a single-thread scheduler bumps
 * mCurrentItem every 5 seconds and posts to mHandler, which moves the pager on the main thread.
 * onStop and each rebuild shut the scheduler down so that only one timer runs.
 */
package com.torrotor.mobile.scj.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.torrotor.mobile.scj.CaptureActivity;
import com.torrotor.mobile.scj.LoginActivity;
import com.torrotor.mobile.scj.OtherServicesActivity;
import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.SearchRoadActivity;
import com.torrotor.mobile.scj.SelectCityActivity;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.view.ExtendImageView;
import com.torrotor.mobile.scj.view.LightDialog;
import com.torrotor.mobile.scj.view.LinearListView;
import com.torrotor.mobile.scj.view.ProcessDialog;
import com.torrotor.mobile.scj.view.Switch;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

	/**
	 * Router method name sent by syncNewsStatus, and ANDROID is the value it sends as "dt".
	 */
	private static final String METHOD_NEWS = "traffic.voiceSetting.update";
	private static final String ANDROID = "2";

	/**
	 * Dialog titles indexed by the service buttons: 0 for rescue ("jy"), 1 for driving service
	 * ("dj"), 2 for insurance ("bx").
	 */
	private static final int[] TYPE_RES = { R.string.one_key_rescue,
			R.string.driving_service, R.string.car_insurance };

	/**
	 * Obtained in onCreate and read by the road and perception switches to check whether the GPS
	 * provider is on.
	 */
	private LocationManager mLocationManager;

	private ViewPager mAdPager;
	/**
	 * mPageList holds the views that ADAdapter shows, and mBannerList holds the parsed entries
	 * sorted by idx; initBanner clears both before each rebuild.
	 */
	private ArrayList<View> mPageList = new ArrayList<View>();
	private ArrayList<Banner> mBannerList = new ArrayList<Banner>();
	/**
	 * Non-null only while a rotation timer is running; it is set in setBanner and shut down and
	 * cleared in initBanner and onStop.
	 */
	private ScheduledExecutorService mScheduledExecutorService;
	/**
	 * Written on the scheduler thread and read by mHandler on the main thread.
	 */
	private int mCurrentItem = 0;

	private ServiceAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before onCreateView, because the switch listeners and showServicesDialog
		// rely on these objects.
		mLocationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		mAdapter = new ServiceAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_home, container, false);
		mAdPager = (ViewPager) v.findViewById(R.id.ad_pager);
		Switch swcRoad = (Switch) v.findViewById(R.id.swc_road);
		// The stored state is applied before the listener is attached, so restoring it does not
		// show a toast.
		swcRoad.setChecked(application.enableRoadReport());
		swcRoad.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(final CompoundButton buttonView,
					boolean isChecked) {
				// The switch is disabled and re-enabled 500 ms later through mHandler, which
				// ignores rapid repeated toggles.
				buttonView.setEnabled(false);
				application.setEnableRoadReport(isChecked);
				if (isChecked) {
					if (mLocationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						showToast(R.string.road_condition_open);
					} else {
						// Turning the switch on while GPS is off still saves it as enabled; the
						// dialog only prompts the user to enable location.
						showGpsDialog();
					}
				} else {
					showToast(R.string.road_condition_close);
				}
				mHandler.postDelayed(new Runnable() {
					public void run() {
						buttonView.setEnabled(true);
					}
				}, 500);
			}
		});
		Switch swcNews = (Switch) v.findViewById(R.id.swc_news);
		swcNews.setChecked(application.enableNewsReport());
		swcNews.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(final CompoundButton buttonView,
					boolean isChecked) {
				buttonView.setEnabled(false);
				application.setEnableNewsReport(isChecked);
				// Turning news on or off is sent to the server, and a broadcast with action "news"
				// and a boolean "status" extra tells other components.
				syncNewsStatus(isChecked);
				showToast(isChecked ? R.string.road_news_open
						: R.string.road_news_close);
				Intent intent = new Intent("news");
				intent.putExtra("status", isChecked);
				activity.sendBroadcast(intent);
				mHandler.postDelayed(new Runnable() {
					public void run() {
						buttonView.setEnabled(true);
					}
				}, 500);
			}
		});
		Switch swcPerception = (Switch) v.findViewById(R.id.swc_perception);
		swcPerception.setChecked(application.enablePerception());
		swcPerception.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(final CompoundButton buttonView,
					boolean isChecked) {
				buttonView.setEnabled(false);
				application.setEnablePerception(isChecked);
				if (isChecked) {
					if (mLocationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						showToast(R.string.road_perception_open);
					} else {
						showGpsDialog();
					}
				} else {
					showToast(R.string.road_perception_close);
				}
				mHandler.postDelayed(new Runnable() {
					public void run() {
						buttonView.setEnabled(true);
					}
				}, 500);
			}
		});
		v.findViewById(R.id.txt_mc).setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				v.setEnabled(false);
				// Logged-in users open the scanner with extra "scan" = 0; others get the login
				// screen with the rise animation.
				if (application.isLogon()) {
					Intent intent = new Intent(application,
							CaptureActivity.class);
					intent.putExtra("scan", 0);
					startActivity(intent);
				} else {
					startActivity(new Intent(application, LoginActivity.class));
					activity.overridePendingTransition(R.anim.rise, 0);
				}
				mHandler.postDelayed(new Runnable() {
					public void run() {
						v.setEnabled(true);
					}
				}, 500);
			}
		});
		v.findViewById(R.id.txt_rescue).setOnClickListener(
				new OnClickListener() {
					public void onClick(View view) {
						// Each service button needs a chosen city first; a null or empty phone
						// list for that city's key shows a not-opened toast instead of the dialog.
						if (TextUtils.isEmpty(application.getCity())) {
							startActivity(new Intent(application,
									SelectCityActivity.class));
						} else {
							ArrayList<BasicNameValuePair> support = application
									.getServicesTelephone("jy");
							if (support == null || support.isEmpty()) {
								showToast(R.string.the_city_has_not_opened_the_service);
							} else {
								showServicesDialog(TYPE_RES[0], support);
							}
						}
					}
				});
		v.findViewById(R.id.txt_road_search).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						if (TextUtils.isEmpty(application.getCity())) {
							startActivity(new Intent(application,
									SelectCityActivity.class));
						} else {
							startActivity(new Intent(application,
									SearchRoadActivity.class));
						}
					}
				});
		v.findViewById(R.id.txt_driving_service).setOnClickListener(
				new OnClickListener() {
					public void onClick(View view) {
						if (TextUtils.isEmpty(application.getCity())) {
							startActivity(new Intent(application,
									SelectCityActivity.class));
						} else {
							ArrayList<BasicNameValuePair> support = application
									.getServicesTelephone("dj");
							if (support == null || support.isEmpty()) {
								showToast(R.string.the_city_has_not_opened_the_service);
							} else {
								showServicesDialog(TYPE_RES[1], support);
							}
						}
					}
				});
		v.findViewById(R.id.txt_insurance).setOnClickListener(
				new OnClickListener() {
					public void onClick(View view) {
						if (TextUtils.isEmpty(application.getCity())) {
							startActivity(new Intent(application,
									SelectCityActivity.class));
						} else {
							ArrayList<BasicNameValuePair> support = application
									.getServicesTelephone("bx");
							if (support == null || support.isEmpty()) {
								showToast(R.string.the_city_has_not_opened_the_service);
							} else {
								showServicesDialog(TYPE_RES[2], support);
							}
						}
					}
				});
		v.findViewById(R.id.txt_other).setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Other services need a known position; a null location only shows a toast.
				if (application.getCurrentLatLon() == null) {
					showToast(R.string.unable_to_locate_position);
				} else {
					startActivity(new Intent(application,
							OtherServicesActivity.class));
				}
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set true on resume and false in onStop, so it is true while this screen is in front.
		application.setCondition(true);
		// A scanned code left in the static field is checked once: without "c=" an invalid-code
		// toast appears. The field is then emptied so the toast is not repeated.
		String scanCode = DataUtils.sScanCode;
		if (!TextUtils.isEmpty(scanCode)) {
			if (!scanCode.contains("c=")) {
				showToast(R.string.invalid_mcp);
			}
			DataUtils.sScanCode = "";
		}
		initBanner();
	}

	@Override
	public void onStop() {
		application.setCondition(false);
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdown();
			mScheduledExecutorService = null;
		}
		super.onStop();
	}

	private void initBanner() {
		// A previous timer is stopped and both lists are cleared; otherwise pages from earlier
		// resumes would pile up and two timers would advance the pager.
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdown();
			mScheduledExecutorService = null;
		}
		mPageList.clear();
		mBannerList.clear();
		// With no cached banner JSON, a single built-in image linking to the fixed shop page is
		// shown.
		String data = PrefUtils.getString(application, "ad", "");
		if (TextUtils.isEmpty(data)) {
			ImageView image = new ImageView(activity);
			image.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			image.setScaleType(ScaleType.FIT_XY);
			image.setImageResource(R.drawable.ad);
			image.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://www.shop.example/buyTcp.html")));
				}
			});
			mPageList.add(image);
			mAdPager.setAdapter(new ADAdapter());
		} else {
			// A parse failure leaves array null, which makes setBanner fall back to the same
			// built-in image.
			JSONArray array = null;
			try {
				array = new JSONArray(data);
			} catch (JSONException e) {
			}
			String prefix = PrefUtils.getString(application, "ad_url", "");
			setBanner(array, prefix);
		}
		// The banner check runs until one request succeeds in this process. Its result is only
		// written to preferences, so the pager already shown changes on the next initBanner, not
		// now.
		if (!DataUtils.sIsBannerLoad) {
			RequestParams params = new RequestParams();
			params.put("method", "index.banner.check");
			params.put("ver", PrefUtils.getString(application, "ad_version",
					"1.0"));
			// The timestamp is in whole seconds, for example 1700000000123 ms becomes
			// "1700000000".
			params.put("x", "x2");
			params.put("timestamp", String.valueOf(System
					.currentTimeMillis() / 1000));
			HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					DataUtils.sIsBannerLoad = true;
					String prefix = PrefUtils.getString(application, "ad_url",
							"");
					try {
						// When hasNew is false nothing is written. If a key is missing, the values
						// written before the failing read stay saved, and the exception is
						// ignored.
						boolean hasNew = response.getBoolean("hasNew");
						if (hasNew) {
							if (!prefix.equals(response.getString("url"))) {
								prefix = response.getString("url");
								PrefUtils.writeString(application, "ad_url",
										prefix);
							}
							JSONObject obj = response.getJSONObject("data");
							PrefUtils.writeString(application, "ad_version",
									obj.getString("v"));
							JSONArray array = obj.getJSONArray("items");
							PrefUtils.writeString(application, "ad",
									array.toString());
						}
					} catch (JSONException e) {
					}
				}
			});
		}
	}

	/**
	 * One parsed banner entry: index comes from "idx" and sets the order, and imageUrl is the
	 * stored prefix followed by "img".
	 */
	private class Banner {

		int index;
		String link;
		String imageName;
		String imageUrl;
	}

	private void setBanner(JSONArray array, String prefix) {
		// Without entries or an image URL prefix, the built-in image is shown and no timer is
		// started.
		if (array == null || TextUtils.isEmpty(prefix)) {
			ImageView image = new ImageView(activity);
			image.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			image.setScaleType(ScaleType.FIT_XY);
			image.setImageResource(R.drawable.ad);
			image.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://www.shop.example/buyTcp.html")));
				}
			});
			mPageList.add(image);
			mAdPager.setAdapter(new ADAdapter());
			return;
		}
		int size = array.length();
		// Parsing stops at the first malformed entry and keeps the earlier ones; for example, if
		// the third item lacks "href", only the first two become banners.
		for (int i = 0; i < size; i++) {
			try {
				Banner banner = new Banner();
				JSONObject obj = array.getJSONObject(i);
				banner.index = obj.getInt("idx");
				banner.imageName = obj.getString("img");
				banner.imageUrl = prefix + obj.getString("img");
				banner.link = obj.getString("href");
				mBannerList.add(banner);
			} catch (JSONException e) {
				break;
			}
		}
		// Sorts ascending by idx, so entries with idx 3, 1, 2 show in the order 1, 2, 3.
		Collections.sort(mBannerList, new Comparator<Banner>() {

			public int compare(Banner lhs, Banner rhs) {
				return lhs.index > rhs.index ? 1 : (lhs.index < rhs.index ? -1
						: 0);
			}
		});
		for (int i = 0; i < mBannerList.size(); i++) {
			final Banner item = mBannerList.get(i);
			ExtendImageView imageView = new ExtendImageView(activity);
			imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(item.link)));
				}
			});
			imageView.setImageUrl(item.imageUrl, item.imageName);
			mPageList.add(imageView);
		}
		mAdPager.setAdapter(new ADAdapter());
		// The timer starts when the JSON array has more than one entry; its first step comes 5
		// seconds after setup.
		if (size > 1) {
			// Advance to the next banner every 5 seconds
			mScheduledExecutorService = Executors
					.newSingleThreadScheduledExecutor();
			mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
				public void run() {
					synchronized (mAdPager) {
						// The index wraps by modulo, so with 3 pages it goes 0, 1, 2, 0. The
						// ViewPager is only changed through mHandler on the main thread.
						mCurrentItem = (mCurrentItem + 1) % mPageList.size();
						mHandler.obtainMessage().sendToTarget();
					}
				}
			}, 5, 5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Ignores the message content and shows the page at mCurrentItem. The same handler also runs
	 * the 500 ms re-enable runnables.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mAdPager.setCurrentItem(mCurrentItem);
		}
	};

	/**
	 * The pages are built in advance: instantiateItem adds the stored view at that position,
	 * destroyItem removes it, and a view matches its key only when it is the same object.
	 */
	private class ADAdapter extends PagerAdapter {

		public int getCount() {
			return mPageList.size();
		}

		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mPageList.get(position));
			return mPageList.get(position);
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Sends the news setting, tagged with the push token, as "t3" = "1" or "0". The result is not
	 * checked and a failure only goes to the superclass handler, so the local switch state stays
	 * as set.
	 */
	private void syncNewsStatus(boolean enable) {
		RequestParams params = new RequestParams();
		params.put("method", METHOD_NEWS);
		params.put("did", application.getPushToken());
		params.put("t3", enable ? "1" : "0");
		params.put("dt", ANDROID);
		params.put("timestamp",
				String.valueOf(System.currentTimeMillis() / 1000));
		HttpRestClient.postSignRouter(params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * Builds the dialog in the shared mDialog field so that service rows can close it. The single
	 * ServiceAdapter gets the new list after it is attached, and bindViews builds the rows before
	 * show.
	 */
	private void showServicesDialog(int res,
			ArrayList<BasicNameValuePair> support) {
		mDialog = new ProcessDialog(activity, R.style.Progress);
		mDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		mDialog.setCancelable(true);
		mDialog.setContentView(R.layout.dialog_services);
		TextView txtType = (TextView) mDialog.findViewById(R.id.txt_type);
		txtType.setText(res);
		LinearListView lstService = (LinearListView) mDialog
				.findViewById(R.id.lst_service);
		mDialog.findViewById(R.id.btn_service_close).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
		lstService.setAdapter(mAdapter);
		mAdapter.setData(support);
		lstService.bindViews();
		mDialog.show();
	}

	private class ServiceAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<BasicNameValuePair> mServiceList;

		public ServiceAdapter() {
			mInflater = LayoutInflater.from(activity);
		}

		/**
		 * Keeps the caller's list as given; getCount and getItem need this call to have run first,
		 * as showServicesDialog does.
		 */
		public void setData(ArrayList<BasicNameValuePair> array) {
			mServiceList = array;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mServiceList.size();
		}

		public Object getItem(int position) {
			return mServiceList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled row view is reused when one is passed. Each row shows the name and number,
		 * and a tap places the call through a "tel:" URI and closes the dialog.
		 */
		public View getView(final int position, View convert, ViewGroup parent) {
			if (convert == null) {
				convert = mInflater.inflate(R.layout.list_service_dialog_item,
						null);
			}
			final BasicNameValuePair pair = mServiceList.get(position);
			TextView txtName = (TextView) convert.findViewById(R.id.txt_name);
			txtName.setText(pair.getName());
			TextView txtTel = (TextView) convert.findViewById(R.id.txt_tel);
			txtTel.setText(pair.getValue());
			convert.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + pair.getValue())));
					mDialog.dismiss();
				}
			});
			return convert;
		}

	}

	/**
	 * The dialog cannot be cancelled by back or an outside tap: "check now" opens the system
	 * location settings with request code 0, and "next time" closes the dialog.
	 */
	private void showGpsDialog() {
		LightDialog.Builder builder = new LightDialog.Builder(activity);
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.open_gps_hint);
		builder.setPositiveButton(R.string.check_now,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 0);
					}
				});
		builder.setNegativeButton(R.string.check_next_time,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		LightDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
}
