/*
 * Applies per-pixel filters to Android Bitmaps: edge marking, median denoising, saturation and
 * brightness shifts, box blur, sharpening, grey quantisation, brightness histograms and
 * colour-matrix effects. Most filters read every pixel into an int array with getPixels, compute
 * results into a second array, and write the whole array back with setPixels. Neighbourhood
 * filters create their own BitmapEffector and call summary8, summary9 or grid9 for one pixel at a
 * time. They then read the count, sums or grid arrays those calls leave in its fields, before the
 * next call resets them. Some methods return a new bitmap, and some change and return the input
 * when it is mutable. The try-wrapped ones print any exception and return null.
 */
package jp.co.vellato.android.extension.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class BitmapEffector {

	/**
	 * Scratch state for one pixel at a time. summary8, summary9 and grid9 reset this count to 0,
	 * then add one for each window pixel inside the image. summary8 counts 3 at a corner, 5 on an
	 * edge and 8 inside; summary9 and grid9 add the centre, giving 4, 6 and 9. Each filter makes
	 * its own instance, so the values stay valid only until the next call on that object.
	 */
	public int mAvailablePixelCount = 0;
	/**
	 * Per-channel values collected by grid9. Only the first mAvailablePixelCount slots belong to
	 * the current pixel; later slots keep values from earlier pixels. Nine slots fit the largest
	 * 3x3 window.
	 */
	public int[] mGrid9Red = new int[9];
	public int[] mGrid9Green = new int[9];
	public int[] mGrid9Blue = new int[9];
	/**
	 * Channel sums filled by summary8 or summary9. Each sum is at most 9 x 255, so int cannot
	 * overflow.
	 */
	public int mSummaryRed;
	public int mSummaryGreen;
	public int mSummaryBlue;
	
	/** 輪郭抽出 */
	public static final Bitmap edgeBitmap(final Bitmap src, final int threshold, final boolean isLineDraw){
		// Each channel becomes the neighbour sum minus the centre value times the neighbour count,
		// which measures how much brighter the surroundings are than the pixel. Negative results
		// clamp to 0, so only the darker side of an edge scores. Example: centre red 100 with
		// eight neighbours at 110 gives 880 - 800 = 80. The input is not written, because the
		// result is a mutable ARGB_8888 copy.
		try{
			final Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
			final int w = src.getWidth();
			final int h = src.getHeight();
			final int pixelSize = w * h;
			final int[] pixels = new int[pixelSize];
			final int[] newPixels = new int[pixelSize];
	
			final BitmapEffector eff = new BitmapEffector();
			src.getPixels(pixels, 0, w, 0, 0, w, h);	
			// newPixels starts as the source rather than zeroes, so pixels below the threshold
			// keep their original colour and the line-draw check sees earlier marks in place.
			src.getPixels(newPixels, 0, w, 0, 0, w, h);
			for (int y=0; y<h; y++) {
				for (int x=0; x<w; x++) {
					int i = x + y*w;
					//対象ピクセル周辺の合計情報を計算
					eff.summary8(w, h, x, y, pixels, i);
					//対象ピクセルの色
					int red   = Color.red(pixels[i]);
					int green = Color.green(pixels[i]);
					int blue  = Color.blue(pixels[i]);
					//対象ピクセルと周辺ピクセルとの差分
					red   = eff.mSummaryRed   - red   * eff.mAvailablePixelCount;
					green = eff.mSummaryGreen - green * eff.mAvailablePixelCount;
					blue  = eff.mSummaryBlue  - blue  * eff.mAvailablePixelCount;
		
					// mod raises the brightness only in line-draw mode, which makes a pixel that
					// continues a line more likely to pass the threshold.
					int mod = 0;
					if(isLineDraw){
						// Left, above, above-left and above-right all come before i in raster
						// order, so newPixels already holds their final marks. Neighbours past
						// the first or last column are not counted.
						int i_left = i - 1;
						int i_above = i - w;
						int i_aboveLeft = i - w - 1;
						int i_aboveRight = i - w + 1;
						int count = 0;
						if(x > 0 && i_left > 0){
							// Only fully opaque pure red matches. A mark written with a source
							// alpha under 255 does not count, while an opaque pure red source
							// pixel does.
							if(newPixels[i_left] == Color.argb(255, 255, 0, 0)) {
								count ++;
							}
						}
						if(i_above > 0){
							if(newPixels[i_above] == Color.argb(255, 255, 0, 0)) {
								count ++;
							}
						}
						if(x > 0 && i_aboveLeft > 0){
							if(newPixels[i_aboveLeft] == Color.argb(255, 255, 0, 0)) {
								count ++;
							}
						}
						if(x < w - 1 && i_aboveRight > 0){
							if(newPixels[i_aboveRight] == Color.argb(255, 255, 0, 0)) {
								count ++;
							}
						}
						// Exactly one marked neighbour adds 30, and zero or several marked
						// neighbours add nothing. Example: brightness 50 with threshold 70 is not
						// marked, but 50 + 30 = 80 is.
						if(count == 1){
							mod = 30;
						}
					}
					
					//無理やり範囲内に収める
					if(red < 0)  red = 0;  if(red > 255)  red = 255;
					if(green < 0) green = 0; if(green > 255) green = 255;
					if(blue < 0) blue = 0; if(blue > 255) blue = 255;
					//明度を計算
					int per = (red + green + blue) / 3 + mod;
					//明度が閾値を超えていたらピクセルを赤くする
					if(per > threshold) {
						// The mark keeps the source alpha; only red, green and blue are replaced.
						newPixels[i] = Color.argb(Color.alpha(pixels[i]), 255, 0, 0);
					}
				}
			}
			result.setPixels(newPixels, 0, w, 0, 0, w, h);
	
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uses the same neighbour-difference measure as edgeBitmap, without the line-draw bonus, and
	 * writes into a fresh ARGB_8888 bitmap. Pixels over the threshold become red with the source
	 * alpha, and all others become fully transparent, so only the marks remain visible.
	 */
	public static final Bitmap edgeBitmap2(final Bitmap src, final int threshold, final boolean isBold){

		try{
			final Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			
			final int w = src.getWidth();
			final int h = src.getHeight();
			final int pixelSize = w * h;
			final int[] pixels = new int[pixelSize];
			final int[] newPixels = new int[pixelSize];

			final BitmapEffector eff = new BitmapEffector();
			src.getPixels(pixels, 0, w, 0, 0, w, h);
			for (int y=0; y<h; y++) {
				for (int x=0; x<w; x++) {
					final int i = x + y*w;
					//対象ピクセル周辺の合計情報を計算
					eff.summary8(w, h, x, y, pixels, i);
					//対象ピクセルの色
					int red   = Color.red(pixels[i]);
					int green = Color.green(pixels[i]);
					int blue  = Color.blue(pixels[i]);
					//対象ピクセルと周辺ピクセルとの差分
					red   = eff.mSummaryRed   - red   * eff.mAvailablePixelCount;
					green = eff.mSummaryGreen - green * eff.mAvailablePixelCount;
					blue  = eff.mSummaryBlue  - blue  * eff.mAvailablePixelCount;

					//無理やり範囲内に収める
					if(red < 0)  red = 0;  if(red > 255)  red = 255;
					if(green < 0) green = 0; if(green > 255) green = 255;
					if(blue < 0) blue = 0; if(blue > 255) blue = 255;
					//明度を計算
					final int per = (red + green + blue) / 3;
					//明度が閾値を超えていたらピクセルを赤くする
					//赤以外は透明色
					if(per > threshold) {
						newPixels[i] = Color.argb(Color.alpha(pixels[i]), 255, 0, 0);
						if(isBold){
							// Bold also marks left, above and above-left, the left ones only past the
							// first column. These come earlier in raster order, so later iterations
							// never overwrite them with transparency.
							int neighbour = i - 1;
							if(x > 0 && neighbour >= 0){
								newPixels[neighbour] = Color.argb(Color.alpha(pixels[neighbour]), 255, 0, 0);
							}
							neighbour = i - w;
							if(neighbour >= 0){
								newPixels[neighbour] = Color.argb(Color.alpha(pixels[neighbour]), 255, 0, 0);
							}
							neighbour = i - w - 1;
							if(x > 0 && neighbour >= 0){
								newPixels[neighbour] = Color.argb(Color.alpha(pixels[neighbour]), 255, 0, 0);
							}
						}
					} else {
						// Every index is written in this loop, either here or as a mark, so
						// newPixels needs no initial copy of the source.
						newPixels[i] = Color.argb(0, 0, 0, 0);
					}
				}
			}
			result.setPixels(newPixels, 0, w, 0, 0, w, h);
			
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/** メディアンフィルタによるノイズ除去 */
	public static final Bitmap noiseFilterBitmap(Bitmap src){

		// An immutable input is replaced by a mutable ARGB_8888 copy, while a mutable input is
		// changed in place and returned. Red, green and blue are median-filtered separately, so an
		// output colour can combine channels taken from different neighbours.
		if(!src.isMutable()){
			src = src.copy(Bitmap.Config.ARGB_8888, true);
		}

		try{
			final int w = src.getWidth();
			final int h = src.getHeight();
			final int pixelSize = w * h;
			final int[] pixels = new int[pixelSize];
			final int[] newPixels = new int[pixelSize];
	
			final BitmapEffector eff = new BitmapEffector();
			src.getPixels(pixels, 0, w, 0, 0, w, h);	
			for (int y=0; y<h; y++) {
				for (int x=0; x<w; x++) {
					final int i = x + y*w;
					//対象ピクセル周辺の色を収集
					eff.grid9(w, h, x, y, pixels, i);
					//ノイズフィルタ
					quickSort(eff.mGrid9Red, 0, eff.mAvailablePixelCount - 1);
					quickSort(eff.mGrid9Green, 0, eff.mAvailablePixelCount - 1);
					quickSort(eff.mGrid9Blue, 0, eff.mAvailablePixelCount - 1);
					//中央値を採用
					newPixels[i] = Color.argb(Color.alpha(pixels[i]),
							eff.mGrid9Red[eff.mAvailablePixelCount / 2],
							eff.mGrid9Green[eff.mAvailablePixelCount / 2],
							eff.mGrid9Blue[eff.mAvailablePixelCount / 2]);
				}
			}
			src.setPixels(newPixels, 0, w, 0, 0, w, h);

			return src;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sorts arr[L..R] in ascending order, in place, by partitioning around the value P of the
	 * middle element. After each pass the left part L..J is sorted by recursion, and the right
	 * part is handled by looping again with L = I. Expects 0 <= L <= R < arr.length. Example
	 * [3,1,2]: P = 1, the swap gives [1,3,2], then the loop continues on 1..2 with P = 3, and the
	 * swap gives [1,2,3].
	 */
	public static void quickSort(int[] arr, int L, int R) {
		int I;
		int J;
		int P;
		int T;
		
		do {
			I = L;
			J = R;
			P = arr[(L + R) >> 1];
			
			do {
				while (arr[I] < P) I++;
				while (arr[J] > P) J--;
				
				if (I <= J) {
					T = arr[I];
					arr[I] = arr[J];
					arr[J] = T;
					I++;
					J--;
				}
			} while (I <= J);
			
			if (L < J) quickSort(arr, L, J);
			L = I;
			
		} while (I < R);
	}

	/** 彩度調整 */
	public static final Bitmap adjustColourfulness(final Bitmap src, final int per){

		// Each output channel is (base x own channel - per x each other channel) / 1000. Every row
		// of weights sums to 1000, so greys keep their value, while differences between channels
		// scale by (1000 + 3 x per) / 1000. Example per = 100 on (200,100,50): red = (240000 -
		// 10000 - 5000) / 1000 = 225, green 95, blue 30, so the gap of 100 between red and green
		// grows to 130. Integer division truncates before the clamp to 0..255, and alpha is kept.
		try{
			final Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
			final int w = src.getWidth();
			final int h = src.getHeight();
			final int pixelSize = w * h;
			final int[] pixels = new int[pixelSize];
			final int[] newPixels = new int[pixelSize];
			final int base = 1000 + per * 2;
			final int change = -1 * per;
			src.getPixels(pixels, 0, w, 0, 0, w, h);
			for (int y=0; y<h; y++) {
				for (int x=0; x<w; x++) {
					int i = x + y*w;
					//不透明度
					int alpha = Color.alpha(pixels[i]);
					//R,G,B
					int red   = Color.red(pixels[i]);
					int green = Color.green(pixels[i]);
					int blue  = Color.blue(pixels[i]);
					int new_red   = (red * base + green * change + blue * change) / 1000;
					int new_green   = (red * change + green * base + blue * change) / 1000;
					int new_blue   = (red * change + green * change + blue * base) / 1000;

					if(new_red < 0)  new_red = 0;
					if(new_red > 255)  new_red = 255;
					if(new_green < 0)  new_green = 0;
					if(new_green > 255)  new_green = 255;
					if(new_blue < 0)  new_blue = 0;
					if(new_blue > 255)  new_blue = 255;
					newPixels[i] = Color.argb(alpha, new_red, new_green, new_blue);
				}
			}
			result.setPixels(newPixels, 0, w, 0, 0, w, h);
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/** 明度調整 */
	public static final Bitmap adjustBrightness(final Bitmap src, final int per){

		// Adds per, which may be negative, to every channel, clamps to 0..255 and keeps alpha.
		// Example: per = 40 on (230,100,0) gives (255,140,40), so bright channels saturate and the
		// hue can shift.
		try{
			final Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
			final int w = src.getWidth();
			final int h = src.getHeight();
			final int pixelSize = w * h;
			final int[] pixels = new int[pixelSize];
			final int[] newPixels = new int[pixelSize];
			src.getPixels(pixels, 0, w, 0, 0, w, h);
			for (int y=0; y<h; y++) {
				for (int x=0; x<w; x++) {
					int i = x + y*w;
					//不透明度
					int alpha = Color.alpha(pixels[i]);
					//R,G,B
					int red   = Color.red(pixels[i]) + per;
					int green = Color.green(pixels[i]) + per;
					int blue  = Color.blue(pixels[i]) + per;

					if(red < 0)  red = 0;
					if(red > 255)  red = 255;
					if(green < 0)  green = 0;
					if(green > 255)  green = 255;
					if(blue < 0)  blue = 0;
					if(blue > 255)  blue = 255;
					newPixels[i] = Color.argb(alpha, red, green, blue);
				}
			}
			result.setPixels(newPixels, 0, w, 0, 0, w, h);
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	
	/** 網掛け 周囲８ピクセル＋自身の合計９ピクセルの平均色とする */
	public static final Bitmap shadeBitmap(final Bitmap src){

		// A box blur over each pixel's 3x3 window, clipped to the image. summary9 always includes
		// the centre, so the divisor is at least 1; a corner pixel divides by 4. Integer division
		// rounds the averages down, and alpha comes from the centre pixel.
		try{
			final Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
			final int w = src.getWidth();
			final int h = src.getHeight();
			final int pixelSize = w * h;
			final int[] pixels = new int[pixelSize];
			final int[] newPixels = new int[pixelSize];
	
			final BitmapEffector eff = new BitmapEffector();
			src.getPixels(pixels, 0, w, 0, 0, w, h);	
			for (int y=0; y<h; y++) {
				for (int x=0; x<w; x++) {
					int i = x + y*w;
					//対象ピクセルと周辺の合計情報を計算
					eff.summary9(w, h, x, y, pixels, i);

					//平均色を計算
					int red   = eff.mSummaryRed / eff.mAvailablePixelCount;
					int green = eff.mSummaryGreen / eff.mAvailablePixelCount;
					int blue  = eff.mSummaryBlue  / eff.mAvailablePixelCount;

					//ピクセルの色を設定
					newPixels[i] = Color.argb(Color.alpha(pixels[i]), red, green, blue);
				}
			}
			result.setPixels(newPixels, 0, w, 0, 0, w, h);
	
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/** シャープネス 周囲ピクセルとの差分を強調する */
	public static final Bitmap sharpnessBitmap(final Bitmap src, final boolean soft){
		// Pushes each channel away from the neighbour average. Hard mode computes c + (n x c - S)
		// / 2: a centre of 100 with eight neighbours at 110 gives (10 x 100 - 880) / 2 = 60. Soft
		// mode computes c + (n x c - S) / 12 through the factors 5 and 60, so the same pixel gives
		// (100 x 100 - 4400) / 60 = 93. Results clamp to 0..255 and keep the source alpha.
		try{
			final Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
			final int w = src.getWidth();
			final int h = src.getHeight();
			final int pixelSize = w * h;
			final int[] pixels = new int[pixelSize];
			final int[] newPixels = new int[pixelSize];
	
			final BitmapEffector eff = new BitmapEffector();
			src.getPixels(pixels, 0, w, 0, 0, w, h);	
			for (int y=0; y<h; y++) {
				for (int x=0; x<w; x++) {
					int i = x + y*w;
					//対象ピクセル周辺の合計情報を計算
					eff.summary8(w, h, x, y, pixels, i);
					//対象ピクセルの色
					int red   = Color.red(pixels[i]);
					int green = Color.green(pixels[i]);
					int blue  = Color.blue(pixels[i]);
					//対象ピクセルと周辺ピクセルとの差分
					if(soft){
						//弱めに強調する
						red   = ((eff.mAvailablePixelCount * 5 + 60) * red   - eff.mSummaryRed   * 5) / 60;
						green = ((eff.mAvailablePixelCount * 5 + 60) * green - eff.mSummaryGreen * 5) / 60;
						blue =  ((eff.mAvailablePixelCount * 5 + 60) * blue  - eff.mSummaryBlue  * 5) / 60;
					}else{
						//強めに強調する
						red   = ((eff.mAvailablePixelCount + 2) * red   - eff.mSummaryRed)   / 2;
						green = ((eff.mAvailablePixelCount + 2) * green - eff.mSummaryGreen) / 2;
						blue =  ((eff.mAvailablePixelCount + 2) * blue  - eff.mSummaryBlue)  / 2;
					}
		
					//無理やり範囲内に収める
					if(red < 0)  red = 0;  if(red > 255)  red = 255;
					if(green < 0) green = 0; if(green > 255) green = 255;
					if(blue < 0) blue = 0; if(blue > 255) blue = 255;
					//ピクセルの色を設定
					newPixels[i] = Color.argb(Color.alpha(pixels[i]), red, green, blue);

				}
			}
			result.setPixels(newPixels, 0, w, 0, 0, w, h);
	
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/** 対象ピクセル周辺８ピクセルの色の合計を計算 */
	public void summary8(final int width, final int height, final int x, final int y, final int[] pixels, final int i){
		// Adds the channels of every in-bounds neighbour of pixel i, skipping the centre; i must
		// equal x + y x width. Rows are tested with y and columns with x, so no index wraps round
		// to the opposite side of the image. A 1x1 image leaves the count and all sums at 0, so
		// callers that multiply by the count get 0.
		mAvailablePixelCount = 0;
		mSummaryRed = 0; mSummaryGreen = 0; mSummaryBlue = 0;
		//y>0のときは上段のピクセルを取得、x>0のときは左、x<w-1のときは右を計算に含める。w,hが1のときも動く。
		if(y>0){
			if(x>0)     { mAvailablePixelCount++; int pix = pixels[i - 1 - width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
			                mAvailablePixelCount++; int pix = pixels[i - width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix);
			if(x<width-1) { mAvailablePixelCount++; pix = pixels[i + 1 - width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
		}
		if(x>0)         { mAvailablePixelCount++; int pix = pixels[i - 1]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
		if(x<width-1)   { mAvailablePixelCount++; int pix = pixels[i + 1]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
		if(y<height-1){
			if(x>0)       { mAvailablePixelCount++; int pix = pixels[i - 1 + width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
			                mAvailablePixelCount++; int pix = pixels[i + width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix);
			if(x<width-1) { mAvailablePixelCount++; pix = pixels[i + 1 + width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
		}
	}

	/** 対象ピクセルと周辺８ピクセルの色の合計を計算 */
	public void summary9(final int width, final int height, final int x, final int y, final int[] pixels, final int i){
		// Uses the same bounds tests as summary8 but always adds the centre pixel, so the count
		// runs from 1 for a 1x1 image up to 9 and is safe to divide by.
		mAvailablePixelCount = 0;
		mSummaryRed = 0; mSummaryGreen = 0; mSummaryBlue = 0;
		//y>0のときは上段のピクセルを取得、x>0のときは左、x<w-1のときは右を計算に含める。w,hが1のときも動く。
		if(y>0){
			if(x>0)         { mAvailablePixelCount++; int pix = pixels[i - 1 - width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
			                  mAvailablePixelCount++; int pix = pixels[i - width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix);
			if(x<width-1)   { mAvailablePixelCount++; pix = pixels[i + 1 - width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
		}
		if(x>0)           { mAvailablePixelCount++; int pix = pixels[i - 1]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
		                    mAvailablePixelCount++; int pix = pixels[i]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix);
		if(x<width-1)     { mAvailablePixelCount++; pix = pixels[i + 1]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
		if(y<height-1){
			if(x>0)       { mAvailablePixelCount++; pix = pixels[i - 1 + width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
			                mAvailablePixelCount++; pix = pixels[i + width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix);
			if(x<width-1) { mAvailablePixelCount++; pix = pixels[i + 1 + width]; mSummaryRed+=Color.red(pix); mSummaryGreen+=Color.green(pix); mSummaryBlue+=Color.blue(pix); }
		}
	}

	/** 対象ピクセルと周辺８ピクセルの色を配列に収集 */
	public void grid9(final int width, final int height, final int x, final int y, final int[] pixels, final int i){
		// Writes the window's channels into slots in raster order: upper row, then middle row with
		// the centre, then lower row. It uses the same bounds tests as summary9. The count doubles
		// as the next free slot and ends between 1 and 9.
		mAvailablePixelCount = 0;
		//y>0のときは上段のピクセルを取得、x>0のときは左、x<w-1のときは右を計算に含める。w,hが1のときも動く。
		if(y>0){
			if(x>0)     { int pix = pixels[i - 1 - width]; 
			              mGrid9Red[mAvailablePixelCount] = Color.red(pix); 
			              mGrid9Green[mAvailablePixelCount] = Color.green(pix); 
			              mGrid9Blue[mAvailablePixelCount] = Color.blue(pix); 
			              mAvailablePixelCount++; }
			              int pix = pixels[i - width]; 
			              mGrid9Red[mAvailablePixelCount] = Color.red(pix); 
			              mGrid9Green[mAvailablePixelCount] = Color.green(pix); 
			              mGrid9Blue[mAvailablePixelCount] = Color.blue(pix);
			              mAvailablePixelCount++;
			if(x<width-1) { pix = pixels[i + 1 - width]; 
			              mGrid9Red[mAvailablePixelCount] = Color.red(pix); 
			              mGrid9Green[mAvailablePixelCount] = Color.green(pix); 
			              mGrid9Blue[mAvailablePixelCount] = Color.blue(pix);
			              mAvailablePixelCount++; }
		}
		if(x>0)           { int pix = pixels[i - 1]; 
			                mGrid9Red[mAvailablePixelCount] = Color.red(pix); 
			                mGrid9Green[mAvailablePixelCount] = Color.green(pix); 
			                mGrid9Blue[mAvailablePixelCount] = Color.blue(pix);
			                mAvailablePixelCount++; }
			                int pix = pixels[i]; 
			                mGrid9Red[mAvailablePixelCount] = Color.red(pix); 
			                mGrid9Green[mAvailablePixelCount] = Color.green(pix); 
			                mGrid9Blue[mAvailablePixelCount] = Color.blue(pix);
			                mAvailablePixelCount++;
		if(x<width-1)     { pix = pixels[i + 1]; 
			                mGrid9Red[mAvailablePixelCount] = Color.red(pix); 
			                mGrid9Green[mAvailablePixelCount] = Color.green(pix); 
			                mGrid9Blue[mAvailablePixelCount] = Color.blue(pix);
			                mAvailablePixelCount++; }
		if(y<height-1){
			if(x>0)       { pix = pixels[i - 1 + width]; 
			                mGrid9Red[mAvailablePixelCount] = Color.red(pix); 
			                mGrid9Green[mAvailablePixelCount] = Color.green(pix); 
			                mGrid9Blue[mAvailablePixelCount] = Color.blue(pix);
			                mAvailablePixelCount++; }
			                pix = pixels[i + width]; 
			                mGrid9Red[mAvailablePixelCount] = Color.red(pix); 
			                mGrid9Green[mAvailablePixelCount] = Color.green(pix); 
			                mGrid9Blue[mAvailablePixelCount] = Color.blue(pix);
			                mAvailablePixelCount++;
			if(x<width-1) { pix = pixels[i + 1 + width]; 
			                mGrid9Red[mAvailablePixelCount] = Color.red(pix); 
			                mGrid9Green[mAvailablePixelCount] = Color.green(pix); 
			                mGrid9Blue[mAvailablePixelCount] = Color.blue(pix);
			                mAvailablePixelCount++; }
		}
	}
	
	
	/**
	 * 
	 * @param original 処理を行う対象のBitmap。変更可能なBitmapであれば直接処理する。
	 * @param threshold 処理の強さ。0~255の範囲で設定。数値を大きくしすぎると何も表示されなくなる。
	 * @return 処理により変換後のBitmap 
	 */
	public static Bitmap edgeDetectionEmbos(Bitmap original, int threshold) {
		if (original != null) {
			// 変更不可のBitmapはsetPixelsできないためコピーする。
			if (!original.isMutable()) {
				original = original
						.copy(Bitmap.Config.ARGB_8888, true);
			}

			//ピクセル取得に係る変数定義
			int YHeight = original.getHeight();
			int XWidth = original.getWidth();
			int[] pix = new int[XWidth * YHeight];
			original.getPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);
			// Results go into pix2 while pix stays the source, so a mark never changes the
			// response of a later pixel.
			int[] pix2 = pix.clone();

			//輪郭線検出用のフィルタ行列設定
			int[][] filterParam = new int[][]{{0,-1,0},{0,1,0},{0,0,0}};
			
			//フィルタリング行列を基に各ピクセル輪郭検出処理実施
			for (int XX = 0; XX < XWidth; XX++) {
				for (int YY = 0; YY < YHeight; YY++) {
					int rr = 0;
					int gg = 0;
					int bb = 0;
					for (int X = -1; X <= 1; X++) {
						for (int Y = -1; Y <= 1; Y++) {
							if (X+XX<0 || XWidth<=X+XX || Y+YY<0
									|| YHeight<=Y+YY) {
								continue;
							}
							int col = pix[(X + XX) + (Y + YY) * XWidth];
							rr += (Color.red(col) * filterParam[X + 1][Y + 1]);
							gg += (Color.green(col) * filterParam[X + 1][Y + 1]);
							bb += (Color.blue(col) * filterParam[X + 1][Y + 1]);

						}
					}
					rr = Math.abs(rr);
					gg = Math.abs(gg);
					bb = Math.abs(bb);
					int brt = (rr + gg + bb) / 3;
					if (brt > threshold) {
						pix2[YY * XWidth + XX] = Color.rgb(255, 0, 0);
					}
				}
			}
			original.setPixels(pix2, 0, XWidth, 0, 0, XWidth, YHeight);
		}
		return original;
	}
	
	/**
	 * 
	 * @param original 処理を行う対象のBitmap。処理結果は新しいBitmapとして返す。
	 * @param threshold 処理の強さ。0~255の範囲で設定。数値を大きくしすぎると何も表示されなくなる。
	 * @return 処理により変換後のBitmap
	 */
	public static Bitmap edgeDetectionEmbos2(Bitmap original, int threshold) {
		if (original != null) {
			// 変更不可のBitmapはsetPixelsできないためコピーする。
			if (!original.isMutable()) {
				original = original
						.copy(Bitmap.Config.ARGB_8888, true);
			}

			//ピクセル取得に係る変数定義
			int YHeight = original.getHeight();
			int XWidth = original.getWidth();
			int[] pix = new int[XWidth * YHeight];
			original.getPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);
			int[] pix2 = pix.clone();

			//輪郭線検出用のフィルタ行列設定
			int[][] filterParamH = new int[][]{{1,0,-1},{1,0,-1},{1,0,-1}};
			int[][] filterParamV = new int[][]{{1,1,1},{0,0,0},{-1,-1,-1}};

			//フィルタリング行列を基に各ピクセル輪郭検出処理実施
			for (int XX = 0; XX < XWidth; XX++) {
				for (int YY = 0; YY < YHeight; YY++) {
					int rrH = 0;
					int ggH = 0;
					int bbH = 0;
					int rrV = 0;
					int ggV = 0;
					int bbV = 0;
					for (int X = -1; X <= 1; X++) {
						for (int Y = -1; Y <= 1; Y++) {
							if (X+XX<0 || XWidth<=X+XX || Y+YY<0
									|| YHeight<=Y+YY) {
								continue;
							}
							int col = pix[(X + XX) + (Y + YY) * XWidth];
							rrH += (Color.red(col) * filterParamH[X + 1][Y + 1]);
							ggH += (Color.green(col) * filterParamH[X + 1][Y + 1]);
							bbH += (Color.blue(col) * filterParamH[X + 1][Y + 1]);
							rrV += (Color.red(col) * filterParamV[X + 1][Y + 1]);
							ggV += (Color.green(col) * filterParamV[X + 1][Y + 1]);
							bbV += (Color.blue(col) * filterParamV[X + 1][Y + 1]);
						}
					}
					rrH = Math.abs(rrH);
					ggH = Math.abs(ggH);
					bbH = Math.abs(bbH);
					rrV = Math.abs(rrV);
					ggV = Math.abs(ggV);
					bbV = Math.abs(bbV);
					int brtH = (rrH + ggH + bbH) / 3;
					int brtV = (rrV + ggV + bbV) / 3;
					if (brtH > threshold || brtV > threshold) {
						pix2[YY * XWidth + XX] = Color.rgb(255, 0, 0);
					} else {
						pix2[YY * XWidth + XX] = Color.argb(0,0,0,0);
					}
				}
			}
			final Bitmap result = Bitmap.createBitmap(XWidth, YHeight, Bitmap.Config.ARGB_8888);
			result.setPixels(pix2, 0, XWidth, 0, 0, XWidth, YHeight);
			return result;
		}
		return original;
	}

	/**
	 * ColorMatrixを使ってグレー画像に変換。
	 * @param original 処理を行う対象のBitmap。処理結果は新しいBitmapとして返す。
	 * @return 処理により変換後のBitmap 
	 */
	public static Bitmap getGrayscale_ColorMatrixColorFilter(Bitmap original) {
		//元画像と同じサイズの描画先
		Bitmap result = Bitmap.createBitmap(original.getWidth(),
				original.getHeight(), Bitmap.Config.ARGB_8888);
		// setSaturation(0) makes every colour row the same weighted mix of red, green and blue.
		// The input is drawn through that filter onto a new bitmap of the same size and is left
		// unchanged.
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		canvas.drawBitmap(original, 0, 0, paint);
		return result;
	}

	/**
	 * 2値化を行う。
	 * 
	 * @param original 処理を行う対象のBitmap。処理結果は新しいBitmapとして返す。
	 * @return 処理により変換後のBitmap
	 */
	public static Bitmap effectBinarization(Bitmap original) {
		if (original != null) {
			int YHeight = original.getHeight();
			int XWidth = original.getWidth();
			int[] pix = new int[XWidth * YHeight];
			original.getPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);

			for (int XX = 0; XX < XWidth; XX++) {
				for (int YY = 0; YY < YHeight; YY++) {
					int col = pix[YY * XWidth + XX];
					int rr = Color.red(col);
					int gg = Color.green(col);
					int bb = Color.blue(col);
					//値は3色の平均値とする
					int brt = (rr + gg + bb) / 3;
					if (brt < 128) {
						rr = gg = bb = 0;
					} else {
						rr = gg = bb = 255;
					}
					pix[YY * XWidth + XX] = Color.rgb(rr, gg, bb);
				}
			}
			final Bitmap result = Bitmap.createBitmap(XWidth, YHeight, Bitmap.Config.ARGB_8888);
			result.setPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);
			return result;
		}
		return original;
	}

	/**
	 * 暗い色や明るい色の調整を行う。
	 * 
	 * @param original 処理を行う対象のBitmap。変更可能なBitmapであれば直接処理する。
	 * @return 処理により変換後のBitmap
	 */
	public static Bitmap getGrayScale16(Bitmap original) {
		if (original != null) {
			// 変更不可のBitmapはsetPixelsできないためコピーする。
			if (!original.isMutable()) {
				original = original
						.copy(original.getConfig(), true);
			}

			int YHeight = original.getHeight();
			int XWidth = original.getWidth();
			int[] pix = new int[XWidth * YHeight];
			original.getPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);

			for (int XX = 0; XX < XWidth; XX++) {
				for (int YY = 0; YY < YHeight; YY++) {
					int col = pix[YY * XWidth + XX];
					int rr = Color.red(col);
					int gg = Color.green(col);
					int bb = Color.blue(col);
					//値は3色の平均値とする
					int brt = (rr + gg + bb) / 3;
					//明暗について16段階で調整
					if (brt < 16) {
						rr = gg = bb = 0;
					} else if (brt < 33) {
						rr = gg = bb = 17;
					} else if (brt < 50) {
						rr = gg = bb = 34;
					} else if (brt < 67) {
						rr = gg = bb = 51;
					} else if (brt < 84) {
						rr = gg = bb = 68;
					} else if (brt < 101) {
						rr = gg = bb = 85;
					} else if (brt < 118) {
						rr = gg = bb = 102;
					} else if (brt < 136) {
						rr = gg = bb = 119;
					} else if (brt < 153) {
						rr = gg = bb = 137;
					} else if (brt < 170) {
						rr = gg = bb = 154;
					} else if (brt < 187) {
						rr = gg = bb = 171;
					} else if (brt < 204) {
						rr = gg = bb = 188;
					} else if (brt < 221) {
						rr = gg = bb = 205;
					} else if (brt < 238) {
						rr = gg = bb = 222;
					} else if (brt < 254) {
						rr = gg = bb = 239;
					} else {
						rr = gg = bb = 255;
					}
					pix[YY * XWidth + XX] = Color.rgb(rr, gg, bb);
				}
			}
			original.setPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);
		}
		return original;
	}
	
	/**
	 * 暗い色や明るい色の調整を行う。
	 * 
	 * @param original 処理を行う対象のBitmap。処理結果は新しいBitmapとして返す。
	 * @return 処理により変換後のBitmap
	 */
	public static Bitmap getGrayScale8(Bitmap original) {
		if (original != null) {
			int YHeight = original.getHeight();
			int XWidth = original.getWidth();
			int[] pix = new int[XWidth * YHeight];
			original.getPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);
			for (int XX = 0; XX < XWidth; XX++) {
				for (int YY = 0; YY < YHeight; YY++) {
					int col = pix[YY * XWidth + XX];
					int rr = Color.red(col);
					int gg = Color.green(col);
					int bb = Color.blue(col);
					//値は3色の平均値とする
					int brt = (rr + gg + bb) / 3;
					//明暗について8段階で調整
					if (brt < 32) {
						rr = gg = bb = 0;
					} else if (brt < 64) {
						rr = gg = bb = 36;
					} else if (brt < 96) {
						rr = gg = bb = 73;
					} else if (brt < 128) {
						rr = gg = bb = 109;
					} else if (brt < 160) {
						rr = gg = bb = 145;
					} else if (brt < 192) {
						rr = gg = bb = 182;
					} else if (brt < 224) {
						rr = gg = bb = 218;
					} else {
						rr = gg = bb = 255;
					}
					pix[YY * XWidth + XX] = Color.rgb(rr, gg, bb);
				}
			}
			final Bitmap result = Bitmap.createBitmap(XWidth, YHeight, Bitmap.Config.ARGB_8888);
			result.setPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);
			return result;
		}
		return original;
	}

	/**
	 * 暗い色や明るい色の調整を行う。
	 * 
	 * @param original 処理を行う対象のBitmap。処理結果は新しいBitmapとして返す。
	 * @return 処理により変換後のBitmap
	 */
	public static Bitmap getGrayScale4(Bitmap original) {
		if (original != null) {
			int YHeight = original.getHeight();
			int XWidth = original.getWidth();
			int[] pix = new int[XWidth * YHeight];
			original.getPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);

			for (int XX = 0; XX < XWidth; XX++) {
				for (int YY = 0; YY < YHeight; YY++) {
					int col = pix[YY * XWidth + XX];
					int rr = Color.red(col);
					int gg = Color.green(col);
					int bb = Color.blue(col);
					//値は3色の平均値とする
					int brt = (rr + gg + bb) / 3;
					//明暗について4段階で調整
					if (brt < 64) {
						rr = gg = bb = 0;
					} else if (brt < 128) {
						rr = gg = bb = 85;
					} else if (brt < 192) {
						rr = gg = bb = 170;
					} else {
						rr = gg = bb = 255;
					}
					pix[YY * XWidth + XX] = Color.rgb(rr, gg, bb);
				}
			}
			final Bitmap result = Bitmap.createBitmap(XWidth, YHeight, Bitmap.Config.ARGB_8888);
			result.setPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);
			return result;
		}
		return original;
	}
	
	/**
	 * 暗い色や明るい色の調整を行う。
	 * 
	 * @param original 処理を行う対象のBitmap。処理結果は新しいBitmapとして返す。
	 * @return 処理により変換後のBitmap
	 */
	public static Bitmap getGrayScale6(Bitmap original) {
		if (original != null) {
			int YHeight = original.getHeight();
			int XWidth = original.getWidth();
			int[] pix = new int[XWidth * YHeight];
			original.getPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);

			for (int XX = 0; XX < XWidth; XX++) {
				for (int YY = 0; YY < YHeight; YY++) {
					int col = pix[YY * XWidth + XX];
					int rr = Color.red(col);
					int gg = Color.green(col);
					int bb = Color.blue(col);
					//値は3色の平均値とする
					int brt = (rr + gg + bb) / 3;
					//明暗について6段階で調整
					if (brt < 43) {
						rr = gg = bb = 0;
					} else if (brt < 85) {
						rr = gg = bb = 51;
					} else if (brt < 128) {
						rr = gg = bb = 102;
					} else if (brt < 171) {
						rr = gg = bb = 154;
					} else if (brt < 213) {
						rr = gg = bb = 205;
					} else {
						rr = gg = bb = 255;
					}
					pix[YY * XWidth + XX] = Color.rgb(rr, gg, bb);
				}
			}
			final Bitmap result = Bitmap.createBitmap(XWidth, YHeight, Bitmap.Config.ARGB_8888);
			result.setPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);
			return result;
		}
		return original;
	}
	
	/**
	 * グレースケール画像について8段階ごとのピクセル数を算出する。
	 * 
	 * @param original 処理を行う対象のBitmap。
	 * @return 各暗度のピクセル割合が配列として返る。
	 */
	public static float[] analyzeGrayScale8(Bitmap original) {
		int[] pixNum = new int[8];
		if (original != null) {
			int YHeight = original.getHeight();
			int XWidth = original.getWidth();
			int[] pix = new int[XWidth * YHeight];
			original.getPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);
			for (int XX = 0; XX < XWidth; XX++) {
				for (int YY = 0; YY < YHeight; YY++) {
					int col = pix[YY * XWidth + XX];
					int rr = Color.red(col);
					int gg = Color.green(col);
					int bb = Color.blue(col);
					//値は3色の平均値とする
					int brt = (rr + gg + bb) / 3;
					pixNum[brt / 32] ++;
				}
			}
			float[] pixParcent = new float[8];
			float allPix = (float)XWidth * YHeight;
			for(int i = 0; i < 8; i++){
				pixParcent[i] = pixNum[i] / allPix;
			}
			return pixParcent;
		}else{
			return null;
		}
	}
	
	/**
	 * グレースケール画像について16段階ごとのピクセル数を算出する。
	 * 
	 * @param original 処理を行う対象のBitmap。
	 * @return 各暗度のピクセル割合が配列として返る。
	 */
	public static float[] analyzeGrayScale16(Bitmap original) {
		int[] pixNum = new int[16];
		if (original != null) {
			int YHeight = original.getHeight();
			int XWidth = original.getWidth();
			int[] pix = new int[XWidth * YHeight];
			original.getPixels(pix, 0, XWidth, 0, 0, XWidth, YHeight);
			for (int XX = 0; XX < XWidth; XX++) {
				for (int YY = 0; YY < YHeight; YY++) {
					int col = pix[YY * XWidth + XX];
					int rr = Color.red(col);
					int gg = Color.green(col);
					int bb = Color.blue(col);
					//値は3色の平均値とする
					int brt = (rr + gg + bb) / 3;
					pixNum[brt / 16] ++;
				}
			}
			float[] pixParcent = new float[16];
			float allPix = (float)XWidth * YHeight;
			for(int i = 0; i < 16; i++){
				pixParcent[i] = pixNum[i] / allPix;
			}
			return pixParcent;
		}else{
			return null;
		}
}	

	/**
	 * 対象のBitmapにエフェクトを適用する
	 * 
	 * @param srcBitmap
	 *            ベースとなるBitmap
	 * @param colorMode
	 *            変換種別
	 * @return ベースのBitmapにColorMatrixが適用された状態のBitmapを返却
	 */
	public static Bitmap effectBitmap(Bitmap srcBitmap, int colorMode) {
		// Color変換用のColorMatrix生成
		ColorMatrix cm = getColorMatrix(colorMode);
		// 変換不要の場合はそのまま返却
		if (cm == null) {
			// Only COLOR_MODE_ORIGINAL yields null here. An unknown mode gets an identity matrix
			// from getColorMatrix, so the bitmap is redrawn with its colours unchanged.
			return srcBitmap;
		}
		// Paintの生成
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The bitmap is drawn onto itself through the filter, so it must be mutable for the
		// Canvas. The caller's object is changed and returned. SRC replaces each pixel, so
		// semi-transparent pixels are not blended over their old colour.
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// Canvasの生成
		Canvas canvas = new Canvas(srcBitmap);
		// 該当ArgumentをもとにCanvasに描画
		canvas.drawBitmap(srcBitmap, 0, 0, paint);
		// 描画済みのBitmapを返却
		return srcBitmap;
	}

	/** カラーモード */
	public static final int COLOR_MODE_ORIGINAL = 0;
	/**
	 * These values are accepted by effectBitmap and getColorMatrix; any other int falls through to
	 * the identity matrix.
	 */
	public static final int COLOR_MODE_GRAYSCALE = 1;
	public static final int COLOR_MODE_SEPIA = 2;
	public static final int COLOR_MODE_REVERSE = 3;

	/**
	 * 各種ColorMatrixを返却
	 * 
	 * @param colorMode
	 *            色変換の種別
	 * @return 指定されたモード用のColorMatrixを返す
	 */
	private static ColorMatrix getColorMatrix(int colorMode) {
		ColorMatrix cm = new ColorMatrix();

		switch (colorMode) {
		// モノクロフィルタ
		case COLOR_MODE_GRAYSCALE:
			// 各RGBに対して同量の係数を与えるとモノクロになる
			cm.set(new float[] { 0.298912f, 0.586611f, 0.114478f, 0, 0,
					0.298912f, 0.586611f, 0.114478f, 0, 0, 0.298912f,
					0.586611f, 0.114478f, 0, 0, 0, 0, 0, 1, 0 });
			break;
		// セピアフィルタ
		case COLOR_MODE_SEPIA:
			// 各RGBに対して数を強める事でセピアトーン風に
			cm.set(new float[] { 0.9f, 0, 0, 0, 0, 0, 0.7f, 0, 0, 0, 0, 0, 0.4f,
					0, 0, 0, 0, 0, 1.0f, 0, });
			break;
		// 色反転
		case COLOR_MODE_REVERSE:
			// 各色成分を-1倍して255を加えることで反転する。アルファ値はそのまま
			cm.set(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1,
					0, 255, 0, 0, 0, 1, 0, });
			break;
		// オリジナルをそのまま返す
		case COLOR_MODE_ORIGINAL:
			cm = null;
			break;
		default:
			break;
		}

		return cm;
	}
	
	/**
	 * ガウシアンフィルター（3x3）
	 * @param src 対象画像
	 * @return ぼかし処理後の画像
	 */
	public static Bitmap applyGaussianBlur(Bitmap src) {
		// The kernel weights sum to 16, the same value set as Factor, with no offset; the
		// convolution itself is done by ConvolutionMatrix.computeConvolution3x3.
		double[][] GaussianBlurConfig = new double[][] {
			{ 1, 2, 1 },
			{ 2, 4, 2 },
			{ 1, 2, 1 }
					};
		ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);
		convMatrix.applyConfig(GaussianBlurConfig);
		convMatrix.Factor = 16;
		convMatrix.Offset = 0;
		return ConvolutionMatrix.computeConvolution3x3(src, convMatrix);
	}
}
