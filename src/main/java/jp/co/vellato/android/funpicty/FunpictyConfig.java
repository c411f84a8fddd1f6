package jp.co.vellato.android.funpicty;

/**
 * Settings shared by the gallery screens and the fetch service.
 */
public class FunpictyConfig {
	/**
	 * objectId of the SodaApp whose pictures are fetched and to which uploads are posted. The fetch
	 * service sets it from its app id extra; null means no app filter.
	 */
	public static String CurrentAppId = null;
}
