// Stand-in for the IconLoader SDK view jp.maru.mrd.IconCell (not rebuilt): a grey placeholder box that reads "Ad (icon)" once its loader has started; no icon is fetched.
package jp.maru.mrd;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class IconCell extends TextView {

	public IconCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
	}

	public void addToIconLoader(IconLoader<?> loader) {
		loader.addCell(this);
	}

	void showPlaceholder() {
		setBackgroundColor(Color.LTGRAY);
		setText("Ad (icon)");
	}
}
