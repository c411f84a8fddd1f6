package jp.co.vellato.android.mangagenerator;

import com.parse.Parse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric uses this in place of MangaGeneratorApplication (found by its "Test" prefix). Each
 * test makes a new application in the same sandbox, but Parse keeps its setup in statics and
 * refuses a second initialize: undo the previous test's setup first.
 */
public class TestMangaGeneratorApplication extends MangaGeneratorApplication {
	@Override
	public void onCreate() {
		try {
			// The previous test's command cache cannot be shut down outside Android: drop it.
			Field queue = Parse.class.getDeclaredField("eventuallyQueue");
			queue.setAccessible(true);
			queue.set(null, null);
			Method destroy = Parse.class.getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
