/*
 * Keeps two kinds of flags in the preferences file "spcms_sdk_setting": one supported-check flag
 * per billing item type, and one restore-completed flag. This class only ever sets the flags to
 * true and never clears them.
 */
package jp.co.vellato.android.spcms;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.vellato.android.spcms.billing.BillingItemType;

/**
 * 課金サービスの状態を端末に保存します。
 * サポート確認が済んだアイテム種別と、購入履歴のリストアが完了したかどうかを保持します。
 */
public class SpcmsSdkSetting {

	private static final String PREF_NAME = "spcms_sdk_setting";
	private static final String KEY_SUPPORTED_CHECK = "supported_check_";
	private static final String KEY_RESTORE_COMPLETED = "restore_completed";

	private final SharedPreferences mPref;

	public SpcmsSdkSetting(Context context) {
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * マーケットがこの種別の課金に対応していると答えた後は true を返します。
	 */
	public boolean isSupportedCheckComplete(BillingItemType type) {
		// The key is the prefix plus the enum constant's name, such as
		// "supported_check_ItemTypeInApp", so renaming the constant loses the stored flag.
		return mPref.getBoolean(KEY_SUPPORTED_CHECK + type.name(), false);
	}

	public void setSupportedCheckComplete(BillingItemType type) {
		// commit stores the flag synchronously before this method returns.
		mPref.edit().putBoolean(KEY_SUPPORTED_CHECK + type.name(), true).commit();
	}

	/**
	 * 購入履歴のリストアが一度成功した後は true を返します。
	 */
	public boolean isRestoreCompleted() {
		return mPref.getBoolean(KEY_RESTORE_COMPLETED, false);
	}

	public void setRestoreCompleted() {
		mPref.edit().putBoolean(KEY_RESTORE_COMPLETED, true).commit();
	}
}
