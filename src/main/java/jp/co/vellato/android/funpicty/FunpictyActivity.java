package jp.co.vellato.android.funpicty;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Date;
import java.util.List;

import jp.co.vellato.android.funpicty.service.ContentsManager;
import jp.co.vellato.android.funpicty.service.FecthBackgroundService;
import jp.co.vellato.android.funpicty.service.FetchServiceObserver;
import jp.co.vellato.android.funpicty.service.ServiceHandler;
import jp.co.vellato.android.gallery.model.MessageDetail;

/**
 * Base of the screens that show gallery data. Its observer gets the fetch service's completions
 * from onCreate until onDestroy.
 */
public abstract class FunpictyActivity extends SherlockActivity {

	private static final String PREF_NAME = "funpicty";
	/** createdAt (ms) of the newest message the user has seen listed. */
	private static final String KEY_LAST_READ_MESSAGE = "last_read_message_time";

	private FetchServiceObserver mServiceObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mServiceObserver = getServiceObserver();
		ServiceHandler.registerObserver(mServiceObserver);
	}

	@Override
	protected void onDestroy() {
		ServiceHandler.unregisterObserver(mServiceObserver);
		super.onDestroy();
	}

	protected abstract FetchServiceObserver getServiceObserver();

	/**
	 * Starts FecthBackgroundService with the given extras (its LOAD_ / Load_ keys); null fetches
	 * everything without an app filter.
	 */
	protected void startFetchService(Bundle param) {
		Intent intent = new Intent(this, FecthBackgroundService.class);
		if (param != null) {
			intent.putExtras(param);
		}
		startService(intent);
	}

	/**
	 * Loaded messages newer than the last one listed by PushMessageActivity; -1 while no messages
	 * are loaded.
	 */
	protected int getUnReadNotificationCount() {
		List<MessageDetail> messages = ContentsManager.getInstance().getMessages();
		if (messages == null) {
			return -1;
		}
		long lastRead = getFunpictyPreferences().getLong(KEY_LAST_READ_MESSAGE, 0);
		int count = 0;
		for (MessageDetail message : messages) {
			Date created = message.getCreatedAt();
			if (created != null && created.getTime() > lastRead) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Marks the given messages read, so getUnReadNotificationCount no longer counts them.
	 */
	protected void setMessagesRead(List<MessageDetail> messages) {
		long lastRead = getFunpictyPreferences().getLong(KEY_LAST_READ_MESSAGE, 0);
		long newest = lastRead;
		for (MessageDetail message : messages) {
			Date created = message.getCreatedAt();
			if (created != null && created.getTime() > newest) {
				newest = created.getTime();
			}
		}
		if (newest != lastRead) {
			getFunpictyPreferences().edit().putLong(KEY_LAST_READ_MESSAGE, newest).commit();
		}
	}

	private SharedPreferences getFunpictyPreferences() {
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
