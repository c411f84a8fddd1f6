/*
 * Runs the start screen, a two-page pager whose first page turns a camera or gallery photo into a
 * 480x640 face.jpg and whose second page lists shop products. A photo goes through
 * onActivityResult three times: capture or pick, then doRotate and a 3:4 crop, then scaling before
 * ActivityConversion opens. Shop products come from a local cache or the server on a worker
 * thread, which passes its outcome to the dialog's dismiss listener through mThreadResultInt.
 * Billing support checks, restores and purchases report back through MyObserber, registered in
 * onResume and removed in onPause. A purchased ad-type product is stored in SettingManager, and
 * initAd reads that to hide the ads.
 */
package jp.co.vellato.android.mangagenerator;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.viewpagertabs.ViewPagerTabProvider;
import com.astuetz.viewpagertabs.ViewPagerTabs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.Adlantis.Android.AdlantisView;
import jp.co.cayto.appc.sdk.android.WebViewActivity;
import jp.co.imobile.android.AdView;
import jp.co.vellato.android.extension.ErrorReporter;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.SystemUtil;
import jp.co.vellato.android.extension.graphics.BitmapEx;
import jp.co.vellato.android.mangagenerator.model.CacheDatabase;
import jp.co.vellato.android.mangagenerator.model.ProductList;
import jp.co.vellato.android.mangagenerator.model.SceneData;
import jp.co.vellato.android.spcms.BillingServiceManager;
import jp.co.vellato.android.spcms.ContentsManager;
import jp.co.vellato.android.spcms.SpCms;
import jp.co.vellato.android.spcms.SpcmsSdkSetting;
import jp.co.vellato.android.spcms.billing.BillingItemType;
import jp.co.vellato.android.spcms.billing.BillingObserver;
import jp.co.vellato.android.spcms.billing.BillingService;
import jp.co.vellato.android.spcms.billing.Consts;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.model.Product;
import jp.co.vellato.android.uiframework.GuiHelper;

/**
 * Extends the Sherlock activity so that the Sherlock ActionBar, Menu and MenuItem types are used
 * in place of the platform ones.
 */
public class ActivityStart extends SherlockActivity {

	// 変数宣言
	private Activity mCurrentActivity = this;
	/**
	 * Both helpers are built during field initialisation with the activity itself; GuiHelper
	 * supplies the toasts, progress dialogs and info dialog used throughout.
	 */
	private GuiHelper mGuiHelper = new GuiHelper(this);
	private SystemUtil mSystemUtil = new SystemUtil(this);

	// Activity for result関連変数
	private static final int REQUEST_GALLERY = 0x1000;
	/**
	 * Request codes let onActivityResult tell the three stages of the photo flow apart.
	 */
	private static final int REQUEST_CAMERA = 0x1001;
	private static final int REQUEST_CROP_IMAGE = 0x1002;
	/**
	 * temp.jpg in the default storage path, the file the camera is asked to write its full image
	 * to.
	 */
	private File mTmpFile;
	/**
	 * Starts as the camera output URI; doRotate replaces it with the media store URI of the
	 * rotated copy, which the camera branch then hands to the crop activity.
	 */
	private Uri mImageUri;
	/**
	 * Crop output, later overwritten with its 480x640 scaled version before the next screen opens.
	 */
	private File mFaceFile;

	// ActionBar
	private static final int OPTIONS_MENU_SODA = 1;
	private static final int OPTIONS_MENU_APPC = 2;
	private static final int OPTIONS_MENU_APP_INFO = 3;

	protected SpCms mSpCms;
	protected BillingServiceManager mBillingServiceManager;
	protected ContentsManager mContentsManager;

	private SettingManager mSettingManager;

	/**
	 * Set true only after a load that produced a product list; it makes later loads prefer the
	 * cache and lets MyObserber act on restored transactions.
	 */
	private boolean isGetProductList = false;

	private ListView mShopListView = null;

	/**
	 * Written by the loading worker thread and read on the UI thread by the list, the click
	 * listener and the billing observer.
	 */
	private ProductList mShopProductList;
	private ProductList mPurchasedProductSet;

	/**
	 * Chooses by product: ad-type products go straight to purchase, products with items open a
	 * detail dialog, others are fetched in full first.
	 */
	private AdapterView.OnItemClickListener mShopProductClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The adapter is built from mShopProductList's items in the same order, so the row
			// position indexes it directly.
			Product storedProduct = mShopProductList.get(position);

			// No dialog here; the purchase result arrives later through
			// MyObserber.onPurchaseStateChange.
			if (storedProduct.getCategory() == Product.Category.Advertisement) {

				if (!mBillingServiceManager.requestPurchase(
						storedProduct.getServiceId(),
						BillingItemType.ItemTypeInApp, null)) {

					mGuiHelper
							.raiseToast(getString(R.string.failed_connecting_googleplay));

					Logger.e("Failed to connect android market service");
				} else {
					Logger.d("Sent Purchased request to android market Service, This is advrtisment type");
				}

			} else if (storedProduct != null && storedProduct.hasItems()) {
				DialogProductDetail dialogProductDetail = new DialogProductDetail(
						mCurrentActivity, storedProduct);
				dialogProductDetail.setCancelable(true);
				dialogProductDetail.show();
			} else {

				// The full product is fetched through ContentsManager on a worker thread so the
				// network call does not block the UI thread.
				final int productId = storedProduct.getId();

				final Dialog progressDialog = mGuiHelper
						.createCustomProgressDialog();
				progressDialog.setCancelable(true);
				progressDialog.show();

				// Created on the UI thread, so the posted Runnable that builds the dialog runs
				// there.
				final Handler handler = new Handler();
				Thread thread = new Thread() {
					public void run() {
						try {

							final Product product = mContentsManager
									.getProduct(productId);

							handler.post(new Runnable() {

								public void run() {
									progressDialog.dismiss();
									DialogProductDetail dialogProductDetail = new DialogProductDetail(
											mCurrentActivity, product);
									dialogProductDetail
											.setOwnerActivity(ActivityStart.this);
									dialogProductDetail.setCancelable(true);
									dialogProductDetail.show();
								}
							});

						} catch (IOException e) {

							// On failure the progress dialog is closed and no detail dialog is
							// shown.
							Logger.e(e.getMessage(), e);
							progressDialog.dismiss();
							mGuiHelper.raiseToast(getString(R.string.failed_getting_data));
						}
					}
				};

				thread.start();
			}
		}
	};

	/**
	 * Shared between the loading thread, which writes it, and mDismissProgress, which reads it.
	 */
	private int mThreadResultInt = THREAD_RESULT_NOT_FINISH;
	private static final int THREAD_RESULT_NOT_FINISH = 0;
	private static final int THREAD_RESULT_OK = 1;
	private static final int THREAD_RESULT_NO_NETWORK_FINISH = 2;
	private static final int THREAD_RESULT_NO_NETWORK_KEEPON = 3;

	/**
	 * Also a guard: doShopProductList only proceeds while this is null and nothing resets it, so
	 * the shop list loads at most once per activity instance.
	 */
	private Dialog mDialog = null;
	private DialogInterface.OnDismissListener mDismissProgress = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {

			// The worker thread sets mThreadResultInt before it dismisses the dialog, and this
			// listener acts on it. If the user cancels first, the value is still NOT_FINISH and
			// nothing happens; dismissProgressDialog then applies the result when it comes.
			switch (mThreadResultInt) {

			// Server or cached data loaded normally.
			case THREAD_RESULT_OK:
				// Draw Shop window
				updateShopListView(mShopProductList);
				break;

			// The load threw IOException but an earlier cached list exists, so that list is shown.
			case THREAD_RESULT_NO_NETWORK_KEEPON:
				Logger.d("Network error, used local cached data");
				updateShopListView(mShopProductList);
				break;

			// No product data at all, so the screen closes.
			case THREAD_RESULT_NO_NETWORK_FINISH:
				mGuiHelper.raiseToast(getString(R.string.failed_getting_data));
				finish();
				break;

			case THREAD_RESULT_NOT_FINISH:
				break;
			}

		}
	};

	/*
	 * ButtonClick Event handler
	 */
	private View.OnClickListener mButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Both buttons live on pager page 0 and are wired in MyPagerAdapter.initViews.
			switch (v.getId()) {
			case R.id.button_from_camera:
				// カメラアプリを起動
				postCameraIntent();
				break;

			case R.id.button_from_gallery:
				// ギャラリーアプリを起動
				postGalleryIntent();
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Static field set on each onCreate under the app's external files directory.
		SceneData.contentsDir = new File(getExternalFilesDir(null), "contents");

		// エラーレポート設定
		ErrorReporter.setup(getApplicationContext());
		// setup runs first so bugreport has the application context.
		ErrorReporter.bugreport(this);

		//アプリ設定読み込み
		mSettingManager = SettingManager.getInstance(this);

		// Initialize ActionBar
		initActionBar();

		// Comes after initActionBar because initActionBar calls setTheme, and a theme applied
		// after the content view is inflated does not affect it.
		setContentView(R.layout.activity_start_main);

		// face.jpg
		mFaceFile = new File(FileEx.getDefaultStoragePath(this, false),
				"face.jpg");

		ViewPager pager = (ViewPager) findViewById(R.id.pager);

		List<PageItem> itemList = new ArrayList<PageItem>();
		MyPagerAdapter adapter = new MyPagerAdapter(itemList);

		pager.setAdapter(adapter);

		ViewPagerTabs tabs = (ViewPagerTabs) findViewById(R.id.tabs);
		// The tabs read page titles from MyPagerAdapter.getTitle.
		tabs.setViewPager(pager);

		// Must be built before doShopProductList, whose worker thread uses mContentsManager and
		// mBillingServiceManager.
		mSpCms = new SpCms(getApplicationContext());
		mContentsManager = mSpCms.getContentsManager();
		mBillingServiceManager = mSpCms
				.createBillingService(getApplicationContext());

		doCheckAvailableAndroidMarket(mSpCms);
		// isGetProductList is still false in a fresh instance, so this first load always asks the
		// server.
		doShopProductList(isGetProductList);
	}

	/**
	 * Two-step start-up: until the in-app support check has completed, only the check is sent and
	 * its answer reaches MyObserber.onBillingSupported, which starts the restore; after that, the
	 * restore is requested here until it is marked complete.
	 */
	private void doCheckAvailableAndroidMarket(final SpCms spcms) {

		SpcmsSdkSetting pref = spcms.getSetting(getApplicationContext());

		if (pref.isSupportedCheckComplete(BillingItemType.ItemTypeInApp) == false) {

			if (!mBillingServiceManager
					.checkBillingSupported(BillingItemType.ItemTypeInApp)) {

				Logger.e("Failed to connect android market at isSupported check");
				mGuiHelper
						.raiseLongToast(getString(R.string.failed_connecting_googleplay));
			}

		} else {

			if (pref.isRestoreCompleted() == false) {

				Logger.d("Start restore transaction process");
				if (!mBillingServiceManager.restoreTransactions()) {

					Logger.e("Failed to connect android market at restore transaction request");
					mGuiHelper
							.raiseLongToast(getString(R.string.failed_connecting_googleplay));
				}
			}
		}

	}

	/**
	 * Builds a new adapter that pairs the products with the purchased transactions so each row can
	 * show its purchase state.
	 */
	private void updateShopListView(List<Product> items) {

		// 表示リスト更新
		ProductList products = new ProductList(items);

		Map<String, PaymentTransaction> payments = mBillingServiceManager
				.getPurchasedTransaction();

		ProductListAdapter adapter = new ProductListAdapter(
				getApplicationContext(), products, payments);

		// Adapter 設定
		if (mShopListView.getAdapter() != null) {
			int selctIndex = mShopListView.getSelectedItemPosition();
			mShopListView.setAdapter(adapter);
			mShopListView.setSelection(selctIndex);
		} else

			mShopListView.setAdapter(adapter);

		mShopListView.setOnItemClickListener(mShopProductClick);

		/*
		 * Check item already purchased case
		 */
		if (mShopProductList != null)
			setRemoveAsPurchased(payments);
		else
			Logger.d("Shop items is null, ignore remove ad method call");

	}

	/**
	 * Returns true when the ad-type product is among the purchased transactions; it then stores
	 * the purchase flag, refreshes the list rows and re-runs initAd, which reads that stored flag.
	 */
	private boolean setRemoveAsPurchased(Map<String, PaymentTransaction> payment) {

		boolean result = true;

		Map<String, PaymentTransaction> payments = mBillingServiceManager
				.getPurchasedTransaction();

		Product adProduct = mShopProductList.findAdTypeProduct();

		if (adProduct != null && payments.containsKey(adProduct.getServiceId())) {
			mSettingManager.setPurchased(adProduct.getServiceId(), true);
			// The adapter was set by updateShopListView, so the cast holds whenever this is
			// reached from there.
			ProductListAdapter adapter = (ProductListAdapter) mShopListView
					.getAdapter();
			adapter.setPaymentTransaction(payments);
			adapter.notifyDataSetInvalidated();
			initAd();
			Logger.d("Removing Ad, because ofuser purchased ad");
		} else {
			Logger.d("Ad remove product not found or user not purchased");
			result = false;
		}
		return result;
	}

	/**
	 * 
	 * Loads the shop product list from the local cache or the server on a
	 * background thread
	 */
	private void doShopProductList(final boolean isAccessServerAlready) {

		// Runs only the first time; later calls find the dialog already created.
		if (mDialog == null) {

			mDialog = mGuiHelper.createCustomProgressDialog();
			mDialog.setCancelable(true);
			mDialog.setOnDismissListener(mDismissProgress);
			mDialog.show();

			Thread thread = new Thread() {

				@Override
				public void run() {

					// Reset at the start so a cancelled dialog sees NOT_FINISH until this thread
					// finishes.
					mThreadResultInt = THREAD_RESULT_NOT_FINISH;

					CacheDatabase db = null;

					try {
						// Opened on the worker thread and always closed in the finally block.
						db = new CacheDatabase(getApplicationContext());

						List<Product> products = db
								.findAllProducts(CacheDatabase.SortOrder.OrderDes);

						Logger.d("local data found, count is"
								+ products.size());

						// The cached list is kept as the fallback for an empty server reply or an
						// IOException.
						mShopProductList = new ProductList(products);

						// The cache is used alone only when it is non-empty and a server load
						// already succeeded; e.g. with 5 cached items and the flag false the
						// server is asked, and if it returns 0 items the 5 cached ones are used.
						if (products != null && products.size() != 0
								&& isAccessServerAlready) {

							Logger.d("Use cached local product list");

						} else {

							products = mContentsManager.getAllProducts(true,
									null);

							// Only a non-empty server list replaces the cache, so an empty reply
							// never wipes it, and the cached list is shown instead.
							if (products != null && products.size() > 0) {

								db.replaceProductList(products);

							} else {
								Logger.e("ContentsManager returned null");
								products = mShopProductList.size() != 0 ? mShopProductList : null;
							}
						}

						// Null here means both the server reply and the cache were empty.
						if (products == null) {
							Logger.e("Requested Products from server is null,may be something wrong.");
							mThreadResultInt = THREAD_RESULT_NO_NETWORK_FINISH;
						} else {
							mShopProductList = new ProductList(products);
							Map<String, PaymentTransaction> transaction = mBillingServiceManager
									.getPurchasedTransaction();

							// The purchased subset is computed from the transactions the billing
							// manager already holds.
							mPurchasedProductSet = mShopProductList
									.createPurchasedList(transaction);

							Logger.d("Got charged items, count is "
									+ mShopProductList.size()
									+ ", Purchaseed count is "
									+ mPurchasedProductSet.size());

							mThreadResultInt = THREAD_RESULT_OK;
							isGetProductList = true;
						}

					} catch (IOException e) {

						Logger.e(e.getMessage(), e);

						// The IOException may come from opening the cache or from the server, so
						// mShopProductList may still be null.
						if (mShopProductList == null
								|| mShopProductList.size() == 0) {
							mThreadResultInt = THREAD_RESULT_NO_NETWORK_FINISH;

						} else {

							Map<String, PaymentTransaction> transaction = mBillingServiceManager
									.getPurchasedTransaction();
							mPurchasedProductSet = mShopProductList
									.createPurchasedList(transaction);

							mThreadResultInt = THREAD_RESULT_NO_NETWORK_KEEPON;
						}
					} finally {
						if (db != null)
							db.close();
					}

					// Called from this worker thread; Dialog.dismiss hands itself to the dialog's
					// own thread, so the dismiss listener runs on the UI thread.
					dismissProgressDialog();

				}
			};

			thread.start();
		}
	}

	/**
	 * Applies the thread's result through mDismissProgress either by dismissing the showing dialog
	 * or, if the user already cancelled it, by calling the listener directly on the UI thread.
	 */
	private void dismissProgressDialog() {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		} else if (mDialog != null) {
			// The dialog was cancelled before the result came, so the result is applied here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDismissProgress.onDismiss(mDialog);
				}
			});
		}
	}

	/**
	 * The observer is registered on each resume and removed in onPause, so billing callbacks reach
	 * this screen only while it is in the foreground.
	 */
	@Override
	public void onResume() {

		super.onResume();

		mBillingServiceManager.registBillingObserver(new MyObserber(this));
		// Re-checked on each resume so a stored purchase hides the ads on return.
		initAd();
	}

	@Override
	public void onPause() {

		mBillingServiceManager.unregistBillingObserver();
		super.onPause();
	}

	/**
	 * With the remove_ad purchase stored, both ad views are hidden and the floating view is
	 * collapsed; otherwise exactly one of the two ad views stays, chosen by locale.
	 */
	private void initAd() {

		AdView adView = (AdView) findViewById(R.id.adView);
		AdlantisView adlantisView = (AdlantisView) findViewById(R.id.adlantisView);

		if (mSettingManager.hasPurchased("remove_ad")) {

			adView.setVisibility(View.GONE);
			adlantisView.setVisibility(View.GONE);

			View adAppC = findViewById(R.id.floatview_1);
			adAppC.getLayoutParams().height = 0;
			return;
		}

		// Locale.equals compares language and country, so only ja_JP keeps AdView; plain ja or
		// en_US keeps AdlantisView instead.
		if (Locale.getDefault().equals(Locale.JAPAN))
			adlantisView.setVisibility(View.GONE);
		else
			adView.setVisibility(View.GONE);
	}

	private void initActionBar() {

		// ForceOverflow keeps the overflow menu button visible for the items added with
		// SHOW_AS_ACTION_NEVER.
		setTheme(R.style.Theme_Sherlock_ForceOverflow);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bar_bg_top_normal));

	}

	/*
	 * カメラアプリを起動するIntentをポスト
	 */
	private void postCameraIntent() {

		// 出力ファイルを生成、取得
		mTmpFile = new File(FileEx.getDefaultStoragePath(this, false),
				"temp.jpg");

		// 前のtempファイル削除
		if (mTmpFile.exists())
			mTmpFile.delete();

		mTmpFile = new File(FileEx.getDefaultStoragePath(this, false),
				"temp.jpg");
		mImageUri = Uri.fromFile(mTmpFile);

		if (mImageUri == null) {
			mGuiHelper.raiseLongToast(getString(R.string.imagedata_non_available) + " (99)");
			return;
		}

		Intent intent = new Intent();

		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

		// EXTRA_OUTPUT asks the camera to write the full-size image to temp.jpg.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

		startActivityForResult(intent, REQUEST_CAMERA);
	}

	/*
	 * ギャラリーを起動するIntentをポスト
	 */
	private void postGalleryIntent() {

		// タイプを指定する。
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);

		startActivityForResult(intent, REQUEST_GALLERY);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// OKボタンが押されたときだけ実行する
		if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
			// Defaults to temp.jpg; a URI returned in the result intent replaces it only if it
			// resolves to a file with content.
			Uri uri = mImageUri;
			if (data != null && data.getData() != null) {
				Uri tempUri = data.getData();
				if (tempUri != null) {
					String scheme = tempUri.getScheme();
					if (scheme != null) {
						String strPath;
						if (scheme.equals("content")) {
							strPath = mSystemUtil.getLocalPathFromURI(tempUri);
						} else {
							strPath = tempUri.getPath();
						}
						File file = strPath == null ? null : new File(strPath);
						// File.length returns 0 for a missing file, so this also rejects paths
						// that do not exist.
						if (file != null && file.length() != 0) {
							uri = Uri.fromFile(file);
						}
					}
				}
			}

			if (uri == null) {
				mGuiHelper.raiseLongToast(getString(R.string.imagedata_non_available) + " (100)");
				return;
			}

			File file;
			{
				String scheme = uri.getScheme();
				// A URI without a scheme is taken as a plain path and skips the length check.
				if (scheme == null) {
					file = new File(uri.getPath());
				} else {
					String strPath;
					if (scheme.equals("content")) {
						strPath = mSystemUtil.getLocalPathFromURI(uri);
					} else {
						strPath = uri.getPath();
					}
					file = new File(strPath);
					if (file.length() == 0) {
						mGuiHelper.raiseLongToast(getString(R.string.imagedata_non_available) + " (101)");
						return;
					}
				}
			}

			// ファイルの回転処理
			if (!doRotate(file)) {
				mGuiHelper.raiseLongToast(getString(R.string.imagedata_non_available) + " (102)");
				return;
			}

			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setData(mImageUri);
			// The 3:4 crop matches the 480x640 size the crop result is scaled to.
			intent.putExtra("aspectX", 3);
			intent.putExtra("aspectY", 4);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("output", Uri.fromFile(mFaceFile));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());

			// ActivityNotFoundException means no app handles the crop action.
			try {
				startActivityForResult(intent, REQUEST_CROP_IMAGE);
			} catch (ActivityNotFoundException e) {
				mGuiHelper.raiseToast(getString(R.string.no_trimmer));
			}

		} else if (requestCode == REQUEST_GALLERY
				&& resultCode == Activity.RESULT_OK) {

			Uri uri = data.getData();

			if (uri == null) {
				mGuiHelper.raiseLongToast(getString(R.string.imagedata_non_available) + " (201)");
				return;
			}

			String uriStr;
			// A relative URI has no scheme, so it is resolved through getLocalPathFromURI like a
			// content URI.
			if (uri.isRelative()) {
				uriStr = mSystemUtil.getLocalPathFromURI(uri);
			} else {
				if (uri.getScheme().equals("content")) {
					uriStr = mSystemUtil.getLocalPathFromURI(uri);
				} else {
					uriStr = uri.getPath();
				}
			}
			if (uriStr == null) {
				mGuiHelper.raiseLongToast(getString(R.string.imagedata_non_available) + " (203)");
				return;
			}
			File file = new File(uriStr);
			if (file.length() == 0) {
				mGuiHelper.raiseLongToast(getString(R.string.imagedata_non_available) + " (202)");
				return;
			}

			// Gallery images go to the crop unrotated; only the camera branch calls doRotate.
			try {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setData(uri);
				intent.putExtra("aspectX", 3);
				intent.putExtra("aspectY", 4);
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("output", Uri.fromFile(mFaceFile));
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG
						.name());
				startActivityForResult(intent, REQUEST_CROP_IMAGE);
			} catch (ActivityNotFoundException e) {
				mGuiHelper.raiseToast(getString(R.string.no_trimmer));
			}

		} else if (requestCode == REQUEST_CROP_IMAGE
				&& resultCode == Activity.RESULT_OK) {

			// The crop app wrote face.jpg through the output extra, so the file is read from
			// there.
			Bitmap bitmap = BitmapFactory.decodeFile(mFaceFile
					.getAbsolutePath());
			if (bitmap != null) {
				// Scaled to 480x640 and written back over face.jpg at quality 100; the unscaled
				// bitmap is recycled once the scaled one exists.
				Bitmap scaledBitmap = BitmapEx.createDesignatedSizedBitmap(bitmap,
						480, 640);
				bitmap.recycle();
				try {
					FileEx.writeBitmapAsJpeg(scaledBitmap, mFaceFile
							.getAbsolutePath(), 100);
				} catch (FileNotFoundException e) {
					mGuiHelper.raiseToast("FileNotFoundException");
					e.printStackTrace();
					// A write failure closes the screen instead of continuing with a partial file.
					finish();
					return;
				} catch (IOException e) {
					mGuiHelper.raiseToast("IOException");
					e.printStackTrace();
					finish();
					return;
				}
				// The start screen is not finished, so going back from ActivityConversion returns
				// here.
				showNextActivity();
			} else {
				mGuiHelper.raiseLongToast(getString(R.string.imagedata_non_available) + " (301)");
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reads the EXIF orientation, decodes the file downsampled so both sides are at most 1280,
	 * rotates it upright and inserts it into the media store; returns false if EXIF cannot be read
	 * or the insert fails.
	 */
	private boolean doRotate(File file) {

		// 画像の回転角度を調べる
		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(file.getAbsolutePath());
		} catch (IOException e) {
			mGuiHelper.raiseToast("IOException");
			e.printStackTrace();
			return false;
		}
		int exOrientation = exifInterface.getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		int rotate = 0;
		switch (exOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotate = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotate = 270;
			break;
		default:
			rotate = 0;
			break;
		}

		// 縮小して読み込み、回転角に従って画像を回転
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Bounds-only decoding reads the size without allocating pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
		int width = opt.outWidth;
		int height = opt.outHeight;
		int max_scale = 1280;
		int scale = 1;

		// Halves until both sides fit; e.g. 4000x3000 becomes 2000x1500 then 1000x750, giving
		// inSampleSize 4, a power of two as BitmapFactory expects.
		while (width > max_scale || height > max_scale) {
			width = width / 2;
			height = height / 2;
			scale = scale * 2;
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = scale;
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
		} catch (OutOfMemoryError e) {
			Logger.d("OutOfMemoryError scale * 2");
			// On OutOfMemoryError the decode is retried once at half that resolution.
			opt.inSampleSize = scale * 2;
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
		}
		if (rotate != 0) {
			bmp = BitmapEx.rotateBitmap(bmp, rotate);
		}

		// メディアに登録
		String url = MediaStore.Images.Media.insertImage(this.getContentResolver(), bmp,
				null, null);

		if (url == null) {
			return false;
		} else {
			mImageUri = Uri.parse(url);
		}

		return true;
	}

	private void showNextActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ActivityConversion.class);
		startActivity(intent);
	}

	/**
	 * ViewPager内ページのアイテム
	 */
	private class PageItem {

		private String mTitle;

		public String getTitle() {
			return mTitle;
		}

		public PageItem(String title) {

			this.mTitle = title;
		}
	}

	/**
	 * Exposes a fixed two pages: page 0 has the camera and gallery buttons, page 1 the shop list,
	 * and titles come from getTitle for the tabs.
	 */
	private class MyPagerAdapter extends PagerAdapter implements
			ViewPagerTabProvider {

		private List<PageItem> mList;

		public MyPagerAdapter(List<PageItem> items) {

			this.mList = items;
		}

		/* ページ内のviewを破棄 */
		@Override
		public void destroyItem(View container, int position, Object object) {

			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View view) {

		}

		@Override
		public int getCount() {

			return 2;
		}

		/* ページ内のviewを生成 */
		@Override
		public Object instantiateItem(View container, int position) {

			// A page is inflated anew each time it is instantiated and removed in destroyItem, so
			// rebuilding the shop page also replaces mShopListView.
			View rootLayout = initViews(position);

			((ViewPager) container).addView(rootLayout);
			return rootLayout;
		}

		private View initViews(int position) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = null;

			if (position == 0) {

				layout = inflater.inflate(R.layout.pager_start, null);

				layout.findViewById(R.id.button_from_camera).setOnClickListener(
						mButtonClick);
				layout.findViewById(R.id.button_from_gallery)
						.setOnClickListener(mButtonClick);

			} else if (position == 1) {

				layout = inflater.inflate(R.layout.activity_start_shop, null);

				// ListView setting
				mShopListView = (ListView) layout.findViewById(R.id.listView);

				// Before the first load finishes, the page shows an empty list; the dismiss
				// listener fills it later.
				if (mShopProductList == null)
					updateShopListView(new ArrayList<Product>(0));
				else
					updateShopListView(mShopProductList);
			}

			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {

			return null;
		}

		@Override
		public void startUpdate(View view) {

		}

		@Override
		public String getTitle(int position) {

			String title;
			if (position == 0) {
				title = getString(R.string.pager_title_start);
			} else {
				title = getString(R.string.pager_title_shop);
			}

			return title;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// create items
		menu.add(Menu.NONE, OPTIONS_MENU_APP_INFO, 3, getString(R.string.menu_info))
				.setIcon(android.R.drawable.ic_menu_info_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, OPTIONS_MENU_SODA, 1, getString(R.string.menu_soda)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, OPTIONS_MENU_APPC, 2, getString(R.string.menu_appc))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case OPTIONS_MENU_APP_INFO:
			mGuiHelper.createInfoDialog(R.drawable.ic_launcher, R.string.app_name,
					R.string.info_message, R.string.mailto, R.string.mail_address,
					R.string.mail_subject, R.string.choose_email_client).show();
			break;

		case OPTIONS_MENU_SODA:
			// Opens a store web page in whichever app handles ACTION_VIEW for it.
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
			startActivity(it);
			break;

		case OPTIONS_MENU_APPC:
			// The promotion list opens in the SDK's WebViewActivity with type pr_list.
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("type", "pr_list");
			startActivity(intent);
			break;
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			break;
		}
		// Returns true for any item, including ones not matched above.
		return true;
	}
	
	/**
	 * Receives billing callbacks while registered between onResume and onPause.
	 */
	private class MyObserber extends BillingObserver {

		public MyObserber(Activity activity) {
			super(activity);
		}

		@Override
		public void onRestoreTransactionHistory(int purchasedItemCount) {

			// A negative count marks a failed restore.
			if (purchasedItemCount >= 0) {

				Logger.d("transaction restore is success, stored transaction count is "
						+ purchasedItemCount);

				if (purchasedItemCount > 0) {

					// Before the first list load, nothing is done here; the load itself computes
					// the purchased subset from the restored transactions.
					if (isGetProductList) {

						Map<String, PaymentTransaction> payments = mBillingServiceManager
								.getPurchasedTransaction();

						if (mShopProductList == null
								|| mShopProductList.size() <= 0) {

							Logger.e("This is bad case, something wrong");
						} else {

							mPurchasedProductSet = mShopProductList
									.createPurchasedList(payments);
							Logger.d("At transactionHistory, Called recreatePagerView method");
						}

						setRemoveAsPurchased(payments);
					}

				} else {
					Logger.d("There is no purchased transaction do nothing");
				}

			} else {
				Logger.e("transaction restore count is -1, may be network error");
			}
		}

		@Override
		public void onBillingSupported(boolean supported, BillingItemType type) {

			// Second step of doCheckAvailableAndroidMarket: a supported in-app answer starts the
			// restore if it has not completed.
			if (supported && type == BillingItemType.ItemTypeInApp) {

				SpcmsSdkSetting pref = mSpCms
						.getSetting(ActivityStart.this.getApplicationContext());

				if (pref.isRestoreCompleted() == false) {
					mBillingServiceManager.restoreTransactions();
					Logger.d("Start restore transaction process from Observer at ActivityGrid");
				}
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {

			// Only a PURCHASED state for an item in the shop list updates the ads and shows the
			// delivered toast. Before mShopProductList is loaded, the list's own load applies it.
			if (purchaseState.equals(Consts.PurchaseState.PURCHASED)) {

				Logger.d("Purchased transaction process is finished, Service id: "
						+ itemId);

				// SpCms 購入済み更新処理
				Product product = mShopProductList == null ? null : mShopProductList.findByServiceId(
						itemId);

				if (product != null) {

					Map<String, PaymentTransaction> payment = mBillingServiceManager
							.getPurchasedTransaction();

					setRemoveAsPurchased(payment);

					// Recomputed after setRemoveAsPurchased so the purchased subset includes the
					// new item.
					mPurchasedProductSet = mShopProductList.createPurchasedList(payment);
					
					String productName;
					// The Japanese name is used only under the ja_JP locale, matching the check in
					// initAd.
					if (Locale.getDefault().equals(Locale.JAPAN))
						productName = product.getName("ja");
					else
						productName = product.getName();
					
					mGuiHelper.raiseToast(productName
							+ ActivityStart.this.getString(R.string.delivered));
				}

			} else if (purchaseState == Consts.PurchaseState.CANCELED) {

				Logger.d("Get " + purchaseState.toString()
						+ ", App ignore this "
						+ " state at UI Thread.");
			}

		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {

		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {

			// The restore response code is only logged; the outcome is handled in
			// onRestoreTransactionHistory.
			Logger.d(responseCode.name());

		}
	}

}
