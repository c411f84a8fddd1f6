/*
 * Checks that the gallery opens on the tab index kept in SettingManager and that choosing another
 * tab both switches the list and saves the new index.
 */
package jp.co.vellato.android.funpicty;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import jp.co.vellato.android.funpicty.model.PictureImage;
import jp.co.vellato.android.funpicty.service.ContentsManager;
import jp.co.vellato.android.mangagenerator.GalleryActivity;
import jp.co.vellato.android.mangagenerator.SettingManager;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	private static PictureImage picture(String caption) {
		PictureImage p = new PictureImage();
		p.setCaption(caption);
		return p;
	}

	private static String firstCaption(GalleryActivity gallery) {
		ListView list = (ListView) gallery.findViewById(R.id.gallery_list);
		// The adapter's first item shows which tab's list is on screen.
		return ((PictureImage) list.getAdapter().getItem(0)).getCaption();
	}

	@Test
	public void opensOnTheKeptTabAndKeepsTheChosenOne() throws Exception {
		// The shared ContentsManager lists are seeded before the activity is built, so each tab
		// has one recognisable picture.
		ContentsManager.getInstance().setNewestImages(Arrays.asList(picture("newest")));
		ContentsManager.getInstance().setPopularImages(Arrays.asList(picture("popular")));
		SettingManager settings = SettingManager.getInstance(RuntimeEnvironment.getApplication());
		// Index 1 is the popular tab, as the following asserts show.
		settings.setGalleyTabIndex(1);

		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		assertEquals(1, gallery.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("popular", firstCaption(gallery));

		// Choosing tab 0 must refill the list with the newest pictures and store 0 as the kept
		// index.
		gallery.getSupportActionBar().setSelectedNavigationItem(0);
		assertEquals("newest", firstCaption(gallery));
		assertEquals(0, settings.getGalleyTabIndex());
	}
}
