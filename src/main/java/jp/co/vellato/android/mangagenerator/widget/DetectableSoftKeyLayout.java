package jp.co.vellato.android.mangagenerator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that tells its listener when the soft keyboard shows or hides: the window resizes it
 * (adjustResize), so a measured height well below the last full height means the keyboard is up.
 */
public class DetectableSoftKeyLayout extends LinearLayout {

	public interface OnSoftKeyShownListener {
		public void onSoftKeyShown(boolean isShown);
	}

	/** Height changes smaller than this are not taken as the keyboard. */
	private static final int KEYBOARD_MIN_HEIGHT = 100;

	private OnSoftKeyShownListener mListener;
	private int mFullHeight;

	public DetectableSoftKeyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnSoftKeyShownListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (h > mFullHeight) {
			mFullHeight = h;
		}
		if (mListener != null && oldh != 0 && Math.abs(h - oldh) > KEYBOARD_MIN_HEIGHT) {
			mListener.onSoftKeyShown(h < mFullHeight);
		}
	}
}
