/*
 * Wraps android.util.Log so that verbose and debug messages are dropped in release builds, while
 * errors always go through whatever the build.
 */
package com.bririvan.android.imclient.utility;

import com.bririvan.android.imclient.BuildConfig;

/**
 * The app's logging: hands each call to android.util.Log while BuildConfig.DEBUG is set.
 */
public final class Log {

	private Log() {
	}

	public static void v(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
