/*
 * Runs the native engine on the GL thread: surface creation and size changes go to GBox3Lib, and
 * each frame runs one native step, then sleeps to hold the frame period near sAnimationInterval
 * ms.
 */
package com.android.gbox3;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GBoxRenderer implements GLSurfaceView.Renderer {
	
	private static long sAnimationInterval			= 33L;
	private static long renderingElapsedTime		= 0;
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GBox3Lib.InitGL();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GBox3Lib.SetGLSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long t1 = System.nanoTime();
		if (GBox3Lib.step(1) > 0) {
			// Step time in ms plus a 5 ms allowance. A 10 ms step gives 15, so the thread sleeps
			// 18 ms; steps of 28 ms or more get no sleep.
			renderingElapsedTime		= (System.nanoTime() - t1) / 1000000 + 5;
			try {
				if (renderingElapsedTime < sAnimationInterval) {
					Thread.sleep(sAnimationInterval - renderingElapsedTime);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}
	}
}
