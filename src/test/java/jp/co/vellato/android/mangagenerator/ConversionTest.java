/*
 * Robolectric tests of the conversion screen, which renders face.jpg as a grey 480x640 picture on
 * image4 with the chosen scene. Each test prepares face.jpg and the settings through CoreTest,
 * then opens the screen with conversion(), which returns after the render thread has ended. The
 * tests then check pixels of the shown bitmap, the menu actions, or the files written. Saving
 * (201) writes the picture and hands its path to ConfirmImageActivity. Posting (202) hands a
 * smaller copy to UploadActivity and keeps the full-size file. One test checks that a dialog
 * appears once when the save count is four.
 */
package jp.co.vellato.android.mangagenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.File;

import jp.co.vellato.android.funpicty.UploadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class ConversionTest extends CoreTest {

	@Test
	public void rendersFaceWithSceneBackgroundAndTogglesFrame() throws Exception {
		writeFace();
		settings.setFreeScenePageNumber(1); // its first scene has a background and a frame
		ActivityConversion a = conversion();
		ImageView image = (ImageView) a.findViewById(R.id.image4);
		Bitmap b = shown(image);
		// The render keeps the face's 640 height.
		assertEquals(640, b.getHeight());
		int bg = grey(b, 30, 30); // white around the head: the scene's background, in grey
		// Strictly between black and white, so the colour comes from the scene background and not
		// from the face's plain white.
		assertTrue(bg > 0 && bg < 255);
		assertEquals(0, grey(b, 240, 180)); // black head
		assertEquals(0, grey(b, 242, 266)); // grey patch: dots of tile_img5 ...
		assertEquals(255, grey(b, 240, 262)); // ... on white
		assertEquals(bg, grey(b, 240, 600)); // the neck reaches the edge: background too
		// x=199 and x=200 straddle the neck's left edge at 200, so one of the two falls on the
		// outline whichever side it is drawn.
		assertEquals(0, Math.min(grey(b, 199, 600), grey(b, 200, 600))); // its outline stays
		View frame = a.findViewById(R.id.imageView_surface);
		// The frame overlay starts visible with a drawable; each tap on the render flips its
		// visibility.
		assertNotNull(((ImageView) frame).getDrawable());
		image.performClick();
		assertEquals(View.INVISIBLE, frame.getVisibility());
		image.performClick();
		assertEquals(View.VISIBLE, frame.getVisibility());
	}

	@Test
	public void blackSeekBarIsKeptAndRendersAgain() throws Exception {
		writeFace();
		ActivityConversion a = conversion();
		assertEquals(255, grey(shown((ImageView) a.findViewById(R.id.image4)), 30, 30)); // no scene background: white
		SeekBar black = (SeekBar) a.findViewById(R.id.seekBar_black);
		black.setProgress(95);
		// setProgress does not call onStopTrackingTouch, so the listener is called by hand, as the
		// end of a drag would call it.
		shadowOf(black).getOnSeekBarChangeListener().onStopTrackingTouch(black);
		// Waits for the render started by that call before reading the setting and the pixels.
		rendered(a);
		assertEquals(95, settings.getBlack2());
		// Grey 90 is below the new level 95, so the patch pixel (240,262), white in the first
		// test, is now black.
		assertEquals(0, grey(shown((ImageView) a.findViewById(R.id.image4)), 240, 262)); // grey 90 is black now
	}

	@Test
	public void withoutFaceShowsTheStartMessage() throws Exception {
		ActivityConversion a = conversion();
		assertEquals(a.getString(R.string.messege_start), ShadowToast.getTextOfLatestToast());
		// With no face.jpg, nothing is drawn into image4.
		assertNull(((ImageView) a.findViewById(R.id.image4)).getDrawable());
	}

	@Test
	public void faceOfAnotherSizeEndsTheWaitAndALaterRenderRuns() throws Exception {
		// 300x400 is not the 480x640 the screen renders, so the load must end without a picture.
		TitleTest.writeJpeg(face, 300, 400);
		ActivityConversion a = conversion();
		// The wait dialog shown for the render must be closed even though the load failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shown((ImageView) a.findViewById(R.id.image4)));
		writeFace();
		// With a proper face now written, choosing a scene is the path that starts a new render.
		shadowOf(a).clickMenuItem(80); // a scene is chosen, which renders again
		// Answers the scene screen's request with RESULT_OK, and that answer triggers the render.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		rendered(a);
		assertEquals(640, shown((ImageView) a.findViewById(R.id.image4)).getHeight());
	}

	@Test
	public void saveBeforeAnyRenderStaysOnTheEditor() throws Exception {
		ActivityConversion a = conversion();
		// With nothing rendered, save neither opens ConfirmImageActivity nor finishes the screen.
		shadowOf(a).clickMenuItem(201);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void paidSceneWithoutFrameFileStillSaves() throws Exception {
		writeFace();
		settings.setFreeLastSelected(false);
		// Selects a paid scene with both stored paths null; saving must still give a 480-wide
		// picture.
		settings.setPaidSceneFilePath(null, null);
		ActivityConversion a = conversion();
		assertEquals(480, decode(new File(save(a))).getWidth());
	}

	@Test
	public void menuOpensSceneAndCameraAndHoldsSaveAndPost() throws Exception {
		ActivityConversion a = conversion();
		MenuBuilder menu = new MenuBuilder(a);
		// Fills a MenuBuilder directly, so the items inside the save submenu can be found by id.
		a.onCreateOptionsMenu(menu);
		for (int id : new int[] { 80, 20, 201, 202 }) { // scene, camera, and save and post in the save submenu
			assertNotNull(menu.findItem(id));
		}
		shadowOf(a).clickMenuItem(80);
		assertEquals(ActivitySelectScene.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(a).clickMenuItem(20);
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityCamera.class.getName(), camera.getComponent().getClassName());
		// The camera is opened with backstack true, so, as CameraTest shows, it returns a result
		// instead of starting a new conversion.
		assertTrue(camera.getBooleanExtra("backstack", false));
	}

	/**
	 * Clicks save, checks that ConfirmImageActivity comes next, and returns the saved file path
	 * from its extra for the caller to decode.
	 */
	private String save(ActivityConversion a) {
		shadowOf(a).clickMenuItem(201);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ConfirmImageActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("image_file_absolute_path");
	}

	@Test
	public void saveWritesThePictureAndShowsIt() throws Exception {
		writeFace();
		ActivityConversion a = conversion();
		String path = save(a);
		// The file lands in the mangagenerator folder of external storage and is passed to the
		// media scanner.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "mangagenerator"), new File(path).getParentFile());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
		// The save count rises from 0 to 1.
		assertEquals(1, settings.getSavedCount());
		assertTrue(a.isFinishing());
		ConfirmImageActivity c = Robolectric.buildActivity(ConfirmImageActivity.class,
				new Intent().putExtra("image_file_absolute_path", path)).setup().get();
		// The confirm screen, opened on that path, shows the 480-wide picture.
		assertEquals(480, shown((ImageView) c.findViewById(R.id.imageView)).getWidth());
	}

	@Test
	public void mergeDrawsFrameWhenShownAndBannerUnlessBought() throws Exception {
		writeFace();
		settings.setFreeScenePageNumber(1);
		ActivityConversion a = conversion();
		// The on-screen render is kept as the baseline for the second save.
		Bitmap render = shown((ImageView) a.findViewById(R.id.image4));
		Bitmap b = decode(new File(save(a)));
		assertTrue(grey(b, 2, 300) < 30); // the frame's black edge
		assertTrue(grey(b, 7, 625) < 100); // the banner's dark grey
		a.findViewById(R.id.image4).performClick(); // hides the frame
		settings.setPurchased("remove_ad", true);
		b = decode(new File(save(a)));
		// With the frame hidden and remove_ad bought, the saved pixels match the render within 20
		// grey levels, so neither frame nor banner was drawn.
		assertEquals(grey(render, 2, 300), grey(b, 2, 300), 20);
		assertEquals(grey(render, 7, 625), grey(b, 7, 625), 20);
	}

	@Test
	public void reviewDialogShowsOnceAfterTheFourthSave() throws Exception {
		settings.setSavedCount(3);
		conversion();
		// At a count of 3, no dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		settings.setSavedCount(4);
		conversion();
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(review.getContext().getString(R.string.message_please_review), shadowOf(review).getMessage());
		conversion();
		// Across the three openings, exactly one dialog was shown, so it does not come back at the
		// same count.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void postHandsAScaledCopyToUpload() throws Exception {
		writeFace();
		ActivityConversion a = conversion();
		shadowOf(a).clickMenuItem(202);
		Intent up = shadowOf(a).getNextStartedActivity();
		assertEquals(UploadActivity.class.getName(), up.getComponent().getClassName());
		assertEquals(GalleryActivity.class.getName(), up.getStringExtra("next"));
		// The upload copy is 360 wide, 0.75 of the 480-wide saved picture.
		assertEquals(360, decode(new File(up.getStringExtra("upload_binary"))).getWidth());
		String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		assertEquals(480, decode(new File(saved)).getWidth()); // the saved picture stays whole
		assertTrue(a.isFinishing());
	}
}
