/*
 * Shows the signed-in user's profile screen and lets them replace the avatar and the header
 * background, change gender and log out. An avatar taken by camera or picked from the gallery goes
 * through the system crop screen, is recompressed to JPEG, shown as a circle and uploaded with an
 * upload token. The token comes from the application cache or from a fresh token request. The key
 * returned by the upload is then saved through an account update request. Gender changes use the
 * same update request, and every network handler reports back through mHandler, which applies the
 * result to mUserInfo on the main thread.
 */
package com.torrotor.mobile.scj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotor.mobile.scj.app.SCJApplication;
import com.torrotor.mobile.scj.http.MyJsonHttpResponseHandler;
import com.torrotor.mobile.scj.http.request.GetPersonTokenRequest;
import com.torrotor.mobile.scj.http.request.LogoutRequest;
import com.torrotor.mobile.scj.http.request.core.UpdateAccountInfoRequest;
import com.torrotor.mobile.scj.model.UserCar;
import com.torrotor.mobile.scj.model.UserInfo;
import com.torrotor.mobile.scj.utils.DataUtils;
import com.torrotor.mobile.scj.util.DiskLruCache;
import com.torrotor.mobile.scj.util.ImageFetcher;
import com.torrotor.mobile.scj.util.ImageWorker;
import com.torrotor.mobile.scj.utils.PrefUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements OnClickListener itself so that the screen's fixed rows share one switch in onClick,
 * while popup buttons and the photo viewer use their own anonymous listeners.
 */
public class PersonalCenterActivity extends BaseActivity implements OnClickListener{
	public static final int QUIT_REQ_CODE = 880;
	private LinearLayout mUserNickLl;
	private LinearLayout mUserSexLl;
	private LinearLayout mUserCarInfoLl;
	private LinearLayout mModifyPassLl;
	private ImageView mBackIv;
	private RelativeLayout mNavigationRl;
	private ImageView mUserPhotoIv;
	private TextView mNickTv;
	private TextView mUserNickTitleTv;
	private TextView mSexTv;
	private TextView mCarInfoTv;
	/**
	 * Set by the gender dialog just before an update request; mHandler reads it to tell a gender
	 * update from an avatar update, then resets it.
	 */
	private boolean isModifySex = false;
	/**
	 * Gender is 1-based while mGender is 0-based, so gender 2 is shown as mGender[1].
	 */
	private int mCurrentGender;
	private String[] mGender;
	private UserInfo mUserInfo;
	private LinearLayout mQuitLl;
	private RelativeLayout mSettingRl;
	private ImageView mCommitIv;
	private TextView mCommitTv;
	private RelativeLayout mBigPhotoRl;
	private ImageFetcher mImageFetcher;
	private ImageFetcher mImageFetcherBig;
	private PhotoView mBigPhotoIv;
	/**
	 * Upload token, taken from the application cache when it has not expired, otherwise filled by
	 * GetUpLoadTokenResponseHandler before uploadAvatar runs.
	 */
	private String mToken = "";
	/**
	 * Photo key sent with every account update; it starts as the stored key and is replaced by the
	 * key returned from a successful upload.
	 */
	private String mCurrentPhotoStr = "";
	private static final int LOGOUT_SUCCESS = 500;
	private static final int UPDATE_ACCOUNT_SUCCESS = 600;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == LOGOUT_SUCCESS){
				// Logout clears the cached user info preference and the in-memory user, notifies
				// listeners, and returns RESULT_OK to the caller.
				PrefUtils.writeString(application, "userinfo_cache", "");
				application.clearCurrentUserInfo();
				sendAccountInfoModifyBroadcast();
				setResult(RESULT_OK);
				finish();
			}else if(msg.what == UPDATE_ACCOUNT_SUCCESS){
				// A gender update is committed to mUserInfo only after the server confirms it; the
				// label was already changed in the dialog, so no toast or broadcast follows.
				if(isModifySex){
					isModifySex = false;
					mUserInfo.setSex(mCurrentGender);
				}else{
					showToast(R.string.modify_success_tips);
					// An avatar update stores the new key locally only when one exists, then
					// broadcasts so other screens reload the account.
					if(!TextUtils.isEmpty(mCurrentPhotoStr)){
						mUserInfo.setPhoto(mCurrentPhotoStr);
					}
					sendAccountInfoModifyBroadcast();
				}
			}
		};
	};
	/**
	 * Sends the account-modify action as a global broadcast after logout and after an avatar
	 * change.
	 */
	private void sendAccountInfoModifyBroadcast() {
		Intent intentBrocast = new Intent();
		intentBrocast.setAction("com.torrotor.accountModify");   
		context.sendBroadcast(intentBrocast);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: init and getExtraData fill the fetchers, URIs and mUserInfo that
		// initViews and initPop read after findViews has bound the views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		init();
		getExtraData();
		findViews();
		addListeners();
		initViews();
		excuteTask();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the car label and nickname on every resume, so changes made while another
		// screen was on top are shown. The default car wins, then the first car in the user's
		// list, then a fixed placeholder text.
		if(application.getUserDefaultCar() != null){
			mCarInfoTv.setText(application.getUserDefaultCar().getCarNO());
		}else if(application.getUserDefaultCar() == null && application.getUser_2() != null && 
	             application.getUser_2().getCars() !=null && application.getUser_2().getCars().size() != 0){
			mCarInfoTv.setText(((UserCar) application.getUser_2().getCars().get(0)).getCarNO());
		}else{
			mCarInfoTv.setText("暂无车辆");
		}
		mNickTv.setText(mUserInfo.getNick());
		mUserNickTitleTv.setText(mUserInfo.getNick());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void init() {
		// The thumbnail fetcher works at 90 dp; at a density of 2.0 that is 180 by 180 pixels.
		mImageFetcher = new ImageFetcher(this, (int)(SCJApplication.appDensity * 90.0F), (int)(SCJApplication.appDensity * 90.0F));
		mGender = getResources().getStringArray(R.array.gender);
		// Both camera outputs come from DataUtils.getPhotoName. mPhotoUri also receives the
		// recompressed avatar that uploadAvatar sends.
		mPhotoUri = Uri.parse("file://" + DataUtils.getImageCacheDirectory(context)
				+ DataUtils.getPhotoName());
		mSettingUri = Uri.parse("file://"+DataUtils.getImageCacheDirectory(context)
				+ DataUtils.getPhotoName());
		// The background crop output is named by user id, so each user on the device keeps their
		// own background file.
		mTargetUri = Uri.parse("file://"+DataUtils.getImageCacheDirectory(context)
				+ application.getUser_2().getUid() + "setting.jpg");   
		// The avatar crop always writes to the same fixed file in the image cache directory,
		// replacing the previous crop.
		mTargetPhotoUri = Uri.parse("file://"+DataUtils.getImageCacheDirectory(context)
				+ "avatarscj" + ".jpg");   
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.torrotor.orderStateChange");
		// The large viewer's fetcher is sized SETTINGX dp, for example 480 × 2.0 = 960 pixels at
		// density 2.0.
		mImageFetcherBig = new ImageFetcher(context, (int)(SETTINGX * SCJApplication.appDensity), (int)(SETTINGX * SCJApplication.appDensity));
}
	private void getExtraData() {
		// Snapshots gender and photo key so that later update requests can send unchanged values
		// next to the changed one.
		mUserInfo = application.getUser_2();
		mCurrentGender = mUserInfo.getSex();
		mCurrentPhotoStr = mUserInfo.getPhoto();
	}
	
	
	private void findViews() {
		mUserNickLl = (LinearLayout) findViewById(R.id.act_personal_center_nick_ll);
		mUserSexLl = (LinearLayout) findViewById(R.id.act_personal_center_sex_ll);
		mUserCarInfoLl = (LinearLayout) findViewById(R.id.act_personal_center_car_info_ll);
		mBackIv = (ImageView) findViewById(R.id.act_personal_center_back_iv);
		mNavigationRl = (RelativeLayout) findViewById(R.id.act_personal_navigation_bar);
		mUserPhotoIv = (ImageView) findViewById(R.id.act_personal_center_user_photo_iv);
		mNickTv = (TextView) findViewById(R.id.act_personal_center_nick_tv);
		mSexTv = (TextView) findViewById(R.id.act_personal_center_sex_tv);
		mCarInfoTv = (TextView) findViewById(R.id.act_personal_center_car_info_tv);
		mUserNickTitleTv = (TextView) findViewById(R.id.act_personal_center_user_nick_tv);
		mModifyPassLl = (LinearLayout) findViewById(R.id.act_personal_center_modify_pass_ll);
		mQuitLl = (LinearLayout) findViewById(R.id.act_account_logout_commit_ll);
		mCommitIv = (ImageView) findViewById(R.id.act_account_logout_commit_loading_iv);
		mCommitTv = (TextView) findViewById(R.id.act_account_logout_commit_tv);
		mSettingRl = (RelativeLayout) findViewById(R.id.act_personal_setting_rl);
		mBigPhotoRl = (RelativeLayout) findViewById(R.id.act_personal_center_big_photo_rl);
		mBigPhotoIv = (PhotoView) findViewById(R.id.act_personal_center_big_photo_iv);
	}
	private Uri mPhotoUri;
	private Uri mTargetPhotoUri;
	private Uri mSettingUri;
	private Uri mTargetUri;
	
	/**
	 * The avatar crop is square at 480 pixels; the background crop is 480 by 360, which matches
	 * the 4:3 aspect requested in setSetingImage.
	 */
	private static final int AVATAR_SIZE = 480;
	private static final int SETTINGX = 480;
	private static final int SETTINGY = 360;
	// 启动相机activity的标志
	private static final int CAMERA_CODE = 0;
	// 启动图库activity的标志
	private static final int GALLERY_CODE = 1;
	// 启动截图activity的标志
	private static final int CROP_CODE = 2;
	// 设置背景时启动相机activity的标志
	private static final int CAMERA_CODE_SETTING = 3;
	// 设置启动图库activity的标志
	private static final int GALLERY_CODE_SETTING = 4;
	// 设置启动截图activity的标志
	private static final int CROP_CODE_SETTING = 5;
	
	private void addListeners() {
		mQuitLl.setOnClickListener(this);
		mModifyPassLl.setOnClickListener(this);
		mUserNickLl.setOnClickListener(this);
		mUserSexLl.setOnClickListener(this);
		mUserCarInfoLl.setOnClickListener(this);
		mBackIv.setOnClickListener(this);
		mUserPhotoIv.setOnClickListener(this);
		mSettingRl.setOnClickListener(this);
		// An empty listener makes the bar clickable, so it consumes taps without doing anything.
		mNavigationRl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		// A tap on the overlay or on the photo inside it hides the full-size viewer.
		mBigPhotoRl.setOnClickListener(new OnClickListener() {
	
			@Override
			public void onClick(View view) {
				mBigPhotoRl.setVisibility(View.GONE);
			}
		});
		mBigPhotoIv.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) {
				mBigPhotoRl.setVisibility(View.GONE);
			}
		});
		
	}
	private void initViews() {
		if (!TextUtils.isEmpty(mUserInfo.getPhoto())){
			// Requests a 128 by 128 server-side thumbnail and caches it under the photo key plus
			// "_sm"; the big viewer later reuses that cached file as its placeholder.
			mImageFetcher.loadImage(mUserInfo.getpUrl() + mUserInfo.getPhoto() + "?imageView/1/w/128/h/128", mUserInfo.getPhoto() + "_sm", mUserPhotoIv, 128);
		}
		// Assumes a gender between 1 and the array length; any other value indexes outside
		// mGender.
		mSexTv.setText(mGender[mUserInfo.getSex()-1]);
		// Loads the background from the last cropped file; before any crop the file is missing,
		// the exception is only logged and the layout keeps its default background.
		try {
			mSettingRl.setBackgroundDrawable(Drawable.createFromStream(context.getContentResolver().openInputStream(mTargetUri), null));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		initPop();
	}
	private PopupWindow mEditBackPop ;
	private PopupWindow mEditUserPhotoPop ;
	private TextView mCameraPhotoTv;
	private TextView mGalleryPhotoTv;
	private TextView mPhotoBigTv;
	private Button mPhotoCancelTv;
	
	private TextView mCameraBackTv;
	private TextView mGalleryBackTv;
	private Button mBackCancelTv;
	/**
	 * Builds both bottom popups once; they are full-screen and focusable, and the empty
	 * BitmapDrawable background lets a touch outside or the back key dismiss them.
	 */
	private void initPop() {
		View viewBack = LayoutInflater.from(context).inflate(R.layout.popup_edit_back, null);
		View viewPhoto = LayoutInflater.from(context).inflate(R.layout.popup_edit_user_photo, null);
		
		mEditBackPop = new PopupWindow(viewBack, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		mEditBackPop.setBackgroundDrawable(new BitmapDrawable(getResources()));
		mEditBackPop.setOutsideTouchable(true);
		
		mEditUserPhotoPop = new PopupWindow(viewPhoto, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		mEditUserPhotoPop.setBackgroundDrawable(new BitmapDrawable(getResources()));
		mEditUserPhotoPop.setOutsideTouchable(true);
		mCameraPhotoTv = (TextView) viewPhoto.findViewById(R.id.popup_edit_user_photo_camera_tv);
		mGalleryPhotoTv = (TextView) viewPhoto.findViewById(R.id.popup_edit_user_photo_gallery_tv);
		mPhotoBigTv = (TextView) viewPhoto.findViewById(R.id.popup_edit_user_photo_big_tv);
		mPhotoCancelTv = (Button) viewPhoto.findViewById(R.id.popup_edit_user_photo_cancel_btn);
		mPhotoCancelTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEditUserPhotoPop.dismiss();
			}
		});
		mCameraPhotoTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The camera writes the full image to mPhotoUri, and onActivityResult then crops
				// it under CAMERA_CODE.
				Intent photoIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
				startActivityForResult(photoIntent, CAMERA_CODE);
				
				mEditUserPhotoPop.dismiss();
			}
		});
		mGalleryPhotoTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent imageIntent = new Intent(Intent.ACTION_PICK);
				imageIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(imageIntent, GALLERY_CODE);
				
				mEditUserPhotoPop.dismiss();
			}
		});
		mPhotoBigTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showToast("查看大图");
				mBigPhotoRl.setVisibility(View.VISIBLE);
				// Shows the disk-cached small thumbnail while the 800 by 800 version loads into
				// the zoomable PhotoView.
				mImageFetcherBig.setLoadingImage(DiskLruCache.getDiskCacheDir(application, "temp")+"/" + mUserInfo.getPhoto()+"_sm.png");
				mImageFetcherBig.loadImage(mUserInfo.getpUrl() + mUserInfo.getPhoto() + "?imageView/1/w/800/h/800", mUserInfo.getPhoto(), mBigPhotoIv);
				mEditUserPhotoPop.dismiss();
			}
		});
		mCameraBackTv = (TextView) viewBack.findViewById(R.id.popup_edit_back_camera_tv);
		mGalleryBackTv = (TextView) viewBack.findViewById(R.id.popup_edit_back_gallery_tv);
		mBackCancelTv = (Button) viewBack.findViewById(R.id.popup_edit_back_cancel_btn);
		mBackCancelTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEditBackPop.dismiss();
			}
		});
		mCameraBackTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent photoIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The background camera flow writes to mSettingUri and comes back as
				// CAMERA_CODE_SETTING, which keeps it apart from the avatar flow.
				photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mSettingUri);
				startActivityForResult(photoIntent, CAMERA_CODE_SETTING);
				
				mEditBackPop.dismiss();
			}
		});
		mGalleryBackTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent imageIntent = new Intent(Intent.ACTION_PICK);
				imageIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(imageIntent, GALLERY_CODE_SETTING);
				mEditBackPop.dismiss();
			}
		});
	}
	private void excuteTask() {
	}
	@Override
	public void onClick(View v) {
		// Dispatches the fixed rows by view id; ids not listed fall through to default and do
		// nothing.
		switch (v.getId()) {
		case R.id.act_personal_setting_rl:
			mEditBackPop.setAnimationStyle(R.style.popwin_anim_style);
			mEditBackPop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.act_personal_center_back_iv:
			finish();
			break;
		case R.id.act_personal_center_user_photo_iv:
			mEditUserPhotoPop.setAnimationStyle(R.style.popwin_anim_style);
			mEditUserPhotoPop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.act_personal_center_nick_ll:
			startActivity(new Intent(this,ModifyNickNameActivity.class));
			break;
		case R.id.act_personal_center_sex_ll:
			new AlertDialog.Builder(context).setItems(mGender, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Dialog index i is 0-based, so picking the first entry means gender 1;
					// picking the current gender sends nothing.
					if(!(i+1 == mCurrentGender)){
						mCurrentGender = i+1;
						mSexTv.setText(mGender[i]);
						isModifySex = true;
						// Sends the current photo key and nickname unchanged, so only the gender
						// differs on the server.
						updateAccountInfoTask(mCurrentPhotoStr,mUserInfo.getNick(), mCurrentGender);
					}
				}
			}).show();
			break;
		case R.id.act_personal_center_car_info_ll:
			Intent intent = new Intent(this, MyCarListActivity.class);
			startActivity(intent);
			break;
		case R.id.act_personal_center_modify_pass_ll:
			// Password change is offered only while logged in; otherwise a login prompt toast is
			// shown.
			if(application.isLogin()){
				startActivity(new Intent(this,ModifyPasswordActivity.class));
			}else{
				showToast("请您先进行登录");
			}
			break;
		case R.id.act_account_logout_commit_ll:
			logoutTask();
			break;
		default:
			break;
		}
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_CODE) {
				// 启动截图activity，在返回处理
				setAvatar(mPhotoUri);
			} else if (requestCode == GALLERY_CODE) {
				// 启动截图activity，在返回处理
				Uri photoUri = data.getData();
				setAvatar(photoUri);
			} else if(requestCode == CAMERA_CODE_SETTING){
				setSetingImage(mSettingUri);
			}else if(requestCode == GALLERY_CODE_SETTING){
				// The gallery returns a content URI in the intent data, while camera results are
				// read from the URIs passed as EXTRA_OUTPUT.
				Uri settingUri = data.getData();
				setSetingImage(settingUri);
			}
			else if(requestCode == CROP_CODE_SETTING){
				if(mTargetUri != null ){
					// The cropped background is read straight from the crop output file named by
					// mTargetUri.
					mSettingRl.setBackgroundDrawable(Drawable.createFromPath(mTargetUri.getPath()));
				}
			}
			else {
				// 保存截图后的头像，上传到服务器
				Bitmap avatar = null;
				// This branch receives CROP_CODE and any other OK request code. It decodes the
				// crop output and recompresses it as JPEG at quality 75 into mPhotoUri's file,
				// which is the file that uploadAvatar sends.
				avatar = BitmapFactory.decodeFile(mTargetPhotoUri.getPath());
				try {
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(new File(mPhotoUri.getPath())));
					avatar.compress(Bitmap.CompressFormat.JPEG, 75, bos);
					bos.close();
					mUserPhotoIv.setImageBitmap(ImageWorker.createCircleImage(avatar, AVATAR_SIZE));
					// The cached token is reused only when its expiry is set and not yet past and
					// the token itself is not empty; in every other case a new token is requested
					// and the upload starts from its handler.
					if(application.getUserTokenExpire() != 0 && application.getUserTokenExpire() >= System.currentTimeMillis()){
						if(!TextUtils.isEmpty(application.getUserUploadToken())){
							mToken = application.getUserUploadToken();
							try {
								uploadAvatar();
							} catch (FileNotFoundException e) {
								
							}
						}else{
							getUserUploadToken();
						}
					}else{
						getUserUploadToken();
					}
				} catch (Exception e) {

				}
				// The decoded bitmap is recycled after use, even when the upload path threw and
				// the catch swallowed the exception.
				if(avatar != null){
					avatar.recycle();
				}
			}
		}
	}
	/**
	 * Starts an upload-token request; GetUpLoadTokenResponseHandler stores the token and then
	 * calls uploadAvatar.
	 */
	private void getUserUploadToken(){
		GetPersonTokenRequest request=new GetPersonTokenRequest(application);
		GetUpLoadTokenResponseHandler responseHandler=new GetUpLoadTokenResponseHandler(request);
		request.setResponseHandler(responseHandler);
		request.sendResquest();
	}
	
	/**
	 * 调用系统自带的截图功能，将截图保存到指定的文件
	 * 
	 * @param uri
	 */
	private void setAvatar(Uri uri) {
		// return-data false makes the crop screen write its result to mTargetPhotoUri instead of
		// returning a bitmap in the intent; the 1:1 aspect and 480-pixel output fix the avatar to
		// a square.
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(uri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("outputX", AVATAR_SIZE);
		cropIntent.putExtra("outputY", AVATAR_SIZE);

		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTargetPhotoUri);
		cropIntent.putExtra("noFaceDetection", true);
		cropIntent.putExtra("return-data", false);
		startActivityForResult(cropIntent, CROP_CODE);
	}
	private void setSetingImage(Uri uri) {
		// Same crop setup as setAvatar, but with a 4:3 aspect and 480 by 360 output written to
		// mTargetUri, returning under CROP_CODE_SETTING.
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(uri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 4);
		cropIntent.putExtra("aspectY", 3);
		cropIntent.putExtra("outputX", SETTINGX);
		cropIntent.putExtra("outputY", SETTINGY);
		
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTargetUri);
		cropIntent.putExtra("noFaceDetection", true);
		cropIntent.putExtra("return-data", false);
		startActivityForResult(cropIntent, CROP_CODE_SETTING);
	}
	
	/**
	 * Turns an account update reply into an UPDATE_ACCOUNT_SUCCESS message. A "successful" value
	 * of false is ignored, error code 21 resends the same request with this handler, and nothing
	 * is handled once the page has stopped.
	 */
	private class UpdateAccountInfoResponseHandler extends MyJsonHttpResponseHandler{
		private UpdateAccountInfoRequest request;
		public UpdateAccountInfoResponseHandler(UpdateAccountInfoRequest req) {
			this.request = req;
		}
		@Override
		public void onStart() {
			super.onStart();
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if(!isPageStop){
				try {
					boolean success = response.getBoolean("successful");
					if(success){
						mHandler.sendEmptyMessage(UPDATE_ACCOUNT_SUCCESS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.response_json_error_tip);
				}
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if(!isPageStop){
				if(errorResponse != null){
					try{
						int code = errorResponse.getInt("code");
						if(code == 21){
							request.failedSessionReSend(application, this);
						}
					}catch(JSONException e){
						
					}
				}
			}
		}
		
	}
	/**
	 * Reads "uptoken" and the "expires" time from the reply, stores both in preferences, then
	 * uploads at once. A parse failure of either field shows the JSON error toast and skips the
	 * upload.
	 */
	private class GetUpLoadTokenResponseHandler extends MyJsonHttpResponseHandler{
		private GetPersonTokenRequest request;
		public GetUpLoadTokenResponseHandler(GetPersonTokenRequest req) {
			this.request = req;
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if(!isPageStop){
				try{
					mToken = response.getString("uptoken");
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					// The expiry text is parsed as yyyy-MM-dd HH:mm:ss in the device's default
					// locale and time zone, then converted to epoch milliseconds for the check in
					// onActivityResult.
					long expire = format.parse(response.getString("expires")).getTime();
					PrefUtils.writeString(application, "upload_user_token", mToken);
					PrefUtils.writeLong(application, "expire_user", expire);
					uploadAvatar();
				}catch(Exception e){
					e.printStackTrace();
					showToast(R.string.response_json_error_tip);
				}
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if(!isPageStop){
				if(errorResponse != null){
					try{
						int code = errorResponse.getInt("code");
						if(code == 21){
							request.failedSessionReSend(context, this);
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			// Dismisses the progress indicator whether the token request succeeded or failed.
			dissProgress();
		}
	}
	/**
	 * Shared by the gender and avatar flows; each caller passes all three fields, and mHandler
	 * uses isModifySex to tell which flow it was.
	 */
	private void updateAccountInfoTask(String photo, String nick, int sex){
		UpdateAccountInfoRequest request=new UpdateAccountInfoRequest(application, photo,nick,sex);
		UpdateAccountInfoResponseHandler responseHandler=new UpdateAccountInfoResponseHandler(request);
		request.setResponseHandler(responseHandler);
		request.sendResquest();
	}
	
	/**
	 * Posts the recompressed avatar file with the token as a multipart form; the "key" in the
	 * reply becomes mCurrentPhotoStr and is then saved through updateAccountInfoTask. If the file
	 * is missing, a toast is shown and nothing is sent.
	 */
	private void uploadAvatar() throws FileNotFoundException{
		File mPhotoFile = new File(mPhotoUri.getPath());
		if (!mPhotoFile.exists()) {
			showToast("照片不存在");
			dissProgress();
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("token", mToken);
		params.put("file", mPhotoFile);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("http://up.qiniu.com", params,
				new MyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							mCurrentPhotoStr = response.getString("key");
						} catch (JSONException e) {
							showToast("上传失败");
							dissProgress();
						}
						updateAccountInfoTask(mCurrentPhotoStr,mUserInfo.getNick(), mCurrentGender);
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
							if (!isPageStop) {
								dissProgress();
								showToast("上传失败");
							}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						if (!isPageStop) {
							if(errorResponse != null){
								dissProgress();
							}
						}
					}
				}
				);
	}
	
	private void logoutTask(){
		// Sends the logout with the current session id and starts the button's loading animation
		// until a handler calls clearCommitAnimation.
		LogoutRequest request = new LogoutRequest(new LogoutResponseHandler(), application.getSessionId());
		request.sendResquest();
		commitAnimation(mQuitLl, mCommitIv, mCommitTv, "正在退出...");
	}
	/**
	 * On confirmed success it shows the done state and posts LOGOUT_SUCCESS after 1500 ms, so the
	 * done state stays visible before the screen closes. A refusal, a JSON error or a failure
	 * restores the logout button text.
	 */
	private class LogoutResponseHandler extends MyJsonHttpResponseHandler{
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if(!isPageStop){
				try{
					boolean success = response.getBoolean("successful");
					if(success){
						clearCommitAnimation(mQuitLl,mCommitIv,mCommitTv, "退出成功",true);
						mHandler.sendEmptyMessageDelayed(LOGOUT_SUCCESS, 1500L);
					}else{
						clearCommitAnimation(mQuitLl,mCommitIv,mCommitTv, "退出登录",false);
					}
				}catch(JSONException e){
					e.printStackTrace();
					showToast(R.string.response_json_error_tip);
					clearCommitAnimation(mQuitLl,mCommitIv,mCommitTv, "退出登录",false);
				}
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			clearCommitAnimation(mQuitLl,mCommitIv,mCommitTv, "退出登录",false);
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if(!isPageStop && errorResponse != null){
				clearCommitAnimation(mQuitLl,mCommitIv,mCommitTv, "退出登录",false);
			}
		}
		@Override
		public void onFinish() {
			super.onFinish();
		}
	}
	@Override
	protected void clearCommitAnimation(LinearLayout button, ImageView loading,
			TextView tv, String text, boolean isDone) {
		loading.clearAnimation();
		if(isDone){
			loading.setBackgroundResource(R.drawable.done_grey);
		}else{
			loading.setVisibility(View.GONE);
		}
		tv.setText(text);
		button.setEnabled(true);
	}
}
