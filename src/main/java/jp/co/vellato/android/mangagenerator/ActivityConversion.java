/*
 * Turns a stored 480x640 face photo into a grayscale manga-style picture with OpenCV, blends in a
 * chosen scene background and frame overlay, and lets the user place up to three speech balloons
 * before saving or posting it. onCreate builds the views and the constant white, black and
 * screen-tone mats, then starts the first render. Seek-bar releases and returns from scene
 * selection store settings and render again on a worker thread. The worker writes mBitmap, and the
 * progress dialog's dismiss listener shows it and clears mThread. onWindowFocusChanged sets
 * mRatio, which getMergedBitmap uses to map balloon positions from view pixels onto the 480-wide
 * bitmap.
 */
package jp.co.vellato.android.mangagenerator;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.extension.DateTimeEx;
import jp.co.vellato.android.extension.ErrorReporter;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.uiframework.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.BitmapEx;
import jp.co.vellato.android.funpicty.UploadActivity;
import jp.co.vellato.android.mangagenerator.util.ViewUtil;
import jp.co.vellato.android.mangagenerator.widget.MatrixImageView;
import jp.co.vellato.android.mangagenerator.widget.TextData;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Keeps balloon state in two parallel arrays indexed 0..SPEECH_BALLOON_MAX-1: mBalloonView holds
 * the on-screen views and mTextData their contents, and a slot counts as free while its text is
 * empty.
 */
public class ActivityConversion extends SherlockActivity implements View.OnClickListener {
    private GuiHelper mGuiHelper = new GuiHelper(this);

    private MenuDrawer mMenuDrawer;
    private SeekBar mSeekBarEdge, mSeekBarBlack, mSeekBarScreenTone;
    /**
     * Last rendered picture, written by the render thread and shown on the UI thread after the
     * dialog closes; stays null until a render completes, and saveImage and getMergedBitmap do
     * nothing while it is null.
     */
    private Bitmap mBitmap = null;
    private String mFilepath;

    /**
     * Each menu id is also passed as the item's order in onCreateOptionsMenu, so items sort by
     * these numbers: save submenu (10), camera (20), scene (80), drawer (100).
     */
    private static final int MENU_GETIMAGE_CAMERA = 20;
    private static final int MENU_SCENE = 80;
    private static final int MENU_MERGE = 10;
    private static final int MENU_DRAWER = 100;
    private static final int MENU_SAVE_LOCAL = 201;
    private static final int MENU_POST = 202;
    /**
     * Request codes matched in onActivityResult to tell a returning scene picker from a returning
     * text editor.
     */
    private static final int REQUEST_SELECT_SCENE = 4096;
    private static final int REQUEST_TEXT_INPUT = 4100;

    private View mBtnAddSerif;
    /**
     * Stroke width in pixels for drawing contours black during background segmentation; thicker
     * strokes close small gaps so white regions split into separate closed areas.
     */
    private static final int LINE_SIZE = 6;
    /**
     * Pixel width of the image container, set on each focus gain; openMenu clamps the popup
     * against it.
     */
    private float mViewWidth;
    /**
     * Bitmap pixels per view pixel (480 / container width); with a 1080 px wide container it is
     * about 0.444, so a balloon 540 px from the left lands at x 240 in the saved picture.
     */
    private float mRatio;
    private ImageView mImageView;
    private ImageView mFrameImageView;
    private FrameLayout mStampContainer;
    private FrameLayout mMenuLayout;
    private SettingManager mSettingManager;
    /**
     * Sizes both balloon arrays and is the count shown when the user tries to add one more
     * balloon.
     */
    private static final int SPEECH_BALLOON_MAX = 3;

    private MatrixImageView[] mBalloonView = new MatrixImageView[SPEECH_BALLOON_MAX];
    private TextData[] mTextData = new TextData[SPEECH_BALLOON_MAX];
    /**
     * Slot the text input activity is editing; onActivityResult writes the returned text into this
     * slot, and -1 means no slot.
     */
    private int mInputBalloonID;
    /**
     * Input photo; while it does not exist, createImage shows a start hint instead of rendering.
     */
    private File mFaceFile;

    private Mat mWhite1 = new Mat(); // OpenCV style image for realtime process
    private Mat mBlack1 = new Mat(); // OpenCV style image for realtime process
    /**
     * Only ever written through copyTo or cvtColor into the same object, never reassigned, so the
     * object itself can serve as the lock shared by createBgMat and the render thread.
     */
    private Mat mBg = new Mat(); // OpenCV style image for realtime process
    /**
     * Like the white and black mats, ends up single-channel 480x640 after prepareOpenCVMat and is
     * read-only afterwards.
     */
    private Mat mScreenTone;// OpenCV style image for realtime process

    /**
     * The order matters: the drawer must set the content layout before initViews calls
     * findViewById, mTextData must be filled before initViews reads each slot's text, and the mats
     * must exist before createImage starts a render.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ErrorReporter.setup(this.getApplicationContext());
        ErrorReporter.bugreport(this, R.drawable.ic_launcher, getResources().getStringArray(R.array.error_reporter));

        mSettingManager = SettingManager.getInstance(this);
        initActionBar();

        // The content slides aside to reveal a right-hand menu, opened by dragging from the screen
        // edge; its width is 160 dp converted to pixels.
        mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.RIGHT, MenuDrawer.MENU_DRAG_CONTENT);
        mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
        mMenuDrawer.setContentView(R.layout.activity_conversion2);
        mMenuDrawer.setMenuView(R.layout.menu_right);
        mMenuDrawer.setMenuSize(mGuiHelper.convertDipToPixcel(160));

        mFaceFile = new File(FileEx.getDefaultStoragePath(this, false), "face.jpg");

        for (int i = 0; i < SPEECH_BALLOON_MAX; i++)
            mTextData[i] = new TextData();

        initViews();

        prepareOpenCVMat();
        createImage();

    }

    /**
     * Reuses one 480x640 ARGB bitmap three times: painted white and converted, painted black and
     * converted, then covered with tiles and converted, giving three gray mats matching the
     * 480x640 render size.
     */
    private void prepareOpenCVMat() {
        // Create white image
        Bitmap bm = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        Mat white4 = Utils.bitmapToMat(bm);
        Imgproc.cvtColor(white4, mWhite1, Imgproc.COLOR_BGR2GRAY);

        // Create black image
        canvas.drawColor(Color.BLACK);
        // The canvas still draws into bm, so repainting it black replaces the white pixels;
        // bitmapToMat has already copied them into white4.
        Mat black4 = Utils.bitmapToMat(bm);
        Imgproc.cvtColor(black4, mBlack1, Imgproc.COLOR_BGR2GRAY);

        // Create screentone by tiling the pattern
        Bitmap bmScreenTone = BitmapFactory.decodeResource(getResources(), R.drawable.tile_img5);
        // Steps by the tile size from 0 until the bitmap is covered, clipping the last row and
        // column at the edge; a 32 px wide tile would be drawn at x = 0, 32, …, 448, i.e. 15
        // times. Transparent parts of the tile leave the black fill visible.
        for (int y = 0; y < 640; y += bmScreenTone.getHeight()) {
            for (int x = 0; x < 480; x += bmScreenTone.getWidth()) {
                canvas.drawBitmap(bmScreenTone, x, y, null);
            }
        }
        mScreenTone = Utils.bitmapToMat(bm);
        Imgproc.cvtColor(mScreenTone, mScreenTone, Imgproc.COLOR_BGR2GRAY);

        // Both bitmaps can be released because bitmapToMat copies their pixels into the mats.
        bmScreenTone.recycle();
        bm.recycle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Reloads the background because the scene choice may have changed while the activity was
     * away. The review prompt appears once the save count exceeds 3, and the flag is set before
     * showing it so it never appears again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        createBgMat();

        mGuiHelper.setBackLightAlwaysOn(true);

        ViewUtil.setAdVisibility(this);

        mMenuDrawer.closeMenu();
        if (!mSettingManager.getPreferenceFlag("has_displayed_review_dialog") && mSettingManager.getSavedCount() > 3) {
            mSettingManager.setPreferenceFlag("has_displayed_review_dialog", true);
            // Show review dialog
            showReviewDialog();
        }
    }

    /**
     * The positive button opens this app's store listing through the market URI scheme; the other
     * button just closes the dialog.
     */
    private void showReviewDialog() {
        mGuiHelper.createAlertDialogWithTwoButtons("",
                getString(R.string.message_please_review),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=jp.co.vellato.android.mangagenerator")));
                    }
                },
                getString(R.string.message_do_review)).show();
    }

    /**
     * Picks the background from either the built-in scene table or the purchased scene's file
     * paths; in both, element 0 is the background and element 1 the frame overlay. A stored index
     * past the page's end falls back to scene 0, e.g. index 6 on a page of 4 scenes uses scene 0,
     * and a resource id of 0 means the scene has no background.
     */
    private void createBgMat() {

        Bitmap bitmapBg = null;
        if (mSettingManager.isFreeLastSelected()) {
            int idx = mSettingManager.getSceneIndex();
            int page = mSettingManager.getFreeScenePageNumber();
            if (idx >= AppConfig.SCENE_RIDS[page].length) {
                idx = 0;
            }
            int rid = AppConfig.SCENE_RIDS[page][idx][0];
            if (rid == 0) {
                bitmapBg = null;
            } else {
                // Copies to a mutable ARGB_8888 bitmap, the format bitmapToMat reads.
                bitmapBg = BitmapFactory.decodeResource(getResources(), rid).copy(Bitmap.Config.ARGB_8888, true);
            }

        } else {
            String pathBG = mSettingManager.getPaidSceneFilePath()[0];
            if (pathBG == null) {
                bitmapBg = null;
            } else {
                bitmapBg = BitmapFactory.decodeFile(pathBG).copy(Bitmap.Config.ARGB_8888, true);
            }
        }

        // 背景のマット
        // A render thread may be reading mBg, so it is written under its lock.
        synchronized (mBg) {
            // With no background, mBg is plain white, so the background regions of the render stay
            // white.
            if (bitmapBg == null) {
                mWhite1.copyTo(mBg);
            } else {
                Mat mat4 = Utils.bitmapToMat(bitmapBg);
                // The render copies mBg through a 480x640 mask, so the background image is
                // expected to be 480x640 as well.
                Imgproc.cvtColor(mat4, mBg, Imgproc.COLOR_BGR2GRAY);
                bitmapBg.recycle();
            }
        }
    }

    /**
     * Lets the screen sleep again; onResume turned the keep-awake flag on.
     */
    @Override
    protected void onPause() {

        mGuiHelper.setBackLightAlwaysOn(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ViewUtil.closeAdView(this);
        super.onDestroy();
    }

    /**
     * Runs on each focus gain, after layout, because only then does the container report its real
     * width. It sets the height to keep the 480:640 ratio, reloads the frame overlay for the
     * current scene, and passes the width to every balloon view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        View imageContainer = findViewById(R.id.imageContainer);
        // 横幅サイズ
        float w = imageContainer.getWidth();
        // A 1080 px wide container gets 1080 / 480 * 640 = 1440 px of height.
        float h = w / 480.f * 640.f;
        imageContainer.getLayoutParams().height = (int) h;
        imageContainer.requestLayout();

        mRatio = 480.f / w;
        mViewWidth = w;

        if (mSettingManager.isFreeLastSelected()) {
            int idx = mSettingManager.getSceneIndex();
            int page = mSettingManager.getFreeScenePageNumber();
            if (idx >= AppConfig.SCENE_RIDS[page].length) {
                idx = 0; // fix invalid index
            }
            int rid = AppConfig.SCENE_RIDS[page][idx][1];
            if (rid != 0) {
                Bitmap top = BitmapFactory.decodeResource(getResources(), rid);
                mFrameImageView.setImageBitmap(top);
            } else {
                mFrameImageView.setImageBitmap(null);
            }
        } else {
            String pathSF = mSettingManager.getPaidSceneFilePath()[1];
            Bitmap top = BitmapFactory.decodeFile(pathSF);
            mFrameImageView.setImageBitmap(top);
        }
        // Only when slot 0's size is still 0, so later focus changes keep a size the user has set.
        // The standard size is scaled by the view width relative to the standard display size.
        if (mTextData[0].getTextSize() == 0) {
            mTextData[0].setTextSize((int) (MatrixImageView.STANDERD_FONT_SIZE * (mViewWidth / MatrixImageView.STANDERD_DISPLAY_SIZE)));
            Logger.d("Font Size : " + mTextData[0].getTextSize());
        }

        for (int i = 0; i < SPEECH_BALLOON_MAX; i++) {
            mBalloonView[i].setDisplaySize(w);
        }

    }

    /**
     * Stores all three values and re-renders only when a bar is released, not while it is dragged,
     * because each render runs the whole OpenCV pipeline behind a modal progress dialog.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mSettingManager.setEdge2(mSeekBarEdge.getProgress());
            mSettingManager.setBlack2(mSeekBarBlack.getProgress());
            mSettingManager.setScreenTone2(mSeekBarScreenTone.getProgress());
            createImage();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }
    };

    /**
     * Seek bars start from the saved settings. Balloon views are created only for empty array
     * slots, and each adds its base, pointer and text views in that order, so later ones draw on
     * top; getMergedBitmap composes them in the same order.
     */
    private void initViews() {
        mSeekBarEdge = (SeekBar) findViewById(R.id.seekBar_edge);
        mSeekBarEdge.setProgress(mSettingManager.getEdge2());
        mSeekBarEdge.setOnSeekBarChangeListener(mSeekBarChanged);

        mSeekBarBlack = (SeekBar) findViewById(R.id.seekBar_black);
        mSeekBarBlack.setProgress(mSettingManager.getBlack2());
        mSeekBarBlack.setOnSeekBarChangeListener(mSeekBarChanged);

        mSeekBarScreenTone = (SeekBar) findViewById(R.id.seekBar_screenTone);
        mSeekBarScreenTone.setProgress(mSettingManager.getScreenTone2());
        mSeekBarScreenTone.setOnSeekBarChangeListener(mSeekBarChanged);

        mStampContainer = (FrameLayout) findViewById(R.id.stampContainer);

        mImageView = (ImageView) findViewById(R.id.image4);
        mFrameImageView = (ImageView) findViewById(R.id.imageView_surface);
        mBtnAddSerif = findViewById(R.id.button_addSerif);
        mBtnAddSerif.setOnClickListener(this);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the picture toggles the frame overlay; this visibility also decides
                // whether getMergedBitmap draws the frame into the saved file. A GONE state is
                // left alone.
                if (mFrameImageView.getVisibility() == View.VISIBLE) {
                    mFrameImageView.setVisibility(View.INVISIBLE);
                } else if (mFrameImageView.getVisibility() == View.INVISIBLE) {
                    mFrameImageView.setVisibility(View.VISIBLE);
                }
            }
        });

        for (int i = 0; i < SPEECH_BALLOON_MAX; i++) {

            if (mBalloonView[i] == null) {
                mBalloonView[i] = new MatrixImageView(this);

                ImageView pointerView = (ImageView) mBalloonView[i].getPointerView();
                ImageView baseView = (ImageView) mBalloonView[i].getBaseView();

                mBalloonView[i].setCallback(mCallback);
                mBalloonView[i].setViewID(i);
                mStampContainer.addView(baseView);
                mStampContainer.addView(pointerView);
                mStampContainer.addView(mBalloonView[i]);

                if (mTextData[i].getText().equals("")) {
                    mBalloonView[i].setVisibility(View.INVISIBLE);
                } else {
                    mBalloonView[i].setVisibility(View.VISIBLE);
                }
            }
        }

        mMenuLayout = (FrameLayout) findViewById(R.id.menu_pop);
    }

    /**
     * The result arrives in onActivityResult under REQUEST_SELECT_SCENE and triggers a re-render.
     */
    private void showSceneSelectActivity() {
        Intent intent = new Intent();
        intent.setClass(this, ActivitySelectScene.class);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    /**
     * Reloads the background before each render so a scene picked in the scene activity is used
     * right away.
     */
    private void createImage() {
        if (!mFaceFile.exists()) {
            mGuiHelper.raiseImageToast(getString(R.string.messege_start), R.drawable.ic_launcher);
        } else {
            createBgMat();
            createImageLatest();
        }
    }

    /**
     * Non-null while a render runs; createImageLatest ignores new requests until the dismiss
     * listener clears it on the UI thread.
     */
    private Thread mThread = null;
    /**
     * Shows whatever mBitmap holds; if a render stopped on a wrong-sized input, that is the
     * previous picture, or null.
     */
    private DialogInterface.OnDismissListener mDismissProgress = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            mThread = null;
            mImageView.setImageBitmap(mBitmap);
        }
    };

    /**
     * Builds the picture in layers on a single gray mat: white base, screen tone where the photo
     * is mid-dark, black where it is darkest, the scene background in large regions touching the
     * border, and edge lines on top. Each later layer overwrites earlier ones.
     */
    private void createImageLatest() {

        if (mThread == null) {
            // Not cancelable, so the user cannot close it mid-render and thereby clear mThread and
            // start a second render alongside the first.
            final Dialog dialog = mGuiHelper.createCustomProgressDialog();
            dialog.setCancelable(false);
            dialog.setOnDismissListener(mDismissProgress);
            dialog.show();
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = BitmapFactory.decodeFile(mFaceFile.getAbsolutePath()).copy(Bitmap.Config.ARGB_8888,
                            true);
                    // The white, black, tone and background mats are all 480x640, so an input of
                    // any other size stops here without producing a picture. Closing the dialog
                    // clears mThread, so a later render can start.
                    if (bitmap.getWidth() != 480 || bitmap.getHeight() != 640) {
                        // Dismissing from this worker thread clears mThread through the listener.
                        dialog.dismiss();
                        return;
                    }
                    // A pixel at or below the black value goes black; one up to black + tone gets
                    // screen tone. Black 60 and tone 40 give black for 0..60 and tone for 61..100,
                    // and since black is drawn after tone it wins for 0..60.
                    int black = mSettingManager.getBlack2();
                    int screenTone = black + mSettingManager.getScreenTone2();
                    // A higher edge setting lowers both Canny thresholds and so yields more lines:
                    // edge 30 gives thresholds 50 and 110.
                    int edgeThreshold1 = -mSettingManager.getEdge2() + 80;
                    int edgeThreshold2 = edgeThreshold1 + 60;
                    Mat maskBlack = new Mat();
                    Mat maskScreenTone = new Mat();
                    Mat maskEdge = new Mat();
                    Mat maskBg = new Mat();

                    Mat srcMat = Utils.bitmapToMat(bitmap);
                    Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_RGB2GRAY);

                    // The blur and the erode-then-dilate pass with a 5x5 kernel remove small
                    // bright specks narrower than the kernel before edges and thresholds are
                    // taken.
                    Imgproc.GaussianBlur(srcMat, srcMat, new Size(3, 3), 3);
                    Mat tmpMat = new Mat();
                    Imgproc.erode(srcMat, tmpMat, Mat.ones(5, 5, CvType.CV_8UC1));
                    Imgproc.dilate(tmpMat, srcMat, Mat.ones(5, 5, CvType.CV_8UC1));

                    Imgproc.Canny(srcMat, maskEdge, edgeThreshold1, edgeThreshold2);

                    // THRESH_BINARY_INV sets mask pixels to 255 where the gray value is at or
                    // below the threshold and 0 above it, so the masks mark the dark parts.
                    Imgproc.threshold(srcMat, maskBlack, black, 255, Imgproc.THRESH_BINARY_INV);
                    Imgproc.threshold(srcMat, maskScreenTone, screenTone, 255, Imgproc.THRESH_BINARY_INV);

                    // My BG image
                    Imgproc.Canny(srcMat, maskBg, edgeThreshold1 * 0.5, edgeThreshold2 * 0.5);
                    // The half-threshold Canny just above finds more edges than maskEdge; here
                    // they are painted black on white only to split the image into regions for the
                    // background mask, not for the final picture.
                    mWhite1.copyTo(srcMat);
                    mBlack1.copyTo(srcMat, maskBg);

                    // Create BG mask
                    Mat tempMat2 = new Mat();
                    // findContours may modify its input image, so it runs on a copy and srcMat
                    // keeps the drawn edges.
                    srcMat.copyTo(tempMat2);

                    Mat hierarchy = new Mat();
                    List<MatOfPoint> contoursWhite = new ArrayList<MatOfPoint>(100);
                    Imgproc.findContours(tempMat2, contoursWhite, hierarchy, Imgproc.RETR_LIST,
                            Imgproc.CHAIN_APPROX_NONE);

                    for (int idx = 0; idx < contoursWhite.size(); idx++) {
                        // Drawing every contour with LINE_SIZE-wide black strokes thickens the
                        // edges and closes gaps between them, so the white areas become separate
                        // closed regions.
                        Imgproc.drawContours(srcMat, contoursWhite, idx, new Scalar(0, 0, 0), LINE_SIZE);
                    }

                    srcMat.copyTo(tempMat2);

                    List<MatOfPoint> contoursWhite2 = new ArrayList<MatOfPoint>(100);
                    Imgproc.findContours(tempMat2, contoursWhite2, hierarchy, Imgproc.RETR_LIST,
                            Imgproc.CHAIN_APPROX_NONE);
                    // The second contour pass traces the white regions left after thickening;
                    // createBgMask keeps the large ones touching the border as background.
                    Mat maskLargestWhite = createBgMask(contoursWhite2);
                    // Resets to white before layering; the segmentation drawing is no longer
                    // needed.
                    mWhite1.copyTo(srcMat);

                    mScreenTone.copyTo(srcMat, maskScreenTone);
                    mBlack1.copyTo(srcMat, maskBlack);
                    // Locked so createBgMat on the UI thread cannot rewrite mBg during this copy.
                    synchronized (mBg) {
                        mBg.copyTo(srcMat, maskLargestWhite);
                    }

                    mBlack1.copyTo(srcMat, maskEdge);

                    // Converts back to four channels so matToBitmap can write into the 480x640
                    // ARGB_8888 bitmap in place.
                    Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_GRAY2RGBA, 4);
                    Utils.matToBitmap(srcMat, bitmap);

                    // Set before dismiss so the dismiss listener shows the new picture.
                    mBitmap = bitmap;
                    dialog.dismiss();
                }
            });
            mThread.start();
        }
    }

    /**
     * Returns a black 480x640 mask with white filled where a contour's bounding box reaches near
     * the image border and covers more than 10000 px², i.e. regions taken for background.
     */
    private Mat createBgMask(List<MatOfPoint> contours) {
        Mat dst = new Mat();
        mBlack1.copyTo(dst);
        for (int i = 0; i < contours.size(); i++) {
            Mat contour = contours.get(i);
            int[] point = new int[2];

            // The first point seeds all four bounds, so the else-if below stays correct: a point
            // cannot be both below the minimum and above the maximum.
            contour.get(0, 0, point);
            int lx = point[0];
            int rx = point[0];
            int ty = point[1];
            int by = point[1];

            // Scans every point of the contour to get its bounding box.
            for (int r = 0; r < contour.rows(); r++) {
                contour.get(r, 0, point);
                if (point[0] < lx) {
                    lx = point[0];
                } else if (point[0] > rx) {
                    rx = point[0];
                }
                if (point[1] < ty) {
                    ty = point[1];
                } else if (point[1] > by) {
                    by = point[1];
                }
            }
            // Only contours touching the image border are treated as background
            if (rx > 480 - 7 || lx < 5 || ty < 5 || by > 640 - 7) {
                // Reaching here means the box comes within 5 px of the left or top edge, or past x
                // 473 or y 633. A contour spanning x 0..200 and y 300..639 qualifies on both
                // counts, and its area 200 * 339 = 67800 exceeds 10000, so it is filled.
                int size = (rx - lx) * (by - ty);
                if (size > 10000) { // ignore too small contours.
                    Imgproc.drawContours(dst, contours, i, new Scalar(255, 255, 255), Imgproc.FILLED);
                }
            }

        }

        return dst;
    }

    /**
     * The home button acts as Up, which onOptionsItemSelected handles by finishing the activity.
     */
    private void initActionBar() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(R.string.app_name);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
    }

    /**
     * The save item opens a submenu offering post and local save, both of which first save the
     * merged picture.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_DRAWER, MENU_DRAWER, R.string.menu_others).setIcon(R.drawable.icon_menu_list)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MENU_SCENE, MENU_SCENE, "Scene").setIcon(R.drawable.icon_menu_scene)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_GETIMAGE_CAMERA, MENU_GETIMAGE_CAMERA, R.string.button_camera)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        String text = getString(R.string.menu_save);
        SubMenu subMenuOthers = menu.addSubMenu(Menu.NONE, MENU_MERGE, MENU_MERGE, text);
        MenuItem subMenuItem = subMenuOthers.getItem();

        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        String postMenuStr = getString(R.string.post);
        String saveMenuStr = getString(R.string.save);
        subMenuOthers.add(Menu.NONE, MENU_POST, MENU_POST, postMenuStr);
        subMenuOthers.add(Menu.NONE, MENU_SAVE_LOCAL, MENU_SAVE_LOCAL, saveMenuStr);
        return true;
    }

    /**
     * Writes a 75% copy of the saved picture (480x640 becomes 360x480) at JPEG quality 90 next to
     * it with an "_upload" suffix, then starts the upload screen with that path and the class
     * names of the previous and next screens, and finishes. If the write fails it shows a toast
     * and stays.
     */
    private void doUpload(File mergedFile) {
        String dirPath = Environment.getExternalStorageDirectory() + File.separator + "mangagenerator";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "manga_" + DateTimeEx.getPresentDateTime("yyyyMMddHHmmss") + "_upload.jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(mergedFile.getAbsolutePath());
        Bitmap resizeBm = BitmapEx.createScaleBitmap(0.75f, 0.75f, bitmap);
        try {
            FileEx.writeBitmapAsJpeg(resizeBm, file.getAbsolutePath(), 90);
        } catch (IOException e) {
            mGuiHelper.raiseToast("IOException");
            Logger.e(e.getMessage(), e);
            return;
        }

        System.gc();

     // Fill in the parameters and start the upload activity
        String path = file.getAbsolutePath();
    
        Logger.d("Call upload activity");
        Intent intent = new Intent(this, UploadActivity.class);
        intent.putExtra("upload_binary", path);
        intent.putExtra("previous", ActivityConversion.class.getName());
        intent.putExtra("next", GalleryActivity.class.getName());
        startActivity(intent);
     
        this.finish();

    }

    /**
     * Returns true for every item. For both save actions, saveImage returns null when no picture
     * has been rendered or the folder could not be created, and the activity then stays open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        Tracker tracker = EasyTracker.getTracker();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case MENU_DRAWER:
                mMenuDrawer.toggleMenu();
                break;
            case MENU_GETIMAGE_CAMERA:
                Intent intent = new Intent(this, ActivityCamera.class);
                intent.putExtra("backstack", true);
                startActivity(intent);
                break;
            case MENU_SCENE:
                showSceneSelectActivity();
                break;
            case MENU_SAVE_LOCAL:
                try {
                    String path = saveImage();
                    tracker.sendEvent("save", "save_local", null, null);
                    if (path != null) {
                        showGallery(path);
                    }
                } catch (IOException e) {
                    Logger.e(e.getMessage(), e);
                    mGuiHelper.raiseToast("Failed to save image.");
                }
                break;
            case MENU_POST:
                try {
                    String path = saveImage();
                    tracker.sendEvent("save", "funpicty_upload", null, null);
                    if (path != null) {
                        doUpload(new File(path));
                    }
                } catch (IOException e) {
                    Logger.e(e.getMessage(), e);
                    mGuiHelper.raiseToast("Failed to save image.");
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The hardware menu key toggles the side drawer and is consumed; other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean b = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                mMenuDrawer.toggleMenu();
                break;
            default:
                b = super.onKeyUp(keyCode, event);
                break;
        }
        return b;

    }

    /**
     * Passes the slot's current TextData under "TXTDT"; onActivityResult reads the edited copy
     * back under the same key. Callers set mInputBalloonID first.
     */
    private void showTextInputActivity(int id) {
        Intent intent = new Intent();

        intent.putExtra("TXTDT", mTextData[id]);
        Logger.d("set text data :" + mTextData[id].getText());
        intent.setClass(this, ActivityTextInput.class);
        startActivityForResult(intent, REQUEST_TEXT_INPUT);
    }

    /**
     * Returns the saved path, or null without writing when nothing has been rendered or the folder
     * cannot be created. The file gets the merged picture at quality 100, is registered with the
     * gallery, and raises the save count that onResume checks for the review prompt.
     */
    private String saveImage() throws IOException {
        String path = null;
        if (mBitmap != null) {
            String dirPath = Environment.getExternalStorageDirectory() + File.separator + "mangagenerator";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                } else {
                    mGuiHelper.raiseToast("failed to make dirs");
                    return path;
                }
            }

            File file = new File(dir, "manga_" + DateTimeEx.getPresentDateTime("yyyyMMddHHmmss") + ".jpg");
            mFilepath = file.getAbsolutePath();
            Bitmap mergedBitmap = getMergedBitmap();

            FileEx.writeBitmapAsJpeg(mergedBitmap, file.getAbsolutePath(), 100);
            mergedBitmap.recycle();
            mGuiHelper.addImageToGallery(file.getAbsolutePath());
            mSettingManager.setSavedCount(mSettingManager.getSavedCount() + 1);
            path = mFilepath;
        }
        return path;
    }

    /**
     * Opens the confirmation screen for the saved file and closes this one.
     */
    private void showGallery(String path) {
        Intent intent = new Intent(this, ConfirmImageActivity.class);

        intent.putExtra("image_file_absolute_path", path);
        startActivity(intent);
        finish();
    }

    /**
     * Returns null when nothing has been rendered; otherwise draws onto a mutable copy of mBitmap,
     * so the displayed picture is unchanged.
     */
    private Bitmap getMergedBitmap() {
        Bitmap base = null;
        if (mBitmap != null) {
            base = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(base);
            Matrix matrix = new Matrix();

            matrix.setTranslate(0, 0);
            matrix.postScale(mRatio, mRatio);

            // The frame is drawn at the origin without scaling, in the same page and index order
            // used by onWindowFocusChanged.
            if (mFrameImageView.getVisibility() == View.VISIBLE) {
                Bitmap top = null;
                if (mSettingManager.isFreeLastSelected()) {
                    int idx = mSettingManager.getSceneIndex();
                    int page = mSettingManager.getFreeScenePageNumber();
                    if (idx >= AppConfig.SCENE_RIDS[page].length) {
                        idx = 0; // fix invalid index
                    }
                    int rid = AppConfig.SCENE_RIDS[page][idx][1];
                    if (rid != 0) {
                        top = BitmapFactory.decodeResource(getResources(), rid);
                        canvas.drawBitmap(top, 0f, 0f, null);
                        top.recycle();
                    }
                } else {
                    String pathSF = mSettingManager.getPaidSceneFilePath()[1];
                    top = BitmapFactory.decodeFile(pathSF);
                    if (top != null) {
                        canvas.drawBitmap(top, 0f, 0f, null);
                        top.recycle();
                    }
                }
            }

            for (int i = 0; i < SPEECH_BALLOON_MAX; i++) {
                if (!mTextData[i].getText().equals("")) {

                    // For each non-empty balloon, every layer's image matrix maps its drawable
                    // into view pixels, and postScale(mRatio) then maps view pixels onto the
                    // 480-wide bitmap; layers go base, pointer, text, matching their on-screen
                    // stacking.
                    float[] values = new float[9];
                    ((ImageView) mBalloonView[i].getBaseView()).getImageMatrix().getValues(values);
                    matrix.setValues(values);
                    matrix.postScale(mRatio, mRatio);

                    Bitmap bitmap = mGuiHelper.saveBitmapFromImageView(((ImageView) mBalloonView[i].getBaseView()));
                    canvas.drawBitmap(bitmap, matrix, null);

                    ((ImageView) mBalloonView[i].getPointerView()).getImageMatrix().getValues(values);
                    // values is reused; setValues replaces the whole matrix, so nothing from the
                    // previous layer carries over.
                    matrix.setValues(values);
                    matrix.postScale(mRatio, mRatio);

                    bitmap = mGuiHelper.saveBitmapFromImageView(((ImageView) mBalloonView[i].getPointerView()));
                    canvas.drawBitmap(bitmap, matrix, null);

                    mBalloonView[i].getImageMatrix().getValues(values);
                    matrix.setValues(values);
                    matrix.postScale(mRatio, mRatio);

                    bitmap = mGuiHelper.saveBitmapFromImageView(mBalloonView[i]);
                    canvas.drawBitmap(bitmap, matrix, null);

                }
            }
            // The corner label is drawn on every save unless the "remove_ad" purchase exists.
            if (!mSettingManager.hasPurchased("remove_ad")) {
                drawBanner(canvas);
            }
        }
        return base;
    }

    /**
     * Draws a dark rounded box at 5..55 × 615..635, near the bottom-left of the 480x640 picture,
     * with short white text centered at x 30 on baseline 630.
     */
    private static void drawBanner(Canvas canvas) {
        Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paintRect.setColor(Color.DKGRAY);
        paintRect.setStyle(Paint.Style.FILL_AND_STROKE);

        RectF rect = new RectF(5, 615, 55, 635);
        canvas.drawRoundRect(rect, 10, 10, paintRect);

        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paintText.setTextSize(15);
        paintText.setColor(Color.WHITE);
        paintText.setFakeBoldText(true);
        paintText.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("ACME", 30, 630, paintText);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled text edit leaves the slot unchanged. A returned
     * scene closes the drawer and re-renders; returned text replaces the slot's TextData, updates
     * its view and makes it visible.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_SCENE) {
            mMenuDrawer.closeMenu();
            createImage();
        } else if (requestCode == REQUEST_TEXT_INPUT && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            if (b != null) {
                if (mInputBalloonID != -1) {
                    mTextData[mInputBalloonID] = (TextData) b.getSerializable("TXTDT");
                    Logger.d("Set Text: " + mTextData[mInputBalloonID].getText() + ", ID: " + mInputBalloonID);
                    mBalloonView[mInputBalloonID].textUpdate(mTextData[mInputBalloonID]);
                    mBalloonView[mInputBalloonID].setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Clearing the text frees the slot: onClick treats empty text as free and getMergedBitmap
     * skips it.
     */
    private void eraseBalloon(int id) {

        mTextData[id].clearData();
        mBalloonView[id].clearData();
        mBalloonView[id].setVisibility(View.INVISIBLE);
    }

    /**
     * Balloon views call openMenu with their slot id and a touch point. The edit and delete
     * listeners are replaced on each call and capture that id, so they act on the balloon that
     * opened the menu most recently.
     */
    private MatrixImageView.matrixViewCallback mCallback = new MatrixImageView.matrixViewCallback() {

        @Override
        public void openMenu(int id, int x, int y) {

            AnimationSet animIN = (AnimationSet) AnimationUtils.loadAnimation(ActivityConversion.this, R.anim.menu_in);
            AnimationSet animOUT = (AnimationSet) AnimationUtils.loadAnimation(ActivityConversion.this,
                    R.anim.menu_out);

            LinearLayout menu = (LinearLayout) findViewById(R.id.menu_window);

            // Keep the popup menu inside the stamp area
            if (menu.getWidth() / 2 + x > mViewWidth) {
                // Clamps the centre so the popup stays inside the stamp area: with a 200 px wide
                // menu, x 1000 and width 1080, x becomes 980 and the menu's right edge sits at
                // 1080.
                x = (int) (mViewWidth - menu.getWidth() / 2);
            }
            if (x - menu.getWidth() / 2 < 0) {
                x = menu.getWidth() / 2;
            }
            if (menu.getHeight() / 2 + y > mStampContainer.getHeight()) {
                y = mStampContainer.getHeight() - menu.getHeight() / 2;
            }

            if (y - menu.getHeight() / 2 < 0) {
                y = menu.getHeight() / 2;
            }

            // Padding on the full-screen layout places the menu's top-left corner half its size up
            // and left of the point, so the menu is centered there.
            mMenuLayout.setPadding(x - menu.getWidth() / 2, y - menu.getHeight() / 2, 0, 0);
            ((TextView) findViewById(R.id.balloon_id)).setText(getString(R.string.balloon_id) + id);
            menu.startAnimation(animIN);
            mMenuLayout.setVisibility(View.VISIBLE);

            animOUT.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The layout covers the screen, so it must become invisible after the exit
                    // animation or it would keep catching taps.
                    mMenuLayout.setVisibility(View.INVISIBLE);
                }
            });

            mMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.startAnimation(animOUT);
                }
            });

            findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInputBalloonID = id;
                    menu.startAnimation(animOUT);
                    showTextInputActivity(id);
                }
            });
            findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eraseBalloon(id);
                    menu.startAnimation(animOUT);
                }
            });

        }
    };

    /**
     * Back first closes an open drawer and only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (mMenuDrawer.isMenuVisible()) {
            mMenuDrawer.closeMenu();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Picks the first slot with empty text for a new balloon; when all SPEECH_BALLOON_MAX slots
     * are used, it shows a dialog with the limit.
     */
    @Override
    public void onClick(View v) {
        if (v == mBtnAddSerif) {
            mInputBalloonID = -1;
            for (int i = 0; i < SPEECH_BALLOON_MAX; i++) {
                Logger.d("Text " + i + ": " + mTextData[i].getText());
                if (mTextData[i].getText().equals("")) {
                    mInputBalloonID = i;
                    break;
                }
            }
            if (mInputBalloonID != -1) {
                showTextInputActivity(mInputBalloonID);
                mMenuDrawer.closeMenu();
            } else {
                mGuiHelper.createAlertDialogWithSingleButton("",
                        getString(R.string.balloon_limit, SPEECH_BALLOON_MAX)).show();
            }

        }
    }
}
