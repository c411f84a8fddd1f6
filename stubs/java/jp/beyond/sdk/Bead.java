// Stand-in for the Bead SDK class jp.beyond.sdk.Bead (not rebuilt): its exit ad is a dialog holding a grey placeholder box labelled "Ad (Bead)" with Exit (finishes the activity) and Cancel; no ad is fetched.
package jp.beyond.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class Bead {
	private static final String TAG = "Bead";
	private final String mSid;
	private AlertDialog mDialog;

	private Bead(String sid) {
		mSid = sid;
	}

	public static Bead createExitInstance(String sid) {
		return new Bead(sid);
	}

	public void requestAd(Activity activity) {
		Log.d(TAG, "requestAd " + mSid);
	}

	/** Shows the exit dialog; Exit finishes the activity. */
	public void showAd(final Activity activity) {
		TextView box = new TextView(activity);
		box.setGravity(Gravity.CENTER);
		box.setBackgroundColor(Color.LTGRAY);
		box.setTextColor(Color.DKGRAY);
		box.setMinHeight((int) (250 * activity.getResources().getDisplayMetrics().density));
		box.setText("Ad (Bead)");
		mDialog = new AlertDialog.Builder(activity)
				.setView(box)
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		mDialog.show();
	}

	public void endAd() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
