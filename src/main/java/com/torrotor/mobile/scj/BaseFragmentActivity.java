/*
 * Base activity that sets up shared context, application and input-method references in onCreate
 * and tracks a paused flag and the application's background state across the lifecycle. It gives
 * subclasses helpers for LightDialog prompts, a single reusable toast, a single ProcessDialog
 * progress indicator and a loading animation on a submit button. The progress helpers share
 * mDialog and isProCanceledCallBackAbort. Each show dismisses any earlier dialog and clears the
 * abort flag. A user cancel sets the flag, so response callbacks can ignore late results. onCreate
 * must run before any helper, because they all use context or application.
 */
package com.torrotor.mobile.scj;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.view.LightDialog;
import com.torrotor.mobile.scj.view.ProcessDialog;
import com.umeng.analytics.MobclickAgent;

public class BaseFragmentActivity extends FragmentActivity {
	/** 输入法管理器 */
	protected InputMethodManager commomManager;
	/** 充当上下文 */
	protected Context context;
	/** 整个应用 */
	protected SCJApplication application;
	/** 提示框 */
	protected ProcessDialog mDialog;
	/** 页面是否处在暂停状态 */
	protected boolean isPageStop;
	/** 滚动条回调取消 */
	protected boolean isProCanceledCallBackAbort = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is this activity itself, so dialogs and toasts built from it belong to this
		// window.
		context = this;
		// The cast assumes SCJApplication is the registered application class; any other class
		// makes it throw ClassCastException.
		application = (SCJApplication)getApplication();
		commomManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared here and set again in onPause, so callbacks that check isPageStop skip results
		// that arrive while this screen is not in the foreground.
		isPageStop = false;
		/** 友盟统计 */
		MobclickAgent.onResume(context);
		// Marks the app as foreground on every resume; onStop recomputes the flag from
		// DataUtils.isAppBackgroundRunning instead of simply setting it to true.
		application.setAppBackground(false);
		// Asks for a garbage collection and for pending finalizers to run on resume, pause and
		// destroy; both calls are only requests to the runtime.
		System.gc();
		System.runFinalization();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPageStop = true;
		/** 友盟统计 */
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
	 * 提供两个按钮的提示框
	 * @param title
	 * @param msg
	 * @param pClickListener
	 * @param nClickListener
	 */
	
	protected void showConfirm(int title, int msg, 
			DialogInterface.OnClickListener pClickListener, 
			DialogInterface.OnClickListener nClickListener) {
		// Delegates to the overload that takes label resources, passing confirm and cancel as the
		// button texts and this activity as the context.
		showConfirm(context, title, msg, R.string.confirm, R.string.cancel, pClickListener, nClickListener);
	}
	
	/**
	 * A title id of 0 means no title. A button is added only when its listener is non-null, so a
	 * null nClickListener gives a single-button dialog. The dialog is made non-cancelable, so it
	 * closes through a button.
	 */
	protected void showConfirm(Context context, int title, int msg, 
			DialogInterface.OnClickListener pClickListener, 
			DialogInterface.OnClickListener nClickListener) {

		LightDialog.Builder builder = new LightDialog.Builder(context);
		
		if (title != 0) {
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
	 * String variant of the same dialog; a null or empty title is skipped through
	 * TextUtils.isEmpty.
	 */
	protected void showConfirm(Context context, String title, String msg,
			DialogInterface.OnClickListener pClickListener,
			DialogInterface.OnClickListener nClickListener) {

		LightDialog.Builder builder = new LightDialog.Builder(context);
		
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
	 * Same as the int variant, but the caller picks the label resources pTxt and nText. Each label
	 * is still used only when its listener is non-null.
	 */
	protected void showConfirm(Context context, int title, int msg,int pTxt,int nText,
			DialogInterface.OnClickListener pClickListener, 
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
	
	
	/**
	 * String-title variant with caller-chosen button labels; the title rule is the same as the
	 * other String overloads.
	 */
	protected void showConfirm(Context context, String title, String msg,int pTxt,int nText,
			DialogInterface.OnClickListener pClickListener, 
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
	
	
	
	/**
	 * Unlike showConfirm, the title is always set and the confirm button is always added, whatever
	 * listener is.
	 */
	protected void showDialog(int title, int msg, final DialogInterface.OnClickListener listener) {
		LightDialog.Builder builder = new LightDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.confirm, listener);
		LightDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * setCancelable is never called here, unlike the other helpers. The confirm button only
	 * dismisses the dialog.
	 */
	protected void showDialog(Context context, String title, String msg) {

		LightDialog.Builder builder = new LightDialog.Builder(context);
		
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		
		LightDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Defaults to a non-cancelable dialog.
	 */
	protected void showDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener listener) {
		showDialog(context, title, msg, listener, false);
	}
	
	protected void showDialog(Context context, String title, String msg, 
			final DialogInterface.OnClickListener listener, boolean isCancelable) {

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

	/**
	 * Holds the last toast, so the next call can cancel it instead of queueing behind it.
	 */
	private Toast mToast;

	/**
	 * Cancels any showing toast before making a new one, so rapid calls show only the latest
	 * message.
	 */
	protected void showToast(int res) {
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
	
	/** 显示进度条 */
	protected void showProgress() {
		// The abort flag is cleared for the new request before any old dialog is dismissed and
		// replaced.
		isProCanceledCallBackAbort = false;
		dissProgress();
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	/** 显示进度条 */
	protected void showProgress(String msg) {
		isProCanceledCallBackAbort = false;
		dissProgress();
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setMessage(msg);
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	/** 显示进度条 */
	protected void showProgress(String msg, boolean isCancel) {
		dissProgress();
		isProCanceledCallBackAbort = false;
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setMessage(msg);
		mDialog.setCancelable(isCancel);
		// Outside touches never cancel it, even when isCancel is true.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Raises the abort flag so response handlers that check it drop the result, then
				// asks HttpRestClient to cancel the requests tied to this context, passing true.
				isProCanceledCallBackAbort = true;
				HttpRestClient.cancelRequests(context, true);
			}
		});
		mDialog.show();
	}
	
	/** 显示进度条 */
	protected void showProgress(boolean isCancel) {
		isProCanceledCallBackAbort = false;
		dissProgress();
		mDialog = ProcessDialog.createDialog(context);
		mDialog.setCancelable(isCancel);
		mDialog.show();
		// Unlike the String overload, this cancel listener only raises the abort flag and makes no
		// HttpRestClient call. It is attached after show(), which still catches any later cancel.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isProCanceledCallBackAbort = true;
			}
		});
	}

	/** 撤销进度条 */
	protected void dissProgress() {
		// Clearing the field after dismissal means a second call, or a call when nothing is shown,
		// does nothing.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	

	/**  
	 * 点击空白处收回键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no view consumed. A press there hides
		// the keyboard when a focused view has a window token, and the event still goes on to
		// super.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				commomManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled;
		// A back press finishes the activity on key-down and reports the event handled, so super
		// never sees that down event.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		
		return handled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	
	
	//开始动画；
	protected void commitAnimation(LinearLayout button,ImageView loading,TextView tv,String text){
		// A LinearInterpolator makes the loading animation play at a steady rate. The button is
		// disabled while it runs, so it cannot be pressed again.
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		     operatingAnim.setInterpolator(lin);
		  loading.startAnimation(operatingAnim);
		loading.setVisibility(View.VISIBLE);
		tv.setText(text);
		button.setEnabled(false);
	}
	//清除结束动画；
	protected void clearCommitAnimation(LinearLayout button,ImageView loading,TextView tv,String text,boolean isDone){
		loading.clearAnimation();
		// When isDone is true the view stays visible with the done drawable as its background;
		// otherwise it is hidden. In both cases the button is enabled again.
		if (isDone) {
			loading.setBackgroundResource(R.drawable.done);
		} else {
			loading.setVisibility(View.GONE);
		}
		tv.setText(text);
		button.setEnabled(true);
	}
	
	//清除结束动画，并设置按钮是否可操作；
	protected void clearCommitAnimation(LinearLayout button,ImageView loading,TextView tv,String text,boolean isDone,boolean isEnable){
		// Same as the overload above, but the caller picks the button state; for example, false
		// keeps it locked after a finished submit.
		loading.clearAnimation();
		if (isDone) {
			loading.setBackgroundResource(R.drawable.done);
		} else {
			loading.setVisibility(View.GONE);
		}
		tv.setText(text);
		button.setEnabled(isEnable);
	}
}
