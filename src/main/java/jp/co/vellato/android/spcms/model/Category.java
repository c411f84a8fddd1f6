/*
 * Fills the common CmsBaseObject fields from a category JSON object and builds the category list
 * URL.
 */
package jp.co.vellato.android.spcms.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品のカテゴリです。
 */
public class Category extends CmsBaseObject {

	/**
	 * JSON の値を設定します。id、category_name、updated_at が無いと JSONException になります。
	 */
	public void setCategory(JSONObject obj) throws JSONException {
		setId(obj.getInt("id"));
		setName(obj.getString("category_name"));
		// When category_name_ja is absent, null is stored for "ja", so getName("ja") returns null.
		setName(obj.optString("category_name_ja", null), "ja");
		setUpdateTime(obj.getString("updated_at"));
	}

	/** カテゴリ一覧の URL。例: .../v1/categories.json?authkey=... */
	public static String categoryUrl(String format) {
		return buildUrl("/categories." + format, null);
	}
}
