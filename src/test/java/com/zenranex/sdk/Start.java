/*
 * Walks through one full launch and prints each stage instead of asserting. The output covers the
 * engine calls up to initCb, the launcher's view tree, the agreement dialog's tree, the storage
 * request that follows agreeing, and the login callback. It points the connector at the server in
 * the same way as PublisherSdkTest.
 */
package com.zenranex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gbox3.Engine;
import com.zenranex.connector.base.view.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.PublisherServer;

/**
 * The start: runs the launcher activity under Robolectric (the host here) with the engine and
 * publisher server stand-ins, and prints what the engine received and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Prints one line per view, indented two more spaces at each depth, with quoted text for text
	 * views and "(hidden)" for anything not VISIBLE, then recurses into the children in order.
	 */
	private static void print(String indent, View view) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
		System.out.println(indent + view.getClass().getSimpleName() + text + shown);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(indent + "  ", ((ViewGroup) view).getChildAt(i));
		}
	}

	@Test
	public void start() throws Exception {
		PublisherServer server = new PublisherServer(0, "147", "lmzy-game-key");
		PublisherSdkTest.useServer(server);
		Engine engine = new Engine();
		// The lifecycle steps are spelled out, so unlike setup() this chain leaves out postCreate.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		// Waiting for initCb makes the printed engine calls cover the whole start-up.
		engine.await("initCb(");
		System.out.println("== engine received: " + engine.lines());
		System.out.println("== screen:");
		print("  ", activity.getWindow().getDecorView());

		ShadowActivity.IntentForResult agreement = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("== started for result " + agreement.requestCode + ": " + agreement.intent);
		DialogActivity page = Robolectric.buildActivity(DialogActivity.class, agreement.intent).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("== agreement page:");
		print("  ", dialog.getWindow().getDecorView());
		// Clicks the agree button found by its id name, then hands the page's result back so the
		// launcher starts its next request.
		dialog.findViewById(activity.getResources().getIdentifier("zenranex_btn_user_agree", "id", activity.getPackageName())).performClick();
		shadowOf(activity).receiveResult(agreement.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("== agreed; started for result " + next.requestCode + ": " + next.intent);

		GameSDK.login();
		System.out.println("== login: " + engine.await("loginCb("));
		// Nothing else stops the server in this class, so it is stopped here.
		server.stop();
	}
}
