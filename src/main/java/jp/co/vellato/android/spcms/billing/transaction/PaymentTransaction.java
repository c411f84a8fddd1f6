/*
 * Immutable record of one market order, with final fields and getters only. BillingService builds
 * it from market orders, and TransactionDatabase builds it from stored rows, always with the
 * PURCHASED state.
 */
package jp.co.vellato.android.spcms.billing.transaction;

import jp.co.vellato.android.spcms.billing.Consts;

/**
 * マーケットでの一つの注文です。productId は商品のサービスIDです。
 */
public class PaymentTransaction {

	/**
	 * Primary key in TransactionDatabase: storeTransaction replaces or deletes rows by this id.
	 */
	private final String mOrderId;
	private final String mProductId;
	private final Consts.PurchaseState mPurchaseState;
	private final long mPurchaseTime;
	private final String mDeveloperPayload;

	public PaymentTransaction(String orderId, String productId, Consts.PurchaseState purchaseState,
			long purchaseTime, String developerPayload) {
		mOrderId = orderId;
		mProductId = productId;
		mPurchaseState = purchaseState;
		mPurchaseTime = purchaseTime;
		mDeveloperPayload = developerPayload;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getProductId() {
		return mProductId;
	}

	public Consts.PurchaseState getPurchaseState() {
		return mPurchaseState;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
