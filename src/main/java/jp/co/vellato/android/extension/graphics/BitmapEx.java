package jp.co.vellato.android.extension.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Bitmapの回転・縮小のユーティリティ。
 * Every method returns a new Bitmap and leaves the source alone, so callers may recycle the source
 * right after the call.
 */
public class BitmapEx {

	/**
	 * 中心を軸に時計回りにdegree度回転したBitmapを返す。90度なら640x480が480x640になる。
	 */
	public static Bitmap rotateBitmap(Bitmap src, float degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return newBitmap(src, matrix);
	}

	/**
	 * 横sx倍、縦sy倍に拡大縮小したBitmapを返す。0.75なら480x640が360x480になる。
	 */
	public static Bitmap createScaleBitmap(float sx, float sy, Bitmap src) {
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		return newBitmap(src, matrix);
	}

	/**
	 * 縦横比を無視してwidth x heightちょうどに伸縮したBitmapを返す。
	 */
	public static Bitmap createDesignatedSizedBitmap(Bitmap src, int width, int height) {
		Bitmap result = Bitmap.createScaledBitmap(src, width, height, true);
		// createScaledBitmap hands back the source itself when it already has the size.
		if (result == src) {
			result = src.copy(src.getConfig(), true);
		}
		return result;
	}

	/**
	 * pathの画像を、reqWidth x reqHeightを下回らない範囲で最大の2のべき乗の間引き率で読み込む。
	 * 例えば2000x2600を480x640で読むと間引き率4で500x650になる。
	 * @return 読み込めないときはnull
	 */
	public static Bitmap decodeSampleSizedFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		if (opt.outWidth <= 0 || opt.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (opt.outWidth / (sampleSize * 2) >= reqWidth
				&& opt.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, opt);
	}

	private static Bitmap newBitmap(Bitmap src, Matrix matrix) {
		Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		// An identity matrix makes createBitmap return the source itself.
		if (result == src) {
			result = src.copy(src.getConfig(), true);
		}
		return result;
	}
}
