package jp.co.vellato.android.extension;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Activityに紐づくシステム情報のユーティリティ。
 * Callers build it as a field initializer, before onCreate, so the constructor only keeps the
 * Activity and every lookup happens at call time.
 */
public class SystemUtil {
	private Activity mActivity;

	public SystemUtil(Activity activity) {
		mActivity = activity;
	}

	/**
	 * @return versionName. 取得できないときは空文字列
	 */
	public String getVersion() {
		try {
			PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w("Package info not found", e);
			return "";
		}
	}

	/**
	 * content:// のUriから、メディアストアに登録されたファイルのパスを引く。
	 * @return ファイルパス. 見つからないときはnull
	 */
	public String getLocalPathFromURI(Uri contentUri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = mActivity.getContentResolver().query(contentUri, projection, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			return index < 0 ? null : cursor.getString(index);
		} catch (RuntimeException e) {
			// A provider that does not know the column or the uri throws; the caller treats null as
			// "not available".
			Logger.w("Failed to resolve " + contentUri, e);
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
}
