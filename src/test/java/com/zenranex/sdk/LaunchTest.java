/*
 * Launches both main activities and checks their start-up calls to the engine: device info, then
 * create with the files directory and lmzy/start, then the defineEve settings string, then initCb.
 * It also checks that the agreement page is started for request 2200. A subclass with empty assets
 * shows that APKSRC is left blank when src.cfg cannot be read.
 */
package com.zenranex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;

import com.android.gbox3.Engine;
import com.zenranex.connector.base.view.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private void launches(Class<? extends Activity> type) {
		Engine engine = new Engine();
		Activity activity = Robolectric.buildActivity(type).setup().get();
		// The model appears twice, followed by the OS release and the language en.
		assertEquals("setDeviceInfo(" + Build.MODEL + ", " + Build.MODEL + ", " + Build.VERSION.RELEASE + ", en)",
				engine.await("setDeviceInfo("));
		String create = engine.await("create(");
		// Only the prefix up to lmzy/start is fixed; the remaining arguments are not checked.
		assertTrue(create, create.startsWith("create(AssetManager, " + activity.getFilesDir().getAbsolutePath() + ", lmzy/start, "));
		assertEquals("defineEve(_APKPACKVERSION=3216;APKSRC=xiaomi;CHANNEL=xiaomi)",
				engine.await("defineEve(_APK"));
		assertEquals("initCb(1, 1001)", engine.await("initCb("));
		// Both the request code and the type extra must be 2200.
		ShadowActivity.IntentForResult agreement = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DialogActivity.class.getName(), agreement.intent.getComponent().getClassName());
		assertEquals(2200, agreement.requestCode);
		assertEquals(2200, agreement.intent.getIntExtra("type", 0));
	}

	@Test
	public void launcherStartsEngineAndSdk() {
		launches(MainActivity.class);
	}

	@Test
	public void lmzyActivityStartsTheSame() {
		launches(com.zenranex.lmzy.MainActivity.class);
	}

	/** The lmzy activity on a package whose assets hold no src.cfg. */
	public static class WithoutSrcCfg extends com.zenranex.lmzy.MainActivity {
		@Override
		public AssetManager getAssets() {
			// A bare AssetManager holds no assets, so src.cfg cannot be opened.
			return ReflectionHelpers.callConstructor(AssetManager.class);
		}
	}

	@Test
	public void missingSrcCfgGivesEmptyApkSrc() {
		Engine engine = new Engine();
		Robolectric.buildActivity(WithoutSrcCfg.class).setup();
		// APKSRC is empty, while the version and CHANNEL keep the same values as in a normal
		// launch.
		assertEquals("defineEve(_APKPACKVERSION=3216;APKSRC=;CHANNEL=xiaomi)", engine.await("defineEve(_APK"));
	}
}
