/*
 * Shows a draggable, zoomable manga speech balloon built from three image views that must stay
 * aligned: this view holds the balloon fill with the text drawn into it, mBaseView holds a
 * slightly larger outline image, and mPointerView holds the tail aimed at a movable tip point.
 * textUpdate measures the text through serchTextSize, sizes the balloon from it and renders all
 * three bitmaps. onTouch then either drags and pinch-scales the shared mMatrix when a touch lands
 * on the balloon, or moves the tail tip when a touch lands near mPointerX/mPointerY. Each
 * invalidate copies mMatrix to the outline view and recomputes the tail matrix through
 * pointerUpdate. A tap with little movement reports the balloon's on-screen centre through
 * matrixViewCallback.openMenu, and setDisplaySize must run first, since until then the pointer hit
 * size is not positive and mDispRatio is 0, so text is never upscaled.
 */
package jp.co.vellato.android.mangagenerator.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.mangagenerator.R;

/**
 * The view is its own touch listener, so the View passed to onTouch is always this instance and
 * the matrix set there lands on this view.
 */
public class MatrixImageView extends ImageView implements View.OnTouchListener {

    /**
     * Reference screen width: mDispRatio is the real width divided by this, so a 1080 px wide area
     * gives 1.5.
     */
    public static final float STANDERD_DISPLAY_SIZE = 720;
    public static final float STANDERD_FONT_SIZE = 64;
    /**
     * Scaled by mDispRatio to give the half-width of the square in which a touch grabs the tail
     * tip; pointerUpdate also uses it unscaled to centre the tail image horizontally.
     */
    public static final float STANDERD_POINTER_SIZE = 50;
    /**
     * Upscale threshold: a text box whose area is below 240 * 240 * mDispRatio (57600 at ratio 1)
     * gets a 1.5x font.
     */
    public static final int STANDERD_UPSCALE_SIZE = 240;
    /**
     * Border in source pixels: the outline bitmap is LINE_SIZE larger on every side than the fill,
     * and invalidate shifts it back by LINE_SIZE * curRatio so the fill sits centred inside it.
     */
    public static final int LINE_SIZE = 4;
    /**
     * Side of the source rectangle taken from each decoded balloon resource and stretched onto the
     * balloon-sized bitmaps.
     */
    public static final int BASE_SIZE = 600;
    /**
     * Largest finger travel, before multiplying by mDispRatio, that still counts as a tap and
     * opens the menu.
     */
    public static final int MENU_PIXEL_DIST = 10;
    private static final int TEXT_PADDING = 1;
    /**
     * Reference size of the tail image: its vertical scale is tip distance / POINTER_HEIGHT, so a
     * tip 200 px from the balloon centre halves it.
     */
    private static final int POINTER_WIDTH = 100;
    private static final int POINTER_HEIGHT = 400;

    // StandardDisplaySizeと現在の画面状況を考慮した倍率。
    private float mDispRatio = 0;

    /**
     * Balloon size in unscaled pixels, set by textUpdate and zeroed by clearData; multiplied by
     * curRatio for hit tests and the centre point.
     */
    private int mBalloonX = 0;
    private int mBalloonY = 0;
    /**
     * Tail tip in view coordinates; initView sets both to 0, which setDisplaySize treats as unset
     * and replaces with the display centre.
     */
    private int mPointerX = -1;
    private int mPointerY = -1;
    /**
     * Stays -1 until setDisplaySize or clearData, so the tail-tip hit test in onTouch cannot match
     * before then.
     */
    float mPointerSize = -1;
    private ImageView mBaseView = null;
    private ImageView mPointerView = null;

    /**
     * Large defaults keep fixGrid's clamping from moving the tip before setDisplaySize supplies
     * real bounds.
     */
    private float mDisplayWidth = 10000;
    private float mDisplayHeight = 10000;
    // 更新間隔
    private int interval = 20;
    // ハンドラー
    private Handler handler = new Handler();

    /**
     * Single transform shared by the fill, the outline (shifted by LINE_SIZE) and the tail, whose
     * position pointerUpdate derives from its translation.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * When set, resetMatrix starts from this transform instead of fitting the drawable to the view
     * width.
     */
    private Matrix mInitialMatrix = null;

    // ピンチ時の基準間隔
    private float oldDist = 0f;
    // ピンチ時の基準中点
    private PointF mid = new PointF();
    // 現在の表示サイズ（Srcに対しての倍率で表現）
    private float curRatio = 1.0f;

    //慣性スクロールの設定
    private boolean inertial = true;
    // スクロールの減速率
    private float speedDecRatio = 0.8f;
    private float angleSpeedDecRatio = 0.8f;

    /**
     * Finger position at ACTION_DOWN; on release the distance from here decides whether the
     * gesture was a tap.
     */
    PointF mPointPrev;
    // 直前の移動
    private PointF previous = new PointF();
    // マルチタッチ時に指2点の直線[p1から第一点p2からを第二座標とする]
    private Line previousLine;
    // スクロール速さ
    private PointF speed = new PointF();
    // 線を回転する速さ
    private float angleSpeed = 0f;

    // 動作モード
    enum Mode {
        NONE, ONE_POINT, TWO_POINT, POINTER, CANNOTMOVE;
    }

    // 現在のモード
    private Mode mode = Mode.NONE;

    // 表示更新をするRunnable
    private Runnable runnable;

    // 操作時のコールバック
    matrixViewCallback mCallback;

    /**
     * Passed back unchanged through openMenu so the callback can tell which balloon was tapped.
     */
    private int mViewID;

    /**
     * Receives the view ID and the balloon's centre in view coordinates when setMenu detects a
     * tap.
     */
    public interface matrixViewCallback {
        void openMenu(int ID, int x, int y);
    }

    public void setInitialMatrix(Matrix initialMatrix) {
        this.mInitialMatrix = initialMatrix;
    }

    public void setCallback(matrixViewCallback func) {
        mCallback = func;
    }

    public void setViewID(int viewID) {
        mViewID = viewID;
    }

    /**
     * Sets the tip directly; setDisplaySize re-centres it only when either coordinate is 0.
     */
    public void setPointerDist(int x, int y) {
        this.mPointerX = x;
        this.mPointerY = y;
    }

    /**
     * Height is fixed at 4:3 of the width: 720 gives 960 tall, ratio 1 and pointer size 50, while
     * 1080 gives 1440, ratio 1.5 and size 75.
     */
    public void setDisplaySize(float displayWidth) {
        mDisplayWidth = displayWidth;

        mDisplayHeight = (4f / 3f) * displayWidth;
        mDispRatio = mDisplayWidth / STANDERD_DISPLAY_SIZE;
        // Pointerが初期値だった場合画面の中心に移動
        if (mPointerX == 0 || mPointerY == 0) {
            this.mPointerX = (int) (mDisplayWidth/2);
            this.mPointerY = (int) (mDisplayHeight/2);
        }

        mPointerSize = STANDERD_POINTER_SIZE * mDispRatio;
        Logger.d("Pointer Size : " + mPointerSize);
    }

    public View getBaseView() {
        return mBaseView;
    }

    public View getPointerView() {
        return mPointerView;
    }

    public MatrixImageView(Context context) {
        this(context, null);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatrixImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Attributes are read with a null namespace, so they are plain unprefixed attribute names;
     * defaults match the field initialisers.
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        setScaleType(ScaleType.MATRIX);
        if (attrs != null) {
            interval = attrs.getAttributeIntValue(null, "interval", 20);
            speedDecRatio = attrs.getAttributeFloatValue(null,
                    "speedDecRatio", 0.8f);
            angleSpeedDecRatio = attrs.getAttributeFloatValue(null,
                    "angleSpeedDecRatio", 0.8f);
            inertial = attrs.getAttributeBooleanValue(null, "inertial", true);
        }
        setOnTouchListener(this);

        if (inertial) {
            // Reposts itself every interval ms while inertial is on, until the view is detached.
            runnable = new Runnable() {
                public void run() {
                    redraw();
                    handler.postDelayed(this, interval);
                }
            };
            handler.postDelayed(runnable, interval);
        }

        // Zero marks the tip as unset for setDisplaySize.
        mPointerX = 0;
        mPointerY = 0;

        mBaseView = new ImageView(context);
        mPointerView = new ImageView(context);
        mPointerView.setScaleType(ScaleType.MATRIX);
        mBaseView.setScaleType(ScaleType.MATRIX);

        // With the balloon still 0 x 0, k comes out 0 and the tail is scaled to zero width.
        pointerUpdate(0, 0);

    }

    /**
     * Places the tail image: its top edge starts at the balloon centre, it is scaled to half the
     * balloon's short side horizontally and to the tip distance vertically, then rotated toward
     * the tip. For a 300 x 200 balloon at curRatio 1 and translation 0, the centre is (150, 100);
     * a tip at (150, 500) gives length 400, y scale 1, k = 200 / 100 * 0.5 = 1 and angle 0, so the
     * image hangs straight down.
     */
    private void pointerUpdate(float mTransX, float mTransY) {
        float mCenterX = mTransX + (mBalloonX / 2.0f) * curRatio;
        float mCenterY = mTransY + (mBalloonY / 2.0f) * curRatio;

        Line line = new Line(new PointF(mCenterX, mCenterY), new PointF(mPointerX,
                mPointerY));

        float px = mCenterX - mPointerX;
        float py = mCenterY - mPointerY;

        Matrix pointerMtx = new Matrix();
        // Shifting left by 50 centres an image POINTER_WIDTH wide on the balloon centre, and
        // postScale about that centre keeps it centred.
        pointerMtx.setTranslate(mCenterX - STANDERD_POINTER_SIZE,
                mCenterY);
        // 吹き出しの短辺に合わせたポインタの横幅倍率
        float k;
        if (mBalloonX > mBalloonY) {
            k = mBalloonY / (float) POINTER_WIDTH * 0.5f;
            Logger.d("done X");
        } else {
            k = mBalloonX / (float) POINTER_WIDTH * 0.5f;
            Logger.d("done Y");
        }
        // The vertical scale ignores curRatio because the tip distance is already in view pixels,
        // so the tail reaches the tip at any zoom.
        pointerMtx.postScale(k * curRatio, FloatMath.sqrt(px * px + py * py)
                / POINTER_HEIGHT, mCenterX, mCenterY);
        // getAngle measures from the +y axis, so negating it turns the downward tail toward the
        // tip; a tip straight to the right gives 90 and a rotation of -90.
        pointerMtx.postRotate(-line.getAngle(), mCenterX,
                mCenterY);

        mPointerView.setImageMatrix(pointerMtx);
    }

    // アニメーション描画（現在は処理なし）
    private void redraw() {
    }

    /**
     * Empty text clears the balloon. Otherwise the text is measured, the font may be enlarged, the
     * balloon size and padding are derived, outline, fill and tail bitmaps are picked by type, and
     * the text is drawn into the fill bitmap column by column or line by line.
     */
    public void textUpdate(TextData data) {
        String text = data.getText();
        if(text.equals("")){
            clearData();
        }else{
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float size = data.getTextSize();
        int i = 0;
        int i_prev = 0;
        int defaultHeightSize = 0;
        int heightSize = 0;
        paint.setTextSize(size);
        paint.setTypeface(Typeface.SANS_SERIF);

        // On Android this is "\n"; text is scanned one character at a time against it.
        String line = System.getProperty("line.separator");

        int[] textBoxSize = serchTextSize(text, paint, data.getTextOrientation());

        Logger.d("check " + textBoxSize[0] + ", " + textBoxSize[1] + ", " + textBoxSize[2] + ", " + textBoxSize[3] + ", " + textBoxSize[4]);
        // 文字領域が小さい場合は文字を拡大
        if((textBoxSize[0] * textBoxSize[1]) < (STANDERD_UPSCALE_SIZE * STANDERD_UPSCALE_SIZE * mDispRatio)){
            // The box is measured again with the larger font so every size derived below matches
            // what is drawn.
            size *= 1.5;
            paint.setTextSize(size);
            textBoxSize = serchTextSize(text, paint, data.getTextOrientation());
        }

        // Balloon is about 1.697 times the text box (sqrt 2 * 1.2); a 100 x 200 box gives 169 x
        // 339.
        mBalloonX = (int) (Math.sqrt(2) * textBoxSize[0] * 1.2);
        mBalloonY = (int) (Math.sqrt(2) * textBoxSize[1] * 1.2);
        // Very narrow or very flat text gets a rounder balloon: a 60 x 300 box first gives 101 x
        // 509, then becomes 151 x 407 after the x1.5 and x0.8 (int compound assignment truncates).
        if(textBoxSize[0] < (textBoxSize[1]/3)){
              mBalloonX *= 1.5;
              mBalloonY *= 0.8;
        }
        if(textBoxSize[1] < (textBoxSize[0]/3)){
            mBalloonY *= 1.5;
            mBalloonX *= 0.8;
        }

        // Half the leftover space on each axis centres the text box in the balloon: (169 - 100) /
        // 2 = 34.
        int balloonTextBoxXent = mBalloonX - textBoxSize[0];
        int balloonTextBoxYent = mBalloonY - textBoxSize[1];
        int PaddingX = (int) (balloonTextBoxXent / 2.0);
        int PaddingY = (int) (balloonTextBoxYent / 2.0);
        Logger.d("check Size: " + mBalloonX + ", " + mBalloonY + "/ Padding Size: " + PaddingX + ", " + PaddingY);
        Logger.d("check Width: " + textBoxSize[2] + ", Height: " + textBoxSize[3] + ", Lines: " + textBoxSize[4] + ", Height Size: " + heightSize);

        // Any pointer type outside 1 to 3 keeps balloon_pointer1.
        Bitmap pointerBitmap = BitmapFactory.decodeResource(
                mPointerView.getResources(), R.drawable.balloon_pointer1);
        switch (data.getBalloonPointerType()) {
        case 1:
            pointerBitmap = BitmapFactory.decodeResource(
                    mPointerView.getResources(), R.drawable.balloon_pointer1);
            break;
        case 2:
            pointerBitmap = BitmapFactory.decodeResource(
                    mPointerView.getResources(), R.drawable.balloon_pointer2);
            break;
        case 3:
            pointerBitmap = BitmapFactory.decodeResource(
                    mPointerView.getResources(), R.drawable.balloon_pointer3);
            break;
        }
        mPointerView.setImageBitmap(pointerBitmap);

        // Any base type outside 1 to 5 keeps the type-1 images, both for the outline here and the
        // fill below.
        Bitmap drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon1_base1);
        switch (data.getBalloonBaseType()) {
        case 1:
            drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon1_base1);
            break;
        case 2:
            drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon2_base1);
            break;
        case 3:
            drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon3_base1);
            break;
        case 4:
            drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon4_base1);
            break;
        case 5:
            drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon5_base1);
            break;
        }

        // Outline bitmap is 2 * LINE_SIZE larger than the balloon; the 600 x 600 source is
        // stretched onto it.
        RectF bgBaseRectF = new RectF(0, 0, mBalloonX + LINE_SIZE * 2, mBalloonY + LINE_SIZE * 2);
        Rect bgBaseRect = new Rect(0, 0, BASE_SIZE, BASE_SIZE);
        Bitmap drawableBaseBitmap2 = Bitmap.createBitmap(mBalloonX + LINE_SIZE * 2, mBalloonY + LINE_SIZE * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawableBaseBitmap2);
        canvas.drawBitmap(drawableBaseBitmap, bgBaseRect, bgBaseRectF, null);
        mBaseView.setImageBitmap(drawableBaseBitmap2);

        drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon1_base2);
        switch (data.getBalloonBaseType()) {
        case 1:
            drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon1_base2);
            break;
        case 2:
            drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon2_base2);
            break;
        case 3:
            drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon3_base2);
            break;
        case 4:
            drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon4_base2);
            break;
        case 5:
            drawableBaseBitmap = BitmapFactory.decodeResource(mBaseView.getResources(), R.drawable.balloon5_base2);
            break;
        }
        // The fill bitmap is also the canvas for the text below, so it is set here and wrapped
        // again after drawing.
        bgBaseRectF = new RectF(0, 0, mBalloonX, mBalloonY);
        bgBaseRect = new Rect(0, 0, BASE_SIZE, BASE_SIZE);
        drawableBaseBitmap2 = Bitmap.createBitmap(mBalloonX, mBalloonY, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(drawableBaseBitmap2);
        canvas.drawBitmap(drawableBaseBitmap, bgBaseRect, bgBaseRectF, null);
        setImageBitmap(drawableBaseBitmap2);
        // 0 = 縦書き
        if (data.getTextOrientation() == TextData.ORIENTATION_VERTICAL) {
            // Columns run right to left: x = (cell width + TEXT_PADDING) * (columns - (k + 1)), so
            // with 2 columns and 40 px cells column 0 sits at 41 and column 1 at 0, before
            // PaddingX.
            i = 0;
            int k = 0;
            int j = textBoxSize[4];
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            while (i < text.length()) {
                String tempData = text.substring(i, i + 1);

                // Ascent is added before drawing so defaultHeightSize is the character's baseline,
                // and descent after, so it ends at the cell's bottom.
                defaultHeightSize += Math.abs(fontMetrics.ascent);

                Logger.d("tag Leading : " + fontMetrics.ascent);

                // Small kana move up by 0.2 of a cell and right by 6 px at a 40 px font; the
                // subtraction persists, so later characters in the column start higher too.
                if (isSmallKana(tempData)) {
                    defaultHeightSize -= textBoxSize[3] * 0.2f;
                    canvas.drawText(
                            tempData,
                            (textBoxSize[2] + TEXT_PADDING) * (j - (k + 1)) + (6*(size / 40f)) + (PaddingX),
                            defaultHeightSize + PaddingY, paint);
                } else if (isPunctuation(tempData)) {
                    // Commas and full stops move up 0.4 of a cell and right 24 px at a 40 px font,
                    // toward the upper right of the cell.
                    defaultHeightSize -= textBoxSize[3] * 0.4f;
                    canvas.drawText(
                        tempData,
                        (textBoxSize[2] + TEXT_PADDING) * (j - (k + 1)) + (24*(size / 40f)) + (PaddingX),
                        defaultHeightSize + PaddingY, paint);
                } else if (isMacron(tempData)) {
                    // 長音・波線は90度回転して描画
                    Bitmap macron = Bitmap.createBitmap(textBoxSize[2] + 1, textBoxSize[3] + 1, Bitmap.Config.ARGB_8888);
                    // The mark is drawn into its own cell-sized bitmap, rotated 90 degrees about
                    // the cell centre, then placed at the top of the current cell, 12 px right at
                    // a 40 px font.
                    Canvas macronCanvas = new Canvas(macron);
                    macronCanvas.drawText(tempData, 0, textBoxSize[3], paint);
                    Matrix matrix = new Matrix();
                    matrix.setRotate(90, textBoxSize[2] / 2f, textBoxSize[3] / 2f);
                    matrix.postTranslate((textBoxSize[2] + TEXT_PADDING) * (j - (k + 1)) + (12*(size / 40f)) + (PaddingX),
                            defaultHeightSize - Math.abs(fontMetrics.ascent) + (PaddingY));
                    canvas.drawBitmap(macron, matrix, null);
                } else if (!tempData.equals(line)) {
                    canvas.drawText(
                        tempData,
                        (textBoxSize[2] + TEXT_PADDING) * (j - (k + 1)) + (PaddingX),
                        defaultHeightSize + PaddingY, paint);
                }

                // Line separators are not drawn; they only advance to the next column and restart
                // at the top.
                defaultHeightSize += Math.abs(fontMetrics.descent);

                if (tempData.equals(line)) {
                      k++;
                      defaultHeightSize = 0;
                }
                i++;
            }

        // 1 = 横書き
        } else if (data.getTextOrientation() == TextData.ORIENTATION_HOLIZONTAL) {
              // Each pass scans i to just past the next separator or to the end, draws
              // text[i_prev, i) without the separator, and moves i_prev up.
              i = 0;
              i_prev = 0;
              for (int j = 0; j < textBoxSize[4]; j++) {
                  while (i + 1 <= text.length()) {
                      String tempData2 = text.substring(i, i + 1);
                      if (tempData2.equals(line)) {
                          i++;
                          break;
                      }
                      i++;
                  }
                  if (i == 0) {
                      i = 1;
                  }
                  String tempData2 = text.substring(i_prev, i);
                  tempData2 = tempData2.replace(line, "");
                  // Baselines step by the ascent only: with ascent 37 the lines sit at 37, 74 and
                  // so on below PaddingY.
                  canvas.drawText(tempData2, PaddingX,
                        PaddingY + Math.abs(paint.getFontMetrics().ascent) * (j + 1), paint);
                  i_prev = i;
              }
          }

        // Reinstalls the finished fill bitmap, now with the text on it, as a drawable using this
        // view's resources.
        Drawable drawable = new BitmapDrawable(getResources(), drawableBaseBitmap2);
        setImageDrawable(drawable);
        }
    }

    /**
     * Returns {box width, box height, widest character, tallest character, line count}; the line
     * count starts at 1 and grows by one per separator. Vertical text fills every slot, horizontal
     * text only width, height and line count, and any other orientation returns a 0 x 0 box.
     */
    private int[] serchTextSize(String text, Paint paint, int orientation) {
        int[] size = new int[5];//[0] = Width, [1] = Height, [2] = TextWidth, [3] = TextHeight, [4] = Line
        int textWidth;
        int textHeight;
        int heightSize = 0;
        int defaultHeightSize = 0;
        int i = 0;
        int i_prev = 0;

        String line = System.getProperty("line.separator");
        size[2] = 0;
        size[3] = 0;
        size[4] = 1;

        if (orientation == TextData.ORIENTATION_VERTICAL) {
            Logger.d("check ORIENTATION_VERTICAL");
        // 縦書きの場合
            for (i = 0; i < text.length(); i++) {
                // Separators are measured too, so they can set the cell size.
                String tempData = text.substring(i, i + 1);

                textWidth = getTextWidth(paint, tempData);
                textHeight = getTextHeight(paint, tempData);

                if (textWidth > size[2]) {
                    size[2] = textWidth;
                }
                if (textHeight > size[3]) {
                    size[3] = textHeight;
                }

                // heightSize ends as the character count of the longest column, the separator
                // excluded.
                if (tempData.equals(line)) {
                    size[4]++;
                    defaultHeightSize = 0;
                } else {
                    defaultHeightSize++;
                }
                if (defaultHeightSize > heightSize) {
                    heightSize = defaultHeightSize;
                }
            }
            // For two columns, a longest column of 5 characters and 40x50 cells, this gives
            // 82x255. The +TEXT_PADDING matches the column pitch used when drawing.
            size[0] = ( size[2] + TEXT_PADDING ) * size[4];
            size[1] = ( size[3] + TEXT_PADDING ) * heightSize;
            return size;

        }else if (orientation == TextData.ORIENTATION_HOLIZONTAL) {
            Logger.d("check ORIENTATION_HOLIZONTAL");
                // 横書きの場合
            i = 0;
            i_prev = 0;
            // Lines are the separator count plus one, so text ending in a separator counts an
            // empty last line.
            for (int j = 0; j < text.length(); j++) {
                String tempData2 = text.substring(j, j + 1);
                if (tempData2.equals(line)) {
                    size[4]++;
                }
            }
            // Every line gets the same font height plus TEXT_PADDING, whatever its characters.
            size[1] = ( getTextHeight(paint, text) + TEXT_PADDING ) * size[4];
            for (int j = 0; j < size[4]; j++) {
                while (i + 1 <= text.length()) {
                    String tempData2 = text.substring(i, i + 1);
                    if (tempData2.equals(line)) {
                        i++;
                        break;
                    }
              i++;
            }
            if (i == 0) {
                i = 1;
            }
            // Width is the widest line's measured substring, which still includes its trailing
            // separator.
            if (getTextWidth(paint, text.substring(i_prev, i)) > size[0]) {
                size[0] = getTextWidth(paint, text.substring(i_prev, i));
                }
                i_prev = i;
            }
        }

        return size;
    }

    /**
     * Rounds the advance width up, so 40.2 becomes 41.
     */
    private int getTextWidth(Paint p, String str) {
          return (int) Math.ceil(p.measureText(str));
    }


    /**
     * Ignores the string and returns the font's line height, ascent + descent + leading rounded
     * up, so every character gets the same cell height.
     */
    private int getTextHeight(Paint p, String text) {
        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        return (int) Math.ceil(Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent) + Math.abs(fontMetrics.leading));
    }

    /**
     * Matches one-character strings only, against a fixed set of small hiragana and katakana.
     */
    private boolean isSmallKana(String str) {

          if (str.equals("ぁ") || str.equals("ぃ") || str.equals("ぅ") || str.equals("ぇ") ||
                str.equals("ぉ") || str.equals("っ") || str.equals("ゃ") || str.equals("ゅ") ||
                str.equals("ょ") || str.equals("ゎ") || str.equals("ァ") || str.equals("ィ") ||
                str.equals("ゥ") || str.equals("ェ") || str.equals("ォ") || str.equals("ヵ") ||
                str.equals("ヶ") || str.equals("ッ") || str.equals("ャ") || str.equals("ュ") ||
                str.equals("ョ") || str.equals("ヮ")) {
                return true;
          } else {
                return false;
          }
    }

    private boolean isPunctuation(String str) {
        if (str.equals("、") || str.equals("。")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches the long-vowel mark and the escaped wave character, which are the two drawn rotated
     * in vertical text.
     */
    private boolean isMacron(String str) {
        if (str.equals("ー") || str.equals("\uff5e")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Also stops scroll speed and clears the pinch centre. With no drawable the matrix becomes
     * identity and curRatio keeps its previous value; otherwise the drawable is fitted to the view
     * width, so a 360 px drawable in a 720 px view gives curRatio 2.
     */
    public void resetMatrix() {
        mMatrix.reset();
        speed.set(0, 0);
        angleSpeed = 0;
        mid = new PointF();
        if (getDrawable() != null) {
            if (mInitialMatrix != null) {
                // The given Matrix is copied, so drags and pinches leave it as the caller set it,
                // and curRatio is its scale.
                mMatrix.set(mInitialMatrix);
                curRatio = mInitialMatrix.mapRadius(1f);

            } else {

                int drawablewidth = getDrawable().getIntrinsicWidth();
                int viewwidth = getWidth();
                curRatio = (float) viewwidth / drawablewidth;
                mMatrix.setScale(curRatio, curRatio);
            }
        }
        invalidate();
    }

    /**
     * Any size change discards the current drag and zoom by rebuilding the matrix.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * Removing before posting leaves exactly one pending run of the loop after reattachment.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(runnable);
        super.onDetachedFromWindow();
    }

    /**
     * Returns true and calls openMenu when the travel is under 10 * mDispRatio (15 px at ratio
     * 1.5). The reported point is the balloon centre: translation (100, 50), balloon 300 x 200 and
     * curRatio 2 give (400, 250).
     */
    public boolean setMenu(float dist) {

        boolean ret;
        if (dist < MENU_PIXEL_DIST * mDispRatio) {
            float[] valueMatrix = new float[9];
            mMatrix.getValues(valueMatrix);

            int x = (int) (valueMatrix[Matrix.MTRANS_X] + (mBalloonX / 2.0f)
                    * curRatio);
            int y = (int) (valueMatrix[Matrix.MTRANS_Y] + (mBalloonY / 2.0f)
                    * curRatio);

            mCallback.openMenu(mViewID, x, y);

            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * A touch goes to the balloon if it starts inside the balloon's scaled bounds, or a drag or
     * pinch is already under way; otherwise to the tail if it starts within mPointerSize of the
     * tip or the tip is already held. The balloon is tested first, so a touch on both moves the
     * balloon. Returns false when neither applies.
     */
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        float[] valueMatrix = new float[9];

        mMatrix.getValues(valueMatrix);

        Logger.d("done MODE: " + mode.toString());
        boolean ret = false;
        // Bounds come from the translation and balloon size times curRatio only, so they assume
        // the matrix has no rotation.
        if (((event.getX() > valueMatrix[Matrix.MTRANS_X]
                && event.getX() < valueMatrix[Matrix.MTRANS_X]
                        + (mBalloonX * curRatio) && event.getY() > valueMatrix[Matrix.MTRANS_Y] && event
                .getY() < valueMatrix[Matrix.MTRANS_Y]
                + (mBalloonY * curRatio)) && mode == Mode.NONE)
                || mode == Mode.ONE_POINT
                || mode == Mode.TWO_POINT) {

            // イベント処理
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // A new touch stops any remaining scroll or rotation speed.
            case MotionEvent.ACTION_DOWN:
                speed.set(0, 0);
                angleSpeed = 0;

                mPointPrev = new PointF(event.getX(0), event.getY(0));
                previous.set(event.getX(), event.getY());
                mode = Mode.ONE_POINT;
                break;
            // Lifting any finger, including one of a pinch, ends the gesture and may open the menu
            // if the first finger moved less than the tap distance.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                Line moveDist = new Line(mPointPrev, new PointF(event.getX(0),
                        event.getY(0)));

                this.setMenu(moveDist.spacing());
                mode = Mode.NONE;

                break;
            case MotionEvent.ACTION_MOVE:
                // 移動処理
                PointF p;
                if (mode == Mode.ONE_POINT) {
                    p = new PointF(event.getX(), event.getY());
                } else if (mode == Mode.TWO_POINT) {
                    p = new PointF();
                    // 中点の移動処理
                    midPoint(p, event);
                } else {
                    return false;
                }

                // In a pinch, previous holds the last midpoint, so the balloon follows the
                // midpoint.
                float dx = p.x - previous.x;
                float dy = p.y - previous.y;

                mMatrix.postTranslate(dx, dy);

                if (mode == Mode.TWO_POINT) {
                    float newDist = spacing(event);
                    midPoint(mid, event);
                    // 初期ピンチ補間からの現在の比
                    float ratio = newDist / oldDist;

                    float tempRatio = curRatio * ratio;
                    oldDist = newDist;

                    curRatio = Math.min(Math.max(0.1f, curRatio), 20f);
                    // A step that would leave the 0.1 to 20 range is skipped entirely, and
                    // curRatio and the matrix are left as clamped.
                    if (0.1f < tempRatio && tempRatio < 20.0f) {
                        curRatio = tempRatio;

                        mMatrix.postScale(ratio, ratio, mid.x, mid.y);
                    }

                    Line line = new Line(new PointF(event.getX(0), event.getY(0)),
                            new PointF(event.getX(1), event.getY(1)));

                    angleSpeed = 0;

                    previousLine = line;
                }

                speed = new PointF(p.x - previous.x, p.y - previous.y);

                previous.set(p.x, p.y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // previous becomes the midpoint when a pinch starts, so the first pinch move does
                // not jump by the distance between finger and midpoint.
                previous.set(event.getX(), event.getY());
                oldDist = spacing(event);
                // Fingers 10 px or closer do not start a pinch; the gesture stays one-point and
                // oldDist stays too small to divide by safely.
                if (oldDist > 10f) {

                    midPoint(previous, event);
                    mode = Mode.TWO_POINT;
                    previousLine = new Line(
                            new PointF(event.getX(0), event.getY(0)), new PointF(
                                    event.getX(1), event.getY(1)));
                }
                break;
            }
            view.setImageMatrix(mMatrix);
            invalidate();
            ret = true;
        } else if (((Math.abs(event.getX() - mPointerX)) < mPointerSize && (Math
                .abs(event.getY() - mPointerY)) < mPointerSize)
                && mode == Mode.NONE || mode == Mode.POINTER) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // ACTION_DOWN falls through into ACTION_MOVE, so the tip jumps to the finger as soon
            // as it is grabbed.
            case MotionEvent.ACTION_DOWN:
                mode = Mode.POINTER;
            case MotionEvent.ACTION_MOVE:
                mPointerX = (int) event.getX();
                mPointerY = (int) event.getY();
                invalidate();
                Logger.d("pointer x:" + mPointerX + ",y:" + mPointerY);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                mode = Mode.NONE;
                break;
            }
            invalidate();

            ret = true;
        }

        return ret;
    }

    /**
     * Each invalidate also clamps the tip, moves the outline to mMatrix minus LINE_SIZE * curRatio
     * (8 px up-left at curRatio 2) and recomputes the tail from the current translation.
     */
    public void invalidate() {

        super.invalidate();
        float[] valueMatrix = new float[9];
        mMatrix.getValues(valueMatrix);
        fixGrid();
        Matrix basematrix = new Matrix(mMatrix);
        basematrix.postTranslate(-LINE_SIZE * curRatio, -LINE_SIZE * curRatio);
        if (mBaseView != null) {
            mBaseView.setImageMatrix(basematrix);
        }
        if (mPointerView != null) {
            pointerUpdate(valueMatrix[Matrix.MTRANS_X],
                    valueMatrix[Matrix.MTRANS_Y]);
        }

    }

    /**
     * Keeps the tip within 0..mDisplayWidth and 0..mDisplayHeight; on a 720 px area a tip at x 800
     * becomes 720.
     */
    private void fixGrid() {
        if (mPointerX > mDisplayWidth) {
            mPointerX = (int) mDisplayWidth;
        }
        if (mPointerX < 0) {
            mPointerX = 0;
        }
        if (mPointerY > mDisplayHeight) {
            mPointerY = (int) mDisplayHeight;
        }
        if (mPointerY < 0) {
            mPointerY = 0;
        }
    }

    // 2点の距離
    private float spacing(MotionEvent event) {
        // Uses only the first two pointers, whatever the pointer count.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    // 中点
    private void midPoint(PointF point, MotionEvent event) {
        // Averages the first two pointers into the given point, reusing it rather than allocating.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Empties all three views, returns the matrix to identity at curRatio 1, zeroes the balloon
     * and puts the tip back at the display centre.
     */
    public void clearData() {
        mBaseView.setImageBitmap(null);
        mPointerView.setImageBitmap(null);
        setImageBitmap(null);
        mMatrix.setTranslate(0, 0);
        mMatrix.postScale(1, 1);
        curRatio = 1.0f;
        mBalloonX = 0;
        mBalloonY = 0;
        mPointerSize = STANDERD_POINTER_SIZE * mDispRatio;
        mPointerX = (int)(mDisplayWidth/2);
        mPointerY = (int)(mDisplayHeight/2);
         setImageMatrix(mMatrix);
    }

    /**
     * Keeps the outline and tail views showing or hiding together with the fill.
     */
    public void setVisibility(int v) {
        super.setVisibility(v);
        mBaseView.setVisibility(v);
        mPointerView.setVisibility(v);
    }

    /**
     *
     * 2次元の座標情報で点と点を繋ぐ直線や２点による半直線、線分を表現するクラス.<br>
     * <br>
     * 2次元の座標において、任意の2点間を繋ぐ直線、半直線あるいは線分を表すオブジェクト。<br>
     * それぞれ基準とする2点の座標 P1, P2を示すPointにより表される。<br>
     * P1を始点とし、P2の方向に無限に広がる直線、半直線、またはP1からP2の範囲内の線分を定義できる。<br>
     *
     */
    static class Line {
        /**
         * STRAIGHT accepts any intersection parameter, HALF only those from p1 forward, SEGMENT
         * only between p1 and p2.
         */
        enum LineType {
            STRAIGHT, HALF, SEGMENT;
        }
        /** 2次元座標系におけるX軸とY軸の交点を基準とする第1点の位置 */
        public PointF p1;
        /** 2次元座標系におけるX軸とY軸の交点を基準とする第2点の位置 */
        public PointF p2;
        /** 線のタイプ(直線、半直線、線分)を表す */
        public LineType type;

        /**
         * 2点を座標を指定して直線を生成。
         *
         * @param _p1
         *            第1点
         * @param _p2
         *            第2点
         */
        public Line(PointF _p1, PointF _p2) {
            this(_p1, _p2, null);
        }

        /**
         * 2点と線のタイプを指定して直線を生成。
         *
         * @param _p1
         *            第1点
         * @param _p2
         *            第2点
         * @param _type
         *            直線(LineType.STRAIGHT)、半直線(LineType.HALF)、線分(LineType.SEGMENT)のいずれかを指定。
         */
        public Line(PointF _p1, PointF _p2, LineType _type) {
            this.p1 = _p1;
            this.p2 = _p2;
            // A null type means an infinite straight line.
            this.type = _type == null ? LineType.STRAIGHT : _type;
        }

        /**
         * 交差を検査し、交点を取得.<br>
         * 交差しない場合は {@code null}が返る。
         *
         * @return 交点
         */
        public PointF getIntersectionPoint(Line line) {

            // Solves p1 + s * u = line.p1 + t * v using cross products. For this (0,0)-(2,0) and
            // the other (1,-1)-(1,1), s = -2 / -4 = 0.5 and t = 0.5, giving (1, 0). The returned
            // point is this line's own p1, moved in place onto the intersection, so the line
            // changes.
            PointF p = null;
            // 自身の向きのベクトル
            PointF u = getVector();
            // 比較する直線の向きのベクトル
            PointF v = line.getVector();

            // 直線が平行である場合、交点は求められないのでnullを返す
            if (cross(u, v) == 0) {
                return p;
            }
            // 比較する直線の基準点からの自分自身の交差位置を取得
            float s = cross(v, subtract(line.p1, p1)) / cross(v, u);
            // 自身の基準点からの比較する直線の交差位置を取得
            float t = cross(u, subtract(p1, line.p1)) / cross(u, v);

            // それぞれの線分別に、交差を検査
            if (!validateIntersect(s) || !line.validateIntersect(t)) {
                return p;
            }
            // 自身の交差位置から交点を取得
            u.x *= s;
            u.y *= s;
            p1.set(p1.x + u.x, p1.y + u.y);
            p = p1;

            return p;
        }

        /**
         * 他の直線に対しての角度を取得.<br>
         * 自分からみて対象の線がどれだけ回転しているかを取得。
         *
         * @return 角度(ラジアン)
         */
        public float getAngle(Line line) {
            // 自身の向きのベクトル
            PointF u = getVector();
            // 比較する直線の向きのベクトル
            PointF v = line.getVector();
            // 直線の向きを元に角度を取得(-π～+π)
            return (float) Math.atan2(u.x * v.y - u.y * v.x, u.x * v.x + u.y * v.y);
        }

        /**
         * 直線に対してのベクトルを取得.<br>
         * P2 - P1 を返す
         *
         * @return ベクトル
         */
        public PointF getVector() {
            // New direction vector from p1 to p2; its length is the line's length.
            return new PointF(p2.x - p1.x, p2.y - p1.y);
        }

        /**
         * 減算を行う.<br>
         *
         * @return p1 - p2
         */
        public PointF subtract(PointF p1, PointF p2) {
            // Returns a new point; the parameters shadow the fields p1 and p2.
            return new PointF(p1.x - p2.x, p1.y - p2.y);
        }

        // 2点の距離
        private float spacing() {
            // Length between the two points; onTouch uses it for the tap distance from ACTION_DOWN
            // to release.
            float x = p1.x - p2.x;
            float y = p1.y - p2.y;
            return FloatMath.sqrt(x * x + y * y);
        }

        /**
         * ベクトルの方向を取得.<br>
         *
         * @return 角度
         */
        public float getAngle() {
            // 自身の向きのベクトル
            PointF u = getVector();
            // atan2(x, y) measures clockwise on screen from the +y axis: (0, 400) gives 0, (400,
            // 0) gives 90, (-400, 0) gives -90 and (0, -400) gives 180.
            Logger.d("vector1 x:"+u.x+" y:"+u.y);
            // 直線の向きを元に角度を取得(-180～+180)
            return (float) (Math.atan2(u.x, u.y) * (180d / Math.PI));
        }

        /**
         * 数値検算
         */
        private boolean validateIntersect(float f) {
            // Checks an intersection parameter against this line's type; 0 is p1 and 1 is p2.
            boolean ret = true;
            if (LineType.HALF.equals(type)) {
                ret = (0f <= f);
            } else if (LineType.SEGMENT.equals(type)) {
                ret = (0f <= f && f <= 1f);
            }
            return ret;
        }

        /**
         * 外積の計算.<br>
         *
         * @param v1
         *            ベクトル1
         * @param v2
         *            ベクトル2
         * @return 外積
         */
        private float cross(PointF v1, PointF v2) {
            // The z part of the 2D cross product, zero for parallel vectors; (2, 0) x (0, 2) = 4.
            return v1.x * v2.y - v1.y * v2.x;
        }

        /**
         * Arrows mark infinite ends: both for STRAIGHT, only after p2 for HALF, none for SEGMENT.
         */
        public String toString() {
            String ret = "";
            if (LineType.STRAIGHT.equals(type)) {
                ret += "---> ";
            }
            ret += "(" + p1.x + ", " + p1.y + ") ---> (" + p2.x + ", " + p2.y + ")";
            if (LineType.STRAIGHT.equals(type) || LineType.HALF.equals(type)) {
                ret += " --->";
            }
            return ret;
        }

    }

}
