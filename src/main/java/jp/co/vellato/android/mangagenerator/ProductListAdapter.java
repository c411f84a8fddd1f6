/*
 * Backs the shop's product list. Each row shows the product name, its thumbnail loaded through the
 * shared image cache, and a purchased mark. The purchased check looks up the product's service id
 * in a map of payment transactions, which the owner can replace with setPaymentTransaction.
 * loadThumbnail is shared with DialogProductDetail, so both build the same thumbnail URL.
 */
package jp.co.vellato.android.mangagenerator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import jp.co.vellato.android.mangagenerator.model.ProductList;
import jp.co.vellato.android.mangagenerator.util.ThumbnailDownloder;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.model.Product;

/**
 * ショップの商品一覧の Adapter。商品名 (日本語ロケールでは "ja" の名前)、サムネイル、
 * 購入済みの印を表示します。購入済みかどうかは商品のサービスIDで判定します。
 */
public class ProductListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final ProductList mProducts;
	/**
	 * May be null, in which case no row is marked purchased; it is not final so that it can be
	 * replaced after purchases change.
	 */
	private Map<String, PaymentTransaction> mPayments;

	public ProductListAdapter(Context context, ProductList products, Map<String, PaymentTransaction> payments) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mProducts = products;
		mPayments = payments;
	}

	/**
	 * Only swaps the map; rows already on screen change only after the owner calls
	 * notifyDataSetChanged.
	 */
	public void setPaymentTransaction(Map<String, PaymentTransaction> payments) {
		mPayments = payments;
	}

	@Override
	public int getCount() {
		return mProducts.size();
	}

	@Override
	public Product getItem(int position) {
		return mProducts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The product id doubles as the row id.
		return mProducts.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_product, parent, false);
		}
		Product product = getItem(position);
		TextView name = (TextView) convertView.findViewById(R.id.textView_productName);
		// Only the exact ja_JP locale chooses the "ja" name.
		name.setText(Locale.getDefault().equals(Locale.JAPAN) ? product.getName("ja") : product.getName());

		// The keys are product service ids, as in the map built by
		// BillingServiceManager.getPurchasedTransaction.
		boolean purchased = mPayments != null && mPayments.containsKey(product.getServiceId());
		convertView.findViewById(R.id.textView_purchased).setVisibility(purchased ? View.VISIBLE : View.GONE);

		loadThumbnail((ImageView) convertView.findViewById(R.id.imageView_thumbnail), product.getId());
		return convertView;
	}

	/** 商品のサムネイルを表示します。 */
	static void loadThumbnail(ImageView imageView, int productId) {
		// The URL depends only on the product id, so the list row and the detail dialog request
		// the same image.
		ThumbnailDownloder.show(imageView, Product.fetchProductThumbnailUrl("jpeg", productId, 120, true),
				MangaGeneratorApplication.getImageCache());
	}
}
