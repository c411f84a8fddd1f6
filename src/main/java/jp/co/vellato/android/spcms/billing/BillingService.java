/*
 * Turns each call into a BillingRequest runnable that a main-looper Handler executes, so the
 * boolean a public request method returns only tells whether the post was queued, not what the
 * market answered. Each request calls MarketBillingService, converts orders with toTransaction,
 * writes history through a short-lived TransactionDatabase and flags through SpcmsSdkSetting, then
 * hands the result to the observer through its runOnUiThread. The observer is static and looked up
 * at delivery time, so with none registered results are still stored but reported to nobody.
 * Purchase notices from the market take the same Handler path.
 */
package jp.co.vellato.android.spcms.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import java.util.List;

import jp.co.vellato.android.spcms.SpcmsSdkSetting;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.billing.transaction.TransactionDatabase;

/**
 * マーケットの課金サービスへ要求を送り、結果を購入履歴DBと SDK 設定に記録して、
 * 登録中の BillingObserver へ届けます。
 * 要求はメインスレッドのキューに積まれ、呼び出し元へ戻った後に順に処理されます。
 * マーケットからの購入状態の通知は、最後に作られた BillingService が受け取ります。
 */
public class BillingService implements MarketBillingService.PurchaseListener {

	/**
	 * Shared by all instances and read when a result is delivered, so an observer registered after
	 * a request was queued still receives it.
	 */
	private static BillingObserver sObserver;

	private final Context mContext;
	/**
	 * Bound to the main looper, so market calls and database writes in every run() execute on the
	 * main thread whatever thread the caller used.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public BillingService(Context context) {
		mContext = context;
		MarketBillingService.setPurchaseListener(this);
	}

	/** null を渡すと登録を解除します。 */
	public static synchronized void registerObserver(BillingObserver observer) {
		sObserver = observer;
	}

	/**
	 * Synchronized like registerObserver, so a change made on another thread is seen here.
	 */
	private static synchronized BillingObserver getObserver() {
		return sObserver;
	}

	/**
	 * マーケットへの要求です。runRequest でキューに積まれ、run で実行されます。
	 */
	abstract class BillingRequest implements Runnable {
		boolean runRequest() {
			// Handler.post returns false when the looper is quitting; the request is then dropped
			// and never runs.
			return mHandler.post(this);
		}
	}

	class CheckBillingSupported extends BillingRequest {
		private final BillingItemType mItemType;

		CheckBillingSupported(BillingItemType type) {
			mItemType = type;
		}

		@Override
		public void run() {
			// Any code other than RESULT_OK counts as unsupported.
			final boolean supported = MarketBillingService.checkBillingSupported(mItemType.getMarketType())
					== MarketBillingService.RESULT_OK;
			// An unsupported result leaves the setting untouched, so an earlier completion is not
			// cleared.
			if (supported) {
				new SpcmsSdkSetting(mContext).setSupportedCheckComplete(mItemType);
			}
			final BillingObserver observer = getObserver();
			if (observer != null) {
				observer.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						observer.onBillingSupported(supported, mItemType);
					}
				});
			}
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final BillingItemType mItemType;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, BillingItemType type, String developerPayload) {
			mProductId = productId;
			mItemType = type;
			mDeveloperPayload = developerPayload;
		}

		@Override
		public void run() {
			// Unknown market values become RESULT_ERROR through ResponseCode.valueOf.
			final Consts.ResponseCode code = Consts.ResponseCode.valueOf(
					MarketBillingService.requestPurchase(mProductId, mDeveloperPayload));
			final BillingObserver observer = getObserver();
			if (observer != null) {
				observer.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Passes the request itself so the observer can read the product id, type
						// and payload that produced this code.
						observer.onRequestPurchaseResponse(RequestPurchase.this, code);
					}
				});
			}
		}
	}

	/**
	 * マーケットが持つ購入済みの注文を購入履歴DBへ保存し、リストア完了を設定に記録します。
	 */
	public class RestoreTransactions extends BillingRequest {
		@Override
		public void run() {
			List<MarketBillingService.Order> orders = MarketBillingService.restoreTransactions();
			// Counts only orders actually saved: with three orders of which one is CANCELED,
			// stored is 2.
			int count = 0;
			TransactionDatabase db = new TransactionDatabase(mContext);
			try {
				for (MarketBillingService.Order order : orders) {
					if (db.storeTransaction(toTransaction(order))) {
						count++;
					}
				}
			} finally {
				// If a store throws, the database is still closed, but setRestoreCompleted is
				// skipped because the exception propagates.
				db.close();
			}
			new SpcmsSdkSetting(mContext).setRestoreCompleted();

			final int stored = count;
			final BillingObserver observer = getObserver();
			if (observer != null) {
				observer.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Always reported as RESULT_OK, since restoreTransactions gives a list,
						// not a code.
						observer.onRestoreTransactionsResponse(RestoreTransactions.this, Consts.ResponseCode.RESULT_OK);
						observer.onRestoreTransactionHistory(stored);
					}
				});
			}
		}
	}

	public boolean checkBillingSupported(BillingItemType type) {
		return new CheckBillingSupported(type).runRequest();
	}

	public boolean requestPurchase(String productId, BillingItemType type, String developerPayload) {
		return new RequestPurchase(productId, type, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/**
	 * マーケットからの購入状態の通知。購入済みなら購入履歴DBへ保存してから Observer へ届けます。
	 */
	@Override
	public void onPurchaseStateChanged(final MarketBillingService.Order order) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final PaymentTransaction pt = toTransaction(order);
				TransactionDatabase db = new TransactionDatabase(mContext);
				try {
					// The result is ignored: a CANCELED order deletes its row and the observer is
					// still notified with that state.
					db.storeTransaction(pt);
				} finally {
					db.close();
				}
				final BillingObserver observer = getObserver();
				if (observer != null) {
					observer.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The quantity is fixed at 1.
							observer.onPurchaseStateChange(pt.getPurchaseState(), pt.getProductId(), 1,
									pt.getPurchaseTime(), pt.getDeveloperPayload());
						}
					});
				}
			}
		});
	}

	/**
	 * Unknown purchaseState numbers become CANCELED, so storing such an order deletes its row.
	 */
	private static PaymentTransaction toTransaction(MarketBillingService.Order order) {
		return new PaymentTransaction(order.orderId, order.productId,
				Consts.PurchaseState.valueOf(order.purchaseState), order.purchaseTime, order.developerPayload);
	}
}
