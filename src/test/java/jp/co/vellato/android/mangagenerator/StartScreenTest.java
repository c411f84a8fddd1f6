/*
 * Robolectric tests of the start screen, which JUnit builds anew for each test through the field
 * initialisers. tap() idles the looper so the start page exists, clicks a button, and returns the
 * intent that was started. Tests answer that intent with receiveResult to play the camera, the
 * cropper or the gallery. One test follows an EXIF-rotated photo through the media store and the
 * crop to a 480x640 face and conversion. Another checks the numbered failure toasts, and the rest
 * cover the options menu and which ad view shows before and after the ad-removal purchase.
 */
package jp.co.vellato.android.mangagenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.cayto.appc.sdk.android.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	/**
	 * JUnit makes a new instance for every test method, so each test starts with a fresh screen
	 * and shadow.
	 */
	private final ActivityController<ActivityStart> mController = Robolectric.buildActivity(ActivityStart.class).setup();
	private final ActivityStart mStart = mController.get();
	private final ShadowActivity mShadow = shadowOf(mStart);

	private Intent tap(int buttonId) {
		ShadowLooper.idleMainLooper(); // lets the pager build its start page
		mStart.findViewById(buttonId).performClick();
		return mShadow.getNextStartedActivity();
	}

	@Test
	public void cameraPhotoIsTurnedUprightCroppedAndConverted() throws IOException {
		Intent capture = tap(R.id.button_from_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture intent names its output file through EXTRA_OUTPUT, and the test writes into
		// that file as the camera would.
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals("temp.jpg", photo.getName());

		// The camera saves a landscape 400x300 picture that its EXIF says to turn by 90 degrees.
		TitleTest.writeJpeg(photo, 400, 300);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		// The file now holds landscape pixels whose EXIF orientation says to turn them 90 degrees.
		exif.saveAttributes();
		TitleTest.onlyInstalledActivities(true);
		mShadow.receiveResult(capture, ActivityStart.RESULT_OK, null);

		// The upright picture went to the media store, and the cropper gets it from there.
		Intent crop = mShadow.getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropper is told to write its result to the face file.
		assertEquals(Uri.fromFile(TitleTest.faceFile()), crop.getParcelableExtra("output"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// Decodes bounds only. The stored picture is 300x400, the 400x300 photo turned upright.
		try (InputStream stored = mStart.getContentResolver().openInputStream(crop.getData())) {
			BitmapFactory.decodeStream(stored, null, size);
		}
		assertEquals(300, size.outWidth);
		assertEquals(400, size.outHeight);

		// Plays the cropper by writing a 300x400 face.
		TitleTest.writeJpeg(TitleTest.faceFile(), 300, 400);
		mShadow.receiveResult(crop, ActivityStart.RESULT_OK, null);
		BitmapFactory.decodeFile(TitleTest.faceFile().getPath(), size);
		// The face is scaled to 480x640 after the crop, 300x400 times 1.6.
		assertEquals(480, size.outWidth);
		assertEquals(640, size.outHeight);
		assertEquals(ActivityConversion.class.getName(), mShadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failingStepsToastTheirNumbers() {
		// No picture was saved by the camera.
		mShadow.receiveResult(tap(R.id.button_from_camera), ActivityStart.RESULT_OK, null);
		String noPicture = mStart.getString(R.string.imagedata_non_available);
		assertEquals(noPicture + " (101)", ShadowToast.getTextOfLatestToast());

		// The camera hands back an entry the media store cannot name a file for, and saved nothing.
		mShadow.receiveResult(tap(R.id.button_from_camera), ActivityStart.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals(noPicture + " (101)", ShadowToast.getTextOfLatestToast());

		// The camera hands back a folder, whose picture data cannot be read.
		File folder = mStart.getCacheDir();
		mShadow.receiveResult(tap(R.id.button_from_camera), ActivityStart.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
		assertEquals(noPicture + " (102)", ShadowToast.getTextOfLatestToast());

		// The gallery hands back an entry the media store cannot name a file for.
		Intent pick = tap(R.id.button_from_gallery);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		mShadow.receiveResult(pick, ActivityStart.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		// The gallery path uses its own code, 203.
		assertEquals(noPicture + " (203)", ShadowToast.getTextOfLatestToast());
		// The failed pick starts no cropper or conversion.
		assertNull(mShadow.getNextStartedActivity());
	}

	@Test
	public void optionsMenuShowsInfoAndOpensAppLists() {
		ShadowLooper.idleMainLooper();
		assertTrue(mShadow.clickMenuItem(3)); // info
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		// The info dialog's message begins with the version text.
		assertTrue(shadowOf(info).getMessage().toString().startsWith("Version 1.0"));
		info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The neutral button's work is posted, so the looper runs before the chooser is read.
		ShadowLooper.idleMainLooper();
		assertEquals(Intent.ACTION_CHOOSER, mShadow.getNextStartedActivity().getAction());

		mShadow.clickMenuItem(1); // the developer's other apps
		assertEquals("play.google.com", mShadow.getNextStartedActivity().getData().getHost());
		mShadow.clickMenuItem(2); // appC list
		Intent appC = mShadow.getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), appC.getComponent().getClassName());
		// The type extra tells the list activity which list to show.
		assertEquals("pr_list", appC.getStringExtra("type"));
	}

	@Test
	public void oneAdByLocaleAndNoneOnceAdRemovalBought() {
		// Robolectric's locale is not Japan: the Adlantis ad shows.
		assertEquals(View.GONE, mStart.findViewById(R.id.adView).getVisibility());
		assertEquals(View.VISIBLE, mStart.findViewById(R.id.adlantisView).getVisibility());

		SettingManager.getInstance(mStart).setPurchased("remove_ad", true);
		// A pause and resume makes the screen read the purchase again; the ad view hides and
		// floatview_1 collapses to zero height.
		mController.pause().resume();
		assertEquals(View.GONE, mStart.findViewById(R.id.adlantisView).getVisibility());
		assertEquals(0, mStart.findViewById(R.id.floatview_1).getLayoutParams().height);
	}
}
