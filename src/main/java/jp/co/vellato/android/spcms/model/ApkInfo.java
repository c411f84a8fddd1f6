/*
 * Holds the latest APK's version code, name and URL, filled only by createApkInfo since there are
 * no setters. fetchUrl builds the request URL through CmsBaseObject.buildUrl with no extra query.
 */
package jp.co.vellato.android.spcms.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SPCMS に登録されたアプリの最新版 (APK) の情報です。
 */
public class ApkInfo {

	private int mVersionCode;
	private String mVersionName;
	private String mUrl;

	public int getVersionCode() {
		return mVersionCode;
	}

	public String getVersionName() {
		return mVersionName;
	}

	/** APK の入手先 */
	public String getUrl() {
		return mUrl;
	}

	/** APK 情報の URL。例: .../v1/apk.json?authkey=... */
	public static String fetchUrl(String format) {
		return CmsBaseObject.buildUrl("/apk." + format, null);
	}

	/**
	 * version_code、version_name、url が無いと JSONException になります。
	 */
	public static ApkInfo createApkInfo(JSONObject obj) throws JSONException {
		// A missing key throws before the return, so a half-filled instance never reaches the
		// caller.
		ApkInfo apk = new ApkInfo();
		apk.mVersionCode = obj.getInt("version_code");
		apk.mVersionName = obj.getString("version_name");
		apk.mUrl = obj.getString("url");
		return apk;
	}
}
