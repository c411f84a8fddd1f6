/*
 * Checks PictureImage's server queries: the app filter, the category filter, the limit, the
 * requirement that a picture has an author, ordering by likes, and fetchMyPost returning null once
 * the user is logged out.
 */
package jp.co.vellato.android.funpicty.model;

import static jp.co.vellato.android.funpicty.FunpictyTests.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.vellato.android.gallery.model.SodaApp;

@RunWith(RobolectricTestRunner.class)
public class PictureImageTest {

	/**
	 * A null author or category is left unset on the saved picture.
	 */
	private static PictureImage save(SodaApp app, ParseUser author, ContentsCategory category, int likes)
			throws Exception {
		PictureImage p = new PictureImage();
		p.setApplication(app);
		if (author != null) {
			p.setAuthor(author);
		}
		if (category != null) {
			p.setCategory(category);
		}
		p.setLikeCount(likes);
		p.save();
		return p;
	}

	private static Set<String> ids(List<PictureImage> list) {
		Set<String> ids = new HashSet<String>();
		for (PictureImage p : list) {
			ids.add(p.getObjectId());
		}
		return ids;
	}

	@Test
	public void loadOptionFiltersByAppAndCategoryAndNeedsAnAuthor() throws Exception {
		FunpictyUser user = new FunpictyUser(unique("u"), "secret1", null);
		user.signUp();
		// Pointers with fresh unique ids; no earlier post can reference them, so the queries see
		// only this test's pictures.
		SodaApp app = ParseObject.createWithoutData(SodaApp.class, unique("app"));
		SodaApp other = ParseObject.createWithoutData(SodaApp.class, unique("app"));
		ContentsCategory category = new ContentsCategory();
		category.save();
		PictureImage inCategory = save(app, user.getParseUser(), category, 1);
		PictureImage plain = save(app, user.getParseUser(), null, 5);
		// Without an author this one is excluded, despite matching app and category.
		save(app, null, category, 9);
		// Another app: excluded, despite 9 likes.
		save(other, user.getParseUser(), category, 9);

		PictureImage.LoadOption opt = new PictureImage.LoadOption();
		opt.targetApp = app;
		// Only the two authored pictures of the target app, compared as sets since order is not
		// fixed.
		assertEquals(new HashSet<String>(Arrays.asList(inCategory.getObjectId(), plain.getObjectId())),
				ids(PictureImage.fetchPictureImages(opt)));
		List<String> popular = new ArrayList<String>();
		for (PictureImage p : PictureImage.fetchPopularPictureImages(opt)) {
			popular.add(p.getObjectId());
		}
		// Popular order is by likes, highest first: plain (5) before inCategory (1).
		assertEquals(Arrays.asList(plain.getObjectId(), inCategory.getObjectId()), popular);

		// Adding the category leaves only inCategory; limit 1 is also exercised.
		opt.category = category;
		opt.limit = 1;
		assertEquals(new HashSet<String>(Arrays.asList(inCategory.getObjectId())),
				ids(PictureImage.fetchPictureImages(opt)));

		user.logout();
		// With nobody logged in there are no own posts: null.
		assertNull(PictureImage.fetchMyPost(user));
	}
}
