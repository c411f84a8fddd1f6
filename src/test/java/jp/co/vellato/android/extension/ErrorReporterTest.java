/*
 * Installs ErrorReporter as the default uncaught exception handler and feeds it an exception. On a
 * later start, bugreport is expected to show a dialog whose positive button opens a mail chooser
 * carrying the exception text. A third start must show nothing, since the report is offered once.
 */
package jp.co.vellato.android.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import jp.co.vellato.android.mangagenerator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

	@Test
	public void aCrashIsOfferedByMailAtTheNextStartAndThenRemoved() {
		// Saves and clears the JVM-wide handler, restoring it in finally so it does not leak into
		// other tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			Activity first = Robolectric.buildActivity(Activity.class).setup().get();
			ErrorReporter.setup(first);
			ErrorReporter.setup(first); // every screen calls it; the handler is installed once
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			// The second setup call must not wrap or replace the first handler.
			assertTrue(handler instanceof ErrorReporter);
			// Called directly rather than thrown, so the test thread keeps running.
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		ErrorReporter.bugreport(next);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog message and mail address come from the error_reporter array at the TEXT_
		// indices.
		String[] texts = next.getResources().getStringArray(R.array.error_reporter);
		assertEquals(texts[ErrorReporter.TEXT_MESSAGE], shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted by the click before the started activity is checked.
		ShadowLooper.idleMainLooper();

		Intent chooser = shadowOf(next).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent sits inside the chooser as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(texts[ErrorReporter.TEXT_MAIL_ADDRESS], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The body must hold the exception class and message.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom in test"));

		// Offered once: the next start shows nothing.
		dialog.dismiss();
		Activity third = Robolectric.buildActivity(Activity.class).setup().get();
		ErrorReporter.bugreport(third);
		// Passes when no dialog exists or the latest one is the dismissed first dialog.
		assertFalse(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(third).getNextStartedActivity());
	}
}
