/*
 * Robolectric tests of ActivityImport, which is started by the manganization action naming another
 * package. sent() installs a sender package whose data directory sits in the test cache, writes
 * soda_manganization.jpg into that package's files when asked, and launches the screen. A 480x640
 * picture must become face.jpg and open conversion. A wrong size, a missing file and unreadable
 * bytes each give a toast and close the screen.
 */
package jp.co.vellato.android.mangagenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Another app leaves soda_manganization.jpg in its own files and sends the manganization action. */
public class ImportTest extends CoreTest {

	/**
	 * w picks the case: 0 writes no file, a negative value writes text bytes instead of a JPEG,
	 * and a positive value writes a blank w x h JPEG.
	 */
	private ActivityImport sent(int w, int h) throws Exception {
		PackageInfo sender = new PackageInfo();
		sender.packageName = "com.example.sender";
		sender.applicationInfo = new ApplicationInfo();
		sender.applicationInfo.packageName = sender.packageName;
		// Puts the sender's data directory inside this app's cache, so there is a writable place
		// for its files.
		sender.applicationInfo.dataDir = new File(app.getCacheDir(), "sender").getPath();
		shadowOf(app.getPackageManager()).installPackage(sender);
		// A context for the sender package; openFileOutput through it writes into that package's
		// files directory.
		Context other = app.createPackageContext(sender.packageName, 0);
		if (w != 0) { // else the sender left no file
			try (OutputStream out = other.openFileOutput("soda_manganization.jpg", 0)) {
				if (w > 0) {
					Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
				} else {
					out.write("not a picture".getBytes());
				}
			}
		}
		// setPackage names the sender whose file the screen must read.
		Intent intent = new Intent("jp.co.vellato.android.action.manganization").setPackage(sender.packageName);
		return Robolectric.buildActivity(ActivityImport.class, intent).setup().get();
	}

	@Test
	public void sentPictureBecomesFaceAndOpensConversion() throws Exception {
		ActivityImport a = sent(480, 640);
		assertEquals(640, decode(face).getHeight());
		assertEquals(ActivityConversion.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void pictureOfAnotherSizeToastsAndCloses() throws Exception {
		ActivityImport a = sent(640, 480);
		// The toast reports the width and height that were actually read.
		assertEquals("invalid pixel size w:640 h:480", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(face.exists());
		assertTrue(a.isFinishing());
	}

	@Test
	public void missingOrUnreadableFileToastsAndClosesWithoutConversion() throws Exception {
		for (int w : new int[] { 0, -1 }) { // no file, then one that is no picture
			ActivityImport a = sent(w, 0);
			// Both failures name the expected file in their toast.
			assertTrue(ShadowToast.getTextOfLatestToast().contains("soda_manganization.jpg"));
			assertNull(shadowOf(a).getNextStartedActivity());
			assertTrue(a.isFinishing());
		}
	}
}
