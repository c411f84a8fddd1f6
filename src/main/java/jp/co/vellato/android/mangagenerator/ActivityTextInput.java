/*
 * Lets the user edit a speech balloon's text, balloon shape and text orientation for a TextData
 * received under the "TXTDT" extra, and returns it under the same key with RESULT_OK when the done
 * button is tapped. onCreate copies the incoming values into the views, onWindowFocusChanged opens
 * the soft keyboard, and the layout's keyboard listener cancels the screen once the keyboard has
 * been shown and then hidden. Tapping the background or pressing Back also ends with
 * RESULT_CANCELED and no TextData.
 */
package jp.co.vellato.android.mangagenerator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.mangagenerator.widget.DetectableSoftKeyLayout;
import jp.co.vellato.android.mangagenerator.widget.TextData;

public class ActivityTextInput extends Activity implements View.OnClickListener {

	private EditText mEditText;
	private DetectableSoftKeyLayout mLayout;
	private TextData mTextData;

	Handler mHandler = new Handler();
	/**
	 * Becomes true the first time the keyboard is reported shown, so a "hidden" report that
	 * arrives before the keyboard ever appeared does not close the screen.
	 */
	private boolean mKeyboardShow = false;
	InputMethodManager mInputMethodManager;
	DetectableSoftKeyLayout.OnSoftKeyShownListener listner = new DetectableSoftKeyLayout.OnSoftKeyShownListener() {

		@Override
		public void onSoftKeyShown(boolean isShown) {

			if (isShown) {
				Log.d("key", "Keyboard is Shown");
				if (mKeyboardShow != true) {
					mKeyboardShow = true;
				}
			} else {
				Log.d("key", "Keyboard is Hidden");
				if (mKeyboardShow == true) {
					Intent intent = new Intent();
					ActivityTextInput.this.setResult(RESULT_CANCELED, intent);
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_text_balloon);

		mEditText = (EditText) findViewById(R.id.editText1);

		findViewById(R.id.detectable_layout).setOnClickListener(this);
		findViewById(R.id.btn_done).setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		// The caller must supply a TextData under "TXTDT" whose text is non-null, since equals is
		// called on it directly.
		mTextData = (TextData) extras.getSerializable("TXTDT");

		if (!(mTextData.getText()).equals("")) {
			mEditText.setText(mTextData.getText());
		}

		//initialize balloon
		RadioGroup radioGroupBallon = (RadioGroup) findViewById(R.id.radioGroup_ballon);
		// Balloon base types map to a radio button and a second setBalloonBaseType argument: 1 and
		// 2 pair with 1, 3 with 2, 4 and 5 with 3. Any other value becomes (1, 1) with no button
		// checked. onClick repeats this table, so both places must change together.
		switch (mTextData.getBalloonBaseType()) {
		case 1:
			radioGroupBallon.check(R.id.radioButton_ballon01);
			mTextData.setBalloonBaseType(1, 1);
			break;
		case 2:
			radioGroupBallon.check(R.id.radioButton_ballon02);
			mTextData.setBalloonBaseType(2, 1);
			break;
		case 3:
			radioGroupBallon.check(R.id.radioButton_ballon03);
			mTextData.setBalloonBaseType(3, 2);
			break;
		case 4:
			radioGroupBallon.check(R.id.radioButton_ballon04);
			mTextData.setBalloonBaseType(4, 3);
			break;
		case 5:
			radioGroupBallon.check(R.id.radioButton_ballon05);
			mTextData.setBalloonBaseType(5, 3);
			break;
		default:
			mTextData.setBalloonBaseType(1, 1);
			break;
		}

		//initialize text orientation
		RadioGroup radioGroupDirection = (RadioGroup) findViewById(R.id.radioGroup_direction);
		// Any other orientation leaves both buttons unchecked, and onClick then keeps the incoming
		// orientation unchanged.
		switch (mTextData.getTextOrientation()) {
		case TextData.ORIENTATION_VERTICAL:
			radioGroupDirection.check(R.id.radioButton_vertical);
			break;
		case TextData.ORIENTATION_HOLIZONTAL:
			radioGroupDirection.check(R.id.radioButton_horozontal);
			break;
		}

		mLayout = (DetectableSoftKeyLayout) findViewById(R.id.detectable_layout);
		mLayout.setListener(listner);

		mInputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		overridePendingTransition(R.anim.acticity_textedit_in,
				R.anim.acticity_textedit_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus goes to the EditText first so showSoftInput targets it. The show call is posted as
		// a message, so it runs only after this callback returns.
		if (hasFocus) {
			mEditText.requestFocus();

			// open the soft keyboard once the queued message is handled
			Handler handler = new Handler();
			Message m = Message.obtain(handler, new Runnable() {
				public void run() {
					Logger.d("running SoftKeyboard Open");
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(mEditText, 0);
				}
			});
			handler.sendMessage(m);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Applies the same transition pair as onCreate when the screen is left.
		overridePendingTransition(R.anim.acticity_textedit_in,
				R.anim.acticity_textedit_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detectable_layout:
			Intent intent = new Intent();
			ActivityTextInput.this.setResult(RESULT_CANCELED, intent);
			finish();
			break;
		case R.id.btn_done:
			// With no button checked, a switch below leaves the value set in onCreate.
			mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

			//make new text object from edit text
			RadioGroup radioGroupBallon = (RadioGroup) findViewById(R.id.radioGroup_ballon);
			switch (radioGroupBallon.getCheckedRadioButtonId()) {
			case R.id.radioButton_ballon01:
				mTextData.setBalloonBaseType(1, 1);
				break;
			case R.id.radioButton_ballon02:
				mTextData.setBalloonBaseType(2, 1);
				break;
			case R.id.radioButton_ballon03:
				mTextData.setBalloonBaseType(3, 2);
				break;
			case R.id.radioButton_ballon04:
				mTextData.setBalloonBaseType(4, 3);
				break;
			case R.id.radioButton_ballon05:
				mTextData.setBalloonBaseType(5, 3);
				break;
			}

			RadioGroup radioGroupDirection = (RadioGroup) findViewById(R.id.radioGroup_direction);
			switch (radioGroupDirection.getCheckedRadioButtonId()) {
			case R.id.radioButton_horozontal:
				mTextData.setTextOrientation(TextData.ORIENTATION_HOLIZONTAL);
				break;
			case R.id.radioButton_vertical:
				mTextData.setTextOrientation(TextData.ORIENTATION_VERTICAL);
				break;
			}
			addText();
			break;
		}
	}

	/**
	 * Copies the typed text into the same TextData object and returns it with RESULT_OK.
	 */
	private void addText() {
		mTextData.setText(mEditText.getText().toString());

		Intent intent = new Intent();
		intent.putExtra("TXTDT", mTextData);
		ActivityTextInput.this.setResult(RESULT_OK, intent);
		finish();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			// Back is handled on key-down: it sets RESULT_CANCELED and finishes, and the event is
			// still passed on to super.
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent();
				ActivityTextInput.this.setResult(RESULT_CANCELED, intent);
				finish();
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onUserLeaveHint() {
		// Hides the keyboard when the user leaves the screen, for example with Home.
		mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(),
				0);
	}
}
