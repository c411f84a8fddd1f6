/*
 * Base for the SPCMS models, holding the shared fields that subclasses fill through setters in
 * their JSON factories. Subclasses extend dumpObject, which backs toString, and use buildUrl to
 * form their request URLs.
 */
package jp.co.vellato.android.spcms.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.co.vellato.android.spcms.SpCmsConfig;

/**
 * SPCMS のオブジェクトに共通の項目 (ID、言語ごとの名前と説明、更新日時) を保持します。
 * 言語を指定しない名前・説明は既定の言語のものです。
 */
public class CmsBaseObject {

	private static final String DEFAULT_LANG = "";

	private int mId;
	/**
	 * HashMap keeps null values, so getName returns null both for a missing language and for a
	 * stored null.
	 */
	private final Map<String, String> mNames = new HashMap<String, String>();
	private final Map<String, String> mDetails = new HashMap<String, String>();
	private String mUpdateTime;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return getName(DEFAULT_LANG);
	}

	public String getName(String lang) {
		return mNames.get(lang);
	}

	public void setName(String name) {
		setName(name, DEFAULT_LANG);
	}

	public void setName(String name, String lang) {
		mNames.put(lang, name);
	}

	public String getDetail() {
		return getDetail(DEFAULT_LANG);
	}

	public String getDetail(String lang) {
		return mDetails.get(lang);
	}

	public void setDetail(String detail) {
		setDetail(detail, DEFAULT_LANG);
	}

	public void setDetail(String detail, String lang) {
		mDetails.put(lang, detail);
	}

	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String updateTime) {
		mUpdateTime = updateTime;
	}

	/**
	 * ログ出力用に項目を一行ずつ書き出します。サブクラスは自分の項目を追記します。
	 */
	protected StringBuilder dumpObject() {
		StringBuilder bf = new StringBuilder();
		bf.append(getClass().getSimpleName()).append("\n")
			.append("id:").append(mId).append("\n");
		// HashMap order is unspecified, so the name lines may come in any order; details are not
		// dumped.
		for (Map.Entry<String, String> e : mNames.entrySet()) {
			bf.append("name[").append(e.getKey()).append("]:").append(e.getValue()).append("\n");
		}
		bf.append("updated_at:").append(mUpdateTime).append("\n");
		return bf;
	}

	@Override
	public String toString() {
		return dumpObject().toString();
	}

	/**
	 * Recommend#fetchUrl と同じ形の URL を作ります。
	 * 例: path "/products.json" なら HOST + APP_PATH + "/v1/products.json?authkey=..."。
	 * @param query 認証パラメータの後に付ける問い合わせ文字列。不要なら null
	 */
	static String buildUrl(String path, String query) {
		StringBuilder bf = new StringBuilder();
		bf.append(SpCmsConfig.HOST);
		// TextUtils.isEmpty also covers null, so a null APP_PATH is skipped.
		if (!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
			bf.append(SpCmsConfig.APP_PATH);
		}
		bf.append("/v").append(SpCmsConfig.API_VERSION).append(path);
		// A non-empty debug key replaces the authkey parameter entirely.
		if (TextUtils.isEmpty(SpCmsConfig.Debug.debugAuthKey)) {
			bf.append("?authkey=").append(SpCmsConfig.AUTH_KEY);
		} else {
			bf.append("?debugkey=").append(SpCmsConfig.Debug.debugAuthKey);
		}
		if (!TextUtils.isEmpty(query)) {
			// The query is appended unencoded: path "/products.json" with "charged=1" gives
			// ".../v1/products.json?authkey=...&charged=1".
			bf.append("&").append(query);
		}
		return bf.toString();
	}
}
