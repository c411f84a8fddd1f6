/*
 * Process-wide settings read as statics by the SDK: DEBUG gates ContentsManager's android Log
 * calls, and HOST and AUTH_KEY stay null until app code assigns them.
 */
package jp.co.vellato.android.spcms;

public class SpCmsConfig {
	public static final String LIB_VER = "2.0";
	public static final String TAG = "SPCMSSDK";
	
	public static  boolean DEBUG = false;
	
	//SPCMSのURLを設定してください。
	public static  String HOST ;
	
	//SPCMSの認証キーを設定してください。
	public static  String AUTH_KEY;
	public static String APP_PATH = "/spcms";
	public static int API_VERSION = 1;
	
	public static class Debug{
		//テストする環境のURLを設定してください
		public static String debugHost ="http://192.168.1.150";
		public static String debugAuthKey = "";
		public static boolean isDebugHost = false;
	}
}
