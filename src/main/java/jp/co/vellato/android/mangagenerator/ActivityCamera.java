/*
 * Runs a full-screen camera preview, takes one still picture, turns it into an upright JPEG saved
 * as face.jpg, and then either starts ActivityConversion or just finishes. onResume builds a
 * SodaCameraPreview through startCamera, and onPause tears it down with closeCamera. When the
 * preview reports ready, the callback marks the camera initialized and checks once whether the
 * chosen camera's sizes suit the app, recording the verdict in SettingManager. It then loads the
 * scene overlay and, one second later, reveals the flash and direction menu items and enables the
 * shutter. A shutter tap goes through onClick to autoFocus, whose picture callback decodes,
 * scales, rotates and writes the image, while isTakingPicture keeps further taps and the back key
 * out.
 */
package jp.co.vellato.android.mangagenerator;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.uiframework.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.BitmapEx;
import jp.co.vellato.android.mangagenerator.util.SodaCameraPreview;

/**
 * This Activity controls camera with activity_camera.xml. Layout of the camera is one full
 * preview with a shutter button and buttons for scene selection and the shop.
 * 
 * The taken picture is written to the absolutePath of mFaceFile.
 * 
 * 
 * This Activity call another activity with intent "ActivityConversion" This Activity just take a
 * picture, not do conversion.
 */
public class ActivityCamera extends SherlockActivity implements View.OnClickListener {
  /**
   * Request code for the scene picker; its result is ignored because returning from the picker
   * pauses and resumes this activity, rebuilding the preview and reloading the overlay.
   */
  private static final int REQUEST_SELECT_SCENE = 4097;

  /**
   * Outer-activity reference that the dismiss listeners use to finish this screen.
   */
  private Activity mThis = ActivityCamera.this;
  private GuiHelper mGuiHelper = new GuiHelper(this);

  /**
   * True once the preview reports ready; startCamera does nothing while it is set, and closeCamera
   * and changeDirection clear it so the next startCamera builds a new preview.
   */
  private boolean isCameraInit = false;
  /**
   * Set when a shutter tap starts a capture; it blocks further taps and the back key and is
   * cleared only after the JPEG has been written.
   */
  private boolean isTakingPicture = false;

  /**
   * From the "backstack" extra: when true the caller carries on after RESULT_OK, and when false
   * the capture starts ActivityConversion itself before finishing.
   */
  private boolean hasBackStack = false;

  private SettingManager mSettingManager;

  private FrameLayout mCameraContainer;
  /**
   * Null whenever the camera is closed; several methods check it because delayed steps and menu
   * taps can arrive after closeCamera.
   */
  private SodaCameraPreview mPreview;
  private View mBtnTakePicture;
  private ImageButton mButtonScene;
  private ImageButton mButtonShop;

  /** face target size is ratio with preview image */
  // 顔の認識対象サイズは、プレビューに対する比率
  private float mRatio;

  /**
   * Fixed output file, overwritten by every capture.
   */
  private File mFaceFile;
  
  /**
   * Kept from onCreateOptionsMenu so the button-status helpers can find items by id; those helpers
   * run only after the menu exists.
   */
  private Menu mMainMenu;
  
  /**
   * Menu item ids, also used as the cases in onOptionsItemSelected.
   */
  private static final int MENU_CAMERA_FLASH = 0;

  
  private static final int MENU_CAMERA_DIRECTION = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    ActionBar actionbar = getSupportActionBar();
    actionbar.setDisplayHomeAsUpEnabled(true);
    actionbar.setHomeButtonEnabled(true);
    
    setContentView(R.layout.activity_camera);

    mSettingManager = SettingManager.getInstance(this);

    mFaceFile = new File(FileEx.getDefaultStoragePath(this, false), "face.jpg");

    hasBackStack = getIntent().getBooleanExtra("backstack", false);

    mCameraContainer = (FrameLayout) findViewById(R.id.cameraContainer);
    mBtnTakePicture = findViewById(R.id.buttonTakePicture);
    mButtonScene = (ImageButton) findViewById(R.id.preview_sceneButton);
    mButtonShop = (ImageButton) findViewById(R.id.preview_cartButton);

    // Only shop and scene get listeners here; the shutter is wired in the delayed step after the
    // preview is ready, so it cannot fire before the camera works.
    mButtonShop.setOnClickListener(this);
    mButtonScene.setOnClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Keeping the backlight on is tied to the visible lifetime: enabled here and disabled in
    // onPause.
    mGuiHelper.setBackLightAlwaysOn(true);

    // Paired with closeCamera in onPause, so coming back from the shop or scene picker reopens the
    // camera and reloads the overlay.
    startCamera();
  }

  @Override
  public void onPause() {
    mGuiHelper.setBackLightAlwaysOn(false);

    // Releases the camera before the activity leaves the foreground; with no preview the call does
    // nothing.
    closeCamera();

    super.onPause();
  }

  /**
   * Called from onResume() to start the camera preview.
   */
  public void startCamera() {
    // skip when the camera is already initialized.
    if (!isCameraInit) {
      // (re)create Camera View
      mCameraContainer.removeAllViews();

      // SettingManager's stored camera id decides which camera opens; any RuntimeException while
      // creating or attaching the preview ends in an error dialog that finishes the activity.
      try {
        mPreview = new SodaCameraPreview(this, mSettingManager.getCameraId());
        // Fills the container, anchored to the top and centred horizontally.
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mCameraContainer.addView(mPreview, params);
        // Readiness arrives later through mPreviewReadyCallback, and isCameraInit stays false
        // until onPreviewReady runs.
        mPreview.setOnPreviewReady(mPreviewReadyCallback);
      } catch (RuntimeException e) {
        Logger.e(e.getMessage(), e);
        String msg = getString(R.string.camera_error);
        showErrorDialog(msg);
      }
    }
  }

  private void showErrorDialog(final String msg) {
    // Posted to the UI thread so it can be called from any thread; dismissing the dialog in any
    // way finishes the activity.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Dialog dialog = mGuiHelper.createAlertDialogWithSingleButton("", msg);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface which) {
            mThis.finish();
          }
        });
        dialog.show();
      }
    });
  }

  /**
   * Collapses the preview's flash mode into two values: "off" when there is no preview, no mode or
   * mode "off", and "on" for every other mode, such as "auto".
   */
  private String getCameraFlashMode() {
    if (mPreview == null) {
      return "off";
    }
    String flashMode = mPreview.getFlashMode();
    if (flashMode == null) {
      return "off";
    }
    else if (flashMode.equals("off")) {
      return "off";
    }
    else {
      return "on";
    }
  }

  /**
   * Returns whether the preview accepted the mode, and callers change the icon only on true; it
   * needs a non-null mPreview.
   */
  private boolean setFlashMode(String mode) {
    return mPreview.setFlashMode(mode);
  }

  /**
   * Shows the front/back toggle only when more than one camera exists and the front camera is not
   * recorded as unusable (state 2); states 0 and 1 both allow it.
   */
  private void setCameraDirectionButtonStatus() {
    // Check robot camera
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
      // On API level 8 the direction item stays hidden and disabled, as created in
      // onCreateOptionsMenu.
      return;
    }
    if (mPreview.getNumberOfCameras() > 1 &&
        mSettingManager.isAvailableFrontCamera() != 2) {
      mMainMenu.findItem(MENU_CAMERA_DIRECTION).setEnabled(true);
      mMainMenu.findItem(MENU_CAMERA_DIRECTION).setVisible(true);
      if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
        // back camera active
        mMainMenu.findItem(MENU_CAMERA_DIRECTION).setIcon(R.drawable.tool_icon_direction_back);
      }
      else {
        // front camera active
        mMainMenu.findItem(MENU_CAMERA_DIRECTION).setIcon(R.drawable.tool_icon_direction_front);
        // if front camera , disable & turn off camera flash
        mMainMenu.findItem(MENU_CAMERA_FLASH).setEnabled(false);
        // This runs after setFlashSwitchButtonStatus in the delayed step, so hiding flash for the
        // front camera overrides whatever that method showed.
        mMainMenu.findItem(MENU_CAMERA_FLASH).setVisible(false);
      }
    }
    else {
      mMainMenu.findItem(MENU_CAMERA_DIRECTION).setEnabled(false);
      mMainMenu.findItem(MENU_CAMERA_DIRECTION).setVisible(false);
    }
  }

  /**
   * A null mode means the camera offers no flash control, so the item stays hidden. Mode "off"
   * shows the disabled icon. Any other mode is forced to "on", and the item appears only if the
   * preview accepts that.
   */
  private void setFlashSwitchButtonStatus() {
    String flashMode = mPreview.getFlashMode();
    if (flashMode == null) {
      mMainMenu.findItem(MENU_CAMERA_FLASH).setEnabled(false);
      mMainMenu.findItem(MENU_CAMERA_FLASH).setVisible(false);
    }
    else if (flashMode.equals("off")) {
      mMainMenu.findItem(MENU_CAMERA_FLASH).setIcon(R.drawable.tool_icon_flash_disabled);
      mMainMenu.findItem(MENU_CAMERA_FLASH).setEnabled(true);
      mMainMenu.findItem(MENU_CAMERA_FLASH).setVisible(true);
    }
    else {
      if (mPreview.setFlashMode("on")) {
        mMainMenu.findItem(MENU_CAMERA_FLASH).setIcon(R.drawable.tool_icon_flash_enabled);
        mMainMenu.findItem(MENU_CAMERA_FLASH).setEnabled(true);
        mMainMenu.findItem(MENU_CAMERA_FLASH).setVisible(true);
      }
    }
  }

  /**
   * Stops the preview, releases the camera, removes the view and resets state so the next
   * startCamera rebuilds from scratch; a second call finds mPreview null and does nothing.
   */
  private void closeCamera() {
    if (mPreview != null) {
      mPreview.stopPreview();
      mPreview.closeCamera();

      mCameraContainer.removeAllViews();

      mPreview = null;
      isCameraInit = false;
    }
  }

  /**
   * Reopens the camera whose id the caller has already switched in SettingManager; both menu items
   * stay disabled until the new preview's delayed step sets them again, and startCamera clears the
   * container because isCameraInit is false.
   */
  private void changeDirection() {
    if (mPreview != null) {
      mMainMenu.findItem(MENU_CAMERA_FLASH).setEnabled(false);
      mMainMenu.findItem(MENU_CAMERA_DIRECTION).setEnabled(false);
      mPreview.stopPreview();
      mPreview.closeCamera();
      isCameraInit = false;
      mPreview = null;
      startCamera();
    }
  }

  private View.OnClickListener onClickButtonListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (isTakingPicture) return;

      if (v == mBtnTakePicture) {
        isTakingPicture = true;
        mBtnTakePicture.setEnabled(false);
        if (mPreview == null) {
          finish();
        }
        else {
          mPreview.autoFocus(takenPictureListener, mShutterListener);
        }
      }
    }
  };

  private Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() {
    @Override
    public void onShutter() {
      // Only logs the shutter moment.
      Logger.d(getClass().getSimpleName() + " onShutter()");
    }
  };

  /**
   * when camera successfully taken the picture, show conversion activity.
   */
  private Camera.PictureCallback takenPictureListener = new Camera.PictureCallback() {
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      // Brings the picture to 640 wide by 480 tall before rotation. Width 640 is decoded as is,
      // and 800 is decoded fully then scaled. 1280 is decoded at half size, giving 640, and 1600
      // at half size, giving 800, then scaled. createScaledBitmap takes width then height, so
      // passing height (640) then width (480) gives 640 by 480.
      int width = 480;
      int height = 640;
      Bitmap bm = null;
      try {
        int mScale = 2; // Target width size is 640
        // scale informaiton
        // PIC_SIZE_W640 -> mInSampleSize = 1
        // PIC_SIZE_W800 -> mInSampleSize = 1
        // PIC_SIZE_W1280 -> mInSampleSize = 2
        // PIC_SIZE_W1600 -> mInSampleSize = 2

        // get picture size
        // decode without pixel
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only the dimensions into opt.outWidth without allocating pixels,
        // and the switch picks a decode path by that width.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);

        switch (opt.outWidth) {
          case 640:
            bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            break;
          case 800:
            bm =
                Bitmap.createScaledBitmap(
                    BitmapFactory.decodeByteArray(data, 0, data.length),
                    height,
                    width, true);
            break;
          case 1280:
            opt.inSampleSize = mScale;
            // Cleared so the second decode with opt returns pixels rather than only bounds.
            opt.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            break;
          case 1600:
            opt.inSampleSize = mScale;
            opt.inJustDecodeBounds = false;
            bm =
                Bitmap.createScaledBitmap(
                    BitmapFactory.decodeByteArray(data, 0, data.length, opt),
                    height,
                    width, true);
            break;
          default:
            break;
        }

        // A quarter turn into portrait: +90 degrees for the back camera and -90 for the front
        // camera.
        float degree = 90.0f;
        if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          degree = -degree;
        }
        Bitmap bm_noFlip = BitmapEx.rotateBitmap(bm, degree);
        bm.recycle();

        // Front-camera shots are also mirrored left to right by an x scale of -1.
        if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
          Matrix matrix = new Matrix();
          matrix.setScale(-1f, 1f);
          bm = Bitmap.createBitmap(bm_noFlip, 0, 0, bm_noFlip.getWidth(), bm_noFlip.getHeight(), matrix, true);
        }
        else {
          bm = bm_noFlip;
        }

        // JPEG quality 100, replacing any earlier face.jpg.
        FileEx.writeBitmapAsJpeg(bm, mFaceFile.getAbsolutePath(), 100);
        bm.recycle();

        // RESULT_OK is set in both cases: with a back stack the caller receives it, and otherwise
        // ActivityConversion is started before this activity finishes.
        setResult(RESULT_OK);
        if (hasBackStack == false) {
          // if parent stack does not exist, create activity as base stack.
          startActivity(new Intent(ActivityCamera.this, ActivityConversion.class));
        }
        finish();

        isTakingPicture = false;
      } catch (OutOfMemoryError e) {
        // Running out of memory while decoding or transforming shows a toast, asks for garbage
        // collection and finishes without saving.
        Logger.e(e.getMessage(), e);
        String msg = ActivityCamera.this.getString(R.string.out_of_memory);
        mGuiHelper.raiseToast(msg);
        System.gc();
        finish();
      } catch (IOException e) {
        // A failed write is logged, reported by a toast, and the activity finishes.
        Logger.e(e.getMessage(), e);
        mGuiHelper.raiseToast("IOException");
        finish();
      }

    }
  };

  /**
   * Receives the preview's ready or error notification after startCamera has attached it.
   */
  SodaCameraPreview.PreviewReadyCallback mPreviewReadyCallback =
      new SodaCameraPreview.PreviewReadyCallback() {
        @Override
        public void onPreviewReady(int width, int height) {
          Logger.d(getClass().getSimpleName() + " onPreviewReady() w:" + width + " h:" + height);
          // Set first, so closeCamera or changeDirection must clear it before another preview can
          // be built.
          isCameraInit = true;

          // determine camera (0: unknown, 1: usable, 2: not usable)
          if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK &&
              mSettingManager.isAvailableBackCamera() == 0) {
            // check whether this camera fit the app size
            if (mPreview.isAvailablePictureSize() && mPreview.isAvailablePreviewSize()) {
              // this size fit our app
              mSettingManager.setAvailableBackCamera(1);
            }
            else {
              // we cannot use camera on this robot
              mSettingManager.setAvailableBackCamera(2);
              // Records the back camera as unusable (2), stores the front camera as the choice for
              // the next start, and finishes before the overlay and buttons are set up.
              mGuiHelper.raiseToast(getString(R.string.camera_not_fit));
              mSettingManager.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
              finish();
              return;
            }
          }

          // The same one-time probe for the front camera: it runs only while the state is 0, and a
          // failure marks it 2 and falls back to the back camera.
          if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT &&
              mSettingManager.isAvailableFrontCamera() == 0) {
            // check whether this camera fit the app size
            if (mPreview.isAvailablePictureSize() && mPreview.isAvailablePreviewSize()) {
              // this size fit our app
              mSettingManager.setAvailableFrontCamera(1);
            }
            else {
              // we cannot use camera on this robot
              mSettingManager.setAvailableFrontCamera(2);
              mGuiHelper.raiseToast(getString(R.string.camera_not_fit));
              mSettingManager.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
              finish();
              return;
            }
          }

          // Scale from preview width to 480: a 640-wide preview gives 0.75, and an 800-wide one
          // gives 0.6.
          mRatio = (480f / width);
          Logger.d("Ratio:" + mRatio);

          // decide the scene image
          Bitmap bm = null;
          // A free scene overlay comes from a bundled resource, and a paid or pro one from a file;
          // with neither, bm stays null and setImageBitmap shows no overlay.
          if (mSettingManager.isFreeLastSelected()) {
            // this is free setting
            int pageNumber = mSettingManager.getFreeScenePageNumber();
            int sceneIndex = mSettingManager.getSceneIndex();
            // Element 1 of the page and scene entry is the overlay resource id, and 0 means there
            // is none.
            int rid = AppConfig.SCENE_RIDS[pageNumber][sceneIndex][1];
            if (rid != 0) {
              bm = BitmapFactory.decodeResource(getResources(), rid);
            }
          }
          else {
            // this is paid setting or pro setting
            String[] pathArray = mSettingManager.getPaidSceneFilePath();
            // Element 1 of the paid scene paths is the overlay file, and null means there is none.
            String filePathSF = pathArray[1];
            if (filePathSF != null) {
              bm = BitmapFactory.decodeFile(filePathSF);
            }
          }
          ImageView imageViewSF = (ImageView) findViewById(R.id.imageView_sf);
          imageViewSF.setImageBitmap(bm);

          // delay setting button
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              // The preview may have been closed during the 1000 ms delay by a pause or direction
              // change, so setup is skipped then. Flash status runs before direction status so
              // that the front-camera branch can hide flash.
              if (mPreview != null) {
                // set button status
                setFlashSwitchButtonStatus();
                setCameraDirectionButtonStatus();

                mBtnTakePicture.setEnabled(true);
                // The activity itself becomes the shutter's listener, so taps reach onClick.
                mBtnTakePicture.setOnClickListener(ActivityCamera.this);
              }
            }
          }, 1000);
        }

        @Override
        public void onError(Exception e) {
          // A preview start failure shows a dialog whose dismissal finishes the activity.
          Dialog dialog =
              mGuiHelper.createAlertDialogWithSingleButton("", "failed to start preview");
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
              mThis.finish();
            }
          });
          dialog.show();
        }
      };

  @Override
  public void onBackPressed() {
    // The back key is ignored while a capture is in progress.
    if (!isTakingPicture) super.onBackPressed();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    mMainMenu = menu;

    // Both items start hidden and disabled, and the delayed step in onPreviewReady reveals
    // whichever the camera supports; order 0 places flash before direction.
    menu.add(Menu.NONE, MENU_CAMERA_DIRECTION, 1, "direction")
        .setIcon(R.drawable.tool_icon_direction_back)
        .setEnabled(false)
        .setVisible(false)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.add(Menu.NONE, MENU_CAMERA_FLASH, 0, "flash")
        .setIcon(R.drawable.tool_icon_flash_disabled)
        .setVisible(false)
        .setEnabled(false)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
      case MENU_CAMERA_FLASH:
        // Toggles according to the collapsed mode, and the icon changes only when the preview
        // accepts the new mode.
        if (getCameraFlashMode().equals("off")) {
          if (setFlashMode("on")) {
            mMainMenu.findItem(MENU_CAMERA_FLASH).setIcon(R.drawable.tool_icon_flash_enabled);
          }
        }
        else {
          if (setFlashMode("off")) {
            mMainMenu.findItem(MENU_CAMERA_FLASH).setIcon(R.drawable.tool_icon_flash_disabled);
          }
        }
        break;
      case MENU_CAMERA_DIRECTION:
        // Flips the stored id first, because changeDirection reopens whichever camera
        // SettingManager holds.
        if (mSettingManager.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
          mSettingManager.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        else {
          mSettingManager.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        changeDirection();
        break;
      case android.R.id.home:
        finish();
        break;
      default:
        break;
    }
    // Every item is reported as handled, including unknown ids.
    return true;
  }
  

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // これはダミー。ユーザは見ない。
  }

  @Override
  public void onClick(View v) {
    // Opening the shop or the scene picker pauses this activity, which closes the camera; onResume
    // reopens it on return.
    if (v == mButtonShop) {
      Intent intent = new Intent(this, ActivityShop.class);
      intent.putExtra("has_scene_activity", false);
      startActivity(intent);
    } 
    else if (v == mButtonScene) {
      Intent intent = new Intent();
      intent.setClass(ActivityCamera.this, ActivitySelectScene.class);
      startActivityForResult(intent, REQUEST_SELECT_SCENE);
    } 
    else if (v == mBtnTakePicture) {
      // Guards against a double capture: the flag and the disabled button stop further taps until
      // the picture callback finishes, and with no preview the activity just finishes.
      if (isTakingPicture) return;
      isTakingPicture = true;
      mBtnTakePicture.setEnabled(false);
      if (mPreview == null) {
        finish();
      }
      else {
        mPreview.autoFocus(takenPictureListener, mShutterListener);
      }
    }
  }
}
