/*
 * Wraps one BillingService for the given context. The check, restore and purchase calls pass
 * straight through, and the purchased list is read from the local TransactionDatabase. Observers
 * are set through a static BillingService method, so registering is not tied to this manager
 * instance.
 */
package jp.co.vellato.android.spcms;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.spcms.billing.BillingItemType;
import jp.co.vellato.android.spcms.billing.BillingObserver;
import jp.co.vellato.android.spcms.billing.BillingService;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.billing.transaction.TransactionDatabase;

/**
 * アプリ内課金の窓口です。
 * 要求はマーケットへ非同期に送られ、結果は登録中の BillingObserver に UI スレッドで届きます。
 * 各メソッドの戻り値は要求を送れたかどうかで、購入の成否ではありません。
 */
public class BillingServiceManager {

	private final Context mContext;
	private final BillingService mService;

	public BillingServiceManager(Context context) {
		mContext = context;
		mService = new BillingService(context);
	}

	public boolean checkBillingSupported(BillingItemType type) {
		return mService.checkBillingSupported(type);
	}

	public boolean restoreTransactions() {
		return mService.restoreTransactions();
	}

	public boolean requestPurchase(String productId, BillingItemType type, String developerPayload) {
		return mService.requestPurchase(productId, type, developerPayload);
	}

	/**
	 * 購入済みの取引を、商品のサービスIDをキーにして返します。購入が無ければ空の Map です。
	 */
	public Map<String, PaymentTransaction> getPurchasedTransaction() {
		// A new database is opened on each call and closed in finally, even when reading throws.
		TransactionDatabase db = new TransactionDatabase(mContext);
		try {
			List<PaymentTransaction> list = db.getAllTransactions();
			Map<String, PaymentTransaction> result = new HashMap<String, PaymentTransaction>(list.size());
			for (PaymentTransaction pt : list) {
				// If two transactions share a product id, the one later in the list wins.
				result.put(pt.getProductId(), pt);
			}
			return result;
		} finally {
			db.close();
		}
	}

	/**
	 * 結果を受け取る Observer を登録します。登録できるのは一つで、前の登録は置き換えられます。
	 */
	public void registBillingObserver(BillingObserver observer) {
		BillingService.registerObserver(observer);
	}

	public void unregistBillingObserver() {
		// Registering null is how the current observer is cleared.
		BillingService.registerObserver(null);
	}
}
