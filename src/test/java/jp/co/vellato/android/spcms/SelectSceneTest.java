package jp.co.vellato.android.spcms;

import static jp.co.vellato.android.spcms.SpcmsTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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

@RunWith(RobolectricTestRunner.class)
public class SelectSceneTest {

	/** Opens the scene screen on the first purchased pack's page and taps its first scene. */
	private ActivitySelectScene tapFirstPaidScene() throws Exception {
		ActivitySelectScene activity = Robolectric.buildActivity(ActivitySelectScene.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		GridView[] grid = new GridView[1];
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
		grid[0].performItemClick(null, 0, 21);
		waitUntil(activity::isFinishing);
		return activity;
	}

	@Test
	public void purchasedSceneIsDownloadedOnceThenTakenFromStore() throws Exception {
		SpcmsTestSupport.useServer();
		Context context = RuntimeEnvironment.getApplication();
		MarketBillingService.recordPurchase("scene_pack_school");
		BillingServiceManager billing = new SpCms(context).createBillingService(context);
		billing.restoreTransactions();
		waitUntil(() -> billing.getPurchasedTransaction().containsKey("scene_pack_school"));
		CacheDatabase db = new CacheDatabase(context);
		db.replaceProductList(new SpCms(context).getContentsManager().getAllProducts(true, null));
		db.close();

		tapFirstPaidScene();
		SettingManager settings = SettingManager.getInstance(context);
		String[] paths = settings.getPaidSceneFilePath();
		assertTrue(paths[0].endsWith(".jpg") && new File(paths[0]).isFile());
		assertTrue(paths[1].endsWith(".png") && new File(paths[1]).isFile());
		assertTrue(new CacheDatabase(context).findSceneDataById(21).hasSceneData());

		SpcmsTestSupport.useDeadServer();
		settings.setPaidSceneFilePath(null, null);
		tapFirstPaidScene();
		assertArrayEquals(paths, settings.getPaidSceneFilePath());
	}
}
