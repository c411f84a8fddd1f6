/*
 * Sets things up once as the process starts, before any activity runs. It copies the content
 * server host and key from resources into SpCmsConfig, then registers the Parse subclasses and
 * initializes Parse from resource values. It also loads OpenCV and creates the thumbnail cache
 * that GalleryActivity and ProductListAdapter read through getImageCache.
 */
package jp.co.vellato.android.mangagenerator;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseObject;

import java.io.File;

import jp.co.vellato.android.funpicty.model.ContentsCategory;
import jp.co.vellato.android.funpicty.model.Like;
import jp.co.vellato.android.funpicty.model.PictureImage;
import jp.co.vellato.android.gallery.model.MessageDetail;
import jp.co.vellato.android.gallery.model.SodaApp;
import jp.co.vellato.android.mangagenerator.util.ImageCache;
import jp.co.vellato.android.spcms.SpCmsConfig;

import org.opencv.android.OpenCVLoader;

/**
 * Sets up what the app needs at its start: the content server, Parse, OpenCV and the thumbnail
 * cache.
 */
public class MangaGeneratorApplication extends Application {

	/**
	 * Null until onCreate has run; it is shared by every screen that shows thumbnails.
	 */
	private static ImageCache sImageCache;

	public static ImageCache getImageCache() {
		return sImageCache;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SpCmsConfig.HOST = getString(R.string.spcms_host);
		SpCmsConfig.AUTH_KEY = getString(R.string.spcms_auth_key);

		// The subclasses are registered before Parse.initialize, so queries such as
		// Like.getMyFavors return the typed classes.
		ParseObject.registerSubclass(PictureImage.class);
		ParseObject.registerSubclass(SodaApp.class);
		ParseObject.registerSubclass(MessageDetail.class);
		ParseObject.registerSubclass(ContentsCategory.class);
		ParseObject.registerSubclass(Like.class);
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());

		OpenCVLoader.initDebug();

		// The cache lives in a "thumbnails" folder under the app's cache directory.
		sImageCache = new ImageCache(new File(getCacheDir(), "thumbnails").getAbsolutePath(), 100, true);
	}
}
