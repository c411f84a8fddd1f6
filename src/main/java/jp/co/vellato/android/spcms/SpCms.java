/*
 * Entry point to the SDK. It creates the content manager lazily, once per SpCms instance, while it
 * returns a new billing manager and a new settings object on every call.
 */
package jp.co.vellato.android.spcms;

import android.content.Context;

/**
 * SDK の入口です。コンテンツ取得用の ContentsManager、課金用の BillingServiceManager、
 * SDK の設定を生成します。
 */
public class SpCms {

	private final Context mContext;
	private ContentsManager mContentsManager;

	public SpCms(Context context) {
		mContext = context;
	}

	/**
	 * 商品一覧のローカルキャッシュを有効にした ContentsManager を返します。
	 * 通信に失敗したときは前回取得した商品一覧が返されます。
	 */
	public ContentsManager getContentsManager() {
		if (mContentsManager == null) {
			// Created on first use and then reused, so later calls on this SpCms share its product
			// cache.
			mContentsManager = new ContentsManager(mContext, true);
		}
		return mContentsManager;
	}

	public BillingServiceManager createBillingService(Context context) {
		// Uses the context passed to this call, not the one given to the constructor.
		return new BillingServiceManager(context);
	}

	public SpcmsSdkSetting getSetting(Context context) {
		return new SpcmsSdkSetting(context);
	}
}
