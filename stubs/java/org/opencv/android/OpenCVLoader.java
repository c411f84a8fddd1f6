// Stand-in for OpenCV's Android loader org.opencv.android.OpenCVLoader (its natives load only on Android): hands on to
// openpnp's nu.pattern.OpenCV.loadLocally(), which loads the desktop natives packed in the openpnp jar.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
	private static boolean sLoaded = false;

	/**
	 * Loads the OpenCV natives once.
	 * @return true when they are loaded, false when they could not be
	 */
	public static synchronized boolean initDebug() {
		if (!sLoaded) {
			try {
				nu.pattern.OpenCV.loadLocally();
				sLoaded = true;
			} catch (Throwable t) {
				Log.e("OpenCVLoader", "Failed to load OpenCV natives", t);
			}
		}
		return sLoaded;
	}
}
