// Stand-in for com.astuetz.viewpagertabs.ViewPagerTabs (ViewPagerTabs library, not served): a row of tabs bound to a
// support-v4 ViewPager, one per page titled by the adapter's ViewPagerTabProvider.getTitle; a tap selects that page and
// the current page's tab is marked (selected, bold, with a bar under it).
package com.astuetz.viewpagertabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewPagerTabs extends LinearLayout implements ViewPager.OnPageChangeListener {
	private static final int COLOR_MARK = 0xFF33B5E5;
	private ViewPager mPager;

	public ViewPagerTabs(Context context) {
		this(context, null);
	}

	public ViewPagerTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Builds one tab per page of the pager's adapter (which must implement ViewPagerTabProvider)
	 * and follows the pager from now on. Call it again after the adapter changes.
	 */
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.setOnPageChangeListener(this);
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		ViewPagerTabProvider provider = (ViewPagerTabProvider) adapter;
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(provider.getTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		markTab(pager.getCurrentItem());
	}

	private void markTab(int current) {
		int barHeight = (int) (3 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			boolean selected = i == current;
			tab.setSelected(selected);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			tab.setTextColor(selected ? COLOR_MARK : Color.GRAY);
			if (selected) {
				tab.setBackgroundDrawable(new UnderlineDrawable(barHeight));
			} else {
				tab.setBackgroundDrawable(null);
			}
		}
	}

	public void onPageSelected(int position) {
		markTab(position);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}

	/** Bar along the bottom edge of the selected tab. */
	private static class UnderlineDrawable extends ColorDrawable {
		private final int mHeight;

		UnderlineDrawable(int height) {
			super(COLOR_MARK);
			mHeight = height;
		}

		@Override
		public void draw(android.graphics.Canvas canvas) {
			canvas.save();
			canvas.clipRect(getBounds().left, getBounds().bottom - mHeight, getBounds().right, getBounds().bottom);
			super.draw(canvas);
			canvas.restore();
		}
	}
}
