/*
 * Checks text bitmaps from GMFontBitmap and web views from GWebViewCtrl in a Robolectric GBox3
 * activity. The AlphaBitmap shadow makes an ALPHA_8 bitmap copy one alpha byte per pixel, so a w
 * by h text bitmap reaches nativeInitBitmapDC as w*h bytes. The web test follows one named view
 * through creation, reuse under the same name, a link the engine is told about, and deletion,
 * after which the same name builds a new view.
 */
package com.android.gbox3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebFontTest.AlphaBitmap.class)
public class WebFontTest {
	/**
	 * Host stand-in: Robolectric's legacy bitmap copies only 4-byte pixels, so an ALPHA_8 bitmap
	 * gets one byte a pixel here, the pixel's alpha.
	 */
	@Implements(Bitmap.class)
	public static class AlphaBitmap extends ShadowLegacyBitmap {
		/**
		 * Robolectric injects the bitmap that this shadow belongs to.
		 */
		@RealObject private Bitmap bitmap;

		@Implementation
		@Override
		protected void copyPixelsToBuffer(Buffer dst) {
			// Any other config keeps the legacy shadow's own copy.
			if (bitmap.getConfig() != Bitmap.Config.ALPHA_8) {
				super.copyPixelsToBuffer(dst);
				return;
			}
			// Copies row by row, left to right, one byte per pixel, so a 3 by 2 bitmap writes 6
			// bytes; the destination must be a ByteBuffer.
			for (int y = 0; y < bitmap.getHeight(); y++) {
				for (int x = 0; x < bitmap.getWidth(); x++) {
					((ByteBuffer) dst).put((byte) Color.alpha(bitmap.getPixel(x, y)));
				}
			}
		}
	}

	private Engine engine;

	@Before
	public void setUp() {
		// Only the side effect matters here: the static calls in the tests use the activity and
		// layout this creates.
		Robolectric.buildActivity(GBox3.class).setup();
		engine = new Engine();
	}

	@Test
	public void textBitmapSizesPackIntoOneInt() {
		// A return of 1 means a bitmap was made, and nativeInitBitmapDC received the width, the
		// height, and a byte array of w*h.
		assertEquals(1, GMFontBitmap.createTextBitmap("Hi", 24));
		String bitmap = engine.calls("nativeInitBitmapDC(").get(0);
		String[] args = Engine.args(bitmap);
		int w = Integer.parseInt(args[0]);
		int h = Integer.parseInt(args[1]);
		assertTrue(bitmap, w > 0 && h > 0);
		assertEquals("bytes[" + w * h + "]", args[2]);
		// Both sizes are packed into one int as w*2000+h; for example, 40 by 30 gives 80030, so h
		// must stay below 2000 for the two to be split back.
		assertEquals(w * 2000 + h, GMFontBitmap.getTextSize("Hi", 24));
		// Empty text returns 0 and makes no second native call, so the count stays at 1.
		assertEquals(0, GMFontBitmap.createTextBitmap("", 24));
		assertEquals(1, engine.calls("nativeInitBitmapDC(").size());
	}

	@Test
	public void webViewCreatedReusedNavigatedAndDeleted() {
		RelativeLayout layout = GBox3.s_Layout;
		GWebViewCtrl.CreateWeb("w1", "https://a.example/", 0, 10, 100, 50);
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) layout.getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
		// The last four arguments are x, y, width and height: (0, 10, 100, 50) gives width 100,
		// height 50, left margin 0 and top margin 10.
		assertEquals(Arrays.asList(100, 50, 0, 10), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
		assertEquals("https://a.example/", shadowOf(web).getLastLoadedUrl());

		// Using the same name keeps the existing view and its params; the empty url loads nothing
		// new.
		GWebViewCtrl.CreateWeb("w1", "", 5, 5, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, layout.getChildCount());
		assertSame(params, web.getLayoutParams());
		assertEquals("https://a.example/", shadowOf(web).getLastLoadedUrl());

		String next = "https://b.example/?q=\"x\"\n";
		// True means the client handles the link itself: it passes the name plus
		// OnWebBeforeNavigate and the quoted url to CallBack, with quotes and the newline escaped,
		// and then loads the url.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
		assertEquals(Arrays.asList("CallBack(w1OnWebBeforeNavigate, \"https://b.example/?q=\\\"x\\\"\\n\")"), engine.calls("CallBack("));
		assertEquals(next, shadowOf(web).getLastLoadedUrl());

		// Deleting removes the view, and a later create with the same name must build a different
		// one.
		GWebViewCtrl.DelObj("w1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, layout.getChildCount());
		GWebViewCtrl.CreateWeb("w1", "https://a.example/", 0, 0, 100, 50);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(web, layout.getChildAt(0));
	}
}
