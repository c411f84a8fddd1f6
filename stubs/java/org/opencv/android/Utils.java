// Stand-in for OpenCV's Android helper org.opencv.android.Utils (its natives load only on Android): converts pixels
// between android.graphics.Bitmap and Mat in Java, with the real one's layout (RGBA, CV_8UC4).
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/**
	 * @return a new CV_8UC4 Mat, bitmap height rows by width columns, in R, G, B, A order
	 */
	public static Mat bitmapToMat(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] data = new byte[w * h * 4];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			data[i * 4] = (byte) Color.red(p);
			data[i * 4 + 1] = (byte) Color.green(p);
			data[i * 4 + 2] = (byte) Color.blue(p);
			data[i * 4 + 3] = (byte) Color.alpha(p);
		}
		Mat mat = new Mat(h, w, CvType.CV_8UC4);
		mat.put(0, 0, data);
		return mat;
	}

	/**
	 * Writes the mat's pixels into the mutable bitmap of the same size. A CV_8UC1 mat is taken as
	 * grey, CV_8UC3 as RGB and CV_8UC4 as RGBA; the first two come out opaque.
	 * @throws IllegalArgumentException for another size or type
	 */
	public static void matToBitmap(Mat mat, Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (mat.cols() != w || mat.rows() != h) {
			throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows()
					+ " does not match bitmap " + w + "x" + h);
		}
		int type = mat.type();
		if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4) {
			throw new IllegalArgumentException("Unsupported Mat type " + CvType.typeToString(type));
		}
		int cn = mat.channels();
		byte[] data = new byte[w * h * cn];
		Mat src = mat.isContinuous() ? mat : mat.clone();
		src.get(0, 0, data);
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			int o = i * cn;
			if (cn == 1) {
				int v = data[o] & 0xff;
				pixels[i] = Color.argb(255, v, v, v);
			} else {
				int a = cn == 4 ? data[o + 3] & 0xff : 255;
				pixels[i] = Color.argb(a, data[o] & 0xff, data[o + 1] & 0xff, data[o + 2] & 0xff);
			}
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}
}
