/*
 * Tests the unread-message count against a live Parse server. The first test saves a published
 * message, runs a full fetch from the title screen, opens the message list through the menu and
 * checks that showing the list clears the count and that tapping an item opens its link. The
 * second sets the cached message list directly and checks the count for no list, for none read and
 * for some read.
 */
package jp.co.vellato.android.funpicty;

import static jp.co.vellato.android.funpicty.FunpictyTests.runFetch;
import static jp.co.vellato.android.funpicty.FunpictyTests.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.vellato.android.funpicty.service.ContentsManager;
import jp.co.vellato.android.funpicty.service.ServiceHandler.HandlerType;
import jp.co.vellato.android.gallery.model.MessageDetail;
import jp.co.vellato.android.mangagenerator.ActivityTitle;
import jp.co.vellato.android.mangagenerator.GalleryActivity;

@RunWith(RobolectricTestRunner.class)
public class PushMessageActivityTest {

	/**
	 * Saves synchronously, so the message is on the server before any fetch runs.
	 */
	private static MessageDetail saveMessage(String title) throws Exception {
		MessageDetail m = ParseObject.create(MessageDetail.class);
		m.put("title_en", title);
		m.put("msg_en", "text of " + title);
		m.put("link", "http://127.0.0.1/notice/" + title);
		m.put("publish", true);
		m.save();
		return m;
	}

	@Test
	public void titleBadgeCountsNewMessagesUntilTheListShowsThem() throws Exception {
		String title = unique("notice");
		saveMessage(title);
		ActivityTitle activity = Robolectric.buildActivity(ActivityTitle.class).setup().get();
		// Waits for all six loads the title screen starts, Messages among them.
		runFetch(activity, HandlerType.Messages, HandlerType.Newest, HandlerType.Popular, HandlerType.Apps,
				HandlerType.Category, HandlerType.MyFavor);
		assertTrue(activity.getUnReadNotificationCount() > 0);

		// Menu item 0 opens the message list in mode 1.
		shadowOf(activity).clickMenuItem(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("mode", 0));
		PushMessageActivity push = Robolectric.buildActivity(PushMessageActivity.class, intent).setup().get();
		ListView list = (ListView) push.findViewById(R.id.message_list);
		ListAdapter adapter = list.getAdapter();
		// The server keeps messages from earlier runs, so the new one is searched for by its
		// unique title rather than assumed to be at index 0.
		int position = 0;
		while (!title.equals(((MessageDetail) adapter.getItem(position)).getTitle())) {
			position++;
		}
		// Opening the list marks its messages as read.
		assertEquals(0, activity.getUnReadNotificationCount());

		// Tapping the found row must open the message's link with ACTION_VIEW.
		list.performItemClick(null, position, position);
		Intent browse = shadowOf(push).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://127.0.0.1/notice/" + title, browse.getDataString());
	}

	@Test
	public void unreadCountsMessagesNewerThanTheLastListed() throws Exception {
		MessageDetail older = saveMessage(unique("a"));
		// The pause gives the two messages different creation times, so one is strictly newer.
		Thread.sleep(5);
		MessageDetail newer = saveMessage(unique("b"));
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		// With no cached list the count is -1, distinct from 0 read.
		ContentsManager.getInstance().setMessageDetails(null);
		assertEquals(-1, activity.getUnReadNotificationCount());

		// Nothing has been read yet, so both messages count as unread.
		ContentsManager.getInstance().setMessageDetails(Arrays.asList(newer, older));
		assertEquals(2, activity.getUnReadNotificationCount());
		// Marking the older one read leaves only the message newer than it: 1.
		activity.setMessagesRead(Arrays.asList(older));
		assertEquals(1, activity.getUnReadNotificationCount());
	}
}
