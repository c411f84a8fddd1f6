/*
 * Product model parsed by createProduct, which also builds each nested Item through
 * Item.createItem and fills a six-slot extra-info list. Static builders form URLs for one product,
 * the product list and a thumbnail, all through buildUrl. The category only tells Advertisement
 * apart from NormalItem.
 */
package jp.co.vellato.android.spcms.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 販売する商品です。マーケットでの商品IDはサービスIDとして保持します。
 */
public class Product extends CmsBaseObject {

	/**
	 * 商品の種別。categoryCode() は SPCMS の category_id とキャッシュに保存する値です。
	 */
	public enum Category {
		NormalItem(0),
		Advertisement(1),
		;

		private final int mCode;

		private Category(int code) {
			mCode = code;
		}

		public int categoryCode() {
			return mCode;
		}
	}

	/** 追加情報の数。3 項目それぞれに既定の言語と "ja" の値を、この順に並べます。 */
	private static final int EXTRA_INFO_COUNT = 6;

	private String mServiceId;
	private boolean mChargedProduct;
	/**
	 * Stays NormalItem unless createProduct reads the Advertisement code.
	 */
	private Category mCategory = Category.NormalItem;
	/**
	 * The capacity only: the list starts empty and createProduct adds exactly six entries;
	 * setExtrainfos swaps in any list without a size check.
	 */
	private List<String> mExtrainfos = new ArrayList<String>(EXTRA_INFO_COUNT);
	private List<Item> mItems = new ArrayList<Item>();

	public String getServiceId() {
		return mServiceId;
	}

	public void setServiceId(String serviceId) {
		mServiceId = serviceId;
	}

	public boolean isChargedProduct() {
		return mChargedProduct;
	}

	public void setChargedProduct(boolean charged) {
		mChargedProduct = charged;
	}

	public Category getCategory() {
		return mCategory;
	}

	public void setCategoryId(Category category) {
		mCategory = category;
	}

	/**
	 * 追加情報: 0 作者, 1 作者(ja), 2 リンク文字列, 3 リンク文字列(ja), 4 リンクURL, 5 リンクURL(ja)。
	 */
	public List<String> getExtrainfos() {
		return mExtrainfos;
	}

	public void setExtrainfos(List<String> extrainfos) {
		mExtrainfos = extrainfos;
	}

	public List<Item> getItems() {
		return mItems;
	}

	public void setItems(List<Item> items) {
		mItems = items;
	}

	/**
	 * False both for a null list set through setItems and for an empty one.
	 */
	public boolean hasItems() {
		return mItems != null && mItems.size() > 0;
	}

	/**
	 * 一つの商品の URL。例: .../v1/products/2.json?authkey=...
	 * @param query 後ろに付ける問い合わせ文字列。不要なら null
	 */
	public static String fetchProductUrl(String format, int productId, String query) {
		return buildUrl("/products/" + productId + "." + format, query);
	}

	/** 全商品の URL。 */
	public static String fetchAllProducts(String format) {
		return fetchAllProducts(format, false);
	}

	/**
	 * 商品一覧の URL。charged が true なら有料の商品だけを問い合わせます。
	 */
	public static String fetchAllProducts(String format, boolean charged) {
		// Example: charged true gives ".../v1/products.json?authkey=...&charged=1".
		return buildUrl("/products." + format, charged ? "charged=1" : null);
	}

	/**
	 * 商品のサムネイルの URL。size は長辺のピクセル数、square が true なら中央を正方形に切り出します。
	 */
	public static String fetchProductThumbnailUrl(String format, int productId, int size, boolean square) {
		// Example: product 2, size 120, square true gives
		// ".../v1/products/2/thumbnail.<format>?authkey=...&size=120&square=1".
		return buildUrl("/products/" + productId + "/thumbnail." + format,
				"size=" + size + "&square=" + (square ? 1 : 0));
	}

	/**
	 * id、product_name、updated_at が無いと JSONException になります。
	 * category_id が広告のコード以外なら NormalItem、extra_infos が足りない分は null です。
	 */
	public static Product createProduct(JSONObject obj) throws JSONException {
		Product p = new Product();
		p.setId(obj.getInt("id"));
		p.setName(obj.getString("product_name"));
		p.setName(obj.optString("product_name_ja", null), "ja");
		p.setDetail(obj.optString("detail", null));
		p.setDetail(obj.optString("detail_ja", null), "ja");
		p.setServiceId(obj.optString("service_id", null));
		// A missing charged flag means free.
		p.setChargedProduct(obj.optBoolean("charged", false));
		p.setUpdateTime(obj.getString("updated_at"));
		// A missing category_id counts as code 0, NormalItem.
		if (obj.optInt("category_id", Category.NormalItem.categoryCode()) == Category.Advertisement.categoryCode()) {
			p.setCategoryId(Category.Advertisement);
		}

		JSONArray extras = obj.optJSONArray("extra_infos");
		// Example: extras ["a", "b"] give [a, b, null, null, null, null]; entries after index 5
		// are ignored.
		for (int i = 0; i < EXTRA_INFO_COUNT; i++) {
			p.mExtrainfos.add(extras != null && i < extras.length() ? extras.getString(i) : null);
		}

		JSONArray items = obj.optJSONArray("items");
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				// A bad item throws out of createProduct, so no partial product is returned.
				p.mItems.add(Item.createItem(items.getJSONObject(i)));
			}
		}
		return p;
	}

	@Override
	protected StringBuilder dumpObject() {
		return super.dumpObject()
			.append("service_id:").append(mServiceId).append("\n")
			.append("charged:").append(mChargedProduct).append("\n")
			.append("category:").append(mCategory).append("\n")
			.append("items:").append(mItems == null ? 0 : mItems.size()).append("\n");
	}
}
