package jp.co.vellato.android.extension;

import android.util.Log;

/**
 * The app's one logger: every part of the app writes through it under one tag.
 */
public class Logger {
	public static final String TAG = "MangaGenerator";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void w(String msg, Throwable t) {
		Log.w(TAG, String.valueOf(msg), t);
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, String.valueOf(msg), t);
	}
}
