/*
 * Maps the market's integer codes to enums by position, falling back to CANCELED or RESULT_ERROR
 * for numbers out of range.
 */
package jp.co.vellato.android.spcms.billing;

/**
 * マーケットが返す購入状態と応答コードです。並び順がマーケットの数値です。
 */
public final class Consts {

	private Consts() {
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		;

		/** 知らない数値は購入されていないもの (CANCELED) とみなします。 */
		public static PurchaseState valueOf(int index) {
			// Example: 1 gives CANCELED, and 2 or -1 also give CANCELED.
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_ERROR,
		;

		/** 知らない数値は RESULT_ERROR です。 */
		public static ResponseCode valueOf(int index) {
			// Example: 2 gives RESULT_ERROR, and so does 3.
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
