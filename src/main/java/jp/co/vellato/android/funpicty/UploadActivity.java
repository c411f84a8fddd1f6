/*
 * Shows the picture whose path arrives as an extra, with a login panel or a post panel depending
 * on whether a user is logged in. Login and sign-up go through FunpictyUser callbacks that refresh
 * the panels. Posting runs UploadTask, which uploads the picture and a thumbnail and then saves a
 * PictureImage pointing to both, to the author and, if one is set, to the current app. Each
 * network step is covered by a progress dialog held in mProgress.
 */
package jp.co.vellato.android.funpicty;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.funpicty.model.FunpictyUser;
import jp.co.vellato.android.funpicty.model.PictureImage;
import jp.co.vellato.android.gallery.model.SodaApp;

/**
 * Posts one picture to the gallery. Extras: "upload_binary" the picture file's path, "previous"
 * the activity class that cancel returns to, "next" the activity class opened after posting.
 * Without a logged-in user it first asks to log in or sign up.
 */
public class UploadActivity extends SherlockActivity implements View.OnClickListener {

	/**
	 * Thumbnail width in pixels; doInBackground derives the height from the picture's aspect
	 * ratio.
	 */
	private static final int THUMBNAIL_WIDTH = 160;

	private String mPath;
	private String mPrevious;
	private String mNext;
	/**
	 * The full-size decoded picture: used for the preview, the thumbnail and the width and height
	 * stored with the post.
	 */
	private Bitmap mBitmap;

	private View mLoginPanel;
	private View mPostPanel;
	private EditText mUserName;
	private EditText mPassword;
	private EditText mCaption;
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		mPath = getIntent().getStringExtra("upload_binary");
		mPrevious = getIntent().getStringExtra("previous");
		mNext = getIntent().getStringExtra("next");

		mLoginPanel = findViewById(R.id.upload_login_panel);
		mPostPanel = findViewById(R.id.upload_post_panel);
		mUserName = (EditText) findViewById(R.id.upload_user_name);
		mPassword = (EditText) findViewById(R.id.upload_password);
		mCaption = (EditText) findViewById(R.id.upload_caption);
		mUserName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FunpictyUser.USERNAME_MAX_LENGTH) });
		mPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FunpictyUser.PASSWORD_MAX_LENGTH) });
		findViewById(R.id.upload_login).setOnClickListener(this);
		findViewById(R.id.upload_signup).setOnClickListener(this);
		findViewById(R.id.upload_post).setOnClickListener(this);
		findViewById(R.id.upload_cancel).setOnClickListener(this);

		// Decoded at full size with no sample size, because its real dimensions are stored with
		// the post.
		mBitmap = (mPath == null) ? null : BitmapFactory.decodeFile(mPath);
		// A missing extra or an unreadable file ends the screen at once; the return skips the
		// preview and the panels.
		if (mBitmap == null) {
			Toast.makeText(this, R.string.imagedata_non_available, Toast.LENGTH_SHORT).show();
			returnToPrevious();
			return;
		}
		((ImageView) findViewById(R.id.upload_image)).setImageBitmap(mBitmap);
		// Only one of the two panels is visible at a time, matching the current login state.
		updatePanels();
	}

	private void updatePanels() {
		boolean logined = FunpictyUser.isLogined();
		mLoginPanel.setVisibility(logined ? View.GONE : View.VISIBLE);
		mPostPanel.setVisibility(logined ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_login:
		// Both buttons share the same validation and differ only in the call that follows.
		case R.id.upload_signup:
			String userName = mUserName.getText().toString();
			String password = mPassword.getText().toString();
			String error = checkAccount(userName, password);
			if (error != null) {
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			} else if (v.getId() == R.id.upload_login) {
				login(userName, password);
			} else {
				signUp(userName, password);
			}
			break;
		case R.id.upload_post:
			// The caption is read here on the UI thread and handed to the task, so doInBackground
			// never touches views.
			new UploadTask(mCaption.getText().toString()).execute();
			break;
		case R.id.upload_cancel:
			returnToPrevious();
			break;
		}
	}

	/**
	 * The message for an empty or too short user name or password; null when both can be sent.
	 * The fields' filters keep them within the maximum lengths.
	 */
	private String checkAccount(String userName, String password) {
		// Checks run in order and only the first failing one is reported: the name is checked
		// before the password, and an empty field is reported before a short one.
		if (userName.length() == 0) {
			return getString(R.string.upload_enter_user_name);
		} else if (userName.length() < FunpictyUser.USERNAME_MIN_LENGTH) {
			return getString(R.string.upload_user_name_too_short, FunpictyUser.USERNAME_MIN_LENGTH);
		} else if (password.length() == 0) {
			return getString(R.string.upload_enter_password);
		} else if (password.length() < FunpictyUser.PASSWORD_MIN_LENGTH) {
			return getString(R.string.upload_password_too_short, FunpictyUser.PASSWORD_MIN_LENGTH);
		}
		return null;
	}

	private void login(String userName, String password) {
		showProgress();
		FunpictyUser.login(userName, password, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException e) {
				// onAccountDone runs for success and failure alike, closes the dialog, and rereads
				// the login state to choose the panel.
				onAccountDone(e);
			}
		});
	}

	private void signUp(String userName, String password) {
		showProgress();
		new FunpictyUser(userName, password, null).signUp(new SignUpCallback() {
			@Override
			public void done(ParseException e) {
				onAccountDone(e);
			}
		});
	}

	private void onAccountDone(ParseException e) {
		dismissProgress();
		if (e != null) {
			Logger.e(e.getMessage(), e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		updatePanels();
	}

	private void returnToPrevious() {
		if (mPrevious != null) {
			// The stored class name is started as a new activity; with no previous screen, the
			// upload screen just closes.
			startActivity(new Intent().setClassName(this, mPrevious));
		}
		finish();
	}

	private void showProgress() {
		// Indeterminate and not cancelable, so the user cannot dismiss it while a request is
		// pending.
		mProgress = ProgressDialog.show(this, null, getString(R.string.upload_sending), true, false);
	}

	private void dismissProgress() {
		// The null check and reset make a second dismiss harmless.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	/**
	 * Saves the picture and its thumbnail as files, then the PictureImage that points at them.
	 */
	private class UploadTask extends AsyncTask<Void, Void, Exception> {
		private final String mCaptionText;

		UploadTask(String caption) {
			mCaptionText = caption;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				File file = new File(mPath);
				// The original file bytes are uploaded rather than mBitmap re-encoded, so the
				// stored image keeps the file's own format and quality.
				ParseFile image = new ParseFile(file.getName(), FileEx.readByteArray(file));
				image.save();

				// Multiplying before dividing keeps integer precision: a 640x480 picture gives 480
				// * 160 / 640 = 120, so the thumbnail is 160x120.
				int thumbHeight = mBitmap.getHeight() * THUMBNAIL_WIDTH / mBitmap.getWidth();
				Bitmap thumb = Bitmap.createScaledBitmap(mBitmap, THUMBNAIL_WIDTH, thumbHeight, true);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
				ParseFile thumbnail = new ParseFile("thumb_" + file.getName(), out.toByteArray());
				thumbnail.save();

				// A bounds-only decode gives the file's MIME type without decoding the pixels
				// again.
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mPath, opt);

				PictureImage picture = new PictureImage();
				picture.setImageFile(image);
				picture.setThumbnailFile(thumbnail);
				picture.setImageWidth(mBitmap.getWidth());
				picture.setImageHeight(mBitmap.getHeight());
				picture.setFileType(opt.outMimeType);
				picture.setCaption(mCaptionText);
				picture.setLikeCount(0);
				picture.setAuthor(ParseUser.getCurrentUser());
				if (FunpictyConfig.CurrentAppId != null) {
					picture.setApplication(ParseObject.createWithoutData(SodaApp.class, FunpictyConfig.CurrentAppId));
				}
				// Saved last so that it points to files already stored; if an earlier save throws,
				// the method returns before reaching this line.
				picture.save();
				return null;
			} catch (ParseException e) {
				// Exceptions are returned rather than thrown so that onPostExecute, on the UI
				// thread, can log them and show a toast.
				return e;
			} catch (IOException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception e) {
			dismissProgress();
			// On failure the screen stays open with the caption intact, so the user can tap post
			// again.
			if (e != null) {
				Logger.e(e.getMessage(), e);
				Toast.makeText(UploadActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
			} else {
				// On success the "next" screen opens if one was given, and this screen always
				// finishes.
				if (mNext != null) {
					startActivity(new Intent().setClassName(UploadActivity.this, mNext));
				}
				finish();
			}
		}
	}
}
