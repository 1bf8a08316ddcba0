/*
 * Shows a camera preview on its surface and hands each preview frame to the native method
 * putCameraPerData, either as the raw buffer (mode 0) or compressed to JPEG at quality spviewjpeg.
 * The camera, the running flag and the latest constructed view (spview) are static, so the static
 * entry points TrunOnLight and TakePicture act on whatever the surface callbacks opened. The
 * lifecycle order is surfaceCreated to open, surfaceChanged to configure and start the preview,
 * and surfaceDestroyed to close. A still capture stops the frame forwarding, delivers the JPEG
 * with mode 100, then restarts the preview.
 */
package com.android.gbox3;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	/**
	 * Shared by every instance and the static methods. Null means no camera is open. It is set in
	 * surfaceCreated and cleared by CloseCamera or by a failed StartPre.
	 */
	public static Camera mCamera;
	/**
	 * Gates onPreviewFrame. It is cleared before stopPreview and in takePic, so no frame is
	 * forwarded while the camera is being torn down or is capturing.
	 */
	static boolean isPreviewRunning;
	public static CameraPreview spview = null;
	/**
	 * JPEG quality (0–100) that PutCameraData uses for every non-zero mode.
	 */
	public static int spviewjpeg = 40;

	int perwidth = 352;
	int perheight = 288;

	public int m_Mode = 0;// 0: raw preview frames, otherwise JPEG

	/**
	 * Returns 0 when no camera is open. Otherwise returns 1 after switching to torch for any
	 * positive on, and to off for zero or negative.
	 */
	public static int TrunOnLight(int on) {
		if (mCamera == null)
			return 0;
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setFlashMode(on > 0 ? Camera.Parameters.FLASH_MODE_TORCH
				: Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(parameters);
		return 1;
	}

	public static int GetNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	/**
	 * An id past the camera count falls back to 0; with 2 cameras, id 2 becomes 0. The constructor
	 * registers this as the surface callback and becomes spview, so static calls reach the most
	 * recent view.
	 */
	CameraPreview(Context context, int mode, int cameraId, int width, int height) {
		super(context);
		m_Mode = mode;
		perwidth = width;
		perheight = height;
		this.cameraId = cameraId;
		if (this.cameraId >= Camera.getNumberOfCameras()) {
			this.cameraId = 0;
		}

		isPreviewRunning = false;
		getHolder().addCallback(this);
		setFocusable(true);
		requestFocus();
		spview = this;
	}

	int cameraId;

	public void surfaceCreated(SurfaceHolder holder) {
		// Opens only when nothing is open, so a later surface reuses the already-open shared
		// camera whatever its id.
		if (mCamera == null) {
			mCamera = Camera.open(cameraId);
			isPreviewRunning = false;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		Log.w("gbox3Camera", "surfaceDestroyed ");
		CloseCamera();
	}

	/**
	 * Any running preview is stopped so the parameters can be changed. The preview size comes from
	 * perwidth/perheight, and 1024x768 is the size takePicture later delivers. The size and fps
	 * loops only log. On any exception the camera is released and nulled, so later calls return
	 * early until surfaceCreated opens one again.
	 */
	public void StartPre() {
		try {
			if (mCamera == null)
				return;
			if (isPreviewRunning) {
				mCamera.stopPreview();
			}
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(perwidth, perheight);
			parameters.set("orientation", "portrait");
			parameters.set("jpeg-quality", 85);
			parameters.setPictureSize(1024, 768);
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			for (int i = 0; i < sizes.size(); i++) {
				Log.d("cam", "size " + i + " " + sizes.get(i).width + "*"
						+ sizes.get(i).height);
			}
			List<int[]> list = parameters.getSupportedPreviewFpsRange();
			Log.d("cam", "range:" + list.size());
			for (int i = 0; i < list.size(); i++) {
				int[] range = list.get(i);
				for (int j = 0; j < range.length; j++) {
					Log.d("cam", "FpsRange " + range[j]);
				}
			}

			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
			// Set only where the camera offers it; many front cameras do not, and would refuse it.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

			mCamera.setParameters(parameters);
			mCamera.setPreviewDisplay(getHolder());
			mCamera.setPreviewCallback(this);

			// Set before startPreview so that the first frames delivered are already forwarded.
			isPreviewRunning = true;
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			isPreviewRunning = false;
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}

	}

	/**
	 * The preview callback is removed first so no frame arrives during teardown. PutCameraData
	 * returns at once here because data is null. Any exception still drops the reference.
	 */
	void CloseCamera() {
		Log.w("gbox3Camera", "CloseCamera");
		try {
			if (mCamera != null) {
				mCamera.setPreviewCallback(null);
				if (isPreviewRunning) {
					Log.w("gbox3Camera", "Close Camera Preview");
					isPreviewRunning = false;
					mCamera.stopPreview();
					PutCameraData(0, 0, 0, null, null);
				}
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception e) {
			mCamera = null;
		}
		return;

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		StartPre();
	}

	/**
	 * Synchronized on the class, so frames from the preview and calls from takePic never
	 * interleave. For non-zero modes the whole frame, for example 352x288 in the camera's preview
	 * format, becomes a JPEG, and width and height pass through unchanged.
	 */
	public static synchronized void PutCameraData(int mode, int width, int height,
			byte[] data, Camera camera) {
		// put to native
		if (data == null || camera == null) {
			return;
		}
		if (mode == 0) {
			putCameraPerData(mode, width, height, data);
		} else {
			Camera.Parameters parameters = camera.getParameters();
			YuvImage image = new YuvImage(data,
					parameters.getPreviewFormat(), width, height, null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, image.getWidth(),
					image.getHeight()), spviewjpeg, baos);
			// 读取图片到ByteArrayOutputStream
			data = baos.toByteArray();
			putCameraPerData(mode, width, height, data);
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera) {

		if (isPreviewRunning) {
			PutCameraData(m_Mode, perwidth, perheight, data, camera);
		}
	}

	public static native int putCameraPerData(int mode, int width, int height,
			byte[] data);

	public static int TakePicture() {

		if (spview == null || mCamera == null)
			return 0;
		return spview.takePic();
	}

	private int takePic() {
		Log.e("gbox3", "TakePicture");
		if (isPreviewRunning) {
			// Clear the flag so onPreviewFrame no longer forwards frames. The preview keeps running:
			// autoFocus and takePicture need it, and takePicture stops it itself.
			isPreviewRunning = false;
			PutCameraData(0, 0, 0, null, null);
		}

		mCamera.autoFocus(null);
		mCamera.takePicture(null, null, jpegCallback);
		return 1;
	}

	public void onPause() {

	}

	public void onResume() {

	}

	/**
	 * A JPEG is passed to native with mode 100 and the picture size, then StartPre resumes the
	 * preview and frame forwarding. For any other format the result is only logged and the preview
	 * is not restarted.
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getPictureFormat() == ImageFormat.JPEG) {
				Log.e("gbox3",
						"jpegCallback ok "
								+ parameters.getPictureSize().width + "*"
								+ parameters.getPictureSize().height);
				putCameraPerData(100, parameters.getPictureSize().width,parameters.getPictureSize().height,data);
				StartPre();
			} else {
				Log.e("gbox3", "jpegCallback not jpg");
			}
		}
	};
}
