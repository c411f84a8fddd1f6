/*
 * Robolectric tests for BitmapEx: a 90 degree rotation, scaling that returns a new bitmap even at
 * the same size, and sample-size decoding that still covers the requested size. Decoding a missing
 * file is expected to give null.
 */
package jp.co.vellato.android.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.vellato.android.extension.graphics.BitmapEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Android Bitmap classes on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapExTest {

	@Test
	public void rotatingALandscapeShotBy90TurnsItPortraitClockwise() {
		// A single red pixel at the top left tracks the direction of rotation.
		Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.WHITE);
		shot.setPixel(0, 0, Color.RED); // top left
		Bitmap portrait = BitmapEx.rotateBitmap(shot, 90f);
		assertEquals(480, portrait.getWidth());
		assertEquals(640, portrait.getHeight());
		// Clockwise: the top left corner ends up top right.
		assertEquals(Color.RED, portrait.getPixel(479, 0));
		// The old top left is now white, which rules out a counter-clockwise turn.
		assertEquals(Color.WHITE, portrait.getPixel(0, 0));
	}

	@Test
	public void scalingToTheSizeItAlreadyHasStillGivesANewBitmap() {
		// The crop result is often already 480x640, and the caller recycles the source.
		Bitmap crop = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Bitmap sized = BitmapEx.createDesignatedSizedBitmap(crop, 480, 640);
		// A returned source object would be recycled next, and the width read would then fail.
		assertNotSame(crop, sized);
		crop.recycle();
		assertEquals(480, sized.getWidth());

		Bitmap upload = BitmapEx.createScaleBitmap(0.75f, 0.75f, sized);
		// 0.75 x 480 = 360 and 0.75 x 640 = 480.
		assertEquals(360, upload.getWidth());
		assertEquals(480, upload.getHeight());
	}

	@Test
	public void decodeSampleSizedFileKeepsTheRequestedSizeCovered() throws Exception {
		File dir = new File(FileEx.getDefaultStoragePath(RuntimeEnvironment.getApplication(), false));
		File big = new File(dir, "big.jpg");
		// Writes a real JPEG into FileEx's default storage path for the decoder to read.
		FileEx.writeBitmapAsJpeg(Bitmap.createBitmap(2000, 2600, Bitmap.Config.ARGB_8888), big.getAbsolutePath(), 80);
		// 1/4 gives 500x650, still covering 480x640; 1/8 would not.
		Bitmap decoded = BitmapEx.decodeSampleSizedFile(big.getAbsolutePath(), 480, 640);
		// 1/8 would give 250 x 325, below 480 x 640.
		assertEquals(500, decoded.getWidth());
		assertEquals(650, decoded.getHeight());

		// A missing file gives null rather than an exception.
		assertNull(BitmapEx.decodeSampleSizedFile(new File(dir, "missing.jpg").getAbsolutePath(), 480, 640));
	}
}
