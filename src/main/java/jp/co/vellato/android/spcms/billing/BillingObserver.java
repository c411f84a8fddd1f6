/*
 * Base class for billing results: subclasses implement the five callbacks. runOnUiThread, which
 * only this package can call, posts work to the activity given in the constructor, and that is how
 * the callbacks reach its UI thread.
 */
package jp.co.vellato.android.spcms.billing;

import android.app.Activity;

/**
 * 課金サービスからの結果を受け取ります。各メソッドは Activity の UI スレッドで呼ばれます。
 * BillingServiceManager#registBillingObserver で登録している間だけ呼ばれます。
 */
public abstract class BillingObserver {

	/**
	 * Held for as long as the observer lives, including any time it stays registered.
	 */
	private final Activity mActivity;

	public BillingObserver(Activity activity) {
		mActivity = activity;
	}

	/** マーケットがこの種別の課金に対応しているかどうか */
	public abstract void onBillingSupported(boolean supported, BillingItemType type);

	/** 購入状態の変化。quantity は常に 1 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/** 購入要求へのマーケットの応答 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	/** 購入履歴のリストア要求へのマーケットの応答 */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/** リストアで保存した購入済み取引の数 (無ければ 0) */
	public abstract void onRestoreTransactionHistory(int size);

	/**
	 * Activity.runOnUiThread runs the action at once when called on the UI thread, and otherwise
	 * posts it to that thread's queue.
	 */
	final void runOnUiThread(Runnable action) {
		mActivity.runOnUiThread(action);
	}
}
