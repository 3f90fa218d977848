/*
 * Shows the about screen with the app's version name, a marker when the application reports a
 * pending update, and rows to go back, check for an update or dial the contact number. onCreate
 * inflates the layout, then finds the views, wires this activity as their one click listener and
 * fills them, in that order, because the later two steps use the fields findViews sets. The update
 * row reads the update text and download URL from static fields of MainActivity and hands the URL
 * to UpdateService.
 */
package com.torrotor.mobile.scj;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.scj.service.UpdateService;
import com.torrotor.mobile.scj.utils.IntentUtils;
import com.torrotor.mobile.scj.view.LightDialog;

public class AboutUsActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView mBackIv;
	private RelativeLayout mContactUsRl;
	private RelativeLayout mAppUpdateDownLoadRl;
	private TextView mHasNewUpdateTv;
	private TextView mVersionTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about_us);

		findViews();
		addListeners();
		initViews();
	}

	private void findViews() {
		mBackIv = (ImageView) findViewById(R.id.act_about_us_back_iv);
		mContactUsRl = (RelativeLayout) findViewById(R.id.act_about_us_contact_rl);
		mAppUpdateDownLoadRl = (RelativeLayout) findViewById(R.id.act_about_us_update_app_rl);
		mHasNewUpdateTv = (TextView) findViewById(R.id.act_about_us_has_new_tv);
		mVersionTv = (TextView) findViewById(R.id.act_about_us_version_tv);
	}

	private void addListeners() {
		mBackIv.setOnClickListener(this);
		mContactUsRl.setOnClickListener(this);
		mAppUpdateDownLoadRl.setOnClickListener(this);
	}

	/**
	 * Runs only from onCreate, so the new-version marker shows the application flag as it was when
	 * the screen was created; nothing here refreshes it on resume.
	 */
	private void initViews() {
		mVersionTv.setText("Version:" + application.getAppVerName());
		if (application.isHasUpdateApp()) {
			mHasNewUpdateTv.setVisibility(View.VISIBLE);
		} else {
			mHasNewUpdateTv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_about_us_back_iv:
			finish();
			break;
		case R.id.act_about_us_update_app_rl:
			// The flag is checked again at click time, so an update reported after creation still
			// opens the dialog even if the marker is hidden.
			if (application.isHasUpdateApp()) {
				LightDialog.Builder builder = new LightDialog.Builder(this);
				builder.setTitle(R.string.has_new_version_app);
				builder.setMessage(MainActivity.appUpdateContent);
				builder.setPositiveButton(R.string.update_confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent updateIntent = new Intent(
										AboutUsActivity.this,
										UpdateService.class);
								// The download URL travels as an intent extra under this fully
								// qualified key, and whatever reads the intent has to use the same
								// key.
								updateIntent.putExtra("com.torrotor.mobile.scj.app_update_url",
										MainActivity.appDownUrl);
								startService(updateIntent);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(R.string.see_later,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				LightDialog dialog = builder.create();
				// Not cancelable, so back or an outside touch cannot close it; only one of the two
				// buttons ends it.
				dialog.setCancelable(false);
				dialog.show();
			} else {
				showToast(R.string.current_is_newest_version);
			}

			break;
		case R.id.act_about_us_contact_rl:
			// IntentUtils.startDial builds the dial intent from the number kept in string
			// resources; this line only starts it.
			startActivity(IntentUtils.startDial(getString(R.string.contact_us_telnum)));
			break;
		default:
			break;
		}
	}
}
