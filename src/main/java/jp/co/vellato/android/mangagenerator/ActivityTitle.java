/*
 * Title screen with three buttons: take a camera picture, pick an image from the gallery, or open
 * the gallery screen. A picked or captured image goes to a crop activity that writes a 3:4 JPEG to
 * face.jpg. That file is then rescaled to 480x640, saved, and ActivityConversion is started.
 * onActivityResult chains these steps by request code, passing state through mImageUri and
 * mFaceFile. The class also shows ads unless "remove_ad" has been purchased, starts and stops
 * analytics in onStart/onStop, and shows an unread-count badge on the notification menu icon.
 */
package jp.co.vellato.android.mangagenerator;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.parse.ParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.beyond.sdk.Bead;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.uiframework.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.SystemUtil;
import jp.co.vellato.android.extension.graphics.BitmapEx;
import jp.co.vellato.android.funpicty.FunpictyActivity;
import jp.co.vellato.android.funpicty.PushMessageActivity;
import jp.co.vellato.android.funpicty.service.FetchServiceObserver;
import jp.co.vellato.android.mangagenerator.util.BadgeDrawable;
import jp.maru.mrd.IconCell;
import jp.maru.mrd.IconLoader;

public class ActivityTitle extends FunpictyActivity implements View.OnClickListener {

	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
	 */
	private static final int REQUEST_CAMERA = 0x1002;
	private static final int REQUEST_GALLERY = 0x1001;
	private static final int REQUEST_CROP_IMAGE = 0x1003;
	private View mBtnGallery;
	private View mBtnCreateCamera;
	private View mBtnCreateGallery;

	/**
	 * Crop output and final 480x640 JPEG in the default storage path; each run overwrites it.
	 */
	private File mFaceFile;
	/**
	 * Set by doRotate to the gallery copy of the rotated image. The camera branch falls back to it
	 * and sends it to the crop activity.
	 */
	private Uri mImageUri;

	private SettingManager mSettingManager;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingManager = SettingManager.getInstance(this);
		mFaceFile = new File(FileEx.getDefaultStoragePath(this, false),
				"face.jpg");
		initActionBar();
		setContentView(R.layout.activity_title);
		initViews();
		// The exit ad is created here, shown by onBackPressed and released in onDestroy.
		mBeadExit = Bead
				.createExitInstance("YOUR_BEAD_SID");

		mBeadExit.requestAd(this);

		// The loader is created once, the four icon cells register with it, and onResume/onPause
		// start and stop it.
		if (myIconLoader == null) {
			myIconLoader = new IconLoader<Integer>(
					"YOUR_ICON_LOADER_TAG", //ここに自身のユニークタグを設定します
					this);

			((IconCell) findViewById(R.id.myCell1)).addToIconLoader(myIconLoader);
			((IconCell) findViewById(R.id.myCell2)).addToIconLoader(myIconLoader);
			((IconCell) findViewById(R.id.myCell3)).addToIconLoader(myIconLoader);
			((IconCell) findViewById(R.id.myCell4)).addToIconLoader(myIconLoader);
			myIconLoader.setRefreshInterval(60);
		}
		Bundle b = new Bundle();
		b.putString("load_app_id", "YOUR_APP_ID");
		// Starts the fetch service with the app id. Its callbacks arrive through the
		// ServiceObserver from getServiceObserver.
		startFetchService(b);

		doAuProcess();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading starts only without the purchase, while onPause stops the loader
		// unconditionally.
		if (!mSettingManager.hasPurchased("remove_ad")) {
			myIconLoader.startLoading();
		}
		// Both arguments are ignored; setInfoCount acts only when mOptionMenu has been set.
		setInfoCount(mMainMenu, 0);
	}

	@Override
	protected void onPause() {
		myIconLoader.stopLoading();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private void initViews() {

		mBtnGallery = findViewById(R.id.button_gallery);
		mBtnCreateCamera = findViewById(R.id.button_create_camera);
		mBtnCreateGallery = findViewById(R.id.button_create_gallery);

		mBtnGallery.setOnClickListener(this);
		mBtnCreateCamera.setOnClickListener(this);
		mBtnCreateGallery.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		if (!mSettingManager.hasPurchased("remove_ad")) {
			mBeadExit.showAd(this);
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Built at construction, holding this activity, before onCreate runs.
	 */
	private SystemUtil mSystemUtil = new SystemUtil(this);

	private GuiHelper mGuiHelper = new GuiHelper(this);

	private Bead mBeadExit = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBeadExit.endAd();
	}

	/**
	 * When the stored flag is unset and the SIM operator code matches, shows a full-screen dialog.
	 * If the checkbox is ticked, either button stores the flag so the dialog never appears again.
	 * The market button also logs an analytics event, opens a web page and finishes this activity.
	 */
	private void doAuProcess() {
		if (!mSettingManager
				.getPreferenceFlag("has_denied_show_au_dialog")) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (tm.getSimOperator().equals("44054")) {
				final Dialog dialog = new Dialog(this,
						android.R.style.Theme_NoTitleBar_Fullscreen);

				dialog.setContentView(R.layout.smapass_dialog);

				final CheckBox checkBox = (CheckBox) dialog
						.findViewById(R.id.checkBox);

				dialog.findViewById(R.id.smapass_startBtn).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								if (checkBox.isChecked()) {
									mSettingManager
											.setPreferenceFlag(
													"has_denied_show_au_dialog",
													true);
								}
							}
						});

				dialog.findViewById(R.id.smapass_goMarketBtn)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								if (checkBox.isChecked()) {
									mSettingManager
											.setPreferenceFlag(
													"has_denied_show_au_dialog",
													true);
								}
								Tracker tracker = EasyTracker.getTracker();
								if (tracker != null)
									tracker.sendEvent("Au_smapass", "browse",
											"go_au_market", null);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("http://pass.auone.jp/app/detail?app_id=2785600000001"));
								startActivity(intent);
								finish();
							}
						});

				dialog.setTitle("au ユーザの方へ");
				dialog.setCancelable(true);

				// Cancelling does nothing and stores no flag, so the dialog appears again on the
				// next onCreate.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {

					}
				});
				dialog.show();
			}
		}
	}

	/**
	 * NOTICE and OTHERS are top-level item ids; values from 10 up identify entries in the OTHERS
	 * submenu.
	 */
	private static final int MENU_NOTICE = 0;
	private static final int MENU_OTHERS = 1;
	private static final int MENU_OTHERS_SHARE = 10;
	private static final int MENU_OTHERS_SETTING = 11;
	private static final int MENU_OTHERS_UNINSTALL = 12;

	/**
	 * After onCreateOptionsMenu, mOptionMenu and mMainMenu refer to the same menu. mMainMenu backs
	 * the Menu key, and mOptionMenu gates the badge update.
	 */
	private Menu mOptionMenu;
	private Menu mMainMenu = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mMainMenu = menu;
		MenuItem item = menu.add(Menu.NONE, MENU_NOTICE, Menu.NONE, "info");
		item.setIcon(R.drawable.icon_notification).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		SubMenu others = menu.addSubMenu(Menu.NONE, MENU_OTHERS, Menu.NONE, R.string.menu_others);
		others.add(Menu.NONE, MENU_OTHERS_SHARE, Menu.NONE, R.string.menu_share);
		others.add(Menu.NONE, MENU_OTHERS_UNINSTALL, Menu.NONE, R.string.menu_uninstall);

		// mOptionMenu is assigned only after this call, so the first time the menu is built this
		// call changes nothing.
		setInfoCount(menu, 0);
		this.mOptionMenu = menu;
		return true;
	}

	/**
	 * Reads the unread count itself. Above 99 the badge shows "99"; 0 restores the plain icon; -1
	 * leaves the icon untouched; any other count, for example 5, is drawn as a "5" badge over the
	 * icon.
	 */
	private void setInfoCount(Menu menu, int cnt) {
		if (mOptionMenu != null) {			
			int msgCount = getUnReadNotificationCount();
			Logger.d("Unread count is " + msgCount);
			BadgeDrawable badge = new BadgeDrawable(getApplicationContext());

			if (msgCount > 99){
				badge.setText(String.valueOf(99));				
				Drawable dw = badge.getBitmapDrawable(getResources(),
						BitmapFactory.decodeResource(getResources(),
								R.drawable.icon_notification));
				mOptionMenu.findItem(MENU_NOTICE).setIcon(dw);
			} else if (msgCount == 0){
				mOptionMenu.findItem(MENU_NOTICE).setIcon(R.drawable.icon_notification);				
			}else if(msgCount != -1){
				badge.setText(String.valueOf(msgCount));
				Drawable dw = badge.getBitmapDrawable(getResources(),
						BitmapFactory.decodeResource(getResources(),
								R.drawable.icon_notification));
				mOptionMenu.findItem(MENU_NOTICE).setIcon(dw);
			}
		}
	}

	/**
	 * Each handled item starts one activity or share intent. The method always returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_NOTICE: {
			Intent intent = new Intent(this, PushMessageActivity.class);
			intent.putExtra("mode", PushMessageActivity.MODE_LIST);
			startActivity(intent);
			break;
		}
		case MENU_OTHERS_SHARE: {
			mGuiHelper.postShareIntent(getString(R.string.app_name),
					getString(R.string.post_message),
					getString(R.string.choose_app));
			break;
		}
		case MENU_OTHERS_UNINSTALL: {
			startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts(
					"package", getPackageName(), null)));
			break;
		}
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The Menu key opens the "others" submenu and is consumed; every other key goes to
			// super.
			mMainMenu.performIdentifierAction(MENU_OTHERS, 0);
			break;
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}

		return result;
	}

	private void initActionBar() {
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setHomeButtonEnabled(true);
	}

	@Override
	public void onClick(View v) {
		// Compares against the stored view references by identity.
		if (v == mBtnCreateCamera) {
			startActivity(new Intent(this, ActivityCamera.class));
		} else if (v == mBtnCreateGallery) {
			postGalleryIntent();
		} else if (v == mBtnGallery) {
			startActivity(new Intent(this, GalleryActivity.class));
		}
	}

	/**
	 * The chosen image comes back under REQUEST_GALLERY.
	 */
	private void postGalleryIntent() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * Reads the EXIF orientation, decodes a downsampled bitmap, rotates it upright and inserts it
	 * into MediaStore, storing the new URI in mImageUri. Returns false only when the insert
	 * returns null. If EXIF cannot be read, the orientation is treated as normal.
	 */
	private boolean doRotate(File file) {
		ExifInterface exifInterface = null;
		int degree = 0;
		try {
			exifInterface = new ExifInterface(file.getAbsolutePath());
		} catch (IOException e) {
			mGuiHelper.raiseToast("IOException");
			e.printStackTrace();
		}

		int orientation = exifInterface == null ? ExifInterface.ORIENTATION_NORMAL : exifInterface.getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degree = 270;
			break;
		}

		//get bounds
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), option);

		//calc scale
		int scale = 1;
		int maxBounds = 1280;
		int w = option.outWidth;
		int h = option.outHeight;

		// Halves both sides until neither exceeds 1280, doubling the sample size each time:
		// 4000x3000 becomes 2000x1500, then 1000x750, giving scale 4.
		while (w > maxBounds || h > maxBounds) {
			w /= 2;
			h /= 2;
			scale *= 2;
		}

		//decode with sample size
		option.inJustDecodeBounds = false;
		option.inSampleSize = scale;
		Bitmap bm;
		try {
			bm = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
		} catch (OutOfMemoryError e) {
			Logger.d("OutOfMemoryError scale * 2");
			// On OutOfMemoryError, decodes once more at twice the sample size.
			option.inSampleSize = scale * 2;
			bm = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
		}

		//orientate
		if (degree != 0) {
			bm = BitmapEx.rotateBitmap(bm, degree);
		}

		//save to gallery
		String uriStr = MediaStore.Images.Media.insertImage(
				getContentResolver(), bm, null, null);
		if (uriStr == null) {
			return false;
		}
		mImageUri = Uri.parse(uriStr);
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// uri starts as mImageUri and is replaced by the result's data URI when that resolves to a
		// non-empty local file. content URIs are resolved through SystemUtil; other schemes use
		// the path directly.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			Uri uri = mImageUri;
			if (data != null) {
				if (data.getData() != null) {
					Uri tempUri = data.getData();

					if (tempUri != null) {
						String scheme = tempUri.getScheme();
						if (scheme != null) {
							String localPath = null;
							if (scheme.equals("content")) {
								localPath = mSystemUtil
										.getLocalPathFromURI(tempUri);
							} else {
								localPath = tempUri.getPath();
							}
							File file = new File(localPath);
							if (file.length() != 0)
								uri = Uri.fromFile(file);
						}
					}
				}
			}
			if (uri == null) {
				// The suffixes 100, 101, 102 and 301 show which step failed in the same user
				// message.
				mGuiHelper
						.raiseLongToast(getString(R.string.imagedata_non_available)
								+ " (100)");
			} else {
				String scheme = uri.getScheme();
				File file = null;

				// A URI with no scheme is used as a path without the empty-file check.
				if (scheme == null) {
					file = new File(uri.getPath());
				} else {
					String localPath = null;
					if (scheme.equals("content")) {
						localPath = mSystemUtil.getLocalPathFromURI(uri);
					} else {
						localPath = uri.getPath();
					}
					file = new File(localPath);
					if (file.length() == 0) {
						mGuiHelper
								.raiseLongToast(getString(R.string.imagedata_non_available)
										+ " (101)");
						return;
					}
				}

				if (!doRotate(file)) {
					mGuiHelper
							.raiseLongToast(getString(R.string.imagedata_non_available)
									+ " (102)");
				} else {
					// Asks a crop activity for a 3:4 region written as JPEG to mFaceFile. If no
					// crop activity exists, a toast is shown instead.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setData(mImageUri);
					intent.putExtra("aspectX", 3);
					intent.putExtra("aspectY", 4);
					intent.putExtra("noFaceDetection", true);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(mFaceFile));
					intent.putExtra("outputFormat",
							Bitmap.CompressFormat.JPEG.name());
					try {
						startActivityForResult(intent, REQUEST_CROP_IMAGE);
					} catch (ActivityNotFoundException e) {
						mGuiHelper.raiseToast(getString(R.string.no_trimmer));
					}
				}
			}
		} else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
			// Gallery images go straight to cropping, without EXIF rotation or a gallery copy.
			Uri uri = data.getData();
			try {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setData(uri);
				intent.putExtra("aspectX", 3);
				intent.putExtra("aspectY", 4);
				intent.putExtra("noFaceDetection", true);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(mFaceFile));
				intent.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.name());
				startActivityForResult(intent, REQUEST_CROP_IMAGE);
			} catch (ActivityNotFoundException e) {
				mGuiHelper.raiseToast(getString(R.string.no_trimmer));
			}
		} else if (requestCode == REQUEST_CROP_IMAGE && resultCode == RESULT_OK) {
			// Decodes the cropped file sampled toward 480x640, then stretches it to exactly
			// 480x640 when either side differs, and overwrites mFaceFile at quality 100.
			Bitmap bitmap = BitmapEx.decodeSampleSizedFile(
					mFaceFile.getAbsolutePath(),
					480,
					640);

			if (bitmap == null) {
				mGuiHelper
						.raiseLongToast(getString(R.string.imagedata_non_available)
								+ " (301)");
				return;
			}

			if ((bitmap.getWidth() != 480)
					|| (bitmap.getHeight() != 640)) {

				bitmap = Bitmap.createScaledBitmap(bitmap,
						480,
						640, true);
			}
			try {
				FileEx.writeBitmapAsJpeg(bitmap, mFaceFile.getAbsolutePath(), 100);
			} catch (FileNotFoundException e) {
				mGuiHelper.raiseToast("FileNotFoundException");
				e.printStackTrace();
				finish();
				return;
			} catch (IOException e) {
				mGuiHelper.raiseToast("IOException");
				finish();
				return;
			}
			// Clears the stored image tone and rebinds the buttons before opening the conversion
			// screen.
			mSettingManager.clearImageTone();

			initViews();

			startActivity(new Intent(this, ActivityConversion.class));
		}
	}

	@Override
	protected FetchServiceObserver getServiceObserver() {
		// The base class takes this observer to receive the fetch service callbacks.
		return new ServiceObserver(this);
	}

	/**
	 * Only onCompleteLoadMessages acts: on success it refreshes the badge, on error it logs; the
	 * other callbacks do nothing.
	 */
	private class ServiceObserver extends FetchServiceObserver {
		public ServiceObserver(Activity activity) {
			super(activity);
		}

		@Override
		protected void onCompleteLoadMyLikes(ParseException e) {

		}

		@Override
		public void onCompleteLoadPopular(ParseException e) {

		}

		@Override
		public void onCompleteLoadAppList(ParseException e) {

		}

		@Override
		public void onCompleteLoadMyPost(ParseException e) {

		}

		@Override
		public void onCompleteLoadCategory(ParseException e) {

		}

		@Override
		public void onCompleteLoadNewest(ParseException e) {

		}

		/**
		 * 最新受信メッセージ取得完了
		 * 
		 * @param e
		 *            例外がない場合はnull
		 */
		@Override
		protected void onCompleteLoadMessages(ParseException e) {
			if (e != null) {
				Logger.e(e.getMessage(), e);
			} else {
				setInfoCount(mOptionMenu, 0);
			}
		}
	}

	/**
	 * Null until onCreate creates it, so onResume and onPause rely on onCreate having run first.
	 */
	private IconLoader<Integer> myIconLoader = null;
}
