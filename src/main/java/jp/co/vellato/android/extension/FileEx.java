/*
 * Static file helpers for the app: finding the folder where pictures go, writing a Bitmap as JPEG,
 * copying a file, and reading or writing a whole file as bytes. copyFile and readByteArray share
 * the 8192-byte copy loop. closeQuietly lets copyFile close streams during cleanup without
 * throwing a second exception.
 */
package jp.co.vellato.android.extension;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ファイル操作のユーティリティ。
 */
public class FileEx {

	/**
	 * アプリが画像などを置くディレクトリのパスを返す。無ければ作る。
	 * Outside apps (camera, crop) write into it, so the app's folder on external storage is used;
	 * only when that is not mounted does the internal folder stand in.
	 * @param isCache true: キャッシュ用ディレクトリ, false: 保存用ディレクトリ
	 */
	public static String getDefaultStoragePath(Context context, boolean isCache) {
		File dir = isCache ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
		// getExternalCacheDir and getExternalFilesDir return null when external storage is
		// unavailable, so the internal folder of the same kind is used instead.
		if (dir == null) {
			dir = isCache ? context.getCacheDir() : context.getFilesDir();
		}
		// A failed mkdirs is only logged and the path is still returned, so the error shows up
		// only when a file in it is opened.
		if (!dir.exists() && !dir.mkdirs()) {
			Logger.e("Failed to create directory at " + dir.getAbsolutePath());
		}
		return dir.getAbsolutePath();
	}

	/**
	 * BitmapをJPEGとしてpathに書き出す。既存のファイルは上書きする。
	 * @param quality 0-100
	 */
	public static void writeBitmapAsJpeg(Bitmap bitmap, String path, int quality) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			// compress reports an encoding failure as false; turning it into an IOException gives
			// callers one failure path, and the finally block still closes the stream.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
				throw new IOException("Failed to encode JPEG: " + path);
			}
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * srcをdstPathへコピーする。失敗したときはfalseを返し、書きかけのファイルは消す。
	 */
	public static boolean copyFile(File src, String dstPath) {
		File dst = new File(dstPath);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			copy(in, out);
			return true;
		} catch (IOException e) {
			Logger.e("Failed to copy " + src + " to " + dstPath, e);
			// The stream is closed before the partial file is deleted; setting out to null keeps
			// the finally block from closing it a second time.
			closeQuietly(out);
			out = null;
			dst.delete();
			return false;
		} finally {
			// in is closed on both the success and the failure path; after a failure out is
			// already null, so closeQuietly skips it.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * dataをpathに書き出す。既存のファイルは上書きする。
	 */
	public static void writeByteArray(byte[] data, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			fos.write(data);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * ファイルの中身をすべて読み込む。
	 */
	public static byte[] readByteArray(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The file length is only the starting capacity; copy reads until end of stream, so
			// the result is complete even if the length was wrong.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
			copy(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		// read returns -1 only at end of stream and may fill less than the buffer, so only len
		// bytes are written each time.
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		out.flush();
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			Logger.w("Failed to close", e);
		}
	}
}
