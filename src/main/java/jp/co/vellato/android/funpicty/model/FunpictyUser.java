/*
 * Wraps a Parse user account for sign-up, login, logout and profile edits, reading the screen name
 * and profile image from fields on that user. Static helpers work on the Parse SDK's cached
 * current user, while instance methods act on the wrapped ParseUser held in mUser. uploadProfile
 * stages field changes on that user and then saves them in the background.
 */
package jp.co.vellato.android.funpicty.model;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jp.co.vellato.android.funpicty.R;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.Logger;

public class FunpictyUser {
	public static final String SCREEN_NAME = "screenName";
	public static final String PROFILE_IMAGE = "profileImage";
	public static final int PASSWORD_MIN_LENGTH = 6;
	public static final int PASSWORD_MAX_LENGTH = 32;
	public static final int USERNAME_MIN_LENGTH = 6;
	public static final int USERNAME_MAX_LENGTH = 16;
	
	/**
	 * Not final, so other code may swap the fallback icon resource at run time.
	 */
	public static int  DEFAULT_PROFILE_ICON_ID = R.drawable.icon_user;
	
	private ParseUser mUser;
	
	public static FunpictyUser getCurrentUser(){
		ParseUser user = ParseUser.getCurrentUser();
		// Builds a new wrapper on every call, and returns null when no user is cached.
		return  (user == null)? null: new FunpictyUser(user);
	}
	
	/**
	 * True only when a cached user exists and is authenticated; a cached but unauthenticated user
	 * yields false.
	 */
	public static boolean isLogined(){
		ParseUser user = ParseUser.getCurrentUser();
		boolean result = false;
		if (user != null){
			FunpictyUser fpUser = new FunpictyUser(user);
			if (fpUser.isLoginedUser()){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Builds an unsaved account that reaches the server only when signUp is called. A null mail
	 * leaves the email field unset.
	 */
	public FunpictyUser(String userName, String password, String mail){
		ParseUser newUser = new ParseUser();
		newUser.setPassword(password);
		if (mail != null){
			newUser.setEmail(mail);
		}
        newUser.setUsername(userName);
        mUser = newUser;
	}
	
	FunpictyUser(ParseUser u) {
		mUser = u;
	}
	
	public void signUp() throws ParseException{
		mUser.signUp();
	}
	
	public void signUp(SignUpCallback callback){
		mUser.signUpInBackground(callback);
	}
	
	public static void login(String userName, String password) throws ParseException{
		ParseUser.logIn(userName, password);
	}
	
	public static void login(String userName, String password, LogInCallback callback){
		ParseUser.logInInBackground(userName, password, callback);
	}
	
	public String getScreenName(){
		// The has() check returns null for a missing field instead of reading an absent key.
		return (mUser == null || (!mUser.has(SCREEN_NAME)))? null: mUser.getString(SCREEN_NAME);
	}
	
	public String getProfileImageUrl(){
		return (mUser == null || (!mUser.has(PROFILE_IMAGE)))? null: mUser.getParseFile(PROFILE_IMAGE).getUrl();
	}
	
	public boolean isLoginedUser() {
		return (mUser != null && mUser.isAuthenticated());
	}
	
	public ParseUser getParseUser() {
		return mUser;
	}
	
	/**
	 * Returns false and does nothing when the user is not authenticated. ParseUser.logOut clears
	 * the SDK's current user, not just this wrapper.
	 */
	public boolean logout(){
		boolean result = false;
		if (isLoginedUser()){
			ParseUser.logOut();
			result = true;
		}
		return result;
	}
	
	/**
	 * params maps SCREEN_NAME to a new name and PROFILE_IMAGE to a local file path. An empty map
	 * throws RuntimeException before anything is staged. If reading the image fails, the error is
	 * logged, the image field stays as it was, and the save still runs with any screen name
	 * change. Other keys are ignored.
	 */
	public void uploadProfile(Map<String, String> params, SaveCallback callback) {

		if (params.size() == 0) {
			throw new RuntimeException("Params is empty");
		}

		if (params.containsKey(SCREEN_NAME)) {
			mUser.put(SCREEN_NAME, params.get(SCREEN_NAME));
		}

		if (params.containsKey(PROFILE_IMAGE)) {
			try {
				File image = new File(params.get(PROFILE_IMAGE));
				byte[] fileData = FileEx.readByteArray(image);
				// The image is sent along with the user save, named after the local file.
				ParseFile file = new ParseFile(image.getName(), fileData);
				mUser.put(PROFILE_IMAGE, file);
			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
			}
		}

		mUser.saveInBackground(callback);
	}
}
