/*
 * Plays videos through GBox3.PlayVideo in a Robolectric activity and checks what reaches the
 * engine and the content view. Every media source is given a 1000 ms length, and setUp writes a
 * small file in the files directory to serve as a source on disk. Playing puts a GVideoView as the
 * content's first child. Completion, the skip button, StopVideo and a touch with click-finish set
 * must each send one SetSignalString(videoplay, finish) and put the activity's mView back, while a
 * source that cannot open sends err.
 */
package com.android.gbox3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	private GBox3 activity;
	private ViewGroup content;
	private String file;

	@Before
	public void setUp() throws IOException {
		// MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
		// idling 1100 ms plays it to completion.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity = Robolectric.buildActivity(GBox3.class).setup().get();
		content = activity.findViewById(android.R.id.content);
		File video = new File(activity.getFilesDir(), "intro.mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			// Writes a small non-empty file so that the path exists for the shadowed player.
			out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		}
		file = video.getPath();
	}

	/**
	 * Here fromfile 1 is given a path on disk and 0 an asset name; with canskip 1 the video view's
	 * second child is a skip button.
	 */
	private GVideoView play(String name, int fromfile, int canskip) {
		GBox3.PlayVideo(name, fromfile, canskip);
		shadowOf(Looper.getMainLooper()).idle();
		return (GVideoView) content.getChildAt(0);
	}

	private void assertFinished(Engine engine) {
		// The single finish signal and the restored mView together show that the video ended and
		// its view was removed.
		assertEquals("SetSignalString(videoplay, finish)", engine.await("SetSignalString("));
		assertSame(activity.mView, content.getChildAt(0));
	}

	@Test
	public void completedFileVideoSignalsFinish() {
		Engine engine = new Engine();
		GVideoView video = play(file, 1, 1);
		Button skip = (Button) video.getChildAt(1);
		assertEquals("跳过", skip.getText().toString());
		// Advancing 1100 ms passes the 1000 ms duration, which fires completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFinished(engine);
	}

	@Test
	public void assetVideoSkipped() {
		Engine engine = new Engine();
		GVideoView video = play("src.cfg", 0, 1);
		((Button) video.getChildAt(1)).performClick();
		assertFinished(engine);
		// Once the video is gone, a web view added to s_Layout must be attached to the window,
		// which shows that the layout is back in the view tree.
		GWebViewCtrl.CreateWeb("after", "https://a.example/", 0, 0, 100, 50);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GBox3.s_Layout.getChildAt(GBox3.s_Layout.getChildCount() - 1).isAttachedToWindow());
	}

	@Test
	public void keyboardReopenedDuringVideoIsInTheWindow() {
		// Reopening the keyboard while the video is showing must put a GEditText next to it, as
		// the content's second child.
		GBox3.openIMEKeyboard(0, 0);
		play(file, 1, 0);
		GBox3.openIMEKeyboard(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content.getChildAt(1) instanceof GEditText);
	}

	@Test
	public void sourceThatCannotOpenGivesErr() {
		Engine engine = new Engine();
		// A missing file and a missing asset must each send err, 2 calls in all, while mView stays
		// in place.
		GBox3.PlayVideo(file + ".missing", 1, 1);
		GBox3.PlayVideo("missing.mp4", 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, engine.calls("SetSignalString(videoplay, err)").size());
		assertSame(activity.mView, content.getChildAt(0));
	}

	@Test
	public void stoppedVideoFinishesOnce() {
		Engine engine = new Engine();
		play(file, 1, 0);
		GBox3.StopVideo();
		assertFinished(engine);
		// The completion time passes after the stop, and the extra pause lets any late call
		// arrive, yet only one signal may be recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Engine.pause(100);
		assertEquals(1, engine.calls("SetSignalString(").size());
	}

	@Test
	public void touchFinishesOnlyWhenClickFinishIsSet() {
		Engine engine = new Engine();
		GVideoView video = play(file, 1, 0);
		long now = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0);
		// With click-finish 0 an up event does nothing; after it is set to 1, the same event ends
		// the video.
		GBox3.SetVideoClickFinish(0);
		video.dispatchTouchEvent(up);
		Engine.pause(50);
		assertTrue(engine.calls("SetSignalString(").isEmpty());
		GBox3.SetVideoClickFinish(1);
		video.dispatchTouchEvent(up);
		assertFinished(engine);
	}
}
