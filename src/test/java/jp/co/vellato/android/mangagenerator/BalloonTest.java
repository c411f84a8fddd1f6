/*
 * Tests speech balloons on the conversion screen and the text input screen. Balloons are added
 * through ActivityTextInput, whose result is handed back with receiveResult. They are then tapped,
 * dragged, edited, deleted, capped at three and saved into the picture, with positions read from
 * matrices and private fields. Later tests check that text input returns the chosen balloon and
 * cancels on back, on an outside tap or when the keyboard closes. conversion, shown, writeFace,
 * decode and grey come from CoreTest.
 */
package jp.co.vellato.android.mangagenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

import jp.co.vellato.android.mangagenerator.widget.MatrixImageView;
import jp.co.vellato.android.mangagenerator.widget.TextData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class BalloonTest extends CoreTest {

	/**
	 * setup runs the activity through create, start and resume with the given request intent.
	 */
	private static ActivityTextInput input(Intent request) {
		return Robolectric.buildActivity(ActivityTextInput.class, request).setup().get();
	}

	private static ActivityTextInput input(TextData data) {
		// The text data travels as a Serializable extra under "TXTDT", both in and out.
		return input(new Intent().putExtra("TXTDT", data));
	}

	private static Intent addSerif(ActivityConversion a) {
		a.findViewById(R.id.button_addSerif).performClick();
		// Consumes the started-for-result request and checks that it targets the text input
		// screen.
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ActivityTextInput.class.getName(), request.getComponent().getClassName());
		return request;
	}

	private static void tap(View v, float x, float y) {
		// A down and an up at the same point, 10 ms apart, with no move in between.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void addEditAndDeleteABalloon() throws Exception {
		ActivityConversion a = conversion();
		Intent request = addSerif(a);
		ActivityTextInput t = input(request);
		((EditText) t.findViewById(R.id.editText1)).setText("Hello");
		t.findViewById(R.id.btn_done).performClick();
		// Hands the text input's result back to the conversion screen, as the framework would.
		shadowOf(a).receiveResult(request, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());

		ViewGroup stamps = (ViewGroup) a.findViewById(R.id.stampContainer);
		MatrixImageView balloon = (MatrixImageView) stamps.getChildAt(4); // after the picture, frame, base and pointer
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertNotNull(shown(balloon));
		assertNotNull(shown((ImageView) balloon.getPointerView()));
		assertNotNull(shown((ImageView) balloon.getBaseView()));

		// Tapping the balloon opens its popup; the shown id is the label plus index 0, the first
		// balloon.
		tap(balloon, 5, 5);
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_pop).getVisibility());
		assertEquals(a.getString(R.string.balloon_id) + 0, ((TextView) a.findViewById(R.id.balloon_id)).getText().toString());
		a.findViewById(R.id.button_edit).performClick();
		// Edit reopens the text input with the balloon's current text.
		TextData edited = (TextData) shadowOf(a).getNextStartedActivityForResult().intent.getSerializableExtra("TXTDT");
		assertEquals("Hello", edited.getText());

		tap(balloon, 5, 5);
		a.findViewById(R.id.button_delete).performClick();
		// The deletion finishes on the main looper, so it is idled before checking.
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, balloon.getVisibility());
		assertNull(shown(balloon));
		// After deletion the next add starts with empty text.
		assertEquals("", ((TextData) addSerif(a).getSerializableExtra("TXTDT")).getText());
	}

	private static MatrixImageView newBalloon(ActivityConversion a, String text) {
		shadowOf(a).receiveResult(addSerif(a), Activity.RESULT_OK, new Intent().putExtra("TXTDT", new TextData(text, 30, 1, 1, TextData.ORIENTATION_HOLIZONTAL)));
		ShadowLooper.idleMainLooper();
		// The new balloon takes child index 4, as in the first test.
		return (MatrixImageView) ((ViewGroup) a.findViewById(R.id.stampContainer)).getChildAt(4);
	}

	@Test
	public void pointerTipStillDragsAfterTheBalloonIsClearedAndWrittenAgain() throws Exception {
		ActivityConversion a = conversion();
		MatrixImageView balloon = newBalloon(a, "Hi");
		tap(balloon, 5, 5);
		a.findViewById(R.id.button_delete).performClick();
		ShadowLooper.idleMainLooper();
		balloon = newBalloon(a, "Again");
		// The pointer tip's position is read from private fields, and the drag starts exactly
		// there.
		int x = ReflectionHelpers.getField(balloon, "mPointerX");
		int y = ReflectionHelpers.getField(balloon, "mPointerY");
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - 40, y + 30, 0));
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x - 40, y + 30, 0));
		// The tip must move by the drag offset: a tip at (100, 200) ends at (60, 230).
		assertEquals(x - 40, (int) ReflectionHelpers.getField(balloon, "mPointerX"));
		assertEquals(y + 30, (int) ReflectionHelpers.getField(balloon, "mPointerY"));
	}

	@Test
	public void initialPlacementSurvivesDragsAndResets() throws Exception {
		ActivityConversion a = conversion();
		MatrixImageView balloon = newBalloon(a, "Hi");
		// Scale 2, then a shift of (10, 20), as the starting placement.
		Matrix initial = new Matrix();
		initial.setScale(2, 2);
		initial.postTranslate(10, 20);
		balloon.setInitialMatrix(initial);
		balloon.resetMatrix();
		// A drag of (100, 60) moves the balloon away from the initial placement.
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 25, 0));
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 115, 85, 0));
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 115, 85, 0));
		// Reset must go back to the initial matrix, not identity: translation (10, 20) and ratio
		// 2.
		balloon.resetMatrix();
		float[] v = new float[9];
		((Matrix) ReflectionHelpers.getField(balloon, "mMatrix")).getValues(v);
		assertEquals(10, v[Matrix.MTRANS_X], 0.01);
		assertEquals(20, v[Matrix.MTRANS_Y], 0.01);
		assertEquals(2f, (float) ReflectionHelpers.getField(balloon, "curRatio"), 0.01);
	}

	@Test
	public void balloonStopsItsTimerWhenTheScreenCloses() throws Exception {
		ActivityController<ActivityConversion> c = Robolectric.buildActivity(ActivityConversion.class).setup();
		// The conversion screen already holds a balloon at child index 4 right after setup.
		MatrixImageView balloon = (MatrixImageView) ((ViewGroup) c.get().findViewById(R.id.stampContainer)).getChildAt(4);
		Handler handler = ReflectionHelpers.getField(balloon, "handler");
		Runnable timer = ReflectionHelpers.getField(balloon, "runnable");
		// The balloon's timer is posted while the screen runs and must be removed once it is
		// destroyed.
		assertTrue(handler.hasCallbacks(timer));
		c.pause().stop().destroy();
		assertFalse(handler.hasCallbacks(timer));
	}

	@Test
	public void balloonIsSavedWherePlacedOverThePicture() throws Exception {
		writeFace();
		ActivityConversion a = conversion();
		ImageView image = (ImageView) a.findViewById(R.id.image4);
		// The picture as shown before any balloon, used as the baseline for the pixel comparison.
		Bitmap render = shown(image);
		MatrixImageView balloon = newBalloon(a, "Hi");
		// A drag of (90, 120).
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)); // dragged over the face
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 95, 125, 0));
		balloon.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 95, 125, 0));

		float[] corner = new float[2]; // the balloon's top left corner on screen, as a point of the shown picture
		// Maps the balloon's origin through its own matrix to screen coordinates, then through the
		// inverse of the picture's matrix into picture pixels.
		balloon.getImageMatrix().mapPoints(corner);
		Matrix toPicture = new Matrix();
		image.getImageMatrix().invert(toPicture);
		toPicture.mapPoints(corner);

		// Menu item 201 saves; the next activity gets the saved file's path.
		shadowOf(a).clickMenuItem(201);
		Bitmap saved = decode(new File(shadowOf(a).getNextStartedActivity().getStringExtra("image_file_absolute_path")));
		// Starts past the scanned area and shrinks to the smallest x and y whose grey level
		// differs from the baseline by more than 100, giving the balloon's top-left corner.
		int left = 480, top = 640;
		for (int y = 0; y < 600; y++) for (int x = 0; x < 480; x++) {
			if (Math.abs(grey(saved, x, y) - grey(render, x, y)) > 100) { left = Math.min(left, x); top = Math.min(top, y); }
		}
		// Allows 6 pixels of difference from the computed corner.
		assertEquals(corner[0], left, 6);
		assertEquals(corner[1], top, 6);
		Rect button = new Rect();
		assertTrue(a.findViewById(R.id.button_addSerif).getGlobalVisibleRect(button)); // still on screen to tap
	}

	@Test
	public void threeBalloonsAtMostThenTheLimitAlert() throws Exception {
		ActivityConversion a = conversion();
		// Three balloons are accepted.
		for (int i = 0; i < 3; i++) {
			shadowOf(a).receiveResult(addSerif(a), Activity.RESULT_OK, new Intent().putExtra("TXTDT", new TextData("a" + i, 30, 1, 1, TextData.ORIENTATION_VERTICAL)));
		}
		a.findViewById(R.id.button_addSerif).performClick();
		// A fourth add opens no text input and shows the limit alert naming 3.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(a.getString(R.string.balloon_limit, 3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void textInputShowsTheDataAndReturnsTheChosenBalloon() {
		// Balloon 4 and horizontal text must be preselected from the data passed in.
		ActivityTextInput t = input(new TextData("Yo", 30, 4, 3, TextData.ORIENTATION_HOLIZONTAL));
		assertEquals("Yo", ((EditText) t.findViewById(R.id.editText1)).getText().toString());
		RadioGroup balloons = (RadioGroup) t.findViewById(R.id.radioGroup_ballon);
		assertEquals(R.id.radioButton_ballon04, balloons.getCheckedRadioButtonId());
		assertEquals(R.id.radioButton_horozontal, ((RadioGroup) t.findViewById(R.id.radioGroup_direction)).getCheckedRadioButtonId());
		// Choosing balloon 2 must return base type 2 with pointer type 1.
		balloons.check(R.id.radioButton_ballon02);
		t.findViewById(R.id.btn_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		TextData back = (TextData) shadowOf(t).getResultIntent().getSerializableExtra("TXTDT");
		assertEquals("Yo", back.getText());
		assertEquals(2, back.getBalloonBaseType());
		assertEquals(1, back.getBalloonPointerType()); // balloon 2 pairs with pointer 1
		assertEquals(TextData.ORIENTATION_HOLIZONTAL, back.getTextOrientation());
	}

	private static void assertCancelled(ActivityTextInput t) {
		assertTrue(t.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
	}

	@Test
	public void textInputCancelsOnBackOnATapOutsideAndWhenTheKeyboardCloses() {
		// Each cancel needs a fresh screen, since the previous one is finishing.
		ActivityTextInput t = input(new TextData());
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertCancelled(t);
		t = input(new TextData());
		t.findViewById(R.id.detectable_layout).performClick();
		assertCancelled(t);
		t = input(new TextData());
		View layout = t.findViewById(R.id.detectable_layout);
		// The first layout sets the full height; shrinking it to 200 counts as the keyboard
		// opening and must not cancel.
		layout.layout(0, 0, 320, 470);
		layout.layout(0, 0, 320, 200); // keyboard shown
		assertFalse(t.isFinishing());
		// Growing back to full height counts as the keyboard closing, which cancels.
		layout.layout(0, 0, 320, 470); // and hidden
		assertCancelled(t);
	}
}
