// Stand-in for the IconLoader SDK class jp.maru.mrd.IconLoader (not rebuilt): keeps its cells and labels them when loading starts (the labels stay, like loaded icons); no icon is fetched.
package jp.maru.mrd;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IconLoader<T> {
	private static final String TAG = "IconLoader";
	private final List<IconCell> mCells = new ArrayList<IconCell>();
	private final String mTag;
	private int mRefreshInterval;

	public IconLoader(String tag, Context context) {
		mTag = tag;
	}

	void addCell(IconCell cell) {
		mCells.add(cell);
	}

	/** Seconds between refreshes of the real SDK; kept only for the log. */
	public void setRefreshInterval(int seconds) {
		mRefreshInterval = seconds;
	}

	public void startLoading() {
		Log.d(TAG, "startLoading " + mTag + " cells=" + mCells.size() + " interval=" + mRefreshInterval);
		for (IconCell cell : mCells) {
			cell.showPlaceholder();
		}
	}

	public void stopLoading() {
		Log.d(TAG, "stopLoading " + mTag);
	}
}
