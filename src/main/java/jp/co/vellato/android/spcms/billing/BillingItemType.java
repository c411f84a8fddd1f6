/*
 * Lists the billing item types, each with the type string used on the market side; ItemTypeInApp
 * maps to "inapp".
 */
package jp.co.vellato.android.spcms.billing;

/**
 * 課金アイテムの種別です。マーケットでの種別名を保持します。
 */
public enum BillingItemType {
	ItemTypeInApp("inapp"),
	;

	private final String mMarketType;

	private BillingItemType(String marketType) {
		mMarketType = marketType;
	}

	public String getMarketType() {
		return mMarketType;
	}
}
