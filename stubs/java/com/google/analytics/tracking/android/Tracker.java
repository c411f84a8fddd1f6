// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.Tracker (not served): logs the events it is given; nothing is sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	static final String TAG = "GAV2";

	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event category=" + category + " action=" + action + " label=" + label + " value=" + value);
	}

	void sendView(String screenName) {
		Log.i(TAG, "view " + screenName);
	}
}
