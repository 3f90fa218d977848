/*
 * Builds the "more" menu screen, where each row opens another activity. The vehicle and binding
 * rows open VehicleActivity only when the user is logged in, and otherwise open LoginActivity. The
 * state button either logs the user out or sends them to log in. Both of its paths end the same
 * way: cached data is cleared, LoginActivity is started with a "login" extra and CLEAR_TOP, and
 * the host activity is finished. onResume refreshes the nickname and the button label, so both
 * follow login changes made on other screens. The inherited application and activity fields are
 * used throughout.
 */
package com.torrotor.mobile.scj.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrotor.mobile.scj.AboutActivity;
import com.torrotor.mobile.scj.AccountActivity;
import com.torrotor.mobile.scj.DraftActivity;
import com.torrotor.mobile.scj.LoginActivity;
import com.torrotor.mobile.scj.R;
import com.torrotor.mobile.scj.SettingActivity;
import com.torrotor.mobile.scj.VehicleActivity;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class MoreFragment extends BaseFragment {

    /**
     * Filled in onResume rather than onCreateView, so it updates each time the screen comes back,
     * for example after logging in.
     */
    private TextView mAccountView;
    /**
     * The label is set in onResume, but the click handler rechecks the login state, so the action
     * does not depend on the label.
     */
    private Button mStateButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more, container, false);

        mAccountView = (TextView) v.findViewById(R.id.txt_account);
        // Unlike the vehicle and binding rows, the account row opens its activity without checking
        // the login state.
        v.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(application, AccountActivity.class);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.vehicle_management).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users get LoginActivity instead, entering with the rise animation and
                // with no exit animation.
                if (application.isLogon()) {
                    Intent intent = new Intent(application, VehicleActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(application, LoginActivity.class);
                    startActivity(intent);
                    // Placed right after startActivity so the animation applies to that
                    // transition.
                    activity.overridePendingTransition(R.anim.rise, 0);
                }
            }
        });

        v.findViewById(R.id.draft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(application, DraftActivity.class);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.mcp_binding).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (application.isLogon()) {
                    Intent intent = new Intent(application, VehicleActivity.class);
                    // Opens the same activity as the vehicle row; the only difference is the
                    // "mp_bind" extra set to true.
                    intent.putExtra("mp_bind", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(application, LoginActivity.class);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.rise, 0);
                }
            }
        });

        v.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(application, SettingActivity.class);
                startActivity(intent);
            }
        });

        v.findViewById(R.id.about_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(application, AboutActivity.class);
                startActivity(intent);
            }
        });

        mStateButton = (Button) v.findViewById(R.id.btn_state);
        mStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (application.isLogon()) {
                    logout();
                } else {
                    // Clears the cache just as logout's onFinish does, so both paths reach the
                    // login screen in the same state.
                    application.clearCached();
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("login", true);
                    // CLEAR_TOP removes any activities above an existing LoginActivity in the
                    // task, and finishing the host activity means back does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    activity.finish();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The nickname is set before the login check, so it shows whatever the cached user info
        // holds in either state.
        mAccountView.setText(application.getUserInfo().getNickName());
        if (application.isLogon()) {
            mStateButton.setText(R.string.logout);
        } else {
            mStateButton.setText(R.string.login);
        }
    }

    /**
     * Sends "account.logout" with a Unix timestamp in seconds; for example, 1700000000123 ms
     * divided by 1000 gives "1700000000".
     */
    private void logout() {
        RequestParams params = new RequestParams();
        params.put("method", "account.logout");
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));

        HttpRestClient.postSignRouter(params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // Paired with dissProgress in onFinish, so each shown progress indicator gets
                // exactly one dismiss.
                showProgress();
            }

            @Override
            public void onFinish() {
                // loopj calls onFinish after both success and failure, and no response handler is
                // overridden here, so the local logout happens even if the server call fails.
                dissProgress();
                application.clearCached();
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("login", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                activity.finish();
            }
        });
    }
}
