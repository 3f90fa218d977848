/*
 * Started service that downloads the file at the URL passed in the start Intent, saves it as
 * scj.apk in the app's external files directory and opens the system installer on it. It keeps no
 * state of its own. onFinish stops only the start request that began that download, so overlapping
 * starts each end their own request.
 */
package com.torrotor.mobile.scj.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.torrotor.mobile.scj.http.HttpRestClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.Header;

/**
 * 应用升级：下载服务器给出的安装包，下载完成后交给系统安装
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		String url = intent.getStringExtra("com.torrotor.mobile.scj.app_update_url");
		// The pattern .* accepts every content type, so no response is refused because of its
		// Content-Type header.
		HttpRestClient.getFile(url, new BinaryHttpResponseHandler(new String[] { ".*" }) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				try {
					File file = new File(getExternalFilesDir(null), "scj.apk");
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(binaryData);
					fos.close();
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// Required because startActivity is called from a Service rather than from an
					// Activity.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				stopSelf(startId);
			}
		});
		// If the process is killed during the download, the service is not restarted.
		return START_NOT_STICKY;
	}
}
