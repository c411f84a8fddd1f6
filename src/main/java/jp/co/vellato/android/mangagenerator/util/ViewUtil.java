/*
 * Shows one banner ad in the activity's ad container unless the "remove_ad" purchase is recorded,
 * using Nend for a Japan default locale and AdMob otherwise; the AdMob banner is tagged so
 * closeAdView can find and destroy it.
 */
package jp.co.vellato.android.mangagenerator.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Locale;

import jp.co.vellato.android.mangagenerator.R;
import jp.co.vellato.android.mangagenerator.SettingManager;

import net.nend.android.NendAdView;

public class ViewUtil {

	public static void setAdVisibility(Activity activity) {

		ViewGroup adContainer = (ViewGroup)activity.findViewById(R.id.adContainer);
		// Clearing first keeps repeated calls to one banner and empties the container once the
		// purchase exists.
		adContainer.removeAllViews();

		if (!SettingManager.getInstance(activity).hasPurchased("remove_ad")) {
			// Only the exact ja_JP locale matches.
			if (Locale.getDefault().equals(Locale.JAPAN)){
				NendAdView nendAdView = new NendAdView(activity.getApplicationContext(), 39536, 
						"YOUR_NEND_API_KEY");
				nendAdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				nendAdView.setGravity(Gravity.CENTER_HORIZONTAL);
				adContainer.addView(nendAdView);

				nendAdView.loadAd();
			}else{

				AdView adView = new AdView(activity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
				adView.setTag("admob");

				adContainer.addView(adView);
				AdRequest adRequest = new AdRequest();
				adView.loadAd(adRequest);
			}
		}

	}

	public static void closeAdView(Activity activity){

		ViewGroup adContainer = (ViewGroup)activity.findViewById(R.id.adContainer);
		// With a Nend banner or none, this returns null and nothing is destroyed.
		AdView adView = (AdView)adContainer.findViewWithTag("admob");
		if (adView!=null){
			adView.destroy();
		}
	}
}
