package jp.co.vellato.android.gallery.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.Locale;

import jp.co.vellato.android.mangagenerator.AppConfig;

@ParseClassName("Message")
public class MessageDetail extends ParseObject {

  static final String MSG_DETAIL_EN = "msg_en";
  static final String MSG_DETAIL_JP = "msg_jp";
  static final String MSG_TITLE_EN = "title_en";
  static final String MSG_TITLE_JP = "title_jp";
  static final String MSG_LINK = "link";
  static final String MSG_PUBLISH = "publish";
  static final String MSG_CLASS = "Message";
  public final static int MESSAGE_COUNT = 30;

  public MessageDetail() {
    // A default constructor is required.
  }

  /**
   * Only the exact ja_JP locale gets Japanese text; any other locale, including plain "ja", falls
   * back to English.
   */
  public String getDetail() {
    return Locale.getDefault().equals(Locale.JAPAN) ? getString(MSG_DETAIL_JP)
        : getString(MSG_DETAIL_EN);
  }

  public String getTitle() {
    return Locale.getDefault().equals(Locale.JAPAN) ? getString(MSG_TITLE_JP)
        : getString(MSG_TITLE_EN);
  }

  public String getLink() {
    return getString(MSG_LINK);
  }

  /**
   * Returns at most MESSAGE_COUNT (30) messages, newest first. When the network fails it falls
   * back to cached results. find() blocks, so call this off the UI thread.
   */
  public static List<MessageDetail> fetchRecentMessages() throws ParseException {
    ParseQuery<MessageDetail> query = new ParseQuery<MessageDetail>(MessageDetail.class);
    // only published messages outside debug builds
    if (AppConfig.DEBUG == false) {
      // Debug builds also list unpublished messages so they can be checked before release.
      query.whereEqualTo(MSG_PUBLISH, true);
    }

    // Turn on data caching
    query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
    query.orderByDescending("createdAt");
    query.setLimit(MessageDetail.MESSAGE_COUNT);


    // Now that the ParseQuery is configured, we call find to execute
    // the search and return the matching rows.
    return query.find();
  }
}
