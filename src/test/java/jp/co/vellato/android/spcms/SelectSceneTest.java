/*
 * Buys the School days pack through the billing service, caches the product list, then taps that
 * pack's first scene on the scene screen. The first tap downloads the scene zip and stores its two
 * files and a row for item 21. A second tap with no server reuses the stored files. Leaving the
 * screen during a download must close the wait dialog while the download task still runs to its
 * end.
 */
package jp.co.vellato.android.spcms;

import static jp.co.vellato.android.spcms.SpcmsTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;

import java.io.File;

import jp.co.vellato.android.mangagenerator.ActivitySelectScene;
import jp.co.vellato.android.mangagenerator.R;
import jp.co.vellato.android.mangagenerator.SettingManager;
import jp.co.vellato.android.mangagenerator.model.CacheDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SelectSceneTest {

	/** Turns the scene screen to the first purchased pack's page and returns its scenes. */
	private static GridView firstPaidPack(ActivitySelectScene activity) throws Exception {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// There are three pages, with the purchased pack at index 2.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		GridView[] grid = new GridView[1];
		// Pages are built as the pager lays them out, so the looper runs until a page named School
		// days shows up.
		waitUntil(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				TextView name = (TextView) pager.getChildAt(i).findViewById(R.id.textView_productName);
				if (name != null && "School days".equals(name.getText().toString())) {
					grid[0] = (GridView) pager.getChildAt(i).findViewById(R.id.gridView);
				}
			}
			return grid[0] != null;
		});
		assertEquals(2, grid[0].getAdapter().getCount());
		return grid[0];
	}

	/** Opens the scene screen on the first purchased pack's page and taps its first scene. */
	private ActivitySelectScene tapFirstPaidScene() throws Exception {
		ActivitySelectScene activity = Robolectric.buildActivity(ActivitySelectScene.class).setup().get();
		// Position 0 with id 21, the item id that is later looked up in the cache database.
		firstPaidPack(activity).performItemClick(null, 0, 21);
		// The screen finishes once the chosen scene's files are in place.
		waitUntil(activity::isFinishing);
		return activity;
	}

	private static Context buySchoolPack() throws Exception {
		SpcmsTestSupport.useServer();
		Context context = RuntimeEnvironment.getApplication();
		MarketBillingService.recordPurchase("scene_pack_school");
		BillingServiceManager billing = new SpCms(context).createBillingService(context);
		billing.restoreTransactions();
		// Restoring is asynchronous, hence the wait on the transaction map.
		waitUntil(() -> billing.getPurchasedTransaction().containsKey("scene_pack_school"));
		CacheDatabase db = new CacheDatabase(context);
		// The scene screen reads packs from this cache, so it is filled with the server's
		// three-product list first.
		db.replaceProductList(new SpCms(context).getContentsManager().getAllProducts(true, null));
		db.close();
		return context;
	}

	@Test
	public void purchasedSceneIsDownloadedOnceThenTakenFromStore() throws Exception {
		Context context = buySchoolPack();
		tapFirstPaidScene();
		SettingManager settings = SettingManager.getInstance(context);
		String[] paths = settings.getPaidSceneFilePath();
		assertTrue(paths[0].endsWith(".jpg") && new File(paths[0]).isFile());
		assertTrue(paths[1].endsWith(".png") && new File(paths[1]).isFile());
		assertTrue(new CacheDatabase(context).findSceneDataById(21).hasSceneData());

		SpcmsTestSupport.useDeadServer();
		// With the paths cleared and no server reachable, equal paths after the second tap can
		// only come from the stored scene.
		settings.setPaidSceneFilePath(null, null);
		tapFirstPaidScene();
		assertArrayEquals(paths, settings.getPaidSceneFilePath());
	}

	@Test
	public void leavingWhileASceneDownloadsClosesItsWait() throws Exception {
		buySchoolPack();
		ActivityController<ActivitySelectScene> c = Robolectric.buildActivity(ActivitySelectScene.class).setup();
		firstPaidPack(c.get()).performItemClick(null, 0, 21);
		// Read before the screen is destroyed, so the test can still wait for the task afterwards.
		AsyncTask<?, ?, ?> download = ReflectionHelpers.getField(c.get(), "mGetTask");
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		c.pause().stop().destroy();
		assertFalse(wait.isShowing());
		waitUntil(() -> download.getStatus() == AsyncTask.Status.FINISHED);
	}
}
