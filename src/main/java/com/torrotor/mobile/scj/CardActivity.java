/*
 * Shows one membership card passed in as the "card" parcelable extra. It refreshes the card from
 * the server on pull-down, deletes it after confirmation, and opens lists of flows, messages or
 * the store. It can also call the card's contact number. Every click handler and request callback
 * reads and writes the shared mCard, so mCard must be set by initViews before any of them runs.
 * New-content badges come first from the card's own flags, then from the application's store mark
 * map when a "state" broadcast arrives. Opening the flow or message list clears that badge.
 */
package com.torrotor.mobile.scj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Card;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.view.AutoExtendView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardActivity extends BaseActivity {
	/**
	 * Hidden while a refresh request is running and shown again when it finishes, so the card
	 * cannot be deleted mid-refresh.
	 */
	private View mDeleteView;
	private View mProcessView;
	
	private TextView mNumberView;
	private TextView mMoneyView;
	private TextView mDiscountView;
	private TextView mAddressView;
	private TextView mContactView;
	private View mFlowMarkView;
	private View mMsgMarkView;
	
	private Card mCard;
	/**
	 * Set in the refresh handler's onStart and cleared in onFinish; it stops pull-to-refresh from
	 * starting overlapping detail requests.
	 */
	private boolean mIsLoading;
	
	/**
	 * Format strings loaded in onCreate and reused by initViews and the refresh callback; each
	 * formatted result keeps its first three characters at normal size.
	 */
	private String mMoneyText;
	private String mDiscountText;
	/**
	 * Balance as first shown from the intent. It is never updated afterwards, so every refresh
	 * compares the server balance against this original value.
	 */
	private float mMoney;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card);
		
		mMoneyText = getString(R.string.overage);
		mDiscountText = getString(R.string.discount);
		
		initViews();
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mBroadcastReceiver, new IntentFilter("state"));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * Only broadcasts whose extras contain the "new_message" key cause the badges to be re-read;
	 * all other "state" broadcasts are ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey("new_message"))
				refreshNewMark();
		}
	};
	
	// Store mark values: 1 = new flow, 2 = new message, 3 = both, 0 = none
	protected void refreshNewMark() {
		// Scans the keys for this card's store id and stops at the first match. It only ever makes
		// badges visible, so a value of 0 or any other number leaves the current badges as they
		// are.
		HashMap<String, Integer> map = application.getStoreMarkMap();
		Integer val;
		for (String id : map.keySet()) {
			if (!id.equals(mCard.getStoreId()))
				continue;

			val = map.get(id);
			if (val == 1) {
				mFlowMarkView.setVisibility(View.VISIBLE);
			} else if (val == 2) {
				mMsgMarkView.setVisibility(View.VISIBLE);
			} else if (val == 3) {
				mFlowMarkView.setVisibility(View.VISIBLE);
				mMsgMarkView.setVisibility(View.VISIBLE);
			}
			
			break;
		}
	}

	private void initViews() {
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mDeleteView = findViewById(R.id.img_delete);
		mDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The positive button starts the delete request; the negative one just closes the
				// dialog.
				showConfirm(R.string.hint, R.string.delete_card_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteCard();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
		});
		
		AutoExtendView autoExtendView = (AutoExtendView) findViewById(R.id.scroll);
		autoExtendView.setHeaderView(findViewById(R.id.header));
		// Pulls that arrive while a request is in flight are dropped instead of queued.
		autoExtendView.setOnRefreshListener(new AutoExtendView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!mIsLoading)
					refreshCardData();
			}
		});
		
		mProcessView = findViewById(R.id.pgb_loading);
		
		mNumberView = (TextView) findViewById(R.id.txt_card_no);
		mMoneyView = (TextView) findViewById(R.id.txt_money);
		mDiscountView = (TextView) findViewById(R.id.txt_discount);
		mAddressView = (TextView) findViewById(R.id.txt_address);
		mContactView = (TextView) findViewById(R.id.txt_contact);
		
		mFlowMarkView = findViewById(R.id.img_flow_new);
		mMsgMarkView = findViewById(R.id.img_msg_new);
		
		// Opens list type 0 for this card and store. If the flow badge was showing, it removes the
		// flow part of the stored mark: 1 becomes 0 and 3 becomes 2, so a pending message badge
		// survives.
		findViewById(R.id.flow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(application, CardListActivity.class);
				intent.putExtra("card_list", 0);
				intent.putExtra("card_id", mCard.getId());
				intent.putExtra("store_id", mCard.getStoreId());
				startActivity(intent);
				
				if (mFlowMarkView.getVisibility() == View.VISIBLE) {
					mFlowMarkView.setVisibility(View.GONE);
					Integer val = application.getStoreMarkMap().get(mCard.getStoreId());
					if (val == 1) {
						application.getStoreMarkMap().put(mCard.getStoreId(), 0);
					} else if (val == 3) {
						application.getStoreMarkMap().put(mCard.getStoreId(), 2);
					}
				}
			}
		});
		
		// List type 1 is keyed by branch rather than card id. Clearing the message badge turns 2
		// into 0 and 3 into 1, which keeps the flow part.
		findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(application, CardListActivity.class);
				intent.putExtra("card_list", 1);
				intent.putExtra("branch_id", mCard.getBranchId());
				intent.putExtra("store_id", mCard.getStoreId());
				startActivity(intent);
				
				if (mMsgMarkView.getVisibility() == View.VISIBLE) {
					mMsgMarkView.setVisibility(View.GONE);
					Integer val = application.getStoreMarkMap().get(mCard.getStoreId());
					if (val == 2) {
						application.getStoreMarkMap().put(mCard.getStoreId(), 0);
					} else if (val == 3) {
						application.getStoreMarkMap().put(mCard.getStoreId(), 1);
					}
				}
			}
		});
		
		// List type 2 needs only the store id and has no badge to clear.
		findViewById(R.id.store).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(application, CardListActivity.class);
				intent.putExtra("card_list", 2);
				intent.putExtra("store_id", mCard.getStoreId());
				startActivity(intent);
			}
		});
		
		findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly instead of opening the dialer, which on
				// Android requires the CALL_PHONE permission.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mCard.getContact())));
			}
		});
		
		// Without extras, mCard stays unset and the views keep their layout defaults.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			mCard = extra.getParcelable("card");
			((TextView) findViewById(R.id.txt_title)).setText(mCard.getName());
			
			String cardNO = mCard.getNumber();
			if (TextUtils.isEmpty(cardNO)) cardNO = getString(R.string.temporary_member);
			mNumberView.setText(cardNO);
			
			mMoney = mCard.getMoney();
			// With a float balance such as 12.5, the formatted overage text has everything from
			// index 3 to the end drawn at 1.2 times the normal size.
			String text = String.format(mMoneyText, mMoney);
			SpannableString span = new SpannableString(text);
			span.setSpan(new RelativeSizeSpan(1.2f), 3, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mMoneyView.setText(span);
			
			text = String.format(mDiscountText, mCard.getDiscount());
			span = new SpannableString(text);
			span.setSpan(new RelativeSizeSpan(1.2f), 3, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mDiscountView.setText(span);
			
			mAddressView.setText(mCard.getAddress());
			mContactView.setText(mCard.getContact());
			
			// Initial badges come from the parcelled card; the store mark map is consulted only
			// when a broadcast arrives.
			if (mCard.hasNewFlow())
				mFlowMarkView.setVisibility(View.VISIBLE);
			if (mCard.isHasNewMsg())
				mMsgMarkView.setVisibility(View.VISIBLE);
		}
	}
	
	private void refreshCardData() {
		RequestParams params = new RequestParams();
		params.put("method", "member.card.detail");
		params.put("cardId", mCard.getId());
		// Seconds since the epoch, from integer division of the millisecond clock.
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		
		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// While loading, the progress view takes the place of the delete button; onFinish
				// reverses both changes.
				mIsLoading = true;
				mProcessView.setVisibility(View.VISIBLE);
				mDeleteView.setVisibility(View.GONE);
			}
			
			@Override
			public void onFinish() {
				mIsLoading = false;
				mProcessView.setVisibility(View.GONE);
				mDeleteView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				// Fields are overwritten on the shared mCard one by one. If any key is missing,
				// the JSONException stops the update there: setters already run keep their new
				// values, and none of the views is redrawn.
				try {
					JSONObject json = response.getJSONObject("data");
					mCard.setNumber(json.getString("cardNO"));
					mCard.setName(json.getString("cardName"));
					mCard.setType(json.getInt("cardType"));
					mCard.setExpire(json.getString("expireDate"));
					mCard.setDiscount(json.getString("discount"));
					mCard.setStoreId(json.getString("mainSpId"));
					mCard.setBranchId(json.getString("sp_id"));
					mCard.setAddress(json.getString("addr"));
					mCard.setContact(json.getString("tel"));
					// The balance is read as an int, while mMoney holds the original float
					// balance.
					mCard.setMoney(json.getInt("balance"));
					
					String cardNO = mCard.getNumber();
					if (TextUtils.isEmpty(cardNO)) cardNO = getString(R.string.temporary_member);
					mNumberView.setText(cardNO);
					
					// DataUtils.sMoney is written only when the server balance differs from the
					// balance first shown.
					if (mCard.getMoney() != mMoney)
						DataUtils.sMoney = mCard.getMoney();
					
					String text = String.format(mMoneyText, mCard.getMoney());
					SpannableString span = new SpannableString(text);
					span.setSpan(new RelativeSizeSpan(1.2f), 3, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mMoneyView.setText(span);
					
					text = String.format(mDiscountText, mCard.getDiscount());
					span = new SpannableString(text);
					span.setSpan(new RelativeSizeSpan(1.2f), 3, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mDiscountView.setText(span);
					
					mAddressView.setText(mCard.getAddress());
					mContactView.setText(mCard.getContact());
				} catch (JSONException e) {
				}
			}
		});
	}
	
	private void deleteCard() {
		RequestParams params = new RequestParams();
		params.put("method", "member.card.delete");
		params.put("cardId", mCard.getId());
		// Unlike the detail request, deletion also sends the session id, so an expired session can
		// produce error code 21 below.
		params.put("sessionId", application.getSessionId());
		params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		
		HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				showProgress("请稍候...");
			}

			@Override
			public void onSuccess(JSONObject response) {
				dissProgress();
				showToast(R.string.delete_success);
				// Static flag set before finishing, so other code can see that a card was removed.
				DataUtils.sIsCardDeleted = true;
				finish();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				dissProgress();
				showToast(R.string.network_error);
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				// On code 21, the same params and this handler are passed on for the retry and the
				// progress dialog stays open. A response with no "code" field, or any other code,
				// falls through to dismissing the dialog and showing the service-unavailable
				// toast.
				try {
					// Code 21: session expired, retry after renewing it
					if (response.getInt("code") == 21) {
						HttpRestClient.failedSessionProcess(application, params, this);
						return;
					}
				} catch (JSONException e) {
				}

				dissProgress();
				showToast(R.string.service_unavailable);
			}
		});
	}
}
