/*
 * Parse-backed record of one uploaded picture, holding its dimensions, like and comment counts,
 * file type, caption, image and thumbnail files, owning SodaApp and author user under fixed field
 * keys. Setters only put values on the object, and getters read them back. Several getters
 * substitute a default when a field or the linked object is missing.
 */
package jp.co.vellato.android.gallery.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;

/**
 * Maps this subclass to the Parse class named PictureImage.
 */
@ParseClassName("PictureImage")
public class PictureImage extends ParseObject implements Serializable {
  private static final String WIDTH = "width";
  private static final String HEIGHT = "height";
  private static final String COMMENT_COUNT = "commentCount";
  /**
   * The only public key, so code outside this class can name the like-count field.
   */
  public static final String LIKE_COUNT = "likeCount";
  private static final String FILE_TYPE = "fileType";
  private static final String IMAGE_FILE = "imageFile";
  private static final String THUMBNAIL_FILE = "thumbnailFile";
  private static final String APPLICATION = "application";
  private static final String CAPTION = "caption";
  private static final String AUTHOR = "author";
  private static final int LIMIT_COUNT = 50;
  private static final long serialVersionUID = 1L;

  public PictureImage() {
    // A default constructor is required.
  }

  public void setLikeCount(int count) {
    put(LIKE_COUNT, count);
  }

  public int getLikeCount() {
    // Parse getInt yields 0 when the field is absent, so an unset count reads as 0.
    return getInt(LIKE_COUNT);
  }

  public void setCommentCount(int count) {
    put(COMMENT_COUNT, count);
  }

  public int getCommentCount() {
    return getInt(COMMENT_COUNT);
  }

  /**
   * Null when no image file is attached; getThumbnailUrl below follows the same rule for the
   * thumbnail.
   */
  public String getImageUrl() {
    ParseFile file = getParseFile(IMAGE_FILE);
    return file == null ? null : file.getUrl();
  }
  
  public String getThumbnailUrl() {
    ParseFile file = getParseFile(THUMBNAIL_FILE);
    return file == null ? null : file.getUrl();
  }

  public void setApplication(SodaApp app) {
    put(APPLICATION, app);
  }
  
  public SodaApp getApplication() {
    // The cast relies on the application field holding a SodaApp, as setApplication stores it.
    return (SodaApp) getParseObject(APPLICATION);
  }

  public void setAuthor(ParseUser parseUser) {
    put(AUTHOR, parseUser);
  }

  /**
   * Empty string when no author is set, otherwise the author's screenName field.
   */
  public String getScreenName() {
    ParseUser author = getParseUser(AUTHOR);
    return author == null ? "" : author.getString("screenName");
  }

  public String getProfileImageUrl() {
    ParseUser author = getParseUser(AUTHOR);
    // Null when no author is set, otherwise the URL of the author's profileImage file.
    return author == null ? null : author.getParseFile("profileImage").getUrl();
  }

  public void setImageFile(ParseFile file) {
    put(IMAGE_FILE, file);
  }
  
  public void setThumbnailFile(ParseFile file) {
    put(THUMBNAIL_FILE, file);
  }

  public void setImageWidth(int w) {
    put(WIDTH, w);
  }

  public int getImageWidth() {
    return getInt(WIDTH);
  }

  public void setImageHeight(int h) {
    put(HEIGHT, h);
  }

  public int getImageHeight() {
    return getInt(HEIGHT);
  }

  public void setFileType(String fileType) {
    put(FILE_TYPE, fileType);
  }

  public String getFileType() {
    return getString(FILE_TYPE);
  }

  public void setCaption(String caption) {
    put(CAPTION, caption);
  }

  public String getCaption() {
    // A missing caption comes back as an empty string, whereas getFileType can return null.
    String ret = getString(CAPTION);
    return (ret == null) ? "" : ret;
  }
}
