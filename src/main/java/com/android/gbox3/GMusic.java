package com.android.gbox3;

import android.content.Context;

/**
 * Holds the context that GBox3 hands over at start, for the engine's sound calls.
 */
public class GMusic {
	static Context s_Context;

	public static void setContext(Context context) {
		s_Context = context;
	}
}
