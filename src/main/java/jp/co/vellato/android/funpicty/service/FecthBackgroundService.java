/*
 * An IntentService that splits one request across several threads. Each thread runs a blocking
 * Parse query and stores its result on the shared ContentsManager singleton. The intent extras
 * choose the work. LOAD_MYPOST_ONLY fetches only the user's posts. Otherwise, newest and popular
 * pictures load with a 14-day, 30-item LoadOption, optionally narrowed to an app or a category.
 * Unless LOAD_KEY_PICTURE_ONLY is present, apps, categories, favors and messages load too. Each
 * thread reports through ServiceHandler.completeFetchData with its HandlerType. It passes null on
 * success, or the exception after clearing the manager's field. The threads are started and never
 * joined, so onHandleIntent returns before they finish, and they can complete in any order.
 */
package jp.co.vellato.android.funpicty.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.parse.ParseException;

import jp.co.vellato.android.funpicty.FunpictyConfig;
import jp.co.vellato.android.funpicty.model.ContentsCategory;
import jp.co.vellato.android.funpicty.model.FunpictyUser;
import jp.co.vellato.android.funpicty.model.Like;
import jp.co.vellato.android.gallery.model.MessageDetail;
import jp.co.vellato.android.funpicty.model.PictureImage;
import jp.co.vellato.android.gallery.model.SodaApp;
import jp.co.vellato.android.extension.Logger;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class FecthBackgroundService extends IntentService {

	/**
	 * Only the presence of LOAD_MYPOST_ONLY and LOAD_KEY_PICTURE_ONLY matters. The app and
	 * category keys also carry an id string.
	 */
	public final static String LOAD_MESSAGE_ONLY = "load_msg";
	public final static String LOAD_CATEGORY_ID = "load_category_id";
	public final static String LOAD_KEY_PICTURE_ONLY = "picture_only";
	public final static String LOAD_MYPOST_ONLY = "load_my_post";
	public final static String Load_APP_ID = "load_app_id";
	/**
	 * Set only by the no-argument constructor.
	 */
	private ContentsManager mManager;
	public FecthBackgroundService(String name) {
		super(name);
	}
	
	/**
	 * This is the constructor the system uses to start the service. It caches the manager
	 * singleton that the picture threads write to.
	 */
	public FecthBackgroundService() {
		super(FecthBackgroundService.class.getName());
		mManager = ContentsManager.getInstance();
	}

	private void doFetchMyPosts(ContentsManager manager) {
		final FunpictyUser user = FunpictyUser.getCurrentUser();
		// With no authenticated user, my posts are cleared on the calling thread and no completion
		// callback is sent.
		if (user != null && user.isLoginedUser()) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						manager.setMyPosts(PictureImage.fetchMyPost(user));
						ServiceHandler.completeFetchData(null,
								ServiceHandler.HandlerType.MyPost);
					} catch (ParseException e) {
						// On failure, the field is nulled and the error stored under its key
						// before the callback runs, so a handler can read both. The other fetches
						// follow the same order.
						manager.setMyPosts(null);
						manager.getLastErrorMap()
								.put("key_mypost_error", e);
						ServiceHandler.completeFetchData(e,
								ServiceHandler.HandlerType.MyPost);
					}
				}
			});
			thread.start();
		} else {
			manager.setMyPosts(null);
		}
	}

	private void doFetchMessage(ContentsManager manager) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					manager.setMessageDetails(MessageDetail
							.fetchRecentMessages());
					Logger.d("Get message size is "
							+ manager.getMessages().size());
					ServiceHandler.completeFetchData(null,
							ServiceHandler.HandlerType.Messages);
				} catch (ParseException e) {
					manager.setMessageDetails(null);
					manager.getLastErrorMap().put(
							"key_messages_error", e);
					ServiceHandler.completeFetchData(e,
							ServiceHandler.HandlerType.Messages);
				}
			}
		});
		thread.start();
	}

	private void doFetchCategory(ContentsManager manager) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					manager.setCategory(ContentsCategory.fetchAllCategory());
					Logger.d("Get category size is "
							+ manager.getCategory().size());
					ServiceHandler.completeFetchData(null,
							ServiceHandler.HandlerType.Category);
				} catch (ParseException e) {
					manager.setCategory(null);
					manager.getLastErrorMap().put(
							"key_category_error", e);
					ServiceHandler.completeFetchData(e,
							ServiceHandler.HandlerType.Category);
				}
			}
		});
		thread.start();
	}

	private void doFetchMyFavors(ContentsManager manager) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					manager.setMyLikes((Like.getMyFavors(500)));
					Logger.d("Success load my favors, count:"
							+ manager.getMyLikes().size());
					ServiceHandler.completeFetchData(null,
							ServiceHandler.HandlerType.MyFavor);
				} catch (ParseException e) {
					manager.setMyLikes(null);
					manager.getLastErrorMap().put(
							"key_myfavors_error", e);
					ServiceHandler.completeFetchData(e,
							ServiceHandler.HandlerType.MyFavor);
				}
			}
		});
		thread.start();
	}

	private void doFetchApps(ContentsManager manager) {
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Writes through the mManager field rather than the passed manager. Both are
					// the same instance when called from onHandleIntent.
					mManager.setApps(SodaApp.fetchFunpictyApps());
					ServiceHandler.completeFetchData(null,
							ServiceHandler.HandlerType.Apps);
				} catch (ParseException e) {
					manager.getLastErrorMap().put(
							"key_apps_error", e);
					mManager.setApps(null);
					ServiceHandler.completeFetchData(e,
							ServiceHandler.HandlerType.Apps);
				}
			}
		});
		th.start();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle param = intent.getExtras();
		Logger.d("Start fecth");
		// LOAD_MYPOST_ONLY overrides every other key, so no picture, app or category fetch runs.
		if (param != null && param.containsKey(LOAD_MYPOST_ONLY)) {
			Logger.d("Call only fetch myposts");
			doFetchMyPosts(ContentsManager.getInstance());
		} else {
			// Final so the two picture threads can capture it, and both use the same filters.
			final PictureImage.LoadOption opt = new PictureImage.LoadOption();
			if (param != null && param.containsKey(Load_APP_ID)) {
				opt.daysAgo = 14;
				opt.limit = 30;
				// Reset first, so a null id clears the stored current app and leaves targetApp
				// null, loading pictures from every app.
				FunpictyConfig.CurrentAppId = null;
				if (param.getString(Load_APP_ID) != null) {
					String appId = param.getString(Load_APP_ID);
					// A SodaApp holding only its object id is enough for the pointer match in the
					// query.
					SodaApp app = new SodaApp();
					app.setObjectId(appId);
					FunpictyConfig.CurrentAppId = appId;
					opt.targetApp = app;
				}
			} else if (param != null && param.containsKey(LOAD_CATEGORY_ID)) {
				opt.daysAgo = 14;
				opt.limit = 30;
				if (param.getString(LOAD_CATEGORY_ID) != null) {
					// Looks the category up by id through the manager. A null id leaves the query
					// unfiltered by category.
					ContentsCategory category = ContentsManager.getInstance()
							.getCategoryById(param.getString(LOAD_CATEGORY_ID));
					opt.category = category;
				}
			} else {
				opt.daysAgo = 14;
				opt.limit = 30;
			}

			/* 最新情報ダウンロード */
			Thread newestThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mManager.setNewestImages(PictureImage
								.fetchPictureImages(opt));
						ServiceHandler.completeFetchData(null,
								ServiceHandler.HandlerType.Newest);
						Logger.d("Newest count:"
								+ mManager.getNewestImages().size());
					} catch (ParseException e) {
						Logger.e(e.getMessage(), e);
						mManager.setNewestImages(null);
						mManager.getLastErrorMap().put(
								"key_newest_error", e);
						ServiceHandler.completeFetchData(e,
								ServiceHandler.HandlerType.Newest);
					}
				}
			});
			newestThread.start();

			/* 人気投稿のダウンロード */
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mManager.setPopularImages(PictureImage
								.fetchPopularPictureImages(opt));
						ServiceHandler.completeFetchData(null,
								ServiceHandler.HandlerType.Popular);
					} catch (ParseException e) {
						mManager.setPopularImages(null);
						mManager.getLastErrorMap().put(
								"key_popular_error", e);
						ServiceHandler.completeFetchData(e,
								ServiceHandler.HandlerType.Popular);
					}
				}
			});

			th.start();
			// The other fetches are skipped only when LOAD_KEY_PICTURE_ONLY is present, so a
			// missing extras bundle loads everything.
			if (param == null || !param.containsKey(LOAD_KEY_PICTURE_ONLY)) {
				doFetchApps(mManager);
				doFetchCategory(mManager);
				doFetchMyFavors(mManager);
				doFetchMessage(mManager);
				Logger.d("Fetch all object");
			}
		}
	}
}
