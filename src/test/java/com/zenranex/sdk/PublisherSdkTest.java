/*
 * Runs the lmzy MainActivity against a local PublisherServer and checks the GameSDK flow: the 2200
 * agreement page, the 1100 storage request after it, login, pay, exit on back or on refusal, and
 * the hooks that only log. The server address reaches the connector through ld_base_url meta-data
 * that is set before each launch. The server is given a game key, and with a different key no
 * login callback arrives. MiCommplatform is a singleton whose billing answer would carry over
 * between tests, so tearDown resets it to unpaid, stops the server and removes any exit trap.
 */
package com.zenranex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.android.gbox3.Engine;
import com.android.gbox3.ExitTrap;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.zenranex.connector.base.model.SpManager;
import com.zenranex.connector.base.view.DialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import stubs.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PublisherSdkTest {
	private PublisherServer server;
	private ExitTrap trap;

	/** Points the connector at the server stand-in through the ld_base_url meta-data. */
	static void useServer(PublisherServer server) {
		// Edits the installed package's meta-data in place; every launch in these tests comes
		// after this call.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.zenranex.lmzy").applicationInfo.metaData
				.putString("ld_base_url", server.url());
	}

	private MainActivity launch(String gameKey) throws IOException {
		// Each test gets a new server with the game key passed in.
		server = new PublisherServer(0, "147", gameKey);
		useServer(server);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
		if (trap != null) trap.uninstall();
		// Resets the singleton's billing answer, which a test's setPayCode call would otherwise
		// leave set for later tests.
		MiCommplatform.getInstance().setPayCode(MiCommplatform.PAY_UNPAID);
	}

	private static View view(Dialog dialog, String name) {
		// Looks up the id by its name in the lmzy package's resources.
		return dialog.findViewById(RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(name, "id", "com.zenranex.lmzy"));
	}

	/** Shows the agreement page for the launch's request and presses one of its buttons. */
	private ShadowActivity.IntentForResult answerAgreement(MainActivity activity, String button) {
		// The launch's first result request must be the agreement, request code 2200.
		ShadowActivity.IntentForResult agreement = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2200, agreement.requestCode);
		// The page is built from the captured intent, because Robolectric does not start it; its
		// dialog is then the latest one shown.
		DialogActivity page = Robolectric.buildActivity(DialogActivity.class, agreement.intent).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The button row is visible when the page comes from launch, unlike the page opened by
		// showUserAgreement.
		assertEquals(View.VISIBLE, view(dialog, "zenranex_ll_btn").getVisibility());
		view(dialog, button).performClick();
		assertTrue(page.isFinishing());
		// Hands the page's result code and data back to the launcher by hand, which moves the
		// launcher to its next step.
		shadowOf(activity).receiveResult(agreement.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		return agreement;
	}

	@Test
	public void agreeStoresAgreementThenAsksForStorage() throws IOException {
		MainActivity activity = launch("lmzy-game-key");
		answerAgreement(activity, "zenranex_btn_user_agree");
		// Agreeing stores agree as true and then asks for storage, with request code and type
		// extra both 1100.
		assertTrue(SpManager.INSTANCE.getBoolean("agree"));
		ShadowActivity.IntentForResult storage = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1100, storage.requestCode);
		assertEquals(1100, storage.intent.getIntExtra("type", 0));

		// With agree already stored, a second launch skips the agreement and goes straight to the
		// storage request.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(1100, shadowOf(again).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void refuseEndsTheAppAfter100ms() throws IOException {
		MainActivity activity = launch("lmzy-game-key");
		trap = ExitTrap.install();
		answerAgreement(activity, "zenranex_btn_user_refuse");
		// Refusing does not exit right away; the exit runs from a task due 100 ms later, which
		// throws inside the trap when the looper reaches it.
		assertEquals(0, trap.exits);
		assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
		assertEquals(1, trap.exits);
	}

	@Test
	public void loginReachesEngineWithServerSession() throws IOException {
		launch("lmzy-game-key");
		assertEquals("1001", GameSDK.getChannel());
		Engine engine = new Engine();
		GameSDK.login();
		// loginCb arguments: 1 for success, channel 1001, a uid starting with xiaomi_, and the
		// session the server issued for that uid.
		String[] login = Engine.args(engine.await("loginCb("));
		assertEquals("1", login[0]);
		assertEquals("1001", login[1]);
		assertTrue(login[2], login[2].startsWith("xiaomi_"));
		assertEquals(server.session(login[2]), login[3]);
	}

	@Test
	public void wrongGameKeyIsRefused() throws IOException {
		// With a key the server does not accept, exactly one login request is sent and no loginCb
		// follows; the extra 300 ms gives any late callback time to show up.
		launch("another-key");
		Engine engine = new Engine();
		GameSDK.login();
		long end = System.currentTimeMillis() + 5000;
		while (server.requests() == 0 && System.currentTimeMillis() < end) Engine.pause(20);
		Engine.pause(300);
		assertEquals(1, server.requests());
		assertEquals(0, engine.calls("loginCb(").size());
	}

	@Test
	public void payMakesOrderThenBillingAnswers() throws IOException {
		launch("lmzy-game-key");
		Engine engine = new Engine();
		GameSDK.login();
		String uid = Engine.args(engine.await("loginCb("))[2];

		// The product id is built from p1 and the amount: 600 becomes 6, which gives p1_6_cny,
		// while the order's amount stays 600.
		GameSDK.pay(1, 600, "p1", "Gem", "r1", "Role", "s1", "ext");
		// The default unpaid answer yields payCb with 0 and an order id that the server has
		// recorded.
		String[] unpaid = Engine.args(engine.await("payCb("));
		assertEquals("0", unpaid[0]);
		Map<String, String> order = server.order(unpaid[1]);
		assertEquals(uid, order.get("uid"));
		assertEquals("p1_6_cny", order.get("product"));
		assertEquals("600", order.get("amount"));
		assertEquals("1", order.get("count"));
		assertEquals("r1", order.get("roleid"));
		assertEquals("s1", order.get("serverid"));

		// Billing now answers 0, so the next pay yields 1 and a new order id.
		MiCommplatform.getInstance().setPayCode(0);
		Engine paid = new Engine();
		GameSDK.pay(1, 600, "p1", "Gem", "r1", "Role", "s1", "ext");
		String[] done = Engine.args(paid.await("payCb("));
		assertEquals("1", done[0]);
		assertTrue(server.order(done[1]) != null && !done[1].equals(unpaid[1]));
	}

	@Test
	public void showUserAgreementHidesButtons() throws IOException {
		launch("lmzy-game-key");
		// When the game opens it, the agreement shows without its button row.
		GameSDK.showUserAgreement();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.GONE, view(dialog, "zenranex_ll_btn").getVisibility());
	}

	@Test
	public void backTwiceWithin100msExitsOnce() throws IOException {
		MainActivity activity = launch("lmzy-game-key");
		trap = ExitTrap.install();
		// Both key events are consumed; the exit then runs from the looper and throws once in the
		// trap, and a second idle adds no further exit.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, trap.exits);
	}

	@Test
	public void accountAndRoleHooksOnlyLog() throws IOException {
		launch("lmzy-game-key");
		Engine engine = new Engine();
		// getUserData returns empty, and none of these calls may contact the server or send the
		// engine any callback whose name ends in Cb.
		assertEquals("", GameSDK.getUserData(0));
		GameSDK.showToolBar(1);
		GameSDK.hideToolBar();
		GameSDK.switchAccount();
		GameSDK.wxLogin();
		GameSDK.logout();
		GameSDK.createRoleStat("r1", "Role", "1", "s1", "lmzy", "0");
		GameSDK.enterGameStat("r1", "Role", "1", "s1", "lmzy", "0");
		GameSDK.recordRoleInf("r1", "Role", "1", "s1", "lmzy", "0");
		GameSDK.enterPlatform();
		Engine.pause(100);
		assertEquals(0, server.requests());
		engine.lines().forEach(line -> assertFalse(line, line.matches("\\w+Cb\\(.*")));
	}

	@Test
	public void deniedStoragePermissionShowsToast() throws IOException {
		MainActivity activity = launch("lmzy-game-key");
		// Denying request 1001 must show a toast with the fixed text below.
		activity.onRequestPermissionsResult(1001, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("您拒绝了此权限，可能无法正常进入游戏", ShadowToast.getTextOfLatestToast());
	}
}
