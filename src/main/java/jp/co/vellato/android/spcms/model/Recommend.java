/*
 * Models a recommendation parsed from CMS JSON. createRecommend reads the id, default and Japanese
 * names, update time and an optional itemsets array, and turns each entry into a Product. fetchUrl
 * builds the recommends endpoint URL from SpCmsConfig for a given format. The product list starts
 * empty, so hasProduct is false until items are set.
 */
package jp.co.vellato.android.spcms.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.spcms.SpCmsConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recommend extends CmsBaseObject {

    /**
     * Starts as true, and createRecommend never changes it.
     */
    private boolean mPublished = true;
    private List<Product> mProducts = new ArrayList<Product>();

    public Recommend() {
        super();
    }

    public final boolean isPublished() {
        return mPublished;
    }

    public final void setmPublished(boolean published) {
        mPublished = published;
    }

    public final List<Product> getProducts() {
        return mProducts;
    }
    public final void setProducts(List<Product> products) {
        mProducts = products;
    }

    public final boolean hasProduct() {
        // The null check is needed because setProducts accepts null.
        return mProducts!=null && mProducts.size()>0;
    }

    public static final String fetchUrl(String format) {
        StringBuilder bf = new StringBuilder();
        bf.append(SpCmsConfig.HOST);
        if(!TextUtils.isEmpty(SpCmsConfig.APP_PATH)) {
            bf.append(SpCmsConfig.APP_PATH);
        }
        // For format "json" the path ends in /recommends.json after the version segment.
        bf.append("/v")
            .append(SpCmsConfig.API_VERSION)
            .append("/recommends.")
            .append(format);
        // A non-empty debug key replaces the auth key, so the URL gets exactly one of the two
        // query parameters.
        if(TextUtils.isEmpty(SpCmsConfig.Debug.debugAuthKey)) {
            bf.append("?authkey=").append(SpCmsConfig.AUTH_KEY);
        }
        else {
            bf.append("?debugkey=").append(SpCmsConfig.Debug.debugAuthKey);
        }
        return bf.toString();
    }

    public static Recommend createRecommend(JSONObject obj) throws JSONException {
        Recommend recommend = new Recommend();
        recommend.setId(obj.getInt("id"));
        recommend.setName(obj.getString("recommend_name"));
        recommend.setName(obj.getString("recommend_name_ja"), "ja");
        recommend.setUpdateTime(obj.getString("updated_at"));

        // Without "itemsets" the list stays empty. A malformed entry throws JSONException and
        // aborts the whole parse.
        if(obj.has("itemsets")) {
            JSONArray items = obj.getJSONArray("itemsets");
            List<Product> products = new ArrayList<Product>(items.length());
            Product product;
            JSONObject json;
            for(int i=0;i<items.length();i++) {
                json = items.getJSONObject(i);
                product = Product.createProduct(json);
                products.add(product);
            }
            recommend.setProducts(products);
        }
        return recommend;
    }
}
