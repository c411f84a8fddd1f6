/*
 * Drives the shop and start screens against the test server. The list loads on a background task
 * and is polled with waitUntil; it shows the ad product first and marks restored purchases. A pack
 * opens a detail dialog whose buy ends unpaid, and recording remove_ad removes the ads and toasts
 * delivery. The failure cases use a dead host, a socket that accepts and then drops the request,
 * and an HTTP server returning no products, so that the start screen falls back to the cache
 * database.
 */
package jp.co.vellato.android.spcms;

import static jp.co.vellato.android.spcms.SpcmsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.vellato.android.mangagenerator.ActivityShop;
import jp.co.vellato.android.mangagenerator.ActivityStart;
import jp.co.vellato.android.mangagenerator.R;
import jp.co.vellato.android.mangagenerator.SettingManager;
import jp.co.vellato.android.mangagenerator.model.CacheDatabase;
import jp.co.vellato.android.spcms.model.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private ActivityShop mShop;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		// Each test starts with the test server, its key and no purchases; tests that need another
		// host set it afterwards.
		SpcmsTestSupport.useServer();
	}

	private void openShop() throws Exception {
		mShop = Robolectric.buildActivity(ActivityShop.class).setup().get();
		mList = (ListView) mShop.findViewById(R.id.listView);
		// Rows arrive once the product fetch finishes, so the looper runs until the adapter has
		// some.
		waitUntil(() -> mList.getAdapter().getCount() > 0);
	}

	private View row(int position) {
		return mList.getAdapter().getView(position, null, mList);
	}

	@Test
	public void listShowsChargedProductsAdFirstWithRestoredPurchaseMarked() throws Exception {
		// Recorded before the shop opens, so the shop already sees the pack as bought when its
		// list comes up.
		MarketBillingService.recordPurchase("scene_pack_school");
		openShop();
		assertEquals(3, mList.getAdapter().getCount());
		assertEquals("Remove ads", ((Product) mList.getAdapter().getItem(0)).getName());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.textView_purchased).getVisibility());
		assertEquals(View.GONE, row(2).findViewById(R.id.textView_purchased).getVisibility());
	}

	@Test
	public void packOpensDetailDialogWhoseBuyEndsUnpaid() throws Exception {
		openShop();
		// Id 2 is the School days pack, whose items are Classroom and Rooftop.
		mList.performItemClick(row(1), 1, 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("School days", ((TextView) dialog.findViewById(R.id.textView_productName)).getText().toString());
		assertEquals("Scenes: Classroom, Rooftop", ((TextView) dialog.findViewById(R.id.textView_items)).getText().toString());
		dialog.findViewById(R.id.button_purchase).performClick();
		waitUntil(() -> !dialog.isShowing());
		// Buying ends with the wait closed and no transaction, since nothing recorded this pack,
		// and the row stays unmarked.
		assertTrue(new SpCms(mShop).createBillingService(mShop).getPurchasedTransaction().isEmpty());
		assertEquals(View.GONE, row(1).findViewById(R.id.textView_purchased).getVisibility());
	}

	@Test
	public void adProductStaysUnpaidUntilATestRecordsItThenAdsGo() throws Exception {
		openShop();
		ViewGroup ads = (ViewGroup) mShop.findViewById(R.id.adContainer);
		mList.performItemClick(row(0), 0, 1);
		// Runs the looper once, so the click's work is done before checking that nothing changed.
		waitUntil(() -> true);
		assertFalse(SettingManager.getInstance(mShop).hasPurchased("remove_ad"));
		assertEquals(1, ads.getChildCount());

		MarketBillingService.recordPurchase("remove_ad");
		// Recording the purchase is enough: without another click, the shop drops the ad view,
		// toasts the product name with the delivered text and marks the row.
		waitUntil(() -> SettingManager.getInstance(mShop).hasPurchased("remove_ad"));
		assertEquals(0, ads.getChildCount());
		assertEquals("Remove ads" + mShop.getString(R.string.delivered), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.textView_purchased).getVisibility());
	}

	@Test
	public void withoutServerAndCacheTheShopToastsAndCloses() throws Exception {
		SpcmsTestSupport.useDeadServer();
		ActivityShop shop = Robolectric.buildActivity(ActivityShop.class).setup().get();
		waitUntil(shop::isFinishing);
		assertEquals(shop.getString(R.string.failed_getting_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheWaitStillAppliesTheResultWhenItComes() throws Exception {
		ActivityShop shop;
		try (ServerSocket server = new ServerSocket(0)) {
			// Points the SDK at a socket that accepts but never answers, so the product fetch
			// stays open until the test drops it.
			SpCmsConfig.HOST = "http://127.0.0.1:" + server.getLocalPort();
			// Makes accept give up after 20 seconds instead of hanging the test.
			server.setSoTimeout(20000);
			shop = Robolectric.buildActivity(ActivityShop.class).setup().get();
			Socket request = server.accept(); // the product list is being fetched
			// The wait dialog is cancelled while the fetch is still pending.
			ShadowDialog.getLatestDialog().cancel();
			request.close(); // and fails
		}
		// Even with the wait cancelled, the failed fetch still toasts and closes the shop.
		waitUntil(shop::isFinishing);
		assertEquals(shop.getString(R.string.failed_getting_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startScreenShowsCachedProductsWhenTheServerHasNone() throws Exception {
		// The cache gets the three-product list first, so the start screen has something to fall
		// back on.
		CacheDatabase db = new CacheDatabase(RuntimeEnvironment.getApplication());
		db.replaceProductList(new SpCms(RuntimeEnvironment.getApplication()).getContentsManager().getAllProducts(true, null));
		db.close();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> { // answers every list with no products
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("[]".getBytes());
			exchange.close();
		});
		server.start();
		try {
			SpCmsConfig.HOST = "http://127.0.0.1:" + server.getAddress().getPort();
			ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
			Dialog wait = ShadowDialog.getLatestDialog();
			waitUntil(() -> !wait.isShowing());
			assertFalse(start.isFinishing());
			// The empty answer leaves the screen open, and its list shows the three cached
			// products.
			assertEquals(3, ((ListView) start.findViewById(R.id.listView)).getAdapter().getCount());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void startScreenShopPageListsTheSameProducts() throws Exception {
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		waitUntil(() -> {
			// The list view may not be found until the shop page is built, hence the null check.
			ListView list = (ListView) start.findViewById(R.id.listView);
			return list != null && list.getAdapter().getCount() > 0;
		});
		ListView list = (ListView) start.findViewById(R.id.listView);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Remove ads", ((Product) list.getAdapter().getItem(0)).getName());
	}
}
