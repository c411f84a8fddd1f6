package jp.co.vellato.android.mangagenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	private final ActivityStart mStart = Robolectric.buildActivity(ActivityStart.class).setup().get();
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
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals("temp.jpg", photo.getName());

		// The camera saves a landscape 400x300 picture that its EXIF says to turn by 90 degrees.
		TitleTest.writeJpeg(photo, 400, 300);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		TitleTest.onlyInstalledActivities(true);
		mShadow.receiveResult(capture, ActivityStart.RESULT_OK, null);

		// The upright picture went to the media store, and the cropper gets it from there.
		Intent crop = mShadow.getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(TitleTest.faceFile()), crop.getParcelableExtra("output"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		try (InputStream stored = mStart.getContentResolver().openInputStream(crop.getData())) {
			BitmapFactory.decodeStream(stored, null, size);
		}
		assertEquals(300, size.outWidth);
		assertEquals(400, size.outHeight);

		TitleTest.writeJpeg(TitleTest.faceFile(), 300, 400);
		mShadow.receiveResult(crop, ActivityStart.RESULT_OK, null);
		BitmapFactory.decodeFile(TitleTest.faceFile().getPath(), size);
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

		// The gallery hands back an entry the media store cannot name a file for.
		Intent pick = tap(R.id.button_from_gallery);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		mShadow.receiveResult(pick, ActivityStart.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals(noPicture + " (203)", ShadowToast.getTextOfLatestToast());
		assertNull(mShadow.getNextStartedActivity());
	}
}
