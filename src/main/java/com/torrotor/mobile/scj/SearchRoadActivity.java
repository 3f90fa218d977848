/*
 * Searches live traffic conditions for a road name, whether typed, picked from the search history
 * or spoken, and reads the server's answer aloud. Every input path stores the query in mSearchKey,
 * records it through HistoryDataHelper and then calls getRoadState, which posts a signed request.
 * A text reply is spoken by the speech synthesizer; an empty reply or an unknown-city error plays
 * a bundled audio clip. Media volume is muted while the voice dialog records and unmuted on each
 * path that leaves it. The history list and its clear-history footer are kept in step with the
 * database each time the search box is emptied.
 */
package com.torrotor.mobile.scj;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.db.HistoryDataHelper;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.iflytek.record.PcmPlayer;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRoadActivity extends BaseActivity {

	private SCJApplication mApplication;
	private Context mContext;
	private ListView mHistoryView;
	private ArrayList<String> mHistoryList;
	private HistoryAdapter mHistoryAdapter;
	private HistoryDataHelper mDataHelper;
	private Button mClearButton;
	/**
	 * Posts the delayed task that re-enables the search button after a tap.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Query sent by getRoadState as the road parameter, so each caller sets it before calling that
	 * method.
	 */
	private String mSearchKey = "";
	private EditText mSearchText;
	// 语音识别对话框
	private RecognizerDialog mRecognizer;
	private AudioManager mAudioManager;
	private InputMethodManager mInputMethodManager;
	private View mVoiceView;
	private SynthesizerPlayer mPlayer;
	/**
	 * Player for the bundled unknown-road and unknown-city clips, or null when no clip has been
	 * created.
	 */
	private MediaPlayer mRawPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_road);
		mContext = this;
		mApplication = (SCJApplication) getApplication();
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mDataHelper = new HistoryDataHelper(mContext);
		mHistoryList = mDataHelper.getHistory();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mPlayer = SynthesizerPlayer.createSynthesizerPlayer(mContext,
				"appid=" + getString(R.string.app_id));
		mPlayer.setVolume(90);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only pauses the synthesizer, so speech is not discarded, while a playing clip below is
		// stopped, released and dropped.
		if (mPlayer.getState() == PcmPlayer.PLAY_STATE.PLAYING) {
			mPlayer.pause();
		}
		if (mRawPlayer != null && mRawPlayer.isPlaying()) {
			mRawPlayer.stop();
			mRawPlayer.release();
			mRawPlayer = null;
		}
	}

	public void onDestroy() {
		if (mPlayer != null) {
			mPlayer.destory();
			mPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * A back-key press finishes the screen on ACTION_DOWN and consumes it, so the default back
	 * handling never runs.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	private void initViews() {
		// 返回按钮
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
						0);
				finish();
			}
		});

		// 历史记录显示
		mHistoryView = (ListView) findViewById(R.id.list_history);
		// Inflated once and reused: the same view is removed after clearing history and re-added
		// when history reappears.
		final View footerView = LayoutInflater.from(mContext).inflate(
				R.layout.list_history_footer, null);
		if (mHistoryList.size() > 0) {
			mHistoryView.addFooterView(footerView);
		}
		((TextView) footerView.findViewById(R.id.txt_item))
				.setText(R.string.clear_history);
		mHistoryAdapter = new HistoryAdapter();
		mHistoryView.setAdapter(mHistoryAdapter);
		mHistoryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The footer comes right after the history rows, so with 3 entries positions 0 to
				// 2 are searches and position 3 is clear history.
				if (position < mHistoryList.size()) {
					mSearchKey = mHistoryList.get(position);
					mSearchText.setText(mSearchKey);
					mSearchText.setSelection(mSearchKey.length());
					// Re-adding an entry that was picked from the list hands it back to the
					// helper, which decides how duplicates are stored.
					mDataHelper.addHistory(mSearchKey);
					mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,
							false);
					mInputMethodManager.hideSoftInputFromWindow(
							view.getWindowToken(), 0);
					getRoadState();
				} else {
					// 清空历史记录
					showConfirm(mContext, R.string.hint,
							R.string.clear_history_confirm,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The database, the in-memory list and the footer are all
									// cleared, so the list shows nothing and no footer can be
									// tapped.
									mDataHelper.clearHistory();
									mHistoryList.clear();
									mHistoryAdapter.notifyDataSetChanged();
									mHistoryView.removeFooterView(footerView);
								}
							},
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
				}
			}
		});

		// 显示语音识别dialog
		mVoiceView = findViewById(R.id.img_search_voice);
		mVoiceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 录音时将媒体音量静音
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				showRecognizerDialog();
			}

		});

		// 搜索栏
		mSearchText = (EditText) findViewById(R.id.edt_search);
		mSearchText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_NULL
								|| actionId == EditorInfo.IME_ACTION_SEARCH) {
							// The soft keyboard's search key comes with a null event. Filtering to
							// ACTION_DOWN stops the matching ACTION_UP from sending the same search
							// a second time.
							if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
								mSearchKey = v.getText().toString();
								if (!TextUtils.isEmpty(mSearchKey)) {
									mAudioManager.setStreamMute(
											AudioManager.STREAM_MUSIC, false);
									mInputMethodManager
											.hideSoftInputFromWindow(
													v.getWindowToken(), 0);
									mDataHelper.addHistory(mSearchKey);
									getRoadState();
									return true;
								}
							}
						}
						// An empty query returns false, so the editor handles the action its
						// default way.
						return false;
					}

				});

		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// mClearButton is looked up later in initViews; the watcher only reaches it when
				// the text changes, after initViews has run.
				String text = mSearchText.getText().toString();
				if (text.length() > 0) {
					if (mClearButton.getVisibility() == View.GONE) {
						mClearButton.setVisibility(View.VISIBLE);
					}
					mHistoryView.setVisibility(View.INVISIBLE);
					mVoiceView.setVisibility(View.INVISIBLE);
				} else {
					mHistoryView.setVisibility(View.VISIBLE);
					mVoiceView.setVisibility(View.VISIBLE);
					// Reloads from the database so entries added by searches made since the screen
					// opened are listed; the adapter reads this field on every call.
					mHistoryList = mDataHelper.getHistory();
					mHistoryAdapter.notifyDataSetChanged();
					// Re-adds the footer only if it is absent, since clearing history removed it,
					// and never adds it twice.
					if (mHistoryList.size() > 0 && mHistoryView.getFooterViewsCount() == 0) {
						mHistoryView.addFooterView(footerView);
					}
					if (mClearButton.getVisibility() == View.VISIBLE) {
						mClearButton.setVisibility(View.GONE);
					}
				}
			}
		});

		// 删除按钮
		mClearButton = (Button) findViewById(R.id.btn_clear);
		mClearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mClearButton.setVisibility(View.GONE);
				// Setting empty text makes the watcher above show the history and the voice button
				// again.
				mSearchText.setText("");
			}

		});

		findViewById(R.id.txt_search).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// Disabled for 200 ms so quick repeated taps cannot send several requests.
						v.setEnabled(false);
						mSearchKey = mSearchText.getText().toString();
						if (!TextUtils.isEmpty(mSearchKey)) {
							mInputMethodManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
							mDataHelper.addHistory(mSearchKey);
							getRoadState();
						}
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								v.setEnabled(true);
							}
						}, 200);
						// Records the search event with the analytics agent even when the query
						// was empty and nothing was sent.
						MobclickAgent.onEvent(mContext, "CNT_SEARCH");
					}
				});
	}

	private void showRecognizerDialog() {
		if (mRecognizer != null) {
			mRecognizer.destory();
			mRecognizer = null;
		}

		// 获取听写对象
		mRecognizer = new RecognizerDialog(mContext, "appid="
				+ getString(R.string.app_id));
		// Recognition uses the SDK's "sms" engine with the parameter string as given.
		mRecognizer.setEngine("sms", "asr_ptt=0,request_audio_focus=true", null);
		mRecognizer.setListener(new RecognizerDialogListener() {

			@Override
			public void onResults(ArrayList<RecognizerResult> results,
					boolean isLast) {
				StringBuilder ret = new StringBuilder();
				// Joins the text of every partial result, so a phrase split into several segments
				// becomes one query.
				for (RecognizerResult result : results) {
					ret.append(result.text);
				}
				String key = ret.toString();
				if (!TextUtils.isEmpty(key)) {
					mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,
							false);
					mDataHelper.addHistory(key);
					mSearchKey = key;
					// Setting the text also runs the text watcher, which hides the history list
					// while a query is shown.
					mSearchText.setText(key);
					getRoadState();
				}
			}

			@Override
			public void onEnd(SpeechError error) {
				// Called whenever the dialog ends, with or without results, so the mute set before
				// recording is always undone here.
				mRecognizer.dismiss(); // 对话框结束销毁
				mRecognizer = null;
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			}
		});
		mRecognizer.show();
	}

	/**
	 * http请求获取路段情况
	 */
	private void getRoadState() {
		// Sends the city held by the application with the road name; the time is in seconds, so
		// 12345678 ms becomes "12345".
		RequestParams params = new RequestParams();
		params.put("method", "traffic.info.ask");
		params.put("city", mApplication.getCity());
		params.put("rd", mSearchKey);
		params.put("timestamp",
				String.valueOf(System.currentTimeMillis() / 1000));
		HttpRestClient.postSignRouter(params, "1.0",
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						// Shows an animated 40 by 40 progress icon at the left of the search
						// field; each result path puts back the static search icon.
						AnimationDrawable drawable = (AnimationDrawable) getResources()
								.getDrawable(R.anim.progress);
						drawable.setBounds(0, 0, 40, 40);
						mSearchText.setCompoundDrawables(drawable, null, null,
								null);
						drawable.start();
					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							String path = response.getString("v");
							// An empty answer means the road is not known, so a recorded clip is
							// played instead of synthesized speech.
							if (TextUtils.isEmpty(path)) {
								if (mRawPlayer != null
										&& mRawPlayer.isPlaying()) {
									mRawPlayer.reset();
									mRawPlayer.release();
								}
								mSearchText
										.setCompoundDrawablesWithIntrinsicBounds(
												R.drawable.img_search_pressed,
												0, 0, 0);
								mRawPlayer = MediaPlayer.create(mContext,
										R.raw.unknow_road);
								mRawPlayer.start();
							} else if (mPlayer != null) {
								// Pauses any speech still playing from an earlier search before
								// starting the new answer.
								if (mPlayer.getState() == PcmPlayer.PLAY_STATE.PLAYING) {
									mPlayer.pause();
								}
								// Speaks the returned text with a 30000 buffer-time option; the
								// search icon is restored only when playback begins.
								mPlayer.playText(path, "tts_buffer_time=30000",
										new SynthesizerPlayerListener() {

											@Override
											public void onPlayResumed() {
											}

											@Override
											public void onPlayPercent(int percent,
													int beginPos, int endPos) {
											}

											@Override
											public void onPlayPaused() {
											}

											@Override
											public void onPlayBegin() {
												mSearchText
														.setCompoundDrawablesWithIntrinsicBounds(
																R.drawable.img_search_pressed,
																0, 0, 0);
											}

											@Override
											public void onEnd(SpeechError error) {
											}

											@Override
											public void onBufferPercent(
													int percent, int beginPos, int endPos) {
											}
										});
							}
						} catch (JSONException e) {
						}
					}

					@Override
					public void onFailure(Throwable e, String errorResponse) {
						// A failure with a plain text body is reported as a network error.
						mSearchText
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.img_search_pressed, 0, 0, 0);
						Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						mSearchText
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.img_search_pressed, 0, 0, 0);
						try {
							int errorCode = errorResponse.getInt("code");
							// Error code 9 plays the unknown-city clip and returns, so no toast is
							// shown; any other code or an unreadable body falls through to the
							// service-unavailable toast.
							if (errorCode == 9) {
								mRawPlayer = MediaPlayer.create(mContext,
										R.raw.unknow_city);
								mRawPlayer.start();
								return;
							}
						} catch (JSONException e1) {
						}
						Toast.makeText(mContext, R.string.service_unavailable,
								Toast.LENGTH_SHORT).show();
					}

				});

	}

	/**
	 * Lists the search history strings; every method reads the mHistoryList field at call time, so
	 * replacing that list takes effect after notifyDataSetChanged.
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
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled row view when one is passed in and inflates a new row only
			// otherwise.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.list_text_item, null);
			}
			TextView text = (TextView) view.findViewById(R.id.txt_item);
			text.setText(mHistoryList.get(position));
			return view;
		}

	}
}
