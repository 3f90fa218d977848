/*
 * Drives a three-page traffic screen: a staggered feed of user photo shares, a list of crossing
 * snapshot images, and an expandable list of road points whose detail text is fetched group by
 * group. A ViewPager shows the three views kept in mPageList, and each page loads only when first
 * selected, tracked by mIsPhotoLoad, mIsSumLoad and mIsRoadLoad. getData clears those flags and
 * the feed cursors, then reloads just the current page, so the other pages reload when next shown.
 * A search bar fed by typed text, history rows or speech results switches all three requests to
 * their search methods through mIsSearch and mSearchKey. Nothing loads until a city is known:
 * without one a locating dialog shows, and a delayed message falls back to a view offering the
 * city picker.
 */
package com.torrotor.mobile.scj.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotor.mobile.scj.LoginActivity;
import com.torrotor.mobile.scj.PersonalActivity;
import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.SelectCityActivity;
import com.torrotor.mobile.scj.ShareActivity;
import com.torrotor.mobile.scj.ShareDetailActivity;
import com.torrotor.mobile.scj.db.HistoryDataHelper;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.RoadInfo;
import com.torrotor.mobile.scj.model.SharePoint;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.torrotor.mobile.scj.view.ProcessDialog;
import com.torrotor.mobile.scj.view.ScaleImageView;
import com.torrotor.mobile.scj.view.XListView;
import com.torrotor.mobile.scj.view.lib.PLA_AbsListView;
import com.torrotor.mobile.scj.view.lib.PLA_AdapterView;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealityFragment extends BaseFragment {

	/**
	 * Appended with the current milliseconds to every summary image URL, so each request URL
	 * differs from the last.
	 */
	private static final String TIME_LINK = "/format/jpg&t=";

	/**
	 * Request parameter name, always sent with the value "0" by the search variants of the feed
	 * and summary requests.
	 */
	private static final String PARAM_VOICE = "isFirst";

	/**
	 * Sort modes for the photo feed: SORT_NULL loads a fresh page that replaces the list, SORT_NEW
	 * prepends newer shares, SORT_OLD appends older ones. SORT_NULL also marks the created cursors
	 * as not yet set.
	 */
	private static final String SORT_NULL = "0";

	private static final String SORT_NEW = "1";

	private static final String SORT_OLD = "2";

	/**
	 * The what value posted 5000 ms after the locating dialog appears, checked in mHandler.
	 */
	private static final int MESSAGE_LOCATE_FAILED = 1;

	/**
	 * Page indices; they must match the order pages are added to mPageList in onCreateView and the
	 * order of the tabs array.
	 */
	private static final int INDEX_PHOTO = 0;

	private static final int INDEX_MAP = 1;

	private static final int INDEX_ROAD = 2;

	/*
	 1 畅通 2 缓行 3 拥堵 
	 */
	private static final int[] STATE_RES = new int[] {
		R.drawable.ic_state_unknow,
		R.drawable.ic_state_clear,
		R.drawable.ic_state_busy,
		R.drawable.ic_state_jam};
	
	private PullToRefreshListView mSummaryListView;

	private SummaryAdapter mSummayAdapter;

	private ViewPager mPager;

	private ImageView mTopView;

	private View mLocateView;

	private HistoryAdapter mHistoryAdapter;

	private HotAdapter mRoadAdapter;

	private InputMethodManager mInputMethodManager;

	private View mBlockView;

	private RelativeLayout mSearchBarLayout;

	private LinearLayout mProcessLayout;

	private View mRoadErrorView;

	private Button mClearButton;

	private ListView mHistoryView;

	private View mVoiceView;

	private AudioManager mAudioManager;

	private RecognizerDialog mRecognizer;

	private EditText mSearchText;

	/**
	 * Base URL from the last summary response; SummaryAdapter puts each crossing id after it.
	 */
	private String mImagePath;

	/**
	 * Maps a summary row position to the mBatch value its image was last requested under, so a row
	 * passes true as the loader's last argument only the first time it is drawn in each batch.
	 */
	private Map<Integer, String> mDateMap = new LinkedHashMap<Integer, String>();

	/**
	 * The "updated" value of the last summary response; when it changes, every row counts as new
	 * in mDateMap.
	 */
	private String mBatch = "";

	/**
	 * Index of the selected page; onPageSelected still reads the old value to deselect the
	 * previous tab before updating it.
	 */
	private int mCurrent;
	private ExpandableListView mRoadListView;
	
	/**
	 * Crossing rows: name is the crossing id (croId), value is the display name.
	 */
	private ArrayList<NameValuePair> mSummarys =
			new ArrayList<NameValuePair>();
	/**
	 * Group rows built by getRoadData (pid as name, road name as value) and handed to
	 * HotAdapter.setDataSource, which makes mGroups point at this same list.
	 */
	private ArrayList<NameValuePair> mLineGroups =
			new ArrayList<NameValuePair>();
	/**
	 * Groups shown by HotAdapter; onGroupClick reads the pid of the tapped group from here.
	 */
	private ArrayList<NameValuePair> mGroups =
			new ArrayList<NameValuePair>();

	/**
	 * The share last opened in the detail screen; onResume adds pending praise and comment counts
	 * to it.
	 */
	private SharePoint mPoint;

	/**
	 * File URI the camera is told to write to; kept in the saved state so onActivityResult can
	 * still read it after the fragment is restored.
	 */
	private Uri mPhotoUri;

	/**
	 * The three page views, in INDEX_PHOTO, INDEX_MAP, INDEX_ROAD order, served by
	 * ViewPagerAdapter.
	 */
	private ArrayList<View> mPageList = new ArrayList<View>();

	private View mPhotoView;

	private TextView mSumEmptyView;

	private TextView mRoadEmptyView;
	
	private TextView mPhotoEmptyView;

	private View mSumErrorView;

	private View mPhotoErrorView;

	private XListView mPhotoListView;

	/**
	 * Feed items shown by GridAdapter; a SORT_NEW merge replaces this list object rather than
	 * adding to it.
	 */
	private ArrayList<SharePoint> mPoints = new ArrayList<SharePoint>();
	
	private GridAdapter mGridAdapter;

	/**
	 * True for a load-more (older) request, false for a pull refresh; it picks the created cursor
	 * sent and which stop call runs when the request finishes.
	 */
	private boolean mIsUp;

	/**
	 * True while results are for mSearchKey; all three requests switch to their search methods on
	 * it.
	 */
	private boolean mIsSearch;

	/**
	 * "created" value of the first item of the last fresh or newer page, sent as the cursor when
	 * refreshing for newer shares.
	 */
	private String mNewCreated = SORT_NULL;

	/**
	 * "created" value of the last item appended, sent as the cursor for load-more.
	 */
	private String mOldCreated = SORT_NULL;

	private HistoryDataHelper mDataHelper;

	private ArrayList<String> mHistoryList;

	private String mSearchKey = "";

	/**
	 * Screen width less 10 dp, in pixels, used as the requested width of summary images; e.g. 720
	 * px at density 2 gives 720 - 20 = 700.
	 */
	private int mImageWidth = 0;

	/**
	 * Sort mode of the feed request in flight; onSuccess reads it to decide between replace,
	 * prepend and append.
	 */
	private String mSort = SORT_NULL;

	/**
	 * Handles the locate timeout and also runs the search button's delayed re-enable.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Gives up only if the city is still empty after the delay; if a city arrived in the
			// meantime the message does nothing.
			if (msg.what == MESSAGE_LOCATE_FAILED && 
					TextUtils.isEmpty(application.
							getCity())) {
				dissLocatingDialog(false);
			}
		}
	};

	private boolean mIsPhotoLoad;

	private boolean mIsSumLoad;

	private boolean mIsRoadLoad;

	private boolean mIsSumError;

	private String mTimeFormat;

	/**
	 * Group last expanded by a successful detail fetch; -1 means none yet.
	 */
	private int mLastPosition = -1;
	
	/**
	 * Detail rows for whichever single group is open; HotAdapter returns these for every group,
	 * which is why the expand listener closes the previously open group.
	 */
	private ArrayList<RoadInfo> mChilds =
			new ArrayList<RoadInfo>();
	/**
	 * Receives speech results from the recognizer dialog and turns non-empty text into a search.
	 */
	private RecognizerDialogListener mRecognizerListener =
			new RecognizerDialogListener() {
		@Override
		public void onResults(ArrayList<RecognizerResult> results,
				boolean isLast) {
			// Joins every result text delivered in this callback into one search phrase.
			final StringBuilder builder = new StringBuilder();
			for (RecognizerResult result : results) {
				builder.append(result.text);
			}
			String strResult = builder.toString();
			// Empty text is ignored and music stays muted until onEnd.
			if (!TextUtils.isEmpty(strResult)) {
				// Unmutes the music stream that the voice button muted before recording.
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				mDataHelper.addHistory(strResult);
				mSearchKey = strResult;
				mSearchText.setText(strResult);
				mBlockView.setVisibility(View.GONE);
				getData(true);
			}
		}

		@Override
		public void onEnd(SpeechError error) {
			// Runs whether or not an error occurred, so the dialog is always dropped and the music
			// stream always unmuted.
			mRecognizer.dismiss();
			mRecognizer = null;
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInputMethodManager = (InputMethodManager)
				activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The cast applies after the subtraction, e.g. 1080 px at density 3 gives 1080 - 30 =
		// 1050.
		mImageWidth = (int)(metrics.widthPixels - 10 
				* metrics.density);
		mDataHelper = new HistoryDataHelper(activity);
		// History is read once here; the search box reloads it each time its text becomes empty.
		mHistoryList = mDataHelper.getHistory();
		mAudioManager = (AudioManager) 
				activity.getSystemService(Context.AUDIO_SERVICE);
		mTimeFormat = getString(R.string.new_message_time);
		// Restores the camera target so a result that arrives after recreation still has a path.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("photo_uri");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photo_uri", mPhotoUri);
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode,
				resultCode, data);
		// A cancelled capture does nothing; on success the share screen gets the file path the
		// camera wrote to.
		if (resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(application,
					ShareActivity.class);
			intent.putExtra("image_path", 
					mPhotoUri.getPath());
			startActivity(intent);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Builds the three pages in photo, summary, road order so their positions match the INDEX_
		// constants; initSearchViews must run first because it sets up the history list and search
		// bar.
		View view = inflater.
				inflate(R.layout.fragment_reality,
						container, false);
		initSearchViews(view, inflater);
		View userView = view.findViewById(R.id.img_user);
		userView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-in user opens the personal page with the mp_bind extra; otherwise the
				// login screen opens with the rise animation.
				if (application.isLogon()) {
					Intent intent = new Intent(
							application, PersonalActivity.class);
					intent.putExtra("mp_bind", true);
					startActivity(intent);
				} else {
					Intent intent = new Intent(
							application, LoginActivity.class);
					startActivity(intent);
					activity.overridePendingTransition(R.anim.rise, 0);
				}
			}
		});
		view.findViewById(R.id.img_search).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the block overlay and search bar and hides the host activity's navigation
				// view; the bar's back button restores it.
				mBlockView.setVisibility(View.VISIBLE);
				mSearchBarLayout.setVisibility(View.VISIBLE);
				mSearchText.requestFocus();
				activity.mNaviView.setVisibility(View.GONE);
			}
		});
		view.findViewById(R.id.img_photo).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (application.isLogon()) {
					// Names the capture file after the current milliseconds inside the app's image
					// cache directory, so each photo gets a new file.
					mPhotoUri = Uri.parse(
							"file://" + 
					DataUtils.getImageCacheDirectory(activity)
					+ System.currentTimeMillis() + ".jpg");
					Intent intent = new Intent(MediaStore.
							ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, 
							mPhotoUri);
					// Request code 1; onActivityResult checks only the result code.
					startActivityForResult(intent, 1);
				} else {
					startActivity(new Intent(application, LoginActivity.class));
					activity.overridePendingTransition(R.anim.rise, 0);
				}
			}
		});
		mTopView = (ImageView)
				view.findViewById(R.id.img_top);
		mTopView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls whichever page is current to its top: 0 the feed, 1 the summary list,
				// otherwise the road list.
				if (mCurrent == 0) {
					mPhotoListView.
					smoothScrollToPosition(0);
				} else if (mCurrent == 1) {
					((ListView)mSummaryListView.getRefreshableView()).
					smoothScrollToPosition(0);
				} else {
					mRoadListView.setSelection(0);
				}
				// The scroll listeners show this button again once the first visible row passes 1.
				v.setVisibility(View.GONE);
			}
		});
		mLocateView = view.findViewById(R.id.locale);
		mLocateView.findViewById(R.id.btn_city).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity,
						SelectCityActivity.class));
			}
		});
		// 初始化原图列表
		mPhotoView = inflater.inflate(R.layout.list_photo, null);
		mPhotoErrorView = mPhotoView.findViewById(R.id.error);
		mPhotoEmptyView = (TextView) mPhotoView.findViewById(R.id.txt_search_empty);
		mPhotoListView = (XListView) mPhotoView.findViewById(R.id.lst_photo);
		// Turns on the feed's pull-up footer, which leads to onLoadMore.
		mPhotoListView.setPullLoadEnable(true);
		mPhotoView.findViewById(R.id.btn_reload).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the feed through the list's own refresh.
				mPhotoListView.startRefresh();
			}
		});
		mPageList.add(mPhotoView);
		mGridAdapter = new GridAdapter();
		mPhotoListView.setAdapter(mGridAdapter);
		mPhotoListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The first load after getData leaves mSort at SORT_NULL because mNewCreated is
				// still "0"; once a page has set mNewCreated, a pull asks only for newer shares
				// with sort "1".
				mIsUp = false;
				if (!SORT_NULL.equals(mNewCreated)) {
					mSort = SORT_NEW;
				}
				getSharePhotos();
			}
			@Override
			public void onLoadMore() {
				// Load-more always asks for shares older than mOldCreated.
				mIsUp = true;
				mSort = SORT_OLD;
				getSharePhotos();
			}
		});
		mPhotoListView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View itemView,
					int position, long id) {
				// Position 0 is skipped and position p maps to mPoints index p - 1, e.g. position
				// 1 opens the first share.
				if (mGridAdapter.getCount() > 0 
						&& position > 0 && position <= mGridAdapter.getCount()) {
					mPoint = mPoints.get(position - 1);
					Intent intent = new Intent(application, ShareDetailActivity.class);
					intent.putExtra("share_point", mPoint);
					startActivity(intent);
				}
			}
		});
		mPhotoListView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(PLA_AbsListView view,
					int scrollState) {}
			@Override
			public void onScroll(PLA_AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The top button appears once the first visible row is past 1 and hides again at 0
				// or 1; the same rule is used on all three pages.
				if (firstVisibleItem > 1
						&& mTopView.getVisibility() == View.GONE) {
					mTopView.setVisibility(View.VISIBLE);
				} else if (firstVisibleItem <= 1 
						&& mTopView.getVisibility() == View.VISIBLE) {
					mTopView.setVisibility(View.GONE);
				}
			}
		});
		// 初始化汇总列表
		View summaryView = inflater.inflate(R.layout.list_summary, null);
		mSumErrorView = summaryView.findViewById(R.id.error);
		mSumEmptyView = (TextView) summaryView.findViewById(R.id.empty);
		mSummaryListView = (PullToRefreshListView) 
				summaryView.findViewById(R.id.lst_summary);
		summaryView.findViewById(R.id.btn_reload).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the pull-to-refresh state, which the refresh listener below answers by
				// calling getSummaryData.
				mSummaryListView.setRefreshing();
			}
		});
		mSummayAdapter = new SummaryAdapter();
		mSummaryListView.setAdapter(mSummayAdapter);
		mSummaryListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getSummaryData();
			}
		});
		mSummaryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem > 1
						&& mTopView.getVisibility() == View.GONE) {
					mTopView.setVisibility(View.VISIBLE);
				} else if (firstVisibleItem <= 1 
						&& mTopView.getVisibility() == View.VISIBLE) {
					mTopView.setVisibility(View.GONE);
				}
			}
		});
		mPageList.add(summaryView);
		// Road page: an expandable list of road points with a cover, progress, error and empty
		// views that getRoadData switches between.
		RelativeLayout roadView = (RelativeLayout) inflater.inflate(R.layout.list_road, null);
		mRoadListView = (ExpandableListView) 
				roadView.findViewById(R.id.list_road);
		mProcessLayout = (LinearLayout) roadView.findViewById(R.id.process);
		mRoadErrorView = roadView.findViewById(R.id.error);
		mRoadEmptyView = (TextView) roadView.findViewById(R.id.empty);
		mRoadErrorView.findViewById(R.id.btn_reload).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRoadData();
			}
		});
		// Cover over the road page, shown while the group list loads and hidden on success.
		mBlockLayout = roadView.findViewById(R.id.block);
		mRoadAdapter = new HotAdapter();
		mRoadListView.setAdapter(mRoadAdapter);
		// A closed group fetches its detail text by pid and expands only after a successful parse;
		// an open group just collapses. Returning true keeps the list from expanding the group on
		// its own.
		mRoadListView.setOnGroupClickListener(
				new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(
							final ExpandableListView parent,
							View view, final int position, long id) {
						if (!parent.isGroupExpanded(position)) {
							final View process =
									view.findViewById(R.id.pgb_loading);
							final int index = position;
							RequestParams params = new RequestParams();
							params.put("method", "traffic.hotPoint.txt");
							params.put("pid", mGroups.get(position).getName());
							// Unix time in seconds; every request in this screen sends one.
							params.put("timestamp",
									String.valueOf(System.currentTimeMillis() / 1000));
							HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(JSONObject response) {
									// The shared child list is emptied before parsing, so a parse
									// failure leaves it empty and the group still closed.
									mChilds.clear();
									try {
										JSONObject data = response.getJSONObject("data");
										String updated = data.getString("updated");
										JSONArray road = data.getJSONArray("txt");
										int size = road.length();
										JSONObject item;
										for (int i = 0; i < size; i++) {
											item = road.getJSONObject(i);
											// Each row gets the response's single "updated" value
											// as its update time.
											mChilds.add(new RoadInfo(
													item.getInt("state"), item.getString("value"),
													updated));
										}
										mRoadAdapter.
										setChildDataSource(mChilds);
										parent.expandGroup(index);
										// Remembered so the expand listener can close this group
										// when another one opens.
										mLastPosition = index;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								@Override
								public void onFailure(Throwable error,
										JSONObject response) {
									try {
										// Codes 39 and 33 get their own messages; any other code,
										// or a response without a code, gets the generic service
										// message.
										int code = response.getInt("code");
										if (code == 39) {
											showToast(R.string.invalid_mobile_time);
											return;
										} else if (code == 33) {
											showToast(R.string.unable_to_get_road_info);
											return;
										}
									} catch (JSONException ignored){}
									showToast(R.string.service_unavailable);
								}
								@Override
								public void onStart() {
									process.setVisibility(View.VISIBLE);
								}
								@Override
								public void onFinish() {
									process.setVisibility(View.GONE);
								}
							});
						} else {
							parent.collapseGroup(position);
						}
						return true;
					}
				});
		mRoadListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Keeps one group open at a time, since all groups share mChilds.
				if (mLastPosition >= 0 && mLastPosition != groupPosition 
						&& mRoadListView.isGroupExpanded(mLastPosition)) {
					mRoadListView.collapseGroup(mLastPosition);
				}
			}
		});
		mRoadListView.
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem > 1
						&& mTopView.getVisibility() == View.GONE) {
					mTopView.setVisibility(
							View.VISIBLE);
				} else if (firstVisibleItem <= 1 
						&& mTopView.getVisibility() == View.VISIBLE) {
					mTopView.setVisibility(View.GONE);
				}
			}
		});
		mPageList.add(roadView);
		// Tab views indexed by page index, used to move the selected state on page changes.
		final View[] tabs = new View[3];
		tabs[0] = view.findViewById(R.id.txt_photos);
		tabs[1] = view.findViewById(R.id.txt_summary);
		tabs[2] = view.findViewById(R.id.txt_road);
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(new ViewPagerAdapter());
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				// The top button belongs to the page just left, so it is hidden on every page
				// switch.
				if (mTopView.getVisibility() 
						== View.VISIBLE) {
					mTopView.setVisibility(View.GONE);
				}
				// mCurrent still holds the previous page here, so the old tab is deselected before
				// mCurrent is updated at the end.
				tabs[position].setSelected(true);
				tabs[mCurrent].setSelected(false);
				// A page loads only if it has not loaded since start or since getData last cleared
				// its flag.
				if (position == INDEX_PHOTO) {
					if (!mIsPhotoLoad) {
						mPhotoListView.startRefresh();
					}
				} else if (position == INDEX_MAP) {
					if (!mIsSumLoad)  {
						mSummaryListView.setRefreshing();
					}
				} else if (position == INDEX_ROAD) {
					if (!mIsRoadLoad) {
						getRoadData();
					}
				}
				mCurrent = position;
			}
		});
		tabs[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrent != INDEX_PHOTO) {
					mPager.setCurrentItem(INDEX_PHOTO);
				}
			}
		});
		tabs[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrent != INDEX_MAP) {
					mPager.setCurrentItem(INDEX_MAP);
				}
			}
		});
		tabs[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrent != INDEX_ROAD) {
					mPager.setCurrentItem(INDEX_ROAD);
				}
			}
		});
		tabs[0].setSelected(true);
		// Without a city the feed waits: the dialog shows and after 5000 ms the handler falls back
		// to the locate view.
		if (TextUtils.isEmpty(application.getCity())) {
			showLocatingProgress();
			mHandler.sendEmptyMessageDelayed(
					MESSAGE_LOCATE_FAILED, 5000);
		} else {
			mPhotoListView.startRefresh();
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Once a city is known and the locate view is still showing, for example after returning
		// from the city picker, the view hides and the feed loads.
		if (!TextUtils.isEmpty(application.getCity())) {
			if (mLocateView.getVisibility() 
					== View.VISIBLE) {
				mLocateView.setVisibility(View.GONE);
				mPhotoListView.startRefresh();
			}
			// Applies a praise recorded in the detail screen to the share last opened, e.g. "12"
			// becomes "13"; the flag is cleared so it is counted once.
			if (DataUtils.sHasNewPraise && 
					mPoint != null) {
				int praise = 
						Integer.parseInt(mPoint.getPraiseCount()) + 1;
				mPoint.setPraiseCount(
						String.valueOf(praise));
				DataUtils.sHasNewPraise = false;
				mGridAdapter.notifyDataSetChanged();
			}
			if (DataUtils.sNewComment > 0 && 
					mPoint != null) {
				// Adds the pending comment count, e.g. "5" with 2 new comments becomes "7", then
				// resets the counter.
				int comment = 
						Integer.parseInt(mPoint.getCommentCount()) + DataUtils.sNewComment;
				mPoint.setCommentCount(String.valueOf(comment));
				DataUtils.sNewComment = 0;
				mGridAdapter.notifyDataSetChanged();
			}
		}
		System.gc();
		System.runFinalization();
	}
	
	@Override
	public void onStop() {
		application.setCondition(false);
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// mPageList is cleared because onCreateView appends the three pages again; without it a
		// recreated view would hold six pages, three of them stale.
		mPhotoListView.setAdapter(null);
		mPageList.clear();
		if (mRecognizer != null) {
			mRecognizer.destory();
			mRecognizer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		mRecognizerListener = null;
		super.onDestroy();
	}

	/**
	 * True while the search bar is showing.
	 */
	public boolean getSearchBarVisibility() {
		return mSearchBarLayout.
				getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides the keyboard, overlay and bar; unlike the bar's back button it leaves the activity's
	 * navigation view as it is.
	 */
	public void closeSearchBar() {
		if (mSearchBarLayout.getVisibility() == View.VISIBLE) {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			mInputMethodManager.hideSoftInputFromWindow(
					mSearchText.getWindowToken(), 0);
			mBlockView.setVisibility(View.GONE);
			mSearchBarLayout.setVisibility(View.GONE);
			// Leaving search mode reloads the current page with an empty key.
			if (mIsSearch) {
				mSearchKey = "";
				getData(false);
			}
		}
	}
	
	/**
	 * Closes the locating dialog if one is showing; true starts the feed, false shows the locate
	 * view with its city button.
	 */
	public void dissLocatingDialog(
			boolean isSuccess) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (isSuccess) {
			mPhotoListView.startRefresh();
		} else {
			mLocateView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cover view of the road page; see getRoadData.
	 */
	private View mBlockLayout;

	/**
	 * Any earlier dialog is destroyed first so only one recognizer exists; results reach
	 * mRecognizerListener, and the app id comes from a string resource.
	 */
	private void showRecognizerDialog() {
		if (mRecognizer != null) {
			mRecognizer.destory();
			mRecognizer = null;
		}
		mRecognizer = new RecognizerDialog(activity, 
				"appid=" + getString(R.string.app_id));
		mRecognizer.setEngine("sms", "asr_ptt=0,request_audio_focus=true", null);
		mRecognizer.setListener(mRecognizerListener);
		mRecognizer.show();
	}

	/**
	 * Pages are long-lived views from mPageList: instantiateItem adds the view and returns it as
	 * the key, destroyItem removes it, and isViewFromObject compares identity.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container,
				int position, Object object) {
			container.removeView(mPageList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container,
				int position) {
			View view = mPageList.get(position);
			container.addView(view);
			return view;
		}
	}
	
	/**
	 * Feed adapter over mPoints, reusing rows through a ViewHolder kept in the row's tag.
	 */
	class GridAdapter extends BaseAdapter {

		private ImageFetcher mPhotoImageFetcher;

		public GridAdapter() {
			// Each adapter has its own image loader with a thumbnail placeholder.
			mPhotoImageFetcher = new ImageFetcher(activity);
			mPhotoImageFetcher.setLoadingImage(R.drawable.img_thumb_load);
		}
		
		@Override
		public int getCount() {
			return mPoints.size();
		}

		@Override
		public Object getItem(int position) {
			return mPoints.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			SharePoint point;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).
						inflate(R.layout.list_photo_item, null);
				holder = new ViewHolder();
				holder.photoView =
						(ScaleImageView) convertView.findViewById(R.id.img_photo);
				holder.voiceView =
						(ImageView) convertView.findViewById(R.id.img_voice);
				holder.addressView =
						(TextView) convertView.findViewById(R.id.txt_address);
				holder.timeView = 
						(TextView) convertView.findViewById(R.id.txt_time);
				holder.praiseView =
						(TextView) convertView.findViewById(R.id.txt_praise);
				holder.commentView =
						(TextView) convertView.findViewById(R.id.txt_comment);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			point = mPoints.get(position);
			// calculateSize returns display width and height for the share's size; the width is
			// also appended to the image URL's query.
			int[] size = DataUtils.calculateSize(
					activity, point.getWidth(),
					point.getHeight());
			holder.photoView.setImageWidth(size[0]);
			holder.photoView.setImageHeight(size[1]);
			String image = point.getUrl()
					+ point.getImage()
					+ "?imageView/2/q/50/w/"
					+ size[0];
			// Voice length is a numeric string; "0" hides the voice icon, any positive value shows
			// it.
			if (Integer.parseInt(point.getVoiceLength()) > 0) {
				holder.voiceView.setVisibility(View.VISIBLE);
			} else {
				holder.voiceView.setVisibility(View.GONE);
			}
			// Images are keyed by share id.
			mPhotoImageFetcher.loadImage(
					image,
					point.getId(),
					holder.photoView);
			holder.addressView.setText(point.getAddress());
			holder.timeView.setText(DataUtils.
					getShortDate(point.getTime()));
			holder.praiseView.setText(point.getPraiseCount());
			holder.commentView.setText(point.getCommentCount());
			return convertView;
		}

		class ViewHolder {
			ScaleImageView photoView;
			ImageView voiceView;
			TextView addressView;
			TextView timeView;
			TextView praiseView;
			TextView commentView;
		}
	}
	
	/**
	 * Summary adapter over mSummarys; its image URLs depend on mImagePath, mImageWidth and mBatch
	 * set by getSummaryData.
	 */
	class SummaryAdapter extends BaseAdapter {
		private ImageFetcher mSummayFetcher;
		public SummaryAdapter() {
			mSummayFetcher = new ImageFetcher(activity);
			mSummayFetcher.setLoadingImage(R.drawable.img_load);
		}
		@Override
		public int getCount() {
			return mSummarys.size();
		}
		@Override
		public Object getItem(int position) {
			return mSummarys.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			NameValuePair pair;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).
						inflate(R.layout.list_summary_item, null);
				holder = new ViewHolder();
				holder.summaryView = (ScaleImageView) convertView.findViewById(R.id.img_summary);
				holder.nameView = (TextView) convertView.findViewById(R.id.txt_road);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			pair = mSummarys.get(position);
			String name = pair.getName();
			// Base URL plus crossing id, the width query with mImageWidth and TIME_LINK with the
			// current milliseconds, e.g. width 700 gives ".../w/700/format/jpg&t=" followed by the
			// time.
			String image = mImagePath + name + 
					"?imageView/2/q/50/w/" + mImageWidth
					+ TIME_LINK + System.currentTimeMillis();
			// A row's first draw in a batch passes true and records the batch; later redraws pass
			// false. E.g. under batch "A" row 3 passes true once and false on scrolling back, then
			// a response with batch "B" makes it pass true again.
			if (mDateMap.containsKey(position) && mDateMap.get(position).equals(mBatch)) {
				mSummayFetcher.loadImage(image,
						name, holder.summaryView, false);
			} else {
				mSummayFetcher.loadImage(image,
						name, holder.summaryView, true);
				mDateMap.put(position, mBatch);
			}
			holder.nameView.setText(pair.getValue());
			return convertView;
		}
		class ViewHolder {
			ScaleImageView summaryView;
			TextView nameView;
		}
	}
	
	/**
	 * Resets every page's loaded flag, the sort mode and both cursors, then reloads only the
	 * current page; the others reload when selected.
	 */
	private void getData(boolean isSearch) {
		mIsSearch = isSearch;
		mIsPhotoLoad = false;
		mIsSumLoad = false;
		mIsRoadLoad = false;
		mSort = SORT_NULL;
		mNewCreated = SORT_NULL;
		mOldCreated = SORT_NULL;
		if (mCurrent == INDEX_PHOTO) {
			mPhotoListView.startRefresh();
		} else if (mCurrent == INDEX_MAP) {
			mSummaryListView.setRefreshing();
		} else {
			getRoadData();
		}
	}

	/**
	 * Requests one feed page; the search method sends the keyword with version "2.1", the normal
	 * method version "2.0".
	 */
	private void getSharePhotos() {
		RequestParams params = new RequestParams();
		// Load-more sends the oldest cursor and refresh the newest, e.g. mIsUp true sends
		// mOldCreated with sort "2".
		params.put("created", mIsUp ? mOldCreated : mNewCreated);
		params.put("sort", mSort);
		String version = "2.0";
		if (mIsSearch) {
			params.put("method", "traffic.info.search");
			params.put("keyword", mSearchKey);
			params.put(PARAM_VOICE, "0");
			version = "2.1";
		} else {
			params.put("method", "traffic.info.get");
		}
		params.put("city", application.getCity());
		params.put("timestamp", 
				String.valueOf(System.currentTimeMillis() / 1000));
		HttpRestClient.postSignRouter(params,
				version, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				ArrayList<SharePoint> points =
						new ArrayList<SharePoint>(); 
				SharePoint point;
				JSONObject item = null;
				// A fresh load clears the list before parsing, so its results replace the old
				// ones.
				if (SORT_NULL.equals(mSort)) {
					mPoints.clear();
				}
				try {
					JSONArray data = response.getJSONArray("data");
					String host = response.getString("url");
					int size = data.length();
					for (int i = 0; i < size; i++) {
						item = data.getJSONObject(i);
						// Only the first item of a fresh or newer page moves the newest cursor.
						if ((SORT_NULL.equals(mSort) 
								|| SORT_NEW.equals(mSort))
								&& i == 0) {
							mNewCreated = item.getString("created");
						}
						point = new SharePoint();
						point.setWidth(item.getInt("w"));
						point.setHeight(item.getInt("h"));
						point.setUrl(host);
						JSONArray loc = item.getJSONArray("loc");
						// loc is read as [lng, lat], and optional x and y strings are added as
						// offsets, e.g. loc [116.3, 39.9] with x "0.006" gives longitude 116.306.
						double lat = loc.getDouble(1);
						double lng = loc.getDouble(0);
						if (!item.isNull("x") && !TextUtils.isEmpty(item.getString("x"))) {
							lng += Double.parseDouble(item.getString("x")); 
						}
						if (!item.isNull("y") && !TextUtils.isEmpty(item.getString("y"))) {
							lat += Double.parseDouble(item.getString("y")); 
						}
						point.setLatitude(lat);
						point.setLongitude(lng);
						point.setId(item.getString("id"));
						point.setImage(item.getString("img"));
						point.setVoice(item.getString("voice"));
						point.setVoiceLength(item.getString("sec"));
						point.setAddress(item.getString("addr"));
						point.setPraiseCount(item.getString("zc"));
						point.setCommentCount(item.getString("pc"));
						point.setNickname(item.getString("nk"));
						point.setTime(item.getString("time"));
						points.add(point);
					}
					// An empty page leaves the list as it was; SORT_NEW puts the new shares in
					// front of the old ones in a new list, while fresh and older pages append and
					// move mOldCreated to the last parsed item.
					if (!points.isEmpty()) {
						if (SORT_NEW.equals(mSort)) {
							points.addAll(mPoints);
							mPoints = points;
						} else if (SORT_NULL.equals(mSort) 
								|| SORT_OLD.equals(mSort)) {
							mPoints.addAll(points);
							if (item != null) {
								mOldCreated = item.getString("created");
							}
						}
					}
					mGridAdapter.notifyDataSetChanged();
					// An empty search shows the search-empty text; an empty normal feed shows the
					// plain empty view.
					if (mPoints.isEmpty()) {
						if (mIsSearch) {
							mPhotoEmptyView.setVisibility(View.VISIBLE);
						} else {
							mPhotoView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
						}
					} else {
						mPhotoView.findViewById(R.id.empty).setVisibility(View.GONE);
					}
					// Set only after a full parse, so a JSON error leaves the page to reload on
					// its next selection.
					mIsPhotoLoad = true;
				} catch (JSONException ignored) {}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				// The error view appears only when there is nothing to show; otherwise a toast
				// keeps the current shares on screen.
				mIsPhotoLoad = false;
				if (mPoints.isEmpty() && mPhotoErrorView.getVisibility() == View.GONE) {
					mPhotoErrorView.setVisibility(View.VISIBLE);
				} else {
					showToast(R.string.network_error);
				}
			}
			@Override
			public void onFailure(Throwable error, JSONObject response) {
				try {
					// Code 39 gets its own message; any other code or unreadable body gets the
					// generic one.
					if (response.getInt("code") == 39) {
						showToast(R.string.invalid_mobile_time);
						return;
					}
				} catch (JSONException ignored) {}
				showToast(R.string.service_unavailable);
			}
			@Override
			public void onStart() {
				// Clears the error and search-empty views before each request.
				if (mPhotoErrorView.getVisibility() == View.VISIBLE) {
					mPhotoErrorView.setVisibility(View.GONE);
				}
				if (mPhotoEmptyView.getVisibility() == View.VISIBLE) {
					mPhotoEmptyView.setVisibility(View.GONE);
				}
			}
			@Override
			public void onFinish() {
				// Ends the gesture that started this request, matching mIsUp.
				if (mIsUp) {
					mPhotoListView.stopLoadMore();
				} else {
					mPhotoListView.stopRefresh();
				}
			}
		});
	}

	/**
	 * Requests the crossing list: version "2.2" for the normal method, "2.1" for search, with
	 * location, city and device id.
	 */
	private void getSummaryData() {
		RequestParams params = new RequestParams();
		String version = "2.2";
		if (mIsSearch) {
			params.put("method", "traffic.hotCross.search");
			params.put("keyword", mSearchKey);
			params.put(PARAM_VOICE, "0");
			version = "2.1";
		} else {
			params.put("method", "traffic.hotCross.get");
		}
		LatLonPoint point = application.getCurrentLatLon();
		// Without a location, "0" is sent for both coordinates.
		if (point == null) {
			params.put("lat", "0");
			params.put("lng", "0");
		} else {
			// Always six decimals, e.g. 39.9 becomes "39.900000".
			DecimalFormat df = new DecimalFormat("#.000000");
			params.put("lat", df.format(point.getLatitude()));
			params.put("lng", df.format(point.getLongitude()));
		}
		params.put("city", application.getCity());
		params.put("deviceId", Settings.Secure.
				getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		HttpRestClient.postSignRouter(params, version, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				if (mIsSumError) {
					mIsSumError = false;
				}
				// The list is cleared before parsing, so a JSON error leaves it empty.
				mSummarys.clear();
				try {
					JSONArray data = response.getJSONArray("list");
					mImagePath = response.getString("url");
					// A new "updated" value makes every row reload its image, through mDateMap.
					if (!mBatch.equals(response.getString("updated"))) {
						mBatch = response.getString("updated");
					}
					int size = data.length();
					JSONObject object;
					for (int i = 0; i < size; i++) {
						object = data.getJSONObject(i);
						mSummarys.add(new BasicNameValuePair(object.getString("croId"), 
								object.getString("name")));
					}
					mSummayAdapter.notifyDataSetChanged();
					// An empty list shows the empty view with the no-road text.
					if (mSummarys.isEmpty()) {
						mSumEmptyView.setVisibility(View.VISIBLE);
						mSumEmptyView.setText(R.string.unable_to_get_the_search_road);
					} else {
						mSumEmptyView.setVisibility(View.GONE);
					}
					mIsSumLoad = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				mIsSumLoad = false;
				if (mSummarys.isEmpty() && mSumErrorView.getVisibility() == View.GONE) {
					mSumErrorView.setVisibility(View.VISIBLE);
				} else {
					showToast(R.string.network_error);
				}
			}
			@Override
			public void onFailure(Throwable error, JSONObject response) {
				try {
					int code = response.getInt("code");
					if (code == 39) {
						showToast(R.string.invalid_mobile_time);
						return;
					} else if (code == 33) {
						// Code 33 shows the unsupported-city text only when its first sub-error
						// carries this code; either way it returns without a toast.
						if ("isv.hotCity-not-exist:invalid-city".equals(
								(response.getJSONArray("subErrors")).getJSONObject(0).get("code"))) {
							mSumEmptyView.setVisibility(View.VISIBLE);
							mSumEmptyView.setText(R.string.unsupport_city_road);
						}
						return;
					}
				} catch (JSONException ignored){}
				showToast(R.string.service_unavailable);
			}
			@Override
			public void onStart() {
				if (mSumErrorView.getVisibility() == View.VISIBLE) {
					mSumErrorView.setVisibility(View.GONE);
				}
				if (mSumEmptyView.getVisibility() == View.VISIBLE) {
					mSumEmptyView.setVisibility(View.GONE);
				}
			}
			@Override
			public void onFinish() {
				// Always ends the pull-to-refresh state, after success or failure.
				mSummaryListView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Requests the road groups with version "2.0"; the search method adds the keyword.
	 */
	private void getRoadData() {
		RequestParams params = new RequestParams();
		if (mIsSearch) {
			params.put("method", "traffic.hotPoint.search");
			params.put("keyword", mSearchKey);
		} else {
			params.put("method", "traffic.hotPoint.get");
		}
		params.put("city", application.getCity());
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		HttpRestClient.postSignRouter(params, "2.0", new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						// Success hides the cover and shows the list again, even if parsing then
						// fails.
						mLineGroups.clear();
						mBlockLayout.setVisibility(View.GONE);
						if (mRoadListView.getVisibility() == View.GONE) {
							mRoadListView.setVisibility(View.VISIBLE);
						}
						try {
							JSONArray data = response.getJSONArray("data");
							int size = data.length();
							JSONObject object;
							for (int i = 0; i < size; i++) {
								object = data.getJSONObject(i);
								mLineGroups.add(new BasicNameValuePair(object.getString("pid"),
										object.getString("name")));
							}
							// After this call mGroups and mLineGroups are the same list.
							mRoadAdapter.setDataSource(mLineGroups);
							if (mLineGroups.isEmpty()) {
								mRoadEmptyView.setVisibility(View.VISIBLE);
								mRoadEmptyView.setText(R.string.unable_to_get_the_search_road);
							} else {
								mRoadEmptyView.setVisibility(View.GONE);
							}
							mIsRoadLoad = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(Throwable error, String content) {
						mIsRoadLoad = false;
						// The error view shows even when groups were loaded before, since onStart
						// already hid the list.
						if (mRoadErrorView.getVisibility() == View.GONE) {
							mRoadErrorView.setVisibility(View.VISIBLE);
						} 
					}
					@Override
					public void onFailure(Throwable error, JSONObject response) {
						try {
							int code = response.getInt("code");
							if (code == 39) {
								showToast(R.string.invalid_mobile_time);
								return;
							} else if (code == 33) {
								// Code 33 shows the unsupported-city text instead of a toast.
								mRoadEmptyView.setVisibility(View.VISIBLE);
								mRoadEmptyView.setText(R.string.unsupport_city_road);
								return;
							}
						} catch (JSONException ignored){}
						showToast(R.string.service_unavailable);
					}
					@Override
					public void onStart() {
						// Hides the list and shows the cover with progress, clearing any error or
						// empty view from the last attempt.
						mRoadListView.setVisibility(View.GONE);
						if (mBlockLayout.getVisibility() == View.GONE) {
							mBlockLayout.setVisibility(View.VISIBLE);
						}
						if (mProcessLayout.getVisibility() == View.GONE) {
							mRoadErrorView.setVisibility(View.GONE);
							mProcessLayout.setVisibility(View.VISIBLE);
						}
						if (mRoadEmptyView.getVisibility() == View.VISIBLE) {
							mRoadEmptyView.setVisibility(View.GONE);
						}
					}
					@Override
					public void onFinish() {
						mProcessLayout.setVisibility(View.GONE);
					}
				});
	}
	
	/**
	 * Groups come from mGroups and children from mChilds; every group reports mChilds as its
	 * children, so only the group open after the last fetch shows correct rows.
	 */
	class HotAdapter extends BaseExpandableListAdapter {
		public void setDataSource(ArrayList<NameValuePair> data) {
			mGroups = data;
			notifyDataSetChanged();
		}
		public void setChildDataSource(ArrayList<RoadInfo> data) {
			mChilds = data;
			notifyDataSetChanged();
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChilds.get(childPosition);
		}
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ImageView stateView;
			TextView contentView;
			TextView timeView;
			RoadInfo info;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).
						inflate(R.layout.list_road_item, null);
			}
			stateView = (ImageView) convertView.findViewById(R.id.img_state);
			contentView = (TextView) convertView.findViewById(R.id.txt_content);
			timeView = (TextView) convertView.findViewById(R.id.txt_time);
			info = mChilds.get(childPosition);

			// The state picks its icon by index, 0 for unknown and 1 to 3 as noted at STATE_RES; a
			// state outside 0 to 3 throws ArrayIndexOutOfBoundsException.
			stateView.setImageResource(STATE_RES[info.getState()]);
			contentView.setText(info.getContent());
			timeView.setText(String.format(mTimeFormat, info.getUpdateTime()));
			return convertView;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return mChilds.size();
		}
		@Override
		public Object getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}
		@Override
		public int getGroupCount() {
			return mGroups.size();
		}
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// The mark icon follows the expanded state, contract when open and extend when closed.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).
						inflate(R.layout.list_text_item, null);
			}
			((TextView) convertView.findViewById(R.id.txt_item)).
			setText(mGroups.get(groupPosition).getValue());
			ImageView tagView = (ImageView) convertView.findViewById(R.id.img_mark);
			if (isExpanded) {
				tagView.setImageResource(R.drawable.ic_contract);
			} else {
				tagView.setImageResource(R.drawable.ic_extend);
			}
			return convertView;
		}
		@Override
		public boolean hasStableIds() {
			// Stable ids are claimed while ids are just positions.
			return true;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}
	
	/**
	 * Reads the mHistoryList field on every call, so when the field is reassigned the next notify
	 * shows the new list.
	 */
	class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mHistoryList.size();
		}
		@Override
		public Object getItem(int position) {
			return mHistoryList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activity)
						.inflate(R.layout.list_text_item, null);
			}
			TextView item = (TextView) convertView.findViewById(R.id.txt_item);
			item.setText(mHistoryList.get(position));
			return convertView;
		}
	}

	/**
	 * Wires the search bar: back button, history list with its clear footer, voice input, text box
	 * and search button; all entry paths end in getData(true).
	 */
	private void initSearchViews(View view, LayoutInflater inflater) {
		mBlockView = view.findViewById(R.id.block);
		mSearchBarLayout = (RelativeLayout) view.findViewById(R.id.searchbar);
		// Undoes what the search icon did and, if a search was active, reloads the current page
		// without a key.
		view.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				mInputMethodManager.hideSoftInputFromWindow(
						v.getWindowToken(), 0);
				mBlockView.setVisibility(View.GONE);
				mSearchBarLayout.setVisibility(View.GONE);
				activity.mNaviView.setVisibility(View.VISIBLE);
				if (mIsSearch) {
					mSearchKey = "";
					getData(false);
				}
			}
		});
		mHistoryView = (ListView) view.findViewById(R.id.list_history);
		final View footerView = inflater.inflate(R.layout.list_history_footer, null);
		// The clear footer is added only when history exists at creation; after clearing it is
		// removed.
		if (mHistoryList.size() > 0) {
			mHistoryView.addFooterView(footerView);
		}
		((TextView)footerView.findViewById(R.id.txt_item)).setText(R.string.clear_history);
		mHistoryAdapter = new HistoryAdapter();
		mHistoryView.setAdapter(mHistoryAdapter);
		mHistoryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Positions below the history size are entries and the next one is the footer,
				// e.g. with 3 entries position 3 asks to clear history.
				if (position < mHistoryList.size()) {
					mSearchKey = mHistoryList.get(position);
					mSearchText.setText(mSearchKey);
					mSearchText.setSelection(mSearchKey.length());
					mDataHelper.addHistory(mSearchKey);
					mBlockView.setVisibility(View.GONE);
					mInputMethodManager.hideSoftInputFromWindow(itemView.getWindowToken(), 0);
					getData(true);
				} else {
					showConfirm(R.string.hint, R.string.clear_history_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDataHelper.clearHistory();
								// Clears the stored history and the in-memory list, then drops the
								// footer.
								mHistoryList.clear();
								mHistoryAdapter.notifyDataSetChanged();
								mHistoryView.removeFooterView(footerView);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				}
			}
		});
		mVoiceView = view.findViewById(R.id.img_reality_search_voice);
		mVoiceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Music is muted while the recognizer listens; results, onEnd, back, close and
				// search each unmute it.
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				showRecognizerDialog();
			}
		});
		mSearchText = (EditText) view.findViewById(R.id.edt_search);
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Only handled when the action arrives without a key event or with a key-down
					// event. Otherwise false is returned and the editor's default handling applies.
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						// Empty text falls through to return false, so nothing is searched.
						mSearchKey = v.getText().toString();
						if (!TextUtils.isEmpty(mSearchKey)) {
							mInputMethodManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
							mBlockView.setVisibility(View.GONE);
							mDataHelper.addHistory(mSearchKey);
							getData(true);
							return true;
						}
					}
				}
				return false;
			}
		});
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, 
					int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Typed text shows the clear button and hides history and voice (INVISIBLE keeps
				// its space); empty text brings back the overlay, voice button and a history list
				// reloaded from storage.
				String keyword = mSearchText.getText().toString();
				if (keyword.length() > 0) {
					if (mClearButton.getVisibility() == View.GONE) {
						mClearButton.setVisibility(View.VISIBLE);
					}
					mHistoryView.setVisibility(View.GONE);
					mVoiceView.setVisibility(View.INVISIBLE);
				} else {
					mBlockView.setVisibility(View.VISIBLE);
					mHistoryView.setVisibility(View.VISIBLE);
					mVoiceView.setVisibility(View.VISIBLE);
					mHistoryList = mDataHelper.getHistory();
					mHistoryAdapter.notifyDataSetChanged();
					if (mClearButton.getVisibility() == View.VISIBLE) {
						mClearButton.setVisibility(View.GONE);
					}
				}
			}
		});
		mClearButton = (Button) view.findViewById(R.id.btn_clear);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires the watcher above, which restores the history view.
				v.setVisibility(View.GONE);
				mSearchText.setText("");
			}
		});
		view.findViewById(R.id.txt_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The button stays disabled for 200 ms so repeated taps do not start several
				// searches.
				v.setEnabled(false);
				mSearchKey = mSearchText.getText().toString();
				if (!TextUtils.isEmpty(mSearchKey)) {
					mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
					mInputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					mBlockView.setVisibility(View.GONE);
					mDataHelper.addHistory(mSearchKey);
					getData(true);
				}
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				}, 200);
			}
		});
	}

	/**
	 * Shows a non-cancelable dialog with a frame animation; it is kept in mDialog so
	 * dissLocatingDialog can close it.
	 */
	private void showLocatingProgress() {
		mDialog = new ProcessDialog(activity, R.style.Progress);
		mDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		mDialog.setCancelable(false);
		mDialog.setContentView(R.layout.progress);
		final ImageView image = (ImageView) mDialog.findViewById(R.id.img_loading);
		// The image source is cleared so the animation, set as the background, is not drawn over.
		image.setImageDrawable(null);
		image.setBackgroundResource(R.anim.locating);
		final AnimationDrawable drawable =
				(AnimationDrawable) image.getBackground();
		drawable.start();
		((TextView) mDialog.findViewById(R.id.txt_loading)).
		setText(R.string.city_locating);
		mDialog.show();
	}
}
