/*
 * Checks the shop's local models without a server. It covers ProductList ordering and its filters
 * over purchased service ids, SceneData unpacking a scene zip into contentsDir, and CacheDatabase
 * storing products with their items and extra infos, plus scene rows keyed by item id.
 */
package jp.co.vellato.android.spcms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.mangagenerator.model.CacheDatabase;
import jp.co.vellato.android.mangagenerator.model.ProductList;
import jp.co.vellato.android.mangagenerator.model.SceneData;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.model.Item;
import jp.co.vellato.android.spcms.model.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShopModelTest {

	private static Product product(String json) throws Exception {
		// Products are built from JSON text written with unquoted keys and single quotes, which
		// JSONObject accepts.
		return Product.createProduct(new JSONObject(json));
	}

	@Test
	public void productListPutsTheAdFirstAndPurchasedListKeepsOnlyPaidPacks() throws Exception {
		Product pack = product("{id:2,product_name:'Pack',updated_at:'',service_id:'pack',charged:true}");
		Product free = product("{id:4,product_name:'Free',updated_at:'',service_id:'free'}");
		Product ad = product("{id:1,product_name:'Ad',updated_at:'',service_id:'remove_ad',charged:true,category_id:1}");
		ProductList list = new ProductList(new ArrayList<Product>(Arrays.asList(pack, free, ad)));
		// The ad product, the one with category_id 1, moves to the front, and the others keep
		// their given order.
		assertEquals(Arrays.asList(ad, pack, free), list);

		Map<String, PaymentTransaction> paid = new HashMap<String, PaymentTransaction>();
		for (String id : new String[]{"pack", "free", "remove_ad"}) {
			// The values are null; the purchased list is built from the keys.
			paid.put(id, null);
		}
		// Of the three ids, only the charged pack is kept: free is not charged and the ad product
		// is left out.
		assertEquals(Arrays.asList(pack), list.createPurchasedList(paid));
		assertSame(ad, list.findAdTypeProduct());
		// The uncharged product is not found by its service id, even though it is in the list.
		assertNull(list.findByServiceId("free"));
	}

	@Test
	public void sceneZipIsUnpackedIntoTheContentsFolderAndAZipWithoutScenesIsRefused() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// contentsDir is static, so it is set before unpacking and stays set for later tests in
		// this JVM.
		SceneData.contentsDir = new File(dir, "contents");
		File zip = new File(dir, "scene.zip");
		File other = new File(dir, "other.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The background sits in a subfolder and the other file at the root, and both must
			// still be found.
			out.putNextEntry(new ZipEntry("pack/bg.jpg"));
			out.write(1);
			out.putNextEntry(new ZipEntry("sf.png"));
			out.write(2);
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(other))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write(3);
		}
		SceneData scene = new SceneData(new Item());
		assertTrue(scene.setContentsData(zip));
		assertTrue(scene.getStoredBackgroundName().startsWith("bg_"));
		// Each stored file holds the single byte written for it, so the contents are copied
		// unchanged.
		assertArrayEquals(new byte[]{1}, FileEx.readByteArray(scene.getStoredAbsoluteBgFile()));
		assertArrayEquals(new byte[]{2}, FileEx.readByteArray(scene.getStoredAbsoluteSfFile()));
		assertArrayEquals(new String[0], dir.list((d, name) -> name.endsWith("_tmp"))); // unpacked copies are gone
		// A zip holding only readme.txt is refused.
		assertFalse(new SceneData(new Item()).setContentsData(other));
	}

	@Test
	public void cacheDatabaseKeepsProductsNewestFirstWithItemsAndSceneFiles() throws Exception {
		Product pack = product("{id:2,product_name:'Pack',updated_at:'2013-02',service_id:'pack',charged:true,"
				+ "extra_infos:['Author','作者','','','',''],items:[{id:21,product_id:2,item_name:'A',item_name_ja:'あ',"
				+ "updated_at:''},{id:22,product_id:2,item_name:'B',updated_at:''}]}");
		Product ad = product("{id:1,product_name:'Ad',updated_at:'2013-03',service_id:'remove_ad',charged:true,category_id:1}");
		CacheDatabase db = new CacheDatabase(RuntimeEnvironment.getApplication());
		// Written in pack, ad order; OrderDes returns the ad first and the pack second.
		db.replaceProductList(Arrays.asList(pack, ad));
		List<Product> found = db.findAllProducts(CacheDatabase.SortOrder.OrderDes);
		assertEquals(Product.Category.Advertisement, found.get(0).getCategory());
		// The second extra info and the Japanese item name survive the round trip through the
		// database.
		assertEquals("作者", found.get(1).getExtrainfos().get(1));
		assertEquals("あ", found.get(1).getItems().get(0).getName("ja"));

		SceneData scene = new SceneData(pack.getItems().get(0));
		// Stores the file names only, which replaceSceneData keeps under item 21.
		scene.setContentsData("bg_1.jpg", "sf_1.png");
		db.replaceSceneData(scene);
		assertEquals("bg_1.jpg", db.findSceneDataById(21).getStoredBackgroundName());
		// Item 22 is in the pack but never got scene files, so its row reports none.
		assertFalse(db.findSceneDataById(22).hasSceneData());
		db.close();
	}
}
