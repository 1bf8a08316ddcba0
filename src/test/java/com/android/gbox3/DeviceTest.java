/*
 * Checks GBox3's device features one per test: sensor and battery reports, screen brightness,
 * orientation, network status, the camera preview and the image picker. Each result is checked
 * through the lines the engine received. setUp builds a fresh activity before it makes the Engine,
 * so each test sees only its own calls. Work posted to the main looper runs only when idle()
 * drains it, so each trigger that posts is followed by idle(). The Config annotation makes
 * DeviceCamera the camera shadow for every test in the class.
 */
package com.android.gbox3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTest.DeviceCamera.class)
public class DeviceTest {
	/**
	 * Host stand-in: like a device's camera, this one refuses a focus mode or preview size that it
	 * does not list, and takes no picture while its preview is stopped.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void setParameters(Camera.Parameters p) {
			// Camera.Size compares by width and height, so a requested size passes only if some
			// listed size has both the same.
			if (!p.getSupportedFocusModes().contains(p.getFocusMode())
					|| !p.getSupportedPreviewSizes().contains(p.getPreviewSize())) throw new RuntimeException("setParameters failed");
			super.setParameters(p);
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (!isPreviewing()) throw new RuntimeException("takePicture failed");
			super.takePicture(shutter, raw, jpeg);
		}
	}

	private GBox3 activity;
	private Engine engine;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(GBox3.class).setup().get();
		engine = new Engine();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sensorsReportUnderTheirSlotsUntilStopped() {
		SensorManager manager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(manager).addSensor(accelerometer);
		shadowOf(manager).addSensor(gyroscope);
		// After this message and an idle looper, each sensor event becomes a PutDeviceParamFloatSz
		// line with a slot and three values. The accelerometer reports in slot 0 and the gyroscope
		// in slot 6.
		GBox3.PostMsg(51, 1, 0);
		idle();
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] {4, 5, 6}).build());
		assertEquals(Arrays.asList("PutDeviceParamFloatSz(0, 3, [1, 2, 3])", "PutDeviceParamFloatSz(6, 3, [4, 5, 6])"),
				engine.calls("PutDeviceParamFloatSz("));
		// The same message with 0 must leave no listener registered.
		GBox3.PostMsg(51, 0, 0);
		idle();
		assertTrue(shadowOf(manager).getListeners().isEmpty());
	}

	/**
	 * Plugged, voltage and temperature stay fixed, so every report ends with the same tail and
	 * only status and level vary.
	 */
	private void battery(int status, int level, int scale) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_STATUS, status);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, 1);
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, 4000);
		intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 300);
		activity.sendBroadcast(intent);
		idle();
	}

	@Test
	public void batteryRescalesLevelAndMapsStatus() {
		GBox3.PostMsg(50, 1, 0);
		idle();
		// The level is rescaled against the scale: 150 of 200 gives 75 and 100 of 100 gives 100.
		// Yet 5 against a scale of 1 is still expected as 5.
		battery(BatteryManager.BATTERY_STATUS_CHARGING, 150, 200);
		battery(BatteryManager.BATTERY_STATUS_FULL, 100, 100);
		// The expected list shows how status is mapped: charging 2, full 3, discharging and not
		// charging both 1, unknown 0.
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 5, 1);
		battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 50, 100);
		battery(BatteryManager.BATTERY_STATUS_UNKNOWN, 50, 100);
		GBox3.PostMsg(50, 0, 0);
		idle();
		// Sent after the stop message, so the expected list holds only the five earlier reports.
		battery(BatteryManager.BATTERY_STATUS_CHARGING, 1, 100);
		String tail = ";plugged=1;voltage=4000;temperature=300)";
		assertEquals(Arrays.asList(
				"PutDeviceParam(Battery, 1, status=2;level=75" + tail,
				"PutDeviceParam(Battery, 1, status=3;level=100" + tail,
				"PutDeviceParam(Battery, 1, status=1;level=5" + tail,
				"PutDeviceParam(Battery, 1, status=1;level=50" + tail,
				"PutDeviceParam(Battery, 1, status=0;level=50" + tail), engine.calls("PutDeviceParam(Battery"));
	}

	@Test
	public void brightnessIsWrittenAndRestored() throws Exception {
		GBox3.SetScreenBrightness(100);
		assertEquals(100, GBox3.GetScreenBrightness());
		assertEquals(100, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		// With 1, the setting is expected to become 250; with 0, it returns to the 100 set before.
		GBox3.ReScreenBrightness(1);
		assertEquals(250, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		GBox3.ReScreenBrightness(0);
		assertEquals(100, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void orientationFollowsMode() {
		// Each mode sets both the requested orientation and mOrientation: 1 gives landscape and 0,
		// 2 gives portrait and 1, and 0 gives sensor-driven and -1.
		GBox3.setOrientation(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(0, activity.mOrientation);
		GBox3.setOrientation(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(1, activity.mOrientation);
		GBox3.setOrientation(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		assertEquals(-1, activity.mOrientation);
	}

	private static NetworkInfo network(int type, String name) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// Set by reflection so that getTypeName reports the given name, which putNetStatus passes
		// on.
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	@Test
	public void netStatusAndWifiInfo() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
		// The first argument is echoed back, followed by the type names of the active network and
		// of the mobile network. With no active network, both names are empty, even though a
		// mobile network is still set.
		GBox3.GetNetStatus(3);
		shadowOf(manager).setActiveNetworkInfo(null);
		GBox3.GetNetStatus(4);
		assertEquals(Arrays.asList("putNetStatus(3, WIFI, MOBILE)", "putNetStatus(4, , )"), engine.calls("putNetStatus("));
		assertTrue(GBox3.GetWifiInfo(), GBox3.GetWifiInfo().matches("SSID=.*;Rssi=-?\\d+"));
	}

	@Test
	public void cameraPreviewFramesPictureAndLight() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		assertEquals(1, CameraPreview.GetNumberOfCameras());
		GBox3.StartCamera(0, 0, 2, 2);
		idle();
		CameraPreview preview = CameraPreview.spview;
		// Before the surface is set up, TakePicture is expected to return 0.
		assertEquals(0, CameraPreview.TakePicture());
		preview.surfaceCreated(preview.getHolder());
		Camera refused = CameraPreview.mCamera;
		// With a 2x2 request, the camera opened in surfaceCreated must be released by the end of
		// surfaceChanged.
		preview.surfaceChanged(preview.getHolder(), 0, 2, 2);
		assertTrue(shadowOf(refused).isReleased());
		GBox3.StartCamera(0, 0, 320, 240);
		idle();
		preview = CameraPreview.spview;
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 320, 240);
		Camera camera = CameraPreview.mCamera;
		// In the default mode the frame is passed on unchanged: 6 bytes, labelled with the
		// preview's 320x240 size.
		preview.onPreviewFrame(new byte[6], camera);
		preview.m_Mode = 1;
		// A 4:2:0 frame for 320x240 is 320 * 240 * 3 / 2 = 115200 bytes. Mode 1 must pass on
		// something other than that raw length.
		preview.onPreviewFrame(new byte[320 * 240 * 3 / 2], camera);
		assertEquals(1, CameraPreview.TrunOnLight(1));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		Camera.Parameters parameters = camera.getParameters();
		// The picture format is set before TakePicture while the preview is running, so
		// DeviceCamera lets the picture through and 1 is returned.
		parameters.setPictureFormat(ImageFormat.JPEG);
		camera.setParameters(parameters);
		assertEquals(1, CameraPreview.TakePicture());
		// The negative id must release the camera, make the light call return 0, and leave a last
		// frame line with 100, 1024x768 and no bytes.
		GBox3.StartCamera(-100, 0, 0, 0);
		idle();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(0, CameraPreview.TrunOnLight(1));
		java.util.List<String> frames = engine.calls("putCameraPerData(");
		assertEquals("putCameraPerData(0, 320, 240, bytes[6])", frames.get(0));
		// mode 1 compresses the frame (Robolectric's YuvImage writes no JPEG bytes)
		assertTrue(frames.get(1), frames.get(1).startsWith("putCameraPerData(1, 320, 240, bytes[") && !frames.get(1).endsWith("[115200])"));
		assertEquals("putCameraPerData(100, 1024, 768, bytes[0])", frames.get(2));
	}

	@Test
	public void pickedImagesReachEngineAsArgbBytes() {
		GBox3.PickImage(0);
		idle();
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		// Without the permissions, both are requested. Reading the started activity here consumes
		// it, so the later lookup finds the capture intent.
		assertEquals(10011, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 4x3 ARGB_8888 pixels take 4 * 3 * 4 = 48 bytes, the length that both image lines must
		// carry.
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		GBox3.PickImage(0);
		idle();
		ShadowActivity.IntentForResult photo = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
		shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));

		GBox3.PickImage(2);
		idle();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The picked image is read through the content resolver, so its URI is given the PNG bytes
		// of the same bitmap.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// With invalid data refused, decoding the two bytes fails, and the list below must hold no
		// third image line.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Uri broken = Uri.parse("content://media/external/images/2");
		shadowOf(activity.getContentResolver()).registerInputStream(broken, new ByteArrayInputStream(new byte[] {1, 2}));
		activity.onActivityResult(GBox3.PICKIMG_RESULT, Activity.RESULT_OK, new Intent().setData(broken));
		assertEquals(Arrays.asList("putTakeImgData(4, 3, bytes[48])", "putTakeImgData(4, 3, bytes[48])"),
				engine.calls("putTakeImgData("));
	}
}
