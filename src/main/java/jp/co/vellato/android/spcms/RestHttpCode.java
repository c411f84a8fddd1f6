package jp.co.vellato.android.spcms;

/**
 * SPCMS の REST API が返す HTTP ステータスコードです。
 */
public enum RestHttpCode {
	HttpOk(200),
	;

	private final int mCode;

	private RestHttpCode(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
