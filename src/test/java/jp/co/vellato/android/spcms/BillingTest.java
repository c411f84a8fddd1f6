/*
 * Runs the billing flow against MarketBillingService with one purchase recorded. A support check,
 * a restore and a purchase request must reach the registered observer only when the main looper
 * runs, and in a fixed order. The restored pack must end up marked as purchased while the
 * requested one ends cancelled. After the observer is unregistered, a newly recorded purchase
 * still lands in the transaction list but reaches no observer.
 */
package jp.co.vellato.android.spcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.vellato.android.spcms.billing.BillingItemType;
import jp.co.vellato.android.spcms.billing.BillingObserver;
import jp.co.vellato.android.spcms.billing.BillingService;
import jp.co.vellato.android.spcms.billing.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@Test
	public void checkAndRestoreAreRememberedAndOnlyTheRegisteredObserverHears() {
		// Clears purchases recorded by earlier tests, so only the one recorded next exists.
		MarketBillingService.reset();
		MarketBillingService.recordPurchase("scene_pack_school");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SpCms spcms = new SpCms(activity);
		BillingServiceManager billing = spcms.createBillingService(activity);
		SpcmsSdkSetting setting = spcms.getSetting(activity);
		final List<String> heard = new ArrayList<String>();
		billing.registBillingObserver(new BillingObserver(activity) {
			public void onBillingSupported(boolean supported, BillingItemType type) {
				heard.add("supported " + supported);
			}
			public void onPurchaseStateChange(Consts.PurchaseState state, String itemId, int quantity, long time, String payload) {
				heard.add(state + " " + itemId);
			}
			public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode code) {
				heard.add("purchase " + code);
			}
			public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode code) {
				heard.add("restore " + code);
			}
			public void onRestoreTransactionHistory(int size) {
				heard.add("history " + size);
			}
		});

		billing.checkBillingSupported(BillingItemType.ItemTypeInApp);
		billing.restoreTransactions();
		billing.requestPurchase("scene_pack_fantasy", BillingItemType.ItemTypeInApp, null);
		// The three calls only queue their work; nothing is delivered until the looper runs.
		assertTrue(heard.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// The restore reports one history entry for the one recorded purchase. The purchase
		// request, with nothing recording scene_pack_fantasy, ends as RESULT_USER_CANCELED
		// followed by a CANCELED state change.
		assertEquals(Arrays.asList("supported true", "restore RESULT_OK", "history 1",
				"purchase RESULT_USER_CANCELED", "CANCELED scene_pack_fantasy"), heard);
		assertTrue(setting.isSupportedCheckComplete(BillingItemType.ItemTypeInApp) && setting.isRestoreCompleted());
		assertTrue(spcms.getContentsManager().isPurcahseproduct("scene_pack_school"));
		assertFalse(spcms.getContentsManager().isPurcahseproduct("scene_pack_fantasy"));

		billing.unregistBillingObserver();
		heard.clear();
		MarketBillingService.recordPurchase("scene_pack_fantasy");
		// The looper runs after unregistering, so anything still wired to the old observer would
		// show up in heard.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
		// Both packs now count, so the purchase recorded after unregistering still reaches the
		// service's list.
		assertEquals(2, billing.getPurchasedTransaction().size());
	}
}
