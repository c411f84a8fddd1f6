/*
 * Serializable holder that pairs a PictureImage with a file path and a local flag; getImageUrl
 * reads through the held PictureImage, so setPictureImage must be called before it.
 */
package jp.co.vellato.android.gallery.model;

import java.io.Serializable;

import jp.co.vellato.android.funpicty.model.PictureImage;

public class BindPictureImage implements Serializable {
  private PictureImage mPictureImage;
  private String mFilepath;
  /**
   * Changed only through setLocal and false until then.
   */
  private boolean isLocal;

  private static final long serialVersionUID = 710916469615861425L;

  public BindPictureImage() {}

  public PictureImage getPictureImage() {
    return this.mPictureImage;
  }

  public void setPictureImage(PictureImage pi) {
    this.mPictureImage = pi;
  }

  public void setLocal(boolean local) {
    this.isLocal = local;
  }

  public void setFilePath(String filePath) {
    this.mFilepath = filePath;
  }


  public boolean isLocal() {
    return this.isLocal;
  }


  public String getFilePath() {
    return this.mFilepath;
  }

  public String getImageUrl() {
    return this.mPictureImage.getImageUrl();
  }
}
