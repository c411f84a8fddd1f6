/*
 * Lists notices from ContentsManager and marks them read through FunpictyActivity.setMessagesRead.
 * Depending on the "mode" extra and on whether messages are already loaded, it shows the list at
 * once, starts the fetch service first, or both. The observer built in getServiceObserver redraws
 * the list when the fetch finishes. Tapping a row opens its link.
 */
package jp.co.vellato.android.funpicty;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;

import java.util.List;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.funpicty.service.ContentsManager;
import jp.co.vellato.android.funpicty.service.FecthBackgroundService;
import jp.co.vellato.android.funpicty.service.FetchServiceObserver;
import jp.co.vellato.android.gallery.model.MessageDetail;

/**
 * Lists the notices (title and text in the user's language). Listed messages count as read; a
 * message with a link opens it in the browser when tapped.
 */
public class PushMessageActivity extends FunpictyActivity implements AdapterView.OnItemClickListener {

	/** Opened from the app's notice menu: the messages the title screen fetched are listed. */
	public static final int MODE_LIST = 1;

	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_message);
		mListView = (ListView) findViewById(R.id.message_list);
		mListView.setOnItemClickListener(this);

		// A missing extra reads as 0, which is not MODE_LIST, so the messages are fetched.
		int mode = getIntent().getIntExtra("mode", 0);
		// Any other mode (e.g. opened from a notification) or no messages yet: fetch them first.
		if (mode != MODE_LIST || ContentsManager.getInstance().getMessages() == null) {
			Bundle b = new Bundle();
			// Passes the current app id so the fetch uses the same app filter as the rest of the
			// gallery.
			b.putString(FecthBackgroundService.Load_APP_ID, FunpictyConfig.CurrentAppId);
			startFetchService(b);
		}
		// In MODE_LIST with no messages loaded, showMessages shows nothing yet; in any mode the
		// list is filled, or refreshed, when onCompleteLoadMessages calls showMessages.
		if (mode == MODE_LIST) {
			showMessages();
		}
	}

	private void showMessages() {
		List<MessageDetail> messages = ContentsManager.getInstance().getMessages();
		if (messages != null) {
			mListView.setAdapter(new MessageAdapter(this, messages));
			// Advances the stored last-read time to the newest createdAt among the listed
			// messages, so getUnReadNotificationCount stops counting them.
			setMessagesRead(messages);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MessageDetail message = (MessageDetail) parent.getItemAtPosition(position);
		String link = message.getLink();
		// isEmpty is true for both null and "", so rows without a link do nothing when tapped.
		if (!TextUtils.isEmpty(link)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
	}

	@Override
	protected FetchServiceObserver getServiceObserver() {
		return new FetchServiceObserver(this) {
			@Override
			protected void onCompleteLoadMessages(ParseException e) {
				// On failure the list keeps whatever it was showing, and only a short toast is
				// shown.
				if (e != null) {
					Logger.e(e.getMessage(), e);
					Toast.makeText(PushMessageActivity.this, R.string.failed_getting_data, Toast.LENGTH_SHORT).show();
				} else {
					showMessages();
				}
			}
		};
	}

	private static class MessageAdapter extends ArrayAdapter<MessageDetail> {
		MessageAdapter(Activity activity, List<MessageDetail> messages) {
			// text1 is the field ArrayAdapter fills with toString(); getView then replaces it with
			// the title and puts the detail in text2.
			super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			MessageDetail message = getItem(position);
			((TextView) view.findViewById(android.R.id.text1)).setText(message.getTitle());
			((TextView) view.findViewById(android.R.id.text2)).setText(message.getDetail());
			return view;
		}
	}
}
