package jp.co.vellato.android.mangagenerator;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.vellato.android.extension.FileEx;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** What the core tests share: the settings, face.jpg and the conversion screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreTest {
	protected Application app;
	protected SettingManager settings;
	protected File face;

	@Before
	public void fresh() {
		app = RuntimeEnvironment.getApplication();
		settings = SettingManager.getInstance(app);
		face = new File(FileEx.getDefaultStoragePath(app, false), "face.jpg");
	}

	/** White, a black head (with a grey 90 patch) on a grey 90 neck reaching the bottom edge. */
	protected void writeFace() throws Exception {
		Bitmap bm = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.rgb(90, 90, 90));
		c.drawRect(200, 340, 280, 640, p);
		p.setColor(Color.BLACK);
		c.drawCircle(240, 260, 120, p);
		p.setColor(Color.rgb(90, 90, 90));
		c.drawRect(200, 220, 280, 300, p);
		try (FileOutputStream out = new FileOutputStream(face)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	/** Opens the conversion screen as the user sees it and waits for its render. */
	protected ActivityConversion conversion() throws Exception {
		ActivityController<ActivityConversion> c = Robolectric.buildActivity(ActivityConversion.class).setup();
		c.windowFocusChanged(true);
		rendered(c.get());
		return c.get();
	}

	protected static void rendered(ActivityConversion a) throws Exception {
		Thread t = ReflectionHelpers.getField(a, "mThread");
		if (t != null) t.join(20000);
		ShadowLooper.idleMainLooper();
	}

	protected static Bitmap shown(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	protected static Bitmap decode(File f) {
		assertTrue(f + " missing", f.exists());
		return BitmapFactory.decodeFile(f.getPath());
	}

	/** Grey level of a pixel (the render's pixels are grey). */
	protected static int grey(Bitmap b, int x, int y) {
		return Color.green(b.getPixel(x, y));
	}
}
