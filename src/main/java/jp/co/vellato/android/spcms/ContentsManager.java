/*
 * Fetches categories, products, items, recommendations, APK info and binary item data from a JSON
 * web API, and checks local purchase records. Most fetch methods build a URL through a model
 * class, open a fresh HttpClientEx, issue a GET, and parse the body with a matching parse helper
 * only when the status equals RestHttpCode.HttpOk; another status or a JSONException yields null.
 * The product-list path also saves each parsed response to product.json in the cache directory
 * and, with caching enabled, reads that file back when the request fails. Purchase checks query
 * the local TransactionDatabase through the stored Context.
 */
package jp.co.vellato.android.spcms;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.billing.transaction.TransactionDatabase;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.spcms.internal.httpclient.HttpClientEx;
import jp.co.vellato.android.spcms.model.ApkInfo;
import jp.co.vellato.android.spcms.model.Category;
import jp.co.vellato.android.spcms.model.Item;
import jp.co.vellato.android.spcms.model.Product;
import jp.co.vellato.android.spcms.model.Recommend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK利用のエントリーポイントとなるクラスです。<br>
 */
public class ContentsManager {
	

		/**
		 * Chooses whether getProductListBase falls back to the cached product.json; false unless
		 * the two-argument constructor sets it. The cache file is written either way.
		 */
		private boolean isCacheEnabled = false;
		/**
		 * Supplies the cache directory for product.json and opens the TransactionDatabase; held
		 * for the lifetime of the instance.
		 */
		private Context mContext;

		public ContentsManager (Context context) {
			mContext = context;
		}

		/**
		 * APIを実行するためのインスタンスを生成します。
		 * @param context
		 * @param useLocalCache　ローカルへの商品のキャッシュ機能の有効性を指定します。 
		 * <p>trueの場合、商品情報を取得した時にローカルへキャッシュ保存し、<br>
		 * APIでの商品取得に失敗した場合にキャッシュから商品を取得します。</p>
		 */
		public ContentsManager (Context context, boolean useLocalCache) {
			this (context);
			this.isCacheEnabled = useLocalCache;
		}

		public boolean isCacheEnabled () {
			return this.isCacheEnabled;
		}
		
		public ApkInfo getApkInfo (String format) throws IOException{
			ApkInfo apk = null;
			// The format argument is not used; the URL is always built for json.
			String  url = ApkInfo.fetchUrl("json");

			if (SpCmsConfig.DEBUG) {
				Log.d(SpCmsConfig.TAG,"RequestUrl is " + url);
			}
			
			HttpClientEx con = getConnection();
			String res = con.getRequest(url);
			
			// Only an exact HttpOk status is parsed; any other code leaves apk null, and a
			// malformed body is logged without any DEBUG check.
			if (con.getLastStatusCode() == RestHttpCode.HttpOk.getCode()) {
				try {
					JSONObject jsonObject = new JSONObject(res);
					apk = ApkInfo.createApkInfo(jsonObject);
					
				} catch (JSONException e) {
					Logger.e(e.getMessage(),e);
				}	
				
			} else {
				// Unlike the other fetch methods, this failure message is logged without checking
				// DEBUG.
				Logger.d("Failed to getting product list at HttpCode" 
							+ con.getLastStatusCode() + " , response string is \n"
							+ res);
			}
			return apk;	
		}
		
		/**
		 * 商品のカテゴリの一覧を取得します。
		 * @param form フォーマット指定子(常に json で取得します)
		 * @return 商品カテゴリの一覧
		 * @throws IOException
		 */
		public List<Category> fetchCategories (String form) throws IOException {
			List<Category> categories = null;
			String url = Category.categoryUrl("json");
			if (SpCmsConfig.DEBUG) {
				Log.d(SpCmsConfig.TAG,"RequestUrl is " + url); 
			}	
			HttpClientEx con = this.getConnection();
			String res = con.getRequest(url);
			if (SpCmsConfig.DEBUG) {
				Log.d(SpCmsConfig.TAG, res);
			}
			if (con.getLastStatusCode() == RestHttpCode.HttpOk.getCode()) {
				try {
					// The body must be a JSON array; an object or malformed text throws here, is
					// logged only in DEBUG, and the method returns null rather than an empty list.
					JSONArray array = new JSONArray(res);
					categories = this.parseCategories(array);
				} catch (JSONException e) {
					if (SpCmsConfig.DEBUG) {
						Log.e(SpCmsConfig.TAG,e.getMessage(),e);
					}
				}
				
			} else {
				if (SpCmsConfig.DEBUG) {
					Log.d(SpCmsConfig.TAG,"Failed to getting product list at HttpCode" 
						+ con.getLastStatusCode() + " , response string is \n"
						+ res);
				}
			}
			return categories;
		}

		
		/**
		 * IDで指定する商品を取得します。
		 *　@param productId　取得する商品のID
		 */
		public Product getProduct (int productId) throws IOException {
			Product p = null;
			
			String url = Product.fetchProductUrl("json", productId,null);
			if (SpCmsConfig.DEBUG) {
				Log.d(SpCmsConfig.TAG,"RequestUrl is " + url); 
			}
			HttpClientEx con = this.getConnection();
			String res = con.getRequest(url);
			if (con.getLastStatusCode() == RestHttpCode.HttpOk.getCode()) {
				try {
					// The body is expected to be one JSON object; a parse failure and a non-OK
					// status both return null, so null does not tell the caller which occurred.
					JSONObject json = new JSONObject(res);
					p  = Product.createProduct(json);
					
				} catch (JSONException e) {
					if (SpCmsConfig.DEBUG) {
						Log.e(SpCmsConfig.TAG,e.getMessage(),e);
					}
				}
			} else {
				if (SpCmsConfig.DEBUG) {
					Log.d(SpCmsConfig.TAG,"Failed to getting product list at HttpCode" 
						+ con.getLastStatusCode() + " , response string is \n"
						+ res);
				}
			}
			return p;
		}
			
		
		public Product getProduct (String line_productId) throws IOException {
			return null;
		}
			
		/**
		 * 有効期限内のすべての商品を取得します。<br>
		 * @param options 
		 * @return 利用可能な商品の一覧
		 * @throws IOException
		 */
		public List<Product> getAllProducts (RestAPIOptions options) throws IOException {

			// charged is false, so the URL comes from the one-argument fetchAllProducts and
			// purchase state plays no part.
			return this.getProductListBase (false, options,
					false);
		}

		/**
		 * 有効期限内のすべての商品を取得します。<br>
		 * 
		 * @param onlyGetPurchasing
		 *            購入済みの商品のみ取得する場合、 trueを指定します。
		 * @param options
		 * @return 利用可能な商品の一覧
		 * @throws IOException
		 */
		public List<Product> getAllProducts (boolean onlyGetPurchasing,
				RestAPIOptions options) throws IOException {

			// charged is true, so onlyGetPurchasing picks between the variants built by the
			// two-argument fetchAllProducts.
			return this.getProductListBase (onlyGetPurchasing, options,
					true);
		}
		
		/**
		 * 指定の商品を購入しているかどうかを判定します。 
		 * 
		 * @param productId　　　 商品のID
		 * @return　商品を購入している場合、true
		 */
		public boolean isPurcahseproduct (String productId){
			TransactionDatabase tdb = null;
			PaymentTransaction pt = null ;
			// A new database connection is opened per call and closed in finally even when the
			// lookup throws; exceptions still propagate because nothing is caught.
			try{
				tdb = new TransactionDatabase(mContext);
				pt = tdb.getTransactionByProductId(productId);
			
			}finally {
				if ( tdb != null){
					tdb.close();
				}
			}
			// Any stored transaction for the ID counts as purchased; nothing else about the
			// transaction is examined here.
			return pt != null;
		}
		
		public List<Item> getItemList (String format, int productId) throws IOException {
			List<Item> items = null;
			// Unlike fetchCategories, the caller's format string goes straight into the URL, while
			// the body is always parsed as a JSON array.
			String url = Item.fetchItemList (format,productId);
			if (SpCmsConfig.DEBUG) {
				Log.d(SpCmsConfig.TAG,"RequestUrl is " + url);
			}
			HttpClientEx con = this.getConnection();
			String res = con.getRequest(url);
			if (con.getLastStatusCode() == RestHttpCode.HttpOk.getCode()) {
				try {
					JSONArray array = new JSONArray (res);
					items = this.parseItemList(array);	
				} catch (JSONException e) {
					if (SpCmsConfig.DEBUG) {
						Log.e(SpCmsConfig.TAG,e.getMessage(),e);
					}
				}	
			} else {
				if (SpCmsConfig.DEBUG) {
					Log.d(SpCmsConfig.TAG,"Failed to getting product list at HttpCode" 
						+ con.getLastStatusCode() + " , response string is \n"
						+ res);
				}
			}
			return items;
		}
		
		public List<Recommend> getRecommendList () throws IOException {
			String format = "json";
			List<Recommend> recommends = null;
			// Always requests json; the full response is logged when DEBUG is on.
			String url =  Recommend.fetchUrl (format);
			if (SpCmsConfig.DEBUG) {
				Log.d(SpCmsConfig.TAG,"RequestUrl is " + url);
			}
			HttpClientEx con = this.getConnection();
			String res = con.getRequest(url);
			if (SpCmsConfig.DEBUG) {
				Log.d(SpCmsConfig.TAG,"response is" + res);
			}
			if (con.getLastStatusCode() == RestHttpCode.HttpOk.getCode()) {
				try {
					JSONArray array = new JSONArray (res);
					recommends = this.parseRecommendList(array);
					
				} catch (JSONException e) {
					if (SpCmsConfig.DEBUG) {
						Log.e(SpCmsConfig.TAG,e.getMessage(),e);
					}
				}
			} else {
				if (SpCmsConfig.DEBUG) {
					Log.d(SpCmsConfig.TAG,"Failed to getting product list at HttpCode" 
						+ con.getLastStatusCode() + " , response string is \n"
						+ res);
				}
			}
			return recommends;
		}
		
		/**
		 * ※未実装のメソッドです※<br>
		 * 現在登録されている商品数を取得します。<br>
		 * @return 登録されている商品数
	 	 */
		public int getRegistedProductCount () throws IOException {
			return 0;
		}
		
		/**
		 * 各商品IDと商品内 Item を指定してバイナリデータを受信します。<br>
		 *
		 * @param productId　取得するバイナリデータのコンテンツについて所有しているコンテンツのID
		 * @param itemId productIdで指定される商品の内itemIdで指定されるオブジェクトをダウンロードします<br>
		 * @param itemtype バイナリデータの種類
		 * @return 指定したコンテンツデータ
		 */
		public byte[] getBinaryItem (int productId, int itemId,
				Item.ItemType itemtype) throws IOException {
			String url = Item.fetchItemUrl(itemtype, productId, itemId);
			HttpClientEx con = this.getConnection();
			// The body is read as raw bytes; any non-OK status discards it and returns null, with
			// no logging.
			byte[] b = con.getByteRequest(url, null);
			if (con.getLastStatusCode() != RestHttpCode.HttpOk.getCode()) {
				b = null;
			}
			return b;
		}

		/**
		 * このメソッドは内部実装用のメソッドです。<br>
		 * 利用可能な商品一覧を返します。<br>
		 * キャッシュが有効な場合、取得に失敗したときはキャッシュから商品を読み込みます。
		 * @param onlyPurchased
		 * @param options
		 * @param charged
		 * @return
		 * @throws IOException
		 */
		private List<Product> getProductListBase (boolean onlyPurchased,
				RestAPIOptions options, boolean charged) throws IOException {
			
			List<Product> products = null;
			String format = "json";
			String url;
			if (charged) {
				
				url = Product.fetchAllProducts(format, onlyPurchased);
			} else{
				url = Product.fetchAllProducts(format);
			}
			Logger.d("RequestUrl is " + url);
			try {
				// The connection and request sit inside this try so that an IOException from the
				// network lands in the outer catch and, with caching enabled, is answered from the
				// cache file instead of reaching the caller.
				HttpClientEx con = this.getConnection();
				String res = con.getRequest(url);
				Logger.d("response is" + res);
				if (con.getLastStatusCode() == RestHttpCode.HttpOk.getCode()) {
					try {
						JSONArray array = new JSONArray (res);
						products = this.parseProducts(array);	
						// parseProducts never returns null, so this check passes whenever parsing
						// succeeded; an empty array still overwrites the cache with an empty list.
						if (products != null) {
							try {
								File cacheFile = new File(mContext.getCacheDir(),
										"product.json");
								String path = cacheFile.getAbsolutePath();
								this.writeText(path, res);
								Logger.d("Write products response string at " + path);
							} catch (IOException e) {
								Logger.w(e.getMessage(), e);
							}
						}	
					} catch (JSONException e) {									
						Logger.e(e.getMessage(),e);
					}
				} else {
					Logger.d("Response code is " + con.getLastStatusCode());
					// Non-OK status with caching on: parse the saved file; a missing file leaves
					// products null.
					if (this.isCacheEnabled) {
						try {
							File cacheFile = new File(mContext.getCacheDir(),
														"product.json");
							if (cacheFile.exists()) {
								String json = this.readText(cacheFile.getCanonicalPath());
								JSONArray array = new JSONArray(json);
								products = this.parseProducts(array);
							}
						} catch (IOException e) {
							// This rethrow is still inside the outer try, so the outer catch reads
							// the cache a second time before the IOException leaves the method.
							throw e;
						}catch (JSONException e) {
							Logger.e(e.getMessage(),e);
						}
					}
				}
				
				
			} catch (IOException e) {
				// With caching off, the IOException is swallowed and the method returns null; with
				// it on, a read failure here is rethrown to the caller.
				if (this.isCacheEnabled) {
					try {
						File cacheFile = new File(mContext.getCacheDir(),
													"product.json");
						if (cacheFile.exists()) {
							String json = this.readText(cacheFile.getCanonicalPath());
							JSONArray array = new JSONArray(json);
							products = this.parseProducts(array);
						}
					} catch (IOException ie) {
						throw ie;
					} catch (JSONException e1) {
						Logger.e(e1.getMessage(), e1);
					} 
				}
			}

			// Null means neither the response nor the cache yielded a list; an empty list means
			// the server or cache held an empty array.
			return products;
		}

		/**
		 * ファイルを読み込んで文字列として返します。
		 * 
		 * @param filePath　ファイルの絶対パス
		 * @return ファイルの内容
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		private String readText(String filePath) throws FileNotFoundException,
				IOException {
			BufferedReader br = null;
			StringBuilder bf = new StringBuilder();
			try {
				br = new BufferedReader(new FileReader(filePath));
				// Lines are appended with no separator, so line breaks in the file are dropped.
				while (br.ready()) {
					bf.append(br.readLine());
				}
			} finally {
				if (br != null) {
					br.close();
				}
			}
			return bf.toString();
		}

		/**
		 * 文字列の内容をファイルへ書き込みます。
		 * 
		 * @param filePath
		 *            書き込むファイルの絶対パス
		 * @param text
		 *            書き込む文字列データ
		 * @throws FileNotFoundException
		 * @throws IOException
		 */
		private synchronized void writeText(String filePath, String text)
				throws FileNotFoundException, IOException {
			OutputStreamWriter osw = null;
			try {
				// FileOutputStream truncates any existing file, and the writer uses the platform
				// default charset, as FileReader does in readText; synchronized only serialises
				// writes made through this same instance.
				osw = new OutputStreamWriter(new FileOutputStream(filePath));
				osw.write(text, 0, text.length());
			} finally {
				if (osw != null) {
					try {
						osw.close();
					} catch (IOException e) {
						throw e;
					}
				}
			}
		}

		/**
		 * カテゴリのJSONデータをパースし、オブジェクト化します。
		 * 
		 * @param array
		 * @return カテゴリの一覧
		 * @throws JSONException
		 */

		protected List<Category> parseCategories(JSONArray array)
				throws JSONException {
			List<Category> categories = new ArrayList<Category>();

			// Each element must be a JSON object; one bad element throws and discards the whole
			// list.
			for (int i = 0; i < array.length(); i++) {
				
				Category c = new Category ();
				c.setCategory(array.getJSONObject(i));
				categories.add(c);
			}
			return categories;
		}

		/**
		 * 商品リストの解析を行います。
		 * 
		 * @param array
		 *            JSONArray
		 * @return List<Product>
		 * @throws JSONException
		 */
		protected List<Product> parseProducts(JSONArray array)
				throws JSONException {
			int size = array.length();
			List<Product> products = new ArrayList<Product>(size);
			// An empty array skips the loop and yields an empty list, never null.
			if (size > 0) {

				for (int i = 0; i < size; i++) {
					JSONObject obj = array.getJSONObject(i);
					Product p = Product.createProduct(obj);
					products.add(p);
				}

				return products;
			}
			return products;
		}

		
		protected List<Item> parseItemList (JSONArray array) throws JSONException {
			int size = array.length();
			List<Item> items = new ArrayList<Item>(size);
			// Elements become Items in array order; the first failing element aborts the whole
			// parse.
			for (int i=0; i < size; i++) {
				JSONObject obj = array.getJSONObject(i);
				Item item = Item.createItem(obj);
				items.add(item);
			}
			return items;
		}
		
		protected List<Recommend> parseRecommendList(JSONArray array)
				throws JSONException {
			int listSize = array.length();
			List<Recommend> recommendList = new ArrayList<Recommend>(listSize);
			// Same pattern as parseItemList: order is kept and any failing element aborts.
			for (int i = 0; i < listSize; i++) {
				JSONObject obj = array.getJSONObject(i);
				Recommend r = Recommend.createRecommend(obj);
				recommendList.add(r);
			}
			return recommendList;
		}
		
		private HttpClientEx getConnection () {
			// A new client per call keeps getLastStatusCode tied to the request just made on it,
			// since no client is shared between methods.
			return new HttpClientEx ("http", 80, 443);
		}
}
