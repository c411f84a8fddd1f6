/*
 * Makes no assertions. It follows the launcher path, builds whichever activity ActivitySplash
 * started with that same intent, lays out its decor view at 480x800, and writes a PNG of it to the
 * path in the startapp.png property, or to target/title.png by default.
 */
package jp.co.vellato.android.mangagenerator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its launcher does: ActivitySplash, then the screen it hands over to, whose
 * picture is saved as target/title.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// The same 1200 ms wait that SplashTest uses for the splash to start its next screen.
		ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Loads the class named in the intent, so whichever screen the splash picks can be built;
		// visible() attaches its window for drawing.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View root = screen.getWindow().getDecorView();
		// Measures and lays out by hand at exactly 480x800, so the PNG has a known size whatever
		// the device configuration.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("startapp.png", "target/title.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + screen.getClass().getSimpleName() + ", picture saved");
	}
}
