// Stand-in for the nend SDK view net.nend.android.NendAdView (not rebuilt): a grey placeholder box labelled "Ad (nend)"; no ad is fetched.
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class NendAdView extends TextView {

	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setMinWidth((int) (320 * density));
		setMinHeight((int) (50 * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.DKGRAY);
	}

	/** Shows the placeholder label where the banner would appear. */
	public void loadAd() {
		Log.d("NendAdView", "loadAd");
		setText("Ad (nend)");
	}
}
