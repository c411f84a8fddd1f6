/*
 * Drives the launch screens on the main looper's virtual clock. The splash screen must start the
 * title screen and finish only after a delay of more than 1100 ms and at most 1200 ms. With SIM
 * operator 44054, a dialog must hold that start back until its start button is clicked.
 */
package jp.co.vellato.android.mangagenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTitleAfterItsDelay() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// Runs only what the main looper has due within 1100 ms, which is still short of the
		// splash delay.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		// 100 ms more, 1200 ms in all, passes the delay.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityTitle.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void smartPassDialogComesFirstForOperator44054() {
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimOperator("44054");
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// Two seconds is well past the normal delay, so no started activity means the dialog is
		// holding the start back.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The click only releases the start, so the looper has to run again before the title
		// screen appears.
		dialog.findViewById(R.id.smapass_startBtn).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(ActivityTitle.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
