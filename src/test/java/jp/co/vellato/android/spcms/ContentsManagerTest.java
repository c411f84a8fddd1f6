/*
 * Reads the test server's catalogue through ContentsManager: product lists with and without the
 * cache fallback, single products, items, categories, recommendations, app info and a zipped scene
 * download. Unknown ids give null.
 */
package jp.co.vellato.android.spcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

import jp.co.vellato.android.spcms.model.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentsManagerTest {
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		SpcmsTestSupport.useServer();
		mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void productListFallsBackToItsCacheOnlyWhenTheCacheIsOn() throws Exception {
		ContentsManager cached = new ContentsManager(mContext, true);
		// The plain call returns all four products; passing true narrows the list to three.
		assertEquals(4, cached.getAllProducts(null).size());
		assertEquals(3, cached.getAllProducts(true, null).size());

		SpcmsTestSupport.useDeadServer();
		// With no server, the manager built with caching on answers from what its earlier call
		// saved, while one built without caching returns null.
		assertEquals(3, cached.getAllProducts(true, null).size());
		assertNull(new ContentsManager(mContext).getAllProducts(true, null));
	}

	@Test
	public void callsReadProductsItemsAndInfoAndUnknownIdIsNull() throws Exception {
		ContentsManager cm = new ContentsManager(mContext);
		assertEquals("Rooftop", cm.getProduct(2).getItems().get(1).getName());
		assertNull(cm.getProduct(99));
		assertEquals("お城", cm.getItemList("json", 3).get(0).getName("ja"));
		assertEquals("Scenes", cm.fetchCategories("json").get(0).getName());
		assertEquals("School days", cm.getRecommendList().get(0).getProducts().get(0).getName());
		assertEquals("1.0", cm.getApkInfo("json").getVersionName());

		// Item 21 of product 2 comes back as zip bytes holding bg.jpg and then sf.png.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(cm.getBinaryItem(2, 21, Item.ItemType.zip)));
		assertEquals("bg.jpg", zip.getNextEntry().getName());
		assertEquals("sf.png", zip.getNextEntry().getName());
		assertNull(cm.getBinaryItem(2, 99, Item.ItemType.zip));
	}
}
