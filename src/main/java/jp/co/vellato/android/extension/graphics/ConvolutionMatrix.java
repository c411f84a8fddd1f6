/*
 * Holds a square weight matrix with a divisor (Factor) and an offset, and applies a 3x3 one to a
 * Bitmap. applyConfig fills the weights of the matrix sized by the constructor;
 * computeConvolution3x3 then reads Matrix, Factor and Offset.
 */
package jp.co.vellato.android.extension.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 畳み込みフィルタの行列 (BitmapEffector.applyGaussianBlurが使う)。
 * Each output channel is sum(weight * neighbour) / Factor + Offset, clamped to 0..255.
 */
public class ConvolutionMatrix {
	public double[][] Matrix;
	public double Factor = 1;
	public double Offset = 0;

	public ConvolutionMatrix(int size) {
		Matrix = new double[size][size];
	}

	/**
	 * Only Matrix's own size is copied, so config must be at least that large in both dimensions;
	 * any extra rows or columns are ignored.
	 */
	public void applyConfig(double[][] config) {
		for (int y = 0; y < Matrix.length; y++) {
			for (int x = 0; x < Matrix[y].length; x++) {
				Matrix[y][x] = config[y][x];
			}
		}
	}

	/**
	 * 3x3の畳み込みを行ったBitmapを新しく作って返す。外周1ピクセルは元の色のまま。アルファは中心画素のもの。
	 */
	public static Bitmap computeConvolution3x3(Bitmap src, ConvolutionMatrix matrix) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		// Sums read from the untouched pixels array, so each output sees only original neighbours;
		// the clone also keeps the border pixels.
		int[] result = pixels.clone();

		// Starting at 1 and stopping one short keeps the 3x3 window inside the image; an image
		// narrower or shorter than 3 pixels comes back unchanged. With weights 1,2,1 / 2,4,2 /
		// 1,2,1 and Factor 16, a neighbourhood of red 100 gives 1600 / 16 = 100.
		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				double r = 0, g = 0, b = 0;
				for (int j = 0; j < 3; j++) {
					for (int i = 0; i < 3; i++) {
						int pix = pixels[(x - 1 + i) + (y - 1 + j) * width];
						double w = matrix.Matrix[j][i];
						r += Color.red(pix) * w;
						g += Color.green(pix) * w;
						b += Color.blue(pix) * w;
					}
				}
				result[x + y * width] = Color.argb(Color.alpha(pixels[x + y * width]),
						clamp(r / matrix.Factor + matrix.Offset),
						clamp(g / matrix.Factor + matrix.Offset),
						clamp(b / matrix.Factor + matrix.Offset));
			}
		}
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		out.setPixels(result, 0, width, 0, 0, width, height);
		return out;
	}

	private static int clamp(double v) {
		// The cast truncates, so 127.9 becomes 127.
		return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
	}
}
