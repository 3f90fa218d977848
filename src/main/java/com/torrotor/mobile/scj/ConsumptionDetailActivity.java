/*
 * Shows one transaction passed in from ConsumptionActivity and lets the user rate the store or
 * delete the record. The CardRecord and store id arrive as intent extras. deleteFlow posts
 * member.trans.delete and, on success, sets DataUtils.sIsFlowDeleted and finishes. That flag is
 * how the list screen learns to drop the row it opened.
 */
package com.torrotor.mobile.scj;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.CardRecord;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumptionDetailActivity extends BaseActivity {
	
	/**
	 * Record parcelled by the list screen, read by the display code and by the evaluate and delete
	 * handlers.
	 */
	private CardRecord mRecord;
	private String mStoreId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consumption_detail);
		initViews();
	}
	
	private void initViews() {
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_evaluate).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(application, StoreEvaluationActivity.class);
				intent.putExtra("store_id", mStoreId);
				intent.putExtra("flow_id", mRecord.getId());
				startActivity(intent);
			}
		});
		findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletion runs only after the confirm button is pressed; the other button just
				// dismisses the dialog.
				showConfirm(R.string.hint, R.string.delete_confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteFlow();
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		});
		
		ImageView typeView = (ImageView) findViewById(R.id.img_type);
		TextView titleView = (TextView) findViewById(R.id.txt_title);
		TextView timeView = (TextView) findViewById(R.id.txt_time);
		TextView moneyView = (TextView) findViewById(R.id.txt_money);
		TextView numberView = (TextView) findViewById(R.id.txt_number);
		TextView cateView = (TextView) findViewById(R.id.txt_category);
		TextView itemView = (TextView) findViewById(R.id.txt_items);
		TextView operatorView = (TextView) findViewById(R.id.txt_operator);
		TextView messageView = (TextView) findViewById(R.id.txt_message);
		
		Bundle bundle = getIntent().getExtras();
		// The views stay unfilled when the activity starts without extras.
		if (bundle != null) {
			mStoreId = bundle.getString("store_id");
			mRecord = bundle.getParcelable("card_record");
			
			typeView.setImageResource(mRecord.getType() == 2 ? 
					R.drawable.ic_recharge : R.drawable.ic_consumption);
			// Same title scheme as the list row: the store name plus TYPE_DESC at index type minus
			// one.
			titleView.setText(mRecord.getStoreName() + CardRecord.TYPE_DESC[mRecord.getType() - 1]);
			timeView.setText(mRecord.getCreated());
			// This screen passes false where the list passes true, so the two screens format the
			// amount differently.
			moneyView.setText(DataUtils.convertMoney(mRecord.getMoney(), false));
			if (mRecord.getType() == 2) {
				moneyView.setTextColor(0xFFCF372D);
			} else {
				moneyView.setTextColor(0xFF03A200);
			}
			numberView.setText(mRecord.getSerials());
			cateView.setText(mRecord.getCategories());
			// Shows the items as one text value rather than one label per item, as the list row
			// does.
			itemView.setText(mRecord.getItemsText());
			operatorView.setText(mRecord.getOperator());
			messageView.setText(mRecord.getInfo());
		}
	}

	private void deleteFlow() {
		RequestParams params = new RequestParams();
		params.put("method", "member.trans.delete");
		params.put("cardId", mRecord.getCardId());
		params.put("transId", mRecord.getId());
		// Unlike the list request, deletion sends the session id, and the error handler gives code
		// 21 special treatment.
		params.put("sessionId", application.getSessionId());
        // Unix time in seconds.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        
        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				dissProgress();
				showToast(R.string.delete_success);
				// Set before finish so that ConsumptionActivity.onResume sees it when that screen
				// returns to the front and removes the row.
				DataUtils.sIsFlowDeleted = true;
				finish();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				dissProgress();
				showToast(R.string.network_error);
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				try {
					// For code 21 the handler passes the same params and itself to
					// failedSessionProcess and returns without dismissing the progress dialog or
					// showing a toast. Any other code, or a body without one, gets the generic
					// message.
					if (response.getInt("code") == 21) {
						HttpRestClient.failedSessionProcess(application, params, this);
						return;
					}
				} catch (JSONException e) {
				}
				
				dissProgress();
				showToast(R.string.service_unavailable);
			}

			@Override
			public void onStart() {
				// The progress dialog stays up for the request. Every outcome except code 21
				// dismisses it.
				showProgress("请稍候...");
			}
		});		
	}
}
