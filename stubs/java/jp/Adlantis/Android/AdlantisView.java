// Stand-in for the Adlantis SDK view jp.Adlantis.Android.AdlantisView (not rebuilt): a grey placeholder box labelled "Ad (Adlantis)"; no ad is fetched.
package jp.Adlantis.Android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdlantisView extends TextView {

	public AdlantisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.DKGRAY);
		setText("Ad (Adlantis)");
	}
}
