/*
 * Common base for the app's activities: onCreate caches the context, the SCJApplication and the
 * input method manager that the helpers here and subclasses rely on, so subclasses must call
 * super.onCreate before using them. Lifecycle hooks report resume and pause to MobclickAgent, keep
 * isPageStop and the application's background flag current, and request garbage collection. The
 * remaining methods are helpers: showConfirm and showDialog overloads that build LightDialogs, one
 * reused Toast, one progress dialog with a cancel flag, loading animations for submit buttons,
 * soft keyboard hiding, and a device identifier picked from a chain of sources and hashed with
 * MD5.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.HttpRestClient;
import com.torrotor.mobile.scj.model.DeviceInfo;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.torrotor.mobile.scj.view.LightDialog;
import com.torrotor.mobile.scj.view.ProcessDialog;
import com.umeng.analytics.MobclickAgent;

import java.security.MessageDigest;

public class BaseActivity extends Activity {

	protected Context context;
	protected SCJApplication application;
	protected ProcessDialog mDialog;
	private Toast mToast;
	/**
	 * True from onPause until the next onResume, so subclasses can tell whether the page is in the
	 * foreground.
	 */
	protected boolean isPageStop;
	protected InputMethodManager commomManager;
	/**
	 * Reset to false each time a progress dialog is shown and set to true when the user cancels a
	 * cancelable one, so callbacks can check it and drop results the user no longer waits for.
	 */
	protected boolean isProCanceledCallBackAbort = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		application = (SCJApplication) getApplication();
		commomManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPageStop = false;
		MobclickAgent.onResume(context);
		System.gc();
		System.runFinalization();
		// Cleared on every resume; onStop sets it again from DataUtils.isAppBackgroundRunning.
		application.setAppBackground(false);

	}

	@Override
	protected void onPause() {
		super.onPause();
		isPageStop = true;
		MobclickAgent.onPause(context);
		System.gc();
		System.runFinalization();
	}

	@Override
	protected void onStop() {
		super.onStop();
		application.setAppBackground(DataUtils.isAppBackgroundRunning(context));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		System.runFinalization();
	}

	/**
	 * Uses the default confirm and cancel labels and this activity as the dialog context.
	 */
	protected void showConfirm(int title, int msg,
			DialogInterface.OnClickListener pClickListener,
			DialogInterface.OnClickListener nClickListener) {
		showConfirm(context, title, msg, R.string.confirm, R.string.cancel,
				pClickListener, nClickListener);
	}

	/**
	 * show confirm
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @param pClickListener
	 * @param nClickListener
	 */
	protected void showConfirm(Context context, int title, int msg,
			DialogInterface.OnClickListener pClickListener,
			DialogInterface.OnClickListener nClickListener) {

		LightDialog.Builder builder = new LightDialog.Builder(context);
		// A title id of 0 means no title, since 0 is never a valid resource id.
		if (title != 0) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		// A null listener leaves that button out, so callers choose one or two buttons.
		if (pClickListener != null) {
			builder.setPositiveButton(R.string.confirm, pClickListener);
		}
		if (nClickListener != null) {
			builder.setNegativeButton(R.string.cancel, nClickListener);
		}
		LightDialog dialog = builder.create();
		// Back and outside touches cannot close it, so a button press is the only way out.
		dialog.setCancelable(false);
		dialog.show();
	}

	protected void showConfirm(Context context, String title, String msg,
			DialogInterface.OnClickListener pClickListener,
			DialogInterface.OnClickListener nClickListener) {

		LightDialog.Builder builder = new LightDialog.Builder(context);
		// An empty or null title string leaves the title out, matching the 0 check of the int
		// overloads.
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		if (pClickListener != null) {
			builder.setPositiveButton(R.string.confirm, pClickListener);
		}
		if (nClickListener != null) {
			builder.setNegativeButton(R.string.cancel, nClickListener);
		}
		LightDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * show confirm
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @param pTxt
	 * @param nText
	 * @param pClickListener
	 * @param nClickListener
	 */
	protected void showConfirm(Context context, int title, int msg, int pTxt,
			int nText, DialogInterface.OnClickListener pClickListener,
			DialogInterface.OnClickListener nClickListener) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		if (title != 0) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		if (pClickListener != null) {
			builder.setPositiveButton(pTxt, pClickListener);
		}
		if (nClickListener != null) {
			builder.setNegativeButton(nText, nClickListener);
		}
		LightDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	protected void showConfirm(Context context, String title, String msg,
			int pTxt, int nText, DialogInterface.OnClickListener pClickListener,
			DialogInterface.OnClickListener nClickListener) {

		LightDialog.Builder builder = new LightDialog.Builder(context);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		if (pClickListener != null) {
			builder.setPositiveButton(pTxt, pClickListener);
		}
		if (nClickListener != null) {
			builder.setNegativeButton(nText, nClickListener);
		}
		LightDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	protected void showDialog(int title, int msg,
			DialogInterface.OnClickListener listener) {
		// Unlike showConfirm, the title is always set and there is exactly one button.
		LightDialog.Builder builder = new LightDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.confirm, listener);
		LightDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	protected void showDialog(Context context, String title, String msg) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		// This variant closes itself on the button and stays cancelable by default, so back can
		// also close it.
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		LightDialog dialog = builder.create();
		dialog.show();
	}

	protected void showDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener listener) {
		// Defaults to a dialog that back or an outside touch cannot close.
		showDialog(context, title, msg, listener, false);
	}

	protected void showDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener listener, boolean isCancelable) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.confirm, listener);
		LightDialog dialog = builder.create();
		dialog.setCancelable(isCancelable);
		dialog.show();
	}

	protected void showToast(int res) {
		// Cancels the previous toast first, so rapid calls replace the message instead of queueing
		// toasts one after another.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(context, res, Toast.LENGTH_SHORT);
		mToast.show();
	}

	protected void showToast(String msg) {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	protected void showProgress() {
		// The flag is reset and any open progress dialog dismissed first, so mDialog always refers
		// to at most one dialog.
		isProCanceledCallBackAbort = false;
		dissProgress();
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	protected void showProgress(String msg) {
		isProCanceledCallBackAbort = false;
		dissProgress();
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setMessage(msg);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	protected void showProgress(String msg, boolean isCancel) {
		dissProgress();
		isProCanceledCallBackAbort = false;
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setMessage(msg);
		mDialog.setCancelable(isCancel);
		mDialog.setCanceledOnTouchOutside(false);
		// When the user cancels, the abort flag is set and HttpRestClient is asked to cancel the
		// requests tied to this context, so the callbacks for them can be skipped.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isProCanceledCallBackAbort = true;
				HttpRestClient.cancelRequests(context, true);
			}
		});
		mDialog.show();
	}

	protected void showProgress(boolean isCancel) {
		isProCanceledCallBackAbort = false;
		dissProgress();
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setCancelable(isCancel);
		mDialog.show();
		// This variant only sets the abort flag on cancel and does not call HttpRestClient, so any
		// running requests are left to the caller.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isProCanceledCallBackAbort = true;
			}
		});
	}

	protected void dissProgress() {
		if (mDialog != null) {
			mDialog.dismiss();
			// Nulled after dismissing so repeated calls do nothing and a new dialog can be
			// created.
			mDialog = null;
		}
	}

	/**
	 * Touch other place,hidden soft input
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch-down that reaches the activity, not consumed by a view, hides the keyboard of
		// the focused view; both checks guard against no focus or a detached view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null) {
				if (getCurrentFocus().getWindowToken() != null) {
					commomManager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key-down by finishing at once and consuming the event, so the
		// matching key-up and any onBackPressed override never run.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/*
	 * 用于提交信息之前的loading处理
	 */
	protected void commitAnimation(LinearLayout button, ImageView loading,
			TextView tv, String text) {
		// A linear interpolator keeps the loading spin at constant speed; the button stays
		// disabled until clearCommitAnimation re-enables it.
		Animation operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		loading.startAnimation(operatingAnim);
		loading.setVisibility(View.VISIBLE);
		tv.setText(text);
		button.setEnabled(false);
	}

	protected void clearCommitAnimation(LinearLayout button, ImageView loading,
			TextView tv, String text, boolean isDone) {
		loading.clearAnimation();
		// When done, the image stays visible with the done drawable as its background; otherwise
		// it is hidden.
		if (isDone) {
			loading.setBackgroundResource(R.drawable.done);
		} else {
			loading.setVisibility(View.GONE);
		}
		tv.setText(text);
		button.setEnabled(true);
	}

	protected void clearCommitAnimation(LinearLayout button, ImageView loading,
			TextView tv, String text, boolean isDone, boolean isEnable) {
		loading.clearAnimation();
		if (isDone) {
			loading.setBackgroundResource(R.drawable.done);
		} else {
			loading.setVisibility(View.GONE);
		}
		tv.setText(text);
		// Same as the five-argument overload, but the caller decides whether the button is enabled
		// again.
		button.setEnabled(isEnable);
	}

	protected void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses the decor view's window token, so it works without a focused view, unlike
			// onTouchEvent.
			imm.hideSoftInputFromWindow(this.getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

	// 获取用户手机的设备号
	protected DeviceInfo getDeviceUUID2() {
		// Sources are tried in order and source records which one won: 1 device id, 2 ANDROID_ID,
		// 3 MAC address, 4 SIM serial. The first two must also pass validateId, the later two only
		// need to be non-empty. For example, a device id of "000000000000000" fails validateId, so
		// ANDROID_ID is tried with source 2. The result is null only when the final value is
		// empty; otherwise the stored identifier is the MD5 hash, not the raw value.
		int source = 0;
		String profileId = "";
		DeviceInfo info = null;
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		profileId = tm.getDeviceId();
		source = 1;
		if (TextUtils.isEmpty(profileId) || !validateId(profileId)) {
			profileId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			source = 2;
		}
		if (TextUtils.isEmpty(profileId) || !validateId(profileId)) {
			profileId = getMacAddress();
			source = 3;
		}
		if (TextUtils.isEmpty(profileId)) {
			profileId = "" + tm.getSimSerialNumber();
			source = 4;
		}
		if (!TextUtils.isEmpty(profileId)) {
			info = new DeviceInfo();
			info.setmIdentify(encodeByMD5(profileId));
			info.setmSource(source);
		}
		return info;
	}

	@SuppressLint("DefaultLocale")
	public static String encodeByMD5(String originString) {
		String result = "";
		if (originString != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] results = md.digest(originString.getBytes());
				String resultString = byteArrayToHexString(results);
				result = resultString.toUpperCase();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	private static String byteArrayToHexString(byte[] b) {
		StringBuffer resultSb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			resultSb.append(byteToHexString(b[i]));
		}
		return resultSb.toString();
	}

	/**
	 * Adding 256 maps a signed byte onto 0 to 255 before splitting it into two digits; for example
	 * -85 becomes 171, which is 10 and 11, giving "ab".
	 */
	private static String byteToHexString(byte b) {
		int n = b;
		if (n < 0)
			n += 256;
		int d1 = n / 16;
		int d2 = n % 16;
		return hexDigits[d1] + hexDigits[d2];
	}

	/**
	 * Only exact matches are rejected. The id must not be null; getDeviceUUID2 calls this only
	 * after its empty check.
	 */
	protected boolean validateId(String id) {
		String[] exceptStrings = { "000000000000000", "0000000000000000",
				"***************", "****************", "9774d56d682e549c" };
		for (String exceptString : exceptStrings) {
			if (id.equals(exceptString)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Lowercase digits; encodeByMD5 upper-cases the joined result.
	 */
	private static final String hexDigits[] = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

	@SuppressLint("DefaultLocale")
	public String getMacAddress() {
		WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = null;
		if (wifiManager == null) {
			info = null;
		} else {
			info = wifiManager.getConnectionInfo();
		}

		String macAddress = PrefUtils
				.getString(application, "com.torrotor.mobile.scj.device_mac", "");
		if (info != null && TextUtils.isEmpty(macAddress)) {// 获取之前保存的
			if (!TextUtils.isEmpty(info.getMacAddress())) {
				macAddress = info.getMacAddress().toLowerCase();// 如果有，小写转换
			}
		}
		if (TextUtils.isEmpty(macAddress)) {
			if (wifiManager != null && !wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
				wifiManager.setWifiEnabled(false);
			}
		}
		return macAddress;
	}

}
