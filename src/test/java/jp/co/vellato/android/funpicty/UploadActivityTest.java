/*
 * Tests the upload screen against a live Parse server. The first test checks that name and
 * password are validated locally, with a toast, before any request is made, and that cancel
 * returns to the screen given as "previous". The second creates a fresh app id and two other
 * users' posts, signs up and posts a picture, then logs out and opens the gallery as a visitor. It
 * checks the stored picture's fields and the author order on the newest tab, and the like order on
 * the popular tab.
 */
package jp.co.vellato.android.funpicty;

import static jp.co.vellato.android.funpicty.FunpictyTests.runFetch;
import static jp.co.vellato.android.funpicty.FunpictyTests.unique;
import static jp.co.vellato.android.funpicty.FunpictyTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.vellato.android.funpicty.model.FunpictyUser;
import jp.co.vellato.android.funpicty.model.PictureImage;
import jp.co.vellato.android.funpicty.service.ContentsManager;
import jp.co.vellato.android.funpicty.service.ServiceHandler.HandlerType;
import jp.co.vellato.android.gallery.model.SodaApp;
import jp.co.vellato.android.mangagenerator.ActivityConversion;
import jp.co.vellato.android.mangagenerator.GalleryActivity;
import jp.co.vellato.android.mangagenerator.SettingManager;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

	/** The intent ActivityConversion's post makes, for a 360x480 picture. */
	private static Intent uploadIntent() throws Exception {
		// The JPEG is written to the cache dir and passed by absolute path in "upload_binary".
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "manga_upload.jpg");
		// Its 360-pixel width is checked later as the stored image width.
		Bitmap bitmap = Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF336699);
		FileOutputStream out = new FileOutputStream(file);
		// JPEG output is why the stored file type is expected to be image/jpeg.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class)
				.putExtra("upload_binary", file.getAbsolutePath())
				.putExtra("previous", ActivityConversion.class.getName())
				.putExtra("next", GalleryActivity.class.getName());
	}

	/**
	 * Fills both fields, then clicks the given button, either login or sign up.
	 */
	private static void type(UploadActivity a, String userName, String password, int button) {
		((EditText) a.findViewById(R.id.upload_user_name)).setText(userName);
		((EditText) a.findViewById(R.id.upload_password)).setText(password);
		a.findViewById(button).performClick();
	}

	@Test
	public void accountFieldsAreCheckedBeforeAnyRequestAndCancelReturns() throws Exception {
		UploadActivity a = Robolectric.buildActivity(UploadActivity.class, uploadIntent()).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.upload_login_panel).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.upload_post_panel).getVisibility());

		// The name is checked first: empty gives "Enter a user name.", and 5 characters fail the
		// 6-character minimum.
		type(a, "", "secret1", R.id.upload_login);
		assertEquals("Enter a user name.", ShadowToast.getTextOfLatestToast());
		type(a, "abcde", "secret1", R.id.upload_signup);
		assertEquals("The user name needs at least 6 characters.", ShadowToast.getTextOfLatestToast());
		type(a, "abcdef", "", R.id.upload_login);
		assertEquals("Enter a password.", ShadowToast.getTextOfLatestToast());
		// A 20-character name passes, because the field keeps only 16 characters (checked below);
		// the 5-character password then fails.
		type(a, "abcdefghijklmnopqrst", "12345", R.id.upload_signup);
		assertEquals("The password needs at least 6 characters.", ShadowToast.getTextOfLatestToast());
		assertEquals(16, ((EditText) a.findViewById(R.id.upload_user_name)).getText().length());
		// No user exists, so every rejection happened before any request reached the server.
		assertNull(ParseUser.getCurrentUser());

		// Cancel starts the "previous" activity and finishes the upload screen.
		a.findViewById(R.id.upload_cancel).performClick();
		assertEquals(ActivityConversion.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/** Another user's earlier post with its likes; returns that user's name. */
	private static String postedByAnother(SodaApp app, int likes) throws Exception {
		// Signs up a fresh user, saves a post with the given like count, then logs out so the next
		// sign-up starts with no current user.
		String name = unique("o");
		FunpictyUser user = new FunpictyUser(name, "secret1", null);
		user.signUp();
		PictureImage p = new PictureImage();
		p.setApplication(app);
		p.setAuthor(user.getParseUser());
		p.setLikeCount(likes);
		p.save();
		user.logout();
		return name;
	}

	/** The author line of each cell of the gallery's list, top down. */
	private static List<String> authors(GalleryActivity gallery) {
		// Measuring and laying out at 480x800 makes the ListView create its cells; without it
		// getChildCount is 0.
		ListView list = (ListView) gallery.findViewById(jp.co.vellato.android.mangagenerator.R.id.gallery_list);
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		List<String> authors = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			authors.add(((TextView) list.getChildAt(i).findViewById(R.id.gallery_author)).getText().toString());
		}
		return authors;
	}

	@Test
	public void postAfterSignUpIsAmongTheNewestInTheGallery() throws Exception {
		SodaApp app = new SodaApp();
		app.save();
		// A newly saved app makes the gallery show only this test's posts, not posts from earlier
		// runs.
		FunpictyConfig.CurrentAppId = app.getObjectId();
		String liked8 = postedByAnother(app, 8);
		String liked3 = postedByAnother(app, 3);
		final UploadActivity a = Robolectric.buildActivity(UploadActivity.class, uploadIntent()).setup().get();
		String userName = unique("u");
		type(a, userName, "secret1", R.id.upload_signup);
		// Sign-up completes asynchronously; the post panel becomes visible once it succeeds.
		waitFor(() -> a.findViewById(R.id.upload_post_panel).getVisibility() == View.VISIBLE);

		((EditText) a.findViewById(R.id.upload_caption)).setText("my first manga");
		a.findViewById(R.id.upload_post).performClick();
		// A finished post closes the screen and starts the "next" activity, GalleryActivity.
		waitFor(() -> a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());

		// Logged out, the gallery is viewed as a visitor sees it.
		ParseUser.logOut(); // the gallery as a visitor sees it
		// Tab 0, the newest list, so the first authors call reads newest first.
		SettingManager.getInstance(a).setGalleyTabIndex(0);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next).setup().get();
		// Only the two picture loads are awaited.
		runFetch(gallery, HandlerType.Newest, HandlerType.Popular);
		PictureImage posted = ContentsManager.getInstance().getNewestImages().get(0);
		assertEquals(360, posted.getImageWidth());
		assertEquals("image/jpeg", posted.getFileType());
		assertEquals(FunpictyConfig.CurrentAppId, posted.getApplication().getObjectId());
		assertEquals("my first manga", posted.getCaption());
		// Newest first: the upload came last, then liked3, then liked8.
		assertEquals(Arrays.asList(userName, liked3, liked8), authors(gallery));

		// Tab 1 lists by likes, highest first: 8, 3 and the new post's 0.
		gallery.getSupportActionBar().setSelectedNavigationItem(1);
		List<Integer> likes = new ArrayList<Integer>();
		for (PictureImage p : ContentsManager.getInstance().getPopularImages()) {
			likes.add(p.getLikeCount());
		}
		assertEquals(Arrays.asList(8, 3, 0), likes);
		assertEquals(Arrays.asList(liked8, liked3, userName), authors(gallery));
	}
}
