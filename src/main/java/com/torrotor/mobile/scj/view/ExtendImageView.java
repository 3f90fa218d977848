/*
 * Shows an image fetched from a URL in a RelativeLayout that stacks a ScaleImageView under a
 * centred progress spinner. setImageUrl first looks up mImageCache by the given path key, then
 * falls back to download. download tries a DiskLruCache file in the "temp" directory before
 * starting an AsyncHttpClient GET. The response bytes are written to that file, decoded, added to
 * mImageCache, and displayed only if the path still matches mPath, the key of the latest request.
 * An optional listener hears when a download succeeds or fails.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torrotor.mobile.scj.util.DiskLruCache;
import com.torrotor.mobile.scj.util.ImageCache;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExtendImageView extends RelativeLayout {

	private Context mContext;

	private ScaleImageView mImageView;

	/**
	 * Bitmap currently shown; getImage returns it and falls back to mLoadBitmap when it is null.
	 */
	private Bitmap mBitmap;

	/**
	 * Placeholder shown while a download is pending; set it with either setLoadingImage overload
	 * before setImageUrl or it is not applied to that request.
	 */
	private Bitmap mLoadBitmap;

	/**
	 * Key of the latest request; a response arriving late for an older path is still cached but
	 * not displayed.
	 */
	private String mPath;

	private ImageCache mImageCache;

	private onImageFinishListener mFinishListener;

	private ProgressBar mProgress;

	public final static String IMAGE_EXTENDS=".png";

	public ExtendImageView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ExtendImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ExtendImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		mImageCache = new ImageCache(mContext, "temp");
		mImageView = new ScaleImageView(mContext);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mImageView.setLayoutParams(params);
		this.addView(mImageView);

		mProgress = new ProgressBar(mContext);
		// 30dp converted to pixels, so on a density-2.0 screen the spinner is 60 × 60 px.
		int height = (int) (30 * getResources().getDisplayMetrics().density);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				height, height);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgress.setLayoutParams(lp);
		mProgress.setVisibility(View.GONE);
		this.addView(mProgress);
	}

	public void setImageUrl(String url, final String path) {
		mPath = path;
		if (mImageCache != null) {
			mBitmap = mImageCache.getBitmapFromMemCache(path);
		}

		// On a miss the placeholder goes up first, so the previous image is replaced before the
		// network call starts.
		if (mBitmap == null) {
			if(mLoadBitmap!=null){
				mImageView.setImageBitmap(mLoadBitmap);
			}
			download(url, path);
		} else {
			mImageView.setImageBitmap(mBitmap);
		}
	}
	
	public void setLoadingImage(String path){
		mLoadBitmap=compressImage(path);
	}
	
	public void setLoadingImage(int resId){
		mLoadBitmap=BitmapFactory.decodeResource(mContext.getResources(),resId);
		
	}

	/**
	 * Decodes at RGB_565, two bytes per pixel instead of four for ARGB_8888; decodeFile returns
	 * null when the file cannot be decoded.
	 */
	private Bitmap compressImage(String path) {
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inPreferredConfig=Bitmap.Config.RGB_565;
		options.inPurgeable=true;
		options.inInputShareable=true;
		return BitmapFactory.decodeFile(path,options);
	}

	private void download(String url, final String path) {
		File dir = DiskLruCache.getDiskCacheDir(mContext,
				"temp");
		// The disk cache is reopened on every download with a limit of 1024*1024*10 = 10,485,760
		// bytes, and the file name comes from createFilePath(path).
		DiskLruCache mDiskCache = DiskLruCache.openCache(mContext, dir,
				1024 * 1024 * 10);
		String filePath = mDiskCache.createFilePath(path);
		final File file = new File(filePath);
		// Needs both the key in the cache and the file on disk; if decoding still yields null,
		// control falls through to a fresh download.
		if (mDiskCache.containsKey(path) && file.exists()) {
			mBitmap = compressImage(file.getAbsolutePath());
			if (mBitmap != null) {
				mImageView.setImageBitmap(mBitmap);
				return;
			}
		}
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(url, new BinaryHttpResponseHandler() {

			@Override
			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(byte[] binaryData) {
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
					out.write(binaryData);
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs in finally, so the listener is updated whether or not the write threw;
					// the decoded bitmap is shown only if this path is still the current one.
					Bitmap bitmap = compressImage(file.getAbsolutePath());
					mImageCache.addBitmapToCache(path, bitmap);
					if (path.equals(mPath)) {
						mBitmap = bitmap;
						mImageView.setImageBitmap(mBitmap);
					}
					
					// Fires for every successful response, including one whose path is no longer
					// current.
					if (mFinishListener != null) {
						mFinishListener.onFinish();
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				if (mFinishListener != null) {
					mFinishListener.onFailure();
				}
			}
		});
	}

	public void setImageResource(int resId) {
		mBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
		mImageView.setImageBitmap(mBitmap);
	}

	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mImageView.setImageBitmap(mBitmap);
	}

	public Bitmap getImage() {
		return mBitmap==null?mLoadBitmap:mBitmap;
	}

	/**
	 * The view is cleared first so it never draws a recycled bitmap; mLoadBitmap is only recycled
	 * inside the branch where mBitmap was still live.
	 */
	public void recycle() {
		mImageView.setImageBitmap(null);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
			if(mLoadBitmap!=null&&!mLoadBitmap.isRecycled()){
				mLoadBitmap.recycle();
				mLoadBitmap = null;
			}
		}
	}

	public void setWidth(int width) {
		mImageView.setImageWidth(width);
	}

	public void setHeight(int height) {
		mImageView.setImageHeight(height);
	}

	public void setOnImageFinishListener(onImageFinishListener l) {
		this.mFinishListener = l;
	}

	public interface onImageFinishListener {
		public void onFinish();
		
		public void onFailure();
	}
}
