package jp.co.vellato.android.gallery.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.Locale;

@ParseClassName("SodaApp")
public class SodaApp extends ParseObject {
  private static final String PACKAGE_NAME = "packageName";
  private static final String THUMBNAIL = "thumbnail";
  private static final String APP_NAME_JA = "appName_ja";
  private static final String APP_NAME_EN = "appName_en";
  private static final String PUBLISHED = "published";

  public String getPackageName() {
    return getString(PACKAGE_NAME);
  }

  /**
   * Assumes the thumbnail file is present; no null check is done here.
   */
  public String getIconUrl() {
    return getParseFile(THUMBNAIL).getUrl();
  }

  /**
   * Only the exact ja_JP locale gets the Japanese name; every other locale gets the English one.
   */
  public String getAppName() {
    return Locale.getDefault().equals(Locale.JAPAN) ? getString(APP_NAME_JA)
        : getString(APP_NAME_EN);
  }
  
  public boolean isPublished() {
    return getBoolean(PUBLISHED);
  }
  
  /**
   * Blocking query; returns null both when nothing matches and when more than one row has this
   * package name.
   */
  static public SodaApp fetchTheApp(String packageName) throws ParseException {
    ParseQuery<SodaApp> query = new ParseQuery<SodaApp>(SodaApp.class);
    query.whereEqualTo(PACKAGE_NAME, packageName);
    // Turn on data caching
    query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
    // Now that the ParseQuery is configured, we call find to execute
    // the search and return the matching rows.
    List<SodaApp> theaps = query.find();
    // Zero or several matches are treated alike, so callers only ever get a unique app.
    return theaps.size() == 1 ? theaps.get(0) : null;
  }

  /**
   * Blocking query for the published apps whose pictures the gallery shows, newest first.
   */
  static public List<SodaApp> fetchFunpictyApps() throws ParseException {
    ParseQuery<SodaApp> query = new ParseQuery<SodaApp>(SodaApp.class);
    query.whereEqualTo(PUBLISHED, true);
    query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
    query.orderByDescending("createdAt");
    return query.find();
  }
}
