/*
 * Lets the user rate a store as good or bad, with an optional comment of up to 140 characters, and
 * submits the rating to the server. The launching intent decides which kind of comment is sent: a
 * "flow_id" extra switches to member comments tied to that transaction id, otherwise an order
 * comment is sent. The commit button is disabled while a request is in flight and re-enabled when
 * the request finishes or the input is incomplete. An expired session is passed back to
 * HttpRestClient with the original parameters and this handler.
 */
package com.torrotor.mobile.scj;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价店铺页面
 */
public class StoreEvaluationActivity extends BaseActivity {

	private static final int TYPE_FLOW = 1;
	private EditText mContentText;
	private TextView mCommitView;
	private TextView mLenView;
	private String mLenText;
	/**
	 * 0 for an order comment, TYPE_FLOW when a flow id was supplied.
	 */
	private int mType = 0;
	// 评价商店的result: 1 坏评, 0 好评; -1 为未选择
	private int mResult = -1;
	// 流水号，mType为1时使用
	private String mFlowId;
	private String mStoreId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_evaluation);
		mLenText = getString(R.string.remain_text_length);
		Bundle data = getIntent().getExtras();
		if (data != null) {
			if (data.containsKey("flow_id")) {
				mFlowId = data.getString("flow_id");
				mType = TYPE_FLOW;
			}
			mStoreId = data.getString("store_id");
		}
		initViews();

	}

	private void initViews() {
		// 返回
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mContentText = (EditText) findViewById(R.id.edt_content);
		mCommitView = (TextView) findViewById(R.id.txt_commit);
		mLenView = (TextView) findViewById(R.id.txt_size);
		// The counter starts at the full 140-character allowance.
		mLenView.setText(String.format(mLenText, 140));

		// 评价输入框
		mContentText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				// Shows the characters left, for example 115 after 25 have been typed; the count
				// can go below zero because the field itself is not limited here.
				mLenView.setText(String.format(mLenText,
						140 - text.length()));
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Any edit or rating choice turns the commit button back on and recolors it.
				if (!mCommitView.isEnabled()) {
					mCommitView.setEnabled(true);
					mCommitView.setTextColor(0xFF38ABDC);
				}
			}
		});

		// 评价选择
		((RadioGroup) findViewById(R.id.rg_evaluation))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The good button maps to 0 and any other checked button to 1.
						mResult = (checkedId == R.id.rdb_good) ? 0 : 1;
						if (!mCommitView.isEnabled()) {
							mCommitView.setEnabled(true);
							mCommitView.setTextColor(0xFF38ABDC);
						}
					}

				});

		// 提交按钮
		mCommitView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Disabled until commit either rejects the input or the request finishes, so one
				// tap sends at most one request.
				v.setEnabled(false);
				commit(v);
			}
		});
	}

	private void commit(final View view) {
		if (mResult < 0) {
			showToast(R.string.evaluation_is_unselected);
			view.setEnabled(true);
		} else {
			String content = mContentText.getText().toString();
			final RequestParams params = new RequestParams();
			// Order comments use router version 1.1, member comments version 1.0 with the
			// transaction id.
			String version = "1.1";
			if (mType == TYPE_FLOW) {
				version = "1.0";
				params.put("method", "member.comment.save");
				params.put("transId", mFlowId);
			} else {
				params.put("method", "order.comment.save");
			}
			params.put("sessionId", application.getSessionId());
			params.put("sp_id", mStoreId);
			params.put("result", String.valueOf(mResult));
			// An empty comment is left out of the request, so a rating can be sent alone.
			if (!TextUtils.isEmpty(content)) {
				params.put("content", content);
			}
			params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			HttpRestClient.postSignRouter(params, version,
					new JsonHttpResponseHandler() {

						@Override
						public void onStart() {
							showProgress("请稍候...");
						}

						@Override
						public void onFinish() {
							// Runs after success or failure, so the button is usable again if the
							// screen stays open.
							view.setEnabled(true);
						}

						@Override
						public void onSuccess(JSONObject response) {
							dissProgress();
							try {
								if (response.getBoolean("successful")) {
									showToast(R.string.evaluation_commit_success);
									finish();
								} else {
									// For member comments a refusal is shown as already rated;
									// otherwise as a failed commit.
									showToast(mType == TYPE_FLOW ? R.string.evaluation_is_committed : R.string.evaluation_commit_failed);
								}
							} catch (JSONException e) {
							}
						}

						@Override
						public void onFailure(Throwable e, String errorResponse) {
							showToast(R.string.network_error);
							dissProgress();
						}

						@Override
						public void onFailure(Throwable e, JSONObject errorResponse) {
							try {
								int errorCode = errorResponse.getInt("code");
								if (errorCode == 21) {
									//登录态过期
									HttpRestClient.failedSessionProcess(context, params, this);
									return;
								}
							} catch (JSONException j) {}
							dissProgress();
							showToast(R.string.service_unavailable);

						}

					});
		}
	}

}
