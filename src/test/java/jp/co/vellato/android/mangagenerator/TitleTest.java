/*
 * Exercises the title screen's buttons and activity results. A gallery pick goes to a crop
 * activity whose saved face.jpg is rescaled to 480x640 before the conversion screen starts, and a
 * missing cropper gives a toast instead. Other tests check the camera and gallery screens, the
 * dialog on back and the ad view, both of which give way once remove_ad is recorded as bought, and
 * the operator 44054 dialog that stops appearing once its box is ticked.
 */
package jp.co.vellato.android.mangagenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import jp.co.vellato.android.extension.FileEx;

@RunWith(RobolectricTestRunner.class)
public class TitleTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test gets a freshly set-up title screen
	 * and its own shadow.
	 */
	private final ActivityTitle mTitle = Robolectric.buildActivity(ActivityTitle.class).setup().get();
	private final ShadowActivity mShadow = shadowOf(mTitle);

	/** From here on a start that no activity takes throws, as on a device; with a cropper or not. */
	static void onlyInstalledActivities(boolean withCropper) {
		Application app = RuntimeEnvironment.getApplication();
		if (withCropper) {
			// The cropper is registered with a filter for CROP on content URIs in the default
			// category, so the screen's crop intent resolves to it.
			ShadowPackageManager pm = shadowOf(app.getPackageManager());
			ComponentName crop = new ComponentName("com.android.gallery", "com.android.camera.CropImage");
			pm.addActivityIfNotPresent(crop);
			IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme("content");
			pm.addIntentFilterForActivity(crop, filter);
		}
		// Until this is switched on, Robolectric records any start, whether or not something can
		// handle it.
		shadowOf(app).checkActivities(true);
	}

	/** A picture in the media store, as a gallery hands it back. */
	static Uri storedPicture(int width, int height) {
		return Uri.parse(MediaStore.Images.Media.insertImage(RuntimeEnvironment.getApplication().getContentResolver(),
				Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), "picked", null));
	}

	static void writeJpeg(File file, int width, int height) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	static File faceFile() {
		return new File(FileEx.getDefaultStoragePath(RuntimeEnvironment.getApplication(), false), "face.jpg");
	}

	private Intent pickFromGallery() {
		mTitle.findViewById(R.id.button_create_gallery).performClick();
		Intent pick = mShadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		return pick;
	}

	@Test
	public void galleryPickIsCroppedScaledAndConverted() throws IOException {
		Intent pick = pickFromGallery();
		// Checking is turned on only after the pick has started, because nothing here handles that
		// pick. From now on the crop start must resolve to the registered cropper.
		onlyInstalledActivities(true);
		Uri picked = storedPicture(900, 1200);
		// Feeds the gallery's answer into the screen's onActivityResult, which should answer with
		// the crop start.
		mShadow.receiveResult(pick, ActivityTitle.RESULT_OK, new Intent().setData(picked));

		Intent crop = mShadow.getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		assertEquals(3, crop.getIntExtra("aspectX", 0));
		assertEquals(4, crop.getIntExtra("aspectY", 0));
		// The cropper writes straight into faceFile, so the screen reads its result from that file
		// and not from the result data, which is null below.
		assertEquals(Uri.fromFile(faceFile()), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		writeJpeg(faceFile(), 600, 900); // what the cropper saves, not quite 3:4
		SettingManager settings = SettingManager.getInstance(mApp);
		// Set to 99 so the check below shows that finishing the crop resets edge2 to 30.
		settings.setEdge2(99);
		mShadow.receiveResult(crop, ActivityTitle.RESULT_OK, null);

		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(faceFile().getPath(), size);
		// The saved 600x900 picture comes out at 480x640, the 3:4 shape asked of the cropper.
		assertEquals(480, size.outWidth);
		assertEquals(640, size.outHeight);
		assertEquals(30, settings.getEdge2());
		assertEquals(ActivityConversion.class.getName(), mShadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void galleryPickWithoutCropperToastsNoTrimmer() {
		Intent pick = pickFromGallery();
		onlyInstalledActivities(false);
		// No cropper is registered and checking is on, so the crop start cannot resolve; the
		// screen must then toast no_trimmer and start nothing.
		mShadow.receiveResult(pick, ActivityTitle.RESULT_OK, new Intent().setData(storedPicture(900, 1200)));
		assertEquals(mTitle.getString(R.string.no_trimmer), ShadowToast.getTextOfLatestToast());
		assertNull(mShadow.getNextStartedActivity());
	}

	@Test
	public void cameraAndGalleryButtonsOpenTheirScreens() {
		mTitle.findViewById(R.id.button_create_camera).performClick();
		assertEquals(ActivityCamera.class.getName(), mShadow.getNextStartedActivity().getComponent().getClassName());
		mTitle.findViewById(R.id.button_gallery).performClick();
		assertEquals(GalleryActivity.class.getName(), mShadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitAndIconAdsShowUnlessAdRemovalBought() {
		assertNotNull(mTitle.findViewById(R.id.myCell1).getBackground());
		mTitle.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(mTitle.isFinishing());

		// The same open screen now finishes on back, so the purchase is looked up when back is
		// pressed, not only when the screen is created.
		SettingManager.getInstance(mApp).setPurchased("remove_ad", true);
		mTitle.onBackPressed();
		assertTrue(mTitle.isFinishing());
		// A fresh screen is built to see the ad view as it is set up after the purchase.
		ActivityTitle bought = Robolectric.buildActivity(ActivityTitle.class).setup().get();
		assertNull(bought.findViewById(R.id.myCell1).getBackground()); // no empty grey strip
	}

	@Test
	public void tickedStartButtonEndsSmartPassDialogForGood() {
		shadowOf(mApp.getSystemService(TelephonyManager.class)).setSimOperator("44054");
		ActivityTitle title = Robolectric.buildActivity(ActivityTitle.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
		dialog.findViewById(R.id.smapass_startBtn).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(title).getNextStartedActivity());

		// A second screen built after the ticked click shows no new dialog, so the latest dialog
		// is still the first one.
		Robolectric.buildActivity(ActivityTitle.class).setup();
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}
}
