/*
 * Shows the shop's product list and drives in-app purchases through the SpCms billing service
 * manager. onCreate builds the SpCms objects and an empty list. onResume then starts
 * doShopProductList, whose worker thread reads cached products, refreshes them from the server
 * when needed and stores an outcome code in mThreadResultInt. The progress dialog's dismiss
 * listener reads that code on the UI thread and either rebuilds the list or closes the screen. A
 * billing observer, live between onResume and onPause, rebuilds the purchased set on purchase and
 * restore events and, through setRemoveAsPurchased, marks the ad-removal product as bought.
 */
package jp.co.vellato.android.mangagenerator;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.vellato.android.uiframework.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.mangagenerator.model.CacheDatabase;
import jp.co.vellato.android.mangagenerator.model.ProductList;
import jp.co.vellato.android.mangagenerator.model.SceneData;
import jp.co.vellato.android.mangagenerator.util.ViewUtil;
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

public class ActivityShop extends SherlockActivity {
	
	/** 各種Activityインスタンス */
	private SettingManager mSettingManager;
	/**
	 * Passed as the owner of detail dialogs, because inside the anonymous listeners below "this"
	 * would be the listener.
	 */
	private Activity mCurrentActivity = ActivityShop.this;
	
	/** トースト・プログレスダイアログ表示用ヘルパー */
	private GuiHelper mGuiHelper = new GuiHelper(ActivityShop.this);
	
	
	/** 商品リスト取得済みフラグ */
	private boolean isGetProductList = false;
	
	// 定数値
	/** メニューアイテム用定数 */
	private static final int MENU_OTHERS = 0;
	private static final int MENU_OTHERS_SODA = 2;
	private static final int MENU_OTHERS_APPINFO = 3;
	
	
	/** SpCMSライブラリ */
	protected BillingServiceManager mBillingServiceManager;
	protected ContentsManager mContentsManager;
	protected SpCms mSpCms;
	
	/** ショップの商品リストと購入済み商品リスト */
	private ProductList mShopProductList;
	/**
	 * Subset of mShopProductList that matches purchased transactions; rebuilt after each load and
	 * after each purchase or restore event.
	 */
	private ProductList mPurchasedProductSet;
	/**
	 * Assigned in onCreate; updateShopListView and setRemoveAsPurchased both read it without a
	 * null check.
	 */
	private ListView mShopListView = null;
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
		
		// コンテンツディレクトリ取得
		SceneData.contentsDir = new File(getExternalFilesDir(null),"contents");
		
		// Later used by setRemoveAsPurchased to record that the ad-removal product was bought.
		mSettingManager = SettingManager.getInstance(this);
		
		
		// ActionBarの設定
		initActionBar();
		
		// メインViewを設定する
		setContentView( R.layout.activity_start_shop );
		
		// SpCmsを初期化
		mSpCms = new SpCms(getApplicationContext());

		// コンテントマネージャーを初期化。各種API経由で必要な情報をRESTfulAPIで取得する際に利用する。
		mContentsManager = mSpCms.getContentsManager();
		
		
		// ビリングサービスを初期化
		mBillingServiceManager = mSpCms.createBillingService(getApplicationContext());
		
		//マーケットが利用可能か問い合わせる
		doCheckAvailableAndroidMarket(mSpCms);
		
		// Must be assigned before updateShopListView below, which sets its adapter.
		mShopListView = (ListView) findViewById(R.id.listView);
		
		// On a fresh onCreate nothing has assigned mShopProductList yet, so the list starts empty;
		// the real products arrive through doShopProductList from onResume.
		if(mShopProductList==null){
			List<Product> shopItems = new ArrayList<Product>(0);
			updateShopListView(shopItems);
		}else{
			updateShopListView(mShopProductList);
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Google AnalyticsのVIEW送信
		EasyTracker.getInstance().activityStart(this);
		
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Google AnalyticsのVIEW送信
		EasyTracker.getInstance().activityStop(this);
		
	}


	/**
	 * Android Marketが利用可能か問い合わせる
	 */
	private void doCheckAvailableAndroidMarket(SpCms spcms){
		
		// On the first run only the billing-supported check is sent, and
		// MyObserber.onBillingSupported starts the restore. Once the setting reports that check as
		// complete, the restore is requested here until it reports restore completed.
		SpcmsSdkSetting setting = spcms.getSetting(getApplicationContext());
		
		if(!setting.isSupportedCheckComplete(BillingItemType.ItemTypeInApp)){
			boolean checkResult = mBillingServiceManager.checkBillingSupported(BillingItemType.ItemTypeInApp);
			if(!checkResult){
				Logger.e("Failed to connect android market at isSupported check");
				mGuiHelper.raiseLongToast(getString(R.string.failed_connecting_googleplay));
			}
		}else{
			
			if(!setting.isRestoreCompleted()){
				Logger.d("Start restore transaction process");
				
				// 購入履歴リストア
				boolean checkResult = mBillingServiceManager.restoreTransactions();
				if(!checkResult){
					Logger.e("Failed to connect android market at restore transaction request");
					mGuiHelper.raiseLongToast(getString(R.string.failed_connecting_googleplay));
				}
			}
		}
		
	}
	
	
	
	/**
	 * マーケットから取得した商品リストをListViewに表示
	 * @param items 
	 */
	private void updateShopListView(List<Product> items){
		
		// A new adapter is built on every call from the given items and the purchased transactions
		// current at that moment, so the purchase marks follow billing state at call time.
		ProductList products = new ProductList(items);
		Map<String,PaymentTransaction> payments = mBillingServiceManager.getPurchasedTransaction();
		
		ProductListAdapter adapter = new ProductListAdapter(getApplicationContext(), products, payments);
		
		// When an adapter is being replaced, the previously selected position is read first and
		// restored afterwards, so a refresh keeps the selection.
		if(mShopListView.getAdapter()!=null){
			int selctIndex = mShopListView.getSelectedItemPosition();
			mShopListView.setAdapter(adapter);
			mShopListView.setSelection(selctIndex);
		}else{
			mShopListView.setAdapter(adapter);
		}
		
		// 本タップ時イベント定義
		mShopListView.setOnItemClickListener(mShopProductClick);
		
		// 広告削除アイテムの購入確認
		if(mShopProductList!=null){
			// setRemoveAsPurchased reads mShopProductList, so the call is made only once a list
			// exists; the empty-list call from onCreate skips it.
			setRemoveAsPurchased(payments);
		}else{
			Logger.d("Shop items is null, ignore remove ad method call");
		}
	}

	/**
	 * The position indexes mShopProductList, which matches the rows because each adapter after
	 * loading is built from that same list.
	 */
	private AdapterView.OnItemClickListener mShopProductClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	Product storedProduct = mShopProductList.get(position);
        	// Ad-type products skip the detail dialog and send a purchase request for their
        	// service id straight away.
        	if(storedProduct.getCategory() == Product.Category.Advertisement){
        		boolean result = mBillingServiceManager.requestPurchase(storedProduct.getServiceId(),BillingItemType.ItemTypeInApp,null);
        		if(!result){
        			mGuiHelper.raiseToast(getString(R.string.failed_connecting_googleplay));
        			Logger.e("Failed to connect android market service");
        		}else{
        			Logger.d("Sent Purchased request to android market Service, This is advrtisment type");
        		}
        	}else{
        		// Products that already carry their items open the detail dialog directly;
        		// otherwise the full product is fetched by id on a worker thread.
        		if(storedProduct != null && storedProduct.hasItems()){
    				DialogProductDetail detailDialog = new DialogProductDetail(mCurrentActivity,storedProduct);
    				detailDialog.setCancelable(true);
    				detailDialog.show();
    			}else{
    				final int productId = storedProduct.getId();
    				final Dialog progressDialog = mGuiHelper.createCustomProgressDialog();
    				progressDialog.setCancelable(true);
    				progressDialog.show();
    				// Created on the UI thread, so the worker's post below runs there, where the
    				// dialog may be dismissed and the detail dialog shown.
    				final Handler handler = new Handler();
    				
    				new Thread(){
    					@Override
						public void run() {
							try {
								final Product product = mContentsManager.getProduct(productId);
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										DialogProductDetail dialog = new DialogProductDetail(mCurrentActivity,product);
										dialog.setOwnerActivity(ActivityShop.this);
						    			dialog.setCancelable(true);
						    			dialog.show();
									}
								});
								
							} catch (IOException e) {
								Logger.e(e.getMessage(),e);
								progressDialog.dismiss();
								mGuiHelper.raiseToast(getString(R.string.failed_getting_data));
							}
						}
					}.start();
    			}
        	}
        }
    };
    

	// データリクエストのレスポンスを保持するためのステータス値
	private final static int THREAD_RESULT_NOT_FINISH = 0;
	/**
	 * OK means a list from the server or the cache is ready. NO_NETWORK_FINISH means there is no
	 * list at all, and the screen closes. NO_NETWORK_KEEPON means the server failed but a cached
	 * list is shown.
	 */
	private final static int THREAD_RESULT_OK = 1;
	private final static int THREAD_RESULT_NO_NETWORK_FINISH = 2;
	private final static int THREAD_RESULT_NO_NETWORK_KEEPON = 3;
	/**
	 * Written by the loading thread and read by mDismissProgress on the UI thread; reset to
	 * NOT_FINISH when each load starts.
	 */
	private int mThreadResultInt = THREAD_RESULT_NOT_FINISH;
	
	/**
	 * Never set back to null in this class, so after the first load it makes doShopProductList
	 * skip any further load.
	 */
	private Dialog mDialog = null;
	
	
	/**
	 * 課金アイテム一覧を取得
	 */
	private void doShopProductList(final boolean isAccessServerAlready){
		
		// isAccessServerAlready false forces a server fetch even when a cache exists, while true
		// reuses a non-empty cache. onResume passes isGetProductList, which is false on the first
		// load, so that load always reaches the server.
		if(mDialog==null){
			//プログレスダイアログを表示
			mDialog = mGuiHelper.createCustomProgressDialog();
			mDialog.setCancelable(true);
			// The result is applied in this dismiss listener rather than in the worker thread. The
			// list therefore updates only through dismissProgressDialog.
			mDialog.setOnDismissListener(mDismissProgress);
			
			mDialog.show();
			
			// アイテム一覧を取得する
			new Thread() {
				@Override
				public void run() {
					
					mThreadResultInt = THREAD_RESULT_NOT_FINISH;
					
					try {
						
						CacheDatabase db = new CacheDatabase(getApplicationContext());
						List<Product> products = db.findAllProducts(CacheDatabase.SortOrder.OrderDes);
						
						Logger.d("local data found, count is" + products.size());
						
						// 通信エラー時はキャッシュ済みのリストを利用する
						mShopProductList = new ProductList(products);
						
						// Example: with 5 cached products and isAccessServerAlready true, the
						// server is skipped. With the same cache but false, or with 0 cached rows,
						// getAllProducts is called.
						if ( products == null || products.size() == 0 || isAccessServerAlready == false ) {
							// 全件取得
							products = mContentsManager.getAllProducts(true,null);
							
							// Only a non-empty server result replaces the cached rows in the
							// database.
							if(products!=null && products.size() > 0){
								// DB保存
								db.replaceProductList(products);
								
							}else{
								// An empty server result falls back to the cached list loaded
								// above. Without a cache it is treated as no data and ends the screen.
								products = mShopProductList.size() != 0 ? mShopProductList : null;
								Logger.e("ContentsManager returned null");
							}
							
						}else{
							Logger.d("Use cached local product list");
						}
						
						// Null here means neither the server nor the cache gave any product.
						if ( products == null ) {
							
							Logger.e("Requested Products from server is null,may be something wrong.");
							mThreadResultInt = THREAD_RESULT_NO_NETWORK_FINISH;
							
						}else{
							
							// Rebuilt from whichever list was chosen above, server or cache,
							// before the purchased subset is derived from it.
							mShopProductList = new ProductList(products);
							Map<String, PaymentTransaction> transaction = mBillingServiceManager.getPurchasedTransaction();
							
							mPurchasedProductSet = mShopProductList.createPurchasedList(transaction);
							Logger.d("Got charged items, count is " + mShopProductList.size() + ", Purchaseed count is " + mPurchasedProductSet.size());
							mThreadResultInt = THREAD_RESULT_OK;
							// Lets MyObserber handle restored transactions, and makes a later load
							// reuse the cache.
							isGetProductList = true;
						}
						
					} catch (IOException e) {
						
						Logger.e(e.getMessage(), e);
						// Uses the cache list assigned before the server call. With 3 cached rows
						// the screen stays up with KEEPON; with none, or if the failure came
						// before that assignment, it ends.
						if(mShopProductList!=null && mShopProductList.size()!=0){
							Map<String, PaymentTransaction> transaction = mBillingServiceManager.getPurchasedTransaction();
							mPurchasedProductSet = mShopProductList.createPurchasedList(transaction);
							mThreadResultInt = THREAD_RESULT_NO_NETWORK_KEEPON;
						}else{
							mThreadResultInt = THREAD_RESULT_NO_NETWORK_FINISH;
						}
						
					}
					
					// This is what hands mThreadResultInt to mDismissProgress.
					dismissProgressDialog();
				}
			}.start();
		}
	}
	
	private DialogInterface.OnDismissListener mDismissProgress = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// If the user cancels the dialog before the worker finishes, the value is still
			// NOT_FINISH and the default branch ignores it. dismissProgressDialog then applies the
			// result when it comes.
			switch (mThreadResultInt) {
				// Runs on the UI thread because dialog listeners are called there, so the adapter
				// may be replaced safely.
				case THREAD_RESULT_OK:
					/* データ取得OK ---> リストを更新 */
					updateShopListView(mShopProductList);
					break;
				case THREAD_RESULT_NO_NETWORK_FINISH:
					
					mGuiHelper.raiseToast(getString(R.string.failed_getting_data));
					// Closes the shop when no product list could be obtained from the server or
					// the cache.
					finish();
					break;
					
				case THREAD_RESULT_NO_NETWORK_KEEPON:
					Logger.d("Network error, used local cached data");
					updateShopListView(mShopProductList);
					break;
					
				default:
					break;
			}
		}
		
	};
	
	/**
	 * ダイアログを非表示にする
	 */
	private void dismissProgressDialog() {
		// Dismissing a showing dialog fires mDismissProgress, which applies the result.
		if(mDialog!=null && mDialog.isShowing()){
			mDialog.dismiss();
		}else if(mDialog!=null){
			// The dialog was cancelled before the result came, so the result is applied here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDismissProgress.onDismiss(mDialog);
				}
			});
		}
	}
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// 広告設定
		ViewUtil.setAdVisibility(this);
		
		// A new observer is registered on each resume and removed in onPause, so billing callbacks
		// reach this screen only while it is in the foreground.
		mBillingServiceManager.registBillingObserver(new MyObserber(this));
		
		// ページ表示用コンテンツ一覧データを読み込む
		if(mShopProductList==null){
			// This starts at most one load, because mDialog blocks any second call.
			doShopProductList(isGetProductList);
		}
	}
	
	@Override
	public void onPause() {
		
		// Unregistered before super.onPause, matching the registration made in onResume.
		mBillingServiceManager.unregistBillingObserver();
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		ViewUtil.closeAdView(this);
		super.onDestroy();
	}
	
	/**
	 * バックボタン押下時の処理
	 */
	@Override
	public void onBackPressed() {
		// has_scene_activity defaults to true, so only callers that pass false get the scene
		// selection screen opened in place of a plain back.
		if ( getIntent().getBooleanExtra("has_scene_activity", true) ) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, jp.co.vellato.android.mangagenerator.ActivitySelectScene.class);
			startActivity(intent);
			// Zero resources turn off the transition animation for the switch.
			overridePendingTransition(0, 0);
			finish();
		}
	}
	
	
	///////////////////////////////
	//    ActionBar              //
	///////////////////////////////
	/**
	 * Activity表示直後はこのメソッドでActivityに表示するActionBarを決定、編集する。
	 */
	private void initActionBar() {
		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(getString(R.string.shop));
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
	}
	
	private Menu mMainMenu;
	private SubMenu mSubMenuOthers;
	
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event) {
		
		boolean isConsumed = false;
		
		// Consumes the menu key only when both menu fields are set; otherwise the default key
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_MENU && mMainMenu != null && mSubMenuOthers != null) {
			
			// メニューボタンでサブメニューを開く
			mMainMenu.performIdentifierAction(mSubMenuOthers.getItem().getItemId(), 0);
			
			isConsumed = true;
			
		} else {
			isConsumed = super.onKeyUp(keyCode, event);
		}
		
		return isConsumed;
		
	}
	
	
	/**
	 * Billing callbacks for this screen, built with this activity. It reads the activity's list
	 * and billing fields directly.
	 */
	private class MyObserber extends BillingObserver{

		public MyObserber(Activity activity) {
			super(activity);
		}

		@Override
		public void onBillingSupported(boolean supported,BillingItemType type) {
			
			// Completes the restore chain that doCheckAvailableAndroidMarket's first-run support
			// check begins, if restore is not yet marked complete.
			if(supported){
				if(type == BillingItemType.ItemTypeInApp){
					SpcmsSdkSetting setting = mSpCms.getSetting(getApplicationContext());
	        		if(!setting.isRestoreCompleted()){
	        			mBillingServiceManager.restoreTransactions();
	        			Logger.d("Start restore transaction process from Observer at ActivityGrid");
	        		}
				}
			}
			
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,String itemId, int quantity, long purchaseTime,String developerPayload) {
			if(purchaseState.equals(Consts.PurchaseState.PURCHASED)){
				Logger.d("Purchased transaction process is finished, Service id: " + itemId);
				// Purchases whose service id is not in the loaded list are ignored.
				Product product = mShopProductList.findByServiceId(itemId);
				
				if(product!=null){
					
					Map<String, PaymentTransaction> payment = mBillingServiceManager.getPurchasedTransaction();
					// Refreshes the adapter's purchase marks and the ad visibility before the
					// purchased subset is rebuilt.
					setRemoveAsPurchased(payment);
					mPurchasedProductSet = mShopProductList.createPurchasedList(payment);
					
					// Uses the Japanese product name only when the default locale is exactly
					// Japan.
					String productName = Locale.getDefault().equals(Locale.JAPAN) ? product.getName("ja") : product.getName();
					
					mGuiHelper.raiseToast(productName + getString(R.string.delivered));
				}
			}else if(purchaseState == Consts.PurchaseState.CANCELED){
				Logger.d("Get " + purchaseState.toString() + ", App ignore this  state at UI Thread.");
			}
		}
		
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,Consts.ResponseCode responseCode) {
			
		}

		@Override
		public void onRestoreTransactionsResponse( BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			// レスポンスコードをログ出力
			Logger.d(responseCode.name());
		}

		@Override
		public void onRestoreTransactionHistory(int size) {
			// A size of -1 signals failure and 0 means there is nothing to restore. A positive
			// count refreshes the purchase state, but only once a product list has loaded.
			if(size>=0){
				Logger.d("transaction restore is success, stored transaction count is " + size);
				if(size>0){
					if(isGetProductList){
						Map<String, PaymentTransaction> payments = mBillingServiceManager.getPurchasedTransaction();
						if(mShopProductList!=null && mShopProductList.size()>0){
							mPurchasedProductSet = mShopProductList.createPurchasedList(payments);
							Logger.d("At transactionHistory, Called recreatePagerView method");
						}else{
							Logger.e("This is bad case, something wrong");
						}
						// 広告が存在するかチェックする
						setRemoveAsPurchased(payments);
					}
				}else{
					Logger.d("There is no purchased transaction do nothing");
				}
			}else{
				Logger.e("transaction restore count is -1, may be network error");
			}
		}
	}
	
	
	/**
	 * 広告削除アイテムが購入済みなら広告を削除する
	 */
	private boolean setRemoveAsPurchased(Map<String, PaymentTransaction> payment){
		
		boolean result = false;
		Map<String, PaymentTransaction> payments = mBillingServiceManager.getPurchasedTransaction();
        // Settings, adapter and ad visibility change only when an ad-type product exists and its
        // service id is among the purchased transactions; only then is true returned.
        Product adProduct = mShopProductList.findAdTypeProduct();
        if(adProduct!=null && payments.containsKey(adProduct.getServiceId())){
        	mSettingManager.setPurchased(adProduct.getServiceId(), true);
        	// Listの表示を更新する
        	ProductListAdapter productAdapter = (ProductListAdapter) mShopListView.getAdapter();
        	// Pushes the transactions into the adapter shown now so its rows redraw with the new
        	// purchase marks.
        	productAdapter.setPaymentTransaction(payments);
        	productAdapter.notifyDataSetInvalidated();
        	// 広告表示を更新
        	ViewUtil.setAdVisibility(this);
        	
        	Logger.d("Removing Ad, because ofuser purchased ad");
        	result = true;
        }else{
        	Logger.d("Ad remove product not found or user not purchased");
        	result = false;
        }
        
        return result;
	}
}
