/*
 * Stand-in for Google Play's in-app billing service (the market side of in-app billing), which exists only on a
 * device with the store app. It answers as a store where nothing has been paid: billing is supported, every purchase
 * request ends canceled by the user, and a restore returns only the purchases that a test's own call of
 * recordPurchase put in it. The app's billing classes (jp.co.vellato.android.spcms.billing) talk to it.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public final class MarketBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	public static final int PURCHASE_STATE_PURCHASED = 0;
	public static final int PURCHASE_STATE_CANCELED = 1;

	/** Receives the store's purchase state notifications, as the app's billing receiver does on a device. */
	public interface PurchaseListener {
		void onPurchaseStateChanged(Order order);
	}

	public static final class Order {
		public final String orderId;
		public final String productId;
		public final int purchaseState;
		public final long purchaseTime;
		public final String developerPayload;

		Order(String orderId, String productId, int purchaseState, String developerPayload) {
			this.orderId = orderId;
			this.productId = productId;
			this.purchaseState = purchaseState;
			this.purchaseTime = System.currentTimeMillis();
			this.developerPayload = developerPayload;
		}
	}

	private static final List<Order> sPurchases = new ArrayList<Order>();
	private static PurchaseListener sListener;
	private static int sOrderCount;

	private MarketBillingService() {
	}

	public static synchronized void setPurchaseListener(PurchaseListener listener) {
		sListener = listener;
	}

	public static int checkBillingSupported(String itemType) {
		return RESULT_OK;
	}

	/** The checkout is closed by the user: the request answers canceled and a canceled order is notified. */
	public static int requestPurchase(String productId, String developerPayload) {
		notifyListener(new Order(nextOrderId(), productId, PURCHASE_STATE_CANCELED, developerPayload));
		return RESULT_USER_CANCELED;
	}

	public static synchronized List<Order> restoreTransactions() {
		return new ArrayList<Order>(sPurchases);
	}

	/** For tests only: records a paid order for productId and notifies it, as the store does after a checkout. */
	public static void recordPurchase(String productId) {
		Order order = new Order(nextOrderId(), productId, PURCHASE_STATE_PURCHASED, null);
		synchronized (MarketBillingService.class) {
			sPurchases.add(order);
		}
		notifyListener(order);
	}

	/** For tests only: forgets the recorded purchases and the listener of an earlier test's app. */
	public static synchronized void reset() {
		sPurchases.clear();
		sListener = null;
	}

	private static synchronized String nextOrderId() {
		return "order." + (++sOrderCount);
	}

	private static void notifyListener(Order order) {
		PurchaseListener listener;
		synchronized (MarketBillingService.class) {
			listener = sListener;
		}
		if (listener != null) {
			listener.onPurchaseStateChanged(order);
		}
	}
}
