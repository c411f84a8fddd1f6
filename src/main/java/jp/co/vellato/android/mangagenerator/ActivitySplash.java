/*
 * Shows the splash layout, then after a 1.2-second delay opens either the title screen or, when
 * the intent carried a launch_by extra, the conversion screen. Before that, doAuProcess may show a
 * full-screen dialog for one SIM operator code unless the user earlier asked not to see it again.
 * Each way out of that dialog either goes on to showNextActivity or opens a web page and finishes.
 */
package jp.co.vellato.android.mangagenerator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class ActivitySplash extends FragmentActivity {
	
	/** 各種Activityインスタンス */
	private SettingManager mSettingManager;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState );
		
		mSettingManager = SettingManager.getInstance(this);
		
		// Activity用レイアウト設定
		setContentView( R.layout.activity_splash );
		
		// バージョン
		TextView text = (TextView) findViewById(R.id.textView_versionName);
		// Shows a debug marker only when AppConfig.DEBUG is set; otherwise the label is empty.
		text.setText( AppConfig.DEBUG ? "debugging..." : "" );
		
		// 起動元を取得
		Bundle bundle = getIntent().getExtras();
		// A non-null launch_by extra later routes the hand-over to the conversion screen.
		if ( bundle != null && bundle.getString("launch_by") != null ) {
			mLaunchBy = bundle.getString("launch_by");
		}
		
		// The gallery tab index is reset to 0 on every launch through the splash.
		mSettingManager.setGalleyTabIndex(0);
		
		doAuProcess();
		
	}
	
	
	/** 起動元 */
	private String mLaunchBy = null;
	
	/** Holds the delayed hand-over, which is dropped when the splash goes away. */
	private Handler handler = new Handler();
	
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * スマートパスへの誘導処理
	 */
	private void doAuProcess(){
		// The flag is saved only when the dialog's checkbox was ticked, so the check runs on every
		// launch until then.
		if ( mSettingManager.getPreferenceFlag("has_denied_show_au_dialog") ) {
			showNextActivity();
		} else {
			TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			String providerCode = tm.getSimOperator();
			
			// Only this exact operator code shows the dialog; any other code goes straight on.
			if ( providerCode.equals("44054") ) {

				// カスタムダイアログを表示し、SmartPassへ誘導する
				final Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
				dialog.setContentView(R.layout.smapass_dialog);
				
				final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBox);

				View startBtn = dialog.findViewById(R.id.smapass_startBtn);
				startBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Either button saves the checkbox choice before leaving the dialog.
						if (checkBox.isChecked()) mSettingManager.setPreferenceFlag("has_denied_show_au_dialog", true);
						
						showNextActivity();
					}
				});

				View goMarketBtn = dialog.findViewById(R.id.smapass_goMarketBtn);
				goMarketBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (checkBox.isChecked()) mSettingManager.setPreferenceFlag("has_denied_show_au_dialog", true);
						
						Tracker tracker = EasyTracker.getTracker();
						if ( tracker != null ) {
							tracker.sendEvent("Au_smapass", "browse", "go_au_market", null);
						}
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://pass.auone.jp/app/detail?app_id=YOUR_APP_ID"));
						startActivity(intent);
						// Finishes without showNextActivity, so no further screen opens after the
						// browser.
						finish();
					}
				});
				
				dialog.setTitle("au ユーザの方へ");
				dialog.setCancelable(true);
				// Cancelling continues like the start button but never saves the flag.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						showNextActivity();
					}
				});
				
				dialog.show();
			} else {
				showNextActivity();
			}
		}
	}
	
	
	/**
	 * 次のActivityへ遷移
	 */
	private void showNextActivity() {
		
		
		// スプラッシュ1.2秒間表示
		handler.postDelayed( new Runnable() {
			public void run() {
				// インテントオブジェクトを生成
				Intent intent = new Intent();
				// With no launch_by extra the title screen opens.
				if ( mLaunchBy == null ) {
					// アクティビティのクラスを指定
					intent.setClass(ActivitySplash.this, ActivityTitle.class);
				} else {
					intent.setClass(ActivitySplash.this, ActivityConversion.class);
				}
				
				// アクティビティの起動
				startActivity(intent);
				// The splash leaves the back stack, so pressing back on the next screen does not
				// return here.
				finish();
			}
		}, 1200 );
	}
	
}
