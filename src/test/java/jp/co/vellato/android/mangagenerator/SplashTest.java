/*
 * Robolectric tests of the splash screen. launch() builds ActivitySplash and runs 1200 ms of
 * scheduled main-looper work, and nextScreen() names the activity it started, if any. One test
 * launches with a launch_by extra and expects conversion, a reset gallery tab and the version
 * label. The others set a SIM operator that brings up a dialog with a checkbox, then check what
 * its market button and the back key do and whether the dialog returns on the next launch.
 */
package jp.co.vellato.android.mangagenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Set by showSmartPassDialog, so a test can reach the splash behind the dialog.
	 */
	private ActivitySplash mSplash;

	private ActivitySplash launch(Intent intent) {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
		// Runs delayed tasks due within 1200 ms; a splash that waits longer would show no next
		// screen here.
		ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
		return splash;
	}

	private static String nextScreen(ActivitySplash splash) {
		Intent next = shadowOf(splash).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private Dialog showSmartPassDialog() {
		// Set before launch so the splash sees this operator from the start; the dialog then shows
		// and no next screen follows.
		shadowOf(mContext.getSystemService(TelephonyManager.class)).setSimOperator("44054");
		mSplash = launch(null);
		assertNull(nextScreen(mSplash));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
		return dialog;
	}

	@Test
	public void launchByExtraOpensConversionOnFirstGalleryTab() {
		// A non-zero tab beforehand shows that the launch resets it to 0.
		SettingManager.getInstance(mContext).setGalleyTabIndex(2);
		ActivitySplash splash = launch(new Intent(mContext, ActivitySplash.class).putExtra("launch_by", "import"));
		assertEquals(ActivityConversion.class.getName(), nextScreen(splash));
		assertEquals(0, SettingManager.getInstance(mContext).getGalleyTabIndex());
		// The version label reads debugging... only when AppConfig.DEBUG is set, and is empty
		// otherwise.
		assertEquals(AppConfig.DEBUG ? "debugging..." : "",
				((TextView) splash.findViewById(R.id.textView_versionName)).getText().toString());
	}

	@Test
	public void tickedMarketButtonOpensPageClosesSplashAndEndsDialog() {
		Dialog dialog = showSmartPassDialog();
		ActivitySplash splash = mSplash;
		dialog.findViewById(R.id.smapass_goMarketBtn).performClick();
		Intent market = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("pass.auone.jp", market.getData().getHost());
		assertTrue(splash.isFinishing());
		// Even two seconds later, the finished splash starts no further screen.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(nextScreen(splash));

		// Next launch: no dialog, straight on to the title.
		assertEquals(ActivityTitle.class.getName(), nextScreen(launch(null)));
		// Only the dialog from the first launch has ever been shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backContinuesAndDialogReturnsNextLaunch() {
		Dialog dialog = showSmartPassDialog();
		ActivitySplash splash = mSplash;
		// Back closes the dialog, and the usual hand-over to ActivityTitle goes ahead.
		dialog.onBackPressed();
		ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
		assertFalse(dialog.isShowing());
		assertEquals(ActivityTitle.class.getName(), nextScreen(splash));

		Dialog again = showSmartPassDialog();
		// A new dialog instance appears, so ticking the box and pressing back did not stop it.
		assertNotSame(dialog, again);
	}
}
