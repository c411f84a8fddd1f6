/*
 * Item model for a product, parsed from JSON by createItem, with URL builders for a product's item
 * list and for one item's binary. dumpObject adds the product id and type to the base lines.
 */
package jp.co.vellato.android.spcms.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品に含まれるアイテム (ダウンロードできるコンテンツ) です。
 */
public class Item extends CmsBaseObject {

	/** アイテムのバイナリの種類。名前が URL の拡張子になります。 */
	public enum ItemType {
		/**
		 * The only type, so every known item is zip.
		 */
		zip,
	}

	private int mProductId;
	private ItemType mType;

	public int getProductId() {
		return mProductId;
	}

	public void setProductId(int productId) {
		mProductId = productId;
	}

	public ItemType getType() {
		return mType;
	}

	public void setType(ItemType type) {
		mType = type;
	}

	/** 商品のアイテム一覧の URL。例: .../v1/products/2/items.json?authkey=... */
	public static String fetchItemList(String format, int productId) {
		return buildUrl("/products/" + productId + "/items." + format, null);
	}

	/** アイテムのバイナリの URL。例: .../v1/products/2/items/21.zip?authkey=... */
	public static String fetchItemUrl(ItemType type, int productId, int itemId) {
		// type must not be null, since type.name() is called to form the extension.
		return buildUrl("/products/" + productId + "/items/" + itemId + "." + type.name(), null);
	}

	/**
	 * id、item_name、product_id、updated_at が無いと JSONException になります。
	 * 知らない item_type は null のままです。
	 */
	public static Item createItem(JSONObject obj) throws JSONException {
		Item item = new Item();
		item.setId(obj.getInt("id"));
		item.setName(obj.getString("item_name"));
		item.setName(obj.optString("item_name_ja", null), "ja");
		item.setDetail(obj.optString("detail", null));
		item.setDetail(obj.optString("detail_ja", null), "ja");
		item.setProductId(obj.getInt("product_id"));
		item.setUpdateTime(obj.getString("updated_at"));
		// A missing item_type defaults to "zip".
		String type = obj.optString("item_type", ItemType.zip.name());
		// Names are compared case-sensitively, so "ZIP" matches nothing.
		for (ItemType t : ItemType.values()) {
			if (t.name().equals(type)) {
				item.setType(t);
			}
		}
		return item;
	}

	@Override
	protected StringBuilder dumpObject() {
		return super.dumpObject()
			.append("product_id:").append(mProductId).append("\n")
			.append("type:").append(mType).append("\n");
	}
}
