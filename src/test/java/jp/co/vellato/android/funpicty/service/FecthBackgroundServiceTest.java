/*
 * Drives FecthBackgroundService through the observer helper. The first test runs the full fetch
 * the title screen starts and checks that each list reaches ContentsManager. The second logs a
 * user in with one categorised post, then runs the service with LOAD_MYPOST_ONLY and with
 * LOAD_CATEGORY_ID and checks that each returns just that post.
 */
package jp.co.vellato.android.funpicty.service;

import static jp.co.vellato.android.funpicty.FunpictyTests.runFetch;
import static jp.co.vellato.android.funpicty.FunpictyTests.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.vellato.android.funpicty.FunpictyConfig;
import jp.co.vellato.android.funpicty.model.ContentsCategory;
import jp.co.vellato.android.funpicty.model.FunpictyUser;
import jp.co.vellato.android.funpicty.model.PictureImage;
import jp.co.vellato.android.funpicty.service.ServiceHandler.HandlerType;
import jp.co.vellato.android.mangagenerator.ActivityTitle;

@RunWith(RobolectricTestRunner.class)
public class FecthBackgroundServiceTest {

	@Test
	public void titleStartsFullFetchForItsAppAndEveryResultReachesTheObserver() throws Exception {
		ActivityTitle title = Robolectric.buildActivity(ActivityTitle.class).setup().get();
		ContentsManager manager = ContentsManager.getInstance();
		// Cleared first, so the non-null checks below prove this fetch filled them.
		manager.setApps(null);
		manager.setCategory(null);

		runFetch(title, HandlerType.Newest, HandlerType.Popular, HandlerType.Apps, HandlerType.Category,
				HandlerType.MyFavor, HandlerType.Messages);

		// The title screen leaves CurrentAppId at "YOUR_APP_ID".
		assertEquals("YOUR_APP_ID", FunpictyConfig.CurrentAppId);
		assertNotNull(manager.getNewestImages());
		assertNotNull(manager.getPopularImages());
		assertNotNull(manager.getApps());
		assertNotNull(manager.getCategory());
		assertNotNull(manager.getMessages());
		// No user is logged in here, so the likes list comes back empty.
		assertTrue("nobody logged in: no favors", manager.getMyLikes().isEmpty());
	}

	@Test
	public void myPostsOnlyAndCategoryBranches() throws Exception {
		new FunpictyUser(unique("u"), "secret1", null).signUp();
		ContentsCategory category = new ContentsCategory();
		category.save();
		PictureImage mine = new PictureImage();
		// The signed-up user is the current user and becomes the post's author.
		mine.setAuthor(ParseUser.getCurrentUser());
		mine.setCategory(category);
		mine.save();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContentsManager manager = ContentsManager.getInstance();

		Bundle b = new Bundle();
		b.putBoolean(FecthBackgroundService.LOAD_MYPOST_ONLY, true);
		// startService only queues the intent; runFetch takes it and runs the service.
		activity.startService(new Intent(activity, FecthBackgroundService.class).putExtras(b));
		// Only the MyPost load is expected in this mode.
		runFetch(activity, HandlerType.MyPost);
		assertEquals(1, manager.getMyPosts().size());
		assertEquals(mine.getObjectId(), manager.getMyPosts().get(0).getObjectId());

		// The cached category list holds the new category before the service is asked for it by
		// id.
		manager.setCategory(Arrays.asList(category));
		b = new Bundle();
		b.putString(FecthBackgroundService.LOAD_CATEGORY_ID, category.getObjectId());
		activity.startService(new Intent(activity, FecthBackgroundService.class).putExtras(b));
		runFetch(activity, HandlerType.Newest, HandlerType.Popular, HandlerType.Apps, HandlerType.Category,
				HandlerType.MyFavor, HandlerType.Messages);
		// The category is new, so only the one post matches on both lists.
		assertEquals(1, manager.getNewestImages().size());
		assertEquals(mine.getObjectId(), manager.getNewestImages().get(0).getObjectId());
		assertEquals(1, manager.getPopularImages().size());
	}
}
