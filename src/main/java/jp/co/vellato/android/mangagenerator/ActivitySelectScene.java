/*
 * Lets the user pick a scene and returns RESULT_OK with the choice recorded in SettingManager. A
 * ViewPager shows two free pages, positions 0 and 1, built from AppConfig.SCENE_RIDS, followed by
 * one page per purchased product. Those products come from CacheDatabase, filtered by the billing
 * transactions. Tapping a free icon stores its page and index and finishes at once. Tapping a
 * purchased scene runs GetSceneData, which reads the scene from the cache database, downloads and
 * unpacks its zip when no local images exist, then stores the file paths and finishes. The offset
 * of 2 between pager positions and purchased-list indices is shared by the adapter, the tab titles
 * and the click listener. mGetTask tracks the running download so onDestroy can cancel it.
 */
package jp.co.vellato.android.mangagenerator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.astuetz.viewpagertabs.ViewPagerTabProvider;
import com.astuetz.viewpagertabs.ViewPagerTabs;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.uiframework.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.mangagenerator.model.CacheDatabase;
import jp.co.vellato.android.mangagenerator.model.ProductList;
import jp.co.vellato.android.mangagenerator.model.SceneData;
import jp.co.vellato.android.mangagenerator.util.ImageCache;
import jp.co.vellato.android.mangagenerator.util.ThumbnailDownloder;
import jp.co.vellato.android.mangagenerator.util.ViewUtil;
import jp.co.vellato.android.spcms.BillingServiceManager;
import jp.co.vellato.android.spcms.ContentsManager;
import jp.co.vellato.android.spcms.SpCms;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.model.Item;
import jp.co.vellato.android.spcms.model.Product;

public class ActivitySelectScene extends SherlockActivity {
    /**
     * Item id of the cart action added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_SHOP = 0;
    private static final int MENU_OTHERS = 1;
    private static final int MENU_OTHERS_SODA = 3;
    private static final int MENU_OTHERS_APPINFO = 4;

    /**
     * Kept so onKeyUp can route the hardware menu key through this menu.
     */
    private Menu mMainMenu;
    /**
     * When non-null, a menu key press performs this submenu's own item instead of the default key
     * handling.
     */
    private SubMenu mSubMenuOthers;
    private GuiHelper mGuiHelper = new GuiHelper(this);
    private SettingManager mSettingManager;
    protected BillingServiceManager mBillingServiceManager;
    protected SpCms mSpCms;
    protected ContentsManager mContentsManager;
    /**
     * Every cached product, in the descending order read in onCreate.
     */
    private ProductList mShopProductList;
    /**
     * Subset with purchase records; pager page n+2 shows element n of this list.
     */
    private ProductList mPurchasedProductSet;

    /**
     * One listener shared by all paid pages, so the product comes from the pager's current page
     * rather than from the grid. For example, the third tab (pager index 2) maps to purchased
     * product 0. The grid position indexes the product's items, which matches the scene list built
     * in setPuchasedPageView.
     */
    private AdapterView.OnItemClickListener mPurchasedSceneClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            int purchasedPosition = pager.getCurrentItem() - 2;
            Logger.d("Current purchased page position is " + purchasedPosition);

            Product mProduct = (Product) mPurchasedProductSet.get(purchasedPosition);
            Map<String, PaymentTransaction> payments = mBillingServiceManager.getPurchasedTransaction();

            // A charged product without a transaction in the current billing state ignores taps
            // silently.
            if (mProduct.isChargedProduct() && !payments.containsKey(mProduct.getServiceId())) {
                return;
            }

            Item clickedItem = mProduct.getItems().get(position);
            // Kept in a field so onDestroy can cancel it; starting a new task replaces the
            // reference.
            mGetTask = new GetSceneData();
            mGetTask.execute(new Integer[]{mProduct.getId(), clickedItem.getId()});
        }
    };
    /**
     * Null whenever no scene download is running; both onPostExecute and onCancelled reset it.
     */
    private GetSceneData mGetTask = null;
    /**
     * Used as the Context for the shop intent.
     */
    private Activity mCurrentActivity = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static directory for scene contents under the app's external files, set before any
        // SceneData is built or unpacked here.
        SceneData.contentsDir = new File(getExternalFilesDir(null), "contents");
        mSettingManager = SettingManager.getInstance(this);
        initActionBar();
        setContentView(R.layout.activity_start_main);

        this.mSpCms = new SpCms(this.getApplicationContext());
        mContentsManager = mSpCms.getContentsManager();
        // The billing manager must exist before the purchased list is computed a few lines below.
        mBillingServiceManager = mSpCms.createBillingService(this.getApplicationContext());

        ViewPager pager = (ViewPager) findViewById(R.id.pager);

        List<PageItem> pages;
        MyPagerAdapter adapter;

        CacheDatabase db = new CacheDatabase(getApplicationContext());

        // The product list is read once per creation and the database is closed right after.
        // Purchases made later are not shown until the activity is created again.
        List<Product> products = db.findAllProducts(CacheDatabase.SortOrder.OrderDes);
        if (db != null) {
            db.close();
        }
        Map<String, PaymentTransaction> payment = this.mBillingServiceManager.getPurchasedTransaction();

        mShopProductList = new ProductList(products);
        // Keeps only products that the payment map supports, according to ProductList's own rule.
        mPurchasedProductSet = mShopProductList.createPurchasedList(payment);

        // Holds titles for the paid tabs only; getTitle names the two free tabs itself.
        pages = new ArrayList<ActivitySelectScene.PageItem>(mPurchasedProductSet.size());
        for (Product p : mPurchasedProductSet) {
            String productName;
            // A Japanese default locale uses the "ja" name and any other locale the default name,
            // the same rule setPuchasedPageView applies.
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                productName = p.getName("ja");
            } else {
                productName = p.getName();
            }
            PageItem pageItem = new PageItem(productName);
            pages.add(pageItem);
        }

        adapter = new MyPagerAdapter(pages);
        pager.setAdapter(adapter);

        ViewPagerTabs tabs = (ViewPagerTabs) findViewById(R.id.tabs);
        // The tabs draw their labels through MyPagerAdapter.getTitle, as a ViewPagerTabProvider.
        tabs.setViewPager(pager);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with activityStop in onStop so analytics sees one session per visible period.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ad visibility is re-applied on every resume.
        ViewUtil.setAdVisibility(this);
    }

    @Override
    protected void onDestroy() {
        ViewUtil.closeAdView(this);
        // A running download must not touch this screen once it is gone.
        if (mGetTask != null) {
            // cancel(false) lets doInBackground finish, but onCancelled then runs instead of
            // onPostExecute, so no settings are written and finish is not called again. The dialog
            // is dismissed here directly because its window is going away.
            mGetTask.cancel(false);
            mGetTask.mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private BindData[] createBindDatas(int pageNumber) {
        // Makes one BindData per row of SCENE_RIDS[pageNumber], using element 2 of each row as the
        // icon resource. Only pages 0 and 1 call it, one for each free tab.
        BindData[] mDatas = new BindData[AppConfig.SCENE_RIDS[pageNumber].length];

        for (int i = 0; i < mDatas.length; i++) {
            mDatas[i] = new BindData(AppConfig.SCENE_RIDS[pageNumber][i][2]);
        }

        return mDatas;
    }

    private void setThumbnails(final ImageView imageView, final String tagKey, final String url) {
        // The view is cleared first so a reused ImageView never shows the previous product's icon.
        // With no cache the image is only downloaded; a cache hit on tagKey is shown at once; a
        // miss downloads with the cache passed along.
        imageView.setTag(url);
        imageView.setImageBitmap(null);
        ImageCache imageCache = MangaGeneratorApplication.getImageCache();
        if (imageCache == null) {
            new ThumbnailDownloder(imageView, url).execute("");
        } else if (imageCache.hasImage(tagKey)) {
            imageView.setImageBitmap(imageCache.getImage(tagKey));
        } else {
            new ThumbnailDownloder(imageView, url, imageCache).execute("");
        }
    }

    private void initActionBar() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(R.string.select_scene);
        // The up button arrives as android.R.id.home and simply finishes, with no result set.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        super.onCreateOptionsMenu(menu);
        mMainMenu = menu;
        // The cart is always shown as an action and opens ActivityShop.
        menu.add(Menu.NONE, MENU_SHOP, Menu.NONE, R.string.shop)
                .setIcon(R.drawable.ic_cart2)
                .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, handled or not.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case MENU_SHOP:
                Intent shopIntent = new Intent();
                shopIntent.setClass(mCurrentActivity, ActivityShop.class);
                startActivity(shopIntent);
                break;

            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret;
        // The menu key is taken over only when the submenu exists; otherwise normal key handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_MENU && mSubMenuOthers != null) {
            int itemId = mSubMenuOthers.getItem().getItemId();
            mMainMenu.performIdentifierAction(itemId, 0);
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * ActivitySelectScene's PagerAdapter
     */
    private class MyPagerAdapter extends PagerAdapter implements ViewPagerTabProvider {

        /**
         * Titles for the purchased pages only; the two free pages come before them and have no
         * entry here.
         */
        private List<PageItem> mList;

        public MyPagerAdapter(List<PageItem> items) {
            mList = items;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Removes the view that instantiateItem added and returned as the page object.
            ViewPager pager = (ViewPager) container;
            pager.removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            // Two free pages plus one per purchased product; for example, 3 purchases give 5
            // pages.
            return mList.size() + 2;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // A new layout is inflated for each instantiation; views are not reused between pages.
            View rootLayout = initViews(position);
            ViewPager pager = (ViewPager) container;
            pager.addView(rootLayout);
            return rootLayout;
        }

        private View initViews(int position) {
            int layoutRid;
            View layout;

            // Pages 0 and 1 use the free layout; every later page uses the paid layout.
            if (position == 0 || position == 1) {
                layoutRid = R.layout.activity_select_scene_free;
            } else {
                layoutRid = R.layout.activity_select_scene_paid;
            }
            layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutRid, null);

            if (position == 0 || position == 1) {
                GridView gridView = (GridView) layout.findViewById(R.id.gridView);
                // The pager position is also the free page number, used both to index SCENE_RIDS
                // and to be recorded when an icon is tapped.
                BindData[] data = createBindDatas(position);
                if (data != null) {
                    gridView.setAdapter(new GridViewAdapter(ActivitySelectScene.this, R.layout.cell_base, data, position));
                } else {
                    Logger.d("BindData is null");
                    finish();
                }
            } else {
                // Converts the pager position to a purchased-list index, e.g. pager 4 gives
                // product 2.
                setPuchasedPageView(layout, position - 2);
            }
            return layout;
        }

        private void setPuchasedPageView(View layout, int position) {
            Logger.d("setPuchasedPageView:position=" + position);
            // The position is already zero-based in the purchased list.
            Product product = mPurchasedProductSet.get(position);

            ImageView imageViewIcon = (ImageView) layout.findViewById(R.id.imageView_productIcon);
            TextView textName = (TextView) layout.findViewById(R.id.textView_productName);
            TextView textAuthor = (TextView) layout.findViewById(R.id.textView_author);
            TextView textDetail = (TextView) layout.findViewById(R.id.textView_productDescription);
            TextView textLink = (TextView) layout.findViewById(R.id.textView_link);

            // In the Japanese branch, indices 1, 3 and 5 give the author, link text and link URL.
            // Otherwise indices 0, 2 and 4 give them. Empty link text hides the link.
            final List<String> extraInfos = product.getExtrainfos();

            if (Locale.getDefault().equals(Locale.JAPAN)) {
                textName.setText(product.getName("ja"));
                textDetail.setText(product.getDetail("ja"));

                if (extraInfos != null) {
                    if (extraInfos.size() > 1) {
                        textAuthor.setText(extraInfos.get(1));
                    }
                }
                if (extraInfos != null) {
                    String linkText = extraInfos.get(3);
                    if (TextUtils.isEmpty(linkText)) {
                        textLink.setVisibility(View.GONE);
                    } else {
                        textLink.setText(linkText);
                        textLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The URL is read from the list when the link is tapped, not when
                                // the page is built.
                                intent.setData(Uri.parse(extraInfos.get(5)));
                                startActivity(intent);
                            }
                        });
                    }
                }
            } else {
                textName.setText(product.getName());
                textDetail.setText(product.getDetail());

                if (extraInfos != null) {
                    textAuthor.setText(extraInfos.get(0));
                }
                if (extraInfos != null) {
                    String linkText = extraInfos.get(2);
                    if (TextUtils.isEmpty(linkText)) {
                        textLink.setVisibility(View.GONE);
                    } else {
                        textLink.setText(linkText);
                        textLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(extraInfos.get(4)));
                                startActivity(intent);
                            }
                        });
                    }
                }
            }

            int productId = product.getId();
            // The thumbnail URL comes from the product id; the cache key below is derived from
            // that URL, so both stay consistent.
            String thumnailUrl = Product.fetchProductThumbnailUrl("jpeg", productId, 120, true);
            String key = ThumbnailDownloder.createTagKey(thumnailUrl);
            setThumbnails(imageViewIcon, key, thumnailUrl);

            GridView gridView = (GridView) layout.findViewById(R.id.gridView);
            // Every paid page shares this listener, which works out the product from the pager.
            gridView.setOnItemClickListener(mPurchasedSceneClick);

            List<SceneData> scenes;
            List<Item> items = product.getItems();
            // Built in the same order as the items, so a grid position equals the item index used
            // by mPurchasedSceneClick.
            scenes = new ArrayList<SceneData>(items.size());
            for (Item i : items) {
                SceneData data = new SceneData(i);
                scenes.add(data);
            }

            if (scenes != null) {
                SceneDataListAdapter adapter = new SceneDataListAdapter(getApplicationContext(), scenes);
                gridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the root view itself, so identity is enough to match page
            // and view.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved; restoreState ignores whatever it receives.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public String getTitle(int position) {
            String title;
            if (position == 0 || position == 1) {
                // Free tabs are titled with the free_item string followed by 1 or 2.
                title = getString(R.string.free_item) + (position + 1);
            } else {
                PageItem item = mList.get(position - 2);
                title = item.getTitle();
            }
            return title;
        }
    }

    private class PageItem {
        /**
         * Tab title for one purchased page.
         */
        private String mTitle;

        public String getTitle() {
            return mTitle;
        }

        public PageItem(String title) {
            mTitle = title;
        }
    }

    /**
     * ActivitySelectScene's GridViewAdapter
     */
    private class GridViewAdapter extends ArrayAdapter<BindData> {
        private LayoutInflater mInflater;
        private int mLayoutId;
        /**
         * Free page number, 0 or 1, saved with the tapped index.
         */
        private int mPageNumber;

        public GridViewAdapter(Context context, int layoutId, BindData[] datas, int pageNumber) {
            super(context, 0, datas);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayoutId = layoutId;
            mPageNumber = pageNumber;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates and attaches a holder only for new views; recycled views reuse their
            // holder.
            if (convertView == null) {
                convertView = mInflater.inflate(mLayoutId, parent, false);

                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is set again on every bind so a recycled cell reports its current
            // position, not the one it was first built for.
            holder.imageView.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Marks the choice as free, with its index on the page and the page
                            // number, then returns RESULT_OK to the starting activity.
                            mSettingManager.setFreeLastSelected(true);
                            mSettingManager.setFreeSceneIndex(position);
                            mSettingManager.setFreeScenePageNumber(mPageNumber);
                            setResult(RESULT_OK);
                            finish();

                        }
                    }
            );

            BindData data = getItem(position);
            // Shows the icon resource taken from SCENE_RIDS for this cell.
            holder.imageView.setImageResource(data.iconId);

            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
        }
    }

    private class BindData {
        /**
         * Drawable resource id shown in the cell.
         */
        private int iconId;

        BindData(int iconId) {
            this.iconId = iconId;
        }
    }

    // 選択されたシーンを取得
    private class GetSceneData extends AsyncTask<Integer, Void, SceneData> {
        /**
         * Created on the UI thread in onPreExecute; onDestroy also dismisses it directly.
         */
        private Dialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = mGuiHelper.createCustomProgressDialog();
            mProgressDialog.show();
        }

        @Override
        protected SceneData doInBackground(Integer... params) {
            // The parameters come in the order passed by the click listener: product id, then item
            // id.
            int productId = params[0];
            int itemId = params[1];

            SceneData scene = null;

            CacheDatabase db = null;
            try {
                // The database is closed in finally even if the lookup throws.
                db = new CacheDatabase(getApplicationContext());
                scene = db.findSceneDataById(itemId);
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            // A null result makes onPostExecute show the failure toast and keep the screen open.
            if (scene == null) {
                Logger.d("Failed to get scene data from local DB, may be bug");
                return null;
            }

            // Downloads the zip only when the cached scene has no images yet; later taps use the
            // stored data.
            if (!scene.hasSceneData()) {
                // retrieve contents zip data from server
                Logger.d("Item id" + scene.getId() + " doesn't have scene image, so get zip data from server");
                try {
                    byte[] b = mContentsManager.getBinaryItem(productId, itemId, Item.ItemType.zip);
                    // A millisecond timestamp names the temporary zip in the cache directory.
                    File tmpFile = new File(getApplicationContext().getCacheDir(), Long.toString(System.currentTimeMillis()) + ".zip");
                    FileEx.writeByteArray(b, tmpFile.getAbsolutePath());
                    Logger.d("Zip file is saved at " + tmpFile.toString());

                    // A false return from unpacking gives a null result. On success the updated
                    // scene is written back so the next lookup finds its images.
                    if (!scene.setContentsData(tmpFile)) {
                        Logger.e("Failed to unzip scene image");
                        scene = null;
                    } else {
                        try {
                            db = new CacheDatabase(getApplicationContext());
                            db.replaceSceneData(scene);
                        } finally {
                            if (db != null) {
                                db.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    // An I/O failure while downloading or writing ends with a null result and the
                    // failure message.
                    Logger.e(e.getMessage(), e);
                    mGuiHelper.raiseToast(getString(R.string.failed_getting_data));
                    scene = null;
                }
            } else {
                Logger.d("Use local storeddata, itemId is " + scene.getId());
            }
            return scene;
        }

        @Override
        protected void onCancelled(SceneData result) {
            // Clears the task reference without recording any selection.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mGetTask = null;
        }

        @Override
        protected void onPostExecute(SceneData result) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (result != null) {
                String filePathBG = null;
                String filePathSF = null;
                // Either file may be missing, in which case its path is passed on as null.
                File fileBG = result.getStoredAbsoluteBgFile();
                File fileSF = result.getStoredAbsoluteSfFile();
                if (fileBG != null) {
                    filePathBG = fileBG.getAbsolutePath();
                }
                if (fileSF != null) {
                    filePathSF = fileSF.getAbsolutePath();
                }
                // False marks a paid selection, the counterpart of setFreeLastSelected(true) in
                // the free grid.
                mSettingManager.setFreeLastSelected(false);
                mSettingManager.setPaidSceneFilePath(filePathBG, filePathSF);
                setResult(RESULT_OK);
                finish();
            } else {
                // On failure the screen stays open, so the user can tap again.
                mGuiHelper.raiseToast(getString(R.string.failed_getting_data));
            }
            // Clearing the reference lets onDestroy skip cancelling a task that has already
            // finished.
            mGetTask = null;
        }
    }

}
