/*
 * Shows one store passed in the "store" extra and lets the user open its card lists, call it, or
 * claim its membership card with the member.card.receive request. The claim button is disabled
 * while the request runs and enabled again in onFinish, and a user who is not logged in is sent to
 * LoginActivity instead. A successful claim sets the shared DataUtils.sHasNewCard flag and closes
 * the screen.
 */
package com.torrotor.mobile.scj;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.Store;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.view.AutoExtendView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ObtainCardActivity extends BaseActivity {
    /**
     * Sent as branch_id when the card list is opened from the message row.
     */
    private static final String NON_STORE = "0";
    private Store mStore;
    /**
     * mStore is set only from the intent extras, and every click handler reads it.
     */
    private TextView mAddressView, mContactView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obtain_card);

        initViews();
    }

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        AutoExtendView scrollView = (AutoExtendView) findViewById(R.id.scroll);
        scrollView.setHeaderView(findViewById(R.id.header));

        mAddressView = (TextView) findViewById(R.id.txt_address);
        mContactView = (TextView) findViewById(R.id.txt_contact);

        // Opens the card list with card_list 1 and branch_id NON_STORE; the store row opens it
        // with card_list 2 and no branch_id.
        findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(application, CardListActivity.class);
                intent.putExtra("card_list", 1);
                intent.putExtra("branch_id", NON_STORE);
                intent.putExtra("store_id", mStore.getId());
                startActivity(intent);
            }
        });

        findViewById(R.id.store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(application, CardListActivity.class);
                intent.putExtra("card_list", 2);
                intent.putExtra("store_id", mStore.getId());
                startActivity(intent);
            }
        });

        findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly rather than opening the dialer, so the app
                // needs the CALL_PHONE permission.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mStore.getTelephone())));
            }
        });

        findViewById(R.id.btn_obtain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the login check so that repeated taps cannot start
                // a second request. It is enabled again at once when the user is sent to log in.
                v.setEnabled(false);
                if (application.isLogon())
                    obtain(v);
                else {
                    v.setEnabled(true);
                    startActivity(new Intent(application, LoginActivity.class));
                    overridePendingTransition(R.anim.rise, 0);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mStore = extras.getParcelable("store");
            ((TextView) findViewById(R.id.txt_title)).setText(mStore.getName());
            mAddressView.setText(mStore.getAddress());
            mContactView.setText(mStore.getTelephone());
        }
    }

    private void obtain(final View view) {
        final RequestParams params = new RequestParams();
        params.put("method", "member.card.receive");
        params.put("sessionId", application.getSessionId());
        // The store's id is sent as mainSpId.
        params.put("mainSpId", mStore.getId());
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showProgress("请稍候...");
            }

            @Override
            public void onFinish() {
                // Runs after success or failure alike, so the button is usable again whatever the
                // outcome.
                view.setEnabled(true);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The progress dialog is dismissed on every path except code 21, where the session
                // handler takes over the request.
                dissProgress();
                try {
                    // A false "successful" shows already_have_card and keeps the screen open; a
                    // JSON error shows nothing.
                    if (response.getBoolean("successful")) {
                        showToast(R.string.receive_success);
                        // The flag is shared through DataUtils, so other screens can see that a
                        // card was added.
                        if (!DataUtils.sHasNewCard)
                            DataUtils.sHasNewCard = true;
                        finish();
                    }
                    else
                        showToast(R.string.already_have_card);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                dissProgress();
                showToast(R.string.network_error);
            }

            @Override
            public void onFailure(Throwable error, JSONObject response) {
                try {
                    // Code 21 hands the same params and this handler to failedSessionProcess,
                    // leaving the progress dialog up. The return skips the service_unavailable
                    // toast.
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
