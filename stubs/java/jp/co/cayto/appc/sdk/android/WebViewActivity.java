// Stand-in for the appC SDK activity jp.co.cayto.appc.sdk.android.WebViewActivity (not rebuilt): a screen holding a grey placeholder box labelled "Ad (appC)" and the requested list type (extra "type"); no page is loaded.
package jp.co.cayto.appc.sdk.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView box = new TextView(this);
		box.setGravity(Gravity.CENTER);
		box.setBackgroundColor(Color.LTGRAY);
		box.setTextColor(Color.DKGRAY);
		String type = getIntent().getStringExtra("type");
		box.setText(type == null ? "Ad (appC)" : "Ad (appC): " + type);
		setContentView(box);
	}
}
