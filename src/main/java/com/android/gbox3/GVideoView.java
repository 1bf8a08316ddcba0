/*
 * Plays one video over the whole frame. The constructor stacks a SurfaceView in the frame and
 * registers the view for surface, prepared and completion callbacks, and setVideo gives the player
 * its source and starts asynchronous preparation. The surface callbacks attach or detach the
 * player's display whenever the surface comes or goes, separately from preparation. A null mPlayer
 * is the finished state, and every method that touches the player checks for it.
 */
package com.android.gbox3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Full-screen video: a MediaPlayer drawing on a SurfaceView. Playback starts as soon as the source
 * is prepared; completion, the skip button, stop() or (when enabled) a touch ends it and tells the
 * listener.
 */
public class GVideoView extends FrameLayout implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	public interface OnFinishListener {
		void onVideoFinish();
	}

	/**
	 * Made together with the view and set to null by stop(); after that, setVideo has no player to
	 * use.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	private OnFinishListener mListener;
	private boolean mClickFinish = false;

	public GVideoView(Context context) {
		super(context);
		SurfaceView surface = new SurfaceView(context);
		surface.getHolder().addCallback(this);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		mListener = listener;
	}

	/**
	 * A file that cannot be opened throws IOException (FileNotFoundException).
	 */
	public void setVideo(Uri uri) throws IOException {
		// Only the path part of the Uri is used, so it must name a readable file. The stream is
		// closed whether setDataSource succeeds or throws, and preparation starts only if it
		// succeeded.
		FileInputStream in = new FileInputStream(uri.getPath());
		try {
			mPlayer.setDataSource(in.getFD());
		} finally {
			in.close();
		}
		mPlayer.prepareAsync();
	}

	public void setVideo(AssetFileDescriptor afd) throws IOException {
		try {
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			// The descriptor is closed in every case. The offset and length let the video lie
			// inside a larger asset file.
			afd.close();
		}
		mPlayer.prepareAsync();
	}

	public void SetClickFinish(boolean clickFinish) {
		mClickFinish = clickFinish;
	}

	public void setVideoSkip(String text) {
		Button skip = new Button(getContext());
		skip.setText(text);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});
		// Added after the surface, so it is drawn above the video. Each call adds one more button.
		addView(skip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/**
	 * Ends the video the same way as completion and skip: releases the player, then tells the
	 * listener, once.
	 */
	public void stop() {
		// A second call, such as the skip button pressed after completion, finds mPlayer null and
		// does nothing.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			if (mListener != null) {
				mListener.onVideoFinish();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event, the DOWN included, is what makes the UP arrive here. It
		// also keeps touches from reaching views behind the video.
		if (mClickFinish && event.getAction() == MotionEvent.ACTION_UP) {
			stop();
		}
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface can arrive before or after preparation.
		if (mPlayer != null) {
			mPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mPlayer != null) {
			mPlayer.setDisplay(null);
		}
	}
}
