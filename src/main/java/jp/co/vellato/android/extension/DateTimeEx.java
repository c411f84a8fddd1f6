package jp.co.vellato.android.extension;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日時のユーティリティ。
 */
public class DateTimeEx {

	/**
	 * 現在日時をformat (SimpleDateFormatの書式, 例 "yyyyMMddHHmmss") で文字列にする。
	 * Locale.US keeps the digits ASCII, since the result goes into file names.
	 */
	public static String getPresentDateTime(String format) {
		return new SimpleDateFormat(format, Locale.US).format(new Date());
	}
}
