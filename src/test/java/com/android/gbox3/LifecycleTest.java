/*
 * Checks the GL callbacks and the pause timer through the engine's calls: one drawn frame after
 * surface setup, and PauseRun ticks only between pause and resume.
 */
package com.android.gbox3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@Test
	public void rendererInitsSizesAndStepsFrames() {
		GBox3 activity = Robolectric.buildActivity(GBox3.class).setup().get();
		Engine engine = new Engine();
		GBoxRenderer renderer = activity.mView.mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 640, 480);
		renderer.onDrawFrame(null);
		List<String> calls = engine.lines();
		// Any step(0) lines are dropped, so that only the init, the size and this frame's step(1)
		// are compared.
		calls.removeIf(line -> line.equals("step(0)"));
		assertEquals(Arrays.asList("InitGL()", "SetGLSize(640, 480)", "step(1)"), calls);
	}

	/** GBOX3_PAUSE_MS is 50 in the tests: the first tick comes after 1050 ms, then one each 50 ms. */
	@Test
	public void pauseTicksEngineOnTimerUntilResume() {
		Engine engine = new Engine();
		ActivityController<GBox3> controller = Robolectric.buildActivity(GBox3.class).setup();
		engine.await("step(0)");
		controller.pause();
		long paused = System.currentTimeMillis();
		assertEquals(1, engine.calls("AppPause()").size());
		engine.await("PauseRun()");
		assertTrue(System.currentTimeMillis() - paused >= 1000);
		Engine ticks = new Engine();
		Engine.pause(500);
		int n = ticks.calls("PauseRun()").size();
		// At one tick each 50 ms, 500 ms gives 10 ticks; the wide range allows for scheduling
		// delays.
		assertTrue("ticks in 500 ms: " + n, n >= 3 && n <= 12);

		Engine resuming = new Engine();
		controller.resume();
		assertEquals(1, resuming.calls("AppResume()").size());
		// Waiting 100 ms before taking the mark keeps a tick that was already queued at resume out
		// of the counted window.
		Engine.pause(100);
		Engine resumed = new Engine();
		Engine.pause(300);
		assertEquals(0, resumed.calls("PauseRun()").size());
	}
}
