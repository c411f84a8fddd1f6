package jp.co.vellato.android.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import jp.co.vellato.android.extension.graphics.BitmapEffector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapEffectorTest {

	@Test
	public void effectsRunOnRealPixels() {
		// Left half black, right half white: one vertical edge at x = 4.
		Bitmap src = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.WHITE);
		for (int y = 0; y < 8; y++) for (int x = 0; x < 4; x++) src.setPixel(x, y, Color.BLACK);

		Bitmap edges = BitmapEffector.edgeBitmap2(src, 40, false);
		assertEquals(Color.RED, edges.getPixel(3, 4)); // next to the edge
		assertEquals(Color.TRANSPARENT, edges.getPixel(0, 4)); // flat area

		Bitmap reversed = BitmapEffector.effectBitmap(src.copy(Bitmap.Config.ARGB_8888, true),
				BitmapEffector.COLOR_MODE_REVERSE);
		assertEquals(Color.WHITE, reversed.getPixel(0, 0));
		assertEquals(Color.BLACK, reversed.getPixel(7, 0));

		// The blur mixes grey in along the edge; away from it black stays black.
		Bitmap blurred = BitmapEffector.applyGaussianBlur(src);
		int mixed = Color.red(blurred.getPixel(3, 4));
		assertTrue(mixed > 0 && mixed < 255);
		assertEquals(0, Color.red(blurred.getPixel(1, 4)));
		// Its weights total 16: a flat picture keeps its grey.
		Bitmap grey = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(100, 100, 100));
		assertEquals(Color.rgb(100, 100, 100), BitmapEffector.applyGaussianBlur(grey).getPixel(1, 1));

		// Sepia scales R, G and B by 0.9, 0.7 and 0.4: black stays black, and a rose's blue is 0.4 x 100.
		Bitmap sepia = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		sepia.setPixel(0, 0, Color.BLACK);
		sepia.setPixel(1, 0, Color.rgb(200, 100, 100));
		BitmapEffector.effectBitmap(sepia, BitmapEffector.COLOR_MODE_SEPIA);
		assertEquals(Color.BLACK, sepia.getPixel(0, 0));
		int rose = sepia.getPixel(1, 0);
		assertEquals(180, Color.red(rose), 1);
		assertEquals(70, Color.green(rose), 1);
		assertEquals(40, Color.blue(rose), 1);
	}

	@Test
	public void softSharpeningKeepsAFlatPictureUpToItsBorder() {
		Bitmap grey = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(100, 100, 100));
		Bitmap sharp = BitmapEffector.sharpnessBitmap(grey, true);
		assertEquals(Color.rgb(100, 100, 100), sharp.getPixel(1, 1));
		assertEquals(Color.rgb(100, 100, 100), sharp.getPixel(1, 0)); // edge: 5 neighbours
		assertEquals(Color.rgb(100, 100, 100), sharp.getPixel(0, 0)); // corner: 3 neighbours
	}
}
