// Stand-in for the i-mobile SDK view jp.co.imobile.android.AdView (not rebuilt): a grey placeholder box labelled "Ad (i-mobile)"; no ad is fetched.
package jp.co.imobile.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.DKGRAY);
		setText("Ad (i-mobile)");
	}
}
