/*
 * Draws a filled circle in the background colour with centred bold text on it, either as a
 * Drawable sized by its bounds or baked into a copy of a bitmap by getBitmapDrawable. Both paths
 * share mTextPaint and the colour and text fields, and each setter calls invalidateSelf so a view
 * showing the drawable redraws.
 */
package jp.co.vellato.android.mangagenerator.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

/**
 * バッジ風バルーンを生成する
 * バルーンのテキストや色を変更可能。
 */
public class BadgeDrawable extends Drawable {
    private String mText = "";
    private int mBackgourndColor = Color.RED;
    private int mTextColor = Color.WHITE;

    /**
     * Starts at 36 by 36 so the intrinsic width and height report that size before any bounds are
     * set; onBoundsChange replaces it.
     */
    private Rect mBounds = new Rect(0, 0, 36, 36);
    private TextPaint mTextPaint;

    public BadgeDrawable(Context context) {
        super();

        mTextPaint = new TextPaint();
        mTextPaint.density = context.getResources().getDisplayMetrics().density;

        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextAlign(Align.CENTER);

        // Half the display density times 24, e.g. density 2.0 gives 24 and 3.0 gives 36.
        float textSize = 24 * (context.getResources().getDisplayMetrics().density / 2);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }
    
    /**
     * バッジの背景色を取得
     * @return 背景色
     */
    public int getBackgourndColor() {
        return mBackgourndColor;
    }

    /**
     * バッジの背景色を設定
     * @param backgourndColor 背景色
     */
    public void setBackgourndColor(int backgourndColor) {
        this.mBackgourndColor = backgourndColor;
        invalidateSelf();
    }

    /**
     * テキストの色を設定。
     * @param textColor テキストの色
     */
    public void setTextColor(int textColor) {
        this.mTextColor = textColor;
        mTextPaint.setColor(this.mTextColor);
        invalidateSelf();
    }

    /**
     * テキストの色を取得
     * @return テキストの色
     */
    public int getTextColor() {
        return mTextPaint.getColor();
    }

    /**
     * テキストを設定。nullの場合は空文字となる。
     * @param text 設定するテキスト
     */
    public void setText(String text) {
        if (text == null) {
            this.mText = "";
        }else{
            this.mText = text;
        }
        invalidateSelf();
    }


    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();

        paint.setColor(mBackgourndColor); // 背景色
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true); //なめらかに
        paint.setStyle(Style.FILL); // 塗りつぶしの設定

        // Uses integer halves and takes the radius from the width, so a non-square rectangle gets
        // a circle sized by its width; positions start at 0,0, not at the bounds' left and top.
        canvas.drawCircle(mBounds.width() / 2, mBounds.height() / 2, mBounds.width() / 2, paint);

        // The baseline is width/4*3 in integer division, e.g. 36 gives 27 and 38 also gives 27,
        // and it comes from the width, not the height.
        canvas.drawText(mText, mBounds.width() / 2, mBounds.width() / 4 * 3, mTextPaint);
    }

    @Override
    public int getIntrinsicHeight() {
        return mBounds.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return mBounds.width();
    }

    
    @Override
    public int getOpacity() {
        // Translucent because the area outside the circle stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Keeps the passed Rect itself rather than a copy.
        mBounds = bounds;
    }

    /**
     * Both are empty, so alpha and colour filters have no effect on this badge.
     */
    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    /**
     * 画像にバッジを追加
     * @param res リソース
     * @param input 画像
     * @return バッジをつけたBitmapDrawable
     */
    public BitmapDrawable getBitmapDrawable(Resources res, Bitmap input) {
        int w = input.getWidth();
        int h = input.getHeight();
        
        // Draws onto a new ARGB_8888 bitmap, so the input bitmap is left unchanged.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(input, 0, 0, new Paint());

        Paint paint = new Paint();
        paint.setColor(mBackgourndColor); // 背景色
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true); //なめらかに
        paint.setStyle(Style.FILL); // 塗りつぶしの設定

        // For a 90 by 60 bitmap the circle is centred at 60,20 with radius 15 from integer h/4,
        // and the text baseline below moves to 20/0.7, about 28.6.
        float x = w / 1.5f;
        float y = h / 3f;
        canvas.drawCircle(x, y, h / 4, paint);

        y = y / 0.7f;
        canvas.drawText(mText, x, y, mTextPaint);

        return new BitmapDrawable(res, bmp);
    }
}
