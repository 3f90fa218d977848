/*
 * Runs in the background to track the device through AMap location updates, reverse-geocode each
 * fix into an address, province and city stored on the application, and feed positions to a
 * traffic service. A 20-second timer samples the latest fix into mLocationInfo and uploads the
 * batch on every third tick. The server's reply is spoken through the TTS player. The same service
 * plays the application's news queue: it takes the head URL, uses a cached file or downloads one,
 * plays a start jingle and then the item. The shared flags mIsTTS, mIsCall, mIsAnalysing and
 * mIsLoading keep speech, phone calls, news playback and geocoding from overlapping.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.torrotor.mobile.scj.app.MainApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.iflytek.record.PcmPlayer;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service {

	private static final String TAG = "LocationService";
	private MainApplication mApplication;
    private LocationManagerProxy mAMapLocManager = null;
    private GeocodeSearch mGeocodeSearch;
    private AMapLocation mAMapLocation;
    private MediaPlayer mStartPlayer;
    private MediaPlayer mNewsPlayer;
    private SynthesizerPlayer mTTSPlayer;
    private Context mContext;
    /**
     * Timer tick counter cycling 0, 1, 2. The upload happens on the tick that finds it at 2.
     */
    private int mCount = 0;
    private String mLastText = "";
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Pending samples, each written as "time,lng,lat,speed,bearing,altitude|". It is cleared after
     * every upload attempt, or when there is no push token.
     */
    private StringBuffer mLocationInfo = new StringBuffer();
    private Timer mTimer;
    private boolean mHasCity;
    private boolean mIsTTS, mIsCall, mIsAnalysing, mIsLoading;
    
    /**
     * GPS time and speed (km/h) of the last fix seen by checkLocation, used to detect a changed
     * fix.
     */
    private long mGpsTime;
	private float mSpeed;

	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        mContext = this;
        mApplication = (MainApplication) getApplication();
        
        mAMapLocManager = LocationManagerProxy.getInstance(mContext);
        mGeocodeSearch = new GeocodeSearch(mContext);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        mNewsPlayer = new MediaPlayer();
        // A finished item is removed from the head of the shared queue, and the next one starts
        // only if speech is not running. The onEnd callback in mTtsListener resumes the queue
        // otherwise.
        mNewsPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mIsAnalysing = false;
				mApplication.getNewsList().remove(0);
				if (!mIsTTS)
					analyseNews();
			}
        });
        
        mTTSPlayer = SynthesizerPlayer.createSynthesizerPlayer(mContext, "appid=" + getString(R.string.app_id));
		mTTSPlayer.setVolume(90);
		
		// News control broadcasts arrive on the "news" action and are handled by
		// mBroadcastReceiver.
		registerReceiver(mBroadcastReceiver, new IntentFilter("news"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	findLocation();
    	// Each start request also asks for location updates and replaces the upload timer.
    	startUpload();
    	// Resumes any news left in the application's queue.
    	if (!mApplication.getNewsList().isEmpty())
    		analyseNews();
    	
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels any earlier timer so only one runs, then ticks every 20 s after a 20 s delay.
     * Starting from mCount 0, the ticks go 0→1, 1→2, and then 2 uploads and resets to 0, so the
     * first upload comes at about 60 s.
     */
    private void startUpload() {
    	
    	if (mTimer != null)
    		mTimer.cancel();
    	mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
   			@Override
   			public void run() {
   				// With background use disabled and the app in the background, nothing is sampled
   				// and the count restarts.
   				if (!mApplication.enableBackground() && mApplication.isBackground()) {
   					mCount = 0;
   					return;
   				}
   				
   				if (mAMapLocation != null)
   					checkLocation(mAMapLocation);
   				
   	            if (mCount == 2) {
   	            	// Without a push token there is no "did" to send, so samples are discarded
   	            	// rather than kept growing.
   	            	if (TextUtils.isEmpty(mApplication.getPushToken()))
   	            		mLocationInfo.delete(0, mLocationInfo.length());
   	            	else if ((mApplication.enableRoadReport() || mApplication.enablePerception()) && mLocationInfo.length() > 0)
   	            		uploadPosition();
   	            	mCount = 0;
   	            } else {
   	                mCount++;
   	            }
   			}
		}, 20000, 20000);
    }
    
    @Override
    public void onDestroy() {
    	
    	if (mTTSPlayer != null) {
    		mTTSPlayer.destory();
    		mTTSPlayer = null;
    	}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		unregisterReceiver(mBroadcastReceiver);
		// Location and call-state listeners are removed so no callbacks reach this service after
		// it is destroyed.
		mAMapLocManager.removeUpdates(mAmapLocationListener);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (mNewsPlayer != null) {
			mNewsPlayer.release();
			mNewsPlayer = null;
		}
		if (mStartPlayer != null) {
			mStartPlayer.release();
			mStartPlayer = null;
		}
		
		super.onDestroy();
		System.gc();
	}
    
    public void findLocation() {
    	
    	// Fast updates (1 s, 0 m) until a city is first resolved. The geocode callback then
    	// switches to 10 s and 10 m.
    	mAMapLocManager.requestLocationUpdates("lbs", 1000, 0, mAmapLocationListener);
    }

    private void uploadPosition() {
    	// Drops the trailing separator, so "a|b|" is sent as "a|b".
    	if (mLocationInfo.lastIndexOf("|") == mLocationInfo.length() - 1)
    		mLocationInfo.deleteCharAt(mLocationInfo.length() - 1);
    	
    	RequestParams params = new RequestParams();
    	params.put("method", "traffic.front.get");
    	// Timestamp in seconds, not milliseconds.
    	params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
    	params.put("did", mApplication.getPushToken());
    	params.put("pos", mLocationInfo.toString());
    	params.put("dt", "2");
    	params.put("t1", mApplication.enablePerception() ? "1" : "0");
    	params.put("t2", mApplication.enableRoadReport() ? "1" : "0");
    	HttpRestClient.postSignRouter(params, "2.1", new JsonHttpResponseHandler() {
    		
    		@Override
    		public void onSuccess(JSONObject response) {
    			// 在后台不需要播报
    			if (!mApplication.enableBackground() && mApplication.isBackground())
    				return;
    			
    			try {
    				// A missing key throws JSONException and nothing is spoken.
    				String text = response.getString("t2");
    				String safeText = response.getString("t1");
    				if (TextUtils.isEmpty(text) && TextUtils.isEmpty(safeText))
    					return;
    				// A t2 text identical to the previous one is blanked, so only t1 is spoken.
    				// Replies that arrive while speech is already playing are dropped.
    				if (mLastText.equals(text)) // 检查text相同
    					text = "";
    				else
    					mLastText = text;
    				// 播报路况
    				if (mTTSPlayer.getState() != PcmPlayer.PLAY_STATE.PLAYING) {
    					mTTSPlayer.playText(safeText + text, "tts_buffer_time=30000", mTtsListener);
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		@Override
    		public void onFinish() {
    			// Runs after success or failure, so samples from a failed upload are not retried.
    			mLocationInfo.delete(0, mLocationInfo.length());
    		}
    		
    		@Override
    		public void onFailure(Throwable error, JSONObject errorResponse) {
    			super.onFailure(error, errorResponse);
    		}
		});
    }
    
    /**
     * Appends a sample when the buffer is empty or the fix is new and its speed changed with
     * either speed nonzero. For example 0→0 km/h adds nothing, while 0→18 (5 m/s × 3.6) adds one.
     */
    private void checkLocation(AMapLocation location) {
    	long gpsTime = location.getTime();
    	float speed = location.getSpeed() * 3.6f;
    	boolean changed = false;
    	
        if (mGpsTime != gpsTime) {
            if (mSpeed != speed) {
				if (mSpeed > 0.0f || speed > 0.0f)
					changed = true;
            	mSpeed = speed;
            }
            mGpsTime = gpsTime;
        }
        
    	if (mLocationInfo.length() == 0 || changed) {
    		// Six decimal places: 39.9 becomes "39.900000".
    		NumberFormat format = new DecimalFormat("#.000000");
    		String lat = format.format(location.getLatitude());
    		String lng = format.format(location.getLongitude());
    		
    		Date date;
    		// A fix with time 0 is stamped with the current time instead.
    		if (location.getTime() == 0) {
    			date = new Date();
    		}
    		else {
    			date = new Date(location.getTime());
    		}
    		mLocationInfo.append(mDateFormat.format(date)).append(",");
    		mLocationInfo.append(lng).append(",");
    		mLocationInfo.append(lat).append(",");
    		// Speed and bearing are rounded; altitude is truncated toward zero.
    		mLocationInfo.append(Math.round(speed)).append(",");
    		mLocationInfo.append(Math.round(location.getBearing())).append(",");
    		mLocationInfo.append((int)location.getAltitude()).append("|");
    	}
    }
    
    /**
     * 播放新闻
     */
    private void analyseNews() {
		// Only one item is processed at a time. The flag is cleared on completion, skip, failure,
		// call or the end of speech.
		if (mIsAnalysing)
			return;
		mIsAnalysing = true;
		
		final Vector<String> list = mApplication.getNewsList();
		if (list.isEmpty()) {
			mIsAnalysing = false;
			return;
		}
		
    	// 如果存在本地缓存文件，跳过下载
		String url = list.get(0);
		String dir = DataUtils.getCacheDirectory(mContext);
		String fileName = DataUtils.getUrlFileName(url);
		// The cache file name comes from the URL plus ".dat", so a repeated URL plays without
		// downloading.
		final File file = new File(dir + fileName + ".dat");
		if (file.exists()) {
			play(file);
			return;
		}
		
		HttpRestClient.getFile(url, new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(byte[] binaryData) {
				try {
					FileOutputStream fost = new FileOutputStream(file);
					fost.write(binaryData);
					fost.flush();
					fost.close();

					// During a call the item is not played directly. It is played from the cache
					// once the call ends.
					if (mIsCall) {
						mIsAnalysing = false;
					} else {
						play(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				// A failed download drops the head item and moves on to the next.
				mIsAnalysing = false;
				list.remove(0);
				analyseNews();
			}
		});
    }
    
    private void play(final File file) {
    	// Nothing plays while speech is running. The queue resumes from mTtsListener.onEnd.
    	if (mIsTTS)
    		return;
    	
    	mStartPlayer = MediaPlayer.create(mContext, R.raw.news_start);
		// The news file is prepared only after the jingle finishes. Any error skips to the next
		// item, and the jingle player is released either way.
		mStartPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				try {
					mNewsPlayer.reset();
					mNewsPlayer.setDataSource(new FileInputStream(file.getAbsolutePath()).getFD());
					mNewsPlayer.prepare();
					mNewsPlayer.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					skipNews();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					skipNews();
				} catch (Exception e) {
					e.printStackTrace();
					skipNews();
				}
				mp.release();
			}
		});
		mStartPlayer.start();
    }
    
    /**
     * Drops the head item, if any, and starts the next.
     */
    private void skipNews() {
    	mIsAnalysing = false;
    	if (!mApplication.getNewsList().isEmpty())
    		mApplication.getNewsList().remove(0);
    	analyseNews();
    }
    
    // 新闻播报被关闭时停止播放
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An extra "voice" key starts the queue. Otherwise, if news reports are disabled while
			// an item plays, the queue is cleared and playback stops.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("voice"))
					analyseNews();
				else if (!mApplication.enableNewsReport()) {
					if (mNewsPlayer.isPlaying()) {
						mApplication.getNewsList().clear();
						mNewsPlayer.stop();
						mIsAnalysing = false;
					}
				}
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Intent intent = new Intent("state");
				intent.putExtra("get_location", true);
				sendBroadcast(intent);
			}
		}
	};

	private AMapLocationListener mAmapLocationListener = new AMapLocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onLocationChanged(Location location) {}
		
		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			// Only one reverse-geocode runs at a time. mIsLoading is cleared when the search
			// returns.
			if (aMapLocation != null && !mIsLoading) {
				mIsLoading = true;
				mAMapLocation = aMapLocation;
				// Point, province and city are captured now, because mAMapLocation may be replaced
				// before the search returns.
				final LatLonPoint point = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
				final String province = aMapLocation.getProvince();
				final String city = aMapLocation.getCity();
				
				mGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
					
					@Override
					public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {}

					@Override
					public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
						if (rCode == 0 && result != null && result.getRegeocodeAddress() != null) {

							mApplication.setCurrentLatLon(point); // 保存当前的坐标
							
							// 保存当前地址
							RegeocodeAddress addressBean = result.getRegeocodeAddress();
							// For example, street "X路" with number "5" and a building gives
							// "X路5号,<building>附近". If the street and number are both empty and
							// there is no building, the neighborhood plus "附近" is used.
							String address = addressBean.getStreetNumber().getStreet();
							String number = addressBean.getStreetNumber().getNumber();
							
							if (!TextUtils.isEmpty(number))
								address += number + "号";
							if (!TextUtils.isEmpty(addressBean.getBuilding()))
								address += "," + addressBean.getBuilding() + "附近";
							if (TextUtils.isEmpty(address))
								address = addressBean.getNeighborhood() + "附近";
							mApplication.setAddress(address);
							
							// 保存当前省份
							if (!TextUtils.isEmpty(province) && !province.equals(mApplication.getProvince()))
								mApplication.setProvince(province);
							
							// 保存当前城市
							if (!TextUtils.isEmpty(city)) {
								String currentCity = city;
								// Cuts at the first '市' if it is not the first character, so "杭州市"
								// is stored as "杭州".
								if (city.indexOf('市') > 0)
									currentCity = city.substring(0, city.indexOf('市'));
								
								if (!currentCity.equals(mApplication.getCity())) {
									// The toast appears only when no city was stored before. Every
									// city change still broadcasts and is saved.
									if (TextUtils.isEmpty(mApplication.getCity()))
										Toast.makeText(mApplication, 
												String.format(mContext.getString(R.string.location_is_changed, currentCity)), Toast.LENGTH_SHORT).show();
									mHandler.sendEmptyMessage(1);
									mApplication.setCity(currentCity);
								}
								
								// 首次获得城市后，降低定位更新频率
								if (!mHasCity) {
									Log.v(TAG, "AMAP find out location");
									// Happens once: the fast request is replaced by updates every
									// 10 s or 10 m.
									mAMapLocManager.removeUpdates(mAmapLocationListener);
									mAMapLocManager.requestLocationUpdates("lbs", 10000, 10, mAmapLocationListener);
									mHasCity = true;
								}
							}
							
							mIsLoading = false;
						} else {
							// Cleared on failure too, so the next fix can start a new search.
							mIsLoading = false;
						}
					}
				});
				// Reverse-geocodes within 200 m using the AMAP coordinate type.
				RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
				mGeocodeSearch.getFromLocationAsyn(query);
			}
		}
	};
	
	SynthesizerPlayerListener mTtsListener = new SynthesizerPlayerListener() {
		
		@Override
		public void onPlayPercent(int percent, int beginPos, int endPos) {}
		
		@Override
		public void onPlayPaused() {}
		
		@Override
		public void onPlayBegin() {
			// Speech takes priority. A stopped news item stays at the head of the queue because
			// stop does not fire its completion.
			mIsTTS = true;
			
			if (mNewsPlayer.isPlaying())
				mNewsPlayer.stop();
		}
		
		@Override
		public void onPlayResumed() {}
		
		@Override
		public void onEnd(SpeechError error) {
			mIsTTS = false;
			
			// After speech ends without error, the flag is reset and the head item plays again.
			if (error == null && !mApplication.getNewsList().isEmpty()) {
				mIsAnalysing = false;
				analyseNews();
			}
		}
		
		@Override
		public void onBufferPercent(int percent, int beginPos, int endPos) {}
	};
	
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only the idle and ringing states are handled, so an off-hook state without ringing
			// never sets mIsCall.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// After a ringing call the queue resumes from its head.
				if (mIsCall) {
					mIsCall = false;
					analyseNews();
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				mIsCall = true;
				
				// A ringing call cancels speech. The news player is stopped and reset, and kept for
				// later items.
				if (mTTSPlayer != null && mTTSPlayer.getState() == PcmPlayer.PLAY_STATE.PLAYING) {
					mTTSPlayer.pause();
					mTTSPlayer.cancel();
				}
				if (mNewsPlayer != null && mNewsPlayer.isPlaying()) {
					try {
						mNewsPlayer.pause();
						mNewsPlayer.stop();
						mNewsPlayer.reset();
					} catch (Exception e) {
					} finally {
						mIsAnalysing = false;
					}
				}
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
}
