/*
 * Robolectric tests of the camera screen. Before each test, two fake cameras are registered with
 * fixed size and flash lists. ready() opens ActivityCamera and fires its preview surface callbacks
 * by hand. shoot() then pushes a made-up JPEG straight into the screen's picture callback. The
 * checks read face.jpg from CoreTest to confirm that each shot lands as a 480x640 face, turned by
 * the camera's facing and mirrored for the front camera. The screen then either opens
 * ActivityConversion or, when started with the backstack extra, returns RESULT_OK. Further tests
 * cover flash and direction toggles, a camera with no fitting picture size, and the scene chosen
 * for both overlays.
 */
package jp.co.vellato.android.mangagenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen over Robolectric's camera: 0 faces back, 1 front; each may shoot 640x480 and 800x600. */
public class CameraTest extends CoreTest {
	/**
	 * Flattened Camera.Parameters text in the key=value;key=value form that Parameters.unflatten
	 * reads, with comma-separated lists. It offers three picture sizes and two preview sizes, sets
	 * flash to auto among auto, on and off, and makes 640x480 the current picture and preview
	 * size.
	 */
	private static final String SIZES = "picture-size-values=320x240,640x480,800x600;preview-size-values=320x240,640x480;"
			+ "flash-mode-values=auto,on,off;flash-mode=auto;picture-size=640x480;preview-size=640x480";

	@Before
	public void cameras() {
		// Starts from no registered cameras, so only the two added below exist for the screen to
		// pick from.
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Facing equals the id, so camera 0 is CAMERA_FACING_BACK (0) and camera 1 is
			// CAMERA_FACING_FRONT (1); the tests rely on this when they compare camera ids with
			// the setting.
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
			// Seeds each camera's Parameters before the screen opens it, and the flash test below
			// reads flash mode back through the same Camera.open call.
			Camera.open(id).getParameters().unflatten(SIZES); // the stand-in keeps one Parameters a camera
		}
	}

	/** Opens the screen and lets the preview surface come up as the device would. */
	private ActivityCamera ready(Intent intent) {
		ActivityCamera a = Robolectric.buildActivity(ActivityCamera.class, intent).setup().get();
		// Takes the preview to be the first child of cameraContainer; if another view came first,
		// this cast would fail.
		SurfaceView preview = (SurfaceView) ((ViewGroup) a.findViewById(R.id.cameraContainer)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Every registered callback gets surfaceCreated before any surfaceChanged, the order the
		// platform uses.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 480, 640); // sizes the view
		holder.emitSurfaceChanged(0, 480, 640); // the relayout's call starts the preview
		// Runs the main-looper work posted during the surface changes, up to one second ahead,
		// before the test acts.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return a;
	}

	/** A landscape JPEG as the camera hands it over, red in its top-left quarter. */
	private static byte[] jpeg(int w, int h) {
		// Draws a blue canvas with red from (0,0) to (w/2,h/2); for 800x600 the red covers x
		// 0..400 and y 0..300.
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.BLUE);
		Paint p = new Paint();
		p.setColor(Color.RED);
		c.drawRect(0, 0, w / 2, h / 2, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 95 keeps JPEG colour loss small enough for red() to tell the two colours apart.
		bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	private static void shoot(ActivityCamera a, int w, int h) {
		// Reads the private takenPictureListener field by reflection, so renaming that field
		// breaks every test that shoots.
		Camera.PictureCallback cb = ReflectionHelpers.getField(a, "takenPictureListener");
		cb.onPictureTaken(jpeg(w, h), null); // the stand-in camera hands over no bytes
	}

	/**
	 * Uses loose thresholds instead of exact colours, because JPEG coding and scaling shift pixel
	 * values; a blue pixel fails on its low red.
	 */
	private static boolean red(Bitmap b, int x, int y) {
		return Color.red(b.getPixel(x, y)) > 200 && Color.blue(b.getPixel(x, y)) < 60;
	}

	@Test
	public void shotBecomesFaceAndOpensConversion() {
		ActivityCamera a = ready(new Intent());
		// Menu item 0 is the flash toggle and item 1 the direction toggle, as
		// flashTogglesAndDirectionReopensTheOtherCamera shows.
		Menu menu = ReflectionHelpers.getField(a, "mMainMenu");
		assertTrue(menu.findItem(0).isVisible() && menu.findItem(1).isVisible());
		a.findViewById(R.id.buttonTakePicture).performClick();
		// Pressing the shutter disables the button; the picture is then delivered by hand.
		assertFalse(a.findViewById(R.id.buttonTakePicture).isEnabled());
		shoot(a, 800, 600);
		// 800x600 turned to portrait is 600x800, and scaled by 0.8 it becomes the 480x640 face
		// asserted here.
		Bitmap f = decode(face);
		assertEquals(480, f.getWidth());
		assertEquals(640, f.getHeight());
		assertTrue(red(f, 400, 100)); // turned +90: the top-left quarter goes top-right
		// After the turn, red covers x 240..480 and y 0..320 of the face, so (80,100) on the left
		// must be blue.
		assertFalse(red(f, 80, 100));
		// A back-camera shot started without the backstack extra goes on to conversion, and the
		// camera screen finishes.
		assertEquals(ActivityConversion.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void frontShotsOfEachWidthAreTurnedAndMirroredAndReturned() {
		// CAMERA_FACING_FRONT is 1, the same id that cameras() registered as the front camera.
		settings.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Started with backstack true. The preview is never brought up because shots go straight
		// to the callback.
		ActivityCamera a = Robolectric.buildActivity(ActivityCamera.class, new Intent().putExtra("backstack", true)).setup().get();
		for (int w : new int[] { 640, 1280, 1600 }) {
			// Keeps 4:3, so 640x480, 1280x960 and 1600x1200 must all land at 480x640.
			shoot(a, w, w * 3 / 4);
			Bitmap f = decode(face);
			assertEquals(480, f.getWidth());
			assertEquals(640, f.getHeight());
			assertTrue(w + "", red(f, 400, 540)); // turned -90 to bottom-left, then mirrored
			// (80,540) is the unmirrored spot, so it must stay blue; this rules out a turn without
			// the mirror.
			assertFalse(red(f, 80, 540));
		}
		// With backstack set, no next screen is started and the result is RESULT_OK instead.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void flashTogglesAndDirectionReopensTheOtherCamera() {
		ActivityCamera a = ready(new Intent());
		assertEquals("on", Camera.open(0).getParameters().getFlashMode()); // "auto" is taken as on
		// Toggling flash writes the new mode back into camera 0's Parameters, from on to off.
		shadowOf(a).clickMenuItem(0);
		assertEquals("off", Camera.open(0).getParameters().getFlashMode());
		// The direction toggle stores camera 1 in the settings and opens it.
		shadowOf(a).clickMenuItem(1);
		assertEquals(1, settings.getCameraId());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void cameraWithoutUsableSizesSwitchesToTheOtherAndCloses() {
		// Only 2048x1536 is offered, so camera 0 has no picture size the screen accepts.
		Camera.open(0).getParameters().set("picture-size-values", "2048x1536");
		ActivityCamera a = ready(new Intent());
		assertEquals(app.getString(R.string.camera_not_fit), ShadowToast.getTextOfLatestToast());
		// The setting moves to camera 1 and the screen finishes after its toast.
		assertEquals(1, settings.getCameraId());
		assertEquals(2, settings.isAvailableBackCamera());
		assertEquals(0, settings.isAvailableFrontCamera());
		assertTrue(a.isFinishing());
	}

	@Test
	public void sceneAndCartButtonsOpenTheirScreens() {
		// Built without ready(), because the two buttons need no preview surface.
		ActivityCamera a = Robolectric.buildActivity(ActivityCamera.class).setup().get();
		a.findViewById(R.id.preview_sceneButton).performClick();
		assertEquals(ActivitySelectScene.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		a.findViewById(R.id.preview_cartButton).performClick();
		assertEquals(ActivityShop.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void freeSceneChoiceSetsCameraOverlayAndConversionFrame() throws Exception {
		ActivitySelectScene s = Robolectric.buildActivity(ActivitySelectScene.class).setup().get();
		ViewPager pager = (ViewPager) s.findViewById(R.id.pager);
		// Selects page 1 first so the pager lays out that page before getChildAt(1) reads it.
		pager.setCurrentItem(1);
		GridView page = (GridView) pager.getChildAt(1).findViewById(R.id.gridView);
		// Taps the third cell (index 2) of that page, which must be stored as page 1, index 2.
		page.getChildAt(2).findViewById(R.id.imageView).performClick();
		assertEquals(1, settings.getFreeScenePageNumber());
		assertEquals(2, settings.getSceneIndex());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// scene_p2_3_sf is the frame expected for this choice. sameAs compares pixels, so both the
		// camera overlay and the conversion surface must show exactly this bitmap.
		Bitmap frame = BitmapFactory.decodeResource(app.getResources(), R.drawable.scene_p2_3_sf);
		assertTrue(frame.sameAs(shown((ImageView) ready(new Intent()).findViewById(R.id.imageView_sf))));
		assertTrue(frame.sameAs(shown((ImageView) conversion().findViewById(R.id.imageView_surface))));
	}
}
