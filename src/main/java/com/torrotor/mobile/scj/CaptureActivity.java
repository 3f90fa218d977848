/*
 * Scans a QR code from the camera preview. Once the surface exists, the camera is opened and each
 * preview frame goes to one QRCodeReader. The first frame that decodes has its text stored in
 * DataUtils.sScanCode, and the activity then finishes. The camera is held only between
 * surfaceCreated and surfaceDestroyed, which releases it.
 */
package com.torrotor.mobile.scj;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torrotor.mobile.scj.utils.DataUtils;

/**
 * 扫挪车牌二维码：相机预览的每一帧交给 zxing 解码，解出后把内容留在 DataUtils.sScanCode 并关闭，
 * 由打开它的页面回来时取用（如 VehicleActivity 绑定挪车牌）。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera mCamera;
	private QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() returns null when there is no back-facing camera, so the next call
			// throws and the catch below closes the screen.
			mCamera = Camera.open();
			// Only the on-screen preview is turned 90 degrees for portrait; frames still reach
			// onPreviewFrame in sensor orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			// 相机打不开（被占用或没有相机）时无法扫码
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The callback is cleared before stopping, so no frame reaches onPreviewFrame for a
			// camera that is being released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// 预览帧为 NV21，前 width * height 字节即亮度
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The source covers the whole frame, from left 0 and top 0 at full width and height,
		// without mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			String code = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Further frames are stopped at once, so a later decode cannot overwrite the result or
			// call finish() a second time.
			camera.setPreviewCallback(null);
			DataUtils.sScanCode = code;
			finish();
		} catch (ReaderException e) {
			// 这一帧里没有可读的二维码，等下一帧
		}
	}
}
