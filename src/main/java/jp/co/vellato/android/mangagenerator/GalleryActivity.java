/*
 * Lists posted pictures under two action bar tabs, newest and popular, reading both lists from the
 * shared ContentsManager. onCreate restores the last chosen tab from SettingManager, adds the tabs
 * and asks the fetch service for this app's pictures. The observer from getServiceObserver redraws
 * the list when the finished set belongs to the shown tab, or shows a toast when a fetch fails.
 * Each tab change is saved at once and redraws from whatever list is already loaded, which is
 * shown empty until its fetch completes.
 */
package jp.co.vellato.android.mangagenerator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.funpicty.FunpictyActivity;
import jp.co.vellato.android.funpicty.FunpictyConfig;
import jp.co.vellato.android.funpicty.model.PictureImage;
import jp.co.vellato.android.funpicty.service.ContentsManager;
import jp.co.vellato.android.funpicty.service.FecthBackgroundService;
import jp.co.vellato.android.funpicty.service.FetchServiceObserver;
import jp.co.vellato.android.mangagenerator.util.ThumbnailDownloder;

/**
 * The gallery of this app's posts: a newest and a popular tab, each a list of thumbnail, caption
 * and author. The chosen tab is kept for the next visit. The pictures are fetched again on every
 * start, so a post just made is among the newest.
 */
public class GalleryActivity extends FunpictyActivity implements ActionBar.TabListener {

	private static final int TAB_NEWEST = 0;
	private static final int TAB_POPULAR = 1;

	private SettingManager mSettingManager;
	private PictureAdapter mAdapter;
	/**
	 * Stays -1 until a tab is selected, so a completion that arrives before any selection matches
	 * neither tab and does not redraw.
	 */
	private int mTabIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingManager = SettingManager.getInstance(this);
		setContentView(R.layout.activity_gallery);
		mAdapter = new PictureAdapter(this);
		((ListView) findViewById(R.id.gallery_list)).setAdapter(mAdapter);

		// Any stored value other than 1 falls back to the newest tab; for example, a stored 5
		// gives 0.
		int selected = mSettingManager.getGalleyTabIndex() == TAB_POPULAR ? TAB_POPULAR : TAB_NEWEST;
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The tab added as selected is selected at once, which runs onTabSelected and draws the
		// list before the fetch starts.
		actionBar.addTab(actionBar.newTab().setText(R.string.gallery_tab_newest).setTabListener(this),
				selected == TAB_NEWEST);
		actionBar.addTab(actionBar.newTab().setText(R.string.gallery_tab_popular).setTabListener(this),
				selected == TAB_POPULAR);

		// The two entries ask the fetch service for this app's pictures only. This runs on every
		// creation, so a new post is listed once the newest fetch completes.
		Bundle b = new Bundle();
		b.putString(FecthBackgroundService.Load_APP_ID, FunpictyConfig.CurrentAppId);
		b.putBoolean(FecthBackgroundService.LOAD_KEY_PICTURE_ONLY, true);
		startFetchService(b);
	}

	@Override
	public void onTabSelected(Tab tab, android.support.v4.app.FragmentTransaction ft) {
		// Saving on each selection, including the one made while the tabs are added, keeps the
		// stored index equal to the shown tab.
		mTabIndex = tab.getPosition();
		mSettingManager.setGalleyTabIndex(mTabIndex);
		showPictures();
	}

	@Override
	public void onTabUnselected(Tab tab, android.support.v4.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, android.support.v4.app.FragmentTransaction ft) {
	}

	private void showPictures() {
		ContentsManager manager = ContentsManager.getInstance();
		// Reads whichever list is loaded now; a null list, meaning not loaded or failed, is shown
		// empty by the adapter.
		List<PictureImage> list = (mTabIndex == TAB_POPULAR) ? manager.getPopularImages() : manager.getNewestImages();
		mAdapter.setPictures(list);
	}

	@Override
	protected FetchServiceObserver getServiceObserver() {
		// Only the newest and popular completions are handled here; the other kinds keep
		// FetchServiceObserver's empty defaults.
		return new FetchServiceObserver(this) {
			@Override
			protected void onCompleteLoadNewest(ParseException e) {
				onCompleteLoad(e, TAB_NEWEST);
			}

			@Override
			protected void onCompleteLoadPopular(ParseException e) {
				onCompleteLoad(e, TAB_POPULAR);
			}
		};
	}

	/**
	 * Runs on the UI thread, because FetchServiceObserver.post delivers there. A failure toasts
	 * whichever tab is shown. A success redraws only for the tab in view, so popular finishing
	 * while newest is shown changes nothing until the user switches tabs.
	 */
	private void onCompleteLoad(ParseException e, int tab) {
		if (e != null) {
			Logger.e(e.getMessage(), e);
			Toast.makeText(this, R.string.failed_getting_data, Toast.LENGTH_SHORT).show();
		} else if (tab == mTabIndex) {
			showPictures();
		}
	}

	/**
	 * Keeps the list it is handed by reference, not a copy.
	 */
	private static class PictureAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private List<PictureImage> mPictures = new ArrayList<PictureImage>();

		PictureAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		void setPictures(List<PictureImage> pictures) {
			// Null becomes an empty list, so getCount and getItem never read null.
			mPictures = (pictures == null) ? new ArrayList<PictureImage>() : pictures;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mPictures.size();
		}

		@Override
		public PictureImage getItem(int position) {
			return mPictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows use their positions as ids, so an id does not follow a picture across a reload.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell still holds the previous row's texts, so the caption, author and
			// thumbnail are all set again for each row.
			View view = (convertView != null) ? convertView : mInflater.inflate(R.layout.cell_gallery, parent, false);
			PictureImage picture = getItem(position);
			((TextView) view.findViewById(R.id.gallery_caption)).setText(picture.getCaption());
			String author = picture.getScreenName();
			ParseUser user = picture.getAuthor().getParseUser();
			if (author == null && user != null) {
				// Authors without a screen name are shown by their user name.
				author = user.getUsername();
			}
			((TextView) view.findViewById(R.id.gallery_author)).setText(author);
			// Thumbnails go through the application-wide cache that MangaGeneratorApplication
			// creates.
			ThumbnailDownloder.show((ImageView) view.findViewById(R.id.gallery_thumbnail), picture.getThumbnailUrl(),
					MangaGeneratorApplication.getImageCache());
			return view;
		}
	}
}
