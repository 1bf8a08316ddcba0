/*
 * Drives GBox3's static system calls in a Robolectric activity and checks what each leaves on the
 * shadowed framework: started activities and services, posted notifications, content-provider
 * calls, window flags and process exits. Each test gets a fresh activity from setUp, and the tests
 * read the static calls' intents from that activity's shadow. Work posted to the main looper runs
 * only when idle() drains it, so tests idle before reading results that depend on posted tasks. A
 * test that installs an ExitTrap keeps it in trap, and tearDown removes it.
 */
package com.android.gbox3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
	private GBox3 activity;
	/**
	 * Set only by tests that install an exit trap; it stays null otherwise, which is why tearDown
	 * checks it.
	 */
	private ExitTrap trap;

	@Before
	public void setUp() {
		// setup() runs create, start, postCreate and resume, then makes the activity visible, so
		// the window and decor view exist for every test.
		activity = Robolectric.buildActivity(GBox3.class).setup().get();
	}

	@After
	public void tearDown() {
		if (trap != null) trap.uninstall();
	}

	private static void idle() {
		// Runs the main-looper tasks that are due now, without moving the clock past delayed ones.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openUrlStartsViewIntent() {
		GBox3.openUrl("https://a.example/page", 0);
		// The view intent is expected only after idling, unlike InstallApk below, whose intent is
		// read at once.
		idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://a.example/page"), view.getData());
	}

	@Test
	public void installApkStartsInstaller() {
		GBox3.InstallApk("/sdcard/game.apk", 0);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.parse("file:///sdcard/game.apk"), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Masking with the flag only requires NEW_TASK to be set, so other flag bits may be
		// present as well.
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void notiMsgPostsOngoingNotification() {
		// The third argument is the notification id, and the shadow manager is then searched by
		// that same id, 7.
		GBox3.NotiMsg("news", "", 7);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getNotification(7);
		// The ticker is a fixed text, not the title "news", and the ongoing flag must be set on
		// the posted notification.
		assertEquals("GBox Notification", posted.tickerText.toString());
		assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Tapping the notification must reopen GBox3; the class name is read from the intent that
		// the pending intent saved.
		assertEquals(GBox3.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Stands in for the media provider that MediaScannerConnection asks to scan a file. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so the test can read what the provider instance created by Robolectric received;
		 * the test clears it first, because static state can outlast one test.
		 */
		static final List<String> scans = new ArrayList<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Records each call as the method and argument joined by a space, for example
			// "scan_file /sdcard/shot.png".
			scans.add(method + " " + arg);
			return new Bundle();
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void mediaScannerScansTheFile() {
		MediaProvider.scans.clear();
		// Registers the provider under the "media" authority so the scanner's call is routed to
		// it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		GBox3.MediaScanner("/sdcard/shot.png");
		// The scan arrives asynchronously, so the test polls for up to 5 seconds in 20 ms pauses,
		// and then exactly one call must have been recorded.
		long end = System.currentTimeMillis() + 5000;
		while (MediaProvider.scans.isEmpty() && System.currentTimeMillis() < end) Engine.pause(20);
		assertEquals(1, MediaProvider.scans.size());
		assertEquals("scan_file /sdcard/shot.png", MediaProvider.scans.get(0));
	}

	@Test
	public void waitObjRunAndActivityResultsReachTheObject() {
		List<String> seen = new ArrayList<>();
		GBox3.CallBackObj obj = new GBox3.CallBackObj() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				seen.add("result " + requestCode + " " + resultCode);
			}

			public void onrun(Activity pact, Handler handler, int param) {
				assertSame(activity, pact);
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				seen.add("run " + param);
			}
		};
		// Nothing runs until the looper is drained; then onrun must run on the main thread,
		// receive this activity, and get param 5.
		GBox3.WaitObjRun(obj, 5);
		assertTrue(seen.isEmpty());
		idle();
		// From here on, obj is the receiver of the activity's results.
		GBox3.SetActivityResult(obj);
		Intent request = new Intent("game.request");
		activity.startActivityForResult(request, 77);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
		// This second result, for PICKIMG_RESULT with RESULT_CANCELED and no data, must not reach
		// obj, so the list ends with request 77 and RESULT_OK, which is -1.
		activity.startActivityForResult(request, GBox3.PICKIMG_RESULT);
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("run 5", "result 77 -1"), seen);
	}

	@Test
	public void exitIntentFinishesAndExitAppEndsProcess() {
		// An exit extra of false leaves the activity running; only true makes it finish.
		activity.onNewIntent(new Intent().putExtra("exit", false));
		assertFalse(activity.isFinishing());
		activity.onNewIntent(new Intent().putExtra("exit", true));
		assertTrue(activity.isFinishing());
		// With the trap installed, each exit is expected to throw SecurityException and be
		// counted, so exitApp and InstallApk with second argument 1 each exit once, for a total of
		// 2.
		trap = ExitTrap.install();
		assertThrows(SecurityException.class, () -> GBox3.exitApp(0));
		assertThrows(SecurityException.class, () -> GBox3.InstallApk("/sdcard/game.apk", 1));
		assertEquals(2, trap.exits);
	}

	@Test
	public void hiddenSystemBarsAreHiddenAgainOnFocus() {
		// These are the six flags that hideSystemUI is expected to set, ORed together.
		int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		View decor = activity.getWindow().getDecorView();
		GBox3.hideSystemUI();
		assertEquals(immersive, decor.getSystemUiVisibility());
		// After the flags are cleared, losing focus must leave them cleared, and only regaining
		// focus sets them again.
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(false);
		assertEquals(0, decor.getSystemUiVisibility());
		activity.onWindowFocusChanged(true);
		assertEquals(immersive, decor.getSystemUiVisibility());
	}

	@Test
	public void messageServiceLogsInAndNotifiesMessageLines() throws Exception {
		MessageServer server = new MessageServer(0);
		// Drains any stop records left from earlier, so that the check after EndMessageService
		// sees only its own stop.
		while (shadowOf(activity).getNextStoppedService() != null) { }
		// A start returns 1; the intent's extras carry the server address, port and token, plus
		// GBox3's static notification action and icon.
		assertEquals(1, GBox3.StartMessageService(60, "127.0.0.1", server.port(), "tok"));
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(GMessageService.class.getName(), started.getComponent().getClassName());
		assertEquals("127.0.0.1", started.getStringExtra("svr"));
		assertEquals(server.port(), started.getIntExtra("port", 0));
		assertEquals("tok", started.getStringExtra("token"));
		assertEquals(GBox3.s_pNotiAct, started.getStringExtra("act"));
		assertEquals(GBox3.s_pticon, started.getIntExtra("icon", -1));

		// Robolectric does not run started services on its own, so the service is built from the
		// captured intent and started by hand.
		Robolectric.buildService(GMessageService.class, started).create().startCommand(0, 1);
		// The service's first line to the server must be "log ", the token, and CRLF.
		assertEquals("log tok\r\n", server.awaitLogin(8000));
		// After these three lines, exactly one notification must remain, and its text is hello,
		// which is the last line without its leading m.
		server.send("xhello");
		server.send("mab");
		server.send("mhello");
		NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
		long end = System.currentTimeMillis() + 6000;
		while (shadowOf(manager).size() == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
		// Waits past the first notification so that any later one would also be counted before the
		// size check.
		Thread.sleep(1500);
		assertEquals(1, shadowOf(manager).size());
		Notification posted = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("hello", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(GBox3.s_pNotiAct, shadowOf(posted.contentIntent).getSavedIntent().getAction());

		// Ending the service must stop exactly one GMessageService; a second stop record would
		// fail the null check.
		GBox3.EndMessageService();
		assertEquals(GMessageService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStoppedService());
		server.stop();
	}
}
