/*
 * Fragments hosted by MainActivity get a typed host and an application reference in onAttach, and
 * a pause flag set in onPause and cleared in onResume. activity and application stay null until
 * attachment, so the toast and dialog helpers must not run before onAttach.
 */
package com.torrotor.mobile.scj.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.torrotor.mobile.scj.MainActivity;
import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.view.ProcessDialog;

/**
 * Base for the fragments hosted by MainActivity: keeps the host activity and the application,
 * tracks whether the page is paused so that late network callbacks can skip their UI work, and
 * holds one toast and one progress dialog, as BaseFragmentActivity does for screens.
 */
public class BaseFragment extends Fragment {
	/** 所在页面 */
	protected MainActivity activity;
	/** 整个应用 */
	protected SCJApplication application;
	/** 提示框 */
	protected ProcessDialog mDialog;
	/** 页面是否处在暂停状态 */
	protected boolean isPageStop;

	private Toast mToast;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Because of this cast the fragments can only attach to MainActivity; any other host
		// throws ClassCastException here.
		this.activity = (MainActivity) activity;
		application = (SCJApplication) activity.getApplication();
	}

	@Override
	public void onResume() {
		super.onResume();
		isPageStop = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		isPageStop = true;
	}

	protected void showToast(int res) {
		// 取消上一个提示，连续调用时替换文字而不是排队
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(activity, res, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/** 显示进度条 */
	protected void showProgress() {
		// Any dialog already showing is dismissed first, so repeated calls never stack dialogs or
		// lose the reference to an open one.
		dissProgress();
		mDialog = ProcessDialog.createDialog(activity);
		// The dialog cannot be cancelled by the user, so only dissProgress closes it. Every
		// showProgress therefore needs a dissProgress on each result path.
		mDialog.setCancelable(false);
		mDialog.show();
	}

	/** 撤销进度条 */
	protected void dissProgress() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
