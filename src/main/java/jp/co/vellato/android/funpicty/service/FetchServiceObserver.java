package jp.co.vellato.android.funpicty.service;

import android.app.Activity;

import com.parse.ParseException;

/**
 * Receives the fetch service's completions on the UI thread of the given activity. Each callback
 * gets null on success or the exception that ended that fetch.
 */
public abstract class FetchServiceObserver {

	private final Activity mActivity;

	public FetchServiceObserver(Activity activity) {
		mActivity = activity;
	}

	void post(final ParseException e, final ServiceHandler.HandlerType type) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (type) {
				case MyPost:
					onCompleteLoadMyPost(e);
					break;
				case Messages:
					onCompleteLoadMessages(e);
					break;
				case Category:
					onCompleteLoadCategory(e);
					break;
				case MyFavor:
					onCompleteLoadMyLikes(e);
					break;
				case Apps:
					onCompleteLoadAppList(e);
					break;
				case Newest:
					onCompleteLoadNewest(e);
					break;
				case Popular:
					onCompleteLoadPopular(e);
					break;
				}
			}
		});
	}

	// Each screen overrides the completions it shows; the others are ignored.
	protected void onCompleteLoadMyPost(ParseException e) {
	}

	protected void onCompleteLoadMessages(ParseException e) {
	}

	protected void onCompleteLoadCategory(ParseException e) {
	}

	protected void onCompleteLoadMyLikes(ParseException e) {
	}

	protected void onCompleteLoadAppList(ParseException e) {
	}

	protected void onCompleteLoadNewest(ParseException e) {
	}

	protected void onCompleteLoadPopular(ParseException e) {
	}
}
