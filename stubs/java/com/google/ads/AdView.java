// Stand-in for AdMob's legacy SDK view com.google.ads.AdView (not rebuilt): a grey placeholder box of the banner size labelled "Ad (AdMob)"; no ad is fetched.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private static final String TAG = "AdView(AdMob)";

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinWidth((int) (adSize.getWidth() * density));
		setMinHeight((int) (adSize.getHeight() * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.DKGRAY);
	}

	/** Shows the placeholder label where the banner would appear. */
	public void loadAd(AdRequest request) {
		Log.d(TAG, "loadAd");
		setText("Ad (AdMob)");
	}

	/** Empties the box; the view stays where it is. */
	public void destroy() {
		Log.d(TAG, "destroy");
		setText("");
	}
}
