/*
 * Builds a shop detail dialog for one product. It fills in the name, description, author and the
 * joined scene names, taking the "ja" texts only under the Japan locale, and shows the product
 * thumbnail through ProductListAdapter.loadThumbnail. The purchase button is hidden for free
 * products, and disabled with a purchased label when the content manager reports the service id as
 * bought. Otherwise a tap sends a purchase request and closes the dialog. A null product leaves
 * only the failure text and no button.
 */
package jp.co.vellato.android.mangagenerator;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.spcms.SpCms;
import jp.co.vellato.android.spcms.billing.BillingItemType;
import jp.co.vellato.android.spcms.model.Item;
import jp.co.vellato.android.spcms.model.Product;

/**
 * 商品の詳細ダイアログ。名前、作者、説明、収録シーンを表示し、未購入の有料商品なら購入を要求できます。
 * 購入の結果は、表示元の Activity が登録している BillingObserver に届きます。
 * product が null (取得に失敗した) のときは取得失敗のメッセージだけを表示します。
 */
public class DialogProductDetail extends Dialog {

	public DialogProductDetail(final Activity activity, final Product product) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_product_detail);

		TextView name = (TextView) findViewById(R.id.textView_productName);
		Button purchase = (Button) findViewById(R.id.button_purchase);
		if (product == null) {
			name.setText(R.string.failed_getting_data);
			purchase.setVisibility(View.GONE);
			return;
		}

		// Locale.JAPAN is ja_JP, so only that exact locale picks the Japanese texts; "ja" alone or
		// ja with another country gets the default names.
		boolean ja = Locale.getDefault().equals(Locale.JAPAN);
		name.setText(ja ? product.getName("ja") : product.getName());
		((TextView) findViewById(R.id.textView_productDescription)).setText(ja ? product.getDetail("ja") : product.getDetail());
		List<String> extras = product.getExtrainfos();
		// The extra infos carry the author in two languages, index 0 for the default and 1 for
		// Japanese. With fewer than two entries the author view keeps its layout text.
		if (extras != null && extras.size() > 1) {
			((TextView) findViewById(R.id.textView_author)).setText(extras.get(ja ? 1 : 0));
		}

		// Scene names are joined with ", ", so items A, B and C give "A, B, C", and an empty item
		// list gives an empty string.
		StringBuilder scenes = new StringBuilder();
		for (Item item : product.getItems()) {
			if (scenes.length() > 0) {
				scenes.append(", ");
			}
			scenes.append(ja ? item.getName("ja") : item.getName());
		}
		((TextView) findViewById(R.id.textView_items)).setText(activity.getString(R.string.shop_scenes, scenes));
		ProductListAdapter.loadThumbnail((ImageView) findViewById(R.id.imageView_thumbnail), product.getId());

		// Built on the application context; its content manager answers the purchased check that
		// follows.
		final SpCms spcms = new SpCms(activity.getApplicationContext());
		if (!product.isChargedProduct()) {
			purchase.setVisibility(View.GONE);
		} else if (spcms.getContentsManager().isPurcahseproduct(product.getServiceId())) {
			purchase.setText(R.string.shop_purchased);
			purchase.setEnabled(false);
		} else {
			purchase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A false return means the request could not be sent at all. The dialog closes
					// in both cases, so after a failure only the toast is left.
					boolean sent = spcms.createBillingService(activity.getApplicationContext())
							.requestPurchase(product.getServiceId(), BillingItemType.ItemTypeInApp, null);
					if (!sent) {
						Logger.e("Failed to connect android market service");
						Toast.makeText(activity, R.string.failed_connecting_googleplay, Toast.LENGTH_SHORT).show();
					}
					dismiss();
				}
			});
		}
	}
}
