/*
 * A GLSurfaceView that creates an OpenGL ES 2 context, draws through GBoxRenderer, and forwards
 * touch and key input to static GBox3Lib handlers. Each handler call is wrapped in queueEvent, so
 * it runs on the rendering thread instead of the UI thread. Pointer data is copied out of the
 * MotionEvent before queuing, because the queued code runs after onTouchEvent has returned.
 */
package com.android.gbox3;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class GBox3View extends GLSurfaceView {
	GBoxRenderer mRenderer;

	public GBox3View(Context context) {
		super(context);

		this.setEGLContextClientVersion(2);
		mRenderer = new GBoxRenderer();

		this.setRenderer(mRenderer);
		setFocusable(true);

	}



	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Fresh arrays on every event, so each queued MOVE or CANCEL runnable keeps its own
		// snapshot of all pointers.
		final int touches = event.getPointerCount();
		int ids[] = new int[touches];
		float xs[] = new float[touches];
		float ys[] = new float[touches];

		for (int i = 0; i < touches; i++) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// The first finger down is always at index 0.
		case MotionEvent.ACTION_DOWN: {
			final int idDown = event.getPointerId(0);
			final float xDown = xs[0];
			final float yDown = ys[0];

			queueEvent(new Runnable() {
				public void run() {
					GBox3Lib.handleActionDown(idDown, xDown, yDown);
				}
			});

		}
			break;
		case MotionEvent.ACTION_UP: {
			final int idUp = event.getPointerId(0);
			final float xUp = xs[0];
			final float yUp = ys[0];
			queueEvent(new Runnable() {
				public void run() {
					GBox3Lib.handleActionUp(idUp, xUp, yUp);
				}
			});
		}
			break;
		// All pointers are sent together because one move event can carry several fingers.
		case MotionEvent.ACTION_MOVE: {
			queueEvent(new Runnable() {
				public void run() {
					GBox3Lib.handleActionMove(ids, xs, ys);
				}
			});
		}
			break;

		case MotionEvent.ACTION_CANCEL: {
			queueEvent(new Runnable() {
				public void run() {
					GBox3Lib.handleActionCancel(ids, xs, ys);
				}
			});
		}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;

		case MotionEvent.ACTION_POINTER_DOWN: {
			// The upper bits hold the index of the pointer that changed, not its id. For 0x0105
			// the masked action is 5 (pointer down) and the index is 1, and the id is then looked
			// up from that index.
			final int pointerIndexPointerDown = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int idPointerDown = event
					.getPointerId(pointerIndexPointerDown);
			final float xPointerDown = event.getX(pointerIndexPointerDown);
			final float yPointerDown = event.getY(pointerIndexPointerDown);

			queueEvent(new Runnable() {
				public void run() {
					GBox3Lib.handleActionDown(idPointerDown, xPointerDown,
							yPointerDown);
				}
			});
		}
			break;
		// Secondary fingers lifting go to the same handleActionUp as the primary one, identified
		// by pointer id.
		case MotionEvent.ACTION_POINTER_UP: {
			final int pointerIndexPointerUp = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int idPointerUp = event.getPointerId(pointerIndexPointerUp);
			final float xPointerUp = event.getX(pointerIndexPointerUp);
			final float yPointerUp = event.getY(pointerIndexPointerUp);
			queueEvent(new Runnable() {
				public void run() {
					GBox3Lib.handleActionUp(idPointerUp, xPointerUp, yPointerUp);
				}
			});
		}
			break;

		}

		// Every event is consumed, including OUTSIDE, so the rest of each gesture keeps arriving
		// here.
		return true;

	}

	/**
	 * Queued onto the rendering thread like touch input, so key and touch handlers run in arrival
	 * order.
	 */
	public void SendKeyDown(final int lkc,final int code) {
		queueEvent(new Runnable() {
			public void run() {
				GBox3Lib.handleKeyDown(lkc,code);
			}
		});
	}

	public void onPause() {
		super.onPause();

	}

	public void onResume() {
		super.onResume();
	}
}
