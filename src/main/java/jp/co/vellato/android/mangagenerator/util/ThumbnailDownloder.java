package jp.co.vellato.android.mangagenerator.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpException;

/**
 * Download Thumbnail Image.
 * 
 */
public class ThumbnailDownloder extends AsyncTask<String, Integer, Bitmap> {

	public static Bitmap errBitmap = null;

	private ImageView mImageView;
	private String mUrl;
	private String mTag;
	private ImageCache mCache;

	/**
	 * Constructor
	 * 
	 * @param imageView
	 *            ImageView to apply
	 * @param url
	 *            url location
	 */
	public ThumbnailDownloder(ImageView imageView, String url) {
		mImageView = imageView;
		mUrl = url;
		// The tag is captured now and compared again in onPostExecute, so a view reused for
		// another URL is not overwritten. The tag must be a String or this cast throws.
		mTag = (String) imageView.getTag();
	}

	/**
	 * Constructor
	 * 
	 * @param imageView
	 *            ImageView to apply
	 * @param url
	 *            url location
	 * @param cache
	 *            cache to store Thumbnail image.
	 */
	public ThumbnailDownloder(ImageView imageView, String url, ImageCache cache) {
		mImageView = imageView;
		mUrl = url;
		mTag = (String) imageView.getTag();
		mCache = cache;
	}

	/**
	 * Thread Executing before (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Download bitmap from input source on other threda. (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bm = null;
		try {
			// The execute() params are ignored and the constructor's URL is used. Any failure,
			// including a bad URL or I/O error, is caught and leaves the result null.
			byte[] b = getByteData(new URL(mUrl));
			bm = BitmapFactory.decodeByteArray(b, 0, b.length);
			if (bm != null && mCache != null) {
				// The cache key comes from the view's tag, not from mUrl.
				String path = createTagKey(mTag);
				if (path != null) {
					mCache.putImage(path, bm);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Finish Executing (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Bitmap result) {
		// A failed download leaves the view as it is.
		if (result != null && mTag != null && mTag.equals(mImageView.getTag())) {
			mImageView.setImageBitmap(result);
		}
	}

	/**
	 * Get byte array data from url location.
	 * 
	 * @param url
	 *            url location
	 * @return byte array data
	 * @throws HttpException
	 * @throws IOException
	 */
	private byte[] getByteData(final URL url) throws HttpException, IOException {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();
			con.setAllowUserInteraction(false);
			con.setInstanceFollowRedirects(true);
			con.setRequestMethod("GET");
			con.connect();
			InputStream in = null;
			try {
				in = con.getInputStream();
				return toBytes(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Convert stream to bytes
	 * 
	 * @param in
	 * @return byte array data
	 * @throws IOException
	 */
	private byte[] toBytes(final InputStream in) throws IOException {
		ByteArrayOutputStream bytes = null;
		try {
			bytes = new ByteArrayOutputStream();
			// The whole body is held in memory, read 4096 bytes at a time.
			byte[] buff = new byte[4096];
			int len = in.read(buff);
			while (len != -1) {
				bytes.write(buff, 0, len);
				len = in.read(buff);
			}
			return bytes.toByteArray();
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (bytes != null) {
				bytes.close();
			}
		}
	}

	/**
	 * Create tag key data from String data.
	 * 
	 * @param url
	 *            source data
	 * @return key data (ex: http://images.example/img/a.png => _img_a.png)
	 */
	public static String createTagKey(String url) {
		Uri uri = Uri.parse(url);
		// Example: a path of /img/a.png becomes _img_a.png.
		return (uri == null) ? null : uri.getPath().replaceAll("/", "_");
	}

	/**
	 * Shows the thumbnail at url from the cache, or downloads it into the cache. The view's tag
	 * keeps the url, so a reused view is not given an older download.
	 */
	public static void show(ImageView imageView, String url, ImageCache cache) {
		imageView.setTag(url);
		imageView.setImageBitmap(null);
		if (url == null) {
			return;
		}
		String key = createTagKey(url);
		if (cache != null && cache.hasImage(key)) {
			imageView.setImageBitmap(cache.getImage(key));
		} else {
			new ThumbnailDownloder(imageView, url, cache).execute(url);
		}
	}
}
